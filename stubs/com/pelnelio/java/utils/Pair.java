package com.pelnelio.java.utils;

/** Stands in for the IDE platform: a pair of values. */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
