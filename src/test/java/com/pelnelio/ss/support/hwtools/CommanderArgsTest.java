package com.pelnelio.ss.support.hwtools;

import static org.junit.Assert.assertEquals;

import com.pelnelio.ss.platform.api.device.core.Device;
import com.pelnelio.ss.support.hwtools.internal.api.core.CommanderArgs;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CommanderArgsTest {

	/**
	 * Returns only the entries that the call adds to an empty map.
	 */
	private static Map<String, Object> address(String ip, String sn) {
		Map<String, Object> args = new HashMap<>();
		CommanderArgs.addAddressToCommanderArgs(new Device("kit", null, ip, sn, "J-Link", Map.of()), args);
		return args;
	}

	@Test
	public void adapterIsReachedBySerialNumberOrAddress() {
		assertEquals(Map.of("sn", "440001"), address("localhost", "440001"));
		assertEquals(Map.of("sn", "440001"), address("127.0.0.1", "440001"));
		assertEquals(Map.of("addr", "127.0.0.1"), address("127.0.0.1", null));
		assertEquals(Map.of("addr", "127.0.0.2"), address("127.0.0.2", "440001"));
		assertEquals(Map.of("sn", "440001"), address(null, "440001"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void adapterWithNeitherIsRefused() {
		address(null, null);
	}
}
