package com.pelnelio.ss.platform.api.apack.core.model;

/** Stands in for the IDE platform: an argument of an adapter-pack function, keyed by its enum constant's name. */
public interface IFunctionArgument {

	boolean isRequired();

	String description();
}
