/*
 * Manages this bundle's OSGi lifecycle. start saves the instance and bundle context in static
 * fields, makes a status reporter for the bundle, then runs Eclipse context injection on the
 * bundle's service context to supply the event broker. getDefault and getContext return null
 * before start and after stop.
 */
package com.pelnelio.ss.support.hwtools.internal.core;

import com.pelnelio.ss.platform.api.rcp.core.StatusReporter;

import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.pelnelio.ss.support.hwtools.core"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	public static StatusReporter reporter;
	private static BundleContext context;

	@Inject
	private static IEventBroker eventBroker;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		plugin = this;
		Activator.context = bundleContext;
		reporter = new StatusReporter(bundleContext.getBundle());

		IEclipseContext pluginContext = EclipseContextFactory
				.getServiceContext(Activator.getContext());
		// This must come after context is set, because the service context is looked up through
		// getContext.
		ContextInjectionFactory.inject(this, pluginContext);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		Activator.context = null;
		plugin = null;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static BundleContext getContext() {
		return Activator.context;
	}

	public static void postEvent(String topic, Object data) {
		// Events are dropped without notice while no broker has been injected.
		if (eventBroker != null) {
			eventBroker.post(topic, data);
		}
	}
}
