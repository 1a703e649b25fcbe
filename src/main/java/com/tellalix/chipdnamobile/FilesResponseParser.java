/*
 * Turns an XML response into a ConfigDataHolder. Each File element's text is Base64-decoded and
 * stored under its name attribute, and any non-empty reference attribute is recorded in a second
 * map under the same name. result stays null until readResponse completes, and getResult returns
 * it.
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

class FilesResponseParser extends TmsResponseParser {

    protected ConfigDataHolder result;

    @Override
    void readResponse(InputStream requestBodyStream) throws TmsUpdateException {

        Document doc = parseResponse(requestBodyStream);

        Element requestDocument = doc.getDocumentElement();

        if (requestDocument == null) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        }

        HashMap<String, byte[]> data = new HashMap<String, byte[]>();
        HashMap<String, String> references = new HashMap<String, String>();
        
        // getElementsByTagName matches File elements at any depth below the root, in document
        // order.
        NodeList parameters = requestDocument.getElementsByTagName("File");

        if (parameters == null || parameters.getLength() == 0) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }

        for (int i = 0, length = parameters.getLength(); i < length; i++) {
            Node setting = parameters.item(i);
            try {
                String name = getAttribute(setting, "name");
                String reference = getAttribute(setting, "reference");
                // Files with no reference, or an empty one, get no entry in references.
                if (reference != null && reference.length() > 0) {
                    references.put(name, reference);
                }
                // Only the first child node is read; an element with no children decodes the empty
                // string.
                Node child = setting.getFirstChild();
                String value = "";
                if (child != null) {
                    value = child.getNodeValue();
                }
                try {
                    // A repeated name overwrites the earlier data.
                    data.put(name, Base64.decode(value));
                } catch (IOException e) {
                    // problem with base64 decoder
                    throw new TmsUpdateException(ChipDnaMobileErrorCode.UnableToDecodeElementValue);
                }
            } catch (DOMException e) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
            }
        }

        // Both maps are handed over only after every File element decoded, so a failure leaves
        // result as it was.
        result = new ConfigDataHolder(references, data);
    }
    
    ConfigDataHolder getResult() {
        return result;
    }
}
