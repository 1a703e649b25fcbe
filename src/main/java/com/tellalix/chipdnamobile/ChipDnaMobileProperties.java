/*
 * Keeps the terminal's payment configuration as one process-wide master object loaded from the
 * "properties" section of PropertyStore. Callers get per-call working copies, change them through
 * validating string setters, and write them back. initialise() builds the master from stored
 * values with defaults. getInstance() returns a fresh copy that shares the master's object
 * references. The setters split comma- and bar-separated setting strings and reject malformed
 * parts with a ConfigurationException or ChipDnaMobileException. saveSettings() pushes the locally
 * owned fields into the master and the store, and saveAllSettings() does the same for the
 * downloaded configuration fields and optionally the local ones. Dirty flags raised by setters
 * decide whether SessionConfig is marked for a full update and whether SOAPTransactionHistory is
 * dropped, and several structured values are kept as strings and parsed only on first read.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import com.tellalix.ICCTag;
import com.tellalix.PointOfInteraction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import timber.log.Timber;

/**
 * An object is either the single master held in instance, built from the store, or a working copy
 * built from that master. A copy starts with both dirty flags false. It also starts with the
 * parsed terminal configuration, CA public keys and P2PE configuration unset, so those are parsed
 * again from their strings the first time the copy reads them.
 */
class ChipDnaMobileProperties {

    /**
     * Raised by setters of live mode, redirect, terminal id, transaction key, api key, POS GUID,
     * registration URL and pin pad connection, and only when the value really changes. At save
     * time it makes SessionConfig mark a full configuration update, and then it is cleared.
     */
    private boolean localDirty;

    /**
     * Raised by live-mode, redirect, WebMIS and SOAP credential changes; when set, a save disposes
     * SOAPTransactionHistory. Nothing in this class clears it, so once raised, each later save on
     * the same copy disposes again.
     */
    private boolean serverDirty;

    /**
     * Defaults to true when nothing is stored. setRedirectToDev(true) forces it to false.
     */
    private boolean liveMode;

    private boolean redirectToDev;

    /**
     * Reset to "" when a new api key is accepted. It is also the answer to every terminal id
     * lookup by account or pin pad below, whatever argument those lookups get.
     */
    private String cardEaseTerminalId;

    /**
     * Cleared together with cardEaseTerminalId when setApiKey accepts a different key.
     */
    private String transactionKey;

    private String apiKey;

    /**
     * Loaded with a null default. setPosGuid compares through the argument's equals, so that
     * setter needs a non-null value.
     */
    private String posGuid;

    private String webMISUsername;

    /**
     * Defaults to "" rather than null, so the equals call on the current value in
     * setWebMISPassword has an object to run on after a fresh load.
     */
    private String webMISPassword;

    private String registrationUrl;

    private String serverUrl;

    private String webMisUrl;

    private String webMisEmail;

    /**
     * Seconds-or-other unit is set by the caller; the constructor default is 45, and
     * setServerTimeout accepts any non-negative decimal integer.
     */
    private int serverTimeout;

    private boolean receiptCopyToSelf;

    private String receiptHeader;

    private String receiptFooter;

    /**
     * Built by setReceiptRecipients from a comma-separated list. Each setter call builds a new
     * Vector instead of editing the old one, which matters because copies share this reference.
     */
    private Vector<String> receiptRecipients;

    private String countryCode;

    /**
     * Chosen by setCurrency or selectSingleCurrency from the merchant accounts' currency lists. It
     * also supplies the exponent for the minimum and maximum amount conversions, so those need it
     * to be non-null.
     */
    private Currency currency;

    private String merchantCategoryCode;

    private String merchantNameAddress;

    private String constraintChecks;

    private String terminalSerialNumber;

    private String terminalType;

    private String terminalCapabilities;

    private String terminalAdditionalCapabilities;

    private String transactionCategoryCode;

    /**
     * Kept as text of up to four digits, like timeOut2 and timeOut3, rather than parsed to a
     * number.
     */
    private String timeOut1;

    private String timeOut2;

    private String timeOut3;

    private String terminalLanguage;

    private String acquirerIdentifier;

    private String terminalIdentifier;

    private String merchantIdentifier;

    /**
     * Parsed from a bar-separated list of five-field entries and kept in input order. Lookups take
     * the first entry that matches.
     */
    private Vector<AidTacEntry> aidTacSets;

    /**
     * Each default/set pair from here on follows one shape. The setter reads
     * "default|key,value|key,value", and the getter tries an exact key, then a ten-character key
     * prefix, then this default.
     */
    private String defaultForceOnline;

    private Vector<KeyValueEntry> forceOnlineSet;

    private String defaultRandomTargetPercentage;

    private Vector<KeyValueEntry> randomTargetPercentageSet;

    private String defaultMaxRandomTargetPercentage;

    private Vector<KeyValueEntry> maxRandomTargetPercentageSet;

    private String defaultRandomThresholdValue;

    private Vector<KeyValueEntry> randomThresholdValueSet;

    private String defaultFloorLimit;

    private Vector<KeyValueEntry> floorLimitSet;

    private String defaultTdol;

    private Vector<KeyValueEntry> tdolSet;

    private String defaultDdol;

    private Vector<KeyValueEntry> ddolSet;

    private String posModeEntryCode;

    private String processType;

    private boolean signatureCaptureSupported;

    private boolean signatureCheckRequired;

    private boolean signatureCheckRequiredWhenNoCvm;

    private boolean noCvmRefundsSupported;

    /**
     * Fallback of getTerminalRiskManagementData when no key matches. It holds up to 16 hexadecimal
     * characters.
     */
    private String defaultTerminalRiskManagementData;

    private Vector<KeyValueEntry> terminalRiskManagementDataSet;

    private boolean outputDebugging;

    private boolean simulateCommsFailure;

    private String applicationLatestVersion;

    private String applicationGuiLatestVersion;

    private String applicationUpdateUrl;

    private String pinpadName;

    private String applicationIdentifier;

    private String connectionType;

    private String lastTmsKernelVersion;

    private String kernelVersionOnPinpad;

    private String pinPadApplicationVersion;

    private String operatorPin;

    private boolean linkedRefundsSupported;

    private boolean standaloneRefundsSupported;

    private boolean requireCaKeysUpdate;

    private boolean requireIccAppsUpdate;

    /**
     * Loaded lazily from the "transaction_details" store section. The setter writes both this
     * field and the store.
     */
    private TransactionDetails lastTransactionDetails;

    /**
     * Held in memory only: no store read or write touches it. It still travels between master and
     * copies through copySettings.
     */
    private TransactionDetails cachedTransactionDetails;

    private TransactionDetails lastRefundDetails;

    private String phoneNumberTrunkPrefix;

    private String phoneNumberInternationalCallingCode;

    private boolean cashSupported;

    private boolean chequeSupported;

    private String soapUsername;

    private String soapPassword;

    private boolean offlineProcessingSupported;

    /**
     * These four floor limits are replaced together by setFloorLimits from one four-part string.
     */
    private int emvFloorLimit;

    private int magstripeFloorLimit;

    private int contactlessEmvFloorLimit;

    private int contactlessMagstripeFloorLimit;

    /**
     * May be negative, because setOfflineTransactionVolumeLimits accepts a leading minus sign, for
     * example "-1,500".
     */
    private int offlineStoredRequestsLimit;

    private int offlineAmountLimit;

    /**
     * The default 2592000 is 30 × 86400, the same unit as the one-day offlineRequestRetryPeriod
     * default.
     */
    private int offlineStorageLimit;

    private int offlineRequestRetryPeriod;

    private boolean offlineAuthsSupported;

    private boolean forcedAcceptanceSupported;

    /**
     * Kept as the text that was entered, with "-1" as the no-limit marker.
     * getMaximumAmountInMinorUnits turns "-1" into -1 and converts anything else using the
     * currency exponent; minimumAmount works the same way.
     */
    private String maximumAmount;

    private String minimumAmount;

    private boolean magstripeCreditSupported;

    private boolean magstripeDebitSupported;

    private boolean partialApprovalsSupported;

    private boolean partialApprovalsAutoconfirmSupported;

    /**
     * The stored, persisted form of the merchant accounts. merchantAccounts below is its parsed
     * cache, filled by getMerchantAccounts and cleared whenever a new string is set.
     */
    private String merchantAccountsString;

    private MerchantAccountList merchantAccounts;

    private String testReceiptSelectorAcquirerOverride;

    private String testReceiptSelectorProviderOverride;

    private boolean onDeviceTippingSupported;

    private boolean endOfDayTippingSupported;

    private boolean binRangeWhitelistSupported;

    /**
     * Persisted form of the terminal configuration. terminalConfiguration is filled from it on
     * first read, using the merchant accounts current at that moment.
     */
    private String terminalConfigurationString;

    private TerminalConfigParser terminalConfiguration;

    /**
     * Parsed cache of terminalCAPublicKeysString. Unlike the other caches, the setter fills it
     * straight away, but copies never receive it.
     */
    private TerminalCAPublicKeys terminalCaPublicKeys;

    private String terminalCAPublicKeysString;

    /**
     * Stored as an int. getUsCommonDebitMode maps 1 and 2 to named modes and every other value to
     * ApplicationSelection.
     */
    private int usCommonDebitMode;

    /**
     * Stays unknown until setRkiKeyAvailable runs, and the constructor puts it back to unknown
     * when the store holds nothing.
     */
    private RKIKeyAvailableStatus rkiKeyAvailable;

    /**
     * Read by getPinPadType for the device model, and set to null by setPinPadConnection whenever
     * the connection changes.
     */
    private PointOfInteraction poiInformation;

    private boolean deferredAuthsSupported;

    private int deferredAuthRequestPeriod;

    private int deferredAuthDeclineRetryPeriod;

    private boolean mobilePos;

    private boolean pinPadConnectionTimeoutEnabled;

    private int requestQueueRandomTimeInterval;

    private int requestQueueMinimumTimeInterval;

    private int requestQueueMaximumTimeInterval;

    private int operationHeadTimeout;

    private int operationPostTimeout;

    private int transferModePullIntervalTimeout;

    private boolean pciP2PESupported;

    private String pciP2PEConfigurationString;

    /**
     * Parsed cache of pciP2PEConfigurationString, filled either by its setter or on first read.
     */
    private P2PEConfigParser pciP2PEConfiguration;

    private String pinPadIpAddress;

    private int pinPadPort;

    private int paymentPlatformStatusInterval;

    /**
     * Never persisted as an object: saveAllSettings stores the result of its getSettings() under
     * registerMaintenanceSettingsString.
     */
    private MaintenanceConfig registerMaintenanceSettings;

    /**
     * Flags 4, 2 and 1 come from the first, second and third fields of setPanKeyEntrySupported.
     * The object is replaced, not edited, on each set.
     */
    private PanKeyEntry panKeyEntry = new PanKeyEntry();

    private boolean autoConfirmSupported;

    private boolean accountVerificationCvmRequired;

    /**
     * Same flag layout as the other CardDataCapability fields, parsed by parseCapabilityFlags.
     */
    private CardDataCapability accountVerificationSignatureCheckRequired = new CardDataCapability();

    private boolean preAuthsSupported;

    private boolean delayOnlineProcessingSupported;

    /**
     * Base64 text of an X.509 certificate. Its setter checks it by parsing, and
     * getXmlEncryptionCertificate parses it again on every call.
     */
    private String xmlEncryptionCertificateString;

    private int logFileStoreCountLimit;

    static private final String applicationName = "ChipDna Mobile";

    static private final String releaseName = "Beach";

    /**
     * Built once at class load from a fixed prefix and VersionInfo.PRIMARY_CODE.
     */
    static private final String version = "2.18." + VersionInfo.PRIMARY_CODE;

    /**
     * Flag 1 marks ICC, 2 marks contactless, and 4 or 8 mark manual entry, as read by the
     * isRefund...Capable methods.
     */
    private CardDataCapability refundSignatureCheck = new CardDataCapability();

    private int pinPadConnectionTimeout;

    private boolean operatorPinRequiredForVerification;

    private int operatorPinForVerificationNumberOfRetries;

    private boolean operatorPinRequiredForRefunds;

    /**
     * Package-private and shared by reference between master and copies. The constructor writes
     * its flags in place, while setCardDataInputCapability swaps in a new object. The default 3
     * sets the ICC bit 1 and the contactless bit 2.
     */
    CardDataCapability cardDataInputCapability = new CardDataCapability();

    private CardDataCapability refundAmountConfirmationRequired = new CardDataCapability();

    private CardDataCapability saleAmountConfirmationRequired = new CardDataCapability();

    private Currency configurationCurrency;

    private CardDataCapability manualCardDataInputCapability = new CardDataCapability();

    /**
     * These four codes are what receiptSourceEmail and receiptSourceSms hold. The getters map them
     * to ReceiptSourceEnum, and any other stored int reads as Device.
     */
    private static final int receiptSourceNeither = 0;

    private static final int receiptSourceDevice = 1;

    private static final int receiptSourceCentral = 2;

    private static final int receiptSourceBoth = 3;

    /**
     * Defaults to receiptSourceDevice (1) when nothing is stored, and so does receiptSourceSms.
     */
    private int receiptSourceEmail;

    private int receiptSourceSms;

    private boolean fullIccRefundsSupported;

    /**
     * The master configuration. It is null before initialise() and after dispose(), and
     * getInstance() throws in that state.
     */
    static private ChipDnaMobileProperties instance = null;

    /**
     * Replaces any existing master with a fresh load from the store, so changes that were only in
     * the old master and never saved are dropped.
     */
    static synchronized void initialise() {

        instance = new ChipDnaMobileProperties();
    }

    static synchronized boolean isInitialised() {

        return instance != null;
    }

    /**
     * All four static methods synchronize on the class, so a copy is never taken while another
     * thread swaps or clears the master through these methods.
     */
    static synchronized ChipDnaMobileProperties getInstance() {
        if (!isInitialised()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }

        // Returns a copy rather than the master, so a caller's edits stay private until
        // saveSettings or saveAllSettings copies them back. The copy holds the master's Vectors,
        // CardDataCapability and parsed objects by reference, not duplicated.
        return new ChipDnaMobileProperties(instance);
    }

    static synchronized void dispose() {

        instance = null;
    }

    /**
     * One row of the application table: the identifier plus a four-hex-digit version and three
     * ten-hex-digit action codes, as validated by parseAidTacSet.
     */
    static class AidTacEntry {
        String aid;
        String applicationVersion;
        String tacDefault;
        String tacDenial;
        String tacOnline;

        AidTacEntry(String aid, String applicationVersion, String tacDefault, String tacDenial, String tacOnline) {
            this.aid = aid;
            this.applicationVersion = applicationVersion;
            this.tacDefault = tacDefault;
            this.tacDenial = tacDenial;
            this.tacOnline = tacOnline;
        }

        AidTacEntry(AidTacEntry original) {
            this.aid = original.aid;
            this.applicationVersion = original.applicationVersion;
            this.tacDefault = original.tacDefault;
            this.tacDenial = original.tacDenial;
            this.tacOnline = original.tacOnline;
        }
    }

    /**
     * One key and value pair from a per-key table such as forceOnlineSet. The key is matched
     * exactly or by a ten-character prefix.
     */
    static class KeyValueEntry {
        String key;
        String value;

        KeyValueEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        KeyValueEntry(KeyValueEntry original) {
            this.key = original.key;
            this.value = original.value;
        }
    }

    /**
     * Three-state flag, so "never set" (unknown) can be told apart from an explicit Y or non-Y
     * answer.
     */
    static enum RKIKeyAvailableStatus {
        unknown, available, unavailable,
    }

    /**
     * Selects which device's file set PropertyStore reads and writes. getPinPadType returns Empty
     * when the pin pad name or model matches no branch.
     */
    static enum PINPadType
    {
        Empty,
        MIURA_020,
        MIURA_021,
        MIURA_010,
        MIURA_007,
        DATECS,
        DATECS_CTLS,
        CHB_20,
        CHB_22
    }

    /**
     * Second part of a stored file's identity, after the name and the pin pad type.
     */
    static enum FileCategory
    {
        Configuration,
        ConfigurationContactless,
        Software
    }

    /**
     * Loads every field from the "properties" section, falling back to the literal default given
     * on each line. Most string defaults are null, while credentials and version strings default
     * to "" so that equals calls on them have an object.
     */
    private ChipDnaMobileProperties() {

        final PropertyStore store = PropertyStore.getInstance();
        liveMode = store.getBooleanProperty("properties", "liveMode", true);
        redirectToDev = store.getBooleanProperty("properties", "redirectToDev", false);
        cardEaseTerminalId = store.getStringProperty("properties", "cardEaseTerminalId", "");
        transactionKey = store.getStringProperty("properties", "transactionKey", "");
        apiKey = store.getStringProperty("properties", "apiKey", "");
        posGuid = store.getStringProperty("properties", "posGuid", null);
        webMISUsername = store.getStringProperty("properties", "webMISUsername", "");
        webMISPassword = store.getStringProperty("properties", "webMISPassword", "");
        registrationUrl = store.getStringProperty("properties", "registrationUrl", null);
        serverUrl = store.getStringProperty("properties", "serverUrl", null);
        webMisUrl = store.getStringProperty("properties", "webMisUrl", null);
        webMisEmail = store.getStringProperty("properties", "webMisEmail", null);
        serverTimeout = store.getIntProperty("properties", "serverTimeout", 45);
        receiptCopyToSelf = store.getBooleanProperty("properties", "receiptCopyToSelf", false);
        receiptHeader = store.getStringProperty("properties", "receiptHeader", null);
        receiptFooter = store.getStringProperty("properties", "receiptFooter", null);
        // Recipients and the application table use dedicated store accessors, because they are
        // lists rather than single values.
        receiptRecipients = store.getReceiptCopyToEmailAddresses("properties", null);
        countryCode = store.getStringProperty("properties", "countryCode", null);
        currency = store.getCurrency("properties", "currency", null);
        merchantCategoryCode = store.getStringProperty("properties", "merchantCategoryCode", null);
        merchantNameAddress = store.getStringProperty("properties", "merchantNameAddress", null);
        constraintChecks = store.getStringProperty("properties", "constraintChecks", null);
        terminalSerialNumber = store.getStringProperty("properties", "terminalSerialNumber", null);
        terminalType = store.getStringProperty("properties", "terminalType", null);
        terminalCapabilities = store.getStringProperty("properties", "terminalCapabilities", null);
        terminalAdditionalCapabilities = store.getStringProperty("properties", "terminalAdditionalCapabilities", null);
        transactionCategoryCode = store.getStringProperty("properties", "transactionCategoryCode", null);
        timeOut1 = store.getStringProperty("properties", "timeOut1", null);
        timeOut2 = store.getStringProperty("properties", "timeOut2", null);
        timeOut3 = store.getStringProperty("properties", "timeOut3", null);
        terminalLanguage = store.getStringProperty("properties", "terminalLanguage", null);
        acquirerIdentifier = store.getStringProperty("properties", "acquirerIdentifier", null);
        terminalIdentifier = store.getStringProperty("properties", "terminalIdentifier", null);
        merchantIdentifier = store.getStringProperty("properties", "merchantIdentifier", null);
        aidTacSets = store.getApplicationData("properties", null);
        defaultForceOnline = store.getStringProperty("properties", "defaultForceOnline", null);
        forceOnlineSet = store.getPairList("properties", "forceOnlineSet", null);
        defaultRandomTargetPercentage = store.getStringProperty("properties", "defaultRandomTargetPercentage", null);
        randomTargetPercentageSet = store.getPairList("properties", "randomTargetPercentageSet", null);
        defaultMaxRandomTargetPercentage = store.getStringProperty("properties", "defaultMaxRandomTargetPercentage",
                null);
        maxRandomTargetPercentageSet = store.getPairList("properties", "maxRandomTargetPercentageSet", null);
        defaultRandomThresholdValue = store.getStringProperty("properties", "defaultRandomThresholdValue", null);
        randomThresholdValueSet = store.getPairList("properties", "randomThresholdValueSet", null);
        defaultFloorLimit = store.getStringProperty("properties", "defaultFloorLimit", null);
        floorLimitSet = store.getPairList("properties", "floorLimitSet", null);
        defaultTdol = store.getStringProperty("properties", "defaultTdol", null);
        tdolSet = store.getPairList("properties", "tdolSet", null);
        defaultDdol = store.getStringProperty("properties", "defaultDdol", null);
        ddolSet = store.getPairList("properties", "ddolSet", null);
        posModeEntryCode = store.getStringProperty("properties", "posModeEntryCode", null);
        processType = store.getStringProperty("properties", "processType", null);
        signatureCaptureSupported = store.getBooleanProperty("properties", "signatureCaptureSupported", false);
        signatureCheckRequired = store.getBooleanProperty("properties", "signatureCheckRequired", false);
        signatureCheckRequiredWhenNoCvm = store.getBooleanProperty("properties", "signatureCheckRequiredWhenNoCvm",
                false);

        // The stored default is true, whereas setNoCvmRefundsSupported("") sets false, so "never
        // configured" and "configured as empty" behave differently.
        noCvmRefundsSupported = store.getBooleanProperty("properties", "noCvmRefundsSupported", true);

        defaultTerminalRiskManagementData = store
                .getStringProperty("properties", "defaultTerminalRiskManagementData", null);
        terminalRiskManagementDataSet = store.getPairList("properties", "terminalRiskManagementDataSet", null);
        outputDebugging = store.getBooleanProperty("properties", "outputDebugging", false);
        simulateCommsFailure = store.getBooleanProperty("properties", "simulateCommsFailure", false);
        applicationLatestVersion = store.getStringProperty("properties", "applicationLatestVersion", "");
        applicationGuiLatestVersion = store.getStringProperty("properties", "applicationGuiLatestVersion", "");
        applicationUpdateUrl = store.getStringProperty("properties", "applicationUpdateUrl", "");
        pinpadName = store.getStringProperty("properties", "pinpadName", "");
        lastTmsKernelVersion = store.getStringProperty("properties", "lastTmsKernelVersion", "");
        kernelVersionOnPinpad = store.getStringProperty("properties", "kernelVersionOnPinpad", "");
        operatorPin = store.getStringProperty("properties", "operatorPin", null);
        linkedRefundsSupported = store.getBooleanProperty("properties", "linkedRefundsSupported", false);
        standaloneRefundsSupported = store.getBooleanProperty("properties", "standaloneRefundsSupported", false);
        requireCaKeysUpdate = store.getBooleanProperty("properties", "requireCaKeysUpdate", false);
        requireIccAppsUpdate = store.getBooleanProperty("properties", "requireIccAppsUpdate", false);

        receiptSourceEmail = store
                .getIntProperty("properties", "receiptSourceEmail", receiptSourceDevice);

        receiptSourceSms = store
                .getIntProperty("properties", "receiptSourceSms", receiptSourceDevice);

        fullIccRefundsSupported = store.getBooleanProperty("properties", "fullIccRefundsSupported", false);

        // These defaults, "0" and "44", are the same values setPhoneNumber("") restores.
        phoneNumberTrunkPrefix = store.getStringProperty("properties", "phoneNumberTrunkPrefix", "0");

        phoneNumberInternationalCallingCode = store.getStringProperty("properties",
                "phoneNumberInternationalCallingCode", "44");

        // The flag word is stored under "refundSignatureCheckRequired", not under the field's
        // name. saveAllSettings writes the same key.
        refundSignatureCheck.flags = store.getIntProperty("properties", "refundSignatureCheckRequired", 0);

        operatorPinRequiredForVerification = store.getBooleanProperty("properties",
                "operatorPinRequiredForVerification", true);

        operatorPinRequiredForRefunds = store.getBooleanProperty("properties",
                "operatorPinRequiredForRefunds", false);

        operatorPinForVerificationNumberOfRetries = store.getIntProperty("properties",
                "operatorPinForVerificationNumberOfRetries", 3);

        cashSupported = store.getBooleanProperty("properties", "cashSupported", false);
        chequeSupported = store.getBooleanProperty("properties", "chequeSupported", false);

        soapUsername = store.getStringProperty("properties", "soapUsername", null);
        soapPassword = store.getStringProperty("properties", "soapPassword", null);

        offlineProcessingSupported = store.getBooleanProperty("properties", "offlineProcessingSupported", false);

        contactlessEmvFloorLimit = store.getIntProperty("properties", "contactlessEmvFloorLimit", 0);

        contactlessMagstripeFloorLimit = store.getIntProperty("properties", "contactlessMagstripeFloorLimit", 0);

        magstripeFloorLimit = store.getIntProperty("properties", "magstripeFloorLimit", 0);

        emvFloorLimit = store.getIntProperty("properties", "emvFloorLimit", 0);

        offlineStoredRequestsLimit = store.getIntProperty("properties", "offlineStoredRequestsLimit", 0);

        offlineAmountLimit = store.getIntProperty("properties", "offlineAmountLimit", 0);

        // 2592000 = 30 × 86400.
        offlineStorageLimit = store.getIntProperty("properties", "offlineStorageLimit", 2592000);

        // 86400 matches the one-day default used for deferredAuthRequestPeriod.
        offlineRequestRetryPeriod = store.getIntProperty("properties", "offlineRequestRetryPeriod", 86400);

        offlineAuthsSupported = store.getBooleanProperty("properties", "offlineAuthsSupported", true);

        forcedAcceptanceSupported = store.getBooleanProperty("properties", "forcedAcceptanceSupported", false);

        // "-1" is the no-limit marker that the minor-unit getters test for.
        maximumAmount = store.getStringProperty("properties", "maximumAmount", "-1");

        minimumAmount = store.getStringProperty("properties", "minimumAmount", "-1");

        // 3 is bit 1 plus bit 2, so by default only the ICC and contactless checks report true.
        cardDataInputCapability.flags = store.getIntProperty("properties", "cardDataInputCapability", 3);

        magstripeCreditSupported = store
                .getBooleanProperty("properties", "magstripeCreditSupported", false);

        magstripeDebitSupported = store.getBooleanProperty("properties", "magstripeDebitSupported", false);

        partialApprovalsSupported = store.getBooleanProperty("properties", "partialApprovalsSupported", false);

        partialApprovalsAutoconfirmSupported = store.getBooleanProperty("properties",
                "partialApprovalsAutoconfirmSupported", false);

        merchantAccountsString = store.getStringProperty("properties", "merchantAccountsString", null);

        testReceiptSelectorAcquirerOverride = store.getStringProperty("properties",
                "testReceiptSelectorAcquirerOverride", null);

        testReceiptSelectorProviderOverride = store.getStringProperty("properties",
                "testReceiptSelectorProviderOverride", null);

        onDeviceTippingSupported = store.getBooleanProperty("properties", "onDeviceTippingSupported", false);

        endOfDayTippingSupported = store.getBooleanProperty("properties", "endOfDayTippingSupported", false);

        binRangeWhitelistSupported = store.getBooleanProperty("properties", "binRangeWhitelistSupported", false);

        terminalConfigurationString = store.getStringProperty("properties", "terminalConfigurationString", null);

        terminalCAPublicKeysString = store.getStringProperty("properties", "terminalCAPublicKeysString", null);

        pinPadConnectionTimeout = store.getIntProperty("properties", "pinPadConnectionTimeout", 300);

        // May be null when nothing is stored. getPinPadType reads its model without a null check.
        poiInformation = (PointOfInteraction) store.getObjectProperty("properties", "poiInformation");

        // Any stored object under this key is cast to the enum; a missing entry leaves null, which
        // the next line replaces.
        rkiKeyAvailable = (RKIKeyAvailableStatus) store.getObjectProperty("properties", "rkiKeyAvailable");
        if (rkiKeyAvailable == null) {
            rkiKeyAvailable = RKIKeyAvailableStatus.unknown;
        }

        // The store key is capitalised differently from the field; saveAllSettings uses the same
        // "USCommonDebitMode" key.
        usCommonDebitMode = store.getIntProperty("properties", "USCommonDebitMode", 0);

        // The default 3 is the same ICC-plus-contactless combination as cardDataInputCapability.
        refundAmountConfirmationRequired.flags = store.getIntProperty("properties",
                "refundAmountConfirmationRequired", 3);

        saleAmountConfirmationRequired.flags = store.getIntProperty("properties", "saleAmountConfirmationRequired",
                3);

        deferredAuthsSupported = store.getBooleanProperty("properties", "deferredAuthsSupported", false);

        deferredAuthRequestPeriod = store.getIntProperty("properties", "deferredAuthRequestPeriod", 86400);

        // 28800 is eight hours in seconds (8 × 3600), the same value
        // setDeferredAuthDeclineRetryPeriod uses for an empty string.
        deferredAuthDeclineRetryPeriod = store
                .getIntProperty("properties", "deferredAuthDeclineRetryPeriod", 28800);

        mobilePos = store.getBooleanProperty("properties", "mobilePos", true);

        pinPadConnectionTimeoutEnabled = store
                .getBooleanProperty("properties", "pinPadConnectionTimeoutEnabled", true);

        requestQueueRandomTimeInterval = store.getIntProperty("properties", "requestQueueRandomTimeInterval", 60);

        requestQueueMinimumTimeInterval = store.getIntProperty("properties",
                "requestQueueMinimumTimeInterval", 60);

        requestQueueMaximumTimeInterval = store.getIntProperty("properties",
                "requestQueueMaximumTimeInterval", 7200);

        // The operation and pull-interval defaults here, 10000 and 5000, are the same values their
        // setters restore for an empty string.
        operationHeadTimeout = store.getIntProperty("properties",
                "operationHeadTimeout", 10000);

        operationPostTimeout = store.getIntProperty("properties",
                "operationPostTimeout", 10000);

        transferModePullIntervalTimeout = store.getIntProperty("properties",
                "transferModePullIntervalTimeout", 5000);

        pciP2PESupported = store.getBooleanProperty("properties", "pciP2PESupported", false);

        pciP2PEConfigurationString = store.getStringProperty("properties", "pciP2PEConfigurationString", null);

        applicationIdentifier = store.getStringProperty("properties", "applicationIdentifier", "");
        connectionType = store.getStringProperty("properties", "connectionType", "");

        paymentPlatformStatusInterval = store.getIntProperty("properties", "paymentPlatformStatusInterval", 60);

        // The default 12 sets bits 4 and 8, the two bits isManualCardDataInputCapable accepts.
        manualCardDataInputCapability.flags = store.getIntProperty("properties", "manualCardDataInputCapability",
                12);

        // The key is "panKeyEntrySupported", not the field name. saveAllSettings writes the same
        // key.
        panKeyEntry.flags = store.getIntProperty("properties", "panKeyEntrySupported", 0);

        pinPadIpAddress = store.getStringProperty("properties", "pinPadIpAddress", "");

        pinPadPort = store.getIntProperty("properties", "pinPadPort", 0);

        logFileStoreCountLimit = store.getIntProperty("properties", "logFileStoreCountLimit", 90);

        autoConfirmSupported = store.getBooleanProperty("properties", "autoConfirmSupported", false);

        accountVerificationCvmRequired = store.getBooleanProperty("properties",
                "accountVerificationCvmRequired", false);

        accountVerificationSignatureCheckRequired.flags = store.getIntProperty("properties",
                "accountVerificationSignatureCheckRequired", 0);

        preAuthsSupported = store.getBooleanProperty("properties", "preAuthsSupported", false);

        // A stored string that MaintenanceConfig rejects is logged and skipped, so the fixed
        // fallback below is tried instead.
        try {
            registerMaintenanceSettings = new MaintenanceConfig(
                    store.getStringProperty("properties", "registerMaintenanceSettingsString", "EN=N"));
        } catch (ConfigurationException e) {
                Timber.w(e);
        }

        // This retry keeps the field non-null in the normal case, which saveAllSettings relies on
        // when it calls getSettings(). If both parses fail, the field stays null.
        if (registerMaintenanceSettings == null) {
            try {
                registerMaintenanceSettings = new MaintenanceConfig("EN=N");
            } catch (ConfigurationException e) {
                    Timber.w(e);
            }
        }

        configurationCurrency = store.getCurrency("properties",
                "configurationCurrency", null);

        xmlEncryptionCertificateString = store.getStringProperty("properties",
                "xmlEncryptionCertificateString", null);

        delayOnlineProcessingSupported = store.getBooleanProperty("properties",
                "delayOnlineProcessingSupported", false);

        // Ensure that the merchant accounts object has been set-up
        getMerchantAccounts();
    }

