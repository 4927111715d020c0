/*
 * Tests how AdapterUtils reads and changes a J-Link adapter's state on kits that TestHost
 * connects, each kit built from its own copy of a state map. A USB kit is expected to answer
 * debug-mode questions at once from that map. An Ethernet kit answers through a debug-mode job,
 * and a DebugModeJob is scheduled and joined to change the mode. Uploads take the new firmware
 * version from the image's file name. They post a notice on the shared host when the version goes
 * down, and each concurrent upload waits only for its own end.
 */
package com.pelnelio.ss.support.hwtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.Device;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils.DebugModeInfo;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeJob;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;

public class AdapterJobsTest {
	/**
	 * Adapter state shared by most tests: the firmware text is expected to read back as Version
	 * 1.4.4.1234, the current mode is OUT, and five modes are supported. TestHost.kit copies it
	 * into a new HashMap, so changes made on one kit don't reach another.
	 */
	private static final Map<String, String> ADAPTER = Map.of("adapterFirmware", "1v4p4b1234",
			"debugMode", "OUT", "supportedDebugModes", "OFF,MCU,IN,OUT,BAT");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The flag returned by getDebugModeInfoAsync is checked against answersAtOnce. Either way the
	 * answer arrives through the callback, and the 10-second get turns a callback that never comes
	 * into a TimeoutException instead of a hang.
	 */
	private static DebugModeInfo debugModes(Device kit, boolean answersAtOnce) throws Exception {
		CompletableFuture<DebugModeInfo> answer = new CompletableFuture<>();
		assertEquals(answersAtOnce, AdapterUtils.getDebugModeInfoAsync(kit, answer::complete));
		return answer.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Turns modes into their text so they compare element by element with List.of strings.
	 */
	private static List<String> names(List<DebugModeType> modes) {
		return modes.stream().map(DebugModeType::toString).toList();
	}

	/**
	 * Joining before getResult matters, because an Eclipse job that has not finished yet has no
	 * result.
	 */
	private static IStatus setDebugMode(Device kit, String mode) throws InterruptedException {
		DebugModeJob job = new DebugModeJob(kit, new DebugModeType(mode));
		AdapterUtils.scheduleDebugModeJob(job);
		job.join();
		return job.getResult();
	}

	/**
	 * The file name carries the version that the upload is expected to apply, so
	 * adapter_fw_1v4p6b1300.emz reads back as 1.4.6.1300.
	 */
	private IStatus upload(Device kit, String image) throws Exception {
		File file = new File(folder.getRoot(), image);
		Files.writeString(file.toPath(), "stand-in");
		return AdapterUtils.upload(kit, new Path(file.getPath()), new NullProgressMonitor());
	}

	@Test
	public void usbAdapterAnswersFromItsInspectionValues() throws Exception {
		// A kit made with ethernet false has no IP address, and the test expects such a kit to
		// count as a hardware-tools adapter.
		Device kit = TestHost.kit(false, null, ADAPTER);
		assertEquals(new Version(1, 4, 4, "1234"), AdapterUtils.getFirmwareVersion(kit));
		assertTrue(AdapterUtils.isHWToolsAdapter(kit));
		DebugModeInfo info = debugModes(kit, true);
		assertEquals("OUT", info.currentDebugMode.toString());
		assertEquals(List.of("OFF", "MCU", "IN", "OUT", "BAT"), names(info.supportedDebugModes));

		// With an empty state, the supported modes fall back to OFF, MCU, IN and OUT without BAT,
		// and there is no current mode.
		DebugModeInfo defaults = debugModes(TestHost.kit(false, null, Map.of()), true);
		assertEquals(List.of("OFF", "MCU", "IN", "OUT"), names(defaults.supportedDebugModes));
		assertNull(defaults.currentDebugMode);
	}

	@Test
	public void ethernetAdapterAnswersFromDetectionAndTheDebugModeJob() throws Exception {
		Device kit = TestHost.kit(true, null, ADAPTER);
		// The raw firmware text comes back unparsed here.
		assertEquals("1v4p4b1234", AdapterUtils.getFirmwareVersionString(kit));
		assertFalse(AdapterUtils.isHWToolsAdapter(kit));
		DebugModeInfo info = debugModes(kit, false);
		assertEquals("OUT", info.currentDebugMode.toString());
		assertEquals(List.of("OFF", "MCU", "IN", "OUT", "BAT"), names(info.supportedDebugModes));
	}

	@Test
	public void setDebugMode() throws Exception {
		Device kit = TestHost.kit(true, null, ADAPTER);
		// Lower-case "mcu" is accepted, and the mode then reads back as "MCU".
		assertTrue(setDebugMode(kit, "mcu").isOK());
		assertEquals("MCU", debugModes(kit, false).currentDebugMode.toString());

		// This USB kit supports only OFF and MCU, so asking for BAT must end in ERROR with a
		// message that names BAT.
		IStatus unsupported = setDebugMode(TestHost.kit(false, null, Map.of("supportedDebugModes", "OFF,MCU")), "BAT");
		assertEquals(IStatus.ERROR, unsupported.getSeverity());
		assertTrue(unsupported.getMessage(), unsupported.getMessage().contains("BAT"));
	}

	@Test
	public void uploadAdapterFirmware() throws Exception {
		Device kit = TestHost.kit(true, null, ADAPTER);
		assertTrue(upload(kit, "adapter_fw_1v4p6b1300.emz").isOK());
		assertEquals(new Version(1, 4, 6, "1300"), AdapterUtils.getFirmwareVersion(kit));

		// HOST is shared by every test in the JVM, so notices are counted from their size before
		// this upload rather than from zero.
		int notices = TestHost.HOST.notices.size();
		assertTrue(upload(kit, "adapter_fw_1v3p0b900.emz").isOK());
		assertEquals(notices + 1, TestHost.HOST.notices.size());
		assertTrue(TestHost.HOST.notices.get(notices).startsWith("Firmware Update Warning: "));

		File missing = new File(folder.getRoot(), "adapter_fw_1v5p0b1.emz");
		IStatus status = AdapterUtils.upload(kit, new Path(missing.getPath()), new NullProgressMonitor());
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(new Version(1, 3, 0, "900"), AdapterUtils.getFirmwareVersion(kit));
	}

	@Test
	public void concurrentUploadsEachWaitForTheirOwnEnd() throws Exception {
		Device slowKit = TestHost.kit(false, null, ADAPTER);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		File image = new File(folder.getRoot(), "adapter_fw_1v4p6b1300.emz");
		Files.writeString(image.toPath(), "stand-in");
		CompletableFuture<Version> slow = CompletableFuture.supplyAsync(() -> {
			// worked counts down started and then blocks until release, which holds the slow
			// upload in the middle of its progress.
			AdapterUtils.upload(slowKit, new Path(image.getPath()), new NullProgressMonitor() {
				@Override
				public void worked(int work) {
					started.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						// Restores the interrupt flag that await cleared.
						Thread.currentThread().interrupt();
					}
				}
			});
			return AdapterUtils.getFirmwareVersion(slowKit);
		});
		// Goes on only once the slow upload is held inside worked.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		// An upload on a second kit is expected to finish and succeed while the first one is still
		// held.
		assertTrue(upload(TestHost.kit(false, null, ADAPTER), image.getName()).isOK());
		// For 500 ms the first upload stays held after the second has ended, before release lets
		// it go on.
		Thread.sleep(500);
		release.countDown();
		// The slow upload must still finish with the version from its own image.
		assertEquals(new Version(1, 4, 6, "1300"), slow.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void debugModesFromTheirText() {
		// Parsing trims each entry and upper-cases it, so " off, Mcu ,IN" gives OFF, MCU, IN.
		List<DebugModeType> modes = DebugModeType.fromCsvString(" off, Mcu ,IN");
		assertEquals(List.of("OFF", "MCU", "IN"), names(modes));
		// The lookup ignores case and returns the element of the given list; a missing mode or a
		// null list gives null.
		assertEquals(modes.get(1), DebugModeType.fromString(modes, "mcu"));
		assertNull(DebugModeType.fromString(modes, "BAT"));
		assertNull(DebugModeType.fromString(null, "MCU"));
	}
}
