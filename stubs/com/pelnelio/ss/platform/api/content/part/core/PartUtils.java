package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.descriptor.core.compatibility.ICompatibilityQuery;

import java.util.Arrays;

/** Stands in for the IDE platform: part helpers. */
public class PartUtils {

	/** @return true when the query accepts any of the part ids. */
	public static boolean isCompatibleWithAny(ICompatibilityQuery<IPartDescriptor> query, String[] partIds) {
		return Arrays.stream(partIds).anyMatch(query::isCompatible);
	}
}
