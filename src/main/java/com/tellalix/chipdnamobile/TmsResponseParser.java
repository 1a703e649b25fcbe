/*
 * Base for TMS response readers. parseResponse turns a raw-deflate body into text and then into a
 * DOM, with DOCTYPE declarations disallowed where the parser supports that feature. Each failure
 * stage maps to its own error code. Subclasses implement readResponse; TmsTimeResponse, for
 * example, calls parseResponse and then reads attributes with getAttribute.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

abstract class TmsResponseParser {

    /**
     * The search covers all descendants. item(0) on an empty list gives null, so a missing tag
     * yields null.
     */
    protected Node findFirstByTag(String tag, Element document) {
        if(document.getElementsByTagName(tag) != null) {
            return document.getElementsByTagName(tag).item(0);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the node has no attributes or the named one is absent; non-element nodes
     * give a null map.
     */
    protected String getAttribute(Node node, String attribute) {
        NamedNodeMap nodeMap = node.getAttributes();
        
        if(nodeMap == null || nodeMap.getLength() == 0)
            return null;
        
        Node attributeNode = nodeMap.getNamedItem(attribute);
        if (attributeNode == null)
            return null;
        else
            return attributeNode.getNodeValue();            
    }

    abstract void readResponse(InputStream stream) throws TmsUpdateException;

    protected Document parseResponse(InputStream stream) throws TmsUpdateException {
        String xml = inflate(stream);

        // The text is re-encoded with the platform default charset, the same one inflate() used to
        // decode it.
        InputStream data = new ByteArrayInputStream(xml.getBytes());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // With this feature on, any document containing a DOCTYPE fails in parse() and is
            // reported as ErrorParsingResponseXml.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the platform parser does not support this feature
        }
        DocumentBuilder builder;

        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToParseResponseXml);
        }

        Document document;
        try {
            document = builder.parse(data);
        } catch (SAXException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingResponseXml);
        } catch (IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponseXml);
        }
        return document;
    }

    /**
     * Inflater(true) expects raw deflate data with no zlib header or checksum. Output is collected
     * in 1024-byte reads until the stream reports no more data. Closing the InflaterInputStream
     * also closes the stream passed in.
     */
    private String inflate(InputStream stream) throws TmsUpdateException {
        try {
            // wrap it in a raw deflate decompression stream
            byte[] byteData = new byte[1024];
            ByteBuilder builder = new ByteBuilder();

            InflaterInputStream inflaterStream = new InflaterInputStream(stream, new Inflater(true));

            int readLength;
            while ((readLength = inflaterStream.read(byteData, 0, byteData.length)) > 0) {
                builder.append(byteData, 0, readLength);
            }

            inflaterStream.close();
            return new String(builder.toByteArray());
        } catch (IOException e) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToReadResponse);
        }
    }
}
