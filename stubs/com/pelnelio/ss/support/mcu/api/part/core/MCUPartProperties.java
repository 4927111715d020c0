package com.pelnelio.ss.support.mcu.api.part.core;

/** Stands in for the IDE platform: keys of an MCU part's properties. */
public interface MCUPartProperties {
	/** Part: a Collection of the names of its connectivity firmware subfolders. */
	String CONNECTIVITY_FW_FOLDERS = "connectivityFwFolders";
}
