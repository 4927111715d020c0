/*
 * Scans output lines for channel-to-port mappings and reports each one to the listener as an
 * action named by the channel, with the port as its only argument.
 */
package com.pelnelio.ss.support.hwtools.internal.silink;

import com.pelnelio.java.utils.LangUtilities;
import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.ILineHandler;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;

import java.util.regex.Pattern;

public class SilinkLineHandler implements ILineHandler<IExecutionContext> {

	private static final String CHANNEL_PREFIX = "Mapping channel";
	private static final String PORT_SEPARATOR = "to port";
	
	@Override
	public void endOfInput(IExecutionContext context, IActionParserListener<IExecutionContext> listener) {
		// nothing
	}

	@Override
	public void handle(IExecutionContext context, String line, IActionParserListener<IExecutionContext> listener) {
		if(!line.startsWith(CHANNEL_PREFIX) || !line.contains(PORT_SEPARATOR)) {
			return;
		}
		
		// For "Mapping channel A1 to port 5000" the parts are " A1 " and " 5000", giving action
		// "A1" with port 5000. Lines with the separator repeated or with nothing after it are
		// skipped.
		String[] split = line.substring(CHANNEL_PREFIX.length()).split(Pattern.quote(PORT_SEPARATOR));
		if(split.length != 2) {
			return;
		}
		
		String channel = split[0].trim();
		
		// A port that fails to parse is logged and produces no action.
		try {
			int port = LangUtilities.parseInt(split[1].trim());
			listener.parseAction(context, channel, new Object[]{ port });
		} catch(Exception e) {
			Log.warning("Parsing exception: " + split[1]);
		}
		
	}

}
