package com.pelnelio.ss.platform.api.content.part.core;

import java.util.Map;

/** Stands in for the IDE platform: a plain part, its id and properties. */
public record PartDescriptor(String id, Map<String, Object> properties) implements IPartDescriptor {

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}
}
