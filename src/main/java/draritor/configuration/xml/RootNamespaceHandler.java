/*
 * Handles the root namespace. Each element the manager passes in is matched by local name, and its
 * setting is stored on the instance. The settings are the description text, a checked working
 * directory, a log4j configuration, a Spring context built from config resource paths, a MyBatis
 * SqlSessionFactory per dao id, and an ExecutorService for the worker.
 * buildContextConfigurationInternal packs these into a RootContextConfiguration and uses the
 * static default Spring context when no spring element was seen. Document order matters: a worker
 * element can look up its bean only in a Spring context that an earlier spring element created.
 */
package draritor.configuration.xml;

import draritor.configuration.ConfigurationException;
import draritor.configuration.ContextConfiguration;
import draritor.configuration.RootContextConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.ResourceUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RootNamespaceHandler extends NamespaceHandler {
	
	private static final String TAG_ROOT = "draritor";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_WORKING = "working";
	private static final String TAG_ATTR_WORKING_DIR = "dir";
	private static final String TAG_LOGGING = "logging";
	private static final String TAG_ATTR_LOGGING_CONFIG = "config";
	private static final String TAG_SPRING = "spring";
	/**
	 * Names the child elements of spring, unlike the attributes that share the text config.
	 */
	private static final String TAG_SPRING_CONFIG = "config";
	private static final String TAG_ATTR_SPRING_CONFIG_RESOURCE = "resource";
	private static final String TAG_DAO = "dao";
	private static final String TAG_ATTR_DAO_ID = "id";
	private static final String TAG_ATTR_DAO_CONFIG = "config";
	private static final String TAG_WORKER = "worker";
	private static final String TAG_ATTR_WORKER_NAME = "name";
	
	/**
	 * Static and shared by every instance. It is used only when the document set no Spring context
	 * of its own.
	 */
	private static ApplicationContext defaultSpring = null;
	
	static void setDefaultApplicationContext(ApplicationContext applicationContext) {
		defaultSpring  = applicationContext;
	}
	
	private String description;
	private File workingDir;
	private ApplicationContext spring;
	/**
	 * Keyed by dao id, and parse rejects a second dao with the same id.
	 */
	private Map<String, SqlSessionFactory> mybatis = new HashMap<String, SqlSessionFactory>();
	private ExecutorService worker;
	
	public RootNamespaceHandler(String namespaceURI) {
		super(namespaceURI);
	}

	/* (non-Javadoc)
	 * @see draritor.configuration.xml.NamespaceHandler#parse(org.w3c.dom.Element)
	 */
	@Override
	public void parse(Element element) throws ConfigurationException {
		String elementName = element.getLocalName();
		// The root carries no setting itself; the manager passes each child to parse in a call of
		// its own.
		if(TAG_ROOT.equals(elementName)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Start of configuration file");
			}
			return;
		} else if(TAG_DESCRIPTION.equals(elementName)) {
			// getTextContent joins the text of all descendants, not only the direct text.
			this.description = element.getTextContent();
		} else if(TAG_WORKING.equals(elementName)) {
			// The path is resolved against the process working directory when it is not absolute.
			File file = new File(element.getAttribute(TAG_ATTR_WORKING_DIR));
			if(!file.exists()) {
				// mkdirs also creates missing parent directories, and it returns false when
				// creation fails.
				if(!file.mkdirs()) {
					throw new ConfigurationException("Unable to create working dir: " + file.getAbsolutePath());
				}
			}
			// Rejects an existing path that is a regular file rather than a directory.
			if(!file.isDirectory()) {
				throw new ConfigurationException("It's not a directory");
			}
			
			if(!file.canRead() || !file.canWrite()) {
				throw new ConfigurationException("Insufficient privilege to working dir");
			}
			
			this.workingDir = file;
		} else if(TAG_LOGGING.equals(elementName)) {
			try {
				String config = element.getAttribute(TAG_ATTR_LOGGING_CONFIG);
				if(config.startsWith("file://")) {
					PropertyConfigurator.configure(config.substring(7));
				} else if(config.startsWith("resource://")){
					PropertyConfigurator.configure(Thread.currentThread().getContextClassLoader().getResource(config.substring(11)));
				} else {
					PropertyConfigurator.configure(ResourceUtils.getURL(config));
				}
			} catch(Exception e) {
				logger.warn("Logging configuration failed", e);
			}
		} else if(TAG_SPRING.equals(elementName)) {
			// Finds config elements of the same namespace at any depth below spring, not only
			// direct children.
			NodeList nodeList = element.getElementsByTagNameNS(element.getNamespaceURI(), TAG_SPRING_CONFIG);
			Node node;
			List<String> pathList = new ArrayList<String>();
			int nMax = nodeList.getLength();
			for(int n = 0; n < nMax; n++) {
				node = nodeList.item(n);
				String path = node.getAttributes().getNamedItem(TAG_ATTR_SPRING_CONFIG_RESOURCE).getNodeValue();
				// Drops repeated resource paths while keeping the order of first appearance.
				if(!pathList.contains(path)) {
					pathList.add(path);
				}
			}
			String[] paths = pathList.toArray(new String[pathList.size()]);
			// Each spring element builds a new context and replaces any earlier one in this field.
			this.spring = new ClassPathXmlApplicationContext(paths);
			
		} else if(TAG_DAO.equals(elementName)) {
			String id = element.getAttribute(TAG_ATTR_DAO_ID);
			if(mybatis.containsKey(id)) {
				throw new ConfigurationException("Duplicate dao id: " + id);
			}
			
			String config = element.getAttribute(TAG_ATTR_DAO_CONFIG);
			if(config.startsWith("resource://")) {
				config = config.substring(11);
				try {
					mybatis.put(id, new SqlSessionFactoryBuilder().build(Resources.getResourceAsReader(config)));
				} catch(IOException e) {
					throw new ConfigurationException(e);
				}
			} else if(config.startsWith("file://")) {
				config = config.substring(7);
				try {
					mybatis.put(id, new SqlSessionFactoryBuilder().build(new FileReader(config)));
				} catch(FileNotFoundException e) {
					throw new ConfigurationException(e);
				}
			} else {
				// ResourceUtils.getFile resolves a "classpath:" location or a plain path to a file
				// on disk, and a missing file fails the load.
				try {
					mybatis.put(id, new SqlSessionFactoryBuilder().build(new FileReader(ResourceUtils.getFile(config))));
				} catch(FileNotFoundException e) {
					throw new ConfigurationException(e);
				}
			}
		} else if(TAG_WORKER.equals(elementName)) {
			String name = element.getAttribute(TAG_ATTR_WORKER_NAME);
			// first look for a bean of that name, then fall back to a class name
			if(spring != null) {
				try {
					// Asking for the type as well makes Spring throw a BeansException when the
					// bean is absent or is not an ExecutorService, and that exception falls
					// through to loading a class.
					worker = spring.getBean(name, ExecutorService.class);
					if(worker != null) {
						return;
					}
				} catch(BeansException e) {}
			}
			
			// Needs an ExecutorService with a public no-arg constructor; any failure fails the load.
			try {
				worker = Thread.currentThread().getContextClassLoader().loadClass(name)
							.asSubclass(ExecutorService.class).newInstance();
			} catch(Throwable t) {
				throw new ConfigurationException(t);
			}
		}
	}

	/* (non-Javadoc)
	 * @see draritor.configuration.xml.NamespaceHandler#buildContextConfigurationInternal()
	 */
	@Override
	public ContextConfiguration buildContextConfigurationInternal() {
		// Runs at build time, so a default set after parsing but before the build is still used;
		// the default itself may be null.
		if(spring == null) {
			spring = defaultSpring;
		}
		return new RootContextConfiguration(description, workingDir, worker, spring, mybatis);
	}

}
