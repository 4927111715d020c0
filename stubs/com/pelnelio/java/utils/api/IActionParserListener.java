package com.pelnelio.java.utils.api;

/** Stands in for the IDE platform: the listener of a tool's parsed output. */
public interface IActionParserListener<T> {

	/** An action parsed from the output, with its parameters. */
	void parseAction(T context, String name, Object... params);

	/** The output has ended. */
	void endOfInput(T context);
}
