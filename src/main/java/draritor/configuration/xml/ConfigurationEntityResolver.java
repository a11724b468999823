/*
 * Maps the system ids of schemas to class path resources, so the validating parser reads them
 * locally. The constructor loads a properties file whose keys are system ids and whose values are
 * resource names. The file's path is taken from the static configSchemas. resolveEntity then opens
 * the mapped resource through the context class loader. A null return from resolveEntity lets the
 * parser fall back to its default resolution of the id.
 */
package draritor.configuration.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves schema system ids to class path resources listed in a properties file.
 */
final class ConfigurationEntityResolver implements EntityResolver {

	private static final Logger logger = Logger.getLogger(ConfigurationEntityResolver.class);
	
	public static final String INFINITY_SCHEMAS = "draritor/configuration/xml/infinity.schemas";

	private final Properties schemaLocationProperties;
	
	/**
	 * Read only by the constructor, so a change through setInfinitySchemas affects only resolvers
	 * created afterwards.
	 */
	private static String configSchemas;
	
	static {
		configSchemas = INFINITY_SCHEMAS;
	}
	
	static void setInfinitySchemas(String classpathResource) {
		// Passing null restores the default list.
		configSchemas = classpathResource == null ? INFINITY_SCHEMAS : classpathResource;
	}

	public ConfigurationEntityResolver() {
		schemaLocationProperties = new Properties();
		
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(configSchemas);
		// When the file is missing, the properties stay empty and every resolveEntity call returns
		// null.
		if(is == null) {
			logger.fatal("Unable to find configuration schema list file " + configSchemas);
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(is);
		
		try {
			schemaLocationProperties.load(bis);
			if(logger.isDebugEnabled()) {
				logger.debug("Configuration schemas list is loaded from " + configSchemas);
			}
		} catch (IOException e) {
			logger.fatal("Error while loading configuration schema list file");
			return;
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				logger.info("Error while closing class loader resource", e);
			}
			bis = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		if(null == systemId) {
			return null;
		}
		
		// The lookup is an exact string match on the whole system id.
		String resourceName = schemaLocationProperties.getProperty(systemId);
		if(null == resourceName) {
			return null;
		}
		
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
		if(null == is) {
			return null;
		}
		
		// Copying both ids onto the source keeps messages and relative references tied to the
		// declared ids rather than to the class path resource.
		InputSource inputSource = new InputSource(new BufferedInputStream(is));
		inputSource.setPublicId(publicId);
		inputSource.setSystemId(systemId);
		return inputSource;
	}

}
