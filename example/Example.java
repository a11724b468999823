/*
 * Loads a configuration file through XmlConfigurationManager, fetches the root namespace settings
 * by their context key and prints each of them. At the end it destroys the manager, which clears
 * the configurations it loaded.
 */
import java.util.Arrays;

import draritor.configuration.RootContextConfiguration;
import draritor.configuration.xml.XmlConfigurationManager;

/**
 * Loads example/config.xml and prints what its root namespace holds.
 */
public class Example {

	public static void main(String[] args) {
		XmlConfigurationManager manager = new XmlConfigurationManager("example/config.xml");
		// The cast relies on the configuration kept under RootContextConfiguration.CONTEXT being a
		// RootContextConfiguration.
		RootContextConfiguration root = (RootContextConfiguration)manager.getContextConfiguration(RootContextConfiguration.CONTEXT);
		System.out.println("description: " + root.getDescription());
		System.out.println("working dir: " + root.getWorkingDir());
		System.out.println("spring beans: " + Arrays.toString(root.getApplicationContext().getBeanDefinitionNames()));
		System.out.println("worker: " + root.getWorker());
		// Gets the SqlSessionFactory of the dao whose id is main.
		System.out.println("dao main: " + root.getSqlSessionFactory("main"));
		manager.destroy();
	}

}
