/*
 * Tests how the output of the Silink device tool becomes channel-to-port mappings.
 * SilinkLineHandler turns each "Mapping channel X to port N" line into a parsed action. The
 * listener here records it in mappings, which both the handler test and the full run of the
 * installed Silink function read.
 */
package com.pelnelio.ss.support.hwtools;

import static org.junit.Assert.assertEquals;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.Executioner;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.device.core.Device;
import com.pelnelio.ss.platform.host.DeviceTools;
import com.pelnelio.ss.platform.host.Host;
import com.pelnelio.ss.support.hwtools.internal.api.core.CommanderArgs;
import com.pelnelio.ss.support.hwtools.internal.silink.SilinkArg;
import com.pelnelio.ss.support.hwtools.internal.silink.SilinkLineHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SilinkTest {
	/** Started for the device tools that it installs. */
	static final Host HOST = TestHost.HOST;
	/**
	 * Insertion-ordered, and fresh for each test instance.
	 */
	private final Map<String, Object> mappings = new LinkedHashMap<>();
	private final IActionParserListener<IExecutionContext> listener = new IActionParserListener<IExecutionContext>() {
		@Override
		public void parseAction(IExecutionContext context, String channel, Object... params) {
			// Keeps the first parameter, the port, under the channel name.
			mappings.put(channel, params[0]);
		}

		@Override
		public void endOfInput(IExecutionContext context) {
		}
	};

	/**
	 * Adds the adapter address, the base port and the channel list to the arguments and runs the
	 * first installed Silink function with the kit's label as the context name. join waits for
	 * that run's thread, whose end also calls endOfInput, so mappings is complete on return.
	 */
	private Map<String, Object> silink(Device kit, String baseport, String maplist) throws Exception {
		Map<String, Object> args = new HashMap<>();
		CommanderArgs.addAddressToCommanderArgs(kit, args);
		args.put(SilinkArg.baseport.name(), baseport);
		args.put(SilinkArg.maplist.name(), maplist);
		Executioner.instance().execute(AdapterPackManager.instance().findManagedFunctions(DeviceTools.SILINK).get(0),
				kit::label, args, new SilinkLineHandler(), listener).join();
		return mappings;
	}

	@Test
	public void mappingLinesReachTheListenerAsChannelAndPort() {
		// Only a mapping line with a numeric port reaches the listener, and the port arrives as an
		// Integer; "many" and the connection line add nothing.
		SilinkLineHandler handler = new SilinkLineHandler();
		handler.handle(() -> "kit", "Mapping channel vcom to port 4901", listener);
		handler.handle(() -> "kit", "Connected to adapter 440001", listener);
		handler.handle(() -> "kit", "Mapping channel admin to port many", listener);
		assertEquals(Map.of("vcom", 4901), mappings);
	}

	@Test
	public void silinkMapsEachChannelFromTheBaseport() throws Exception {
		// Ports are expected to follow from the base port in list order: 4900, 4901, 4902.
		assertEquals(Map.of("vcom", 4900, "admin", 4901, "dch", 4902),
				silink(TestHost.kit(true, null, Map.of()), "4900", "vcom,admin,dch"));
	}

	@Test
	public void silinkMapsNothingForAnUnknownAdapter() throws Exception {
		// This device is never connected through DeviceManager, so no channel is expected to be
		// mapped.
		assertEquals(Map.of(), silink(new Device("unknown", null, null, "449999", "J-Link", Map.of()), "4900", "vcom"));
	}
}
