package com.pelnelio.ss.support.mcu.api.part.core.secure;

/** Stands in for the IDE platform: keys of the Secure Engine properties. */
public interface SecurePartProperties {
	/** SDK: a Collection of the IPaths of its SE firmware folders. */
	String SE_FIRMWARE_FOLDERS = "seFirmwareFolders";
	/** Part: the String that its SE firmware file names begin with. */
	String SE_FIRMWARE_PREFIX = "seFirmwarePrefix";
}
