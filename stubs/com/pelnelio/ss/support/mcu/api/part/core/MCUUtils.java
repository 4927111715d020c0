package com.pelnelio.ss.support.mcu.api.part.core;

import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.util.Locale;

/** Stands in for the IDE platform: MCU device helpers. */
public class MCUUtils {

	public static boolean isAdapterTypeJLink(IDevice device) {
		return "J-Link".equalsIgnoreCase(device.hardware().adapterType());
	}

	/**
	 * @return the target part's name as debug tools know it: its id's last segment,
	 *         upper case; null without a part. This stand-in reads no flag.
	 */
	public static String getDebugPartName(IDevice device, boolean full) {
		IPartDescriptor part = device.hardware().targetPart();
		if (part == null) return null;
		return part.getId().substring(part.getId().lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
	}
}
