/*
 * Reports per-file outcomes in an "ipsek-result" request. Each name in fileResults becomes a File
 * element carrying that name, the reference stored for it in files, and "success" or "failed".
 */
package com.tellalix.chipdnamobile;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.HashMap;

class FileResultSection extends TmsRequestBase {

    private HashMap<String, Boolean> fileResults;
    private ConfigDataHolder files;

    FileResultSection(ChipDnaMobileProperties properties, ConfigDataHolder files, HashMap<String, Boolean> fileResults) {
        super(properties);
        this.fileResults = fileResults;
        this.files = files;
    }

    @Override
    protected void writeBody(XMLWriter w) throws IOException {
        
        // A null map writes no Files element at all, while an empty map writes an empty one.
        if (fileResults == null) {
            return;
        }
        
        w.writeStartElement("Files");
        {
            // Elements follow HashMap key order, which need not match insertion order.
            for (String fileName : fileResults.keySet()) {
                boolean result = fileResults.get(fileName);
                String reference = files.getStrings().get(fileName);
                w.writeStartElement("File");
                w.writeAttributeString("name", fileName);
                w.writeAttributeString("reference", reference);
                w.writeAttributeString("result", (result ? "success" : "failed"));
                w.writeEndElement();
            }
        }
        w.writeEndElement();
    }

    @Override
    protected String getRequestType() {
        return "ipsek-result";
    }
}
