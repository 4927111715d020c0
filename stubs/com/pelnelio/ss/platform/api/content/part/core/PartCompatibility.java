package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.descriptor.core.compatibility.ICompatibilityQuery;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Stands in for the IDE platform: part compatibility queries. */
public class PartCompatibility {

	/** A query matching the part ids that any pattern matches, * standing for any run of characters. */
	public static ICompatibilityQuery<IPartDescriptor> fromGrammar(List<String> patterns) {
		List<Pattern> regexes = patterns.stream()
				.map((pattern) -> Pattern.compile(Arrays.stream(pattern.split("\\*", -1))
						.map(Pattern::quote).collect(Collectors.joining(".*"))))
				.collect(Collectors.toList());
		return (id) -> regexes.stream().anyMatch((regex) -> regex.matcher(id).matches());
	}
}
