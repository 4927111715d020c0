package com.pelnelio.ss.platform.api.apack.core.model;

/** Stands in for the IDE platform: names a function of the adapter packs; two made from one id are equal. */
public record FunctionType(String id) {

	public static FunctionType make(String id) {
		return new FunctionType(id);
	}
}
