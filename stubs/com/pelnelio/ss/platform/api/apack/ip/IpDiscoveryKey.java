package com.pelnelio.ss.platform.api.apack.ip;

/** Stands in for the IDE platform: keys of what IP discovery finds on an adapter. */
public enum IpDiscoveryKey {
	FIRMWARE_VERSION
}
