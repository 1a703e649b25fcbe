/*
 * Holds one record's limits and options, filled from an XML element named Drl. Call parseRecord
 * with the parser on that element's start tag. It walks forward event by event and hands each
 * start tag to parseTag until it reaches the matching Drl end tag. parseTag acts only on elements
 * named Tag and picks the field to set from their name attribute, reading the element text with
 * nextText. The getters then expose whatever was parsed, and a field whose tag never appeared
 * stays null or false.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class DrlRecord {
    /**
     * Parsed ZeroCheck text "1" maps to ONLINEREQUIRED and "2" maps to NOTALLOWED; getMode returns
     * that same byte.
     */
    public enum ZeroCheckOptionMode {
        ONLINEREQUIRED ((byte)1), NOTALLOWED ((byte)2);

        private byte mode;
        ZeroCheckOptionMode(byte mode)
        {
            this.mode = mode;
        }
        public byte getMode() {return  mode;}
    }

    /**
     * Values of a Tag element's name attribute; parseTag compares them ignoring case.
     */
    private class TagNames {
        static final String txnLimitName = "TxnLimit";
        static final String cvmLimitName = "CvmLimit";
        static final String terminalFloorLimitName = "TerminalFloorLimit";
        static final String zeroCheckName = "ZeroCheck";
        static final String ttqName = "TTQ";
        static final String statusCheckName = "StatusCheck";
    }

    private class AttributeNames {
        static final String attributeName = "name";
    }

    private String name;
    private String description;
    /**
     * These three limits stay null until their tag is parsed, so a caller can tell an absent limit
     * from a limit of zero.
     */
    private Integer terminalFloorLimit;
    private Integer cvmLimit;
    private Integer txnLimit;
    private ZeroCheckOptionMode zeroCheckMode;
    private boolean statusCheck;
    private byte[] ttq;

    public DrlRecord(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns true only once the Drl end tag is reached. It returns false if the parser is not on
     * a Drl element, or if an XmlPullParserException or IOException occurs.
     */
    boolean parseRecord(XmlPullParser parser) {
        boolean ret = false;
        int eventType;
        try {
            eventType = parser.getEventType();
            if (! parser.getName().equalsIgnoreCase("Drl"))
                return ret;

            while (true) {
                // The Drl start tag itself also passes through parseTag, which ignores it because
                // its name is not Tag.
                if (eventType == XmlPullParser.START_TAG) {
                    parseTag(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("Drl"))
                        break;
                }
                // After parseTag calls nextText, the parser sits on that Tag's end tag, so next()
                // moves past the element whose value was just read.
                eventType = parser.next();
            }
            ret = true;
        } catch (XmlPullParserException | IOException ignored) {
        }

        return ret;
    }

    public String getName() {
        return name;
    }
    public String getDescription()
    {
        return description;
    }
    public Integer getCvmLimit() {return cvmLimit; }
    public Integer getTxnLimit() {return txnLimit; }
    public Integer getTerminalFloorLimit() {return terminalFloorLimit; }
    public ZeroCheckOptionMode getZeroCheckMode() { return zeroCheckMode; }
    public byte[] getTtq() { return ttq; }
    public boolean isStatusCheck() { return statusCheck; }

    /**
     * Repeated attribute names keep the last value, because put overwrites. Keys keep their case,
     * so parseTag's lookup of "name" is exact.
     */
    HashMap<String, String> parseAttributes(XmlPullParser parser) {
        HashMap<String,String> attr = new HashMap<String,String>();
        for (int counter = 0; counter < parser.getAttributeCount(); counter++) {
            attr.put(parser.getAttributeName(counter), parser.getAttributeValue(counter));
        }

        return attr;
    }

    /**
     * Elements without attributes are skipped entirely, even when they are named Tag.
     */
    void parseTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getAttributeCount() > 0) {
            HashMap<String, String> attributes = parseAttributes(parser);
            if (parser.getName().equalsIgnoreCase("Tag")) {
                String tag = attributes.get(AttributeNames.attributeName);
                // The checks are independent ifs, but the six names differ, so at most one branch
                // consumes the element text. Text that is not a number makes parseInt throw
                // NumberFormatException, which parseRecord's catch does not cover.
                if (tag.equalsIgnoreCase(TagNames.cvmLimitName)) {
                    cvmLimit = Integer.parseInt(parser.nextText());
                }
                if (tag.equalsIgnoreCase(TagNames.txnLimitName)) {
                    txnLimit = Integer.parseInt(parser.nextText());
                }
                if (tag.equalsIgnoreCase(TagNames.terminalFloorLimitName)) {
                    terminalFloorLimit = Integer.parseInt(parser.nextText());
                }
                if (tag.equalsIgnoreCase(TagNames.zeroCheckName)) {
                    // Any text other than "1" or "2" leaves zeroCheckMode as it was.
                    switch(parser.nextText()) {
                        case "1":
                            zeroCheckMode = ZeroCheckOptionMode.ONLINEREQUIRED;
                            break;
                        case "2":
                            zeroCheckMode = ZeroCheckOptionMode.NOTALLOWED;
                            break;
                    }
                }
                if (tag.equalsIgnoreCase(TagNames.statusCheckName)) {
                    // Only the text "1" sets true; any other text, including "0" or an empty
                    // value, sets false.
                    statusCheck = "1".equalsIgnoreCase(parser.nextText());
                }
                if (tag.equalsIgnoreCase(TagNames.ttqName)) {
                    String strTtq = parser.nextText();
                    // Odd-length hex gets one leading '0' so that hexToBytes receives whole byte
                    // pairs. For example, 5 characters become 6, giving 3 bytes.
                    strTtq = (strTtq.length() % 2 != 0) ? ChipDnaMobileUtils.padLeft(strTtq, '0', strTtq.length() + 1) : strTtq;
                    ttq = TlvCodec.hexToBytes(strTtq);
                }
            }
        }
    }
}
