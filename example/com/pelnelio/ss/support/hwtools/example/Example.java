/*
 * Reads a properties setup file named by the first argument, starts a Host on an asset folder, and
 * builds a device, its part and an SDK descriptor from the setup's keys. It then runs the one
 * command named by the second argument against the hardware-tool utilities and prints what they
 * return. Relative paths in the setup resolve against the setup file's folder. The host is stopped
 * in a finally block, so it also stops when a command throws or is unknown.
 */
package com.pelnelio.ss.support.hwtools.example;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.Executioner;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackFunctionFilter;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.content.part.core.PartDescriptor;
import com.pelnelio.ss.platform.api.device.core.Device;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.sdk.core.SDKDescriptor;
import com.pelnelio.ss.platform.api.sdk.core.protocol.ProtocolProperties;
import com.pelnelio.ss.platform.host.DeviceTools;
import com.pelnelio.ss.platform.host.Host;
import com.pelnelio.ss.support.hwtools.api.core.SDKSEUtility;
import com.pelnelio.ss.support.hwtools.api.core.SDKWifiUtility;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils.DebugModeInfo;
import com.pelnelio.ss.support.hwtools.internal.api.core.CommanderArgs;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeJob;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeType;
import com.pelnelio.ss.support.hwtools.internal.silink.SilinkArg;
import com.pelnelio.ss.support.hwtools.internal.silink.SilinkLineHandler;
import com.pelnelio.ss.support.mcu.api.part.core.MCUPartProperties;
import com.pelnelio.ss.support.mcu.api.part.core.secure.SecurePartProperties;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * The example plays the IDE's part: it starts the stand-in host (which starts the plug-in),
 * builds the kit, its part and the SDK from a setup file, runs one command through the
 * plug-in's calls and prints what they return, then stops.
 * Arguments: SETUP firmware | adapter | debug-mode MODE | upload IMAGE | load-wifi RPS | silink BASEPORT CHANNELS
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// getAbsoluteFile keeps getParentFile from returning null when the argument is a bare name
		// such as "setup.properties".
		File setupFile = new File(args[0]).getAbsoluteFile();
		File dir = setupFile.getParentFile();
		Properties setup = new Properties();
		try (Reader reader = new FileReader(setupFile)) {
			setup.load(reader);
		}
		// With no "assets" key, the asset folder is the "assets" folder beside the setup file.
		Host host = Host.start(new File(dir, setup.getProperty("assets", "assets")));
		try {
			Map<String, Object> partProperties = new HashMap<>();
			partProperties.put(SecurePartProperties.SE_FIRMWARE_PREFIX, setup.getProperty("part.seFirmwarePrefix", ""));
			partProperties.put(MCUPartProperties.CONNECTIVITY_FW_FOLDERS, list(setup, "part.connectivityFwFolders"));
			// Without a part.id the part is null and the device is built with no part.
			PartDescriptor part = setup.getProperty("part.id") == null ? null : new PartDescriptor(setup.getProperty("part.id"), partProperties);
			Map<String, String> adapter = new HashMap<>();
			for (String key : setup.stringPropertyNames()) {
				// Keys with the "inspection." prefix lose it, so
				// "inspection.connectivityFirmware=x" becomes the adapter entry
				// "connectivityFirmware" that the load-wifi command reads back.
				if (key.startsWith("inspection.")) adapter.put(key.substring("inspection.".length()), setup.getProperty(key));
			}
			// value() turns a blank IP address or serial number into null rather than an empty
			// string.
			Device device = new Device(setup.getProperty("device.label"), part, value(setup, "adapter.ipAddress"),
					value(setup, "adapter.serialNumber"), setup.getProperty("adapter.type"), adapter);
			// Only the exact text "false" skips connecting, so a missing key connects the device.
			if (!"false".equals(setup.getProperty("adapter.connected"))) DeviceManager.instance().connect(device);
			Map<String, Object> sdkProperties = new HashMap<>();
			// Each listed folder is made absolute against the setup folder before it is wrapped as
			// an Eclipse Path.
			sdkProperties.put(SecurePartProperties.SE_FIRMWARE_FOLDERS, list(setup, "sdk.seFirmwareFolders").stream()
					.map((folder) -> new Path(new File(dir, folder).getAbsolutePath())).collect(Collectors.toList()));
			// Entries starting "file:" resolve against the setup folder, so "file:fw/a.rps"
			// becomes the URI of dir/fw/a.rps, while any other entry is parsed as a URI as
			// written.
			sdkProperties.put(ProtocolProperties.CONNECTIVITY_FIRMWARE, list(setup, "sdk.connectivityFirmware").stream()
					.map((uri) -> uri.startsWith("file:") ? new File(dir, uri.substring(5)).toURI() : URI.create(uri)).collect(Collectors.toList()));
			SDKDescriptor sdk = new SDKDescriptor(sdkProperties);
			// Prints each task name and each work increment; the other monitor calls keep
			// NullProgressMonitor's behaviour.
			IProgressMonitor monitor = new NullProgressMonitor() {
				@Override
				public void beginTask(String name, int totalWork) {
					System.out.println(name);
				}

				@Override
				public void worked(int work) {
					System.out.println("  worked " + work);
				}
			};

			// debug-mode, upload and load-wifi read args[2], and silink also reads args[3]; a
			// missing argument throws before the command runs.
			switch (args[1]) {
			case "firmware" -> {
				System.out.println("Wi-Fi part: " + SDKWifiUtility.isWifiPart(device));
				System.out.println("SE firmware: " + SDKSEUtility.getLatestSEFirmwarePackage(device, sdk)
						+ ", version " + SDKSEUtility.getLatestSEFirmwareVersion(device, sdk));
				System.out.println("SE release notes: " + SDKSEUtility.getSEFirmwareChangeLog(device, sdk));
				File rps = SDKWifiUtility.getLatestWifiFirmwarePackage(device, sdk);
				// The version is read only when a Wi-Fi package was found, so a null file is never
				// parsed.
				System.out.println("Wi-Fi firmware: " + rps + (rps == null ? ""
						: ", version " + SDKWifiUtility.versionToWifiString(SDKWifiUtility.getWifiAdapterFirmwareFileVersion(rps))));
				System.out.println("Wi-Fi changelog: " + SDKWifiUtility.getWifiFirmwareChangeLog(device, sdk));
			}
			case "adapter" -> {
				System.out.println("Adapter firmware: " + AdapterUtils.getFirmwareVersionString(device)
						+ ", version " + AdapterUtils.getFirmwareVersion(device));
				System.out.println("J-Link adapter: " + AdapterUtils.isJlinkAdapter(device)
						+ ", HW tools adapter: " + AdapterUtils.isHWToolsAdapter(device));
				printDebugModes(device);
			}
			case "debug-mode" -> {
				DebugModeJob job = new DebugModeJob(device, new DebugModeType(args[2]));
				AdapterUtils.scheduleDebugModeJob(job);
				// join waits for the scheduled job to finish, so the result and the debug modes
				// printed next are the ones after the change.
				job.join();
				System.out.println("Status: " + job.getResult());
				printDebugModes(device);
			}
			case "upload" -> {
				System.out.println("Status: " + AdapterUtils.upload(device, new Path(new File(args[2]).getAbsolutePath()), monitor));
				System.out.println("Adapter firmware: " + AdapterUtils.getFirmwareVersionString(device));
			}
			case "load-wifi" -> {
				CountDownLatch refreshed = new CountDownLatch(1);
				// The subscription is made before refreshDeviceStatus is called, so the refresh
				// event cannot arrive before there is a handler for it.
				host.broker.subscribe("HWTools_RefreshDeviceStatus", (event) -> {
					System.out.println("Event: " + event.getTopic());
					refreshed.countDown();
				});
				System.out.println("Status: " + SDKWifiUtility.loadWifiFirmware(device, new File(args[2]).getAbsoluteFile(), monitor, 30000));
				System.out.println("Connectivity firmware on the adapter: " + device.adapter().get("connectivityFirmware"));
				SDKWifiUtility.refreshDeviceStatus();
				// The await result is ignored: after ten seconds without the event the command
				// ends anyway.
				refreshed.await(10, TimeUnit.SECONDS);
			}
			case "silink" -> {
				Map<String, Object> silinkArgs = new HashMap<>();
				CommanderArgs.addAddressToCommanderArgs(device, silinkArgs);
				silinkArgs.put(SilinkArg.baseport.name(), args[2]);
				silinkArgs.put(SilinkArg.maplist.name(), args[3]);
				// Uses the first silink function that matches the part, and get(0) throws when
				// none matches; join blocks until the run ends, and the listener prints params[0]
				// as the port of each channel.
				Executioner.instance().execute(
						AdapterPackManager.instance().findManagedFunctions(DeviceTools.SILINK, new AdapterPackFunctionFilter(part)).get(0),
						device::label, silinkArgs, new SilinkLineHandler(), new IActionParserListener<IExecutionContext>() {
							@Override
							public void parseAction(IExecutionContext context, String channel, Object... params) {
								System.out.println("Channel " + channel + ": port " + params[0]);
							}

							@Override
							public void endOfInput(IExecutionContext context) {
							}
						}).join();
			}
			// An unknown command only prints a message, and the host is still stopped.
			default -> System.out.println("Unknown command " + args[1]);
			}
		} finally {
			host.stop();
		}
	}

	/** @return the setup's value, or null where it is blank or missing. */
	private static String value(Properties setup, String key) {
		// A missing key defaults to the empty string, which trims to empty and so maps to null.
		String value = setup.getProperty(key, "").trim();
		return value.isEmpty() ? null : value;
	}

	/**
	 * Splits on commas, trims, and drops empty items, so "a, ,b" gives [a, b] and a missing key
	 * gives an empty list.
	 */
	private static List<String> list(Properties setup, String key) {
		return Arrays.stream(setup.getProperty(key, "").split(",")).map(String::trim)
				.filter((value) -> !value.isEmpty()).collect(Collectors.toList());
	}

	private static void printDebugModes(Device device) throws Exception {
		CompletableFuture<DebugModeInfo> answer = new CompletableFuture<>();
		// The callback completes the future, which hands the answer from the callback's thread to
		// this one.
		AdapterUtils.getDebugModeInfoAsync(device, answer::complete);
		// Throws TimeoutException if no answer arrives within 30 seconds.
		DebugModeInfo info = answer.get(30, TimeUnit.SECONDS);
		System.out.println("Debug mode: " + info.currentDebugMode + ", supported: " + info.supportedDebugModes);
	}
}
