package com.pelnelio.ss.platform.api.apack.core.execution;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.ILineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackJob;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackJobCreator;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

/** Stands in for the IDE platform: runs adapter-pack functions. */
public class Executioner {
	private static final Executioner INSTANCE = new Executioner();

	public static Executioner instance() {
		return INSTANCE;
	}

	/**
	 * Returns at once and runs the function on its own thread: each line it prints
	 * goes to the line handler, then the handler's endOfInput is called once.
	 */
	public IAdapterPackJob execute(IAdapterPackJobCreator jobCreator, IExecutionContext context, Map<String, Object> args,
			ILineHandler<IExecutionContext> lineHandler, IActionParserListener<IExecutionContext> listener)
			throws IOException, ParseException {
		Thread run = new Thread(() -> {
			try {
				jobCreator.runJob(args, (line) -> lineHandler.handle(context, line, listener));
			} finally {
				lineHandler.endOfInput(context, listener);
			}
		}, context.name());
		run.start();
		return run::join;
	}
}