    /**
     * The two copy methods assign disjoint field sets, so their order here does not matter. Fields
     * named in neither, such as the dirty flags, pinPadApplicationVersion and the parsed terminal
     * configuration, CA keys and P2PE objects, keep their Java defaults.
     */
    private ChipDnaMobileProperties(ChipDnaMobileProperties copiedConfiguration) {

        copyLocalSettings(copiedConfiguration, this);

        copySettings(copiedConfiguration, this);
    }

    /**
     * Copies the downloaded-configuration fields from src to dest. saveAllSettings persists
     * exactly these fields, plus the cached merchantAccounts and the transaction-detail
     * references.
     */
    private static void copySettings(ChipDnaMobileProperties srcConfiguration,
                                     ChipDnaMobileProperties destConfiguration) {

        destConfiguration.serverUrl = srcConfiguration.serverUrl;
        destConfiguration.webMisUrl = srcConfiguration.webMisUrl;
        destConfiguration.webMisEmail = srcConfiguration.webMisEmail;
        destConfiguration.serverTimeout = srcConfiguration.serverTimeout;
        destConfiguration.receiptCopyToSelf = srcConfiguration.receiptCopyToSelf;
        destConfiguration.receiptHeader = srcConfiguration.receiptHeader;
        destConfiguration.receiptFooter = srcConfiguration.receiptFooter;
        // Only references are copied. Source and destination end up sharing this Vector and the
        // other tables, which works because every setter in this class installs a new Vector or
        // object rather than editing the shared one.
        destConfiguration.receiptRecipients = srcConfiguration.receiptRecipients;
        destConfiguration.receiptSourceEmail = srcConfiguration.receiptSourceEmail;
        destConfiguration.receiptSourceSms = srcConfiguration.receiptSourceSms;
        destConfiguration.countryCode = srcConfiguration.countryCode;
        destConfiguration.merchantCategoryCode = srcConfiguration.merchantCategoryCode;
        destConfiguration.merchantNameAddress = srcConfiguration.merchantNameAddress;
        destConfiguration.constraintChecks = srcConfiguration.constraintChecks;
        destConfiguration.terminalSerialNumber = srcConfiguration.terminalSerialNumber;
        destConfiguration.terminalType = srcConfiguration.terminalType;
        destConfiguration.terminalCapabilities = srcConfiguration.terminalCapabilities;
        destConfiguration.terminalAdditionalCapabilities = srcConfiguration.terminalAdditionalCapabilities;
        destConfiguration.transactionCategoryCode = srcConfiguration.transactionCategoryCode;
        destConfiguration.timeOut1 = srcConfiguration.timeOut1;
        destConfiguration.timeOut2 = srcConfiguration.timeOut2;
        destConfiguration.timeOut3 = srcConfiguration.timeOut3;
        destConfiguration.terminalLanguage = srcConfiguration.terminalLanguage;
        destConfiguration.acquirerIdentifier = srcConfiguration.acquirerIdentifier;
        destConfiguration.terminalIdentifier = srcConfiguration.terminalIdentifier;
        destConfiguration.merchantIdentifier = srcConfiguration.merchantIdentifier;
        destConfiguration.aidTacSets = srcConfiguration.aidTacSets;
        destConfiguration.defaultForceOnline = srcConfiguration.defaultForceOnline;
        destConfiguration.forceOnlineSet = srcConfiguration.forceOnlineSet;
        destConfiguration.defaultRandomTargetPercentage = srcConfiguration.defaultRandomTargetPercentage;
        destConfiguration.randomTargetPercentageSet = srcConfiguration.randomTargetPercentageSet;
        destConfiguration.defaultMaxRandomTargetPercentage = srcConfiguration.defaultMaxRandomTargetPercentage;
        destConfiguration.maxRandomTargetPercentageSet = srcConfiguration.maxRandomTargetPercentageSet;
        destConfiguration.defaultRandomThresholdValue = srcConfiguration.defaultRandomThresholdValue;
        destConfiguration.randomThresholdValueSet = srcConfiguration.randomThresholdValueSet;
        destConfiguration.defaultFloorLimit = srcConfiguration.defaultFloorLimit;
        destConfiguration.floorLimitSet = srcConfiguration.floorLimitSet;
        destConfiguration.defaultTdol = srcConfiguration.defaultTdol;
        destConfiguration.tdolSet = srcConfiguration.tdolSet;
        destConfiguration.defaultDdol = srcConfiguration.defaultDdol;
        destConfiguration.ddolSet = srcConfiguration.ddolSet;
        destConfiguration.posModeEntryCode = srcConfiguration.posModeEntryCode;
        destConfiguration.processType = srcConfiguration.processType;
        destConfiguration.signatureCaptureSupported = srcConfiguration.signatureCaptureSupported;
        destConfiguration.signatureCheckRequired = srcConfiguration.signatureCheckRequired;
        destConfiguration.signatureCheckRequiredWhenNoCvm = srcConfiguration.signatureCheckRequiredWhenNoCvm;
        destConfiguration.noCvmRefundsSupported = srcConfiguration.noCvmRefundsSupported;
        destConfiguration.defaultTerminalRiskManagementData = srcConfiguration.defaultTerminalRiskManagementData;
        destConfiguration.terminalRiskManagementDataSet = srcConfiguration.terminalRiskManagementDataSet;
        destConfiguration.outputDebugging = srcConfiguration.outputDebugging;
        destConfiguration.simulateCommsFailure = srcConfiguration.simulateCommsFailure;
        destConfiguration.applicationLatestVersion = srcConfiguration.applicationLatestVersion;
        destConfiguration.applicationGuiLatestVersion = srcConfiguration.applicationGuiLatestVersion;
        destConfiguration.applicationUpdateUrl = srcConfiguration.applicationUpdateUrl;
        destConfiguration.lastTmsKernelVersion = srcConfiguration.lastTmsKernelVersion;
        destConfiguration.kernelVersionOnPinpad = srcConfiguration.kernelVersionOnPinpad;
        destConfiguration.operatorPin = srcConfiguration.operatorPin;
        destConfiguration.linkedRefundsSupported = srcConfiguration.linkedRefundsSupported;
        destConfiguration.standaloneRefundsSupported = srcConfiguration.standaloneRefundsSupported;
        destConfiguration.requireCaKeysUpdate = srcConfiguration.requireCaKeysUpdate;
        destConfiguration.requireIccAppsUpdate = srcConfiguration.requireIccAppsUpdate;
        destConfiguration.fullIccRefundsSupported = srcConfiguration.fullIccRefundsSupported;
        // The three transaction-detail references travel with the configuration, although
        // saveAllSettings does not persist them; their own setters write them to the store.
        destConfiguration.lastTransactionDetails = srcConfiguration.lastTransactionDetails;
        destConfiguration.cachedTransactionDetails = srcConfiguration.cachedTransactionDetails;
        destConfiguration.lastRefundDetails = srcConfiguration.lastRefundDetails;
        destConfiguration.phoneNumberTrunkPrefix = srcConfiguration.phoneNumberTrunkPrefix;
        destConfiguration.phoneNumberInternationalCallingCode = srcConfiguration.phoneNumberInternationalCallingCode;
        // CardDataCapability objects are shared too. Their setters replace the object, so a copy's
        // change reaches the master only through the next copySettings.
        destConfiguration.refundSignatureCheck = srcConfiguration.refundSignatureCheck;
        destConfiguration.operatorPinRequiredForVerification = srcConfiguration.operatorPinRequiredForVerification;
        destConfiguration.operatorPinRequiredForRefunds = srcConfiguration.operatorPinRequiredForRefunds;
        destConfiguration.operatorPinForVerificationNumberOfRetries = srcConfiguration.operatorPinForVerificationNumberOfRetries;
        destConfiguration.cashSupported = srcConfiguration.cashSupported;
        destConfiguration.chequeSupported = srcConfiguration.chequeSupported;
        destConfiguration.soapUsername = srcConfiguration.soapUsername;
        destConfiguration.soapPassword = srcConfiguration.soapPassword;
        destConfiguration.offlineProcessingSupported = srcConfiguration.offlineProcessingSupported;
        destConfiguration.contactlessEmvFloorLimit = srcConfiguration.contactlessEmvFloorLimit;
        destConfiguration.contactlessMagstripeFloorLimit = srcConfiguration.contactlessMagstripeFloorLimit;
        destConfiguration.magstripeFloorLimit = srcConfiguration.magstripeFloorLimit;
        destConfiguration.emvFloorLimit = srcConfiguration.emvFloorLimit;
        destConfiguration.offlineStoredRequestsLimit = srcConfiguration.offlineStoredRequestsLimit;
        destConfiguration.offlineAmountLimit = srcConfiguration.offlineAmountLimit;
        destConfiguration.offlineStorageLimit = srcConfiguration.offlineStorageLimit;
        destConfiguration.offlineRequestRetryPeriod = srcConfiguration.offlineRequestRetryPeriod;
        destConfiguration.offlineAuthsSupported = srcConfiguration.offlineAuthsSupported;
        destConfiguration.forcedAcceptanceSupported = srcConfiguration.forcedAcceptanceSupported;
        destConfiguration.maximumAmount = srcConfiguration.maximumAmount;
        destConfiguration.minimumAmount = srcConfiguration.minimumAmount;
        destConfiguration.cardDataInputCapability = srcConfiguration.cardDataInputCapability;
        destConfiguration.magstripeCreditSupported = srcConfiguration.magstripeCreditSupported;
        destConfiguration.magstripeDebitSupported = srcConfiguration.magstripeDebitSupported;
        destConfiguration.partialApprovalsSupported = srcConfiguration.partialApprovalsSupported;
        destConfiguration.partialApprovalsAutoconfirmSupported = srcConfiguration.partialApprovalsAutoconfirmSupported;
        // The parsed accounts are copied with their string, so a copy can answer account lookups
        // without parsing again.
        destConfiguration.merchantAccounts = srcConfiguration.merchantAccounts;
        destConfiguration.merchantAccountsString = srcConfiguration.merchantAccountsString;
        destConfiguration.testReceiptSelectorAcquirerOverride = srcConfiguration.testReceiptSelectorAcquirerOverride;
        destConfiguration.testReceiptSelectorProviderOverride = srcConfiguration.testReceiptSelectorProviderOverride;
        destConfiguration.onDeviceTippingSupported = srcConfiguration.onDeviceTippingSupported;
        destConfiguration.endOfDayTippingSupported = srcConfiguration.endOfDayTippingSupported;
        destConfiguration.binRangeWhitelistSupported = srcConfiguration.binRangeWhitelistSupported;
        destConfiguration.terminalConfigurationString = srcConfiguration.terminalConfigurationString;
        destConfiguration.terminalCAPublicKeysString = srcConfiguration.terminalCAPublicKeysString;
        destConfiguration.pinPadConnectionTimeout = srcConfiguration.pinPadConnectionTimeout;
        destConfiguration.poiInformation = srcConfiguration.poiInformation;
        destConfiguration.rkiKeyAvailable = srcConfiguration.rkiKeyAvailable;
        destConfiguration.usCommonDebitMode = srcConfiguration.usCommonDebitMode;
        destConfiguration.refundAmountConfirmationRequired = srcConfiguration.refundAmountConfirmationRequired;
        destConfiguration.saleAmountConfirmationRequired = srcConfiguration.saleAmountConfirmationRequired;

        destConfiguration.deferredAuthsSupported = srcConfiguration.deferredAuthsSupported;
        destConfiguration.deferredAuthRequestPeriod = srcConfiguration.deferredAuthRequestPeriod;
        destConfiguration.deferredAuthDeclineRetryPeriod = srcConfiguration.deferredAuthDeclineRetryPeriod;

        destConfiguration.mobilePos = srcConfiguration.mobilePos;

        destConfiguration.pinPadConnectionTimeoutEnabled = srcConfiguration.pinPadConnectionTimeoutEnabled;

        destConfiguration.requestQueueRandomTimeInterval = srcConfiguration.requestQueueRandomTimeInterval;
        destConfiguration.requestQueueMinimumTimeInterval = srcConfiguration.requestQueueMinimumTimeInterval;
        destConfiguration.requestQueueMaximumTimeInterval = srcConfiguration.requestQueueMaximumTimeInterval;

        destConfiguration.operationHeadTimeout = srcConfiguration.operationHeadTimeout;
        destConfiguration.operationPostTimeout = srcConfiguration.operationPostTimeout;
        destConfiguration.transferModePullIntervalTimeout = srcConfiguration.transferModePullIntervalTimeout;

        destConfiguration.pciP2PESupported = srcConfiguration.pciP2PESupported;
        destConfiguration.pciP2PEConfigurationString = srcConfiguration.pciP2PEConfigurationString;

        destConfiguration.paymentPlatformStatusInterval = srcConfiguration.paymentPlatformStatusInterval;

        // Shared reference; setRegisterMaintenanceSettings replaces it with a new object instead
        // of changing it.
        destConfiguration.registerMaintenanceSettings = srcConfiguration.registerMaintenanceSettings;

        destConfiguration.manualCardDataInputCapability = srcConfiguration.manualCardDataInputCapability;

        destConfiguration.panKeyEntry = srcConfiguration.panKeyEntry;

        destConfiguration.logFileStoreCountLimit = srcConfiguration.logFileStoreCountLimit;

        destConfiguration.autoConfirmSupported = srcConfiguration.autoConfirmSupported;

        destConfiguration.configurationCurrency = srcConfiguration.configurationCurrency;

        destConfiguration.accountVerificationCvmRequired = srcConfiguration.accountVerificationCvmRequired;

        destConfiguration.accountVerificationSignatureCheckRequired = srcConfiguration.accountVerificationSignatureCheckRequired;

        destConfiguration.preAuthsSupported = srcConfiguration.preAuthsSupported;

        destConfiguration.xmlEncryptionCertificateString = srcConfiguration.xmlEncryptionCertificateString;

        destConfiguration.delayOnlineProcessingSupported = srcConfiguration.delayOnlineProcessingSupported;
    }

    /**
     * Copies the locally owned connection and credential fields, the same set that saveSettings
     * persists.
     */
    private static void copyLocalSettings(ChipDnaMobileProperties srcConfiguration,
                                          ChipDnaMobileProperties destConfiguration) {

        destConfiguration.liveMode = srcConfiguration.liveMode;
        destConfiguration.redirectToDev = srcConfiguration.redirectToDev;
        destConfiguration.cardEaseTerminalId = srcConfiguration.cardEaseTerminalId;
        destConfiguration.transactionKey = srcConfiguration.transactionKey;
        destConfiguration.apiKey = srcConfiguration.apiKey;
        destConfiguration.posGuid = srcConfiguration.posGuid;
        destConfiguration.registrationUrl = srcConfiguration.registrationUrl;
        destConfiguration.webMISUsername = srcConfiguration.webMISUsername;
        destConfiguration.webMISPassword = srcConfiguration.webMISPassword;
        destConfiguration.currency = srcConfiguration.currency;
        destConfiguration.pinpadName = srcConfiguration.pinpadName;
        destConfiguration.applicationIdentifier = srcConfiguration.applicationIdentifier;
        destConfiguration.connectionType = srcConfiguration.connectionType;
        destConfiguration.pinPadIpAddress = srcConfiguration.pinPadIpAddress;
        destConfiguration.pinPadPort = srcConfiguration.pinPadPort;
    }

    /**
     * Copies this copy's local fields into the master and records a pending full update in
     * SessionConfig if needed. It drops the SOAP history after credential changes and writes the
     * local fields to the store in one store transaction. It requires initialise() to have run,
     * because instance is the target.
     */
    void saveSettings() throws ChipDnaMobileException {

        final ChipDnaMobileProperties settings = instance;

        // After this step, later getInstance() copies see the new local values even before the
        // store write below completes.
        copyLocalSettings(this, settings);

        // Works on a SessionConfig copy and saves it, so the full-update mark is persisted, not
        // just set in memory.
        SessionConfig sessionConfig = SessionConfig.copyInstance();

        // Clearing the flag here stops a second save of this copy from marking another full update
        // for the same change.
        if (localDirty) {
            sessionConfig.markFullConfigUpdateRequired();
            localDirty = false;
        }

        sessionConfig.save();

        // Changed credentials or mode make any held transaction history stale, so it is disposed.
        if (serverDirty) {
            SOAPTransactionHistory.dispose();
        }

        final PropertyStore store = PropertyStore.getInstance();

        // The writes sit between beginTransaction, setTransactionSuccessful and endTransaction, in
        // that order.
        store.beginTransaction();
        store.setBooleanProperty("properties", "liveMode", liveMode);
        store.setBooleanProperty("properties", "redirectToDev", redirectToDev);
        store.setStringProperty("properties", "cardEaseTerminalId", cardEaseTerminalId);
        store.setStringProperty("properties", "transactionKey", transactionKey);
        store.setStringProperty("properties", "apiKey", apiKey);
        store.setStringProperty("properties", "posGuid", posGuid);
        store.setStringProperty("properties", "registrationUrl", registrationUrl);
        store.setStringProperty("properties", "webMISUsername", webMISUsername);
        store.setStringProperty("properties", "webMISPassword", webMISPassword);
        store.setCurrency("properties", "currency", currency);
        store.setStringProperty("properties", "pinpadName", pinpadName);
        store.setStringProperty("properties", "applicationIdentifier", applicationIdentifier);
        store.setStringProperty("properties", "connectionType", connectionType);
        store.setStringProperty("properties", "pinPadIpAddress", pinPadIpAddress);
        store.setIntProperty("properties", "pinPadPort", pinPadPort);

        store.setTransactionSuccessful();
        store.endTransaction();
    }

