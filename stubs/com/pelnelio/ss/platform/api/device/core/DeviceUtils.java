package com.pelnelio.ss.platform.api.device.core;

/** Stands in for the IDE platform: how a device's adapter is reached. */
public class DeviceUtils {

	/** @return true when the adapter has an IP address. */
	public static boolean isEthernetDevice(IDevice device) {
		return device.hardware().adapterIPAddress() != null;
	}

	/** @return true when the adapter has a serial number and no IP address. */
	public static boolean isUsbDevice(IDevice device) {
		return device.hardware().adapterSerialNumber() != null && device.hardware().adapterIPAddress() == null;
	}
}
