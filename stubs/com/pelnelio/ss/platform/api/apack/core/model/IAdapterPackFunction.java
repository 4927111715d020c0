package com.pelnelio.ss.platform.api.apack.core.model;

import java.util.List;

/** Stands in for the IDE platform: a function of an installed adapter pack (a device tool). */
public interface IAdapterPackFunction extends IAdapterPackJobCreator {

	FunctionType type();

	/** Patterns of the ids of the parts that the function supports; none: every part. */
	List<String> compatibility();
}
