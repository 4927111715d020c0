package com.pelnelio.ss.platform.api.device.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the IDE platform: the connected devices. */
public class DeviceManager {
	private static final DeviceManager INSTANCE = new DeviceManager();
	private final List<Device> devices = new CopyOnWriteArrayList<>();

	public static DeviceManager instance() {
		return INSTANCE;
	}

	public void connect(Device device) {
		devices.add(device);
	}

	public List<Device> devices() {
		return devices;
	}

	/** Retakes the device's detection info from its adapter. */
	public void refresh(IDevice device) {
		if (device instanceof Device) {
			((Device) device).refresh();
		}
	}
}
