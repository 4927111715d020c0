package com.pelnelio.ss.platform.api.device.core.detection;

import java.util.Map;

/** Stands in for the IDE platform: what detection found on a device, keyed as IpDiscoveryKey. */
public interface IDeviceDetectionInfo {

	Map<Object, Object> properties();
}
