package com.pelnelio.java.utils.log;

/** Stands in for the IDE platform: the log. */
public class Log {

	public static void warning(String message) {
		System.err.println("WARNING: " + message);
	}
}
