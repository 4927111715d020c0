package com.pelnelio.ss.platform.api.apack.core.function;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.ILineHandler;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;

import org.eclipse.core.runtime.IProgressMonitor;

/** Stands in for the IDE platform: a tool's output handler that keeps the lines reporting an error. */
public class SimpleLineHandler implements ILineHandler<IExecutionContext> {
	protected final IProgressMonitor monitor;
	private final StringBuilder error = new StringBuilder();

	public SimpleLineHandler(String name, IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void handle(IExecutionContext context, String line, IActionParserListener<IExecutionContext> listener) {
		if (line != null && line.startsWith("ERROR")) {
			error.append(error.length() > 0 ? "\n" : "").append(line);
		}
	}

	@Override
	public void endOfInput(IExecutionContext context, IActionParserListener<IExecutionContext> listener) {
		listener.endOfInput(context);
	}

	public boolean hasError() {
		return error.length() > 0;
	}

	public String getError() {
		return error.toString();
	}
}
