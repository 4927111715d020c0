package com.pelnelio.ss.platform.api.sdk.core.protocol;

/** Stands in for the IDE platform: keys of an SDK's protocol properties. */
public interface ProtocolProperties {
	/** SDK: a Collection of the URIs (file: or asset://) of the connectivity firmware roots. */
	String CONNECTIVITY_FIRMWARE = "connectivityFirmware";
}