    /**
     * Same sequence as saveSettings, but for the downloaded-configuration fields. When exists is
     * true it then also runs saveSettings, so one call persists both field sets.
     */
    void saveAllSettings(boolean exists) throws ChipDnaMobileException {

        final ChipDnaMobileProperties settings = instance;

        // Pushes this copy's downloaded fields into the master first, so other callers' copies
        // pick them up.
        copySettings(this, settings);

        SessionConfig sessionConfig = SessionConfig.copyInstance();

        if (localDirty) {
            sessionConfig.markFullConfigUpdateRequired();
            localDirty = false;
        }

        sessionConfig.save();

        if (serverDirty) {
            SOAPTransactionHistory.dispose();
        }

        final PropertyStore store = PropertyStore.getInstance();

        store.beginTransaction();
        store.setStringProperty("properties", "serverUrl", serverUrl);
        store.setStringProperty("properties", "webMisUrl", webMisUrl);
        store.setStringProperty("properties", "webMisEmail", webMisEmail);
        store.setIntProperty("properties", "serverTimeout", serverTimeout);
        store.setBooleanProperty("properties", "receiptCopyToSelf", receiptCopyToSelf);
        store.setStringProperty("properties", "receiptHeader", receiptHeader);
        store.setStringProperty("properties", "receiptFooter", receiptFooter);
        // Recipients and the application table have dedicated writers, matching the dedicated
        // readers in the constructor.
        store.setReceiptCopyToEmailAddresses("properties", receiptRecipients);
        store.setStringProperty("properties", "countryCode", countryCode);
        store.setStringProperty("properties", "merchantCategoryCode", merchantCategoryCode);
        store.setStringProperty("properties", "merchantNameAddress", merchantNameAddress);
        store.setStringProperty("properties", "constraintChecks", constraintChecks);
        store.setStringProperty("properties", "terminalSerialNumber", terminalSerialNumber);
        store.setStringProperty("properties", "terminalType", terminalType);
        store.setStringProperty("properties", "terminalCapabilities", terminalCapabilities);
        store.setStringProperty("properties", "terminalAdditionalCapabilities", terminalAdditionalCapabilities);
        store.setStringProperty("properties", "transactionCategoryCode", transactionCategoryCode);
        store.setStringProperty("properties", "timeOut1", timeOut1);
        store.setStringProperty("properties", "timeOut2", timeOut2);
        store.setStringProperty("properties", "timeOut3", timeOut3);
        store.setStringProperty("properties", "terminalLanguage", terminalLanguage);
        store.setStringProperty("properties", "acquirerIdentifier", acquirerIdentifier);
        store.setStringProperty("properties", "terminalIdentifier", terminalIdentifier);
        store.setStringProperty("properties", "merchantIdentifier", merchantIdentifier);
        store.setApplicationData("properties", aidTacSets);
        store.setStringProperty("properties", "defaultForceOnline", defaultForceOnline);
        store.setPairList("properties", "forceOnlineSet", forceOnlineSet);
        store.setStringProperty("properties", "defaultRandomTargetPercentage", defaultRandomTargetPercentage);
        store.setPairList("properties", "randomTargetPercentageSet", randomTargetPercentageSet);
        store.setStringProperty("properties", "defaultMaxRandomTargetPercentage", defaultMaxRandomTargetPercentage);
        store.setPairList("properties", "maxRandomTargetPercentageSet", maxRandomTargetPercentageSet);
        store.setStringProperty("properties", "defaultRandomThresholdValue", defaultRandomThresholdValue);
        store.setPairList("properties", "randomThresholdValueSet", randomThresholdValueSet);
        store.setStringProperty("properties", "defaultFloorLimit", defaultFloorLimit);
        store.setPairList("properties", "floorLimitSet", floorLimitSet);
        store.setStringProperty("properties", "defaultTdol", defaultTdol);
        store.setPairList("properties", "tdolSet", tdolSet);
        store.setStringProperty("properties", "defaultDdol", defaultDdol);
        store.setPairList("properties", "ddolSet", ddolSet);
        store.setStringProperty("properties", "posModeEntryCode", posModeEntryCode);
        store.setStringProperty("properties", "processType", processType);
        store.setBooleanProperty("properties", "signatureCaptureSupported", signatureCaptureSupported);
        store.setBooleanProperty("properties", "signatureCheckRequired", signatureCheckRequired);
        store.setBooleanProperty("properties", "signatureCheckRequiredWhenNoCvm", signatureCheckRequiredWhenNoCvm);
        store.setBooleanProperty("properties", "noCvmRefundsSupported", noCvmRefundsSupported);
        store.setStringProperty("properties", "defaultTerminalRiskManagementData", defaultTerminalRiskManagementData);
        store.setPairList("properties", "terminalRiskManagementDataSet", terminalRiskManagementDataSet);
        store.setBooleanProperty("properties", "outputDebugging", outputDebugging);
        store.setBooleanProperty("properties", "simulateCommsFailure", simulateCommsFailure);
        store.setStringProperty("properties", "applicationLatestVersion", applicationLatestVersion);
        store.setStringProperty("properties", "applicationGuiLatestVersion", applicationGuiLatestVersion);
        store.setStringProperty("properties", "applicationUpdateUrl", applicationUpdateUrl);

        store.setStringProperty("properties", "lastTmsKernelVersion", lastTmsKernelVersion);
        store.setStringProperty("properties", "kernelVersionOnPinpad", kernelVersionOnPinpad);
        store.setStringProperty("properties", "operatorPin", operatorPin);
        store.setBooleanProperty("properties", "linkedRefundsSupported", linkedRefundsSupported);
        store.setBooleanProperty("properties", "standaloneRefundsSupported", standaloneRefundsSupported);
        store.setBooleanProperty("properties", "requireCaKeysUpdate", requireCaKeysUpdate);
        store.setBooleanProperty("properties", "requireIccAppsUpdate", requireIccAppsUpdate);

        store.setIntProperty("properties", "receiptSourceEmail", receiptSourceEmail);

        store.setIntProperty("properties", "receiptSourceSms", receiptSourceSms);

        store.setBooleanProperty("properties", "fullIccRefundsSupported", fullIccRefundsSupported);

        store.setStringProperty("properties", "phoneNumberTrunkPrefix", phoneNumberTrunkPrefix);
        store.setStringProperty("properties", "phoneNumberInternationalCallingCode",
                phoneNumberInternationalCallingCode);

        // CardDataCapability and PanKeyEntry values are persisted as their int flags and rebuilt
        // by the constructor into its own objects.
        store.setIntProperty("properties", "refundSignatureCheckRequired", refundSignatureCheck.flags);

        store.setBooleanProperty("properties", "operatorPinRequiredForVerification",
                operatorPinRequiredForVerification);
        store.setBooleanProperty("properties", "operatorPinRequiredForRefunds",
                operatorPinRequiredForRefunds);
        store.setIntProperty("properties", "operatorPinForVerificationNumberOfRetries",
                operatorPinForVerificationNumberOfRetries);

        store.setBooleanProperty("properties", "cashSupported", cashSupported);
        store.setBooleanProperty("properties", "chequeSupported", chequeSupported);

        store.setStringProperty("properties", "soapUsername", soapUsername);
        store.setStringProperty("properties", "soapPassword", soapPassword);

        store.setBooleanProperty("properties", "offlineProcessingSupported", offlineProcessingSupported);

        store.setIntProperty("properties", "contactlessEmvFloorLimit", contactlessEmvFloorLimit);

        store.setIntProperty("properties", "contactlessMagstripeFloorLimit", contactlessMagstripeFloorLimit);

        store.setIntProperty("properties", "magstripeFloorLimit", magstripeFloorLimit);

        store.setIntProperty("properties", "emvFloorLimit", emvFloorLimit);

        store.setIntProperty("properties", "offlineStoredRequestsLimit", offlineStoredRequestsLimit);

        store.setIntProperty("properties", "offlineAmountLimit", offlineAmountLimit);

        store.setIntProperty("properties", "offlineStorageLimit", offlineStorageLimit);

        store.setIntProperty("properties", "offlineRequestRetryPeriod", offlineRequestRetryPeriod);

        store.setBooleanProperty("properties", "offlineAuthsSupported", offlineAuthsSupported);

        store.setBooleanProperty("properties", "forcedAcceptanceSupported", forcedAcceptanceSupported);

        store.setStringProperty("properties", "maximumAmount", maximumAmount);

        store.setStringProperty("properties", "minimumAmount", minimumAmount);

        store.setIntProperty("properties", "cardDataInputCapability", cardDataInputCapability.flags);

        store.setBooleanProperty("properties", "magstripeCreditSupported", magstripeCreditSupported);

        store.setBooleanProperty("properties", "magstripeDebitSupported", magstripeDebitSupported);

        store.setBooleanProperty("properties", "partialApprovalsSupported", partialApprovalsSupported);

        store.setBooleanProperty("properties", "partialApprovalsAutoconfirmSupported",
                partialApprovalsAutoconfirmSupported);

        store.setStringProperty("properties", "merchantAccountsString", merchantAccountsString);

        store.setStringProperty("properties", "testReceiptSelectorAcquirerOverride",
                testReceiptSelectorAcquirerOverride);

        store.setStringProperty("properties", "testReceiptSelectorProviderOverride",
                testReceiptSelectorProviderOverride);

        store.setBooleanProperty("properties", "endOfDayTippingSupported", endOfDayTippingSupported);

        store.setBooleanProperty("properties", "onDeviceTippingSupported", onDeviceTippingSupported);

        store.setBooleanProperty("properties", "binRangeWhitelistSupported", binRangeWhitelistSupported);

        store.setStringProperty("properties", "terminalConfigurationString", terminalConfigurationString);

        store.setStringProperty("properties", "terminalCAPublicKeysString", terminalCAPublicKeysString);

        store.setIntProperty("properties", "pinPadConnectionTimeout", pinPadConnectionTimeout);

        // poiInformation and rkiKeyAvailable are stored as objects, matching the getObjectProperty
        // casts in the constructor.
        store.setObjectProperty("properties", "poiInformation", poiInformation);

        store.setObjectProperty("properties", "rkiKeyAvailable", rkiKeyAvailable);

        store.setIntProperty("properties", "USCommonDebitMode", usCommonDebitMode);

        store.setIntProperty("properties", "refundAmountConfirmationRequired", refundAmountConfirmationRequired.flags);

        store.setIntProperty("properties", "saleAmountConfirmationRequired", saleAmountConfirmationRequired.flags);

        store.setBooleanProperty("properties", "deferredAuthsSupported", deferredAuthsSupported);

        store.setIntProperty("properties", "deferredAuthRequestPeriod", deferredAuthRequestPeriod);

        store.setIntProperty("properties", "deferredAuthDeclineRetryPeriod", deferredAuthDeclineRetryPeriod);

        store.setBooleanProperty("properties", "mobilePos", mobilePos);

        store.setBooleanProperty("properties", "pinPadConnectionTimeoutEnabled", pinPadConnectionTimeoutEnabled);

        store.setIntProperty("properties", "requestQueueRandomTimeInterval", requestQueueRandomTimeInterval);
        store.setIntProperty("properties", "requestQueueMinimumTimeInterval", requestQueueMinimumTimeInterval);
        store.setIntProperty("properties", "requestQueueMaximumTimeInterval", requestQueueMaximumTimeInterval);

        store.setIntProperty("properties", "operationHeadTimeout", operationHeadTimeout);
        store.setIntProperty("properties", "operationPostTimeout", operationPostTimeout);
        store.setIntProperty("properties", "transferModePullIntervalTimeout", transferModePullIntervalTimeout);

        store.setBooleanProperty("properties", "pciP2PESupported", pciP2PESupported);
        store.setStringProperty("properties", "pciP2PEConfigurationString", pciP2PEConfigurationString);

        store.setIntProperty("properties", "paymentPlatformStatusInterval", paymentPlatformStatusInterval);

        // Depends on registerMaintenanceSettings being non-null, which the constructor's fallback
        // arranges in the normal case.
        store.setStringProperty("properties", "registerMaintenanceSettingsString", registerMaintenanceSettings.getSettings());

        store.setIntProperty("properties", "manualCardDataInputCapability", manualCardDataInputCapability.flags);

        store.setIntProperty("properties", "panKeyEntrySupported", panKeyEntry.flags);

        store.setIntProperty("properties", "logFileStoreCountLimit", logFileStoreCountLimit);

        store.setBooleanProperty("properties", "autoConfirmSupported", autoConfirmSupported);

        store.setCurrency("properties", "configurationCurrency", configurationCurrency);

        store.setBooleanProperty("properties", "accountVerificationCvmRequired", accountVerificationCvmRequired);

        store.setIntProperty("properties", "accountVerificationSignatureCheckRequired", accountVerificationSignatureCheckRequired.flags);

        store.setBooleanProperty("properties", "preAuthsSupported", preAuthsSupported);

        store.setStringProperty("properties", "xmlEncryptionCertificateString", xmlEncryptionCertificateString);

        store.setBooleanProperty("properties", "delayOnlineProcessingSupported", delayOnlineProcessingSupported);

        store.setTransactionSuccessful();
        store.endTransaction();

        // The nested saveSettings runs its own SessionConfig save and store transaction, with
        // localDirty already cleared above.
        if (exists) {
            saveSettings();
        }
    }

    /**
     * Answers from a fresh SessionConfig copy: the result is that copy's
     * application-update-required flag.
     */
    boolean isLocalPinPadActive() {

        final SessionConfig source = SessionConfig.copyInstance();

        return source.isApplicationUpdateRequired();
    }

    /**
     * Answers from a fresh SessionConfig copy: the result is that copy's terminal-state flag.
     */
    boolean isRemoteSessionActive() {

        final SessionConfig source = SessionConfig.copyInstance();

        return source.isTerminalState();
    }

    /**
     * Lazy load. The store is read only while the field is null, so a null stored value means the
     * store is queried again on every call.
     */
    TransactionDetails getLastTransactionDetails() {
        if (lastTransactionDetails == null) {
            lastTransactionDetails = (TransactionDetails) PropertyStore.getInstance().getObjectProperty(
                    "transaction_details", "last_transaction_details");
        }
        return lastTransactionDetails;
    }

    /**
     * Writes memory and store together, so the value outlives this copy. Passing null also removes
     * the cached value.
     */
    void setLastTransactionDetails(TransactionDetails lastTransactionDetails) throws ChipDnaMobileException {

        this.lastTransactionDetails = lastTransactionDetails;

        PropertyStore.getInstance().setObjectProperty("transaction_details", "last_transaction_details",
                lastTransactionDetails);
    }

    /**
     * Same lazy pattern as getLastTransactionDetails, under the "last_refund_details" key.
     */
    TransactionDetails getLastRefundDetails() {
        if (lastRefundDetails == null) {
            lastRefundDetails = (TransactionDetails) PropertyStore.getInstance().getObjectProperty("transaction_details",
                    "last_refund_details");
        }
        return lastRefundDetails;
    }

    void setLastRefundDetails(TransactionDetails lastRefundDetails) throws ChipDnaMobileException {

        this.lastRefundDetails = lastRefundDetails;

        PropertyStore.getInstance().setObjectProperty("transaction_details", "last_refund_details",
                lastRefundDetails);
    }

    /**
     * Memory only: nothing loads this from the store, and its setter does not persist it.
     */
    TransactionDetails getCachedTransactionDetails() {

        return cachedTransactionDetails;
    }

    void setCachedTransactionDetails(TransactionDetails cachedTransactionDetails) {

        this.cachedTransactionDetails = cachedTransactionDetails;
    }

    void setApplicationIdentifier(String applicationIdentifier) {

        this.applicationIdentifier = applicationIdentifier;
    }

    String getApplicationIdentifier() {

        return this.applicationIdentifier;
    }

    static String getVersion() {
        return version;
    }

    boolean isLiveMode() {
        return liveMode;
    }

    /**
     * Only a real change raises both dirty flags and turns tracing on. Setting the same value
     * again leaves the flags as they were.
     */
    void setLiveMode(boolean liveMode) {
        if (this.liveMode != liveMode) {
            localDirty = true;
            ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;
            serverDirty = true;
        }
        this.liveMode = liveMode;
    }

    boolean isRedirectToDev() {
        return redirectToDev;
    }

    /**
     * A change raises the same flags as setLiveMode. Turning redirect on also forces liveMode
     * false, even when redirect was already on, and that forced change raises no flag of its own.
     */
    void setRedirectToDev(boolean redirectToDev) {
        if (this.redirectToDev != redirectToDev) {
            localDirty = true;
            ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;
            serverDirty = true;
        }
        if (redirectToDev) {
            this.liveMode = false;
        }
        this.redirectToDev = redirectToDev;
    }

