package com.pelnelio.java.utils.runtime;

import java.util.Arrays;

/** Stands in for the IDE platform: facts about the running JVM. */
public class RuntimeUtils {

	/** @return true while JUnit runs in this JVM, asked from any of its threads. */
	public static boolean isJUnitRunning() {
		return Thread.getAllStackTraces().values().stream()
				.flatMap(Arrays::stream)
				.anyMatch((frame) -> frame.getClassName().startsWith("org.junit."));
	}
}
