/*
 * Reads the terminal configuration XML with a pull parser into at most one Config per interface
 * type plus terminal-wide tables, then answers value lookups from them. load walks start tags in
 * document order: ConfigGroup gives the version and each Config element sets currentConfig. The
 * Terminal, application and Drl elements after it are attached to the kept Config of the same
 * interface type. A Config of Unknown type supplies terminalValues and defaultValues, which
 * lookups fall back to when an interface-level table lacks a key. Instances come from parse, which
 * returns null when loading fails.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

class TerminalConfigParser {
    /**
     * At most one Config per interface type: mergeConfig, addApplication and addDrl each reuse an
     * existing entry of the same type before adding one.
     */
    ArrayList<Config> configs = new ArrayList<>();
    String version;

    /**
     * Set by each Config element and read by the Terminal, application and Drl elements after it,
     * so those must follow a Config element in the file.
     */
    Config currentConfig;
    DrlRecord currentDrl;
    /**
     * Terminal-wide tag values taken from an Unknown-type Config's Terminal element; looked up by
     * lower-case key.
     */
    Hashtable<String, String> terminalValues = new Hashtable<>();
    /**
     * Terminal-wide named defaults from the same source; looked up by exact key.
     */
    HashMap<String, String> defaultValues = new HashMap<>();

    private class ConfigAttributes {
        static final String aidAttribute = "aid";
        static final String nameAttribute = "name";
        static final String selectionIndicatorAttribute = "selectionIndicator";
        static final String isCommonDebitAttribute = "isCommonDebit";
        static final String drlNameAttribute = "name";
        static final String apidAttribute = "apid";
    }

    /**
     * When null, addApplication keeps every application; otherwise it keeps only those whose RID
     * maps to a registered card scheme.
     */
    private MerchantAccountList schemeRegistry;

    private TerminalConfigParser(MerchantAccountList schemeRegistry) {
        this.schemeRegistry = schemeRegistry;
    }

    /**
     * Returns false on malformed XML, a read error, an application tag whose transaction type
     * cannot be detected, or an application whose body fails to parse; the fields may then hold
     * partial data, which parse discards.
     */
    boolean load(String fileContents) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(fileContents));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                Config.InterfaceType interfaceType;

                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("ConfigGroup")) {

                        HashMap<String, String> attributes = readAttributes(xpp);

                        if (attributes.containsKey("version")) {
                            version = attributes.get("version");
                        }

                    } else if (xpp.getName().equalsIgnoreCase("Config")) {
                        HashMap<String, String> attributes = readAttributes(xpp);

                        // EMV or Magstripe combined with contact or contactless picks one of four
                        // interface types; an unrecognised interface gives null, and any other
                        // type gives Unknown, the terminal-wide case.
                        if (attributes.get("type").equalsIgnoreCase("EMV")) {
                            if (attributes.get("interface").equalsIgnoreCase("contact")) {
                                interfaceType = Config.InterfaceType.ContactEMV;
                            } else if (attributes.get("interface").equalsIgnoreCase("contactless")) {
                                interfaceType = Config.InterfaceType.ContactlessEMV;
                            } else {
                                interfaceType = null;
                            }

                        } else if (attributes.get("type").equalsIgnoreCase("Magstripe")) {
                            if (attributes.get("interface").equalsIgnoreCase("contact")) {
                                interfaceType = Config.InterfaceType.ContactMag;
                            } else if (attributes.get("interface").equalsIgnoreCase("contactless")) {
                                interfaceType = Config.InterfaceType.ContactlessMag;
                            } else {
                                interfaceType = null;
                            }
                        } else {
                            interfaceType = Config.InterfaceType.Unknown;
                        }

                        // A Config is enabled only when state equals 'enabled' in any case; a
                        // missing state means disabled.
                        boolean enabled = false;

                        if (attributes.containsKey("state") && attributes.get("state") != null) {
                            enabled = attributes.get("state").equalsIgnoreCase("enabled");
                        }

                        // This object only carries the type and enabled flag to the handlers
                        // below; it is never added to configs itself, only its tables and children
                        // are copied there.
                        currentConfig = new Config(interfaceType, enabled);

                    } else if (xpp.getName().equalsIgnoreCase("Terminal")) {
                        // Only a Config that ends up with a tag table after parseTerminal is
                        // merged.
                        currentConfig.parseTerminal(xpp);

                        if (currentConfig.getTagTable() != null) {
                            mergeConfig(currentConfig);
                        }

                    } else if (TerminalConfigurationApplication.isKnownTag(xpp.getName())) {
                        HashMap<String, String> attributes = readAttributes(xpp);

                        String aid = null;
                        String name;
                        boolean selectionIndicator = false;
                        boolean isCommonDebit = false;

                        // aid and the two flags that depend on it are read only when aid is
                        // present; selectionIndicator is true only for 'partial', and
                        // isCommonDebit only for 'true'.
                        if (attributes.get(ConfigAttributes.aidAttribute) != null) {
                            aid = attributes.get(ConfigAttributes.aidAttribute);
                            selectionIndicator = attributes.containsKey(ConfigAttributes.selectionIndicatorAttribute)
                                    && "partial".equalsIgnoreCase(attributes.get(ConfigAttributes.selectionIndicatorAttribute));
                            isCommonDebit = attributes.containsKey(ConfigAttributes.isCommonDebitAttribute)
                                    && "true".equalsIgnoreCase(attributes.get(ConfigAttributes.isCommonDebitAttribute));
                        }

                        name = attributes.get(ConfigAttributes.nameAttribute);

                        // Checked before aid and name, so a tag that fails detection aborts the
                        // whole load even for an application that would otherwise be skipped.
                        TerminalConfigurationApplication.TransactionType type = detectTransactionType(xpp.getName());
                        if (type == null) {
                            Timber.w("Failed to detect transaction type");
                            return false;
                        }

                        // An application with no aid or no name is skipped without failing the
                        // load.
                        if (aid != null && name != null) {
                            TerminalConfigurationApplication application = new TerminalConfigurationApplication(aid, name, type, selectionIndicator, isCommonDebit);

                            // A body that fails to parse aborts the load with false.
                            if (application.parseElement(xpp)) {
                                addApplication(application, currentConfig);
                            } else {
                                return false;
                            }
                        }

                    } else if (xpp.getName().equalsIgnoreCase("Drl")) {
                        HashMap<String, String> attributes = readAttributes(xpp);

                        String apid = null;
                        String drlName;

                        if (attributes.get(ConfigAttributes.apidAttribute) != null) {
                            apid = attributes.get(ConfigAttributes.apidAttribute);
                        }

                        drlName = attributes.get(ConfigAttributes.drlNameAttribute);

                        // A Drl needs both apid and name; one whose record fails to parse is
                        // dropped without failing the load.
                        if (apid != null && drlName != null) {
                            currentDrl = new DrlRecord(apid, drlName);
                            if (currentDrl.parseRecord(xpp)) {
                                addDrl(currentDrl, currentConfig);
                            }
                        }

                    }
                }

                // End tags and text events fall through the branches above untouched.
                eventType = xpp.next();
            }

            return true;

        } catch (XmlPullParserException e) {
            Timber.w(e, "Failed to parse TerminalConfiguration.xml");
            return false;

        } catch (IOException e) {
            Timber.w(e, "Failed to read TerminalConfiguration.xml");
            return false;
        }
    }

    /**
     * Names compare case-insensitively: a name with no '.' means SALE, 'Application.X' maps X to
     * SALE or REFUND by their labels, and any other suffix or a name not starting with
     * 'application' gives null.
     */
    private TerminalConfigurationApplication.TransactionType detectTransactionType(String name) {
        if (null == name || name.length() == 0 || !name.toLowerCase(Locale.US).startsWith("application")){
            return null;
        } else {
            String[] parts = name.split("\\.");
            if (parts.length == 1) {
                // <Application ..
                return TerminalConfigurationApplication.TransactionType.SALE;
            } else if (parts.length > 1) {
                if (parts[1].equalsIgnoreCase(TerminalConfigurationApplication.TransactionType.SALE.label)) {
                    return TerminalConfigurationApplication.TransactionType.SALE;
                } else if (parts[1].equalsIgnoreCase(TerminalConfigurationApplication.TransactionType.REFUND.label)){
                    return TerminalConfigurationApplication.TransactionType.REFUND;
                }
            }
        }
        return null;
    }

    /**
     * Without a registry every application is kept.
     */
    static TerminalConfigParser parseWithoutSchemes(String fileContents) {
        return parse(fileContents, null);
    }

    /**
     * Returns null rather than a partly filled parser when load fails.
     */
    static TerminalConfigParser parse(String fileContents, MerchantAccountList schemeRegistry) {
        TerminalConfigParser parser = new TerminalConfigParser(schemeRegistry);

        if (parser.load(fileContents)) {
            return parser;
        } else {
            return null;
        }
    }

    /**
     * Keys are the attribute names as the parser reports them, so later lookups by name are
     * case-sensitive.
     */
    HashMap<String, String> readAttributes(XmlPullParser xpp) {
        HashMap<String, String> attributes = new HashMap<String, String>();

        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);

            attributes.put(name, value);
        }

        return attributes;
    }

    /**
     * Takes the first application, in any interface type, whose identifier is a case-insensitive
     * prefix of scheme: identifier 'ab12' matches scheme 'AB1234'. That application's value is
     * returned even when null, without trying later ones.
     */
    String getApplicationValue(String scheme, String key) {
        for (Config cfg : configs) {
            for (TerminalConfigurationApplication application : cfg.getApplications()) {
                if (scheme.toLowerCase(Locale.ENGLISH).startsWith(application.getIdentifier().toLowerCase(Locale.ENGLISH))) {
                    return application.getValueById(key);
                }
            }
        }

        return null;
    }

    /**
     * The key is lowered before lookup, and only the Config of the given type is consulted before
     * terminalValues; with no Config of that type, null is returned without reading terminal
     * values.
     */
    String getValueForInterface(String key, Config.InterfaceType interfaceType) {
        if (key == null) {
            return null;
        }

        key = key.toLowerCase(Locale.US);

        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == interfaceType) {

                if (cfg.getTagTable() != null && cfg.getTagTable().containsKey(key)) {
                    return cfg.getTagTable().get(key);

                } else if (terminalValues.containsKey(key)) {
                    return terminalValues.get(key);
                }
            }
        }

        return null;
    }

    /**
     * Same order of lookup for named defaults, but tag is used as given, so the match is
     * case-sensitive.
     */
    String getDefaultValueForInterface(String tag, Config.InterfaceType interfaceType) {
        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == interfaceType) {

                if (cfg.getNameTags() != null && cfg.getNameTags().containsKey(tag)) {
                    return cfg.getNameTags().get(tag);

                } else if (defaultValues.containsKey(tag)) {
                    return defaultValues.get(tag);
                }
            }
        }

        return null;
    }

    /**
     * Sale-transaction shortcut.
     */
    String getApplicationValueForType(String scheme, String key, Config.InterfaceType interfaceType) {
        return getApplicationValueForTransaction(scheme, key, interfaceType, TerminalConfigurationApplication.TransactionType.SALE);
    }

    /**
     * Lookup order: first an application of this interface and transaction type whose identifier
     * prefixes scheme and whose id values hold the lower-cased key, then the Config's tag table,
     * then terminalValues. A key 'ABC' is matched as 'abc' in all three.
     */
    String getApplicationValueForTransaction(String scheme, String key, Config.InterfaceType interfaceType, TerminalConfigurationApplication.TransactionType transactionType) {
        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == interfaceType ) {
                String lowerKey = key.toLowerCase(Locale.US);

                // check applications
                for (TerminalConfigurationApplication application : cfg.getApplications()) {
                    if (scheme.toLowerCase(Locale.ENGLISH).startsWith(application.getIdentifier().toLowerCase(Locale.ENGLISH))
                            && (application.getIdValues().containsKey(lowerKey)) && application.getTransactionType() == transactionType) {
                        // getValueById receives the key in its original case.
                        return application.getValueById(key);
                    }
                }

                if (cfg.getTagTable() != null && cfg.getTagTable().containsKey(lowerKey)) {
                    return cfg.getTagTable().get(lowerKey);
                } else if (terminalValues.containsKey(lowerKey)) {
                    return terminalValues.get(lowerKey);
                }
            }
        }

        return null;
    }

    /**
     * The application getApplicationValueForTransaction would read the key from, or null.
     */
    TerminalConfigurationApplication findApplication(String scheme, String key, Config.InterfaceType interfaceType, TerminalConfigurationApplication.TransactionType transactionType) {
        // Stops at the first Config of the given type, which is the only one, since configs keeps
        // one per type.
        String lowerKey = key.toLowerCase(Locale.US);
        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == interfaceType) {
                for (TerminalConfigurationApplication application : cfg.getApplications()) {
                    if (scheme.toLowerCase(Locale.ENGLISH).startsWith(application.getIdentifier().toLowerCase(Locale.ENGLISH))
                            && application.getIdValues().containsKey(lowerKey) && application.getTransactionType() == transactionType) {
                        return application;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Sale-transaction shortcut.
     */
    String getDefaultValueForType(String scheme, String key, Config.InterfaceType itfcType) {
         return getDefaultValueForTransaction(scheme, key, itfcType, TerminalConfigurationApplication.TransactionType.SALE);
    }

    /**
     * Like getApplicationValueForTransaction but over named values, with the key in its original
     * case; an application matches only when it holds a non-null value for that name.
     */
    String getDefaultValueForTransaction(String scheme, String key, Config.InterfaceType itfcType, TerminalConfigurationApplication.TransactionType transactionType) {
        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == itfcType ) {
                for (TerminalConfigurationApplication application : cfg.getApplications()) {
                    if (scheme.toLowerCase(Locale.ENGLISH).startsWith(application.getIdentifier().toLowerCase(Locale.ENGLISH))
                            && application.getValueByName(key) != null && application.getTransactionType() == transactionType) {
                        return application.getValueByName(key);
                    }
                }

                /* if there are no matching values in the applications then try using the Config level default
                 * values
                 */
                if (cfg.getNameTags() != null && cfg.getNameTags().containsKey(key)) {
                    return cfg.getNameTags().get(key);
                } else if (defaultValues.containsKey(key)) {
                    return defaultValues.get(key);
                }
            }
        }

        return null;
    }

    /**
     * Reads only the terminal-wide table, by lower-cased key.
     */
    String getTerminalValue(String key) {
        if (key == null) {
            return null;
        }

        key = key.toLowerCase(Locale.US);
        if (terminalValues.containsKey(key)) {
            return terminalValues.get(key);
        }

        return null;
    }

    /**
     * Replaces rather than merges entries: a later Terminal element for the same interface type
     * overwrites both tables set by an earlier one, and a later Unknown-type one replaces the
     * terminal-wide tables.
     */
    void mergeConfig(Config newConfig) {
        Hashtable<String, String> newTagTable = newConfig.getTagTable();
        HashMap<String, String> newNameTags = newConfig.getNameTags();

        if (newConfig.getInterfaceType() == Config.InterfaceType.Unknown) {
            terminalValues = newTagTable;
            defaultValues = newConfig.getNameTags();
            return;
        }

        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == newConfig.getInterfaceType()) {
                cfg.setTagTable(newTagTable);
                cfg.setNameTags(newNameTags);
                return;
            }
        }

        // The new entry takes its type and enabled flag from the Config being read.
        Config cfg = new Config(newConfig.getInterfaceType(), newConfig.isEnabled());
        cfg.setTagTable(newTagTable);
        cfg.setNameTags(newNameTags);
        configs.add(cfg);
    }

    /**
     * An application whose identifier the registry does not know is dropped silently; with no
     * registry or no identifier it is kept.
     */
    void addApplication(TerminalConfigurationApplication application, Config parent) {
        if (schemeRegistry != null && application.getIdentifier() != null && schemeRegistry.getCardScheme(CardSchemeID.fromRid(application.getIdentifier())) == null){
            return;
        }

        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == parent.getInterfaceType()) {
                cfg.addApplication(application);
                return;
            }
        }

        Config cfg = new Config(parent.getInterfaceType(), parent.isEnabled());
        cfg.addApplication(application);
        configs.add(cfg);
    }

    /**
     * Goes to the Config of the parent's interface type, creating that entry if missing.
     */
    void addDrl(DrlRecord drl, Config parent) {
        for (Config cfg : configs) {
            if (cfg.getInterfaceType() == parent.getInterfaceType()) {
                cfg.addDrlRecord(drl);
                return;
            }
        }

        Config cfg = new Config(parent.getInterfaceType(), parent.isEnabled());
        cfg.addDrlRecord(drl);
        configs.add(cfg);
    }

    /**
     * Null when no ConfigGroup carried a version attribute.
     */
    String getVersion() {
        return version;
    }
}
