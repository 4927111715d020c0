package com.pelnelio.ss.support.hwtools.api.core;

import com.pelnelio.java.utils.ITypedFilter;
import com.pelnelio.java.utils.Pair;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.support.hwtools.internal.api.core.CoreFirmwareUtils;
import com.pelnelio.ss.support.mcu.api.part.core.secure.SecurePartProperties;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

public class SDKSEUtility {

	/**
	 * Gets the latest available firmware package (.hex) in the target platform
	 * target device represents. If no SDK is specified, null is returned.
	 * 
	 * If there are multiple hex files associated with the device version, the latest
	 * file will be returned.
	 * 
	 * @param device Device to query hex for.
	 * @param sdk SDK to query.
	 * @return IPath Path of file.
	 */
	public static IPath getLatestSEFirmwarePackage(IDevice device, ISDKDescriptor sdk) {
		// A CoreException is printed and swallowed, so callers get null as if nothing were found.
		try {
			Pair<IPath, Version> pair = getLatestSEPathVersion(device, sdk);
			return pair != null ? pair.first: null;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Gets the version number of latest available firmware package (.hex) in the 
	 * target platform target device represents. If no SDK is specified, null is
	 * returned.
	 * 
	 * If there are multiple hex files associated with the device version, then version 
	 * of latest file will be returned.
	 * 
	 * @param device Device to query hex for.
	 * @param sdk SDK to query.
	 * @return Version number of file.
	 */
	public static Version getLatestSEFirmwareVersion(IDevice device, ISDKDescriptor sdk) {
		try {
			Pair<IPath, Version> pair = getLatestSEPathVersion(device, sdk);
			return pair != null ? pair.second: null;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Returns null when sdk is null, it lists no folders, or no file yields a version.
	 */
	private static Pair<IPath, Version> getLatestSEPathVersion(IDevice device, ISDKDescriptor sdk) throws CoreException {
		IPartDescriptor part = device.hardware().targetPart();
		
		Collection<IPath> seFirmwareFolders = null;
		if (sdk != null) {
			seFirmwareFolders = (Collection<IPath>)sdk.getProperty(SecurePartProperties.SE_FIRMWARE_FOLDERS);
		}
		
		// One-element array so the lambda can read a value assigned after it is declared. Without
		// a part the prefix stays empty, and the filter then rejects every file.
		String prefix[] = { "" };
		if (part != null) {
			prefix[0] = (String)part.getProperty(SecurePartProperties.SE_FIRMWARE_PREFIX);
		}
		
		// The filter is given the lower-cased file name, so only a lower-case prefix can match.
		// For prefix "abc", "ABC_1.hex" is accepted; a prefix of "Abc" would match nothing.
		return getLatestFirmwarePathVersion(seFirmwareFolders, (filename) -> { return !prefix[0].isEmpty() && filename.startsWith(prefix[0] + "_") && filename.endsWith(".hex"); }, (file) -> getAdapterFirmwareFileVersion(file));
	}

	private static Version getAdapterFirmwareFileVersion(File file) throws CoreException {
		return CoreFirmwareUtils.getAdapterFirmwareFileVersion(file.toString());
	}
	
	interface IFileVersionExtractor {
		Version toVersion(File file) throws CoreException;
	}
	
	/**
	 * Scans all folders for files whose lower-cased name passes the filter and
	 * returns the one with the highest extracted version.
	 */
	static Pair<IPath, Version> getLatestFirmwarePathVersion(
		Collection<IPath> firmwareFolders,
		ITypedFilter<String> filter,
		IFileVersionExtractor verExtractor) throws CoreException {
		Pair<IPath, Version> pathVersion = null;
		
		if (firmwareFolders != null) {
			for (IPath folder : firmwareFolders) {
				File[] files = folder.toFile().listFiles((f) -> { 
					String lower = f.getName().toLowerCase(Locale.ROOT); 
					return filter.accept(lower); 
				});
				// listFiles gives null when the folder is missing or is not a directory; that
				// folder is skipped.
				if (files == null) continue;
				for (File file: files) {
					// A CoreException here aborts the whole scan. A null version only skips this
					// file.
					Version fileVer = verExtractor.toVersion(file);
					if (fileVer != null) {
						if (pathVersion == null) pathVersion = new Pair<>(new Path(file.getAbsolutePath()), fileVer);
						else {
							Version latestVer = pathVersion.second;
							// Only a strictly newer version replaces the current pick, so on a tie
							// the first file found wins. That depends on folder order and the
							// unspecified order of listFiles.
							if (latestVer.compareTo(fileVer) < 0) {
								pathVersion = new Pair<>(new Path(file.getAbsolutePath()), fileVer);
							}
						}
					}
				}
			}
		}
		
		return pathVersion;
	}

	public static File getSEFirmwareChangeLog(IDevice device, ISDKDescriptor sdk) {
		if (sdk == null) return null;
		Collection<IPath> seFirmwareFolders = (Collection<IPath>)sdk.getProperty(SecurePartProperties.SE_FIRMWARE_FOLDERS);
		return getFirmwareChangeLog(
			seFirmwareFolders,
			(f) -> {
				IPartDescriptor part = device.hardware().targetPart();
				String prefix = (String)part.getProperty(SecurePartProperties.SE_FIRMWARE_PREFIX);
				
				// Prefix "abc" gives "abc_se_fw_release_notes.pdf", compared ignoring case.
				String changeLogName = prefix + "_se_fw_release_notes.pdf";
				return f.getName().equalsIgnoreCase(changeLogName);
			});
	}

	/**
	 * Only the first folder is searched; the first matching file is returned.
	 */
	static File getFirmwareChangeLog(
		Collection<IPath> firmwareFolders,
		ITypedFilter<File> filter) {
		File changeLog = null;
		
		// Only the first folder from the collection's iterator is searched.
		if (firmwareFolders != null && firmwareFolders.iterator().hasNext()) {
			IPath path = firmwareFolders.iterator().next();
			File file = path.toFile();
			File changeFiles[] = file.listFiles((f) -> { return filter.accept(f); });
			if (changeFiles != null && changeFiles.length > 0) {
				// Name filters may match several files that differ only in case; which one comes
				// first is up to listFiles.
				changeLog = changeFiles[0];
			}
		}

		return changeLog;
	}
	
}
