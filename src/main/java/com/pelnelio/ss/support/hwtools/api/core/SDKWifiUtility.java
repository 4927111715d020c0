package com.pelnelio.ss.support.hwtools.api.core;

import com.pelnelio.java.utils.Pair;
import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.api.content.core.asset.IAssetService;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.PartCompatibility;
import com.pelnelio.ss.platform.api.content.part.core.PartUtils;
import com.pelnelio.ss.platform.api.descriptor.core.compatibility.ICompatibilityQuery;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.rcp.core.URIUtils;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.protocol.ProtocolProperties;
import com.pelnelio.ss.support.hwtools.internal.api.core.RpsFileVersionJob;
import com.pelnelio.ss.support.hwtools.internal.api.core.RpsLoadFileJob;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;
import com.pelnelio.ss.support.mcu.api.part.core.MCUPartProperties;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Utility class to deal with SDK wifi versions, resolving firmware asset folders etc.
 */
public class SDKWifiUtility {
	/**
	 * Grammar pattern tested against the part id.
	 */
	private static final String WIFI_PART_COMPAT = "mcu.arm.wfm.siwg.*";
	/**
	 * Keyed by File and only ever cleared by __testClearVersionCache. A file replaced at the same
	 * path keeps its old version. Only non-null versions are stored, so unreadable files are
	 * retried on every call. The HashMap has no synchronization.
	 */
	private static Map<File, Version> wifiSdkVersionCache = new HashMap<>();
	private static IAssetService assetService;
	
	private SDKWifiUtility() {
		//empty private constructor
	}
	
	/**
	 * @return true if part is platform-compatible with a WiFi module.
	 */
	public static boolean isWifiPart(IPartDescriptor part) {
		if (part == null) return false;
		List<String> partCompatList = new ArrayList<>();
		partCompatList.add(WIFI_PART_COMPAT);
		ICompatibilityQuery<IPartDescriptor> partCompat = PartCompatibility.fromGrammar(partCompatList);
		return PartUtils.isCompatibleWithAny(partCompat, new String[] { part.getId() });
	}
		
	/**
	 * @return true if device's part is a WiFi device.
	 */
	public static boolean isWifiPart(IDevice device) {
		if (device == null) return false;
		return isWifiPart(device.hardware().targetPart());
	}
	
	public static File fileFromPathVersionPair(Pair<IPath, Version> pair) {
		return pair != null && pair.first != null ? pair.first.toFile() : null;
	}
	
	/**
	 * Gets latest Wifi firmware .rps file associated with a targeted device.
	 * 
	 * @param device Device that is targeted.
	 * @param sdk SDK that has Wifi firmware files.
	 * @return .rps file associated with latest version. Null if not found.
	 */
	public static File getLatestWifiFirmwarePackage(IDevice device, ISDKDescriptor sdk) {
		// Non-WiFi devices return null without scanning any folder.
		if (!isWifiPart(device)) return null;
		try {
			Pair<IPath, Version> pair = getLatestWifiPathVersion(device, sdk);
			return fileFromPathVersionPair(pair);
		} catch (CoreException e) {
			Activator.reporter.logError("Failed to find latest WiFi firmware version", e);
		}
		return null;
	}
	
	/**
	 * @param device a Device that we are concerned with.
	 * @return a list of relative paths for all the folders that are relevant to this Wifi device.
	 */
	public static Collection<String> wifiFwSubfolder(IDevice device) {
		IPartDescriptor targetPart = device.hardware().targetPart();		
		if (targetPart != null) {
			// May return null; wifiFirmwareFolders treats that like an empty list.
			return (Collection<String>)targetPart.getProperty(MCUPartProperties.CONNECTIVITY_FW_FOLDERS);
		}
		return Collections.emptyList();
	}
	
	/**	
	 * @return the system asset service that can resolve asset protocol URIs.
	 */
	public static IAssetService getAssetService() {
		// Looked up on first use and then kept for the life of the class. Concurrent first calls
		// may each do the lookup.
		if (assetService == null) {
			ServiceReference<?> serviceReference = Activator.getContext().getServiceReference(IAssetService.class.getName());
			assetService = (IAssetService)Activator.getContext().getService(serviceReference);
		}
		
		return assetService;
	}
	
	/**
	 * Use the provided asset service to resolve a single asset URI into a file path.
	 * In case of any exception, null is returned.	 
	 */
	public static IPath resolveAsset(IAssetService service, URI uri) {
		if (service == null) return null;
		File f = null;
		try {
			f = service.resolveAsset(uri, false, null);
		} catch (Exception e) {
			Activator.reporter.logError("Failed to resolve asset " + uri, e);
		}
		return f == null ? null : new Path(f.getAbsolutePath());
	}
	
