/*
 * Tests how SDKSEUtility and SDKWifiUtility pick the newest SE and Wi-Fi firmware, and their
 * change logs, from an SDK's folders and asset roots for a kit's part. The Wi-Fi loads use canned
 * tool output that clearVersions sets before each test, keyed by the image's file name. They are
 * checked for their status and for the refresh event they post on the host's broker.
 */
package com.pelnelio.ss.support.hwtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.content.part.core.PartDescriptor;
import com.pelnelio.ss.platform.api.device.core.Device;
import com.pelnelio.ss.platform.api.sdk.core.SDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.protocol.ProtocolProperties;
import com.pelnelio.ss.support.hwtools.api.core.SDKSEUtility;
import com.pelnelio.ss.support.hwtools.api.core.SDKWifiUtility;
import com.pelnelio.ss.support.hwtools.internal.api.core.RpsJobBase;
import com.pelnelio.ss.support.hwtools.internal.api.core.RpsLoadFileJob;
import com.pelnelio.ss.support.mcu.api.part.core.MCUPartProperties;
import com.pelnelio.ss.support.mcu.api.part.core.secure.SecurePartProperties;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;

public class SDKFirmwareTest {
	/**
	 * The topic the test subscribes to in order to see a request to refresh the device status.
	 */
	private static final String REFRESH_TOPIC = "HWTools_RefreshDeviceStatus";
	/**
	 * RADIO_PART has the same connectivity folders but is expected not to count as a Wi-Fi part,
	 * so those folders alone don't decide it.
	 */
	private static final PartDescriptor WIFI_PART = new PartDescriptor("mcu.arm.wfm.siwg.siwg917m111mgtba",
			Map.of(SecurePartProperties.SE_FIRMWARE_PREFIX, "siwg917", MCUPartProperties.CONNECTIVITY_FW_FOLDERS, List.of("SiWG917")));
	private static final PartDescriptor RADIO_PART = new PartDescriptor("mcu.arm.efr32.mg24.efr32mg24b210f1536im48",
			Map.of(SecurePartProperties.SE_FIRMWARE_PREFIX, "efr32", MCUPartProperties.CONNECTIVITY_FW_FOLDERS, List.of("SiWG917")));

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit makes a new instance for each test, so each test connects a fresh USB kit.
	 */
	private final Device wifiKit = TestHost.kit(false, WIFI_PART, Map.of());

	/**
	 * Cached versions are cleared so that a version read in an earlier test can't answer for a
	 * file of the same name. The canned output for b.rps holds both a version string and a short
	 * version, and only the string line is expected to count.
	 */
	@Before
	public void clearVersions() {
		SDKWifiUtility.__testClearVersionCache();
		RpsJobBase.__testSetMockJobOutput(Map.of(
				"a.rps", new String[] { "Firmware version string : 1711.2.10.1.0.0.4" },
				"b.rps", new String[] { "Firmware version string : 1711.2.11.0.0.0.2", "Firmware version short : 9.9.9.9" },
				"z.rps", new String[] { "Firmware version string : 1711.9.0.0.0.0.0" },
				"good.rps", new String[] { "Progress: 50%", "Progress: 100%" },
				"bad.rps", new String[] { "Loading", "Error: the device does not answer" }));
	}

