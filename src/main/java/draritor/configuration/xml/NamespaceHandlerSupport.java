package draritor.configuration.xml;

import draritor.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public abstract class NamespaceHandlerSupport extends NamespaceHandler {

	private final Logger logger = Logger.getLogger(getClass().getName());

	private final Map<String, ElementHandler> elementHandlerMap;

	public NamespaceHandlerSupport(String namespaceURI) {
		super(namespaceURI);
		elementHandlerMap = new HashMap<>();
		// Runs from this constructor, before subclass fields are initialized, so init should only
		// register handlers through addElementHandler.
		init();
	}
	
	/* (non-Javadoc)
	 * @see draritor.configuration.xml.NamespaceHandler#parse(org.w3c.dom.Element)
	 */
	@Override
	public void parse(Element element) throws ConfigurationException {
		// Only the element itself: the manager passes each of its children on in a call of its own.
		if(!parseElement(element)) {
			logger.warn("Element Handler not found");
		}
	}

	protected abstract void init();

	/**
	 * @return false if no handler is registered for the element's local name
	 */
	private final boolean parseElement(Element element) throws ConfigurationException {
		String name = element.getLocalName();
		ElementHandler elementHandler = elementHandlerMap.get(name);
		if(elementHandler == null) {
			return false;
		}

		elementHandler.parse(element);

		return true;
	}

	protected void addElementHandler(String element, ElementHandler handler) {
		// A later registration for the same name replaces the earlier one.
		elementHandlerMap.put(element, handler);
	}
}
