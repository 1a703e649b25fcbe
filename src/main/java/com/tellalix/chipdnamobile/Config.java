/*
 * Holds terminal configuration for one card interface type: an enabled flag, tag values indexed by
 * hex id and by name, DRL records and applications. parseTerminal fills the two tag tables from a
 * Terminal XML element read with an XmlPullParser, taking the text of each nested Tag element.
 * Both tables are assigned only after the closing Terminal tag is reached, so a half-built table
 * is never exposed.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Config {
    private InterfaceType interfaceType;
    private boolean enabled;
    private Hashtable<String, String> tagTable;
    private HashMap<String, String> nameTags;

    /**
     * Both lists start empty; getDrlRecords returns this live list, while getApplications below
     * returns a copy.
     */
    private ArrayList<DrlRecord> drlRecords = new ArrayList<DrlRecord>();
    private ArrayList<TerminalConfigurationApplication> applications = new ArrayList<TerminalConfigurationApplication>();

    enum InterfaceType {
        Unknown,
        ContactEMV,
        ContactMag,
        ContactlessEMV,
        ContactlessMag;
    };

    Config (InterfaceType aType, boolean isEnabled) {
        this.interfaceType = aType;
        this.enabled = isEnabled;
    }

    public InterfaceType getInterfaceType() {
        return this.interfaceType;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setTagTable(Hashtable<String, String> aTagTable) {
        this.tagTable = aTagTable;
    }

    public Hashtable<String, String> getTagTable() {
        return this.tagTable;
    }


    public void setNameTags(HashMap<String, String> aNameTags) {
        this.nameTags = aNameTags;
    }

    public HashMap<String, String> getNameTags() {
        return this.nameTags;
    }

    public void addApplication(TerminalConfigurationApplication application) {
        applications.add(application);
    }

    public void addDrlRecord(DrlRecord record) {
        drlRecords.add(record);
    }

    public ArrayList<DrlRecord> getDrlRecords() {
        return this.drlRecords;
    }

    public ArrayList<TerminalConfigurationApplication> getApplications() {
        // Shallow copy: callers may add or remove entries without affecting this Config, but the
        // application objects themselves are shared.
        return new ArrayList<TerminalConfigurationApplication>(applications);
    }

    /**
     * Expects the parser on the start tag of a Terminal element; for any other element name it
     * returns at once and changes nothing.
     */
    void parseTerminal(XmlPullParser parser) {

        Hashtable<String, String> aTags = new Hashtable<String, String>();

        HashMap<String, String> aNameTagMap = new HashMap<>();

        try {
            int eventType = parser.getEventType();

            if (!parser.getName().equalsIgnoreCase("Terminal")) {
                return;
            }

            // Walks the events one at a time until the END_TAG of Terminal; elements other than
            // Tag are passed over.
            while (true) {

                if (eventType == XmlPullParser.START_TAG) {

                    if (parser.getName().equalsIgnoreCase("Tag")) {

                        // Attributes must be read first, because nextText moves the parser past
                        // the start tag to the Tag's END_TAG.
                        HashMap<String, String> tagAttributes = readAttributes(parser);

                        String aTagValue = parser.nextText();

                        if (tagAttributes.containsKey("id")) {

                            // Tag ids are stored without their "0x" prefix
                            String aKey = stripHexPrefix(tagAttributes.get("id").toLowerCase(Locale.US));

                            // Both id and value are lowercased, and a later Tag with the same id
                            // replaces the earlier value; for example, id="0xAB12" with text "FF"
                            // is stored as "ab12" mapped to "ff".
                            aTags.put(aKey, aTagValue.toLowerCase(Locale.US));
                        }

                        if (tagAttributes.containsKey("name")) {

                            // Name keys keep their case while values are lowercased; a Tag with
                            // both an id and a name lands in both maps.
                            aNameTagMap.put(tagAttributes.get("name"), aTagValue.toLowerCase(Locale.US));
                        }
                    }
                }

                if (eventType == XmlPullParser.END_TAG) {

                    if (parser.getName().equalsIgnoreCase("Terminal")) {
                        break;
                    }
                }

                eventType = parser.next();
            }

            // Both tables are replaced together at this point, never one without the other.
            this.tagTable = aTags;

            this.nameTags = aNameTagMap;
        }

        catch (XmlPullParserException | IOException exp) {
            // On a parse error the existing tables are left unchanged
        }
    }

    private String stripHexPrefix(String value) {
        // Runs on an id that is already lowercased, so "0XAB12" also ends up as "ab12"; replace
        // removes every "0x", not only the leading one.
        return (value != null && value.startsWith("0x")) ? value.replace("0x","") : value;
    }

    /**
     * Copies every attribute of the current start tag into a name-to-value map; a tag with no
     * attributes gives an empty map, and a repeated name keeps the last value.
     */
    static HashMap<String, String> readAttributes(XmlPullParser parser) {

        HashMap<String, String> attributesMap = new HashMap<>();

        for (int i=0; i < parser.getAttributeCount(); ++i) {

            attributesMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        return attributesMap;
    }
}
