package draritor.configuration.xml;

import draritor.configuration.ConfigurationException;
import draritor.configuration.ContextConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public abstract class NamespaceHandler {

	protected static final Logger logger = Logger.getLogger(NamespaceHandler.class);

	/**
	 * Shared by all handlers and guarded by lock: built configurations and per-context wait
	 * monitors.
	 */
	private static Map<String, ContextConfiguration> contextMap = new HashMap<String, ContextConfiguration>();

	private static Map<String, Object> contextLockMap = new HashMap<String, Object>();

	private static Lock lock = new ReentrantLock();

	protected final String namespaceURI;

	public NamespaceHandler(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	public abstract void parse(Element element) throws ConfigurationException;

	protected abstract ContextConfiguration buildContextConfigurationInternal();

	/**
	 * Returns the configuration of the given context, waiting up to the given timeout
	 * for another handler to build it if it is not available yet.
	 */
	protected ContextConfiguration getContextConfiguration(String context, long timeout) {
		// lock is held across the lookup and the monitor registration, so a build cannot publish
		// in between and be missed.
		lock.lock();

		ContextConfiguration contextConfig = contextMap.get(context);
		if(contextConfig != null) {
			lock.unlock();
			return contextConfig;
		}

		Object contextLock = contextLockMap.get(context);
		if(contextLock == null) {
			contextLock = new Object();
			contextLockMap.put(context, contextLock);
		}

		// The monitor is entered before lock is released. The builder takes lock first, so its
		// notifyAll can only run once this thread is waiting.
		synchronized(contextLock) {
			lock.unlock();
			try {
				// A timeout of 0 waits without limit. On timeout or interrupt the result is null
				// if the context is still unbuilt.
				contextLock.wait(timeout);
			} catch(InterruptedException e) {}
		}

		// Read under lock, as builders of other contexts may be putting into contextMap meanwhile.
		lock.lock();
		contextConfig = contextMap.get(context);
		lock.unlock();
		return contextConfig;
	}

	/**
	 * Drops the configurations built so far, so that handlers of the next load wait for the
	 * contexts that load builds.
	 */
	static void removeContextConfigurations() {
		lock.lock();
		contextMap.clear();
		lock.unlock();
	}

	/**
	 * Builds the context configuration, registers it and wakes up any waiters for its context.
	 */
	public ContextConfiguration buildContextConfiguration() {
		// Built outside lock so a slow build does not block lookups of other contexts.
		ContextConfiguration contextConfig = buildContextConfigurationInternal();

		String key = contextConfig.getContext();
		lock.lock();
		contextMap.put(key, contextConfig);

		// After removal, later callers find the configuration in contextMap instead of waiting.
		Object contextLock = contextLockMap.remove(key);
		if(contextLock != null) {
			synchronized(contextLock) {
				contextLock.notifyAll();
			}
		}
		lock.unlock();
		return contextConfig;
	}
}