	/**
	 * Resolves a property URI into an IPath. Non-asset URIs are resolved
	 * directly, asset URIs through the asset service.
	 */
	public static IPath resolveProperty(IAssetService service, URI uri) {
		if (uri.toString().startsWith("asset://") == false) { 
			try {
				return URIUtils.resolveURIToPath(uri);
			} catch (IOException e) {
				Activator.reporter.logError("Failed to resolve file " + uri, e);
				return null;
			}
		}
		return resolveAsset(service, uri);
	}
	
	/**
	 * @return all root folders that might contain wifi firmware.
	 */
	public static Collection<IPath> wifiFirmwareRootFolders(ISDKDescriptor sdk, IAssetService service) {
		// sdk must be non-null here.
		Collection<URI> firmwareRootFolders = (Collection<URI>)sdk.getProperty(ProtocolProperties.CONNECTIVITY_FIRMWARE);
		if (firmwareRootFolders == null || firmwareRootFolders.isEmpty()) return Collections.emptyList();
		return
			firmwareRootFolders.stream()
			.filter((u) -> u != null)
			.map((u) -> resolveProperty(service != null ? service: getAssetService(), u))
			.filter((p) -> p != null)
			.collect(Collectors.toList());
	}
	
	/**
	 * @param device A device that we are concerned with.
	 * @param sdk An SDK to resolve assets of device firmware.
	 * @return all firmware folders relevant to this WiFi device and SDK. We consider
	 * 		   the part's preference for specific subfolders in the root firmware folder.
	 */
	public static Collection<IPath> wifiFirmwareFolders(IDevice device, ISDKDescriptor sdk) {
		Collection<IPath> firmwareRootFolders = wifiFirmwareRootFolders(sdk, null);
		Collection<IPath> firmwareFolders = firmwareRootFolders;
		Collection<String> subFolders = wifiFwSubfolder(device);		
		// When the part names subfolders, only those are searched, never the roots themselves.
		// Roots /r1 and /r2 with subfolders a and b give /r1/a, /r1/b, /r2/a, /r2/b.
		if (subFolders != null && !subFolders.isEmpty()) {
			firmwareFolders = new ArrayList<>();
			for (IPath p: firmwareRootFolders) {
				if (p == null) continue;
				for (String f: subFolders) {
					firmwareFolders.add(p.append(f));
				}
			}
		}
		
		return firmwareFolders;
	}
	
	public static File getWifiFirmwareChangeLog(IDevice device, ISDKDescriptor sdk) {
		if (!isWifiPart(device)) return null;
		return SDKSEUtility.getFirmwareChangeLog(
			wifiFirmwareFolders(device, sdk),
				(f) -> {
					// The change-log search uses only the first folder, which is the first root's
					// first subfolder when subfolders are set.
					String changeLogName = "changelog.pdf";
					return f.getName().equalsIgnoreCase(changeLogName);
				});
	}
	
	public static IStatus loadWifiFirmware(IDevice device, File file, IProgressMonitor monitor, long timeoutMs) {
		return RpsLoadFileJob.uploadRpsFile(device, file, monitor, timeoutMs);
	}	

	public static void refreshDeviceStatus() {
		Activator.postEvent("HWTools_RefreshDeviceStatus", null);
	}
	
	/**
	 * Converts a string as in 1.0.127.0-184bf7e-6625-siwg917y111lf-1547.2.0.1 into an OSGi version.
	 * Seven dot-separated parts are rearranged; four parts are parsed as is.
	 */
	public static Version wifiStringToVersion(String taVersion) {
		if (taVersion != null) {
			String[] parts = taVersion.split("\\.");
			// "A.B.C.D.E.F.G" becomes "B.C.D.E-F-G-A". For example, "1.2.3.4.5.6.7" gives major 2,
			// minor 3, micro 4 and qualifier "5-6-7-1". Any other part count except four gives
			// null.
			if (parts.length == 7) {
				String ver = String.format("%s.%s.%s.%s-%s-%s-%s",
						parts[1], parts[2], parts[3],
						parts[4], parts[5], parts[6], parts[0]);
				// OSGi Version throws IllegalArgumentException if the first three fields are not
				// integers; it is not caught here.
				return new Version(ver);	
			} else if (parts.length == 4) {
				return new Version(taVersion);
			}
		}
		return null;	
	}
	
