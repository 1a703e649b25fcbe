/*
 * Holds one terminal configuration application, identified by an identifier string and filled by a
 * pull-parser walk over an Application, Application.Sale or Application.Refund element.
 * parseElement starts on the element's opening tag and passes each start tag to parseTag. parseTag
 * stores the text of every attributed Tag element in two maps, both with lowercased values: one
 * keyed by the lowercased id with "0x" removed, the other keyed by the name attribute as written.
 * getValueById, getValueByName and getValue read those maps, and getValue tries the id map first.
 * Applications sort by descending identifier length, both naturally and through ORDER_BY_LENGTH.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TerminalConfigurationApplication implements Comparable {

    /**
     * Element names that parseElement starts from and stops at, matched ignoring case by
     * isKnownTag.
     */
    private static ArrayList<String> KNOWN_TAGS;
    static {
        KNOWN_TAGS = new ArrayList<String>();
        KNOWN_TAGS.add("Application");
        KNOWN_TAGS.add("Application.Sale");
        KNOWN_TAGS.add("Application.Refund");

    }

    /**
     * Sorts longer identifiers first: for identifiers of 14 and 10 characters, compare returns 10
     * - 14 = -4, placing the 14-character one ahead.
     */
    public static Comparator<TerminalConfigurationApplication> ORDER_BY_LENGTH = new Comparator() {
        @Override
        public int compare(Object o, Object o1) {
            return compareApplications((TerminalConfigurationApplication)o, (TerminalConfigurationApplication)o1);
        }
        public int compareApplications(TerminalConfigurationApplication a, TerminalConfigurationApplication b) {
            return a.compareIdentifierLength(b);
        }
    };

    /**
     * Uses the same longest-first order as ORDER_BY_LENGTH. An argument of any other class makes
     * the cast throw ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareIdentifierLength((TerminalConfigurationApplication)o);
    }

    public enum TransactionType {
        SALE("Sale"),
        REFUND("Refund");

        String label;

        TransactionType(String label) {
            this.label = label;
        }

    }

    private class Attributes {
        static final String ID = "id";
        static final String NAME = "name";
    }

    /**
     * parseTag fills this map with keys that are lowercase ids without "0x". putValue and
     * putAllValues store their keys exactly as given.
     */
    private HashMap<String, String> idValues;
    /**
     * Keyed by the name attribute with its case kept; the values are lowercased.
     */
    private HashMap<String, String> nameValues;

    private String identifier;
    private TransactionType transactionType;

    /**
     * Returns the name of the Configuration Application
     * @return The name of the ConfigurationApplication
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a boolean value representing whether the ConfigurationApplication is a primary application
     * @return True if the ConfigurationApplication is the primary application otherwise False
     */
    public boolean isPrimaryFlag() {
        return primaryFlag;
    }

    /**
     * Returns a boolean value representing whether the ConfigurationApplication is a secondary application
     * @return True if the ConfigurationApplication is a secondary application otherwise False
     */
    public boolean isSecondaryFlag() {
        return secondaryFlag;
    }

    private String name;
    private boolean primaryFlag;
    private boolean secondaryFlag;

    /**
     * Defaults to a sale with neither the primary nor the secondary flag set.
     */
    TerminalConfigurationApplication(String identifier, String name) {
        this(identifier, name, TransactionType.SALE, false, false);
    }

    TerminalConfigurationApplication(String identifier, String name, TransactionType transactionType, boolean primaryFlag, boolean secondaryFlag) {
        idValues = new HashMap<>();
        nameValues = new HashMap<>();
        this.identifier = identifier;
        this.name = name;
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
        this.transactionType = transactionType;
    }

    /**
     * Expects the parser on the start tag of a known element. Returns true at the first closing
     * tag with any known name, which may belong to a nested element, and false for an unknown
     * starting tag or a parse error. The opening tag itself also goes through parseTag, which
     * ignores it because it is not named Tag.
     */
    boolean parseElement(XmlPullParser parser) {

        try {
            int eventType = parser.getEventType();
            String name = parser.getName();
            if (!isKnownTag(name)) {
                return false;
            }
            while (true) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        parseTag(parser);
                        break;

                    case XmlPullParser.END_TAG:
                        String newName = parser.getName();
                        if (isKnownTag(newName)) {
                            return true;
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            return false;
        }
    }

    HashMap<String, String> getAttributeMap(XmlPullParser parser) {
        HashMap<String, String> attr = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attr.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attr;
    }

    /**
     * Tags without attributes are skipped before their text is read.
     */
    void parseTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getAttributeCount() <= 0) {
            return;
        }
        HashMap<String, String> attr = getAttributeMap(parser);
        String name = parser.getName();
        if (name.equalsIgnoreCase("Tag")) {
            // nextText leaves the parser on this Tag's end tag, so the caller's next() moves past
            // it.
            String value = parser.nextText();
            if (attr.containsKey(Attributes.ID)) {
                String id = attr.get(Attributes.ID);
                id = id.toLowerCase(Locale.US);
                // Example: id "0x9F1A" is stored under "9f1a".
                id = normalizeId(id);
                idValues.put(id, value.toLowerCase(Locale.US));
            }

            if (attr.containsKey(Attributes.NAME)) {
                nameValues.put(attr.get(Attributes.NAME), value.toLowerCase(Locale.US));
            }
        }
    }

    String getValueById(String id) {
        id = id.toLowerCase(Locale.US);
        id = normalizeId(id);
        return idValues.get(id);
    }

    String getValueByName(String attr) {
        return nameValues.get(attr);
    }

    /**
     * The key is stripped of "0x" but not lowercased, so "9F1A" misses an entry that parseTag
     * stored as "9f1a", while getValueById would find it.
     */
    String getValue(String key) {
        String normalizedKey = normalizeId(key);
        if (idValues.containsKey(normalizedKey)) {
            return idValues.get(normalizedKey);
        }

        if (nameValues.containsKey(key)) {
            return nameValues.get(key);
        }

        return null;
    }

    /**
     * replace removes every "0x" in the string, not only the leading one, and the prefix check is
     * case-sensitive, so "0X9f" is returned unchanged.
     */
    private String normalizeId(String id) {
        String result = id;
        if (id != null && id.startsWith("0x")) {
            result = id.replace("0x", "");
        }
        return result;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int compareIdentifierLength(TerminalConfigurationApplication other) {
        return other.identifier.length() - this.identifier.length();
    }

    public void putValue(String id, String value) {
        idValues.put(id, value);
    }

    public void putAllValues(HashMap<String,String> values) {
        idValues.putAll(values);
    }

    public HashMap<String, String> getIdValues() {
        return idValues;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * Matches the identifier prefix case-sensitively and keeps the order in which config returns
     * its applications.
     */
    public static List<TerminalConfigurationApplication> getApplicationsWithPrefix(Config config, String prefix) {
        List<TerminalConfigurationApplication> results = new ArrayList<TerminalConfigurationApplication>();
        for (TerminalConfigurationApplication app : config.getApplications()) {
            if (app.getIdentifier().startsWith(prefix)) {
                results.add(app);
            }
        }

        return results;
    }

    /**
     * A null name matches nothing, because equalsIgnoreCase returns false for null.
     */
    static boolean isKnownTag(String name) {
        for (String tag : KNOWN_TAGS) {
            if (tag.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

}
