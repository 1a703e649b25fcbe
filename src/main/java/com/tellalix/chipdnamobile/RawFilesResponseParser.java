/*
 * Uses the same File parsing as FilesResponseParser but ignores reference attributes: each File
 * element's Base64 text is decoded and stored under its name. The holder goes into the inherited
 * result field, so the inherited getResult returns it.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class RawFilesResponseParser extends FilesResponseParser {

    @Override
    void readResponse(InputStream requestBodyStream) throws TmsUpdateException {

        Document doc = parseResponse(requestBodyStream);

        Element requestDocument = doc.getDocumentElement();

        if (requestDocument == null) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        }

        HashMap<String, byte[]> data = new HashMap<String, byte[]>();
        
        NodeList parameters = requestDocument.getElementsByTagName("File");

        // A response with no File elements is rejected rather than producing an empty holder.
        if (parameters == null || parameters.getLength() == 0) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }

        for (int i = 0, length = parameters.getLength(); i < length; i++) {
            Node setting = parameters.item(i);
            try {
                String name = getAttribute(setting, "name");
                Node child = setting.getFirstChild();
                String value = "";
                // Only the first child's text is decoded; an element without children decodes the
                // empty string, and a repeated name overwrites the earlier entry.
                if (child != null) {
                    value = child.getNodeValue();
                }
                try {
                    data.put(name, Base64.decode(value));
                } catch (IOException e) {
                    // problem with base64 decoder
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToDecodeElementValue);
                }
            } catch (DOMException e) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
            }
        }
        // null, not an empty map, is passed for references here.
        result = new ConfigDataHolder(null, data);
    }
}
