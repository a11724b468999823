/*
 * Holds the settings that the root namespace handler builds: description, working directory,
 * worker executor, Spring context and one SqlSessionFactory per dao id. getContext always returns
 * the fixed key, so ConfigurationManagerSupport stores this object under that key and callers look
 * it up with the same constant. Every field is final and set only by the constructor.
 */
package draritor.configuration;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.context.ApplicationContext;

/**
 * The settings of the root namespace.
 */
public class RootContextConfiguration implements ContextConfiguration {

	/**
	 * Both the registration key and the lookup key for the root settings.
	 */
	public static final String CONTEXT = "root";

	private final String description;
	private final File workingDir;
	private final ExecutorService worker;
	private final ApplicationContext applicationContext;
	/**
	 * Kept as passed, not copied.
	 */
	private final Map<String, SqlSessionFactory> sqlSessionFactoryMap;

	public RootContextConfiguration(String description, File workingDir, ExecutorService worker,
			ApplicationContext applicationContext, Map<String, SqlSessionFactory> sqlSessionFactoryMap) {
		this.description = description;
		this.workingDir = workingDir;
		this.worker = worker;
		this.applicationContext = applicationContext;
		this.sqlSessionFactoryMap = sqlSessionFactoryMap;
	}

	@Override
	public String getContext() {
		return CONTEXT;
	}

	public String getDescription() {
		return description;
	}

	public File getWorkingDir() {
		return workingDir;
	}

	public ExecutorService getWorker() {
		return worker;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @return null if no dao of that id is configured
	 */
	public SqlSessionFactory getSqlSessionFactory(String daoId) {
		// The id is the id attribute of a dao element.
		return sqlSessionFactoryMap.get(daoId);
	}

}
