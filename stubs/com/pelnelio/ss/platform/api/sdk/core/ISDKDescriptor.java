package com.pelnelio.ss.platform.api.sdk.core;

/** Stands in for the IDE platform: an installed SDK. */
public interface ISDKDescriptor {

	Object getProperty(String key);
}
