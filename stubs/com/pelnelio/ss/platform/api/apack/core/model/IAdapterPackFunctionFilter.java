package com.pelnelio.ss.platform.api.apack.core.model;

/** Stands in for the IDE platform: selects adapter-pack functions. */
public interface IAdapterPackFunctionFilter {

	boolean accept(IAdapterPackFunction function);
}
