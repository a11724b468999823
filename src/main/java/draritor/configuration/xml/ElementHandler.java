/*
 * Base for a handler of one element name, fixed at construction, that reads a DOM element.
 */
package draritor.configuration.xml;

import draritor.configuration.ConfigurationException;

import org.w3c.dom.Element;

public abstract class ElementHandler {

	protected final String elementName;

	public ElementHandler(String elementName) {
		this.elementName = elementName;
	}
	
	public abstract void parse(Element element) throws ConfigurationException;

}
