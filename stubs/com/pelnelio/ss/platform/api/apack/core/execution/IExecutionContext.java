package com.pelnelio.ss.platform.api.apack.core.execution;

/** Stands in for the IDE platform: names what a run of an adapter-pack function is for. */
public interface IExecutionContext {

	String name();
}
