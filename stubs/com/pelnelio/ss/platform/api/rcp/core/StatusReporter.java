package com.pelnelio.ss.platform.api.rcp.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/** Stands in for the IDE platform: statuses and CoreExceptions under a bundle's symbolic name, and its log. */
public class StatusReporter {
	private final String pluginId;

	public StatusReporter(Bundle bundle) {
		this.pluginId = bundle.getSymbolicName();
	}

	public IStatus newStatus(int severity, String message, Throwable exception) {
		return new Status(severity, pluginId, message, exception);
	}

	public CoreException newCoreException(String message) {
		return new CoreException(newStatus(IStatus.ERROR, message, null));
	}

	public void logError(String message, Throwable exception) {
		System.err.println(newStatus(IStatus.ERROR, message, exception));
	}

	public void logException(Throwable exception) {
		logError(exception.getMessage(), exception);
	}
}
