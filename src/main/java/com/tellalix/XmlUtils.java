/*
 * Holds DOM helpers: one parses request XML with DOCTYPE declarations turned off where the parser
 * allows it, and the others collect elements by tag name from a document.
 */
package com.tellalix;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class XmlUtils {

    /**
     * Returns null only when startNode is null. Otherwise it returns a list, which is empty when
     * nodeName is null or nothing matches. Matches come from the whole document in document order.
     */
    static ArrayList<Element> getElementsNamed(Document startNode, String nodeName) {
        ArrayList<Element> elements = null;
        if (startNode != null) {
            elements = new ArrayList<>();
            if (nodeName != null) {
                Node node;
                NodeList nodes = startNode.getElementsByTagName(nodeName);
                for (int i = 0; i < nodes.getLength(); i++) {
                    node = nodes.item(i);
                    Element e = nodeToElement(node);
                    if (e != null) {
                        elements.add(e);
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Returns null both for null input and for any node that is not an element.
     */
    static Element nodeToElement(Node node) {
        return ((node != null) && node.getNodeType() == Node.ELEMENT_NODE) ? (Element) node : null;
    }

    /**
     * Any parse failure, including null input, is wrapped in CardEaseXMLRequestException. If the
     * DOCTYPE feature cannot be set, parsing goes ahead without it.
     */
    static Document getXmlDocument(String xml) throws CardEaseXMLRequestException {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so external entities are never resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // Feature not supported by this parser
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            throw new CardEaseXMLRequestException("Failed to parse request XML", ex);
        }
        return doc;
    }
}
