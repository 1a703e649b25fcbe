/*
 * Builds a complete standalone "isek" request document. The header and footer hooks are emptied,
 * and writeBody starts the document and writes the CardEaseTms root holding one Request element.
 * That Request describes the application, platform, device, terminal credentials and pinpad, lists
 * the files in the IpsekFilesSection encoding, and asks for an application/x-deflate response.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import android.os.Build;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class IsekRequestBody extends IpsekFilesSection {


    IsekRequestBody(ChipDnaMobileProperties properties, HashMap<String, ArrayList<Integer>> fileContents) {
        super(properties, fileContents);
    }

    /**
     * Left empty because writeBody writes the document start and the root element itself.
     */
    @Override
    protected void writeRequestHeader(XMLWriter w) throws IOException {
        
    }

    @Override
    protected void writeBody(XMLWriter w) throws IOException {

        // The document is opened here, ahead of the root, since the header and footer hooks write
        // nothing.
        w.writeStartDocument();

        w.writeStartElement("CardEaseTms");
        {
            w.writeAttributeString("version", "1.0.0");

            w.writeStartElement("Request");
            {
                w.writeAttributeString("type", "isek");

                w.writeStartElement("Application");
                {
                    w.writeAttributeString("version", ChipDnaMobileProperties.getVersion());
                    // The revision attribute carries the application identifier from the
                    // properties, while version comes from the static library version.
                    w.writeAttributeString("revision", properties.getApplicationIdentifier());
                    w.writeString(ChipDnaMobileProperties.getApplicationName());
                }
                w.writeEndElement();

                w.writeStartElement("Platform");
                {
                    w.writeAttributeString("version", Build.VERSION.RELEASE);
                    w.writeString("Android");
                }
                w.writeEndElement();

                // Manufacturer and model come from the running device's Build values.
                w.writeElementString("Manufacturer", Build.MANUFACTURER);
                w.writeStartElement("Device");
                {
                    w.writeString(Build.MODEL);
                }
                w.writeEndElement();

                // The terminal ID and transaction key are sent as child elements in the cardease
                // format.
                w.writeStartElement("Terminal");
                {
                    w.writeAttributeString("format", "cardease");
                    w.writeElementString("TerminalId", properties.getCardEaseTerminalId());
                    w.writeElementString("TransactionKey", properties.getTransactionKey());
                }
                w.writeEndElement();

                w.writeStartElement("PinPad");
                {
                    // The pinpad version is the last kernel version stored in the properties, and
                    // its name is the element text.
                    w.writeAttributeString("version", properties.getLastTmsKernelVersion());
                    w.writeString(properties.getPinpadNameValue());
                }
                w.writeEndElement();

                w.writeStartElement("Files");
                {
                    // Same packing as IpsekFilesSection: each list element keeps its low 8 bits
                    // before Base64 encoding.
                    for (String fileName : fileContents.keySet()) {
                        w.writeStartElement("File");
                        {
                            w.writeAttributeString("name", fileName);

                            ArrayList<Integer> content = fileContents.get(fileName);
                            byte[] buffer = new byte[content.size()];
                            int index = 0;
                            for (Integer i : content) {
                                buffer[index++] = (byte) i.intValue();
                            }
                            w.writeString(Base64.encodeBytes(buffer));
                        }
                        w.writeEndElement();
                    }
                }
                w.writeEndElement();

                w.writeStartElement("Response");
                {
                    w.writeAttributeString("type", "application/x-deflate");
                }
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        // Closes the CardEaseTms root; the Request element was closed just above.
        w.writeEndElement();
    }

    @Override
    protected String getRequestType() {
        return "isek";
    }


    /**
     * Empty for the same reason as the header: the root element is already closed inside
     * writeBody.
     */
    @Override
    protected void writeResponseFooter(XMLWriter w) throws IOException {
        
    }
}