	/**
	 * Parent folders are made so that nested names such as SiWG917/a.rps work.
	 */
	private File file(File dir, String name) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "stand-in");
		return file;
	}

	/**
	 * Subscribing before the poster runs means an event posted on the same thread is not missed.
	 */
	private static void awaitRefresh(Runnable poster) throws InterruptedException {
		CountDownLatch received = new CountDownLatch(1);
		TestHost.HOST.broker.subscribe(REFRESH_TOPIC, (event) -> received.countDown());
		poster.run();
		assertTrue(received.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void newestSEFirmwareWithThePartsPrefix() throws IOException {
		File se = folder.newFolder("se");
		file(se, "siwg917_se_fw_1v2p3b100.hex");
		File newest = file(se, "SIWG917_SE_FW_1V3P0B20.HEX");
		file(se, "siwg917_se_fw_9v0p0b0.bin");
		file(se, "efr32_se_fw_9v0p0b0.hex");
		File notes = file(se, "siwg917_se_fw_release_notes.pdf");
		SDKDescriptor sdk = new SDKDescriptor(Map.of(SecurePartProperties.SE_FIRMWARE_FOLDERS, List.of(new Path(se.getPath()))));

		assertEquals(newest.getAbsolutePath(), SDKSEUtility.getLatestSEFirmwarePackage(wifiKit, sdk).toOSString());
		assertEquals(new Version(1, 3, 0, "20"), SDKSEUtility.getLatestSEFirmwareVersion(wifiKit, sdk));
		assertEquals(notes, SDKSEUtility.getSEFirmwareChangeLog(wifiKit, sdk));
		// Without an SDK there is no package and no change log.
		assertNull(SDKSEUtility.getLatestSEFirmwarePackage(wifiKit, null));
		assertNull(SDKSEUtility.getSEFirmwareChangeLog(wifiKit, null));
	}

	@Test
	public void newestWifiFirmwareAcrossFileAndAssetRoots() throws IOException {
		File root = folder.newFolder("wifi");
		file(root, "SiWG917/a.rps");
		file(root, "Other/z.rps");
		File changeLog = file(root, "SiWG917/changelog.pdf");
		File newest = file(TestHost.ASSETS, "wifi_test/fw/SiWG917/b.rps");
		// Three roots: a file URI, an asset URI that resolves under TestHost.ASSETS, and an asset
		// that does not exist, which must not stop the search.
		SDKDescriptor sdk = new SDKDescriptor(Map.of(ProtocolProperties.CONNECTIVITY_FIRMWARE,
				List.of(root.toURI(), URI.create("asset://wifi_test/fw"), URI.create("asset://missing/fw"))));

		assertTrue(SDKWifiUtility.isWifiPart(WIFI_PART));
		// z.rps is the highest at 1711.9, but it lies outside the part's SiWG917 folder. Of a.rps
		// (2.10) and b.rps (2.11), b from the asset root wins.
		assertEquals(newest.getAbsoluteFile(), SDKWifiUtility.getLatestWifiFirmwarePackage(wifiKit, sdk));
		assertEquals("1711.2.11.0.0.0.2", SDKWifiUtility.versionToWifiString(SDKWifiUtility.getWifiAdapterFirmwareFileVersion(newest)));
		assertEquals(changeLog, SDKWifiUtility.getWifiFirmwareChangeLog(wifiKit, sdk));

		Device radioKit = TestHost.kit(false, RADIO_PART, Map.of());
		assertFalse(SDKWifiUtility.isWifiPart(RADIO_PART));
		assertFalse(SDKWifiUtility.isWifiPart((PartDescriptor) null));
		// A part that is not a Wi-Fi part gets nothing, even though the SDK has firmware.
		assertNull(SDKWifiUtility.getLatestWifiFirmwarePackage(radioKit, sdk));
		assertNull(SDKWifiUtility.getWifiFirmwareChangeLog(radioKit, sdk));
	}

	@Test
	public void refreshDeviceStatusReachesTheBrokersSubscriber() throws InterruptedException {
		awaitRefresh(SDKWifiUtility::refreshDeviceStatus);
	}

	@Test
	public void wifiLoadFailsWhenTheToolReportsAnError() throws IOException {
		// The 5000 is passed through as the load's time limit. Output of only progress lines
		// succeeds, and the error line must show up in the failure message.
		IStatus good = SDKWifiUtility.loadWifiFirmware(wifiKit, file(folder.getRoot(), "good.rps"), new NullProgressMonitor(), 5000);
		assertTrue(good.isOK());
		IStatus bad = SDKWifiUtility.loadWifiFirmware(wifiKit, file(folder.getRoot(), "bad.rps"), new NullProgressMonitor(), 5000);
		assertEquals(IStatus.ERROR, bad.getSeverity());
		assertTrue(bad.getMessage(), bad.getMessage().contains("Error: the device does not answer"));
	}

	@Test
	public void scheduledWifiLoadEndsAndAsksForARefresh() throws Exception {
		RpsLoadFileJob job = new RpsLoadFileJob(wifiKit, file(folder.getRoot(), "good.rps"));
		job.schedule();
		// Joining first ensures the job has a result before it is read.
		job.join();
		assertTrue(job.getResult().isOK());
		awaitRefresh(job::refreshDeviceStatusUI);
	}
}
