package com.pelnelio.ss.platform.api.sdk.core;

import java.util.Map;

/** Stands in for the IDE platform: a plain SDK, its properties. */
public record SDKDescriptor(Map<String, Object> properties) implements ISDKDescriptor {

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}
}
