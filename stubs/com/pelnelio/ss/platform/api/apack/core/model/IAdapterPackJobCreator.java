package com.pelnelio.ss.platform.api.apack.core.model;

import java.util.Map;
import java.util.function.Consumer;

/** Stands in for the IDE platform: what creates the run of a device tool for given arguments. */
public interface IAdapterPackJobCreator {

	/** Runs the tool with these arguments to its end, handing each line it prints to out. */
	void runJob(Map<String, Object> args, Consumer<String> out);
}
