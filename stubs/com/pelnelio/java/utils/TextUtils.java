package com.pelnelio.java.utils;

/** Stands in for the IDE platform: text helpers. */
public class TextUtils {

	/** @return true for null or "". */
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
