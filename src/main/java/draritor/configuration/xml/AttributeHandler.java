/*
 * Callback that receives the string value of one attribute.
 */
package draritor.configuration.xml;

public interface AttributeHandler {

	void handle(String attributeValue);

}
