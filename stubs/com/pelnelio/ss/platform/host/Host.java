package com.pelnelio.ss.platform.host;

import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.content.core.asset.IAssetService;
import com.pelnelio.ss.platform.api.rcp.core.INotificationService;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Stands in for the IDE that hosts the plug-in: starts an embedded Equinox framework,
 * registers the IDE's event broker, asset service and notification service in it,
 * installs the device-tool stand-ins as adapter-pack functions, then installs and
 * starts the plug-in's bundle, whose Activator gets the bundle's context.
 */
public class Host {
	public final IEventBroker broker = new EventBroker();
	/** The notices shown to the user, as title: message. */
	public final List<String> notices = new CopyOnWriteArrayList<>();
	private final Framework framework;

	private Host(Framework framework) {
		this.framework = framework;
	}

	/** Starts the host; asset://package/path resolves to assetFolder/package/path. */
	public static Host start(File assetFolder) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host").toString());
		// the plug-in's bundle sees the classes of this class path, as a host's bundles see their imports
		config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		Host host = new Host(ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config));
		host.framework.start();
		BundleContext context = host.framework.getBundleContext();
		context.registerService(IEventBroker.class, host.broker, null);
		context.registerService(IAssetService.class, (uri, refresh, monitor) -> {
			File file = new File(new File(assetFolder, uri.getAuthority()), uri.getPath());
			if (!file.exists()) throw new FileNotFoundException("No asset " + uri + " at " + file);
			return file;
		}, null);
		context.registerService(INotificationService.class, (title, message, severity, sticky) -> {
			System.out.println("Notification: " + title + ": " + message);
			host.notices.add(title + ": " + message);
		}, null);
		for (IAdapterPackFunction function : DeviceTools.functions()) {
			AdapterPackManager.instance().install(function);
		}
		String plugin = Activator.class.getProtectionDomain().getCodeSource().getLocation().toString();
		context.installBundle("reference:" + plugin).start();
		return host;
	}

	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/** Delivers each event to the handlers subscribed to its topic; post on another thread. */
	private static class EventBroker implements IEventBroker {
		private final Map<EventHandler, String> topics = new ConcurrentHashMap<>();

		@Override
		public boolean send(String topic, Object data) {
			Map<String, Object> properties = new HashMap<>();
			properties.put(DATA, data);
			Event event = new Event(topic, properties);
			topics.forEach((handler, handlerTopic) -> {
				if (handlerTopic.equals(topic)) handler.handleEvent(event);
			});
			return true;
		}

		@Override
		public boolean post(String topic, Object data) {
			new Thread(() -> send(topic, data), topic).start();
			return true;
		}

		@Override
		public boolean subscribe(String topic, EventHandler eventHandler) {
			topics.put(eventHandler, topic);
			return true;
		}

		@Override
		public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
			return subscribe(topic, eventHandler);
		}

		@Override
		public boolean unsubscribe(EventHandler eventHandler) {
			return topics.remove(eventHandler) != null;
		}
	}
}