	/**
	 * Provide version, get a string out, in the same order as it 
	 * came in.
	 */
	public static String versionToWifiString(Version taVersion) {
		// Inverse of wifiStringToVersion: qualifier "5-6-7-1" on 2.3.4 gives "1.2.3.4.5.6.7". An
		// empty qualifier gives just "2.3.4".
		String[] qualParts = taVersion.getQualifier().split("-");
		StringBuilder ver = new StringBuilder();
		if (qualParts.length > 3) {
			ver.append(String.format("%s.", qualParts[3]));
		}
		ver.append(String.format("%d.%d.%d", taVersion.getMajor(), taVersion.getMinor(), taVersion.getMicro()));
		for (int i = 0; i < 3; ++i) {
			if (qualParts.length > i && !TextUtils.isEmpty(qualParts[i])) {
				ver.append(String.format(".%s", qualParts[i]));
			}
		}
		return ver.toString();		
	}
	
	public static Version qualifierToVersion(String qualifier) {
		if (TextUtils.isEmpty(qualifier)) return Version.emptyVersion;
		
		// Only the first three dash fields count: "5-6-7-1" gives 5.6.7 and later fields are
		// ignored.
		String[] qualParts = qualifier.split("-");
		try {
			// The trim is used only for the emptiness check. " 5" still fails to parse and gives
			// emptyVersion.
			int major = qualParts.length > 0 && !TextUtils.isEmpty(qualParts[0].trim()) ? Integer.parseInt(qualParts[0]): 0;
			int minor = qualParts.length > 1 && !TextUtils.isEmpty(qualParts[1].trim()) ? Integer.parseInt(qualParts[1]): 0;
			int micro = qualParts.length > 2 && !TextUtils.isEmpty(qualParts[2].trim()) ? Integer.parseInt(qualParts[2]): 0;
			return new Version(major, minor, micro);
		} catch (NumberFormatException e) {
			return Version.emptyVersion;
		}
	}
	
	/**
	 * Null sorts below any version. When major, minor and micro are equal, only the first three
	 * numeric qualifier fields decide, so "5-6-7-1" and "5-6-7-9" compare equal.
	 */
	public static int compareVersions(Version v1, Version v2) {
		if (v1 == null && v2 == null) return 0;
		if (v1 == null) return -1;
		if (v2 == null) return 1;
		
		Version v1noq = new Version(v1.getMajor(), v1.getMinor(), v1.getMicro());
		Version v2noq = new Version(v2.getMajor(), v2.getMinor(), v2.getMicro());
		if (v1noq.compareTo(v2noq) == 0) {
			Version qual1 = qualifierToVersion(v1.getQualifier());
			Version qual2 = qualifierToVersion(v2.getQualifier());
			return qual1.compareTo(qual2);
		} else return v1.compareTo(v2);
	}
	
	/**
	 * Gets the version of the firmware contained in the argument file.
	 * @param file Path to firmware file.
	 * @return Version of the file, if a recognizable file; otherwise null.
	 */
	public static Version getWifiAdapterFirmwareFileVersion(File file) {		
		if (wifiSdkVersionCache.containsKey(file)) {
			return wifiSdkVersionCache.get(file);
		}
		
		RpsFileVersionJob versionJob = new RpsFileVersionJob(file);
		versionJob.setSystem(true);
		versionJob.setPriority(Job.INTERACTIVE);
		versionJob.schedule();
		try {
			// Waits at most 10 s. After a timeout or interrupt the job's current string is still
			// converted, and a null result is not cached.
			versionJob.join(10000, new NullProgressMonitor());
		} catch (InterruptedException e) {
			Activator.reporter.logError("Interrupt while getting debug mode", e);
			// Restores the interrupt flag cleared by the caught exception.
			Thread.currentThread().interrupt();
		}
		
		Version v = wifiStringToVersion(versionJob.getFileVersionString());
		if (v != null) {
			wifiSdkVersionCache.put(file, v);
		}
		return v;
	}
	
	private static Pair<IPath, Version> getLatestWifiPathVersion(IDevice device, ISDKDescriptor sdk) throws CoreException {
		return SDKSEUtility.getLatestFirmwarePathVersion(
			wifiFirmwareFolders(device, sdk),
				(filename) -> { 
					// Receives the lower-cased name, so ".RPS" files also match.
					return filename.endsWith(".rps"); 
				}, 
				(file) -> 
					getWifiAdapterFirmwareFileVersion(file));
	}
	
	
	public static void __testClearVersionCache() {
		wifiSdkVersionCache.clear();
	}
}
