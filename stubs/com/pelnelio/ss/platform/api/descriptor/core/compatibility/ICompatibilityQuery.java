package com.pelnelio.ss.platform.api.descriptor.core.compatibility;

/** Stands in for the IDE platform: tells whether a descriptor of type T, given by its id, is compatible. */
public interface ICompatibilityQuery<T> {

	boolean isCompatible(String id);
}
