/*
 * A process-wide singleton that maps namespace URIs to handler instances. On first getInstance it
 * reads a class path properties file of URI-to-class-name entries and keeps each class's String
 * constructor. getNamespaceHandler creates one handler per namespace on first request and caches
 * it, so all elements of a namespace reach the same instance. buildContextConfiguration then
 * builds each cached handler in its own thread and joins them all, so a handler can block waiting
 * for a context that another handler is still building. release and removeInstance drop the
 * singleton, and the next getInstance reloads the file.
 */
package draritor.configuration.xml;

import draritor.configuration.ContextConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

final class NamespaceHandlerResolver {
	
	private static final Logger logger = Logger.getLogger(NamespaceHandlerResolver.class);
	
	public static final String CONFIG_NAMESPACE_HANDLERS = "draritor/configuration/xml/infinity.handlers";
	
	/**
	 * Read only by the constructor, so setNamespaceHandlers takes effect only before the first
	 * getInstance or after the singleton is dropped.
	 */
	private static String namespaceHandlers;
	
	static {
		namespaceHandlers = CONFIG_NAMESPACE_HANDLERS;
	}
	
	static void setNamespaceHandlers(String classpathResource) {
		namespaceHandlers = classpathResource == null ? CONFIG_NAMESPACE_HANDLERS : classpathResource;
	}
	
	private static NamespaceHandlerResolver me = null;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized NamespaceHandlerResolver getInstance() {
		if(me == null) {
			me = new NamespaceHandlerResolver();
		}
		return me;
	}

	private final Map<String, Constructor<? extends NamespaceHandler>> namespaceHandlerClassMap 
			= new HashMap<String, Constructor<? extends NamespaceHandler>>();
	/**
	 * Holds only the handlers requested so far, so a namespace with no element in the document
	 * yields no context configuration.
	 */
	private final Map<String, NamespaceHandler> namespaceHandlerMap = new HashMap<String, NamespaceHandler>();
	
	public static void release() {
		me = null;
	}
	
	private NamespaceHandlerResolver() {
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(namespaceHandlers);
		// With no file both maps stay empty, and every getNamespaceHandler call logs and returns
		// null.
		if(is == null) {
			logger.fatal("Unable to find configuration schema list file " + namespaceHandlers);
			return;
		}
		Properties props = new Properties();
		
		try {
			props.load(is);
			loadClasses(props);
			if(logger.isDebugEnabled()) {
				logger.debug("Namespace handler list is loaded from " + namespaceHandlers);
			}
		} catch (IOException e) {
			logger.fatal("Error while loading configuration schema list file");
			return;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				logger.info("Error while closing class loader resource", e);
			}
			is = null;
			// The properties are needed only while loading, because the constructors have already
			// been kept.
			props.clear();
			props = null;
		}
	}
	
	/**
	 * Loads the handler class for each namespace key and keeps its (String) constructor.
	 */
	private final void loadClasses(Properties props) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Enumeration<Object> keys = props.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			try {
				if(namespaceHandlerClassMap.containsKey(key)) {
					logger.warn("Duplicate handler definition: " + key + ". Skipped");
					continue;
				}
				String className = props.getProperty(key);
				// asSubclass rejects a class that is not a NamespaceHandler, and getConstructor
				// needs a public constructor taking one String. Any failure is logged and skips
				// only that key, while the other keys still load.
				Constructor<? extends NamespaceHandler> constructor 
						= classLoader.loadClass(className)
							.asSubclass(NamespaceHandler.class)
							.getConstructor(new Class[]{String.class});
				namespaceHandlerClassMap.put(key, constructor);
			} catch(Throwable t) {
				logger.error("Unable to load namespace handler class, " + key, t);
			}
		}
	}
	
	public final NamespaceHandler getNamespaceHandler(String namespace) {
		NamespaceHandler namespaceHandler = namespaceHandlerMap.get(namespace);
		if(namespaceHandler != null) {
			return namespaceHandler;
		}
		
		Constructor<? extends NamespaceHandler> constructor = namespaceHandlerClassMap.get(namespace);
		if(constructor == null) {
			logger.error("Handler for namespace '" + namespace + "' not found");
			// parseDocument in XmlConfigurationManager calls parse on this result directly, so an
			// unknown namespace ends in a NullPointerException, which the manager's constructor
			// wraps in a ConfigurationException.
			return null;
		}
		
		try {
			// The handler receives its own namespace URI as the constructor argument.
			namespaceHandler = constructor.newInstance(namespace);
			namespaceHandlerMap.put(namespace, namespaceHandler);
			return namespaceHandler;
		} catch(Throwable t) {
			logger.error("Unable to instantiate handler for namespace " + namespace, t);
		}
		
		return null;
	}

	/**
	 * Builds the context configuration of every handler, each in its own thread.
	 */
	public List<ContextConfiguration> buildContextConfiguration() {
		// The list is synchronized because the workers add to it concurrently. Its order follows
		// the order in which builds finish, not document order.
		List<ContextConfiguration> contextConfigs = Collections.synchronizedList(new ArrayList<ContextConfiguration>());
		List<Thread> contextBuilderList = new ArrayList<>();		
		for(NamespaceHandler handler : namespaceHandlerMap.values()) {
			Thread worker  = new Thread(new ContextBuilderWorker(handler, contextConfigs));
			worker.start();
			contextBuilderList.add(worker);
		}
		
		for(Thread worker : contextBuilderList) {
			try {
				// An interrupt is swallowed, and the loop moves on to join the next worker.
				worker.join();
			} catch(InterruptedException e) {}
		}
		contextBuilderList.clear();
		
		return contextConfigs;
	}

	private static final class ContextBuilderWorker implements Runnable {
		private final NamespaceHandler handler;
		private final List<ContextConfiguration> contextConfigs;
		public ContextBuilderWorker(NamespaceHandler handler, List<ContextConfiguration> contextConfigs) {
			this.handler = handler;
			this.contextConfigs = contextConfigs;
		}
		
		@Override
		public void run() {
			// If the build throws, only this thread ends, and that handler's configuration is
			// absent from the returned list.
			contextConfigs.add(handler.buildContextConfiguration());
		}
		
	}

	/**
	 * Has the same effect as release: the next getInstance creates a fresh resolver with empty
	 * handler caches.
	 */
	static void removeInstance() {
		me = null;
	}

}
