package com.pelnelio.java.utils.api;

/** Stands in for the IDE platform: handles a tool's output one line at a time. */
public interface ILineHandler<T> {

	void handle(T context, String line, IActionParserListener<T> listener);

	/** Called once, after the last line. */
	void endOfInput(T context, IActionParserListener<T> listener);
}
