/*
 * Reads a status response. Every Property element under the root is matched on its name attribute,
 * and the value of its first child is stored for the getters. Unknown names are ignored, and a
 * later Property with the same name overwrites an earlier one. Utc is parsed as UTC in
 * yyyyMMddHHmmss. The log-capture times are kept as text with their format attribute, which
 * defaults to SessionConfig.DATE_FORMAT, and both values are cleared when the text is empty.
 * Values never sent stay null.
 */
package com.tellalix.chipdnamobile;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

class TmsTimeResponse extends TmsResponseParser {
    private Date utc;
    private String applicationState;
    private String configRequiredUtc;
    private String terminalState;
    private String logCaptureBeginUtc;
    private String logCaptureBeginFormat;
    private String logCaptureEndUtc;
    private String logCaptureEndFormat;

    @Override
    void readResponse(InputStream stream) throws TmsUpdateException {
        Document document = parseResponse(stream);

        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.ResponseXmlNotFound);
        }

        // getElementsByTagName searches all descendants, not just direct children. A response with
        // no Property fails with EmptyElementSet.
        NodeList propertyNodes = rootElement.getElementsByTagName("Property");
        if (propertyNodes == null || propertyNodes.getLength() == 0) {
            throw new TmsUpdateException(ChipDnaMobileErrorCode.EmptyElementSet);
        }

        int nodes = propertyNodes.getLength();
        for (int i = 0; i < nodes; i++) {
            try {
                Node propertyNode = propertyNodes.item(i);

                String key = getAttribute(propertyNode, "name");
                // For <Property name="Utc">20240101000000</Property> the first child is a text
                // node holding that text. An element with no children leaves keyValue as "".
                Node value = propertyNode.getFirstChild();
                String keyValue = "";

                if (value != null) {
                    keyValue = value.getNodeValue();
                }

                if (key.equals("ApplicationState")) {
                    applicationState = keyValue;
                } else if (key.equals("ConfigRequiredUtc")) {
                    configRequiredUtc = keyValue;
                } else if (key.equals("TerminalState")) {
                    terminalState = keyValue;
                } else if (key.equals("Utc")) {
                    // An unparseable Utc is logged and leaves utc at its previous value. An empty
                    // Utc clears it.
                    if (keyValue.length() > 0) {
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            utc = format.parse(keyValue);
                        } catch (ParseException e) {
                            Timber.w(e, "Failed to parse Utc date");
                        }
                    } else {
                        utc = null;
                    }
                } else if(key.equals("LogCaptureBeginUtc")) {
                    if(keyValue.length() > 0) {
                        // The format attribute lets the server send the time in another pattern.
                        // SessionConfig later parses the time with it.
                        logCaptureBeginFormat = getAttribute(propertyNode, "format");
                        if(logCaptureBeginFormat == null) {
                            logCaptureBeginFormat = SessionConfig.DATE_FORMAT;
                        }
                        logCaptureBeginUtc = keyValue;
                    } else {
                        logCaptureBeginUtc = null;
                        logCaptureBeginFormat = null;
                    }
                } else if(key.equals("LogCaptureEndUtc")) {
                    if(keyValue.length() > 0) {
                        logCaptureEndFormat = getAttribute(propertyNode, "format");
                        if(logCaptureEndFormat == null) {
                            logCaptureEndFormat = SessionConfig.DATE_FORMAT;
                        }
                        logCaptureEndUtc = keyValue;
                    } else {
                        logCaptureEndUtc = null;
                        logCaptureEndFormat = null;
                    }
                }
            } catch (DOMException e) {
                throw new TmsUpdateException(ChipDnaMobileErrorCode.ErrorParsingPropertiesXML);
            }
        }
    }

    Date getUtc() {
        return utc;
    }

    String getApplicationState() {
        return applicationState;
    }

    String getConfigRequiredUtc() {
        return configRequiredUtc;
    }

    String getTerminalState() {
        return terminalState;
    }

    String getLogCaptureBeginUtc() {
        return logCaptureBeginUtc;
    }

    String getLogCaptureBeginFormat() {
        return logCaptureBeginFormat;
    }

    String getLogCaptureEndUtc() {
        return logCaptureEndUtc;
    }

    String getLogCaptureEndFormat() {
        return logCaptureEndFormat;
    }
}
