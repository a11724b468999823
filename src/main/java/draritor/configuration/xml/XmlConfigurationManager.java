/*
 * Loads an XML configuration file. The file is parsed with namespace awareness and XML Schema
 * validation, with schemas resolved through ConfigurationEntityResolver. Every element is passed,
 * parents first, to the handler of its namespace. The resolver then builds the context
 * configurations, which are stored in the superclass. The static setters change settings held by
 * other classes and must run before a manager is constructed. destroy resets the shared resolver
 * and context state, so the next manager starts afresh.
 */
package draritor.configuration.xml;

import draritor.configuration.ConfigurationException;
import draritor.configuration.ConfigurationManagerSupport;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ResourceUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlConfigurationManager extends ConfigurationManagerSupport {

	private static final Logger logger = Logger.getLogger(XmlConfigurationManager.class);
	private static final String SCHEMA_LANGUAGE_ATTRIBUTE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String XSD_SCHEMA_LANGUAGE = "http://www.w3.org/2001/XMLSchema";

	public static void setInfinitySchemas(String classpathResource) {
		ConfigurationEntityResolver.setInfinitySchemas(classpathResource);
	}

	public static void setNamespaceHandlers(String classpathResource) {
		NamespaceHandlerResolver.setNamespaceHandlers(classpathResource);
	}

	public static void setDefaultApplicationContext(ApplicationContext applicationContext) {
		RootNamespaceHandler.setDefaultApplicationContext(applicationContext);
	}

	/**
	 * This method declares no throws even though the constructor throws ConfigurationException, so
	 * that type is unchecked and a failed load propagates to the caller.
	 */
	public static void initDefault(String resourceLocation) {
		if(logger.isDebugEnabled()) {
			logger.debug("Initializing default configuration manager: " + resourceLocation);
		}
		// The new instance is kept only when the constructor registers it as the default manager.
		new XmlConfigurationManager(resourceLocation, true);
	}

	public static void initDefault(String resourceLocation, ApplicationContext applicationContext) {
		if(logger.isDebugEnabled()) {
			logger.debug("Init default with external application context: " + applicationContext);
		}
		// Set before the load, because RootNamespaceHandler reads this default when it builds its
		// context.
		setDefaultApplicationContext(applicationContext);
		initDefault(resourceLocation);
	}

	public XmlConfigurationManager(String resourceLocation) throws ConfigurationException {
		this(openResource(resourceLocation));
	}

	public XmlConfigurationManager(String resourceLocation, boolean setAsDefault) throws ConfigurationException {
		this(openResource(resourceLocation), setAsDefault);
	}

	private static InputStream openResource(String resourceLocation) throws ConfigurationException {
		try {
			// The location must resolve to a file on disk; a "classpath:" resource packed inside
			// an archive fails here.
			return new FileInputStream(ResourceUtils.getFile(resourceLocation));
		} catch(FileNotFoundException e) {
			throw new ConfigurationException(e);
		}
	}

	public XmlConfigurationManager(InputStream inputStream) throws ConfigurationException {
		this(inputStream, false);
	}

	public XmlConfigurationManager(InputStream inputStream, boolean setAsDefault) throws ConfigurationException {
		BufferedInputStream bis = null;
		try {
			// Reuses a stream that is already buffered instead of wrapping it twice.
			bis = inputStream instanceof BufferedInputStream ? (BufferedInputStream)inputStream : new BufferedInputStream(inputStream);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(true);
			// The JAXP schemaLanguage attribute switches validation from DTD to XML Schema, and it
			// needs the validating flag set on the line before.
			factory.setAttribute(SCHEMA_LANGUAGE_ATTRIBUTE, XSD_SCHEMA_LANGUAGE);
			DocumentBuilder parser = factory.newDocumentBuilder();
			parser.setErrorHandler(new ConfigurationErrorHandler(logger));
			parser.setEntityResolver(new ConfigurationEntityResolver());
			Document doc = parser.parse(bis);

			// The resolver is a singleton, so handler instances and their parsed state carry over
			// between managers until destroy.
			NamespaceHandlerResolver namespaceHandlerResolver = NamespaceHandlerResolver.getInstance();
			parseDocument(doc.getChildNodes(), namespaceHandlerResolver);			
			// Runs only after the whole document has been parsed, so every handler has all its
			// elements before any context is built.
			super.setContextConfiguration(namespaceHandlerResolver.buildContextConfiguration());
			
			if(setAsDefault) {
				setConfigurationManager(this);
			}
		} catch(Throwable t) {
			// Wraps every failure, including runtime errors from handlers, in a
			// ConfigurationException.
			throw new ConfigurationException(t);
		} finally {
			// The stream is closed even when the caller supplied it.
			if(bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					logger.warn("Error while closing XML configuration input stream", e);
				}
				bis = null;
			}
		}
	}
	
	/**
	 * Passes every element, recursively, to the handler of its namespace.
	 */
	private void parseDocument(NodeList nodeList, NamespaceHandlerResolver namespaceHandlerResolver) throws ConfigurationException {
		Node node;
		int nMax = nodeList.getLength();
		for(int n = 0; n < nMax; n++) {
			node = nodeList.item(n);
			// Only elements are visited. Text and comment nodes are skipped, along with anything
			// below them.
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				String namespaceURI = element.getNamespaceURI();
				// A parent is parsed before its children. For example,
				// <draritor><spring/><worker/></draritor> is parsed as draritor, then spring, then
				// worker, so worker can see the Spring context.
				namespaceHandlerResolver.getNamespaceHandler(namespaceURI).parse(element);
				
				NodeList childNodeList = element.getChildNodes();
				if(childNodeList.getLength() > 0) {
					parseDocument(childNodeList, namespaceHandlerResolver);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see draritor.configuration.ConfigurationManagerSupport#destroy()
	 */
	@Override
	public synchronized void destroy() {
		super.destroy();
		// Dropping the singleton makes the next manager reload the handler list and start with new
		// handler instances, which wait for contexts built anew.
		NamespaceHandlerResolver.removeInstance();
		NamespaceHandler.removeContextConfigurations();
	}
	
	@Override
	public boolean isDefaultConfigManager() {
		// True only when this instance was registered as the default, through setAsDefault or
		// initDefault.
		return this == getConfigurationManager();
	}

}
