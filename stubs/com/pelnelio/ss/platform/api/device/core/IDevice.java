package com.pelnelio.ss.platform.api.device.core;

import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.device.core.detection.IDeviceDetectionInfo;

import java.io.IOException;
import java.util.List;

/** Stands in for the IDE platform: a connected kit, its debug adapter and target part. */
public interface IDevice {

	String label();

	IHardware hardware();

	/** What detection found on the adapter. */
	List<IDeviceDetectionInfo> detectionInfos();

	interface IHardware {

		IPartDescriptor targetPart();

		String adapterIPAddress();

		String adapterSerialNumber();

		String adapterType();

		IInspectionInfo inspectionInfo();
	}

	/** Values read from the adapter when asked. */
	interface IInspectionInfo {

		String value(String key) throws IOException;
	}
}
