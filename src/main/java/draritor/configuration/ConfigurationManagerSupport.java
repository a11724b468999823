package draritor.configuration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the context configurations of a load by their context key, and the default manager.
 */
public abstract class ConfigurationManagerSupport {

	private static volatile ConfigurationManagerSupport configurationManager;

	private final Map<String, ContextConfiguration> contextConfigurationMap = new ConcurrentHashMap<String, ContextConfiguration>();

	public static ConfigurationManagerSupport getConfigurationManager() {
		return configurationManager;
	}

	protected static void setConfigurationManager(ConfigurationManagerSupport manager) {
		configurationManager = manager;
	}

	protected void setContextConfiguration(List<ContextConfiguration> contextConfigurations) {
		for(ContextConfiguration contextConfiguration : contextConfigurations) {
			contextConfigurationMap.put(contextConfiguration.getContext(), contextConfiguration);
		}
	}

	/**
	 * @return null if no handler built a configuration of that context
	 */
	public ContextConfiguration getContextConfiguration(String context) {
		return contextConfigurationMap.get(context);
	}

	public synchronized void destroy() {
		contextConfigurationMap.clear();
		if(isDefaultConfigManager()) {
			setConfigurationManager(null);
		}
	}

	public abstract boolean isDefaultConfigManager();

}
