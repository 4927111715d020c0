package com.pelnelio.ss.support.hwtools;

import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.device.core.Device;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in host, started once for all the tests of a JVM (the plug-in keeps its reporter,
 * event broker and asset service in static fields), and the kits that the tests connect.
 */
public class TestHost {
	public static final File ASSETS;
	public static final Host HOST;
	/**
	 * Numbers the kits; kit() is synchronized, so each number is used only once.
	 */
	private static int kits;

	static {
		try {
			ASSETS = Files.createTempDirectory("assets").toFile();
			HOST = Host.start(ASSETS);
		} catch (Exception e) {
			// A failure here leaves the class unusable, and every later use of it in the JVM
			// fails.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Connects a kit whose J-Link adapter holds state and is reached over Ethernet or USB. */
	public static synchronized Device kit(boolean ethernet, IPartDescriptor part, Map<String, String> state) {
		int n = ++kits;
		// The state is copied into a HashMap because the calls under test change it, which a
		// Map.of argument would refuse.
		Device device = new Device("kit " + n, part, ethernet ? "127.0.0." + (n + 1) : null, "44000" + n, "J-Link", new HashMap<>(state));
		DeviceManager.instance().connect(device);
		return device;
	}
}
