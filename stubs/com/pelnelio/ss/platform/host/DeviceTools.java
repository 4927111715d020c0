package com.pelnelio.ss.platform.host;

import com.pelnelio.ss.platform.api.apack.core.function.ProgressLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.device.core.Device;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * Stands in for the device tools of the installed adapter packs (commander's functions and
 * silink). A kit is hardware and is not rebuilt: these answer from their arguments and from the
 * state of the adapter that sn or addr names among the connected devices, print the lines that
 * the tools' parsers read, and change that state. A failure prints ERROR: and its reason.
 */
public class DeviceTools {
	public static final FunctionType SILINK = FunctionType.make("silink");
	private static final Pattern FIRMWARE = Pattern.compile("(\\d+)v(\\d+)p(\\d+)b(\\d+)");

	interface Body {
		void run(Map<String, Object> args, Consumer<String> out) throws IOException;
	}

	record Tool(FunctionType type, Body body) implements IAdapterPackFunction {

		@Override
		public List<String> compatibility() {
			return List.of();
		}

		@Override
		public void runJob(Map<String, Object> args, Consumer<String> out) {
			try {
				body.run(args, out);
			} catch (IOException | IllegalArgumentException e) {
				out.accept("ERROR: " + e.getMessage());
			}
		}
	}

	static List<IAdapterPackFunction> functions() {
		return List.of(
				new Tool(FunctionType.make("readRPSVersion"),
						(args, out) -> out.accept("Firmware version string : " + rpsVersion(args))),
				new Tool(FunctionType.make("loadRPSFile"), DeviceTools::loadRpsFile),
				new Tool(FunctionType.make("writeFirmware"), DeviceTools::writeFirmware),
				new Tool(FunctionType.make("getDebugMode"), DeviceTools::getDebugMode),
				new Tool(FunctionType.make("setDebugMode"), DeviceTools::setDebugMode),
				new Tool(SILINK, DeviceTools::silink));
	}

	private static Device adapter(Map<String, Object> args) throws IOException {
		Object sn = args.get("sn");
		Object addr = args.get("addr");
		for (Device device : DeviceManager.instance().devices()) {
			if (sn != null ? sn.equals(device.adapterSerialNumber()) : addr != null && addr.equals(device.adapterIPAddress())) {
				return device;
			}
		}
		throw new IOException("No adapter " + (sn != null ? sn : addr) + " is connected");
	}

	/** The version of a stand-in .rps file: its first line. */
	private static String rpsVersion(Map<String, Object> args) throws IOException {
		File file = new File(String.valueOf(args.get("file")));
		List<String> lines = file.canRead() ? Files.readAllLines(file.toPath()) : List.of();
		if (lines.isEmpty() || lines.get(0).isBlank()) throw new IOException("Cannot read a version from " + file);
		return lines.get(0).trim();
	}

	private static void progress(Consumer<String> out) {
		for (int percent = 25; percent <= 100; percent += 25) {
			out.accept("Progress: " + percent + "%");
		}
	}

	private static void loadRpsFile(Map<String, Object> args, Consumer<String> out) throws IOException {
		Device device = adapter(args);
		String version = rpsVersion(args);
		progress(out);
		device.adapter().put("connectivityFirmware", version);
	}

	private static int[] numbers(String firmware) {
		Matcher matcher = FIRMWARE.matcher(firmware == null ? "" : firmware);
		return matcher.find() ? IntStream.rangeClosed(1, 4).map((i) -> Integer.parseInt(matcher.group(i))).toArray() : new int[0];
	}

	private static void writeFirmware(Map<String, Object> args, Consumer<String> out) throws IOException {
		Device device = adapter(args);
		File file = new File(String.valueOf(args.get("file")));
		Matcher name = Pattern.compile("_" + FIRMWARE.pattern()).matcher(file.getName());
		if (!file.isFile() || !name.find()) throw new IOException("Not a firmware image: " + file);
		String firmware = name.group().substring(1);
		String current = device.value("adapterFirmware");
		if (Arrays.compare(numbers(firmware), numbers(current)) < 0) {
			out.accept(ProgressLineHandler.MESSAGE_BOX + "Firmware " + firmware + " is older than the adapter's " + current
					+ ": the adapter is downgraded.");
		}
		progress(out);
		device.adapter().put("adapterFirmware", firmware);
	}

	private static void getDebugMode(Map<String, Object> args, Consumer<String> out) throws IOException {
		Device device = adapter(args);
		if (device.value("debugMode") != null) {
			out.accept("[Debug Mode: " + device.value("debugMode") + "]");
		}
		if (device.value("supportedDebugModes") != null) {
			out.accept("[Supported mux configurations: " + device.value("supportedDebugModes") + "]");
		}
	}

	private static void setDebugMode(Map<String, Object> args, Consumer<String> out) throws IOException {
		Device device = adapter(args);
		String mode = String.valueOf(args.get("mode"));
		String supported = String.valueOf(device.value("supportedDebugModes"));
		if (Arrays.stream(supported.split(",")).noneMatch((each) -> each.trim().equalsIgnoreCase(mode))) {
			throw new IOException("The adapter does not support debug mode " + mode);
		}
		device.adapter().put("debugMode", mode.toUpperCase(Locale.ROOT));
	}

	private static void silink(Map<String, Object> args, Consumer<String> out) throws IOException {
		adapter(args);
		int port = Integer.parseInt(String.valueOf(args.get("baseport")));
		for (String channel : String.valueOf(args.get("maplist")).split(",")) {
			out.accept("Mapping channel " + channel.trim() + " to port " + port++);
		}
	}
}
