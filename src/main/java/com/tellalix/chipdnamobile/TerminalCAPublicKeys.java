package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *  Class holding decoded information relating to CA public keys
 */
public class TerminalCAPublicKeys {

    /**
     * Holds null until parseXml runs.
     */
    ArrayList<CapkEntry> keys;

    /**
     * Parses the given XML into a new instance.
     *
     * @param input The XML text
     * @return The parsed keys, or null if parsing failed
     */
    static TerminalCAPublicKeys fromXml(String input) {
        TerminalCAPublicKeys capk = new TerminalCAPublicKeys();
        boolean success = capk.parseXml(input);
        if (success) {
            return capk;
        } else {
            return null;
        }
    }

    /**
     * Collects one entry for each PublicKey end tag. The rid and description come from the most
     * recent CertificationAuthority tag, and the key fields are reset at each PublicKey start tag.
     */
    boolean parseXml(String input) {
        keys = new ArrayList<CapkEntry>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(input));
            int eventType = parser.getEventType();
            String currentName = "";

            String rid = null;
            String description = null;
            String index = null;
            String modulus = null;
            String exp = null;
            String checksum = null;
            String expiry = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentName = parser.getName();
                        if (currentName.equalsIgnoreCase("CertificationAuthority")) {
                            HashMap<String, String> attributes = getAttributes(parser);
                            rid = attributes.get("rid");
                            description = attributes.get("description");
                        } else if (currentName.equalsIgnoreCase("PublicKey")) {
                            HashMap<String, String> attributes = getAttributes(parser);
                            index = attributes.get("index");
                            modulus = null;
                            exp = null;
                            checksum = null;
                            expiry = null;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("PublicKey")) {
                            CapkEntry entry = new CapkEntry(rid, description, index, modulus, exp, checksum, expiry);
                            keys.add(entry);
                        }

                        // Clearing the name stops whitespace between elements from overwriting a
                        // field that was just read.
                        currentName = "";
                        break;

                    case XmlPullParser.TEXT:
                        String content = parser.getText();

                        if (currentName.equalsIgnoreCase("Modulus")) {
                            modulus = parser.getText();
                        } else if (currentName.equalsIgnoreCase("Exponent")) {
                            exp = parser.getText();
                        } else if (currentName.equalsIgnoreCase("Checksum")) {
                            checksum = parser.getText();
                        } else if (currentName.equalsIgnoreCase("ExpiryDate")) {
                            expiry = parser.getText();
                        }
                        break;

                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return false;
        }

        return true;
    }

    HashMap<String, String> getAttributes(XmlPullParser xpp) {

        HashMap<String, String> attr = new HashMap<String, String>();
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            attr.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
        return attr;

    }

    /**
     *  Gets the CA certificate associated with the given rid and index
     *
     * @param rid The ID of application
     * @param index Used to differentiate CA public keys associated with certain RIDs
     * @return The CA public key associated with that particular rid and index
     */
    public CapkEntry getCAPublicKey(String rid, String index) {
        for (CapkEntry entry : keys) {
            // The rid and index are compared with the stored values ignoring case.
            // A null rid or index throws.
            if (rid.equalsIgnoreCase(entry.getRid()) && index.equalsIgnoreCase(entry.getIndex())) {
                return entry;
            }
        }

        return null;
    }

    /**
     *  Gets all of the CA public keys
     * @return All of the CA Public keys
     */
    public ArrayList<CapkEntry> getAllCAPublicKeys() {
        return keys;
    }
}
