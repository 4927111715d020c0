package com.pelnelio.java.utils.api;

/** Stands in for the IDE platform: a callback that takes a value. */
public interface IObjectConsumer<T> {
	void accept(T value);
}
