package com.pelnelio.ss.platform.api.device.core;

import com.pelnelio.ss.platform.api.apack.ip.IpDiscoveryKey;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.device.core.detection.IDeviceDetectionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the IDE platform: a plain kit. Its adapter holds a state of values
 * (adapterFirmware, debugMode, supportedDebugModes, ...) that inspection reads as it is
 * and that the device tools change; detection takes a copy, retaken on refresh.
 */
public class Device implements IDevice, IDevice.IHardware, IDevice.IInspectionInfo {
	private final String label;
	private final IPartDescriptor part;
	private final String ipAddress;
	private final String serialNumber;
	private final String adapterType;
	private final Map<String, String> adapter;
	private Map<Object, Object> detected;

	public Device(String label, IPartDescriptor part, String ipAddress, String serialNumber, String adapterType,
			Map<String, String> adapter) {
		this.label = label;
		this.part = part;
		this.ipAddress = ipAddress;
		this.serialNumber = serialNumber;
		this.adapterType = adapterType;
		this.adapter = adapter;
		refresh();
	}

	/** Retakes what detection finds on the adapter. */
	void refresh() {
		Map<Object, Object> properties = new HashMap<>();
		properties.put(IpDiscoveryKey.FIRMWARE_VERSION, adapter.get("adapterFirmware"));
		detected = properties;
	}

	/** The adapter's own state. */
	public Map<String, String> adapter() {
		return adapter;
	}

	@Override
	public String label() {
		return label;
	}

	@Override
	public IHardware hardware() {
		return this;
	}

	@Override
	public List<IDeviceDetectionInfo> detectionInfos() {
		Map<Object, Object> properties = detected;
		return List.of(() -> properties);
	}

	@Override
	public IPartDescriptor targetPart() {
		return part;
	}

	@Override
	public String adapterIPAddress() {
		return ipAddress;
	}

	@Override
	public String adapterSerialNumber() {
		return serialNumber;
	}

	@Override
	public String adapterType() {
		return adapterType;
	}

	@Override
	public IInspectionInfo inspectionInfo() {
		return this;
	}

	@Override
	public String value(String key) {
		return adapter.get(key);
	}

	@Override
	public String toString() {
		return label;
	}
}
