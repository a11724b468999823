/*
 * Sends SAX parse warnings, errors and fatal errors to the logger given at construction, at warn,
 * error and fatal level, with the exception attached; none of the three methods rethrows.
 */
package draritor.configuration.xml;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class ConfigurationErrorHandler implements ErrorHandler {

	private final transient Logger logger;

	public ConfigurationErrorHandler(Logger logger) {
		this.logger = logger;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public void error(SAXParseException exception) throws SAXException {
		// Returning without throwing lets the parser carry on past a validation error, so a
		// document that breaks its schema is still loaded.
		logger.error("", exception);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		logger.fatal("", exception);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	@Override
	public void warning(SAXParseException exception) throws SAXException {
		logger.warn("", exception);
	}

}
