package draritor.configuration.xml;

import draritor.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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
		// The element itself is handled first, then its direct children.
		if(!parseElement(element)) {
			logger.warn("Element Handler not found");
		}
		
		NodeList childNodes = element.getChildNodes();
		NamespaceHandlerResolver resolver = NamespaceHandlerResolver.getInstance();
		int nMax = childNodes.getLength();
		for(int n = 0; n < nMax; n++) {
			Node node = childNodes.item(n);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)node;
				// children of other namespaces are delegated to their own handler
				if(!child.getNamespaceURI().equals(super.namespaceURI)) {
					NamespaceHandler handler = resolver.getNamespaceHandler(child.getNamespaceURI());						
					handler.parse(child);
				} else {
					// A same-namespace child with no registered handler is ignored.
					parseElement(child);
				}
			}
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
