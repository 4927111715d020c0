package com.pelnelio.ss.platform.api.apack.core.function;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/** Stands in for the IDE platform: a line handler that also reports a tool's percentages and keeps the message it asks to show the user. */
public class ProgressLineHandler extends SimpleLineHandler {
	/** Begins a line whose rest a tool asks to show the user. */
	public static final String MESSAGE_BOX = "MessageBox: ";
	private static final Pattern PERCENT = Pattern.compile("(\\d+)%");
	private int percent;
	private String messageBoxMessage;

	public ProgressLineHandler(String name, IProgressMonitor monitor) {
		super(name, monitor);
	}

	@Override
	public void handle(IExecutionContext context, String line, IActionParserListener<IExecutionContext> listener) {
		super.handle(context, line, listener);
		if (line == null) return;
		if (line.startsWith(MESSAGE_BOX)) {
			messageBoxMessage = line.substring(MESSAGE_BOX.length());
			return;
		}
		Matcher matcher = PERCENT.matcher(line);
		int now = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
		if (now > percent) {
			monitor.worked(now - percent);
			percent = now;
		}
	}

	public boolean hasMessageBoxMessage() {
		return messageBoxMessage != null;
	}

	public String getMessageBoxMessage() {
		return messageBoxMessage;
	}

	public void clearMessageBoxMessage() {
		messageBoxMessage = null;
	}
}
