/*
 * Writes an "ipsek" request body. Each fileContents entry becomes a File element under Files, its
 * integer list packed into bytes and written Base64-encoded.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class IpsekFilesSection extends TmsRequestBase {

    /**
     * Package-visible so IsekRequestBody can write the same file list.
     */
    HashMap<String, ArrayList<Integer>> fileContents;

    IpsekFilesSection(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> fileContents) {
        super(properties);
        this.fileContents = fileContents;
    }

    @Override
    protected void writeBody(XMLWriter w) throws IOException {

        w.writeStartElement("Files");
        {
            for (String fileName : fileContents.keySet()) {
                w.writeStartElement("File");
                {
                    w.writeAttributeString("name", fileName);
 
                    ArrayList<Integer> content = fileContents.get(fileName);
                    byte[] buffer = new byte[content.size()];
                    int index = 0;
                    for (Integer i : content) {
                        // Each Integer keeps only its low 8 bits, so values 0 to 255 round-trip;
                        // 200 becomes byte -56, which encodes as 0xC8.
                        buffer[index++] = (byte) i.intValue();
                    }
                    w.writeString(Base64.encodeBytes(buffer));
                }
                w.writeEndElement();
            }
        }
        w.writeEndElement();
    }

    @Override
    protected String getRequestType() {
        return "ipsek";
    }
}
