package com.pelnelio.ss.platform.api.apack.core.model;

import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.PartCompatibility;
import com.pelnelio.ss.platform.api.content.part.core.PartUtils;

/** Stands in for the IDE platform: accepts the functions that support a target part. */
public class AdapterPackFunctionFilter implements IAdapterPackFunctionFilter {
	private final IPartDescriptor part;

	public AdapterPackFunctionFilter(IPartDescriptor part) {
		this.part = part;
	}

	@Override
	public boolean accept(IAdapterPackFunction function) {
		if (function.compatibility().isEmpty()) return true;
		return part != null && PartUtils.isCompatibleWithAny(
				PartCompatibility.fromGrammar(function.compatibility()), new String[] { part.getId() });
	}
}
