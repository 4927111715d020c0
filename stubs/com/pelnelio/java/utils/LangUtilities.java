package com.pelnelio.java.utils;

/** Stands in for the IDE platform: language helpers. */
public class LangUtilities {

	/** Parses an int; throws NumberFormatException on a non-number. */
	public static int parseInt(String text) {
		return Integer.parseInt(text);
	}
}