    /**
     * Looks up the per-key value in three stages: exact key, then first entry whose key starts
     * with the first ten characters of terminalId, then the default. For example, with entry
     * "1234567890AB,FF00", the lookup "1234567890CD" misses exactly but matches by prefix and
     * returns "FF00".
     */
    String getTerminalRiskManagementData(String terminalId) {
        String result = null;
        if (terminalRiskManagementDataSet != null) {
            int setSize = terminalRiskManagementDataSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = terminalRiskManagementDataSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }
            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = terminalRiskManagementDataSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultTerminalRiskManagementData;
        }
        return result;
    }

    /**
     * Parses "default|key,value|key,value". For example,
     * "00FF|1234567890AB,0F0F|1234567890CD,F0F0" gives default "00FF" and two entries. With no
     * bar, the whole string is only the default and the table is left empty.
     */
    void setTerminalRiskManagementData(String setting) throws ConfigurationException {
        int startIndex, bar, comma;
        String key, value;

        startIndex = 0;
        bar = setting.indexOf('|');

        // The table is replaced before any value is checked. A ConfigurationException part way
        // leaves the new, partly filled table in place, and the old default if the default itself
        // failed.
        terminalRiskManagementDataSet = new Vector<>();
        if (bar == -1) {
            validateTerminalRiskManagementData(setting);
            defaultTerminalRiskManagementData = setting;
        } else {
            value = setting.substring(0, bar);
            validateTerminalRiskManagementData(value);
            defaultTerminalRiskManagementData = value;
            startIndex = bar + 1;
            bar = setting.indexOf('|', startIndex);

            while (bar != -1) {
                key = setting.substring(startIndex, bar);
                comma = key.indexOf(',');
                // The key is the text before the first comma and the value is everything after it,
                // so a value may itself contain commas.
                value = key.substring(comma + 1);
                key = key.substring(0, comma);
                validateTerminalRiskManagementData(value);
                terminalRiskManagementDataSet.addElement(new KeyValueEntry(key, value));
                startIndex = bar + 1;
                bar = setting.indexOf('|', startIndex);
            }
            // Picks up the entry after the last bar. A trailing bar leaves startIndex at the end
            // and adds nothing.
            if (startIndex < setting.length()) {
                key = setting.substring(startIndex);
                comma = key.indexOf(',');
                value = key.substring(comma + 1);
                key = key.substring(0, comma);
                validateTerminalRiskManagementData(value);
                terminalRiskManagementDataSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    /**
     * Values are limited to 16 characters, and ChipDnaMobileUtils.isHexString must accept them.
     */
    private void validateTerminalRiskManagementData(String setting) throws ConfigurationException {
        if (setting.length() > 16) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalRiskManagementDataFormatError);
        }

        if (!ChipDnaMobileUtils.isHexString(setting)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalRiskManagementDataFormatError);
        }
    }

    String getCountryCode() {
        return countryCode;
    }

    /**
     * Requires exactly three digits, for example "826". Anything else leaves the stored code
     * unchanged.
     */
    void setCountryCode(String countryCode) throws ConfigurationException {
        if (countryCode.length() != 3) {
            throw new ConfigurationException(ConfigurationErrorCode.CountryCodeFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(countryCode)) {
            throw new ConfigurationException(ConfigurationErrorCode.CountryCodeFormatError);
        }
        this.countryCode = countryCode;
    }

    Currency getCurrency() {
        return currency;
    }

    /**
     * Returns null when no merchant accounts are configured or they fail to parse. Otherwise it
     * returns the accounts' currency lists grouped by payment method.
     */
    HashMap<PaymentMethod, ArrayList<Currency>> getPaymentMethodCurrencies() {

        MerchantAccountList merchantAccounts = getMerchantAccounts();

        if (merchantAccounts == null) {
            return null;
        }

        return merchantAccounts.getCurrenciesByMethod();
    }

    /**
     * Accepts a currency only if its character code appears in the card, cash or cheque list. The
     * stored value is the matching Currency from that list, not the argument. A null argument,
     * missing accounts or no match all end in CurrencyNotFound.
     */
    void setCurrency(Currency currency) throws ConfigurationException {

        final HashMap<PaymentMethod, ArrayList<Currency>> currencies = getPaymentMethodCurrencies();

        if (currency != null
            && currencies != null) {

            Currency retCurrency;

            // Searches the card list first, then cash, then cheque, and stops at the first list
            // that has the code.
            retCurrency = ChipDnaMobileUtils.findCurrencyByCode(currency.getCharCode(), currencies.get(PaymentMethod.Card));
            if (retCurrency == null) {
                retCurrency = ChipDnaMobileUtils.findCurrencyByCode(currency.getCharCode(), currencies.get(PaymentMethod.Cash));
            }
            if (retCurrency == null) {
                retCurrency = ChipDnaMobileUtils.findCurrencyByCode(currency.getCharCode(), currencies.get(PaymentMethod.Cheque));
            }
            if (retCurrency != null) {
                this.currency = retCurrency;
                return;
            }
        }

        throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
    }

    /**
     * Picks a currency automatically only when each payment method in use has exactly one currency
     * and they agree. For example, card [GBP] with cash supported and cash [GBP, EUR] gives false.
     * Card [GBP, EUR] with cash [EUR] and no cheque gives EUR and true.
     */
    boolean selectSingleCurrency() throws ConfigurationException {

        final HashMap<PaymentMethod, ArrayList<Currency>> currencies = getPaymentMethodCurrencies();

        Currency retCurrency;

        // Null here means the card method has none or several currencies; the cash and cheque
        // steps may still supply one.
        retCurrency = this.findSingleCurrency(currencies, PaymentMethod.Card);

        if (this.cashSupported) {
            Currency cashCurrency;
            cashCurrency = this.findSingleCurrency(currencies, PaymentMethod.Cash);
            // If card has one currency but cash has none or several, cashCurrency is null and the
            // currencies are treated as not matching.
            if ((retCurrency != null)
                &&
                (cashCurrency == null
                 || !retCurrency.getCharCode().equalsIgnoreCase(cashCurrency.getCharCode()))) {
                return false; // Currencies do not match
            }
            // No single card currency so far, so the single cash currency, if there is one,
            // becomes the candidate for the cheque step to confirm.
            if (retCurrency == null) {
                retCurrency = cashCurrency;
            }
        }

        if (this.chequeSupported) {
            Currency chequeCurrency;
            chequeCurrency = this.findSingleCurrency(currencies, PaymentMethod.Cheque);
            if ((retCurrency != null)
                &&
                (chequeCurrency == null
                 || !retCurrency.getCharCode().equalsIgnoreCase(chequeCurrency.getCharCode()))) {
                return false; // Currencies do not match
            }
            if (retCurrency == null) {
                retCurrency = chequeCurrency;
            }
        }

        // False with currency unchanged when no method produced a single currency.
        if (retCurrency != null) {
            this.currency = retCurrency;
            return true;  // currencies match for all payment methods
        }

        return false;
    }

    /**
     * Returns the method's only currency, or null when the map, the method's list or a one-element
     * list is missing.
     */
    private Currency findSingleCurrency(HashMap<PaymentMethod, ArrayList<Currency>> currencies,
                                        PaymentMethod paymentMethod) {

        if (currencies != null
            && currencies.get(paymentMethod) != null
            && currencies.get(paymentMethod).size() == 1) {
            // One currency available
            return currencies.get(paymentMethod).get(0);
        }

        return null;
    }

    /**
     * Parses "numeric,alpha,exponent,symbol": three digits, three uppercase letters, one digit,
     * then a non-empty symbol. For example, "978,EUR,2,€" builds Currency("978", "€", "EUR", 2).
     */
    void setConfigurationCurrency(String configurationCurrency)  throws ConfigurationException {

        String cc;
        String alphacc;
        String e;
        String cs;
        int firstcomma;
        int secondcomma;
        int thirdcomma;

        try {
            firstcomma = configurationCurrency.indexOf(',');
            // A missing comma makes indexOf return -1, so substring throws
            // IndexOutOfBoundsException, which the catch below turns into CurrencyFormatError.
            cc = configurationCurrency.substring(0, firstcomma);
            if (cc.length() != 3) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }
            if (!ChipDnaMobileUtils.isDigits(cc)) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }
            secondcomma = configurationCurrency.indexOf(',', firstcomma + 1);
            alphacc = configurationCurrency.substring(firstcomma + 1, secondcomma);
            if (alphacc.length() != 3) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }
            for (int i = 0; i < 3; i++) {
                char ch = alphacc.charAt(i);
                if (ch < 'A' || ch > 'Z') {
                    throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
                }
            }
            thirdcomma = configurationCurrency.indexOf(',', secondcomma + 1);
            e = configurationCurrency.substring(secondcomma + 1, thirdcomma);
            if (e.length() != 1) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }
            if (!ChipDnaMobileUtils.isDigits(e)) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }
            // The symbol is everything after the third comma, so it may contain further commas.
            cs = configurationCurrency.substring(thirdcomma + 1);
            if (cs.length() == 0) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }

            // Argument order is numeric code, symbol, alphabetic code, exponent. The field changes
            // only when every part has passed its check.
            this.configurationCurrency = new Currency(cc, cs, alphacc, Integer.parseInt(e));
        } catch (IndexOutOfBoundsException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
        } catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
        }
    }

    Currency getConfigurationCurrency() {
        return configurationCurrency;
    }

    String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    /**
     * Requires exactly four digits, for example "5999".
     */
    void setMerchantCategoryCode(String merchantCategoryCode) throws ConfigurationException {
        if (merchantCategoryCode.length() != 4) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantCategoryCodeFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(merchantCategoryCode)) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantCategoryCodeFormatError);
        }
        this.merchantCategoryCode = merchantCategoryCode;
    }

    String getMerchantNameAddress() {
        return merchantNameAddress;
    }

    /**
     * Requires 1 to 100 printable ASCII characters.
     */
    void setMerchantNameAddress(String merchantNameAddress) throws ConfigurationException {
        if (merchantNameAddress.length() < 1 || merchantNameAddress.length() > 100) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantNameAddressFormatError);
        }
        if (!ChipDnaMobileUtils.isPrintableAscii(merchantNameAddress)) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantNameAddressFormatError);
        }
        this.merchantNameAddress = merchantNameAddress;
    }

    boolean isReceiptCopyToSelf() {
        return receiptCopyToSelf;
    }

    /**
     * The Y/N flag pattern used by many setters below: "Y" sets true, "N" sets false, empty sets
     * false, and any other single character or a longer string throws without changing the field.
     */
    void setReceiptCopyToSelf(String receiptCopyToSelf) throws ConfigurationException {
        if (receiptCopyToSelf.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ReceiptCopyToSelfFormatError);
        }
        else if (receiptCopyToSelf.length() == 1) {
            final char ch = receiptCopyToSelf.charAt(0);
            if (ch == 'Y') {
                this.receiptCopyToSelf = true;
            }
            else if (ch == 'N') {
                this.receiptCopyToSelf = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.ReceiptCopyToSelfFormatError);
            }
        }
        else {
            this.receiptCopyToSelf = false;
        }
    }

    String getReceiptHeader() {
        return receiptHeader;
    }

    void setReceiptHeader(String receiptHeader) {
        this.receiptHeader = receiptHeader;
    }

    String getReceiptFooter() {
        return receiptFooter;
    }

    void setReceiptFooter(String receiptFooter) {
        this.receiptFooter = receiptFooter;
    }

    Vector<String> getReceiptRecipients() {
        return receiptRecipients;
    }

    /**
     * Splits on commas without trimming or validation. "a@x,b@y" gives two recipients, "a@x,"
     * gives one, "" gives an empty list, and "a,,b" keeps an empty middle entry.
     */
    void setReceiptRecipients(String setting) {
        this.receiptRecipients = new Vector<>();
        int startIndex = 0;
        int comma = setting.indexOf(',');
        while (comma != -1) {
            String email = setting.substring(startIndex, comma);
            this.receiptRecipients.addElement(email);
            startIndex = comma + 1;
            comma = setting.indexOf(',', startIndex);
        }
        if (startIndex < setting.length()) {
            String email = setting.substring(startIndex);
            this.receiptRecipients.addElement(email);
        }
    }

    String getCardEaseTerminalId() {
        return cardEaseTerminalId;
    }

    /**
     * Only a real change marks localDirty, so setting the same id again does not force a full
     * configuration update.
     */
    void setCardEaseTerminalId(String cardEaseTerminalId) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidTerminalID(cardEaseTerminalId)) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.CardEaseTerminalId);
        }
        if (!cardEaseTerminalId.equals(this.cardEaseTerminalId)) {
            localDirty = true;
            this.cardEaseTerminalId = cardEaseTerminalId;
        }
    }

    String getTransactionKey() {
        return transactionKey;
    }

    void setTransactionKey(String transactionKey) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidTransactionKey(transactionKey)) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.TransactionKey);
        }
        if (!transactionKey.equals(this.transactionKey)) {
            localDirty = true;
            this.transactionKey = transactionKey;
        }
    }

    String getApiKey() {
        return apiKey;
    }

    /**
     * Null or empty clears the key, and marks localDirty only if a key was held. A different valid
     * key resets cardEaseTerminalId and transactionKey, because those are tied to the old key. An
     * invalid non-empty key throws before anything changes.
     */
    void setApiKey(String apiKey) throws ChipDnaMobileException {
        if ((apiKey == null) || apiKey.isEmpty()) {
            // Make api key empty
            if ((this.apiKey != null) && !this.apiKey.isEmpty()) {
                // Already have value and have changed
                localDirty = true;
                this.apiKey = "";
            }
        }
        else if (!ChipDnaMobileUtils.isValidApiKey(apiKey)) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ApiKey);
        }
        else if (!apiKey.equals(this.apiKey)) {
            localDirty = true;
            ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;
            this.apiKey = apiKey;
            this.cardEaseTerminalId = "";
            this.transactionKey = "";
        }
    }

    String getPosGuid() {
        return posGuid;
    }

    /**
     * A change marks localDirty and turns tracing on. The argument's equals is used, so it must
     * not be null.
     */
    void setPosGuid(String posGuid) {
        if (!posGuid.equals(this.posGuid)) {
            localDirty = true;
            ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;
            this.posGuid = posGuid;
        }
    }

    String getWebMISUsername() {
        return webMISUsername;
    }

    /**
     * Must pass ChipDnaMobileUtils.isValidEmailAddress. A real change raises serverDirty, so the
     * next save drops the SOAP history.
     */
    void setWebMISUsername(String webMISUsername) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidEmailAddress(webMISUsername)) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.WebMISUsername);
        }
        if (!this.webMISUsername.equals(webMISUsername)) {
            serverDirty = true;
            this.webMISUsername = webMISUsername;
        }
    }

    String getWebMISPassword() {
        return webMISPassword;
    }

    void setWebMISPassword(String webMISPassword) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidPassword(webMISPassword)) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.WebMISPassword);
        }
        if (!this.webMISPassword.equals(webMISPassword)) {
            serverDirty = true;
            this.webMISPassword = webMISPassword;
        }
    }

    String getWebMisEmail() {
        return webMisEmail;
    }

    /**
     * Only the length is checked here: up to 320 characters, and empty is accepted.
     */
    void setWebMisEmail(String webMisEmail) throws ConfigurationException {
        if (webMisEmail.length() > 320) {
            throw new ConfigurationException(ConfigurationErrorCode.WebmisEmailAddressFormatError);
        }
        this.webMisEmail = webMisEmail;
    }

    String getSoapUsername() {
        return soapUsername;
    }

    /**
     * Null throws. Empty raises serverDirty but leaves the stored username as it was. Otherwise
     * the value may be up to 50 characters.
     */
    void setSoapUsername(String soapUsername) throws ConfigurationException {
        if (soapUsername == null) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPUsernameFormatError);
        }

        if (soapUsername.length() == 0) {
            serverDirty = true;
            return;
        }

        if (soapUsername.length() > 50) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPUsernameFormatError);
        }
        serverDirty = true;

        this.soapUsername = soapUsername;
    }

    String getSoapPassword() {
        return soapPassword;
    }

    /**
     * Same shape as setSoapUsername, but the password must pass ChipDnaMobileUtils.isValidPassword
     * instead of a length limit.
     */
    void setSoapPassword(String soapPassword) throws ConfigurationException {
        if (soapPassword == null) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPPasswordFormatError);
        }

        if (soapPassword.length() == 0) {
            serverDirty = true;
            return;
        }

        if (!ChipDnaMobileUtils.isValidPassword(soapPassword)) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPPasswordFormatError);
        }
        serverDirty = true;

        this.soapPassword = soapPassword;
    }

    /**
     * Only checks for non-null values, so empty strings count as present.
     */
    boolean hasSoapCredentials()
    {
        return (soapUsername != null && soapPassword != null);
    }

    /**
     * Needs the SOAP pair plus non-empty WebMIS username and password.
     */
    boolean hasWebMisCredentials()
    {
        if (!hasSoapCredentials()) {
            return false;
        }

        if (webMISUsername == null || webMISUsername.length() <= 0) {
            return false;
        }

        if (webMISPassword == null || webMISPassword.length() <= 0) {
            return false;
        }

        return true;
    }

    String getServerUrl() {
        return serverUrl;
    }

    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;

    }

    String getRegistrationUrl() {
        return registrationUrl;
    }

    /**
     * Syntax is checked by constructing a java.net.URL, which rejects, for example, a string with
     * no protocol. Null clears a held URL. Only a real change marks localDirty and turns tracing
     * on.
     */
    void setRegistrationUrl(String registrationUrl) throws ChipDnaMobileException {
        if (registrationUrl != null) {
            try {
                new URL(registrationUrl);
            } catch (MalformedURLException e) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationUrl);
            }

            if (!registrationUrl.equals(this.registrationUrl)) {
                this.registrationUrl = registrationUrl;
                localDirty = true;
                ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;
            }
        }
        else if (this.registrationUrl != null) {
            this.registrationUrl = null;
            localDirty = true;
            ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;
        }
    }

    String getWebMisUrl() {
        return webMisUrl;
    }

    void setWebMisUrl(String webMisUrl) {
        this.webMisUrl = webMisUrl;
    }

    int getServerTimeout() {
        return serverTimeout;
    }

    /**
     * Takes a decimal string: "45" gives 45, while "-1" and "abc" throw ServerTimeoutFormatError.
     * Values above Integer.MAX_VALUE also fail through the NumberFormatException path.
     */
    void setServerTimeout(String timeout) throws ConfigurationException {
        int num;
        try {
            num = Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.ServerTimeoutFormatError);
        }
        if (num < 0) {
            throw new ConfigurationException(ConfigurationErrorCode.ServerTimeoutFormatError);
        }
        this.serverTimeout = num;
    }

    String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    /**
     * Exactly eight printable ASCII characters.
     */
    void setTerminalSerialNumber(String terminalSerialNumber) throws ConfigurationException {
        if (terminalSerialNumber.length() != 8) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalSerialNumberFormatError);
        }
        if (!ChipDnaMobileUtils.isPrintableAscii(terminalSerialNumber)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalSerialNumberFormatError);
        }
        this.terminalSerialNumber = terminalSerialNumber;
    }

    String getTerminalType() {
        return terminalType;
    }

    /**
     * Exactly two digits.
     */
    void setTerminalType(String terminalType) throws ConfigurationException {
        if (terminalType.length() != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalTypeFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(terminalType)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalTypeFormatError);
        }
        this.terminalType = terminalType;
    }

    String getTerminalCapabilities() {
        return terminalCapabilities;
    }

    /**
     * Online PIN is on when the terminal capabilities (9F33) include enciphered PIN for online
     * verification (second byte, bit 0x40).
     */
    boolean isOnlinePinEnabled() {
        return terminalCapabilities != null && CardDataUtils.hasOnlinePinFlag(terminalCapabilities);
    }

    /**
     * Exactly six hexadecimal characters, that is three bytes.
     */
    void setTerminalCapabilities(String terminalCapabilities) throws ConfigurationException {
        if (terminalCapabilities.length() != 6) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalCapabilitiesFormatError);
        }
        if (!ChipDnaMobileUtils.isHexString(terminalCapabilities)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalCapabilitiesFormatError);
        }
        this.terminalCapabilities = terminalCapabilities;
    }

    String getTerminalAdditionalCapabilities() {
        return terminalAdditionalCapabilities;
    }

    /**
     * Exactly ten hexadecimal characters, that is five bytes.
     */
    void setTerminalAdditionalCapabilities(String terminalAdditionalCapabilities) throws ConfigurationException {
        if (terminalAdditionalCapabilities.length() != 10) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalAdditionalCapabilitiesFormatError);
        }
        if (!ChipDnaMobileUtils.isHexString(terminalAdditionalCapabilities)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalAdditionalCapabilitiesFormatError);
        }
        this.terminalAdditionalCapabilities = terminalAdditionalCapabilities;
    }

    String getTransactionCategoryCode() {
        return transactionCategoryCode;
    }

    /**
     * Empty or a single printable ASCII character.
     */
    void setTransactionCategoryCode(String transactionCategoryCode) throws ConfigurationException {
        final int len = transactionCategoryCode.length();
        if ((len != 0) && (len != 1)) {
            throw new ConfigurationException(ConfigurationErrorCode.TransactionCategoryCodeFormatError);
        }
        if (!ChipDnaMobileUtils.isPrintableAscii(transactionCategoryCode)) {
            throw new ConfigurationException(ConfigurationErrorCode.TransactionCategoryCodeFormatError);
        }
        this.transactionCategoryCode = transactionCategoryCode;
    }

    String getTimeOut1() {
        return timeOut1;
    }

    /**
     * Up to four characters that ChipDnaMobileUtils.isDigits accepts; setTimeOut2 and setTimeOut3
     * apply the same rule.
     */
    void setTimeOut1(String timeOut1) throws ConfigurationException {
        if (timeOut1.length() > 4) {
            throw new ConfigurationException(ConfigurationErrorCode.TimeOut1FormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(timeOut1)) {
            throw new ConfigurationException(ConfigurationErrorCode.TimeOut1FormatError);
        }
        this.timeOut1 = timeOut1;
    }

    String getTimeOut2() {
        return timeOut2;
    }

    void setTimeOut2(String timeOut2) throws ConfigurationException {
        if (timeOut2.length() > 4) {
            throw new ConfigurationException(ConfigurationErrorCode.TimeOut2FormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(timeOut2)) {
            throw new ConfigurationException(ConfigurationErrorCode.TimeOut2FormatError);
        }
        this.timeOut2 = timeOut2;
    }

    String getTimeOut3() {
        return timeOut3;
    }

    void setTimeOut3(String timeOut3) throws ConfigurationException {
        if (timeOut3.length() > 4) {
            throw new ConfigurationException(ConfigurationErrorCode.TimeOut3FormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(timeOut3)) {
            throw new ConfigurationException(ConfigurationErrorCode.TimeOut3FormatError);
        }
        this.timeOut3 = timeOut3;
    }

    String getTerminalLanguage() {
        return terminalLanguage;
    }

    /**
     * Takes "language,country", for example "en,gbr". Only the two-letter lowercase language is
     * kept. The three-letter lowercase country is checked but not stored. An empty string clears
     * the language.
     */
    void setTerminalLanguage(String terminalLanguage) throws ConfigurationException {
        if (terminalLanguage.length() == 0) {
            this.terminalLanguage = "";
            return;
        }
        String[] values = terminalLanguage.split(",");
        if (values.length < 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }
        // Language
        String language = values[0];
        if (language.length() != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }
        if (!ChipDnaMobileUtils.isLowercaseLetters(language)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }
        // The language is stored before the country is checked, so a bad country throws after the
        // language has already changed.
        this.terminalLanguage = language;
        // Country
        String country = values[1];
        if (country.length() != 3) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }
        if (!ChipDnaMobileUtils.isLowercaseLetters(country)) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }
    }

    String getPhoneNumberTrunkPrefix() {
        return phoneNumberTrunkPrefix;
    }

    String getPhoneNumberInternationalCallingCode() {
        return phoneNumberInternationalCallingCode;
    }

    /**
     * Takes "callingCode,trunkPrefix". "1,0" gives calling code "1" and prefix "0", while ""
     * restores "44" and "0". The calling code must be one to seven digits, and the prefix may be
     * empty or one or two digits.
     */
    void setPhoneNumber(String intCallingCode) throws ConfigurationException {
        if (intCallingCode.length() == 0) {
            phoneNumberTrunkPrefix = "0";
            phoneNumberInternationalCallingCode = "44";
            return;
        }
        // The -1 limit keeps a trailing empty field, so "1," yields two parts with an empty trunk
        // prefix instead of a single part that would throw.
        String[] values = intCallingCode.split(",", -1);
        if (values.length < 2) {
            throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
        }
        // International calling code
        String num0 = values[0];
        if (num0.length() == 0 || num0.length() > 7) {
            throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(num0)) {
            throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
        }
        // Stored before the trunk prefix is checked, so a bad prefix throws after the calling code
        // has already changed.
        phoneNumberInternationalCallingCode = num0;
        // Trunk prefix
        String num1 = values[1];
        if (num1.length() != 0) {
            if (num1.length() > 2 || !ChipDnaMobileUtils.isDigits(num1)) {
                throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
            }
        }
        phoneNumberTrunkPrefix = num1;
    }

    /**
     * Reads the merchantAccounts field directly rather than through getMerchantAccounts(). Right
     * after setMerchantAccounts clears that cache, it returns null until something calls
     * getMerchantAccounts().
     */
    String getAcquirerIdentifierForAccount(String accountId) {

        final MerchantAccountList merchantAccounts = this.merchantAccounts;

        if (merchantAccounts != null) {

            MerchantAccount merchantAccount;

            // The account is chosen for card payments in the current currency, with null passed
            // for the second selector.
            merchantAccount = merchantAccounts.selectAccount(accountId, null, PaymentMethod.Card, currency);

            return merchantAccount.getAcquirerDetails().getId();
        }

        return null;
    }

    /**
     * The accountId argument is not used; the result is the single terminal id.
     */
    String getTerminalIdentifierForAccount(String accountId) {

        return getCardEaseTerminalId();
    }

    /**
     * Same selection as getAcquirerIdentifierForAccount, but returns the merchant number.
     */
    String getMerchantIdentifierForAccount(String accountId) {

        final MerchantAccountList merchantAccounts = this.merchantAccounts;

        if (merchantAccounts != null) {

            MerchantAccount merchantAccount;

            merchantAccount = merchantAccounts.selectAccount(accountId, null, PaymentMethod.Card, currency);

            return merchantAccount.getMerchantDetails().getNumber();
        }

        return null;
    }

    String getCardEaseTerminalIdForAccount(String accountId) {

        return getCardEaseTerminalId();
    }

    String getTerminalIdForPinPad(String pinPadId){
        return getCardEaseTerminalId();
    }

    /**
     * Takes "acquirer,merchant,terminal", for example "1234567,MID001,TID00001". The acquirer is 1
     * to 11 digits, and merchant and terminal are 1 to 15 and 1 to 8 printable characters. An
     * empty string clears all three.
     */
    void setMerchantAccountIdentifiers(String setting) throws ConfigurationException {
        if (setting.length() == 0) {
            acquirerIdentifier = null;
            merchantIdentifier = null;
            terminalIdentifier = null;
            return;
        }
        try {
            // Acquirer identifier
            int firstcomma = setting.indexOf(',');
            // Each field is stored as soon as it passes, so a failure in a later field leaves the
            // earlier ones updated. A missing comma surfaces as MerchantAccountFormatError through
            // the catch.
            String field1 = setting.substring(0, firstcomma);
            if (field1.length() < 1 || field1.length() > 11) {
                throw new ConfigurationException(ConfigurationErrorCode.AcquirerIdentifierFormatError);
            }
            if (!ChipDnaMobileUtils.isDigits(field1)) {
                throw new ConfigurationException(ConfigurationErrorCode.AcquirerIdentifierFormatError);
            }
            acquirerIdentifier = field1;
            // Merchant identifier
            int secondcomma = setting.indexOf(',', firstcomma + 1);
            String field2 = setting.substring(firstcomma + 1, secondcomma);
            if (field2.length() < 1 || field2.length() > 15) {
                throw new ConfigurationException(ConfigurationErrorCode.MerchantIdentifierFormatError);
            }
            if (!ChipDnaMobileUtils.isPrintableAscii(field2)) {
                throw new ConfigurationException(ConfigurationErrorCode.MerchantIdentifierFormatError);
            }
            merchantIdentifier = field2;
            // Terminal identifier
            String field3 = setting.substring(secondcomma + 1);
            if (field3.length() < 1 || field3.length() > 8) {
                throw new ConfigurationException(ConfigurationErrorCode.TerminalIdentifierFormatError);
            }
            if (!ChipDnaMobileUtils.isPrintableAscii(field3)) {
                throw new ConfigurationException(ConfigurationErrorCode.TerminalIdentifierFormatError);
            }
            terminalIdentifier = field3;
        } catch (IndexOutOfBoundsException e) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantAccountFormatError);
        }
    }

    /**
     * Checks the string by parsing it but keeps only the text. The cache is cleared so the next
     * getMerchantAccounts() parses the new string; a string that does not parse leaves both
     * unchanged.
     */
    void setMerchantAccounts(String setting) throws ConfigurationException {

        if ((setting == null) || (setting.length() == 0)) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantAccountsFormatError);
        }

        final MerchantAccountList merchantAccounts = MerchantAccountList.parse(setting);

        if ((merchantAccounts == null)) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantAccountsFormatError);
        }
        this.merchantAccounts = null;
        this.merchantAccountsString = setting;
    }

    /**
     * Lazy parse. A stored string that no longer parses is discarded, so later calls return null
     * without trying again, and a later saveAllSettings persists null.
     */
    MerchantAccountList getMerchantAccounts() {
        // Parse the stored string on first use; drop it if it cannot be parsed
        if (this.merchantAccounts == null
            &&
            this.merchantAccountsString != null
            &&
            this.merchantAccountsString.length() > 0) {
            this.merchantAccounts = MerchantAccountList.parse(this.merchantAccountsString);

            if (this.merchantAccounts == null) {
                this.merchantAccountsString = null;
                return null;
            }
        }

        return this.merchantAccounts;
    }

    /**
     * Takes entries separated by bars, each "aid,version,tacDefault,tacDenial,tacOnline", for
     * example "AABBCCDDEE01,0001,0000000000,FFFFFFFFFF,0000000000". An empty string throws before
     * the table is touched. A later bad entry leaves the new table holding only the entries before
     * it.
     */
    void setAidTacSets(String setting) throws ConfigurationException {
        if (setting.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.IccTacSetFormatError);
        }
        aidTacSets = new Vector<>();
        int startIndex = 0;
        int bar = setting.indexOf('|');
        while (bar != -1) {
            parseAidTacSet(setting.substring(startIndex, bar));
            startIndex = bar + 1;
            bar = setting.indexOf('|', startIndex);

        }
        if (startIndex < setting.length()) {
            parseAidTacSet(setting.substring(startIndex));
        }
    }

    /**
     * Checks each field in turn: identifier 1 to 32 hex characters, version exactly 4, and each
     * action code exactly 10. Too few commas make substring fail, which becomes
     * IccTacSetFormatError.
     */
    private void parseAidTacSet(String setting) throws ConfigurationException {
        try {
            // AID
            int firstcomma = setting.indexOf(',');
            String field1 = setting.substring(0, firstcomma);
            if (field1.length() < 1 || field1.length() > 32) {
                throw new ConfigurationException(ConfigurationErrorCode.AidFormatError);
            }
            if (!ChipDnaMobileUtils.isHexString(field1)) {
                throw new ConfigurationException(ConfigurationErrorCode.AidFormatError);
            }
            // Application version number
            int secondcomma = setting.indexOf(',', firstcomma + 1);
            String field2 = setting.substring(firstcomma + 1, secondcomma);
            if (field2.length() != 4) {
                throw new ConfigurationException(ConfigurationErrorCode.ApplicationVersionNumberFormatError);
            }
            if (!ChipDnaMobileUtils.isHexString(field2)) {
                throw new ConfigurationException(ConfigurationErrorCode.ApplicationVersionNumberFormatError);
            }
            // TAC-Default
            int thirdcomma = setting.indexOf(',', secondcomma + 1);
            String field3 = setting.substring(secondcomma + 1, thirdcomma);
            if (field3.length() != 10) {
                throw new ConfigurationException(ConfigurationErrorCode.TacDefaultFormatError);
            }
            if (!ChipDnaMobileUtils.isHexString(field3)) {
                throw new ConfigurationException(ConfigurationErrorCode.TacDefaultFormatError);
            }
            // TAC-Denial
            int fourthcomma = setting.indexOf(',', thirdcomma + 1);
            String field4 = setting.substring(thirdcomma + 1, fourthcomma);
            if (field4.length() != 10) {
                throw new ConfigurationException(ConfigurationErrorCode.TacDenialFormatError);
            }
            if (!ChipDnaMobileUtils.isHexString(field4)) {
                throw new ConfigurationException(ConfigurationErrorCode.TacDenialFormatError);
            }
            // TAC-Online
            String field5 = setting.substring(fourthcomma + 1);
            if (field5.length() != 10) {
                throw new ConfigurationException(ConfigurationErrorCode.TacOnlineFormatError);
            }
            if (!ChipDnaMobileUtils.isHexString(field5)) {
                throw new ConfigurationException(ConfigurationErrorCode.TacOnlineFormatError);
            }
            aidTacSets.addElement(new AidTacEntry(field1, field2, field3, field4, field5));
        } catch (IndexOutOfBoundsException e) {
            throw new ConfigurationException(ConfigurationErrorCode.IccTacSetFormatError);
        }
    }

    /**
     * Same exact-then-ten-character-prefix search as the per-key tables, but with no default: it
     * returns null when nothing matches or the table is null. Identifiers shorter than ten
     * characters get only the exact search.
     */
    String getApplicationVersion(String aid) {
        String result = null;
        if (aidTacSets != null) {
            int setSize = aidTacSets.size();
            AidTacEntry entry;

            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = aidTacSets.elementAt(i);
                if (entry.aid.equals(aid)) {
                    result = entry.applicationVersion;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the AID
                if (aid.length() >= 10) {
                    final String cardScheme = aid.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = aidTacSets.elementAt(i);
                        if (entry.aid.startsWith(cardScheme)) {
                            result = entry.applicationVersion;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same search as getApplicationVersion, returning the entry's tacDefault.
     */
    String getTacDefault(String aid) {
        String result = null;
        if (aidTacSets != null) {
            int setSize = aidTacSets.size();
            AidTacEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = aidTacSets.elementAt(i);
                if (entry.aid.equals(aid)) {
                    result = entry.tacDefault;
                    break;
                }
            }
            if (result == null) {
                // Otherwise look for a match on the card scheme part of the AID
                if (aid.length() >= 10) {
                    final String cardScheme = aid.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = aidTacSets.elementAt(i);
                        if (entry.aid.startsWith(cardScheme)) {
                            result = entry.tacDefault;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same search as getApplicationVersion, returning the entry's tacDenial.
     */
    String getTacDenial(String aid) {
        String result = null;
        if (aidTacSets != null) {
            int setSize = aidTacSets.size();
            AidTacEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = aidTacSets.elementAt(i);
                if (entry.aid.equals(aid)) {
                    result = entry.tacDenial;
                    break;
                }
            }
            if (result == null) {
                // Otherwise look for a match on the card scheme part of the AID
                if (aid.length() >= 10) {
                    final String cardScheme = aid.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = aidTacSets.elementAt(i);
                        if (entry.aid.startsWith(cardScheme)) {
                            result = entry.tacDenial;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same search as getApplicationVersion, returning the entry's tacOnline.
     */
    String getTacOnline(String aid) {
        String result = null;
        if (aidTacSets != null) {
            int setSize = aidTacSets.size();
            AidTacEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = aidTacSets.elementAt(i);
                if (entry.aid.equals(aid)) {
                    result = entry.tacOnline;
                    break;
                }
            }
            if (result == null) {
                // Otherwise look for a match on the card scheme part of the AID
                if (aid.length() >= 10) {
                    final String cardScheme = aid.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = aidTacSets.elementAt(i);
                        if (entry.aid.startsWith(cardScheme)) {
                            result = entry.tacOnline;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Exact key, then ten-character prefix, then defaultForceOnline, as traced in
     * getTerminalRiskManagementData.
     */
    String getForceOnline(String terminalId) {
        String result = null;
        if (forceOnlineSet != null) {
            int setSize = forceOnlineSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = forceOnlineSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    final String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = forceOnlineSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultForceOnline;
        }
        return result;
    }

    /**
     * Same "default|key,value|..." format as setTerminalRiskManagementData. For example,
     * "0|1234567890AB,1" sets default "0" and one entry with "1".
     */
    void setForceOnline(String setting) throws ConfigurationException {
        int barIndex = setting.indexOf('|');

        forceOnlineSet = new Vector<>();
        if (barIndex == -1) {
            validateForceOnlineSet(setting);
            defaultForceOnline = setting;
        } else {
            String defaultValue = setting.substring(0, barIndex);
            validateForceOnlineSet(defaultValue);
            defaultForceOnline = defaultValue;
            int startIndex = barIndex + 1;
            barIndex = setting.indexOf('|', startIndex);
            while (barIndex != -1) {
                String forceOnlineValue = setting.substring(startIndex, barIndex);
                int commaIndex = forceOnlineValue.indexOf(',');
                String key = forceOnlineValue.substring(0, commaIndex);
                String value = forceOnlineValue.substring(commaIndex + 1);
                validateForceOnlineSet(value);
                forceOnlineSet.addElement(new KeyValueEntry(key, value));
                startIndex = barIndex + 1;
                barIndex = setting.indexOf('|', startIndex);
            }
            if (startIndex < setting.length()) {
                String forceOnlineValue = setting.substring(startIndex);
                int commaIndex = forceOnlineValue.indexOf(',');
                String key = forceOnlineValue.substring(0, commaIndex);
                String value = forceOnlineValue.substring(commaIndex + 1);
                validateForceOnlineSet(value);
                forceOnlineSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    /**
     * Accepts empty, "0" or "1".
     */
    private void validateForceOnlineSet(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ForceOnlineFormatError);
        } else if (value.length() == 1) {
            if (!value.equals("0") && !value.equals("1")) {
                throw new ConfigurationException(ConfigurationErrorCode.ForceOnlineFormatError);
            }
        }
    }

    /**
     * Exact key, then ten-character prefix, then defaultRandomTargetPercentage.
     */
    String getRandomTargetPercentage(String terminalId) {
        String result = null;
        if (randomTargetPercentageSet != null) {
            int setSize = randomTargetPercentageSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = randomTargetPercentageSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    final String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = randomTargetPercentageSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultRandomTargetPercentage;
        }
        return result;
    }

    /**
     * Same default-and-pairs format. Each value must be exactly two digits, so "05" is valid and
     * "5" is not.
     */
    void setRandomTargetPercentage(String setting) throws ConfigurationException {
        int barIndex = setting.indexOf('|');

        randomTargetPercentageSet = new Vector<>();
        if (barIndex == -1) {
            validateRandomTargetPercentage(setting);
            defaultRandomTargetPercentage = setting;
        } else {
            String defaultValue = setting.substring(0, barIndex);
            validateRandomTargetPercentage(defaultValue);
            defaultRandomTargetPercentage = defaultValue;
            int startIndex = barIndex + 1;
            barIndex = setting.indexOf('|', startIndex);
            while (barIndex != -1) {
                String targetPercentageValue = setting.substring(startIndex, barIndex);
                int commaIndex = targetPercentageValue.indexOf(',');
                String key = targetPercentageValue.substring(0, commaIndex);
                String value = targetPercentageValue.substring(commaIndex + 1);
                validateRandomTargetPercentage(value);
                randomTargetPercentageSet.addElement(new KeyValueEntry(key, value));
                startIndex = barIndex + 1;
                barIndex = setting.indexOf('|', startIndex);
            }
            if (startIndex < setting.length()) {
                String targetPercentageValue = setting.substring(startIndex);
                int commaIndex = targetPercentageValue.indexOf(',');
                String key = targetPercentageValue.substring(0, commaIndex);
                String value = targetPercentageValue.substring(commaIndex + 1);
                validateRandomTargetPercentage(value);
                randomTargetPercentageSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    /**
     * Exactly two digits, "00" to "99".
     */
    private void validateRandomTargetPercentage(String value) throws ConfigurationException {
        if (value.length() != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TargetPercentageRandomSelectionFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(value)) {
            throw new ConfigurationException(ConfigurationErrorCode.TargetPercentageRandomSelectionFormatError);
        }
    }

    /**
     * Exact key, then ten-character prefix, then defaultMaxRandomTargetPercentage.
     */
    String getMaxRandomTargetPercentage(String terminalId) {
        String result = null;
        if (maxRandomTargetPercentageSet != null) {
            int setSize = maxRandomTargetPercentageSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = maxRandomTargetPercentageSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    final String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = maxRandomTargetPercentageSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultMaxRandomTargetPercentage;
        }
        return result;
    }

    /**
     * Same format as setRandomTargetPercentage, with a separate error code.
     */
    void setMaxRandomTargetPercentage(String setting) throws ConfigurationException {
        int barIndex = setting.indexOf('|');

        maxRandomTargetPercentageSet = new Vector<>();
        if (barIndex == -1) {
            validateMaxRandomTargetPercentage(setting);
            defaultMaxRandomTargetPercentage = setting;
        } else {
            String defaultValue = setting.substring(0, barIndex);
            validateMaxRandomTargetPercentage(defaultValue);
            defaultMaxRandomTargetPercentage = defaultValue;
            int startIndex = barIndex + 1;
            barIndex = setting.indexOf('|', startIndex);
            while (barIndex != -1) {
                String maxTargetPercentageValue = setting.substring(startIndex, barIndex);
                int commaIndex = maxTargetPercentageValue.indexOf(',');
                String key = maxTargetPercentageValue.substring(0, commaIndex);
                String value = maxTargetPercentageValue.substring(commaIndex + 1);
                validateMaxRandomTargetPercentage(value);
                maxRandomTargetPercentageSet.addElement(new KeyValueEntry(key, value));
                startIndex = barIndex + 1;
                barIndex = setting.indexOf('|', startIndex);
            }
            if (startIndex < setting.length()) {
                String maxTargetPercentageValue = setting.substring(startIndex);
                int commaIndex = maxTargetPercentageValue.indexOf(',');
                String key = maxTargetPercentageValue.substring(0, commaIndex);
                String value = maxTargetPercentageValue.substring(commaIndex + 1);
                validateMaxRandomTargetPercentage(value);
                maxRandomTargetPercentageSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    private void validateMaxRandomTargetPercentage(String value) throws ConfigurationException {
        if (value.length() != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.MaxTargetPercentageRandomSelectionFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(value)) {
            throw new ConfigurationException(ConfigurationErrorCode.MaxTargetPercentageRandomSelectionFormatError);
        }
    }

    /**
     * Exact key, then ten-character prefix, then defaultRandomThresholdValue.
     */
    String getRandomThresholdValue(String terminalId) {
        String result = null;
        if (randomThresholdValueSet != null) {
            int setSize = randomThresholdValueSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = randomThresholdValueSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    final String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = randomThresholdValueSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultRandomThresholdValue;
        }
        return result;
    }

    /**
     * Same default-and-pairs format. Values are 1 to 12 digits.
     */
    void setRandomThresholdValue(String setting) throws ConfigurationException {
        int barIndex = setting.indexOf('|');

        randomThresholdValueSet = new Vector<>();
        if (barIndex == -1) {
            validateRandomThresholdValue(setting);
            defaultRandomThresholdValue = setting;
        } else {
            String defaultValue = setting.substring(0, barIndex);
            validateRandomThresholdValue(defaultValue);
            defaultRandomThresholdValue = defaultValue;
            int startIndex = barIndex + 1;
            barIndex = setting.indexOf('|', startIndex);
            while (barIndex != -1) {
                String thresholdValue = setting.substring(startIndex, barIndex);
                int commaIndex = thresholdValue.indexOf(',');
                String key = thresholdValue.substring(0, commaIndex);
                String value = thresholdValue.substring(commaIndex + 1);
                validateRandomThresholdValue(value);
                randomThresholdValueSet.addElement(new KeyValueEntry(key, value));
                startIndex = barIndex + 1;
                barIndex = setting.indexOf('|', startIndex);
            }
            if (startIndex < setting.length()) {
                String thresholdValue = setting.substring(startIndex);
                int commaIndex = thresholdValue.indexOf(',');
                String key = thresholdValue.substring(0, commaIndex);
                String value = thresholdValue.substring(commaIndex + 1);
                validateRandomThresholdValue(value);
                randomThresholdValueSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    private void validateRandomThresholdValue(String value) throws ConfigurationException {
        if (value.length() < 1 || value.length() > 12) {
            throw new ConfigurationException(ConfigurationErrorCode.ThresholdValueRandomSelectionFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(value)) {
            throw new ConfigurationException(ConfigurationErrorCode.ThresholdValueRandomSelectionFormatError);
        }
    }

    /**
     * Exact key, then ten-character prefix, then defaultFloorLimit.
     */
    String getFloorLimit(String terminalId) {
        String result = null;
        if (floorLimitSet != null) {
            int setSize = floorLimitSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = floorLimitSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    final String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = floorLimitSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultFloorLimit;
        }
        return result;
    }

    /**
     * Same default-and-pairs format. Values are 1 to 12 digits, kept as text; this is separate
     * from the four int floor limits set by setFloorLimits.
     */
    void setFloorLimit(String setting) throws ConfigurationException {
        int barIndex = setting.indexOf('|');

        floorLimitSet = new Vector<>();
        if (barIndex == -1) {
            validateFloorLimit(setting);
            defaultFloorLimit = setting;
        } else {
            String defaultValue = setting.substring(0, barIndex);
            validateFloorLimit(defaultValue);
            defaultFloorLimit = defaultValue;
            int startIndex = barIndex + 1;
            barIndex = setting.indexOf('|', startIndex);
            while (barIndex != -1) {
                String floorLimitValue = setting.substring(startIndex, barIndex);
                int commaIndex = floorLimitValue.indexOf(',');
                String key = floorLimitValue.substring(0, commaIndex);
                String value = floorLimitValue.substring(commaIndex + 1);
                validateFloorLimit(value);
                floorLimitSet.addElement(new KeyValueEntry(key, value));
                startIndex = barIndex + 1;
                barIndex = setting.indexOf('|', startIndex);
            }
            if (startIndex < setting.length()) {
                String floorLimitValue = setting.substring(startIndex);
                int commaIndex = floorLimitValue.indexOf(',');
                String key = floorLimitValue.substring(0, commaIndex);
                String value = floorLimitValue.substring(commaIndex + 1);
                validateFloorLimit(value);
                floorLimitSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    private void validateFloorLimit(String value) throws ConfigurationException {
        if (value.length() < 1 || value.length() > 12) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(value)) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitFormatError);
        }
    }

    /**
     * Exact key, then ten-character prefix, then defaultTdol.
     */
    String getTdol(String terminalId) {
        String result = null;
        if (tdolSet != null) {
            int setSize = tdolSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = tdolSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    final String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = tdolSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultTdol;
        }
        return result;
    }

    /**
     * Same default-and-pairs format. Values are hexadecimal, up to 32 characters.
     */
    void setTdol(String setting) throws ConfigurationException {
        int barIndex = setting.indexOf('|');

        tdolSet = new Vector<>();
        if (barIndex == -1) {
            validateTdol(setting);
            defaultTdol = setting;
        } else {
            String defaultValue = setting.substring(0, barIndex);
            validateTdol(defaultValue);
            defaultTdol = defaultValue;
            int startIndex = barIndex + 1;
            barIndex = setting.indexOf('|', startIndex);
            while (barIndex != -1) {
                String tdolValue = setting.substring(startIndex, barIndex);
                int commaIndex = tdolValue.indexOf(',');
                String key = tdolValue.substring(0, commaIndex);
                String value = tdolValue.substring(commaIndex + 1);
                validateTdol(value);
                tdolSet.addElement(new KeyValueEntry(key, value));
                startIndex = barIndex + 1;
                barIndex = setting.indexOf('|', startIndex);
            }
            if (startIndex < setting.length()) {
                String tdolValue = setting.substring(startIndex);
                int commaIndex = tdolValue.indexOf(',');
                String key = tdolValue.substring(0, commaIndex);
                String value = tdolValue.substring(commaIndex + 1);
                validateTdol(value);
                tdolSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    private void validateTdol(String value) throws ConfigurationException {
        if (value.length() > 32) {
            throw new ConfigurationException(ConfigurationErrorCode.TdolFormatError);
        }
        if (!ChipDnaMobileUtils.isHexString(value)) {
            throw new ConfigurationException(ConfigurationErrorCode.TdolFormatError);
        }
    }

    /**
     * Exact key, then ten-character prefix, then defaultDdol.
     */
    String getDdol(String terminalId) {
        String result = null;
        if (ddolSet != null) {
            int setSize = ddolSet.size();
            KeyValueEntry entry;
            // Look for an exact match in the set
            for (int i = 0; i < setSize; i++) {
                entry = ddolSet.elementAt(i);
                if (entry.key.equals(terminalId)) {
                    result = entry.value;
                    break;
                }
            }

            if (result == null) {
                // Otherwise look for a match on the card scheme part of the
                // terminal id
                if (terminalId.length() >= 10) {
                    final String cardScheme = terminalId.substring(0, 10);
                    for (int i = 0; i < setSize; i++) {
                        entry = ddolSet.elementAt(i);
                        if (entry.key.startsWith(cardScheme)) {
                            result = entry.value;
                            break;
                        }
                    }
                }
            }
        }
        if (result == null) {
            // Otherwise use the default
            result = defaultDdol;
        }
        return result;
    }

    /**
     * Same default-and-pairs format as setTdol, with DdolFormatError.
     */
    void setDdol(String setting) throws ConfigurationException {
        int barIndex = setting.indexOf('|');

        ddolSet = new Vector<>();
        if (barIndex == -1) {
            validateDdol(setting);
            defaultDdol = setting;
        } else {
            String defaultValue = setting.substring(0, barIndex);
            validateDdol(defaultValue);
            defaultDdol = defaultValue;
            int startIndex = barIndex + 1;
            barIndex = setting.indexOf('|', startIndex);
            while (barIndex != -1) {
                String ddolValue = setting.substring(startIndex, barIndex);
                int commaIndex = ddolValue.indexOf(',');
                String key = ddolValue.substring(0, commaIndex);
                String value = ddolValue.substring(commaIndex + 1);
                validateDdol(value);
                ddolSet.addElement(new KeyValueEntry(key, value));
                startIndex = barIndex + 1;
                barIndex = setting.indexOf('|', startIndex);
            }
            if (startIndex < setting.length()) {
                String ddolValue = setting.substring(startIndex);
                int commaIndex = ddolValue.indexOf(',');
                String key = ddolValue.substring(0, commaIndex);
                String value = ddolValue.substring(commaIndex + 1);
                validateDdol(value);
                ddolSet.addElement(new KeyValueEntry(key, value));
            }
        }
    }

    private void validateDdol(String value) throws ConfigurationException {
        if (value.length() > 32) {
            throw new ConfigurationException(ConfigurationErrorCode.DdolFormatError);
        }
        if (!ChipDnaMobileUtils.isHexString(value)) {
            throw new ConfigurationException(ConfigurationErrorCode.DdolFormatError);
        }
    }

    String getPosModeEntryCode() {
        return posModeEntryCode;
    }

    /**
     * Empty or exactly two characters that ChipDnaMobileUtils.isDigits accepts.
     */
    void setPosModeEntryCode(String posModeEntryCode) throws ConfigurationException {
        final int len = posModeEntryCode.length();
        if ((len != 0) && (len != 2)) {
            throw new ConfigurationException(ConfigurationErrorCode.PosModeEntryCodeFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(posModeEntryCode)) {
            throw new ConfigurationException(ConfigurationErrorCode.PosModeEntryCodeFormatError);
        }
        this.posModeEntryCode = posModeEntryCode;
    }

    String getProcessType() {
        return processType;
    }

    /**
     * Exactly one digit.
     */
    void setProcessType(String processType) throws ConfigurationException {
        if (processType.length() != 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ProcessTypeFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(processType)) {
            throw new ConfigurationException(ConfigurationErrorCode.ProcessTypeFormatError);
        }
        this.processType = processType;
    }

    boolean isOutputDebugging() {
        return outputDebugging;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setOutputDebugging(String outputDebugging) throws ConfigurationException {
        if (outputDebugging.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OutputDebuggingFormatError);
        } else if (outputDebugging.length() == 1) {
            final char ch = outputDebugging.charAt(0);
            if (ch == 'Y') {
                this.outputDebugging = true;
            } else if (ch == 'N') {
                this.outputDebugging = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.OutputDebuggingFormatError);
            }
        } else {
            this.outputDebugging = false;
        }
    }

    boolean isSimulateCommsFailure() {
        return simulateCommsFailure;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setSimulateCommsFailure(String simulateCommsFailure) throws ConfigurationException {
        if (simulateCommsFailure.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.SimulateCommsFailureFormatError);
        } else if (simulateCommsFailure.length() == 1) {
            final char ch = simulateCommsFailure.charAt(0);
            if (ch == 'Y') {
                this.simulateCommsFailure = true;
            } else if (ch == 'N') {
                this.simulateCommsFailure = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.SimulateCommsFailureFormatError);
            }
        } else {
            this.simulateCommsFailure = false;
        }
    }

    boolean isSignatureCaptureSupported() {
        return signatureCaptureSupported;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setSignatureCaptureSupported(String signatureCaptureSupported) throws ConfigurationException {
        if (signatureCaptureSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.SignatureCaptureSupportedFormatError);
        } else if (signatureCaptureSupported.length() == 1) {
            final char ch = signatureCaptureSupported.charAt(0);
            if (ch == 'Y') {
                this.signatureCaptureSupported = true;
            } else if (ch == 'N') {
                this.signatureCaptureSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.SignatureCaptureSupportedFormatError);
            }
        } else {
            this.signatureCaptureSupported = false;
        }
    }

    boolean isSignatureCheckRequired() {
        return signatureCheckRequired;
    }

    /**
     * Y/N flag pattern, except that empty gives true, unlike the sibling setters.
     */
    void setSignatureCheckRequired(String signatureCheckRequired) throws ConfigurationException {
        if (signatureCheckRequired.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredFormatError);
        } else if (signatureCheckRequired.length() == 1) {
            final char ch = signatureCheckRequired.charAt(0);
            if (ch == 'Y') {
                this.signatureCheckRequired = true;
            } else if (ch == 'N') {
                this.signatureCheckRequired = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredFormatError);
            }
        } else {
            this.signatureCheckRequired = true;
        }
    }

    /**
     * Combines the two tipping flags: both set gives Both, one set gives OnDevice or EndOfDay, and
     * neither gives None.
     */
    ChipDnaMobileTippingEnum getTippingMode() {

        if (onDeviceTippingSupported
            &&
            endOfDayTippingSupported) {
            return ChipDnaMobileTippingEnum.Both;
        }

        if (onDeviceTippingSupported) {
            return ChipDnaMobileTippingEnum.OnDevice;
        }

        if (endOfDayTippingSupported) {
            return ChipDnaMobileTippingEnum.EndOfDay;
        }

        return ChipDnaMobileTippingEnum.None;
    }

    boolean isSignatureCheckRequiredWhenNoCvm() {
        return signatureCheckRequiredWhenNoCvm;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setSignatureCheckRequiredWhenNoCvm(String signatureCheckRequiredWhenNoCvm) throws ConfigurationException {
        if (signatureCheckRequiredWhenNoCvm.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredNoCvmFormatError);
        } else if (signatureCheckRequiredWhenNoCvm.length() == 1) {
            final char ch = signatureCheckRequiredWhenNoCvm.charAt(0);
            if (ch == 'Y') {
                this.signatureCheckRequiredWhenNoCvm = true;
            } else if (ch == 'N') {
                this.signatureCheckRequiredWhenNoCvm = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredNoCvmFormatError);
            }
        } else {
            this.signatureCheckRequiredWhenNoCvm = false;
        }
    }

    boolean isNoCvmRefundsSupported() {
        return noCvmRefundsSupported;
    }

    /**
     * Y/N flag pattern; empty gives false, although the stored default in the constructor is true.
     */
    void setNoCvmRefundsSupported(String noCvmRefundsSupported) throws ConfigurationException {
        if (noCvmRefundsSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.NoCvmRefundsSupportedFormatError);
        } else if (noCvmRefundsSupported.length() == 1) {
            final char ch = noCvmRefundsSupported.charAt(0);
            if (ch == 'Y') {
                this.noCvmRefundsSupported = true;
            } else if (ch == 'N') {
                this.noCvmRefundsSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.NoCvmRefundsSupportedFormatError);
            }
        } else {
            this.noCvmRefundsSupported = false;
        }
    }

    String getConstraintChecks() {
        return constraintChecks;
    }

    /**
     * Takes the comma-separated digit list parsed by parseCapabilityFlags, for example "1,1,0,0".
     * A rejected string leaves the old object in place.
     */
    void setRefundSignatureCheck(String refundSignatureCheckParamString) throws ConfigurationException {

        final CardDataCapability newRefundSignatureCheck = this.parseCapabilityFlags(refundSignatureCheckParamString);
        if (newRefundSignatureCheck == null)
        {
            throw new ConfigurationException(ConfigurationErrorCode.RefundSignatureCheckRequiredFormatError);
        }

        this.refundSignatureCheck = newRefundSignatureCheck;
    }

    /**
     * Manual entry counts when either bit 4 or bit 8 is set, matching isCardDataManualCapable.
     */
    boolean isRefundManualCapable() {
        return (refundSignatureCheck.flags & 4) == 4
               || (refundSignatureCheck.flags & 8) == 8;
    }

    boolean isRefundContactlessCapable() {
        return (refundSignatureCheck.flags & 2) == 2;
    }

    boolean isRefundIccCapable() {
        return (refundSignatureCheck.flags & 1) == 1;
    }

    /**
     * Empty or one character from 0–9 or uppercase A–F; lowercase hex letters are rejected.
     */
    void setConstraintChecks(String constraintChecks) throws ConfigurationException {
        if (constraintChecks.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ConstraintChecksFormatError);
        } else if (constraintChecks.length() == 1) {
            final char ch = constraintChecks.charAt(0);
            if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'F')) {
                throw new ConfigurationException(ConfigurationErrorCode.ConstraintChecksFormatError);
            }
        }
        this.constraintChecks = constraintChecks;
    }

    /**
     * Takes the tipping flag from ChipDnaMobileLocalProperties, not this class's
     * onDeviceTippingSupported. Tipping plus no-CVM refunds gives "3", tipping alone "2", no-CVM
     * refunds alone "1", and neither "0".
     */
    String getPosCapabilityCode() {
        if (ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() && isNoCvmRefundsSupported()) {
            return "3";
        } else if (ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping()) {
            return "2";
        } else if (isNoCvmRefundsSupported()) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Also keyed on the local tipping flag: "1" when on, otherwise "0".
     */
    String getCardReaderCode() {
        if (ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping()) {
            return "1";
        } else {
            return "0";
        }
    }

    void setApplicationLatestVersion(String applicationLatestVersion) {
        this.applicationLatestVersion = applicationLatestVersion;
    }

    String getApplicationLatestVersion() {
        return applicationLatestVersion;
    }

    void setApplicationGuiLatestVersion(String latestGuiVersion) {
        this.applicationGuiLatestVersion = latestGuiVersion;
    }

    String getApplicationGuiLatestVersion() {
        return applicationGuiLatestVersion;
    }

    void setApplicationUpdateUrl(String applicationUpdateUrl) {
        this.applicationUpdateUrl = applicationUpdateUrl;
    }

    String getApplicationUpdateUrl() {
        return applicationUpdateUrl;
    }

    String getPinpadName() {
        return pinpadName;
    }

    /**
     * Accepts only the three connection types, compared without case, and a name that
     * DeviceIdentifier recognises. TCP/IP also needs an address and port. Any real change clears
     * the kernel versions and POI data tied to the old pin pad and re-enables local properties and
     * tracing. All checks run before any field changes.
     */
    void setPinPadConnection(String name, String connectionType, String pinPadIpAddress, String pinPadPort)
            throws ChipDnaMobileException {

        boolean update = false;

        if (connectionType != null
            && ("BLUETOOTH_CONNECTION_TYPE".equalsIgnoreCase(connectionType)
                || ("USB_CONNECTION_TYPE".equalsIgnoreCase(connectionType)
                || "TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType)))) {
            if (!DeviceIdentifier.isKnownDevice(name)) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadNameInvalid);
            }

            // Address and port are only checked and stored for TCP/IP. Other types keep whatever
            // address and port were held before.
            if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                if ((pinPadIpAddress == null)
                    || (pinPadIpAddress.length() < 1)
                    || (pinPadIpAddress.length() > 15)) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadIpAddressInvalid);
                }

                if (!pinPadIpAddress.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadIpAddressInvalid);
                }

                // One to five digits, so the largest accepted text is "99999". The parse below
                // therefore cannot overflow an int.
                if ((pinPadPort.length() < 1)
                    || (pinPadPort.length() > 5)
                    || (!ChipDnaMobileUtils.isDigits(pinPadPort))) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadPortInvalid);
                }

                int port;

                try {
                    port = Integer.parseInt(pinPadPort);
                } catch (NumberFormatException e) {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadPortInvalid);
                }

                // Compares with the held address through its equals, which works because the
                // constructor defaults pinPadIpAddress to "".
                if ((this.pinPadPort != port)
                    || (!this.pinPadIpAddress.equals(pinPadIpAddress))) {
                    update = true;
                    this.pinPadPort = port;
                    this.pinPadIpAddress = pinPadIpAddress;
                }
            }
        }
        else {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
        }

        // A null name counts as a change. The connection type comparison below ignores case, so
        // "usb_connection_type" after "USB_CONNECTION_TYPE" is not a change.
        if (name == null || !this.pinpadName.equals(name)) {
            update = true;
            this.pinpadName = name;
        }

        if (this.connectionType == null || !this.connectionType.equalsIgnoreCase(connectionType)) {
            update = true;
            this.connectionType = connectionType;
        }

        // The stored kernel versions and POI data described the previous pin pad. Clearing them
        // makes them be read fresh from the new one, and localDirty forces a full configuration
        // update on save.
        if (update) {
            localDirty = true;
            this.kernelVersionOnPinpad = "";
            this.lastTmsKernelVersion = "";
            this.poiInformation = null;

            ChipDnaMobileLocalProperties.INSTANCE.setEnabled(true);
            ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;
        }
    }

    String getConnectionType() {
        return connectionType;
    }

    String getPinPadIpAddress() {
        return pinPadIpAddress;
    }

    int getPinPadPort() {
        return pinPadPort;
    }

    String getPinpadNameValue() {
        return pinpadName;
    }

    String getLastTmsKernelVersion() {
        return lastTmsKernelVersion;
    }

    void setLastTmsKernelVersion(String kernelVersion) {
        lastTmsKernelVersion = kernelVersion;
    }

    String getKernelVersionOnPinpad() {
        return kernelVersionOnPinpad;
    }

    void setKernelVersionOnPinpad(String kernelVersion) {
        kernelVersionOnPinpad = kernelVersion;
    }

    String getOperatorPin() {
        return operatorPin;
    }

    /**
     * Empty or exactly four digits.
     */
    void setOperatorPin(String operatorPin) throws ConfigurationException {
        if (operatorPin.length() != 0 && operatorPin.length() != 4) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinFormatError);
        }
        if (!ChipDnaMobileUtils.isDigits(operatorPin)) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinFormatError);
        }
        this.operatorPin = operatorPin;
    }

    boolean isOperatorPinRequiredForRefunds() {
        return operatorPinRequiredForRefunds;
    }

    boolean isOperatorPinRequiredForVerification() {
        return operatorPinRequiredForVerification;
    }

    int getOperatorPinRetries() {
        return operatorPinForVerificationNumberOfRetries;
    }

    /**
     * Takes "Y" or "N", optionally followed by comma-separated extra fields that are ignored. ","
     * splits to an empty array, which the length check catches, and ",Y" fails because its first
     * field is empty.
     */
    void setOperatorPinRequiredForRefunds(String operatorPinRequiredForRefundsString)
            throws ConfigurationException {
        if (operatorPinRequiredForRefundsString.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        String[] strings = operatorPinRequiredForRefundsString.split(",");

        if (strings.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        String operatorPinRequiredForRefundsValue = strings[0];

        if (operatorPinRequiredForRefundsValue.length() != 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        if (!operatorPinRequiredForRefundsValue.equals("Y")
            &&
            !operatorPinRequiredForRefundsValue.equals("N")) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        operatorPinRequiredForRefunds = operatorPinRequiredForRefundsValue.equals("Y") ? true : false;
    }

    /**
     * Takes "N" or "Y,retries", for example "Y,3", which requires the PIN with three retries. "Y"
     * alone fails the three-character minimum, and "N" leaves the retry count unchanged.
     */
    void setOperatorPinRequiredForVerification(String operatorPinRequiredForVerificationString)
            throws ConfigurationException {
        if (operatorPinRequiredForVerificationString.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        String[] strings = operatorPinRequiredForVerificationString.split(",");

        if (strings.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        String operatorPinRequiredForVerificationValue = strings[0];

        if (operatorPinRequiredForVerificationValue.length() != 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        if (!operatorPinRequiredForVerificationValue.equals("Y")
            &&
            !operatorPinRequiredForVerificationValue.equals("N")) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        operatorPinRequiredForVerification = operatorPinRequiredForVerificationValue.equals("Y") ? true : false;

        // The flag is already stored at this point, so a bad retry count throws with the flag set
        // to true.
        if (operatorPinRequiredForVerification) {
            if (operatorPinRequiredForVerificationString.length() < 3) {
                throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }

            if (strings.length < 2) {
                throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }

            String operatorPinForVerificationNumberOfRetriesValue = strings[1];

            if (operatorPinForVerificationNumberOfRetriesValue.length() < 1) {
                throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }

            try {
                operatorPinForVerificationNumberOfRetries = Integer.parseInt(operatorPinForVerificationNumberOfRetriesValue);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }
        }
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setLinkedRefundsSupported(String linkedRefundsSupported) throws ConfigurationException {
        if (linkedRefundsSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.LinkedRefundsSupportedFormatError);
        } else if (linkedRefundsSupported.length() == 1) {
            final char ch = linkedRefundsSupported.charAt(0);
            if (ch == 'Y') {
                this.linkedRefundsSupported = true;
            } else if (ch == 'N') {
                this.linkedRefundsSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.LinkedRefundsSupportedFormatError);
            }
        } else {
            this.linkedRefundsSupported = false;
        }
    }

    boolean isLinkedRefundsSupported() {
        return linkedRefundsSupported;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setStandaloneRefundsSupported(String standaloneRefundsSupported) throws ConfigurationException {
        if (standaloneRefundsSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundsSupportedFormatError);
        } else if (standaloneRefundsSupported.length() == 1) {
            final char ch = standaloneRefundsSupported.charAt(0);
            if (ch == 'Y') {
                this.standaloneRefundsSupported = true;
            } else if (ch == 'N') {
                this.standaloneRefundsSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundsSupportedFormatError);
            }
        } else {
            this.standaloneRefundsSupported = false;
        }
    }

    boolean isStandaloneRefundsSupported() {
        return standaloneRefundsSupported;
    }

    /**
     * Y/N flag pattern; empty gives false. selectSingleCurrency checks cash currencies only when
     * this is true.
     */
    void setCashSupported(String cashSupported) throws ConfigurationException {
        if (cashSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.CashSupportedFormatError);
        } else if (cashSupported.length() == 1) {
            final char ch = cashSupported.charAt(0);
            if (ch == 'Y') {
                this.cashSupported = true;
            } else if (ch == 'N') {
                this.cashSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.CashSupportedFormatError);
            }
        } else {
            this.cashSupported = false;
        }
    }

    boolean isCashSupported() {
        return cashSupported;
    }

    /**
     * Y/N flag pattern; empty gives false. It gates the cheque step in selectSingleCurrency.
     */
    void setChequeSupported(String chequeSupported) throws ConfigurationException {
        if (chequeSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ChequeSupportedFormatError);
        } else if (chequeSupported.length() == 1) {
            final char ch = chequeSupported.charAt(0);
            if (ch == 'Y') {
                this.chequeSupported = true;
            } else if (ch == 'N') {
                this.chequeSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.ChequeSupportedFormatError);
            }
        } else {
            this.chequeSupported = false;
        }
    }

    boolean isChequeSupported() {
        return chequeSupported;
    }

    /**
     * Reads the store directly, not a field, so it reflects the last setLastTransactionIccTags
     * from any copy.
     */
    boolean hasLastTransactionIccTags() {

        final PropertyStore store = PropertyStore.getInstance();

        String tagString = store.getStringProperty("transaction_data", "lastTransactionICCTags", null);

        if (tagString == null || tagString.length() <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Parses "id,value|id,value" from the store into ICCTag objects, for example "AA,01|BB,02"
     * into two tags. It returns null when nothing is stored.
     */
    Vector<ICCTag> getLastTransactionIccTags() {

        final PropertyStore store = PropertyStore.getInstance();
        String tagString = store.getStringProperty(
                "transaction_data", "lastTransactionICCTags", null );

        if ((tagString == null) || (tagString.length() == 0))
        {
            return null;
        }
        Vector<ICCTag> lastTransactionIccTags = new Vector<>();
        int startIndex = 0;
        int bar = tagString.indexOf('|');
        String field;
        String name, value;
        int comma;
        // A single tag with no bar still needs its comma. The value is everything after the first
        // comma.
        if (bar == -1)
        {
            comma = tagString.indexOf(',');
            name = tagString.substring(0, comma);
            value = tagString.substring(comma + 1);
            lastTransactionIccTags.add(new ICCTag(name, value));
        }
        else
        {
            while (bar != -1)
            {
                field = tagString.substring(startIndex, bar);
                comma = field.indexOf(',');
                name = field.substring(0, comma);
                value = field.substring(comma + 1);
                lastTransactionIccTags.add(new ICCTag(name, value));
                startIndex = bar + 1;
                bar = tagString.indexOf('|', startIndex);
            }
            // Picks up the segment after the last bar; a trailing bar adds nothing.
            if (startIndex < tagString.length())
            {
                field = tagString.substring(startIndex);
                comma = field.indexOf(',');
                name = field.substring(0, comma);
                value = field.substring(comma + 1);
                lastTransactionIccTags.add(new ICCTag(name, value));
            }
        }
        return lastTransactionIccTags;
    }

    /**
     * Writes the inverse of getLastTransactionIccTags: each tag as "id,value" joined with bars. A
     * null list stores null, after which hasLastTransactionIccTags returns false.
     */
    void setLastTransactionIccTags(Vector<ICCTag> lastTransactionIccTags) throws ChipDnaMobileException {
        String tagString;
        if (lastTransactionIccTags != null) {
            final StringBuilder sb = new StringBuilder();
            boolean firstTag = true;
            for (final ICCTag icctag : lastTransactionIccTags) {
                if (firstTag) {
                    firstTag = false;
                } else {
                    sb.append('|');
                }
                sb.append(icctag.getID());
                sb.append(",");
                sb.append(icctag.getValue());
            }
            tagString = sb.toString();
        } else {
            tagString = null;
        }

        final PropertyStore store = PropertyStore.getInstance();

        store.setStringProperty("transaction_data", "lastTransactionICCTags", tagString);
    }

    /**
     * Maps the stored int to the enum: 0 Neither, 1 Device, 2 Central, 3 Both, and any other value
     * Device.
     */
    ReceiptSourceEnum getReceiptSourceSms() {
        if (receiptSourceSms == receiptSourceNeither) {
            return ReceiptSourceEnum.Neither;
        } else if (receiptSourceSms == receiptSourceDevice) {
            return ReceiptSourceEnum.Device;
        } else if (receiptSourceSms == receiptSourceCentral) { return ReceiptSourceEnum.Central;
        } else if (receiptSourceSms == receiptSourceBoth) { return ReceiptSourceEnum.Both;
        } else {
            return ReceiptSourceEnum.Device;
        }
    }

    /**
     * One digit from 0 to 3, for example "2" for Central. Empty restores Device, and a non-digit
     * character fails the parse and becomes the format error.
     */
    void setReceiptSourceSms(String adviceSource) throws ConfigurationException {
        if (adviceSource.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceSmsFormatError);
        } else if (adviceSource.length() == 1) {
            try {
                int receiptValue = Integer.parseInt(adviceSource);
                if ((receiptValue < 0) || (receiptValue > 3)) {
                    throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceSmsFormatError);
                }
                receiptSourceSms = receiptValue;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceSmsFormatError);
            }
        } else {
            receiptSourceSms = receiptSourceDevice;
        }
    }

    /**
     * Same mapping as getReceiptSourceSms, for e-mail.
     */
    ReceiptSourceEnum getReceiptSourceEmail() {
        if (receiptSourceEmail == receiptSourceNeither) {
            return ReceiptSourceEnum.Neither;
        } else if (receiptSourceEmail == receiptSourceDevice) {
            return ReceiptSourceEnum.Device;
        } else if (receiptSourceEmail == receiptSourceCentral) { return ReceiptSourceEnum.Central;
        } else if (receiptSourceEmail == receiptSourceBoth) { return ReceiptSourceEnum.Both;
        } else {
            return ReceiptSourceEnum.Device;
        }
    }

    /**
     * Same rules as setReceiptSourceSms, with the e-mail error code.
     */
    void setReceiptSourceEmail(String adviceSource) throws ConfigurationException {
        if (adviceSource.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceEmailFormatError);
        } else if (adviceSource.length() == 1) {
            try {
                int receiptValue = Integer.parseInt(adviceSource);
                if ((receiptValue < 0) || (receiptValue > 3)) {
                    throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceEmailFormatError);
                }
                receiptSourceEmail = receiptValue;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceEmailFormatError);
            }
        } else {
            receiptSourceEmail = receiptSourceDevice;
        }
    }

    /**
     * Returns the negation of the stored flag.
     */
    boolean isFullIccRefundsUnsupported() {
        return !fullIccRefundsSupported;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setFullIccRefundsSupported(String fullIccRefundsSupported) throws ConfigurationException {
        if (fullIccRefundsSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.FullIccRefundsSupportedFormatError);
        } else if (fullIccRefundsSupported.length() == 1) {
            final char ch = fullIccRefundsSupported.charAt(0);
            if (ch == 'Y') {
                this.fullIccRefundsSupported = true;
            } else if (ch == 'N') {
                this.fullIccRefundsSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.FullIccRefundsSupportedFormatError);
            }
        } else {
            this.fullIccRefundsSupported = false;
        }
    }

    /**
     * Stores a file when data or a digest is given, and deletes an existing file of that name,
     * category and pin pad type when both are empty. So passing empty strings removes a file. A
     * digest with no data throws FileDataNotFound.
     */
    void insertFile(String name, FileCategory category, String encodedData, String md5Digest,
                    String updateId, PINPadType pt) throws ConfigurationException, ChipDnaMobileException {
        if (((encodedData != null) && (encodedData.length() >= 1))
            ||
            ((md5Digest != null) && (md5Digest.length() >= 1))) {
            if (((md5Digest != null) && (!md5Digest.isEmpty()))
                &&
                ((encodedData == null) || (encodedData.isEmpty()))) {
                throw new ConfigurationException(ConfigurationErrorCode.FileDataNotFound);
            }

            byte[] data;
            try {
                // Decoding failure becomes FileDecodeError, and nothing is stored.
                data = Base64.decode(encodedData, 4);
            } catch (IOException ex) {
                throw new ConfigurationException(ConfigurationErrorCode.FileDecodeError);
            }

            // The size limit is counted in decimal digits: more than eight means 100,000,000 bytes
            // or more, which is rejected.
            final String fileSize = Long.toString(data.length);

            if (fileSize.length() > 8) {
                throw new ConfigurationException(ConfigurationErrorCode.FileSizeTooLarge);
            }

            final PropertyStore store = PropertyStore.getInstance();

            // Store call order matters: data is decoded and size-checked first, so a rejected file
            // never reaches the store.
            store.storeFile(name, category, data, md5Digest, updateId, pt);

            Timber.i(String.format("InsertFile [Name:%s] [Size:%d]", name, data.length));
        }
        else if (PropertyStore.getInstance().fileExists(name, category, pt)) {
            PropertyStore.getInstance().deleteFile(name, category, pt);
        }
        return;
    }

    /**
     * Returns null when no pin pad name is stored, because files are keyed by the pin pad type
     * derived from it.
     */
    byte[] getFileBytes(String fileDescription, FileCategory fileCategory, String entryMd5Digest) {

        String id = getPinpadNameValue();

        if (id == null || id.length() < 1) {
            return null;
        }

        final PropertyStore store = PropertyStore.getInstance();

        return store.readFileData(fileDescription, fileCategory, entryMd5Digest, getPinPadType());
    }

    /**
     * Returns the store's identifier map for the category and current pin pad type, or null when
     * no pin pad name is stored.
     */
    HashMap<String,String> getFilesByCategory(FileCategory fileCategory) {
        String id = getPinpadNameValue();

        if (id == null || id.length() < 1) {
            return null;
        }

        HashMap<String, String> fileList = new HashMap<>();

        final PropertyStore store = PropertyStore.getInstance();

        return store.getFileIdentifiers(fileCategory, getPinPadType());
    }

    /**
     * Same guard as getFilesByCategory, returning the store's name map instead.
     */
    HashMap<String, String> getFileDigestsByCategory(FileCategory fileCategory) {

        String id = getPinpadNameValue();

        if (id == null || id.length() < 1) {
            return null;
        }

        HashMap<String, String> fileList = new HashMap<>();

        final PropertyStore store = PropertyStore.getInstance();

        return store.getFileNames(fileCategory, getPinPadType());
    }

    /**
     * Same guard, then asks the store for the name of the file with this digest.
     */
    String getFileText(String entryMd5Digest, FileCategory fileCategory ) {
        final String id = getPinpadNameValue();

        if (id == null || id.length() < 1) {
            return null;
        }

        final PropertyStore store = PropertyStore.getInstance();

        return store.getFileName(entryMd5Digest, fileCategory, getPinPadType(), null);
    }

    /**
     * Software files are keyed by application id; the PIN pad must run the Miura OS application
     * ("M000-OS") exactly when the files held for it include one.
     */
    boolean isOsApplicationRequired() {
        // getFilesByCategory returns null when no pin pad name is stored, in which case the answer
        // is false.
        HashMap<String, String> softwareFiles = getFilesByCategory(FileCategory.Software);
        return softwareFiles != null && softwareFiles.containsKey("M000-OS");
    }

    /**
     * The payment application version the PIN pad reported; held in memory only.
     */
    void setPinPadApplicationVersion(String pinPadApplicationVersion) {
        this.pinPadApplicationVersion = pinPadApplicationVersion;
    }

    /**
     * Display prompts are a Configuration file read without a digest filter.
     */
    byte[] getPinPadDisplayPrompts()
            throws IOException {

        return getFileBytes("PinPadDisplayPrompts", FileCategory.Configuration,null);
    }

    /**
     * Derives the file-set key from the stored pin pad name and, for two device families, the POI
     * model string. An unrecognised name or model gives Empty. Those two branches read
     * getPoiInformation() directly, so they need POI data to be present.
     */
    PINPadType getPinPadType()
    {
        PINPadType pinPadType = PINPadType.Empty;
        final String id = getPinpadNameValue();

        if (DeviceIdentifier.isMiura(id))
        {
            if (getPoiInformation().getModel().equalsIgnoreCase("M007"))
            {
                pinPadType = PINPadType.MIURA_007;
            }
            else if  (getPoiInformation().getModel().equalsIgnoreCase("M010"))
            {
                pinPadType = PINPadType.MIURA_010;
            }
            else if (getPoiInformation().getModel().equalsIgnoreCase("M020"))
            {
                pinPadType = PINPadType.MIURA_020;
            }
            else if (getPoiInformation().getModel().equalsIgnoreCase("M021"))
            {
                pinPadType = PINPadType.MIURA_021;
            }
        }
        else if (DeviceIdentifier.isDbp(id))
        {
            // For this family the model is not consulted. The local verbose flag alone picks the
            // _CTLS variant or the plain one.
            pinPadType = (ChipDnaMobileLocalProperties.INSTANCE.isVerbose() ? PINPadType.DATECS_CTLS : PINPadType.DATECS);
        }
        else if (DeviceIdentifier.isChb(id))
        {
            if (getPoiInformation().getModel().equalsIgnoreCase("CHB20"))
            {
                pinPadType = PINPadType.CHB_20;
            }
            else if (getPoiInformation().getModel().equalsIgnoreCase("CHB22"))
            {
                pinPadType = PINPadType.CHB_22;
            }
        }

        return pinPadType;
    }

    /**
     * Accepts "0" for off, "2" for on, or empty for off. "1" and other digits throw
     * OfflineSupportFormatError.
     */
    void setOfflineProcessingSupported(String offlineProcessingSupported) throws ConfigurationException {
        if (offlineProcessingSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
        }
        if(offlineProcessingSupported.length() > 0) {
            if (!ChipDnaMobileUtils.isDigits(offlineProcessingSupported))
                throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
        }
        if (offlineProcessingSupported.length() == 1) {
            try {
                int offlineProcessingSupportedValue = Integer.parseInt(offlineProcessingSupported);
                if ((offlineProcessingSupportedValue == 0) || (offlineProcessingSupportedValue == 2)) {
                    if (offlineProcessingSupportedValue == 0) {
                        this.offlineProcessingSupported = false;
                    } else {
                        this.offlineProcessingSupported = true;
                    }
                } else {
                    throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
                }
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
            }
        } else {
            this.offlineProcessingSupported = false;
        }
    }

    boolean isOfflineProcessingSupported() {
        return offlineProcessingSupported;
    }

    /**
     * Takes four comma-separated digit fields: EMV, magstripe, contactless EMV, contactless
     * magstripe. The shortest possible value, "0,0,0,0", is seven characters, hence the length
     * check. A field beyond int range fails the parse.
     */
    void setFloorLimits(String floorLimit) throws ConfigurationException {
        if (floorLimit.length() < 7) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
        }

        String[] sections = floorLimit.split(",");

        if (sections.length != 4) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
        }

        for (String number : sections)
        {
            if (!ChipDnaMobileUtils.isDigits(number))
            {
                throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
            }
        }

        // Assigned one by one, so a parse failure in a later field leaves the earlier limits
        // updated.
        try {
            emvFloorLimit = Integer.parseInt(sections[0]);
            magstripeFloorLimit = Integer.parseInt(sections[1]);
            contactlessEmvFloorLimit = Integer.parseInt(sections[2]);
            contactlessMagstripeFloorLimit = Integer.parseInt(sections[3]);
        }
        catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
        }
    }

    int getEmvFloorLimit() {
        return emvFloorLimit;
    }

    int getMagstripeFloorLimit() {
        return magstripeFloorLimit;
    }

    int getContactlessEmvFloorLimit() {
        return contactlessEmvFloorLimit;
    }

    int getContactlessMagstripeFloorLimit() {
        return contactlessMagstripeFloorLimit;
    }

    /**
     * Takes "storedRequests,amount", each optionally with a leading minus, for example "-1,500".
     * "0,0" is the shortest valid value at three characters.
     */
    void setOfflineTransactionVolumeLimits(String offlineTransactionVolumeLimits) throws ConfigurationException {
        if (offlineTransactionVolumeLimits.length() < 3) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
        }

        String[] offlineTransactionVolumeLimitsParameterArray = offlineTransactionVolumeLimits.split(",");

        if (offlineTransactionVolumeLimitsParameterArray.length != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
        }

        for (String param : offlineTransactionVolumeLimitsParameterArray)
        {
            if (param.startsWith("-")) {
                if (!ChipDnaMobileUtils.isDigits(param.substring(1))) {
                    throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
                }
            }
            else {
                if (!ChipDnaMobileUtils.isDigits(param)) {
                    throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
                }
            }
        }

        try {
            offlineStoredRequestsLimit = Integer.parseInt(offlineTransactionVolumeLimitsParameterArray[0]);
            offlineAmountLimit = Integer.parseInt(offlineTransactionVolumeLimitsParameterArray[1]);
        }
        catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
        }
    }

    int getOfflineStoredRequestsLimit() {
        return offlineStoredRequestsLimit;
    }

    int getOfflineAmountLimit() {
        return offlineAmountLimit;
    }

    /**
     * One or more digits. Failures report OfflineRequestRetryMaximumTimeIntervalFormatError.
     */
    void setOfflineStorageLimit(String offlineStorageLimit) throws ConfigurationException {
        if (offlineStorageLimit.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMaximumTimeIntervalFormatError);
        }

        if (!ChipDnaMobileUtils.isDigits(offlineStorageLimit)) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMaximumTimeIntervalFormatError);
        }

        try {
            this.offlineStorageLimit = Integer.parseInt(offlineStorageLimit);
        }
        catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMaximumTimeIntervalFormatError);
        }
    }

    int getOfflineStorageLimit() {
        return offlineStorageLimit;
    }

    /**
     * Stores into offlineRequestRetryPeriod. It takes one or more digits.
     */
    void setOfflineRequestRetryMinimumTimeInterval(String offlineRequestRetryPeriod) throws ConfigurationException {
        if (offlineRequestRetryPeriod.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMinimumTimeIntervalFormatError);
        }

        if (!ChipDnaMobileUtils.isDigits(offlineRequestRetryPeriod)) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMinimumTimeIntervalFormatError);
        }

        try {
            this.offlineRequestRetryPeriod = Integer.parseInt(offlineRequestRetryPeriod);
        }
        catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMinimumTimeIntervalFormatError);
        }
    }

    int getOfflineRequestRetryPeriod() {
        return offlineRequestRetryPeriod;
    }

    /**
     * Y/N flag pattern; empty gives false, although the stored default is true.
     */
    void setOfflineAuthsSupported(String offlineAuthsSupported) throws ConfigurationException {
        if (offlineAuthsSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineAuthsSupportedFormatError);
        } else if (offlineAuthsSupported.length() == 1) {
            final char ch = offlineAuthsSupported.charAt(0);
            if (ch == 'Y') {
                this.offlineAuthsSupported = true;
            } else if (ch == 'N') {
                this.offlineAuthsSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.OfflineAuthsSupportedFormatError);
            }
        } else {
            this.offlineAuthsSupported = false;
        }
    }

    boolean isOfflineAuthsSupported() {
        return offlineAuthsSupported;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setForcedAcceptanceSupported(String forcedAcceptanceSupported) throws ConfigurationException {
        if (forcedAcceptanceSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ForcedAcceptanceSupportedFormatError);
        } else if (forcedAcceptanceSupported.length() == 1) {
            final char ch = forcedAcceptanceSupported.charAt(0);
            if (ch == 'Y') {
                this.forcedAcceptanceSupported = true;
            } else if (ch == 'N') {
                this.forcedAcceptanceSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.ForcedAcceptanceSupportedFormatError);
            }
        } else {
            this.forcedAcceptanceSupported = false;
        }
    }

    boolean isForcedAcceptanceSupported() {
        return forcedAcceptanceSupported;
    }

    /**
     * Keeps the amount as text in major units, for example "12.50". Empty restores the "-1"
     * no-limit marker. Text such as "1.2.3" passes the digits-and-dots check but fails
     * Double.parseDouble and is rejected.
     */
    void setMaximumAmount(String maximumAmount) throws ConfigurationException {
        if (maximumAmount.length() == 0) {
            this.maximumAmount = "-1";
            return;
        }

        if (!ChipDnaMobileUtils.isDigitsAndDots(maximumAmount)) {
            throw new ConfigurationException(ConfigurationErrorCode.MaximumAmountFormatError);
        }

        double amount;

        try {
            amount = Double.parseDouble(maximumAmount);

            if (amount < 0) {
                throw new ConfigurationException(ConfigurationErrorCode.MaximumAmountFormatError);
            }
        } catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.MaximumAmountFormatError);
        }
        this.maximumAmount = maximumAmount;
    }

    /**
     * Needs a currency to be set whenever a limit is configured, because the conversion uses its
     * exponent.
     */
    int getMaximumAmountInMinorUnits() {
        if (maximumAmount.equals("-1")) {
            return -1;
        }
        return ChipDnaMobileUtils.toMinorUnitAmount(maximumAmount, this.currency.getExponent());
    }

    /**
     * Same rules as setMaximumAmount, with the minimum error code.
     */
    void setMinimumAmount(String minimumAmount) throws ConfigurationException {
        if (minimumAmount.length() == 0) {
            this.minimumAmount = "-1";
            return;
        }

        if (!ChipDnaMobileUtils.isDigitsAndDots(minimumAmount)) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumAmountFormatError);
        }

        double amount;

        try {
            amount = Double.parseDouble(minimumAmount);

            if (amount < 0) {
                throw new ConfigurationException(ConfigurationErrorCode.MinimumAmountFormatError);
            }
        } catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumAmountFormatError);
        }
        this.minimumAmount = minimumAmount;
    }

    /**
     * Same as getMaximumAmountInMinorUnits for the minimum.
     */
    int getMinimumAmountInMinorUnits() {
        if (minimumAmount.equals("-1")) {
            return -1;
        }
        return ChipDnaMobileUtils.toMinorUnitAmount(minimumAmount, this.currency.getExponent());
    }

    /**
     * Accepts the comma-separated digit list of parseCapabilityFlags and replaces the object
     * rather than editing it.
     */
    void setCardDataInputCapability(String cardDataInputCapability) throws ConfigurationException {

        final CardDataCapability newCardDataInputCapability = this.parseCapabilityFlags(cardDataInputCapability);
        if (newCardDataInputCapability == null)
        {
            throw new ConfigurationException(ConfigurationErrorCode.CardDataInputCapabilityFormatError);
        }

        this.cardDataInputCapability = newCardDataInputCapability;
    }

    boolean isCardDataIccCapable() {
        return (this.cardDataInputCapability.flags & 1) == 1;
    }

    boolean isCardDataContactlessCapable() {
        return (this.cardDataInputCapability.flags & 2) == 2;
    }

    /**
     * Either manual bit, 4 or 8, counts as manual capability.
     */
    boolean isCardDataManualCapable() {
        return (this.cardDataInputCapability.flags & 4) == 4
               || (this.cardDataInputCapability.flags & 8) == 8;
    }

    /**
     * Takes "credit,debit" digits, for example "1,0" for credit only. Only an exact "1" turns a
     * type on, so "2,1" gives debit only.
     */
    void setMagstripeAccountTypesSupported(String magstripeAccountTypesSupported) throws ConfigurationException {
        if (magstripeAccountTypesSupported.length() < 3) {
            throw new ConfigurationException(ConfigurationErrorCode.MagstripeAccountTypesSupportedFormatError);
        }

        String[] accountTypesSupportedValues = magstripeAccountTypesSupported.split(",");

        if (accountTypesSupportedValues.length != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.MagstripeAccountTypesSupportedFormatError);
        }

        for (String value : accountTypesSupportedValues) {
            if (!ChipDnaMobileUtils.isDigits(value)) {
                throw new ConfigurationException(ConfigurationErrorCode.MagstripeAccountTypesSupportedFormatError);
            }
        }

        this.magstripeCreditSupported = accountTypesSupportedValues[0].equals("1") ? true : false;
        this.magstripeDebitSupported = accountTypesSupportedValues[1].equals("1") ? true : false;
    }

    /**
     * True when at least one magstripe account type is enabled.
     */
    boolean isMagstripeAccountTypeAny() {
        return this.magstripeCreditSupported || this.magstripeDebitSupported;
    }

    boolean isMagstripeCreditSupported() {
        return this.magstripeCreditSupported;
    }

    boolean isMagstripeDebitSupported() {
        return this.magstripeDebitSupported;
    }

    /**
     * The cardholder chooses credit or debit only when the magstripe supports both account types.
     */
    boolean isCreditDebitSelectionEnabled() {
        return this.magstripeCreditSupported && this.magstripeDebitSupported;
    }

    /**
     * Y/N flag pattern; empty gives false.
     */
    void setPartialApprovalsSupported(String partialApprovalsSupported) throws ConfigurationException {
        if (partialApprovalsSupported.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsSupportedFormatError);
        } else if (partialApprovalsSupported.length() == 1) {
            final char ch = partialApprovalsSupported.charAt(0);
            if (ch == 'Y') {
                this.partialApprovalsSupported = true;
            } else if (ch == 'N') {
                this.partialApprovalsSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsSupportedFormatError);
            }
        } else {
            this.partialApprovalsSupported = false;
        }
    }

    boolean isPartialApprovalsSupported() {
        return this.partialApprovalsSupported;
    }

    /**
     * Uses digits instead of Y/N: "1" gives false and "2" gives true for auto-confirm, and empty
     * gives false.
     */
    void setPartialApprovalsCompletionSupport(String partialApprovalsCompletionSupport) throws ConfigurationException {
        if (partialApprovalsCompletionSupport.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsCompletionSupportFormatError);
        } else if (partialApprovalsCompletionSupport.length() == 1) {
            final char ch = partialApprovalsCompletionSupport.charAt(0);
            if (ch == '1') {
                this.partialApprovalsAutoconfirmSupported = false;
            } else if (ch == '2') {
                this.partialApprovalsAutoconfirmSupported = true;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsCompletionSupportFormatError);
            }
        } else {
            this.partialApprovalsAutoconfirmSupported = false;
        }
    }

    boolean isPartialApprovalsAutoconfirmSupported() {
        return this.partialApprovalsAutoconfirmSupported;
    }

    /**
     * Takes "acquirer,provider"; extra fields are ignored. Null or empty clears both overrides,
     * and a single field throws.
     */
    void setTestReceiptSelectorOverride(String testReceiptSelectorOverride) throws ConfigurationException {
        if (testReceiptSelectorOverride != null && testReceiptSelectorOverride.length() > 0) {
            String[] testReceiptSelectorOverrideValues = testReceiptSelectorOverride.split(",");

            if (testReceiptSelectorOverrideValues.length < 2) {
                throw new ConfigurationException(ConfigurationErrorCode.TestReceiptSelectorOverrideFormatError);
            }

            this.testReceiptSelectorAcquirerOverride = testReceiptSelectorOverrideValues[0];
            this.testReceiptSelectorProviderOverride = testReceiptSelectorOverrideValues[1];
        }
        else {
            this.testReceiptSelectorAcquirerOverride = null;
            this.testReceiptSelectorProviderOverride = null;
        }
    }

    String getTestReceiptSelectorAcquirerOverride() {
        return this.testReceiptSelectorAcquirerOverride;
    }

    String getTestReceiptSelectorProviderOverride() {
        return this.testReceiptSelectorProviderOverride;
    }

    /**
     * Takes "onDevice,endOfDay" with "1" meaning on, for example "1,0" for on-device only. Null or
     * empty throws rather than clearing.
     */
    void setTippingSupported(String tippingSupported) throws ConfigurationException {
        if (tippingSupported != null && tippingSupported.length() > 0) {
            String[] tippingSupportedValues = tippingSupported.split(",");

            if (tippingSupportedValues.length < 2) {
                throw new ConfigurationException(ConfigurationErrorCode.TippingSupportedFormatError);
            }

            this.onDeviceTippingSupported = tippingSupportedValues[0].equals("1") ? true : false;
            this.endOfDayTippingSupported = tippingSupportedValues[1].equals("1") ? true : false;
        }
        else {
            throw new ConfigurationException(ConfigurationErrorCode.TippingSupportedFormatError);
        }
    }

    boolean isEndOfDayTippingSupported() {
        return this.endOfDayTippingSupported;
    }

    boolean isOnDeviceTippingSupported() {
        return this.onDeviceTippingSupported;
    }

    /**
     * Only the first comma-separated field is used, and it must be "Y" or "N".
     */
    void setBinRangeWhitelistSupported(String binRangeWhitelistSupported) throws ConfigurationException {
        if (binRangeWhitelistSupported == null || binRangeWhitelistSupported.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }

        String[] binRangeWhitelistSupportedValues = binRangeWhitelistSupported.split(",");

        if (binRangeWhitelistSupportedValues.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }

        if (binRangeWhitelistSupportedValues[0].length() != 1) {
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }

        final char ch = binRangeWhitelistSupportedValues[0].charAt(0);
        if (ch == 'Y') {
            this.binRangeWhitelistSupported = true;
        } else if (ch == 'N') {
            this.binRangeWhitelistSupported = false;
        } else {
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }
    }

    boolean isBinRangeWhitelistSupported() {
        return binRangeWhitelistSupported;
    }

    /**
     * Every field must be digits, but only the first is used. Values outside 1 and 2 are stored
     * and later read as ApplicationSelection.
     */
    void setUsCommonDebitMode(String usCommonDebitModeString) throws ConfigurationException {
        if (usCommonDebitModeString == null || usCommonDebitModeString.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
        }

        String[] usCommonDebitModeStringValues = usCommonDebitModeString.split(",");

        if (usCommonDebitModeStringValues.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
        }

        for (String value : usCommonDebitModeStringValues) {
            if (!ChipDnaMobileUtils.isDigits(value)) {
                throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
            }
        }

        try {
            usCommonDebitMode = Integer.parseInt(usCommonDebitModeStringValues[0]);
        }
        catch (NumberFormatException exType) {
            throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
        }
    }

    /**
     * 1 gives CommonAid, 2 gives GlobalAid, and 0 or any other stored value gives
     * ApplicationSelection.
     */
    ChipDnaMobileCommonDebitMode getUsCommonDebitMode() {
        ChipDnaMobileCommonDebitMode common = ChipDnaMobileCommonDebitMode.ApplicationSelection;
        switch (usCommonDebitMode) {
        case 1:
            common = ChipDnaMobileCommonDebitMode.CommonAid;
            break;
        case 2:
            common = ChipDnaMobileCommonDebitMode.GlobalAid;
            break;
        case 0:
        default:
            common = ChipDnaMobileCommonDebitMode.ApplicationSelection;
            break;
        }
        return common;
    }

    /**
     * Null or empty turns deferred auths off. Otherwise the first comma-separated field must be
     * "Y" or "N".
     */
    void setDeferredAuthsSupported(String deferredAuthsSupported) throws ConfigurationException {
        if (deferredAuthsSupported == null || deferredAuthsSupported.length() <= 0) {
            this.deferredAuthsSupported = false;
            return;
        }

        String[] deferredAuthsSupportedValues = deferredAuthsSupported.split(",");

        if (deferredAuthsSupportedValues[0].length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthsSupportedFormatError);
        }

        if (deferredAuthsSupportedValues[0].equals("Y")) {
            this.deferredAuthsSupported = true;
        }
        else if (deferredAuthsSupportedValues[0].equals("N")) {
            this.deferredAuthsSupported = false;
        }
        else {
            throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthsSupportedFormatError);
        }
    }

    boolean isDeferredAuthsSupported() {
        return this.deferredAuthsSupported;
    }

    /**
     * Uses the first comma-separated field as a whole number, for example "3600,x" gives 3600.
     * Empty restores 86400.
     */
    void setDeferredAuthRequestPeriod(String deferredAuthRequestPeriod) throws ConfigurationException {
        if (deferredAuthRequestPeriod.length() <= 0) {
            this.deferredAuthRequestPeriod = 86400;
            // 1 Day
            return;
        }

        String[] deferredAuthRequestPeriodValues = deferredAuthRequestPeriod.split(",");

        int period;

        try {
            period = Integer.parseInt(deferredAuthRequestPeriodValues[0]);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthRequestPeriodFormatError);
        }

        this.deferredAuthRequestPeriod = period;
    }

    int getDeferredAuthRequestPeriod() {
        return this.deferredAuthRequestPeriod;
    }

    /**
     * Same rules as setDeferredAuthRequestPeriod; empty restores 28800.
     */
    void setDeferredAuthDeclineRetryPeriod(String deferredAuthDeclineRetryPeriod) throws ConfigurationException {
        if (deferredAuthDeclineRetryPeriod.length() <= 0) {
            this.deferredAuthDeclineRetryPeriod = 28800;
            // 8 hours
            return;
        }

        String[] deferredAuthDeclineRetryPeriodValues = deferredAuthDeclineRetryPeriod.split(",");

        int period;

        try {
            period = Integer.parseInt(deferredAuthDeclineRetryPeriodValues[0]);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthDeclineRetryPeriodFormatError);
        }

        this.deferredAuthDeclineRetryPeriod = period;
    }

    int getDeferredAuthDeclineRetryPeriod() {
        return this.deferredAuthDeclineRetryPeriod;
    }

    /**
     * Lazy parse that depends on the merchant accounts available at the time of the first read, so
     * changing the accounts does not re-parse an already cached configuration. A string that fails
     * to parse is dropped.
     */
    TerminalConfigParser getTerminalConfiguration() {

        // Parse the stored string on first use; drop it if it cannot be parsed
        if (this.terminalConfiguration == null
            &&
            this.terminalConfigurationString != null
            &&
            this.terminalConfigurationString.length() > 0) {
            this.terminalConfiguration = TerminalConfigParser.parse(this.terminalConfigurationString, getMerchantAccounts());

            if (this.terminalConfiguration == null) {
                this.terminalConfigurationString = null;
                return null;
            }
        }

        return this.terminalConfiguration;
    }

    /**
     * Validation uses parseWithoutSchemes, which needs no merchant accounts. The full parse is
     * deferred to getTerminalConfiguration by clearing the cache.
     */
    void setTerminalConfigurationString(String terminalConfigurationString) throws ConfigurationException {
        if (terminalConfigurationString == null || terminalConfigurationString.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
        }

        TerminalConfigParser terminalConfiguration = TerminalConfigParser.parseWithoutSchemes(terminalConfigurationString);

        if (terminalConfiguration == null) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
        }

        this.terminalConfiguration = null;
        this.terminalConfigurationString = terminalConfigurationString;
    }

    /**
     * Same lazy pattern as getTerminalConfiguration, parsing XML.
     */
    TerminalCAPublicKeys getTerminalCAPublicKeys() {

        // Parse the stored string on first use; drop it if it cannot be parsed
        if (this.terminalCaPublicKeys == null
            &&
            this.terminalCAPublicKeysString != null
            &&
            this.terminalCAPublicKeysString.length() > 0) {
            this.terminalCaPublicKeys = TerminalCAPublicKeys.fromXml(this.terminalCAPublicKeysString);

            if (this.terminalCaPublicKeys == null) {
                this.terminalCAPublicKeysString = null;
                return null;
            }
        }

        return terminalCaPublicKeys;
    }

    /**
     * Parses right away and keeps both forms. On failure the cache has already been overwritten
     * with null, and the old string stays.
     */
    void setTerminalCAPublicKeysString(String terminalCAPublicKeysString) throws ConfigurationException {
        if (terminalCAPublicKeysString == null || terminalCAPublicKeysString.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.CAPublicKeysFormatError);
        }

        this.terminalCaPublicKeys = TerminalCAPublicKeys.fromXml(terminalCAPublicKeysString);

        if (this.terminalCaPublicKeys == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CAPublicKeysFormatError);
        }

        this.terminalCAPublicKeysString = terminalCAPublicKeysString;
    }

    /**
     * Takes "seconds[,Y|N]", for example "120,N" for 120 with auto-disconnect off. "-1" is also
     * accepted, and empty restores 300 with the timeout on. A second field that is not a single
     * character leaves it on.
     */
    void setPinPadConnectionTimeoutString(String pinPadConnectionTimeoutString) throws ConfigurationException {
        if (pinPadConnectionTimeoutString == null || pinPadConnectionTimeoutString.length() <= 0) {
            pinPadConnectionTimeout = 300;
            pinPadConnectionTimeoutEnabled = true;
            return;
        }

        String[] strings = pinPadConnectionTimeoutString.split(",");

        // Digits or the literal "-1"; any other negative number is rejected.
        if (!ChipDnaMobileUtils.isDigits(strings[0]) && !strings[0].equals("-1")) {
            throw new ConfigurationException(ConfigurationErrorCode.PinPadConnectionTimeoutFormatError);
        }

        try {
            pinPadConnectionTimeout = Integer.parseInt(strings[0]);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.PinPadConnectionTimeoutFormatError);
        }

        if (strings.length > 1) {
            String autoDisconnectInitialRequestOperationsValue = strings[1];

            if (autoDisconnectInitialRequestOperationsValue.length() == 1) {
                final char ch = autoDisconnectInitialRequestOperationsValue.charAt(0);
                if (ch == 'Y') {
                    this.pinPadConnectionTimeoutEnabled = true;
                } else if (ch == 'N') {
                    this.pinPadConnectionTimeoutEnabled = false;
                } else {
                    throw new ConfigurationException(ConfigurationErrorCode.PinPadConnectionTimeoutFormatError);
                }
            } else {
                this.pinPadConnectionTimeoutEnabled = true;
            }
        } else {
            this.pinPadConnectionTimeoutEnabled = true;
        }
    }

    int getPinPadConnectionTimeout() {
        return pinPadConnectionTimeout;
    }

    boolean isPinPadConnectionTimeoutEnabled() {
        return this.pinPadConnectionTimeoutEnabled;
    }

    /**
     * Also cleared by setPinPadConnection when the connection changes. getPinPadType depends on it
     * for two device families.
     */
    void setPoiInformation(PointOfInteraction poiInformation) {
        this.poiInformation = poiInformation;
    }

    PointOfInteraction getPoiInformation() {
        return this.poiInformation;
    }

    RKIKeyAvailableStatus getRkiKeyAvailable() {
        return rkiKeyAvailable;
    }

    /**
     * "Y" as the first field gives available, and anything else gives unavailable. Null or empty
     * throws instead of resetting to unknown.
     */
    void setRkiKeyAvailable(String rkiKeyAvailableString) throws ConfigurationException {
        if (rkiKeyAvailableString == null || rkiKeyAvailableString.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.RkiKeyAvailableFormatError);
        }

        String[] strings = rkiKeyAvailableString.split(",");

        if (strings.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.RkiKeyAvailableFormatError);
        }

        if (strings[0].equals("Y")) {
            this.rkiKeyAvailable = RKIKeyAvailableStatus.available;
        } else {
            this.rkiKeyAvailable = RKIKeyAvailableStatus.unavailable;
        }
    }

    /**
     * Comma-separated digit list of parseCapabilityFlags, stored as a new object.
     */
    void setRefundAmountConfirmationRequired(String refundAmountConfirmationRequiredParamString)
            throws ConfigurationException {

        final CardDataCapability newRefundAmountConfirmationRequired = parseCapabilityFlags(refundAmountConfirmationRequiredParamString);
        if (newRefundAmountConfirmationRequired == null)
        {
            throw new ConfigurationException(ConfigurationErrorCode.RefundAmountConfirmationRequiredFormatError);
        }

        this.refundAmountConfirmationRequired = newRefundAmountConfirmationRequired;
    }

    CardDataCapability getRefundAmountConfirmationRequired() {
        return refundAmountConfirmationRequired;
    }

    /**
     * Same format as setRefundAmountConfirmationRequired.
     */
    void setSaleAmountConfirmationRequired(String saleAmountConfirmationRequiredParamString)
            throws ConfigurationException {

        final CardDataCapability newSaleAmountConfirmationRequired = this.parseCapabilityFlags(saleAmountConfirmationRequiredParamString);
        if (newSaleAmountConfirmationRequired == null)
        {
            throw new ConfigurationException(ConfigurationErrorCode.SaleAmountConfirmationRequiredFormatError);
        }

        this.saleAmountConfirmationRequired = newSaleAmountConfirmationRequired;
    }

    CardDataCapability getSaleAmountConfirmationRequired() {
        return saleAmountConfirmationRequired;
    }

    /**
     * Turns "icc,contactless,manual1,manual2[,extra]" into flag bits 1, 2, 4, 8 and 0x10. Only an
     * exact "1" sets a bit. For example, "1,0,1,0" gives 5 and "1,1,0,0,1" gives 19. Fewer than
     * four fields or any non-digit field returns null, which each caller turns into its own format
     * error.
     */
    private CardDataCapability parseCapabilityFlags(String paramString)
    {
        String[] numbers = paramString.split(",");

        if (numbers.length < 4) {
            return null;
        }

        for (String number : numbers)
        {
            if (!ChipDnaMobileUtils.isDigits(number)) {
                return null;
            }
        }

        final CardDataCapability cardDataInputCapability = new CardDataCapability();

        if (numbers[0].equals("1")) {
            cardDataInputCapability.flags |= 1;
        }

        if (numbers[1].equals("1")) {
            cardDataInputCapability.flags |= 2;
        }

        if (numbers[2].equals("1")) {
            cardDataInputCapability.flags |= 4;
        }

        if (numbers[3].equals("1")) {
            cardDataInputCapability.flags |= 8;
        }

        if (numbers.length > 4 && numbers[4].equals("1")) {
            // 0x10 sets bit 16 only, so it does not overlap the contactless and manual bits.
            cardDataInputCapability.flags |= 0x10;
        }

        return cardDataInputCapability;
    }

    /**
     * Null or empty gives true. Otherwise the first field must be "Y" or "N".
     */
    void setMobilePos(String mobilePosString) throws ConfigurationException {
        if (mobilePosString == null || mobilePosString.length() <= 0) {
            this.mobilePos = true;

            return;
        }

        String[] strings = mobilePosString.split(",");

        if (strings[0].length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.MobilePosFormatError);
        }

        if (strings[0].equals("Y")) {
            this.mobilePos = true;
        }
        else if (strings[0].equals("N")) {
            this.mobilePos = false;
        }
        else {
            throw new ConfigurationException(ConfigurationErrorCode.MobilePosFormatError);
        }
    }

    boolean isMobilePos() {
        return this.mobilePos;
    }

    /**
     * Empty restores 60. The first field is converted by ChipDnaMobileUtils.parseTimeoutToSeconds,
     * and its format exception becomes the interval error.
     */
    void setRequestQueueRandomTimeInterval(String requestQueueRandomTimeIntervalString) throws ConfigurationException {
        if (requestQueueRandomTimeIntervalString == null || requestQueueRandomTimeIntervalString.length() <= 0) {
            requestQueueRandomTimeInterval = 60;
            return;
        }

        String[] strings = requestQueueRandomTimeIntervalString.split(",");

        try {
            requestQueueRandomTimeInterval = ChipDnaMobileUtils.parseTimeoutToSeconds(strings[0]);
        } catch (ChipDnaMobileFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.RequestQueueRandomTimeIntervalFormatError);
        }
    }

    int getRequestQueueRandomTimeIntervalValue() {
        return requestQueueRandomTimeInterval;
    }

    /**
     * Same rules as setRequestQueueRandomTimeInterval; empty restores 60.
     */
    void setRequestQueueMinimumTimeInterval(String requestQueueMinimumTimeIntervalString) throws ConfigurationException {
        if (requestQueueMinimumTimeIntervalString == null || requestQueueMinimumTimeIntervalString.length() <= 0) {
            requestQueueMinimumTimeInterval = 60;
            return;
        }

        String[] strings = requestQueueMinimumTimeIntervalString.split(",");

        try {
            requestQueueMinimumTimeInterval = ChipDnaMobileUtils.parseTimeoutToSeconds(strings[0]);
        } catch (ChipDnaMobileFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.RequestQueueMinimumTimeIntervalFormatError);
        }
    }

    int getRequestQueueMinimumTimeIntervalValue() {
        return requestQueueMinimumTimeInterval;
    }

    /**
     * Same rules; empty restores 7200.
     */
    void setRequestQueueMaximumTimeInterval(String requestQueueMaximumTimeIntervalString) throws ConfigurationException {
        if (requestQueueMaximumTimeIntervalString == null || requestQueueMaximumTimeIntervalString.length() <= 0) {
            requestQueueMaximumTimeInterval = 7200;
            return;
        }

        String[] strings = requestQueueMaximumTimeIntervalString.split(",");

        try {
            requestQueueMaximumTimeInterval = ChipDnaMobileUtils.parseTimeoutToSeconds(strings[0]);
        } catch (ChipDnaMobileFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.RequestQueueMaximumTimeIntervalFormatError);
        }
    }

    int getRequestQueueMaximumTimeIntervalValue() {
        return requestQueueMaximumTimeInterval;
    }

    /**
     * First field as a plain integer, with no unit conversion. Any exception from the parse
     * becomes the format error, and empty restores 10000.
     */
    void setOperationHeadTimeout(String timeoutValueString) throws ConfigurationException {
        if (timeoutValueString == null || timeoutValueString.length() <= 0) {
            operationHeadTimeout = 10000;
            return;
        }

        String[] strings = timeoutValueString.split(",");

        try {
            this.operationHeadTimeout = Integer.parseInt(strings[0]);
        } catch (Exception e) {
            throw new ConfigurationException(ConfigurationErrorCode.operationHeadTimeoutFormatError);
        }
    }

    int getOperationHeadTimeoutValue() {
        return operationHeadTimeout;
    }

    /**
     * Same rules as setOperationHeadTimeout; empty restores 10000.
     */
    void setOperationPostTimeout(String timeoutValueString) throws ConfigurationException {
        if (timeoutValueString == null || timeoutValueString.length() <= 0) {
            operationPostTimeout = 10000;
            return;
        }

        String[] strings = timeoutValueString.split(",");

        try {
            this.operationPostTimeout = Integer.parseInt(strings[0]);
        } catch (Exception e) {
            throw new ConfigurationException(ConfigurationErrorCode.operationPostTimeoutFormatError);
        }
    }

    int getOperationPostTimeoutValue() {
        return operationPostTimeout;
    }

    /**
     * Same rules; empty restores 5000, and failures report operationPollTimeoutFormatError.
     */
    void setTransferModePullIntervalTimeout(String timeoutValueString) throws ConfigurationException {
        if (timeoutValueString == null || timeoutValueString.length() <= 0) {
            transferModePullIntervalTimeout = 5000;
            return;
        }

        String[] strings = timeoutValueString.split(",");

        try {
            this.transferModePullIntervalTimeout = Integer.parseInt(strings[0]);
        } catch (Exception e) {
            throw new ConfigurationException(ConfigurationErrorCode.operationPollTimeoutFormatError);
        }
    }

    int getTransferModePullIntervalTimeoutValue() {
        return transferModePullIntervalTimeout;
    }

    boolean isPciP2PESupported() {

        return this.pciP2PESupported;
    }

    /**
     * Null or empty gives false. Otherwise the first field must be "Y" or "N".
     */
    void setPciP2PESupported(String pciP2PESupportedString) throws ConfigurationException {
        if (pciP2PESupportedString == null || pciP2PESupportedString.length() <= 0) {
            pciP2PESupported = false;

            return;
        }

        String[] strings = pciP2PESupportedString.split(",");

        if (strings[0].length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.pciP2PESupportedFormatError);
        }

        if (strings[0].equals("Y")) {
            pciP2PESupported = true;
        }
        else if (strings[0].equals("N")) {
            pciP2PESupported = false;
        }
        else {
            throw new ConfigurationException(ConfigurationErrorCode.pciP2PESupportedFormatError);
        }
    }

    /**
     * Same lazy pattern as the other parsed caches. A string that fails to parse is dropped.
     */
    P2PEConfigParser getPciP2PEConfiguration() {

        // Parse the stored string on first use; drop it if it cannot be parsed
        if (this.pciP2PEConfiguration == null
            && this.pciP2PEConfigurationString != null
            && this.pciP2PEConfigurationString.length() > 0) {
            this.pciP2PEConfiguration = P2PEConfigParser.parse(this.pciP2PEConfigurationString);

            if (this.pciP2PEConfiguration == null) {
                this.pciP2PEConfigurationString = null;
                return null;
            }
        }

        return this.pciP2PEConfiguration;
    }

    /**
     * Parses right away and keeps both forms. Null or empty clears to "" and a null cache. On
     * failure the cache is null but the old string is kept.
     */
    void setPciP2PEConfigurationString(String pciP2PEXMLConfiguration) throws ConfigurationException {
        if (pciP2PEXMLConfiguration != null && pciP2PEXMLConfiguration.length() != 0) {
            this.pciP2PEConfiguration = P2PEConfigParser.parse(pciP2PEXMLConfiguration);

            if (this.pciP2PEConfiguration == null) {
                throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
            }

            this.pciP2PEConfigurationString = pciP2PEXMLConfiguration;
        }
        else {
            this.pciP2PEConfigurationString = "";
            this.pciP2PEConfiguration = null;
        }
    }

    public int getPaymentPlatformStatusInterval() {
        return this.paymentPlatformStatusInterval;
    }

    /**
     * Empty restores 60. The first field goes through parseTimeoutToSeconds, and any exception
     * becomes the format error.
     */
    void setPaymentPlatformStatusInterval(String paymentPlatformStatusIntervalValueString) throws ConfigurationException {
        if (paymentPlatformStatusIntervalValueString == null || paymentPlatformStatusIntervalValueString.length() <= 0) {
            paymentPlatformStatusInterval = 60;
            return;
        }

        String[] strings = paymentPlatformStatusIntervalValueString.split(",");

        try {
            this.paymentPlatformStatusInterval = ChipDnaMobileUtils.parseTimeoutToSeconds(strings[0]);
        } catch (Exception e) {
            throw new ConfigurationException(ConfigurationErrorCode.PaymentPlatformStatusIntervalFormatError);
        }
    }

    /**
     * MaintenanceConfig's constructor validates the string. If it throws, the assignment never
     * happens and the old settings stay.
     */
    void setRegisterMaintenanceSettings(String registerMaintenanceSettingsString) throws ConfigurationException {

        this.registerMaintenanceSettings = new MaintenanceConfig(registerMaintenanceSettingsString);
    }

    MaintenanceConfig getRegisterMaintenanceSettingsValue() {
        return registerMaintenanceSettings;
    }

    /**
     * Same capability list format, stored as a new object.
     */
    void setManualCardDataInputCapability(String paymentPlatformManualCardDataInputCapabilityValueString) throws ConfigurationException {

        final CardDataCapability newManualCardDataInputCapability = this.parseCapabilityFlags(paymentPlatformManualCardDataInputCapabilityValueString);
        if (newManualCardDataInputCapability == null)
        {
            throw new ConfigurationException(ConfigurationErrorCode.ManualCardDataInputCapabilityFormatError);
        }

        this.manualCardDataInputCapability = newManualCardDataInputCapability;
    }

    /**
     * Reads this separate manual-entry capability, not cardDataInputCapability.
     */
    boolean isManualCardDataInputCapable() {
        return (this.manualCardDataInputCapability.flags & 4) == 4
               || (this.manualCardDataInputCapability.flags & 8) == 8;
    }

    /**
     * Takes three digit fields parsed by parsePanKeyEntryFlags and replaces the object.
     */
    void setPanKeyEntrySupported(String pciPanKeyEntrySupportedString) throws ConfigurationException {

        final PanKeyEntry newPanKeyEntry = this.parsePanKeyEntryFlags(pciPanKeyEntrySupportedString);
        if (newPanKeyEntry == null)
        {
            throw new ConfigurationException(ConfigurationErrorCode.PanKeyEntrySupportedFormatError);
        }

        this.panKeyEntry = newPanKeyEntry;
    }

    boolean isPanKeyEntryCardPresent() {
        return ((this.panKeyEntry.flags & 4) == 4);
    }

    PanKeyEntry getPanKeyEntry() {
        return panKeyEntry;
    }

    boolean isPanKeyEntryManualAllowed() {
        return ((this.panKeyEntry.flags & 2) == 2);
    }

    boolean isPanKeyEntryKeyed() {
        return ((this.panKeyEntry.flags & 1) == 1);
    }

    /**
     * Maps "cardPresent,manualAllowed,keyed" to bits 4, 2 and 1, the reverse of the list order.
     * For example, "1,0,1" gives 5. Extra fields after the third are ignored.
     */
    private PanKeyEntry parsePanKeyEntryFlags(String paramString)
    {
        String[] numbers = paramString.split(",");

        if (numbers.length < 3) {
            return null;
        }

        for (int i = 0; i < 3; i++)
        {
            if (!ChipDnaMobileUtils.isDigits(numbers[i])) {
                return null;
            }
        }

        final PanKeyEntry panKeyEntry = new PanKeyEntry();

        if (numbers[0].equals("1")) {
            panKeyEntry.flags |= 4;
        }
        if (numbers[1].equals("1")) {
            panKeyEntry.flags |= 2;
        }
        if (numbers[2].equals("1")) {
            panKeyEntry.flags |= 1;
        }

        return panKeyEntry;
    }

    int getLogFileStoreCountLimit() {
        return logFileStoreCountLimit;
    }

    /**
     * Empty restores 90. The first field is parsed as an int.
     */
    void setLogFileStoreCountLimit(String logFileStoreCountLimitValue) throws ConfigurationException {
        if (logFileStoreCountLimitValue == null || logFileStoreCountLimitValue.length() <= 0) {
            logFileStoreCountLimit = 90;
            return;
        }

        String[] strings = logFileStoreCountLimitValue.split(",");

        if (strings.length <= 0) {
            throw new ConfigurationException(ConfigurationErrorCode.LogFileStoreCountLimitFormatError);
        }

        try {
            logFileStoreCountLimit = Integer.parseInt(strings[0]);
        }
        catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.LogFileStoreCountLimitFormatError);
        }
    }

    boolean isAutoConfirmSupported() {
        return autoConfirmSupported;
    }

    /**
     * Null or empty gives false. Otherwise the first field must be "Y" or "N".
     */
    void setAutoConfirmSupported(String autoConfirmSupportedString) throws ConfigurationException {
        if (autoConfirmSupportedString == null || autoConfirmSupportedString.length() <= 0) {
            this.autoConfirmSupported = false;
            return;
        }

        String[] strings = autoConfirmSupportedString.split(",");

        if (strings[0].equals("Y")) {
            autoConfirmSupported = true;
        }
        else if (strings[0].equals("N")) {
            autoConfirmSupported = false;
        }
        else {
            throw new ConfigurationException(ConfigurationErrorCode.AutoConfirmSupportedFormatError);
        }
    }

    /**
     * Delegates to insertFile with the Software category and the pin pad type resolved at this
     * moment, using digest as the file name.
     */
    void insertSoftwareFile(String digest, String updateId, String data)
            throws ConfigurationException, ChipDnaMobileException
    {
        insertFile(digest, FileCategory.Software, data, updateId, digest, getPinPadType());
    }

    /**
     * Null or empty gives false. Otherwise the first field must be "Y" or "N".
     */
    void setAccountVerificationCvmRequired(String accountVerificationCvmRequiredString)  throws ConfigurationException {
        if (accountVerificationCvmRequiredString == null || accountVerificationCvmRequiredString.length() <= 0) {
            this.accountVerificationCvmRequired = false;

            return;
        }

        String[] strings = accountVerificationCvmRequiredString.split(",");

        if (strings[0].equals("Y")) {
            accountVerificationCvmRequired = true;
        }
        else if (strings[0].equals("N")) {
            accountVerificationCvmRequired = false;
        }
        else {
            throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationCvmRequiredFormatError);
        }
    }

    boolean isAccountVerificationCvmRequired() {
        return this.accountVerificationCvmRequired;
    }

    /**
     * Same capability list format. The parameter name comes from the refund setter, but the result
     * is stored in the account verification field.
     */
    void setAccountVerificationSignatureCheckRequired(String refundAmountConfirmationRequiredParamString)
            throws ConfigurationException {

        final CardDataCapability newAccountVerificationSignatureCheckRequired = parseCapabilityFlags(refundAmountConfirmationRequiredParamString);
        if (newAccountVerificationSignatureCheckRequired == null)
        {
            throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationSignatureCheckRequiredFormatError);
        }

        this.accountVerificationSignatureCheckRequired = newAccountVerificationSignatureCheckRequired;
    }

    CardDataCapability getAccountVerificationSignatureCheckRequired() {
        return accountVerificationSignatureCheckRequired;
    }

    boolean isPreAuthsSupported() {
        return this.preAuthsSupported;
    }

    /**
     * Y/N flag pattern with logging. Failures report AccountVerificationSupportedFormatError.
     */
    void setPreAuthsSupported(String preAuthsSupported) throws ConfigurationException {
        if (preAuthsSupported.length() > 1) {
            Timber.i("PreAuthsSupported has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationSupportedFormatError);
        } else if (preAuthsSupported.length() == 1) {
            final char ch = preAuthsSupported.charAt(0);
            if (ch == 'Y') {
                this.preAuthsSupported = true;
            } else if (ch == 'N') {
                this.preAuthsSupported = false;
            } else {
                Timber.i("PreAuthsSupported has an invalid format");
                throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationSupportedFormatError);
            }
        } else {
            this.preAuthsSupported = false;
        }
    }

    /**
     * Validates the Base64 text by decoding and parsing it as an X.509 certificate, and keeps only
     * the text. Null or empty clears it. Every failure path logs and throws
     * XmlEncryptionCertificateFormatError, leaving the old value.
     */
    void setXmlEncryptionCertificate(String xmlEncryptionCertificateString) throws ConfigurationException
    {
        if (xmlEncryptionCertificateString == null || xmlEncryptionCertificateString.length() == 0) {
            this.xmlEncryptionCertificateString = null;
            return;
        }


        try {
            // Decoded with the library's default options, unlike insertFile's optioned decode. The
            // IOException and UnsupportedEncodingException catches below cover decoding errors.
            byte[] certBytes = Base64.decode(xmlEncryptionCertificateString);
            ByteArrayInputStream certBis = new ByteArrayInputStream(certBytes);

            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final Certificate cert = cf.generateCertificate(certBis);

            if (cert == null) {
                Timber.w("Failed to read certificate");
                throw new ConfigurationException(ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
            }

            // An X.509 CertificateFactory is expected to yield "X.509"; the type check is a
            // further guard before the text is accepted.
            if (!cert.getType().equals("X.509")) {
                Timber.w("Certificate reporting invalid type %s", cert.getType());
                throw new ConfigurationException(
                        ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
            }
        }
        catch (CertificateException e)
        {
            Timber.w(e, "Certification exception thrown");
            throw new ConfigurationException(
                    ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
        }
        catch (UnsupportedEncodingException e) {
            Timber.w(e, "Unsupported encoding exception thrown");
            throw new ConfigurationException(
                    ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
        }
        catch (IOException e) {
            Timber.w(e, "Decoding error when validating certificate");
            throw new ConfigurationException(
                    ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
        }

        // Reached only after the certificate has parsed, so a stored non-empty value parsed at
        // least once.
        this.xmlEncryptionCertificateString = xmlEncryptionCertificateString;
    }

    /**
     * Parses the stored text afresh on each call. Returns null when none is set, and passes decode
     * and certificate errors to the caller.
     */
    X509Certificate getXmlEncryptionCertificate() throws CertificateException, IOException
    {
        if (this.xmlEncryptionCertificateString == null ||
            this.xmlEncryptionCertificateString.isEmpty())
        {
            return null;
        }

        byte[] certBytes = Base64.decode(this.xmlEncryptionCertificateString);
        ByteArrayInputStream certBis = new ByteArrayInputStream(certBytes);

        final CertificateFactory cf = CertificateFactory.getInstance("X.509");

        return (X509Certificate)cf.generateCertificate(certBis);
    }

    /**
     * Null or empty gives false. Otherwise the first field must be exactly "Y" or "N", with each
     * rejection logged.
     */
    void setDelayOnlineProcessingSupported(String delayOnlineProcessingSupportedString) throws ConfigurationException
    {
        if(delayOnlineProcessingSupportedString == null || delayOnlineProcessingSupportedString.length() == 0){
            this.delayOnlineProcessingSupported = false;
            return;
        }
        String[] strings = delayOnlineProcessingSupportedString.split(",");

        // Guards input made only of commas, such as ",", which String.split turns into an empty
        // array.
        if (strings.length <= 0) {
            Timber.i("delayOnlineProcessingSupported has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.DelayOnlineProcessingSupportedFormatError);
        }

        final String flag = strings[0];

        if (flag.length() != 1) {
            Timber.i("delayOnlineProcessingSupported has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.DelayOnlineProcessingSupportedFormatError);
        }

        final char ch = flag.charAt(0);
        if (ch == 'Y') {
            this.delayOnlineProcessingSupported = true;
        } else if (ch == 'N') {
            this.delayOnlineProcessingSupported = false;
        } else {
            Timber.i("delayOnlineProcessingSupported has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.DelayOnlineProcessingSupportedFormatError);
        }
    }

    boolean isDelayOnlineProcessingSupported()
    {
        return this.delayOnlineProcessingSupported;
    }

    static String getApplicationName() {
        return applicationName;
    }

    static String getReleaseName() {
        return releaseName;
    }
}
