package com.pelnelio.ss.platform.api.content.part.core;

/** Stands in for the IDE platform: a target part. */
public interface IPartDescriptor {

	String getId();

	Object getProperty(String key);
}
