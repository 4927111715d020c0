package com.pelnelio.ss.platform.api.rcp.core;

/** Stands in for the IDE platform: the host's service that shows the user a notice. */
public interface INotificationService {

	void showNotification(String title, String message, int severity, boolean sticky);
}
