/*
 * Tests XmlConfigurationManager by loading configuration documents from locations or from streams
 * and checking the RootContextConfiguration built for the root namespace. Each test keeps its
 * manager in one field. load destroys that manager and any default manager before it parses, and
 * tearDown resets the static settings that tests change, so no test sees state left by another.
 * The nested CacheHandler covers extension namespaces, the handler list that a caller chooses, and
 * a handler that waits for another context to be built.
 */
package draritor.configuration.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import draritor.configuration.ConfigurationException;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.ContextConfiguration;
import draritor.configuration.RootContextConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.w3c.dom.Element;

public class XmlConfigurationManagerTest {

	/**
	 * Opens the root element in the configuration namespace with its schema location, so body
	 * elements are checked against that schema; load appends the closing tag.
	 */
	private static final String ROOT = "<draritor xmlns=\"http://www.draritor.org/schema/configuration\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://www.draritor.org/schema/configuration"
			+ " http://www.draritor.org/schema/configuration/configuration.xsd\">";

	private XmlConfigurationManager manager;

	@After
	public void tearDown() {
		// Destroys managers first, so their configurations are cleared before the static settings
		// are reset.
		destroy();
		// A failed load leaves its handlers behind with no manager to destroy them.
		NamespaceHandlerResolver.release();
		// Passing null to these setters returns to the defaults; the schema test shows this for
		// the schema list.
		XmlConfigurationManager.setDefaultApplicationContext(null);
		XmlConfigurationManager.setNamespaceHandlers(null);
		XmlConfigurationManager.setInfinitySchemas(null);
	}

	private void destroy() {
		// Both managers are destroyed, because initDefault sets a default manager that the field
		// does not hold.
		if(manager != null) {
			manager.destroy();
			manager = null;
		}
		if(ConfigurationManagerSupport.getConfigurationManager() != null) {
			ConfigurationManagerSupport.getConfigurationManager().destroy();
		}
	}

	/**
	 * Loads the body inside the root element from a stream, after destroying the previous manager.
	 */
	private RootContextConfiguration load(String body) {
		destroy();
		// The document is encoded as UTF-8 and parsed from a stream, not from a location.
		manager = new XmlConfigurationManager(new ByteArrayInputStream((ROOT + body + "</draritor>").getBytes(StandardCharsets.UTF_8)));
		return root(manager);
	}

	private static RootContextConfiguration root(ConfigurationManagerSupport manager) {
		// Returns null once the manager is destroyed, because destroy clears its configuration
		// map.
		return (RootContextConfiguration)manager.getContextConfiguration(RootContextConfiguration.CONTEXT);
	}

	@Test
	public void loadsFromALocationOrAStream() throws Exception {
		// Covers a classpath: prefix and a plain relative file path; the stream form follows.
		for(String location : new String[] {"classpath:config.xml", "example/config.xml"}) {
			manager = new XmlConfigurationManager(location);
			assertEquals(location, "Example configuration", root(manager).getDescription());
			destroy();
		}
		manager = new XmlConfigurationManager(new FileInputStream("example/config.xml"));
		assertEquals("Example configuration", root(manager).getDescription());
	}

