package com.pelnelio.ss.support.hwtools.internal.silink;

import com.pelnelio.java.utils.LangUtilities;
import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.ILineHandler;
import com.pelnelio.java.utils.log.Log;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;

import java.util.regex.Pattern;

public class SilinkLineHandler implements ILineHandler<IExecutionContext> {

	private static final String TOKEN1 = "Mapping channel";
	private static final String TOKEN2 = "to port";
	
	@Override
	public void endOfInput(IExecutionContext context, IActionParserListener<IExecutionContext> listener) {
		// nothing
	}

	@Override
	public void handle(IExecutionContext context, String line, IActionParserListener<IExecutionContext> listener) {
		if(!line.startsWith(TOKEN1) || !line.contains(TOKEN2)) {
			return;
		}
		
		String[] split = line.substring(TOKEN1.length()).split(Pattern.quote(TOKEN2));
		if(split.length != 2) {
			return;
		}
		
		String channel = split[0].trim();
		
		try {
			int port = LangUtilities.parseInt(split[1].trim());
			listener.parseAction(context, channel, new Object[]{ port });
		} catch(Exception e) {
			Log.warning("Parsing exception: " + split[1]);
		}
		
	}

}
