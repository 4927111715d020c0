package com.pelnelio.java.utils;

/** Stands in for the IDE platform: a filter of values of one type. */
public interface ITypedFilter<T> {
	boolean accept(T value);
}