	@Test
	public void validationErrorsAreOnlyLogged() {
		StringWriter errors = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), errors);
		// Only ERROR events from the manager's logger reach the writer, so an empty writer means
		// no validation error was logged.
		appender.setThreshold(Level.ERROR);
		Logger.getLogger(XmlConfigurationManager.class).addAppender(appender);
		try {
			load("<description>valid</description>");
			assertEquals("", errors.toString());
			// The undeclared element fails validation, yet the load still completes and its
			// description is read.
			assertEquals("invalid", load("<description>invalid</description><undeclared/>").getDescription());
			assertTrue(errors.toString().contains("undeclared"));
		} finally {
			Logger.getLogger(XmlConfigurationManager.class).removeAppender(appender);
		}
	}

	@Test
	public void missingOrMalformedDocumentFails() {
		// Both a missing resource and truncated XML must end in ConfigurationException, not a
		// checked exception.
		assertThrows(ConfigurationException.class, () -> new XmlConfigurationManager("classpath:missing.xml"));
		assertThrows(ConfigurationException.class,
				() -> new XmlConfigurationManager(new ByteArrayInputStream("<draritor".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void initDefaultSetsTheDefaultManagerUntilDestroyed() {
		XmlConfigurationManager.initDefault("classpath:config.xml");
		ConfigurationManagerSupport first = ConfigurationManagerSupport.getConfigurationManager();
		assertTrue(first.isDefaultConfigManager());
		assertThrows(ConfigurationException.class, () -> XmlConfigurationManager.initDefault("classpath:missing.xml"));
		// A failed initDefault leaves the earlier default manager in place.
		assertSame(first, ConfigurationManagerSupport.getConfigurationManager());

		first.destroy();
		// Destroying the default manager clears the static reference as well as its map.
		assertNull(ConfigurationManagerSupport.getConfigurationManager());
		assertNull(root(first));

		// Kept handlers would refuse the dao id of the first load as a duplicate.
		XmlConfigurationManager.initDefault("classpath:config.xml", new StaticApplicationContext());
		assertTrue(ConfigurationManagerSupport.getConfigurationManager().isDefaultConfigManager());
		// The new initDefault takes the default role from the first manager.
		assertFalse(first.isDefaultConfigManager());
	}

	@Test
	public void workingDirIsCreatedWithItsParents() throws Exception {
		// Neither a nor b exists under the new temp directory, so the load has to create both
		// levels.
		File dir = new File(Files.createTempDirectory("work").toFile(), "a/b");
		RootContextConfiguration root = load("<description>text</description><working dir=\"" + dir + "\"/>");
		assertEquals("text", root.getDescription());
		assertTrue(dir.isDirectory());
		assertEquals(dir, root.getWorkingDir());

		// A path that names a file, not a directory, makes the load fail.
		assertThrows(ConfigurationException.class, () -> load("<working dir=\"pom.xml\"/>"));
	}

	@Test
	public void loggingConfiguresLog4jFromEachLocationForm() {
		// An unreadable location only logs a warning.
		load("<logging config=\"classpath:missing.properties\"/>");

		for(String config : new String[] {"file://example/log4j.properties", "resource://log4j.properties", "classpath:log4j.properties"}) {
			// Resetting removes all root appenders, so any appender found afterwards was added by
			// this load.
			LogManager.resetConfiguration();
			load("<logging config=\"" + config + "\"/>");
			assertTrue(config, Logger.getRootLogger().getAllAppenders().hasMoreElements());
		}
	}

	@Test
	public void springContextFromDistinctResourcesElseTheDefault() {
		RootContextConfiguration root = load("<spring><config resource=\"beans.xml\"/><config resource=\"beans.xml\"/></spring>");
		// The same resource listed twice gives one bean definition, workers, not two.
		assertArrayEquals(new String[] {"workers"}, root.getApplicationContext().getBeanDefinitionNames());

		StaticApplicationContext context = new StaticApplicationContext();
		XmlConfigurationManager.setDefaultApplicationContext(context);
		// With no spring element, the context set as the default is returned as it is.
		assertSame(context, load("").getApplicationContext());
	}

	@Test
	public void daoSessionFactoryPerIdAndIdsAreUnique() {
		RootContextConfiguration root = load("<dao id=\"r\" config=\"resource://mybatis.xml\"/>"
				+ "<dao id=\"f\" config=\"file://example/mybatis.xml\"/><dao id=\"c\" config=\"classpath:mybatis.xml\"/>");
		for(String id : new String[] {"r", "f", "c"}) {
			assertNotNull(id, root.getSqlSessionFactory(id));
		}

		// A repeated dao id fails the whole load.
		assertThrows(ConfigurationException.class,
				() -> load("<dao id=\"r\" config=\"classpath:mybatis.xml\"/><dao id=\"r\" config=\"classpath:mybatis.xml\"/>"));
	}

	@Test
	public void workerIsTheSpringBeanElseAClass() {
		RootContextConfiguration root = load("<spring><config resource=\"beans.xml\"/></spring><worker name=\"workers\"/>");
		// A worker name that matches a bean gives that bean itself.
		assertSame(root.getApplicationContext().getBean("workers"), root.getWorker());

		// Otherwise the name is taken as a class name and an instance of that class is created.
		assertTrue(load("<worker name=\"java.util.concurrent.ForkJoinPool\"/>").getWorker() instanceof ForkJoinPool);

		assertThrows(ConfigurationException.class, () -> load("<worker name=\"no.such.Executor\"/>"));
	}

	/**
	 * Records each element it handles; its context waits for the root context.
	 */
	public static class CacheHandler extends NamespaceHandlerSupport {

		/**
		 * Static and shared by all instances, so a test must clear it before loading.
		 */
		static final List<String> handled = new ArrayList<String>();
		static ContextConfiguration root;

		public CacheHandler(String namespaceURI) {
			super(namespaceURI);
		}

		@Override
		protected void init() {
			for(String name : new String[] {"cache", "entry"}) {
				// Elements are matched by local name: the expected list in the test includes
				// o:entry from urn:other, which reaches the entry handler.
				addElementHandler(name, new ElementHandler(name) {
					@Override
					public void parse(Element element) {
						handled.add(elementName + ":" + element.getAttribute("key"));
					}
				});
			}
		}

		@Override
		protected ContextConfiguration buildContextConfigurationInternal() {
			// Blocks until the root context is built or the timeout passes; the timeout is in
			// milliseconds, as the 100 ms test shows.
			root = getContextConfiguration(RootContextConfiguration.CONTEXT, 10000);
			// The lambda implements getContext, so this configuration is stored under the
			// handler's namespace URI, here urn:cache.
			return () -> namespaceURI;
		}
	}

	@Test
	public void extensionElementsAreHandledOnceAndWaitForTheRootContext() {
		CacheHandler.handled.clear();
		// Uses the handler list named test.handlers; the assertions below need urn:cache elements
		// to reach CacheHandler.
		XmlConfigurationManager.setNamespaceHandlers("test.handlers");
		RootContextConfiguration root = load("<c:cache xmlns:c=\"urn:cache\" key=\"x\"><c:entry key=\"a\">"
				+ "<o:entry xmlns:o=\"urn:other\" key=\"z\"/></c:entry><c:entry key=\"b\"/></c:cache>");
		// Document order, each element once: the cache, entry a, the nested entry z, then entry b.
		assertEquals(Arrays.asList("cache:x", "entry:a", "entry:z", "entry:b"), CacheHandler.handled);
		// The waiting handler gets the same root object that the manager returns.
		assertSame(root, CacheHandler.root);
		assertNotNull(manager.getContextConfiguration("urn:cache"));
	}

	@Test
	public void waitingForAContextNoHandlerBuildsGivesNullAfterTheTimeout() {
		// Only a destroyed load built the root context.
		load("");
		destroy();
		long start = System.nanoTime();
		// Nothing builds a root context now, so the call waits the full timeout and returns null.
		assertNull(new CacheHandler("urn:cache").getContextConfiguration(RootContextConfiguration.CONTEXT, 100));
		// 100 ms is 100,000,000 ns.
		assertTrue(System.nanoTime() - start >= 100000000L);
	}

	@Test
	public void callersSchemaListReplacesTheDefaultUntilReset() throws Exception {
		String rootSchema = "http://www.draritor.org/schema/configuration/configuration.xsd";
		XmlConfigurationManager.setInfinitySchemas("test.schemas");
		// With test.schemas, urn:cache.xsd resolves to a schema whose target namespace is
		// urn:cache.
		try(InputStream xsd = new ConfigurationEntityResolver().resolveEntity(null, "urn:cache.xsd").getByteStream()) {
			assertTrue(new String(xsd.readAllBytes(), StandardCharsets.UTF_8).contains("targetNamespace=\"urn:cache\""));
		}
		// The root schema no longer resolves, so the caller's list replaces the default one
		// instead of adding to it.
		assertNull(new ConfigurationEntityResolver().resolveEntity(null, rootSchema));

		XmlConfigurationManager.setInfinitySchemas(null);
		// Setting the list back to null restores the default, and the root schema resolves again.
		assertNotNull(new ConfigurationEntityResolver().resolveEntity(null, rootSchema));
	}

}
