package draritor.configuration;

/**
 * What a namespace handler builds from its part of the configuration.
 */
public interface ContextConfiguration {

	/**
	 * The key under which the configuration is registered and looked up.
	 */
	String getContext();

}
