/*
 * Reads name/value settings: every Property element under the document root becomes a map entry
 * keyed by its name attribute, with its first child's text as the value. The map is created with
 * the instance, so calling readResponse twice merges both responses.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PropertiesResponseParser extends TmsResponseParser {

    private HashMap<String, String> properties = new HashMap<String, String>();

    @Override
    void readResponse(InputStream requestBodyStream) throws TmsUpdateException {

        Document doc = parseResponse(requestBodyStream);

        Element requestDocument = doc.getDocumentElement();

        if (requestDocument == null) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        }

        // Matches Property elements at any depth, not only direct children of the root.
        NodeList parameters = requestDocument.getElementsByTagName("Property");

        if (parameters == null || parameters.getLength() == 0) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }

        for (int i = 0, length = parameters.getLength(); i < length; i++) {
            Node setting = parameters.item(i);
            try {
                String name = getAttribute(setting, "name");
                // An element with no child node maps to the empty string, and a repeated name
                // keeps the last value.
                Node child = setting.getFirstChild();
                String value = "";
                if (child != null) {
                    value = child.getNodeValue();
                }
                properties.put(name, value);
            } catch (DOMException e) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
            }
        }
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, String> getProperties() {
        return properties;
    }
}
