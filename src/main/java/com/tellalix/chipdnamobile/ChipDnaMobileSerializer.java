/*
 * Converts the SDK's status, receipt, card hash, version, merchant, currency, pin pad and
 * application objects to and from small XML strings. Each kind has a serialize method that builds
 * a standalone UTF-8 document with Android's XmlSerializer into a StringWriter, and a deserialize
 * method that walks the string with an XmlPullParser. Both sides share the tag and attribute
 * constants declared at the top, so changing one changes the written and the accepted XML
 * together. Parsers follow one pattern: require the root start tag, loop on next() until an
 * END_TAG, skip other events, dispatch on element name, and let readTextElement or a nested helper
 * consume each child up to that child's own end tag. Serializers log any caught failure with
 * Timber and rethrow it as a RuntimeException, while deserializers let XmlPullParserException,
 * IOException and parse errors reach the caller.
 */
package com.tellalix.chipdnamobile;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import timber.log.Timber;

/**
 * Holds no instance state: each call creates its own serializer, writer or parser, so nothing is
 * shared between calls.
 */
public class ChipDnaMobileSerializer {

    /**
     * Card hash list names: CardHashes is the root, each CardHash carries the hash as text and its
     * scope and source as attributes.
     */
    public static final String CardHashesTag = "CardHashes";
    public static final String CardHashTag = "CardHash";
    public static final String CardHashSourceAttribute = "source";
    public static final String CardHashScopeAttribute = "scope";
    /**
     * Receipt names: each ReceiptItem carries its priority as an attribute and its id, label,
     * value and inclusion as child elements.
     */
    public static final String ReceiptDataTag = "ReceiptData";
    public static final String ReceiptItemTag = "ReceiptItem";
    public static final String ReceiptItemIdTag = "ReceiptItemId";
    public static final String ReceiptPriorityAttribute = "priority";
    /**
     * Generic key/value item names, written by writeMap and read back by parseErrorInformation and
     * parseRequestTypeMap.
     */
    public static final String HashMapItemTag = "Item";
    public static final String HashMapKeyTag = "Key";
    public static final String HashMapValueTag = "Value";
    public static final String ReceiptLabelTag = "Label";
    /**
     * Has the same text as HashMapValueTag; the two never meet because each parser checks for it
     * only inside its own parent element.
     */
    public static final String ReceiptValueTag = "Value";
    public static final String ReceiptInclusionTag = "Inclusion";
    /**
     * Merchant names; IdAttribute is reused on Merchant, CardScheme and TransactionType elements,
     * and Name is also the text of DeviceStatusNameTag.
     */
    public static final String MerchantDataTag = "MerchantData";
    public static final String MerchantTag = "Merchant";
    public static final String IdAttribute = "id";
    public static final String CategoryCodeAttribute = "mcc";
    public static final String MerchantNameTag = "Name";
    public static final String CardSchemesTag = "CardSchemes";
    public static final String CardSchemeTag = "CardScheme";
    public static final String TransactionTypesTag = "TransactionTypes";
    public static final String TransactionTypeTag = "TransactionType";
    /**
     * Currencies appears both under AvailableCurrencies, where it carries a payment-method
     * attribute, and inside a Merchant without one; parseCurrencies reads both forms, and each
     * Currency holds all its data in the four attributes below.
     */
    public static final String CurrenciesTag = "Currencies";
    public static final String CurrencyTag = "Currency";
    public static final String NumericCodeAttribute = "numeric-code";
    public static final String CharCodeAttribute = "char-code";
    public static final String SymbolAttribute = "symbol";
    public static final String ExponentAttribute = "exponent";
    public static final String AvailableCurrenciesTag = "AvailableCurrencies";
    public static final String PaymentMethodAttribute = "payment-method";
    /**
     * Pin pad names: each PinPad holds the pad name as text and its connection type as an
     * attribute.
     */
    public static final String PinPadsTag = "PinPads";
    public static final String PinPadTag = "PinPad";
    public static final String PinPadConnectionTypeAttribute = "connection-type";
    public static final String ApplicationTag = "Application";
    public static final String ApplicationNameAttribute = "application-name";
    public static final String ApplicationPriorityAttribute = "application-priority";
    public static final String AvailableApplicationsTag = "AvailableApplications";

    /**
     * Terminal status names; enabled is an attribute on the root, the other values are child
     * elements.
     */
    public static final String TerminalStatusTag = "TerminalStatus";
    public static final String EnabledAttribute = "enabled";
    public static final String TerminalIdTag = "TerminalId";
    public static final String TransactionKeyTag = "TransactionKey";
    public static final String ApiKeyTag = "ApiKey";
    public static final String WebMisUsernameTag = "WebMisUsername";
    public static final String WebMisPasswordTag = "WebMisPassword";

    /**
     * Payment platform status names; Errors wraps a list of Error elements.
     */
    public static final String PaymentPlatformStatusTag = "PaymentPlatformStatus";
    public static final String AvailabilityStateTag = "AvailabilityState";
    public static final String LocalDateTimeTag = "LocalDateTime";
    public static final String LocalDateTimeFormatTag = "LocalDateTimeFormat";
    public static final String PaymentPlatformStatusCheckDateTimeTag = "PaymentPlatformStatusCheckDateTime";
    public static final String PaymentPlatformStatusCheckDateTimeFormatTag = "PaymentPlatformStatusCheckDateTimeFormat";
    public static final String ErrorsTag = "Errors";
    public static final String ErrorTag = "Error";

    /**
     * TMS status names; DateTimeFormatTag is shared with the request queue status document.
     */
    public static final String DaysUntilConfigUpdateRequiredTag = "DaysUntilConfigUpdateRequired";
    public static final String LastConfigUpdateDateTimeTag = "LastConfigUpdateDateTime";
    public static final String RequiredConfigUpdateDateTimeTag = "RequiredConfigUpdateDateTime";
    public static final String DateTimeFormatTag = "DateTimeFormat";
    public static final String TmsStatusTag = "TmsStatus";

    /**
     * Request queue status names: counters and limits are text elements, the four by-type maps use
     * the Item/Key/Value layout, and FailedOfflineRequests wraps FailedRequest texts.
     */
    public static final String RequestQueueStatusTag = "RequestQueueStatus";
    public static final String TotalNumberOfPendingRequestsTag = "TotalNumberOfPendingRequests";
    public static final String TotalNumberOfFailedRequestsTag = "TotalNumberOfFailedRequests";
    public static final String PendingRequestsStorageLimitTag = "PendingRequestsStorageLimit";
    public static final String PendingRequestValueLimitTag = "PendingRequestsValueLimit";
    public static final String TotalPendingValueStoredTag = "TotalPendingValueStored";
    public static final String TotalFailedValueStoredTag = "TotalFailedValueStored";
    public static final String PendingRequestTotalsByRequestTypeTag = "PendingRequestTotalsByRequestType";
    public static final String PendingRequestVolumesByRequestTypeTag = "PendingRequestVolumesByRequestType";
    public static final String FailedRequestTotalsByRequestTypeTag = "FailedRequestsTotalsByRequestType";
    public static final String FailedRequestVolumesByRequestType = "FailedRequestVolumesByRequestType";
    public static final String OldestPendingRequestDateTimeTag = "OldestPendingRequestDateTime";
    public static final String FailedRequestTag = "FailedRequest";
    public static final String FailedOfflineRequestsTag = "FailedOfflineRequests";

    /**
     * Device status names; Name and Error have the same texts as MerchantNameTag and ErrorTag,
     * told apart only by which root the parser is under.
     */
    public static final String DeviceStatusRootTag = "DeviceStatus";
    public static final String DeviceStatusNameTag = "Name";
    public static final String DeviceStatusTag = "Status";
    public static final String DeviceStatusMakeTag = "Make";
    public static final String DeviceStatusModelTag = "Model";
    public static final String DeviceStatusFirmwareNameTag = "FirmwareName";
    public static final String DeviceStatusFirmwareVersionTag = "FirmwareVersion";
    public static final String DeviceStatusSerialNumTag = "SerialNum";
    public static final String DeviceStatusAvailabilityErrorTag = "Error";
    public static final String DeviceStatusErrorInformationTag = "ErrorInformation";

    /**
     * Version information names, one element per string of VersionInformation.
     */
    public static final String VersionInformationTag = "VersionInformation";
    public static final String VersionTag = "ChipDnaVersion";
    public static final String ReleaseNameTag = "ChipDnaReleaseName";
    public static final String ApplicationNameTag = "ChipDnaApplicationName";

    /**
     * Writes one ReceiptItem per map entry in the order the map's key set iterates, with the key
     * as the ReceiptItemId text. Label and Value are left out when null, while priority and
     * inclusion are written for every item. Because the catch takes any Exception, a null entry or
     * a null inclusion ends up logged and rethrown as a RuntimeException rather than as a
     * NullPointerException.
     */
    static String serializeReceiptData(Map<String, ReceiptField> data) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            // Declares UTF-8 with standalone set; the encoding is only declared, since the
            // characters go into a StringWriter and the caller receives a String.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", ReceiptDataTag);
            for (String key :
                    data.keySet()) {
                // Looked up by key rather than iterating entries; a null value for a key fails at
                // getPriority and is reported through the catch below.
                ReceiptField receiptField = data.get(key);
                xmlSerializer.startTag("", ReceiptItemTag);
                // The int priority is written as decimal text, e.g. 5 becomes priority="5", which
                // parseReceiptItem turns back into an int.
                xmlSerializer.attribute("", ReceiptPriorityAttribute, Integer.toString(receiptField.getPriority()));
                xmlSerializer.startTag("", ReceiptItemIdTag);
                xmlSerializer.text(key);
                xmlSerializer.endTag("", ReceiptItemIdTag);
                if (receiptField.getLabel() != null) {
                    xmlSerializer.startTag("", ReceiptLabelTag);
                    xmlSerializer.text(receiptField.getLabel());
                    xmlSerializer.endTag("", ReceiptLabelTag);
                }
                if (receiptField.getValue() != null) {
                    xmlSerializer.startTag("", ReceiptValueTag);
                    xmlSerializer.text(receiptField.getValue());
                    xmlSerializer.endTag("", ReceiptValueTag);
                }
                xmlSerializer.startTag("", ReceiptInclusionTag);
                // Written as the enum constant name so that parseReceiptItem can restore it with
                // ReceiptFieldInclusion.valueOf.
                xmlSerializer.text(receiptField.getInclusion().name());
                xmlSerializer.endTag("", ReceiptInclusionTag);
                xmlSerializer.endTag("", ReceiptItemTag);
            }
            xmlSerializer.endTag("", ReceiptDataTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the map written by serializeReceiptData, keyed by each item's ReceiptItemId. The
     * result is a new HashMap, so the iteration order of the written map is not kept, and an item
     * repeating an earlier id replaces it. Direct children of the root other than ReceiptItem are
     * not handed to any parser.
     */
    public static Map<String, ReceiptField> deserializeReceiptData(String serializedTemplate) throws XmlPullParserException, IOException {
        Map<String, ReceiptField> receiptData = new HashMap<>();

        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedTemplate));
        // nextTag skips leading whitespace to land on the root start tag; require then throws
        // XmlPullParserException if the root is not ReceiptData.
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, ReceiptDataTag);
        // Moves one event per pass; parseReceiptItem consumes each item through its own end tag,
        // so the END_TAG that stops this loop is the root's.
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            // Also stops when the input runs out before the root's end tag, returning whatever
            // items were read so far.
            if (xmlParser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
            // Whitespace text between items and other non-start events are passed over.
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(ReceiptItemTag)) {
                parseReceiptItem(xmlParser, receiptData);
            }
        }
        return receiptData;
    }

    /**
     * Reads one ReceiptItem, starting on its start tag and finishing on its end tag, then stores
     * the field under its id. Children that are absent leave label, value and inclusion null and
     * priority 0, and child order does not matter. The item is stored even without a
     * ReceiptItemId, in which case its key is null.
     */
    private static void parseReceiptItem(XmlPullParser xmlParser, Map<String, ReceiptField> map) throws IOException, XmlPullParserException {
        String itemId = null;
        int priority = 0;
        String label = null;
        String value = null;
        ReceiptFieldInclusion inclusion = null;

        // Called only from deserializeReceiptData once it has seen the ReceiptItem name, so this
        // check guards the precondition rather than selecting a case.
        xmlParser.require(XmlPullParser.START_TAG, null, ReceiptItemTag);
        // Attributes can only be read while the parser is on this start tag, so priority is taken
        // before the loop moves on; an absent or empty attribute keeps 0, "3" gives 3, and
        // non-numeric text throws NumberFormatException to the caller.
        String priorityString = xmlParser.getAttributeValue("", ReceiptPriorityAttribute);
        if (priorityString != null && priorityString.length() > 0) {
            priority = Integer.valueOf(priorityString);
        }
        // Each child is read through its own end tag by readTextElement, so the END_TAG that ends
        // this loop belongs to the ReceiptItem.
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(ReceiptItemIdTag)) {
                itemId = readTextElement(xmlParser, ReceiptItemIdTag);
            } else if (name.equals(ReceiptLabelTag)) {
                label = readTextElement(xmlParser, ReceiptLabelTag);
            } else if (name.equals(ReceiptValueTag)) {
                value = readTextElement(xmlParser, ReceiptValueTag);
            } else if (name.equals(ReceiptInclusionTag)) {
                String inclusionText = readTextElement(xmlParser, ReceiptInclusionTag);
                // readTextElement returns "" rather than null for an empty element, so an empty
                // Inclusion reaches valueOf and throws IllegalArgumentException; only a missing
                // Inclusion element leaves inclusion null.
                if (inclusionText != null) {
                    inclusion = ReceiptFieldInclusion.valueOf(inclusionText);
                }
            }
        }
        // The constructor takes label, value, inclusion and priority, the same four values
        // serializeReceiptData wrote for this id.
        ReceiptField field = new ReceiptField(label, value, inclusion, priority);
        map.put(itemId, field);
    }

    /**
     * Reads an element that holds only text. Precondition: the parser is on its start tag;
     * postcondition: it is on the matching end tag, which every caller's loop relies on. For
     * <Label>Total</Label> it returns "Total"; for <Label/> or <Label></Label> next() lands
     * straight on END_TAG and it returns "". A child element inside would make nextTag stop on
     * that child's start tag and the final require throw XmlPullParserException.
     */
    private static String readTextElement(XmlPullParser xmlParser, String tagName) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, null, tagName);
        String value = "";
        // Any event other than TEXT right after the start tag skips the read and keeps the empty
        // string as the result.
        if (xmlParser.next() == XmlPullParser.TEXT) {
            value = xmlParser.getText();
            // move to the end of this tag
            xmlParser.nextTag();
        }
        // Confirms the parser sits on this element's end tag, so the caller's next() call moves to
        // the following sibling or to the parent's end tag.
        xmlParser.require(XmlPullParser.END_TAG, null, tagName);
        return value;
    }

    /**
     * Writes each hash as a CardHash element with the hash value as text and the scope and source
     * enum constant names as attributes. List order is kept, and deserializeCardHashes reads the
     * hashes back in the same order. A null scope or source fails at name() and is logged and
     * rethrown as a RuntimeException by the catch.
     */
    static String serializeCardHashes(List<CardHash> cardHashes) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", CardHashesTag);
            for (CardHash cardHash : cardHashes) {
                xmlSerializer.startTag("", CardHashTag);
                // Attributes are written before the text because XmlSerializer accepts attribute
                // calls only directly after startTag.
                xmlSerializer.attribute("", CardHashScopeAttribute, cardHash.getScope().name());
                xmlSerializer.attribute("", CardHashSourceAttribute, cardHash.getSource().name());
                xmlSerializer.text(cardHash.getValue());
                xmlSerializer.endTag("", CardHashTag);
            }
            xmlSerializer.endTag("", CardHashesTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Every element child of the root must be a CardHash or require throws XmlPullParserException.
     * Missing or empty scope and source attributes give null enum values, and names that match no
     * constant throw IllegalArgumentException from valueOf. An empty root yields an empty list.
     */
    public static List<CardHash> deserializeCardHashes(String serializedCardHashes) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedCardHashes));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, CardHashesTag);
        List<CardHash> cardHashes = new ArrayList<>();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            xmlParser.require(XmlPullParser.START_TAG, null, CardHashTag);
            // Both attributes are read before readTextElement, which moves the parser off the
            // start tag where attributes are available.
            String hashScopeString = xmlParser.getAttributeValue("", CardHashScopeAttribute);
            CardHash.Scope scope = null;
            if (hashScopeString != null && hashScopeString.length() > 0) {
                scope = CardHash.Scope.valueOf(hashScopeString);
            }
            String hashSourceString = xmlParser.getAttributeValue("", CardHashSourceAttribute);
            CardHash.Source source = null;
            if (hashSourceString != null && hashSourceString.length() > 0) {
                source = CardHash.Source.valueOf(hashSourceString);
            }
            // Leaves the parser on this CardHash's end tag, so the loop's next call reaches the
            // following CardHash or the root's end tag; an empty CardHash gives "" as the value.
            String cardHashValue = readTextElement(xmlParser, CardHashTag);
            cardHashes.add(new CardHash(cardHashValue, scope, source));
        }
        return cardHashes;
    }

    /**
     * Writes version, release name and application name as three child elements in a fixed order;
     * unlike the other serializers here, none of them is checked for null before being written.
     */
    static String serializeVersionInformation(VersionInformation version) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", VersionInformationTag);
            xmlSerializer.startTag("", VersionTag);
            xmlSerializer.text(version.getVersion());
            xmlSerializer.endTag("", VersionTag);
            xmlSerializer.startTag("", ReleaseNameTag);
            xmlSerializer.text(version.getReleaseName());
            xmlSerializer.endTag("", ReleaseNameTag);
            xmlSerializer.startTag("", ApplicationNameTag);
            xmlSerializer.text(version.getApplicationName());
            xmlSerializer.endTag("", ApplicationNameTag);
            xmlSerializer.endTag("", VersionInformationTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (Exception e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Child order does not matter; each recognised name fills its variable, and an element that is
     * absent leaves that value null in the returned VersionInformation, while an empty one gives
     * "".
     */
    public static VersionInformation deserializeVersionInformation(String serializedVersionInfo) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedVersionInfo));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, VersionInformationTag);
        String version = null;
        String releaseName = null;
        String applicationName = null;
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(VersionTag)) {
                version = readTextElement(xmlParser, VersionTag);
            } else if (name.equals(ReleaseNameTag)) {
                releaseName = readTextElement(xmlParser, ReleaseNameTag);
            } else if (name.equals(ApplicationNameTag)) {
                applicationName = readTextElement(xmlParser, ApplicationNameTag);
            }
        }
        return new VersionInformation(version, releaseName, applicationName);
    }

    /**
     * Writes the optional string fields only when non-null, but writes Status in every case,
     * turned into text by DeviceStatus.toStatusString and read back with fromStatusString. The
     * error information map goes inside ErrorInformation through writeMap only when it has
     * entries. Only IOException is caught here, so runtime exceptions such as a
     * NullPointerException reach the caller unwrapped.
     */
    static String serializeDeviceStatus(DeviceStatus deviceStatus) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", DeviceStatusRootTag);

            if (deviceStatus.getName() != null) {
                xmlSerializer.startTag("", DeviceStatusNameTag);
                xmlSerializer.text(deviceStatus.getName());
                xmlSerializer.endTag("", DeviceStatusNameTag);
            }

            xmlSerializer.startTag("", DeviceStatusTag);
            xmlSerializer.text(DeviceStatus.toStatusString(deviceStatus.getStatus()));
            xmlSerializer.endTag("", DeviceStatusTag);

            if (deviceStatus.getMake() != null) {
                xmlSerializer.startTag("", DeviceStatusMakeTag);
                xmlSerializer.text(deviceStatus.getMake());
                xmlSerializer.endTag("", DeviceStatusMakeTag);
            }

            if (deviceStatus.getModel() != null) {
                xmlSerializer.startTag("", DeviceStatusModelTag);
                xmlSerializer.text(deviceStatus.getModel());
                xmlSerializer.endTag("", DeviceStatusModelTag);
            }

            if (deviceStatus.getFirmwareName() != null) {
                xmlSerializer.startTag("", DeviceStatusFirmwareNameTag);
                xmlSerializer.text(deviceStatus.getFirmwareName());
                xmlSerializer.endTag("", DeviceStatusFirmwareNameTag);
            }

            if (deviceStatus.getFirmwareVersion() != null) {
                xmlSerializer.startTag("", DeviceStatusFirmwareVersionTag);
                xmlSerializer.text(deviceStatus.getFirmwareVersion());
                xmlSerializer.endTag("", DeviceStatusFirmwareVersionTag);
            }

            if (deviceStatus.getSerialNumber() != null) {
                xmlSerializer.startTag("", DeviceStatusSerialNumTag);
                xmlSerializer.text(deviceStatus.getSerialNumber());
                xmlSerializer.endTag("", DeviceStatusSerialNumTag);
            }

            if (deviceStatus.getAvailabilityError() != null) {
                // Uses the element name Error, the same text as ErrorTag; deserializeDeviceStatus
                // matches it only as a direct child of DeviceStatus, so there is no clash.
                xmlSerializer.startTag("", DeviceStatusAvailabilityErrorTag);
                xmlSerializer.text(deviceStatus.getAvailabilityError());
                xmlSerializer.endTag("", DeviceStatusAvailabilityErrorTag);
            }

            // An empty map is treated like null and left out, which agrees with
            // parseErrorInformation returning null when it finds no items.
            if (deviceStatus.getErrorInformation() != null && deviceStatus.getErrorInformation().size() > 0) {
                xmlSerializer.startTag("",DeviceStatusErrorInformationTag);
                writeMap(deviceStatus.getErrorInformation(), xmlSerializer);
                xmlSerializer.endTag("",DeviceStatusErrorInformationTag);
            }

            xmlSerializer.endTag("", DeviceStatusRootTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts from a DeviceStatus built with its no-argument constructor and calls only the setters
     * whose elements are present, so fields with no element keep that constructor's values. Child
     * order does not matter.
     */
    public static DeviceStatus deserializeDeviceStatus(String serializedDeviceStatus) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedDeviceStatus));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, DeviceStatusRootTag);
        DeviceStatus deviceStatus = new DeviceStatus();

        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(DeviceStatusNameTag)) {
                deviceStatus.setName(readTextElement(xmlParser, DeviceStatusNameTag));
            } else if (name.equals(DeviceStatusTag)) {
                String statusString = readTextElement(xmlParser, DeviceStatusTag);
                // The status text is handed to fromStatusString, the inverse of the toStatusString
                // call used when writing.
                deviceStatus.setStatus(DeviceStatus.fromStatusString(statusString));
            } else if (name.equals(DeviceStatusMakeTag)) {
                deviceStatus.setMake(readTextElement(xmlParser, DeviceStatusMakeTag));
            } else if (name.equals(DeviceStatusModelTag)) {
                deviceStatus.setModel(readTextElement(xmlParser, DeviceStatusModelTag));
            } else if (name.equals(DeviceStatusFirmwareNameTag)) {
                deviceStatus.setFirmwareName(readTextElement(xmlParser, DeviceStatusFirmwareNameTag));
            } else if (name.equals(DeviceStatusFirmwareVersionTag)) {
                deviceStatus.setFirmwareVersion(readTextElement(xmlParser, DeviceStatusFirmwareVersionTag));
            } else if (name.equals(DeviceStatusSerialNumTag)) {
                deviceStatus.setSerialNumber(readTextElement(xmlParser, DeviceStatusSerialNumTag));
            } else if (name.equals(DeviceStatusAvailabilityErrorTag)) {
                deviceStatus.setAvailabilityError(readTextElement(xmlParser, DeviceStatusAvailabilityErrorTag));
            } else if (name.equals(DeviceStatusErrorInformationTag)) {
                // parseErrorInformation consumes the whole ErrorInformation subtree and ends on
                // its end tag; it may return null, which is passed to the setter unchanged.
                deviceStatus.setErrorInformation(parseErrorInformation(xmlParser));
            }
        }
        return deviceStatus;
    }

    /**
     * Reads Item elements, each holding a Key and a Value text. An item without a Key is dropped,
     * one with a Key but no Value is stored with a null value, and a repeated key replaces the
     * earlier value. Returns null rather than an empty map when nothing was stored, so
     * <ErrorInformation/> gives null.
     */
    private static HashMap<String, String> parseErrorInformation(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        HashMap<String, String> results = new HashMap<>();
        xmlParser.require(XmlPullParser.START_TAG, null, DeviceStatusErrorInformationTag);
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(HashMapItemTag)) {
                String key = null, value = null;
                // Already guaranteed by the name check above; it confirms the parser is on the
                // Item start tag before the inner loop starts.
                xmlParser.require(XmlPullParser.START_TAG, null, HashMapItemTag);
                // The inner loop ends on the Item's end tag because Key and Value are each read
                // through their own end tags by readTextElement.
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String itemName = xmlParser.getName();
                    if (itemName.equals(HashMapKeyTag)) {
                        key = readTextElement(xmlParser, HashMapKeyTag);
                    } else if (itemName.equals(HashMapValueTag)) {
                        value = readTextElement(xmlParser, HashMapValueTag);
                    }
                }
                if (key != null) {
                    results.put(key, value);
                }
            }
        }
        return results.size() > 0 ? results : null;
    }

    /**
     * Writes one Item per entry, with Key and Value texts taken from toString(), in the map's key
     * set order. Readers undo this differently: parseErrorInformation keeps both as strings, while
     * parseRequestTypeMap passes the key text to Enum.valueOf and the value to Long.parseLong, so
     * for those maps the key's toString must equal the constant name. A null key or value fails at
     * toString with NullPointerException.
     */
    private static <K, V> void writeMap(HashMap<K, V> map, XmlSerializer xmlSerializer) throws IOException {
        for (K key : map.keySet()) {
            xmlSerializer.startTag("",HashMapItemTag);
            xmlSerializer.startTag("",HashMapKeyTag);
            xmlSerializer.text(key.toString());
            xmlSerializer.endTag("",HashMapKeyTag);
            xmlSerializer.startTag("",HashMapValueTag);
            xmlSerializer.text(map.get(key).toString());
            xmlSerializer.endTag("",HashMapValueTag);
            xmlSerializer.endTag("",HashMapItemTag);
        }
    }

    /**
     * Numeric elements go through Long.parseLong, so an empty element, read as "", or non-digit
     * text throws NumberFormatException to the caller. The four by-type maps each go through
     * parseRequestTypeMap, which returns null when it finds no items. Fields whose elements are
     * absent keep the values from the no-argument constructor.
     */
    public static RequestQueueStatus deserializeRequestQueueStatus(String serializedRequestQueueStatus) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedRequestQueueStatus));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, RequestQueueStatusTag);
        RequestQueueStatus queueStatus = new RequestQueueStatus();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(TotalNumberOfPendingRequestsTag)) {
                // readTextElement leaves the parser on this element's end tag before the value is
                // parsed, so a failed parse stops the whole method rather than just this field.
                queueStatus.setTotalNumberOfPendingRequests(Long.parseLong(readTextElement(xmlParser, TotalNumberOfPendingRequestsTag)));
            } else if (name.equals(TotalNumberOfFailedRequestsTag)) {
                queueStatus.setTotalNumberOfFailedRequests(Long.parseLong(readTextElement(xmlParser, TotalNumberOfFailedRequestsTag)));
            } else if (name.equals(PendingRequestsStorageLimitTag)) {
                queueStatus.setPendingRequestsStorageLimit(Long.parseLong(readTextElement(xmlParser, PendingRequestsStorageLimitTag)));
            } else if (name.equals(PendingRequestValueLimitTag)) {
                queueStatus.setPendingRequestsValueLimit(Long.parseLong(readTextElement(xmlParser, PendingRequestValueLimitTag)));
            } else if (name.equals(TotalPendingValueStoredTag)) {
                queueStatus.setTotalPendingValueStored(Long.parseLong(readTextElement(xmlParser, TotalPendingValueStoredTag)));
            } else if (name.equals(TotalFailedValueStoredTag)) {
                queueStatus.setTotalFailedValueStored(Long.parseLong(readTextElement(xmlParser, TotalFailedValueStoredTag)));
            } else if (name.equals(DateTimeFormatTag)) {
                queueStatus.setDateTimeFormat(readTextElement(xmlParser, DateTimeFormatTag));
            } else if (name.equals(OldestPendingRequestDateTimeTag)) {
                queueStatus.setDateTimeOfOldestStoredRequest(readTextElement(xmlParser, OldestPendingRequestDateTimeTag));
            } else if (name.equals(PendingRequestTotalsByRequestTypeTag)) {
                // The same helper serves all four by-type maps; the second argument tells it which
                // wrapper element the parser must be on.
                queueStatus.setPendingRequestTotalsByRequestType(parseRequestTypeMap(xmlParser, PendingRequestTotalsByRequestTypeTag));
            } else if (name.equals(PendingRequestVolumesByRequestTypeTag)) {
                queueStatus.setPendingRequestVolumesByRequestType(parseRequestTypeMap(xmlParser, PendingRequestVolumesByRequestTypeTag));
            } else if (name.equals(FailedRequestTotalsByRequestTypeTag)) {
                queueStatus.setFailedRequestTotalsByRequestType(parseRequestTypeMap(xmlParser, FailedRequestTotalsByRequestTypeTag));
            } else if (name.equals(FailedRequestVolumesByRequestType)) {
                queueStatus.setFailedRequestVolumesByRequestType(parseRequestTypeMap(xmlParser, FailedRequestVolumesByRequestType));
            }

            // Checked in a separate if after the chain; none of the earlier names equals this one,
            // so for any element at most one branch runs.
            if (name.equals(FailedOfflineRequestsTag)) {
                xmlParser.require(XmlPullParser.START_TAG, null, FailedOfflineRequestsTag);
                List<String> offlineRequestErrors = new ArrayList<>();
                // The loop ends on the FailedOfflineRequests end tag; children other than
                // FailedRequest are not stored.
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String itemName = xmlParser.getName();
                    if (itemName.equals(FailedRequestTag)) {
                        String queuedRequestError = readTextElement(xmlParser, FailedRequestTag);
                        offlineRequestErrors.add(queuedRequestError);
                    }
                }

                // The list is set only when it holds at least one error, so an empty wrapper
                // leaves the field as the constructor left it.
                if (offlineRequestErrors.size() > 0) {
                    queueStatus.setFailedOfflineRequests(offlineRequestErrors);
                }
            }
        }
        return queueStatus;
    }

    /**
     * Shared by all four by-type maps; rootTag names the wrapper the parser must be on and is also
     * the tag whose end stops the loop. Each Item's Key text must be a CEMOfflineRequestType
     * constant name, otherwise Enum.valueOf throws IllegalArgumentException, and its Value must
     * parse as a long: a Key naming a constant with Value "12" stores that constant mapped to 12L.
     * A repeated key replaces the earlier count, and the method returns null when no item was
     * stored.
     */
    private static HashMap<OfflineRequest.CEMOfflineRequestType, Long> parseRequestTypeMap(XmlPullParser xmlParser, String rootTag) throws IOException, XmlPullParserException {
        HashMap<OfflineRequest.CEMOfflineRequestType, Long> results = new HashMap<>();
        xmlParser.require(XmlPullParser.START_TAG, null, rootTag);
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(HashMapItemTag)) {
                String keyString = null, valueString = null;
                xmlParser.require(XmlPullParser.START_TAG, null, HashMapItemTag);
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String itemName = xmlParser.getName();
                    if (itemName.equals(HashMapKeyTag)) {
                        keyString = readTextElement(xmlParser, HashMapKeyTag);
                    } else if (itemName.equals(HashMapValueTag)) {
                        valueString = readTextElement(xmlParser, HashMapValueTag);
                    }
                }
                if (keyString != null) {
                    OfflineRequest.CEMOfflineRequestType requestType = Enum.valueOf(OfflineRequest.CEMOfflineRequestType.class, keyString);
                    // A Key with no Value element leaves valueString null, and
                    // Long.parseLong(null) throws NumberFormatException.
                    long value = Long.parseLong(valueString);
                    results.put(requestType, value);
                }
            }
        }
        return results.size() > 0 ? results : null;
    }

    /**
     * The six counters and limits and the date-time format are written in every case; longs go
     * through String.valueOf, so 42 becomes "42" to match Long.parseLong on the way back. The
     * oldest request time and each by-type map are written only when present, maps only when
     * non-empty, which agrees with parseRequestTypeMap turning an empty map into null.
     */
    static String serializeRequestQueueStatus(RequestQueueStatus queueStatus) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", RequestQueueStatusTag);

            xmlSerializer.startTag("", TotalNumberOfPendingRequestsTag);
            xmlSerializer.text(String.valueOf(queueStatus.getTotalNumberOfPendingRequests()));
            xmlSerializer.endTag("", TotalNumberOfPendingRequestsTag);

            xmlSerializer.startTag("", TotalNumberOfFailedRequestsTag);
            xmlSerializer.text(String.valueOf(queueStatus.getTotalNumberOfFailedRequests()));
            xmlSerializer.endTag("", TotalNumberOfFailedRequestsTag);

            xmlSerializer.startTag("", PendingRequestsStorageLimitTag);
            xmlSerializer.text(String.valueOf(queueStatus.getPendingRequestsStorageLimit()));
            xmlSerializer.endTag("", PendingRequestsStorageLimitTag);

            xmlSerializer.startTag("", PendingRequestValueLimitTag);
            xmlSerializer.text(String.valueOf(queueStatus.getPendingRequestsValueLimit()));
            xmlSerializer.endTag("", PendingRequestValueLimitTag);

            xmlSerializer.startTag("", TotalPendingValueStoredTag);
            xmlSerializer.text(String.valueOf(queueStatus.getTotalPendingValueStored()));
            xmlSerializer.endTag("", TotalPendingValueStoredTag);

            xmlSerializer.startTag("", TotalFailedValueStoredTag);
            xmlSerializer.text(String.valueOf(queueStatus.getTotalFailedValueStored()));
            xmlSerializer.endTag("", TotalFailedValueStoredTag);

            xmlSerializer.startTag("", DateTimeFormatTag);
            xmlSerializer.text(queueStatus.getDateTimeFormat());
            xmlSerializer.endTag("", DateTimeFormatTag);

            if (queueStatus.getDateTimeOfOldestStoredRequest() != null) {
                xmlSerializer.startTag("", OldestPendingRequestDateTimeTag);
                xmlSerializer.text(queueStatus.getDateTimeOfOldestStoredRequest());
                xmlSerializer.endTag("", OldestPendingRequestDateTimeTag);
            }

            // Each by-type map is checked for null and for emptiness before its wrapper is opened,
            // so no empty wrapper is ever written.
            HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingTotals = queueStatus.getPendingRequestTotalsByRequestType();
            if (pendingTotals != null && pendingTotals.size() > 0) {
                xmlSerializer.startTag("", PendingRequestTotalsByRequestTypeTag);
                writeMap(pendingTotals, xmlSerializer);
                xmlSerializer.endTag("", PendingRequestTotalsByRequestTypeTag);
            }

            HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingVolumes = queueStatus.getPendingRequestVolumesByRequestType();
            if (pendingVolumes != null && pendingVolumes.size() > 0) {
                xmlSerializer.startTag("", PendingRequestVolumesByRequestTypeTag);
                writeMap(pendingVolumes, xmlSerializer);
                xmlSerializer.endTag("", PendingRequestVolumesByRequestTypeTag);
            }

            HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedTotals = queueStatus.getFailedRequestTotalsByRequestType();
            if (failedTotals != null && failedTotals.size() > 0) {
                xmlSerializer.startTag("", FailedRequestTotalsByRequestTypeTag);
                writeMap(failedTotals, xmlSerializer);
                xmlSerializer.endTag("", FailedRequestTotalsByRequestTypeTag);
            }

            HashMap<OfflineRequest.CEMOfflineRequestType, Long> failedVolumes = queueStatus.getFailedRequestVolumesByRequestType();
            if (failedVolumes != null && failedVolumes.size() > 0) {
                xmlSerializer.startTag("", FailedRequestVolumesByRequestType);
                writeMap(failedVolumes, xmlSerializer);
                xmlSerializer.endTag("", FailedRequestVolumesByRequestType);
            }

            List<String> failedRequests = queueStatus.getFailedOfflineRequests();
            if (failedRequests != null && failedRequests.size() > 0) {
                // Add failed requests so we can roundtrip successfully
                xmlSerializer.startTag("", FailedOfflineRequestsTag);
                for (String failedRequest : failedRequests) {
                    xmlSerializer.startTag("", FailedRequestTag);
                    xmlSerializer.text(failedRequest);
                    xmlSerializer.endTag("", FailedRequestTag);
                }
                xmlSerializer.endTag("", FailedOfflineRequestsTag);
            }


            xmlSerializer.endTag("", RequestQueueStatusTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * All four values are kept as strings, including the day count, so no number parsing happens
     * here and an empty element simply yields "". Absent elements leave the matching setter
     * uncalled, and child order does not matter.
     */
    public static TmsStatus deserializeTmsStatus(String serializedTmsStatus) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedTmsStatus));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, TmsStatusTag);
        TmsStatus tmsStatus = new TmsStatus();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(LastConfigUpdateDateTimeTag)) {
                tmsStatus.setLastConfigUpdateDateTime(readTextElement(xmlParser, LastConfigUpdateDateTimeTag));
            } else if (name.equals(DaysUntilConfigUpdateRequiredTag)) {
                tmsStatus.setDaysUntilConfigUpdateRequired(readTextElement(xmlParser, DaysUntilConfigUpdateRequiredTag));
            } else if (name.equals(RequiredConfigUpdateDateTimeTag)) {
                tmsStatus.setRequiredConfigUpdateDateTime(readTextElement(xmlParser, RequiredConfigUpdateDateTimeTag));
            } else if (name.equals(DateTimeFormatTag)) {
                tmsStatus.setDateTimeFormat(readTextElement(xmlParser, DateTimeFormatTag));
            }
        }
        return tmsStatus;
    }

    /**
     * Only the last update time is optional here; the day count, required update time and
     * date-time format are written in every case, and deserializeTmsStatus accepts them in any
     * order.
     */
    static String serializeTmsStatus(TmsStatus tmsStatus) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", TmsStatusTag);

            if (tmsStatus.getLastConfigUpdateDateTime() != null) {
                xmlSerializer.startTag("", LastConfigUpdateDateTimeTag);
                xmlSerializer.text(tmsStatus.getLastConfigUpdateDateTime());
                xmlSerializer.endTag("", LastConfigUpdateDateTimeTag);
            }

            xmlSerializer.startTag("", DaysUntilConfigUpdateRequiredTag);
            xmlSerializer.text(tmsStatus.getDaysUntilConfigUpdateRequired());
            xmlSerializer.endTag("", DaysUntilConfigUpdateRequiredTag);

            xmlSerializer.startTag("", RequiredConfigUpdateDateTimeTag);
            xmlSerializer.text(tmsStatus.getRequiredConfigUpdateDateTime());
            xmlSerializer.endTag("", RequiredConfigUpdateDateTimeTag);

            xmlSerializer.startTag("", DateTimeFormatTag);
            xmlSerializer.text(tmsStatus.getDateTimeFormat());
            xmlSerializer.endTag("", DateTimeFormatTag);

            xmlSerializer.endTag("", TmsStatusTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The availability state text must be a PaymentPlatformState constant name or Enum.valueOf
     * throws IllegalArgumentException. Local and check date-times and their formats are stored as
     * strings. Error children are gathered into a list that is set only when at least one was
     * found, so an empty Errors element leaves the field as the constructor left it.
     */
    public static PaymentPlatformStatus deserializePaymentPlatformStatus(String serializedTmsStatus) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedTmsStatus));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, PaymentPlatformStatusTag);
        PaymentPlatformStatus platformStatus = new PaymentPlatformStatus();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(AvailabilityStateTag)) {
                platformStatus.setState(Enum.valueOf(PaymentPlatformStatus.PaymentPlatformState.class, readTextElement(xmlParser, AvailabilityStateTag)));
            } else if (name.equals(LocalDateTimeTag)) {
                platformStatus.setLocalDateTime(readTextElement(xmlParser, LocalDateTimeTag));
            } else if (name.equals(LocalDateTimeFormatTag)) {
                platformStatus.setLocalDateTimeFormat(readTextElement(xmlParser, LocalDateTimeFormatTag));
            } else if (name.equals(PaymentPlatformStatusCheckDateTimeTag)) {
                // The check time and its format have their own setters, kept apart from the local
                // date time and format.
                platformStatus.setPaymentPlatformStatusCheckDateTime(readTextElement(xmlParser, PaymentPlatformStatusCheckDateTimeTag));
            } else if (name.equals(PaymentPlatformStatusCheckDateTimeFormatTag)) {
                platformStatus.setPaymentPlatformStatusCheckDateTimeFormat(readTextElement(xmlParser, PaymentPlatformStatusCheckDateTimeFormatTag));
            } else if (name.equals(ErrorsTag)) {
                // The Errors wrapper is parsed inline here rather than in a helper; its loop ends
                // on the Errors end tag, after which the outer loop continues with the next
                // sibling.
                xmlParser.require(XmlPullParser.START_TAG, null, ErrorsTag);
                List<String> errors = new ArrayList<>();
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String itemName = xmlParser.getName();
                    if (itemName.equals(ErrorTag)) {
                        String error = readTextElement(xmlParser, ErrorTag);
                        errors.add(error);
                    }
                }

                if (errors.size() > 0) {
                    platformStatus.setErrors(errors);
                }
            }
        }
        return platformStatus;
    }

    /**
     * The state is written through String.valueOf, which for an enum gives its toString text, and
     * is read back with Enum.valueOf, so that text must equal the constant name. The local
     * date-time and its format travel as a pair, written only when the time is non-null, while the
     * status check time and its format are written in every case. Errors appear only when the list
     * is non-empty.
     */
    static String serializePaymentPlatformStatus(PaymentPlatformStatus platformStatus) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", PaymentPlatformStatusTag);

            xmlSerializer.startTag("", AvailabilityStateTag);
            xmlSerializer.text(String.valueOf(platformStatus.getState()));
            xmlSerializer.endTag("", AvailabilityStateTag);

            if (platformStatus.getLocalDateTime() != null) {
                xmlSerializer.startTag("", LocalDateTimeTag);
                xmlSerializer.text(platformStatus.getLocalDateTime());
                xmlSerializer.endTag("", LocalDateTimeTag);

                // The format is written together with the local time without its own null check,
                // so a deserialized status gets both or neither of these two values.
                xmlSerializer.startTag("", LocalDateTimeFormatTag);
                xmlSerializer.text(platformStatus.getLocalDateTimeFormat());
                xmlSerializer.endTag("", LocalDateTimeFormatTag);
            }

            xmlSerializer.startTag("", PaymentPlatformStatusCheckDateTimeTag);
            xmlSerializer.text(platformStatus.getPaymentPlatformStatusCheckDateTime());
            xmlSerializer.endTag("", PaymentPlatformStatusCheckDateTimeTag);

            xmlSerializer.startTag("", PaymentPlatformStatusCheckDateTimeFormatTag);
            xmlSerializer.text(platformStatus.getPaymentPlatformStatusCheckDateTimeFormat());
            xmlSerializer.endTag("", PaymentPlatformStatusCheckDateTimeFormatTag);

            if (platformStatus.getErrors() != null && platformStatus.getErrors().size() > 0) {
                xmlSerializer.startTag("", ErrorsTag);
                for (String error : platformStatus.getErrors()) {
                    xmlSerializer.startTag("", ErrorTag);
                    xmlSerializer.text(error);
                    xmlSerializer.endTag("", ErrorTag);
                }
                xmlSerializer.endTag("", ErrorsTag);
            }

            xmlSerializer.endTag("", PaymentPlatformStatusTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Enabled comes from the root attribute compared with "True" ignoring case: "true" or "TRUE"
     * give true, while "False", any other text or a missing attribute give false, since
     * equalsIgnoreCase with a null argument returns false. String fields are set only for elements
     * that are present.
     */
    public static TerminalStatus deserializeTerminalStatus(String serializedTerminalStatusData) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedTerminalStatusData));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, TerminalStatusTag);
        TerminalStatus terminalStatus = new TerminalStatus();
        // Read before the loop because the attribute belongs to the root start tag, which the
        // first next() call leaves behind.
        String enabled = xmlParser.getAttributeValue("", EnabledAttribute);
        terminalStatus.setEnabled("True".equalsIgnoreCase(enabled));

        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(TerminalIdTag)) {
                terminalStatus.setTerminalId(readTextElement(xmlParser, TerminalIdTag));
            } else if (name.equals(TransactionKeyTag)) {
                terminalStatus.setTransactionKey(readTextElement(xmlParser, TransactionKeyTag));
            } else if (name.equals(ApiKeyTag)) {
                terminalStatus.setApiKey(readTextElement(xmlParser, ApiKeyTag));
            } else if (name.equals(WebMisUsernameTag)) {
                terminalStatus.setWebMisUserName(readTextElement(xmlParser, WebMisUsernameTag));
            } else if (name.equals(WebMisPasswordTag)) {
                terminalStatus.setWebMisPassword(readTextElement(xmlParser, WebMisPasswordTag));
            }
        }
        return terminalStatus;
    }

    /**
     * Writes enabled as "True" or "False", matching the case-insensitive check on the way in. Each
     * string field is left out when null or empty, so an empty value and a null one both come back
     * as a setter that was never called.
     */
    static String serializeTerminalStatus(TerminalStatus terminalStatus) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", TerminalStatusTag);
            // Must follow startTag directly, since XmlSerializer accepts attributes only before
            // any child content is written.
            xmlSerializer.attribute("", EnabledAttribute, terminalStatus.isEnabled() ? "True" : "False");

            if (terminalStatus.getTerminalId() != null && !terminalStatus.getTerminalId().isEmpty()) {
                xmlSerializer.startTag("", TerminalIdTag);
                xmlSerializer.text(terminalStatus.getTerminalId());
                xmlSerializer.endTag("", TerminalIdTag);
            }

            if (terminalStatus.getTransactionKey() != null && !terminalStatus.getTransactionKey().isEmpty()) {
                xmlSerializer.startTag("", TransactionKeyTag);
                xmlSerializer.text(terminalStatus.getTransactionKey());
                xmlSerializer.endTag("", TransactionKeyTag);
            }

            if (terminalStatus.getApiKey() != null && !terminalStatus.getApiKey().isEmpty()) {
                xmlSerializer.startTag("", ApiKeyTag);
                xmlSerializer.text(terminalStatus.getApiKey());
                xmlSerializer.endTag("", ApiKeyTag);
            }

            if (terminalStatus.getWebMisUserName() != null && !terminalStatus.getWebMisUserName().isEmpty()) {
                xmlSerializer.startTag("", WebMisUsernameTag);
                xmlSerializer.text(terminalStatus.getWebMisUserName());
                xmlSerializer.endTag("", WebMisUsernameTag);
            }

            if (terminalStatus.getWebMisPassword() != null && !terminalStatus.getWebMisPassword().isEmpty()) {
                xmlSerializer.startTag("", WebMisPasswordTag);
                xmlSerializer.text(terminalStatus.getWebMisPassword());
                xmlSerializer.endTag("", WebMisPasswordTag);
            }

            xmlSerializer.endTag("", TerminalStatusTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects only Currencies children, each with a payment-method attribute naming a
     * PaymentMethod constant, and maps that method to the currency list parsed from the element. A
     * repeated payment method replaces the earlier list. A missing attribute passes null to
     * Enum.valueOf, which throws NullPointerException, and an unknown name throws
     * IllegalArgumentException.
     */
    public static HashMap<PaymentMethod, ArrayList<Currency>> deserializeAvailableCurrencies(String serializedAvailableCurrencies) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedAvailableCurrencies));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, AvailableCurrenciesTag);
        HashMap<PaymentMethod, ArrayList<Currency>> availableCurrencies = new HashMap<>();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Any other child element makes require throw XmlPullParserException before the name
            // is looked at.
            xmlParser.require(XmlPullParser.START_TAG, null, CurrenciesTag);
            String name = xmlParser.getName();
            if (name.equals(CurrenciesTag)) {
                // The attribute is read while still on the start tag; parseCurrencies then
                // consumes the element through its end tag.
                String paymentMethodString = xmlParser.getAttributeValue("", PaymentMethodAttribute);
                PaymentMethod paymentMethod = Enum.valueOf(PaymentMethod.class, paymentMethodString);
                ArrayList<Currency> currencies = parseCurrencies(xmlParser);
                availableCurrencies.put(paymentMethod, currencies);
            }
        }
        return availableCurrencies;
    }

    /**
     * Writes one Currencies element per payment method in the map's key set order, with the
     * method's constant name as its attribute and the list written by writeCurrencies inside it; a
     * method with an empty list gets an empty Currencies element, which reads back as an empty
     * list.
     */
    static String serializeAvailableCurrencies(HashMap<PaymentMethod, ArrayList<Currency>> currencies) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", AvailableCurrenciesTag);
            for (PaymentMethod paymentMethod : currencies.keySet()) {
                xmlSerializer.startTag("", CurrenciesTag);
                xmlSerializer.attribute("", PaymentMethodAttribute, paymentMethod.name());
                writeCurrencies(xmlSerializer, currencies.get(paymentMethod));
                xmlSerializer.endTag("", CurrenciesTag);
            }
            xmlSerializer.endTag("", AvailableCurrenciesTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes each currency as an empty Currency element holding all its data in four attributes,
     * with the exponent as decimal text so 2 becomes "2". parseCurrencies reads the same
     * attributes back and turns the exponent into an int. Used for both the available currencies
     * document and merchant currencies.
     */
    private static void writeCurrencies(XmlSerializer xmlSerializer, List<Currency> currencies) throws IOException {
        for (Currency currency : currencies) {
            xmlSerializer.startTag("", CurrencyTag);
            xmlSerializer.attribute("", NumericCodeAttribute, currency.getNumericCode());
            xmlSerializer.attribute("", CharCodeAttribute, currency.getCharCode());
            xmlSerializer.attribute("", SymbolAttribute, currency.getSymbol());
            xmlSerializer.attribute("", ExponentAttribute, String.valueOf(currency.getExponent()));
            xmlSerializer.endTag("", CurrencyTag);
        }
    }

    /**
     * Groups PinPad texts by their connection-type attribute, upper-cased on read with the default
     * locale, so "bluetooth" and "Bluetooth" both land under "BLUETOOTH". Each list keeps document
     * order and keeps duplicates. Every child of PinPads must be a PinPad or require throws
     * XmlPullParserException.
     */
    public static HashMap<String, ArrayList<String>> deserializeAvailablePinPads(String serializedAvailableCurrencies) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedAvailableCurrencies));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, PinPadsTag);
        HashMap<String, ArrayList<String>> availablePinPads = new HashMap<>();

        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            xmlParser.require(XmlPullParser.START_TAG, null, PinPadTag);
            String name = xmlParser.getName();
            if (name.equals(PinPadTag)) {
                // Read before readTextElement, which moves the parser past the start tag where the
                // attribute is available.
                String connectionType = xmlParser.getAttributeValue("", PinPadConnectionTypeAttribute).toUpperCase();
                String pinPad = readTextElement(xmlParser, PinPadTag);
                // A list is created the first time a connection type is seen; later pads of that
                // type are appended to it.
                if (!availablePinPads.containsKey(connectionType)) {
                    availablePinPads.put(connectionType, new ArrayList<String>());
                }
                availablePinPads.get(connectionType).add(pinPad);
            }
        }
        return availablePinPads;
    }

    /**
     * Flattens the map into one PinPad element per name, each repeating its connection type as an
     * attribute. Keys are written as given and upper-cased when read, so a lower-case key comes
     * back upper-case; a type with an empty list writes nothing and therefore does not come back
     * at all.
     */
    static String serializeAvailablePinPads(HashMap<String, ArrayList<String>> pinPadList) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", PinPadsTag);
            for (String connectionType : pinPadList.keySet()) {
                for (String pinPad : pinPadList.get(connectionType)) {
                    xmlSerializer.startTag("", PinPadTag);
                    xmlSerializer.attribute("", PinPadConnectionTypeAttribute, connectionType);
                    xmlSerializer.text(pinPad);
                    xmlSerializer.endTag("", PinPadTag);
                }
            }
            xmlSerializer.endTag("", PinPadsTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each application becomes an empty Application element with its name and decimal priority as
     * attributes; list order is kept and deserializeAvailableApplications reads them back in that
     * order.
     */
    static String serializeAvailableApplications(ArrayList<Application> availableApplications) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", AvailableApplicationsTag);
            for (Application application : availableApplications) {
                xmlSerializer.startTag("", ApplicationTag);
                xmlSerializer.attribute("", ApplicationNameAttribute, application.getName());
                xmlSerializer.attribute("", ApplicationPriorityAttribute, String.valueOf(application.getPriority()));
                xmlSerializer.endTag("", ApplicationTag);
            }
            xmlSerializer.endTag("", AvailableApplicationsTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            Timber.wtf(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the name and priority attributes of each Application; priority goes through
     * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException. Every
     * child of the root must be an Application, and each must have no content.
     */
    public static ArrayList<Application> deserializeAvailableApplications(String serializedAvailableApplications) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedAvailableApplications));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, AvailableApplicationsTag);
        ArrayList<Application> availableApplications = new ArrayList<>();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            xmlParser.require(XmlPullParser.START_TAG, null, ApplicationTag);
            String name = xmlParser.getName();
            if (name.equals(ApplicationTag)) {
                String applicationName = xmlParser.getAttributeValue("", ApplicationNameAttribute);
                String applicationPriority = xmlParser.getAttributeValue("", ApplicationPriorityAttribute);
                Application application = new Application(applicationName, Integer.parseInt(applicationPriority));
                availableApplications.add(application);
            }
            // Steps from the start tag straight to the end tag; this holds for the empty elements
            // the serializer writes, while any whitespace or child inside an Application makes the
            // require below throw.
            xmlParser.next();
            xmlParser.require(XmlPullParser.END_TAG, null, ApplicationTag);
        }
        return availableApplications;
    }

    /**
     * Writes a MerchantData root and hands each merchant to writeMerchant in list order; a null or
     * empty list gives an empty root, which deserializeMerchantData reads back as an empty list.
     */
    static String serializeMerchantData(MerchantData merchantData) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", MerchantDataTag);

            if (merchantData.getMerchantList() != null && merchantData.getMerchantList().size() > 0) {
                for (Merchant merchant : merchantData.getMerchantList()) {
                    writeMerchant(xmlSerializer, merchant);
                }
            }

            xmlSerializer.endTag("", MerchantDataTag);
            xmlSerializer.endDocument();
            return stringWriter.toString();
        } catch (IOException e) {
            // Same log-and-rethrow handling as the other serializers, with a message added to the
            // log entry.
            Timber.wtf(e, "Failed to serialize merchant data");
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one Merchant element: number and category code as id and mcc attributes when
     * non-null, then Name, CardSchemes, TransactionTypes and Currencies children, each left out
     * when null or empty. The attributes come first because XmlSerializer accepts them only
     * directly after startTag. The Currencies here carry no payment-method attribute.
     */
    static void writeMerchant(XmlSerializer xmlSerializer, Merchant merchant) throws IOException {
        xmlSerializer.startTag("", MerchantTag);

        if (merchant.getNumber() != null) {
            xmlSerializer.attribute("", IdAttribute, merchant.getNumber());
        }
        if (merchant.getCategoryCode() != null) {
            xmlSerializer.attribute("", CategoryCodeAttribute, merchant.getCategoryCode());
        }

        if (merchant.getName() != null) {
            xmlSerializer.startTag("", MerchantNameTag);
            xmlSerializer.text(merchant.getName());
            xmlSerializer.endTag("", MerchantNameTag);
        }

        if (merchant.getCardSchemes() != null && merchant.getCardSchemes().size() > 0) {
            xmlSerializer.startTag("", CardSchemesTag);
            for (CardSchemeID cardSchemeId : merchant.getCardSchemes()) {
                xmlSerializer.startTag("", CardSchemeTag);
                // Card schemes and transaction types are stored as their integer ids, e.g. a
                // scheme id of 4 is written as id="4", and rebuilt on read with fromSchemeId and
                // fromId.
                xmlSerializer.attribute("", IdAttribute, String.valueOf(cardSchemeId.getCardSchemeID()));
                xmlSerializer.endTag("", CardSchemeTag);
            }
            xmlSerializer.endTag("", CardSchemesTag);
        }

        if (merchant.getTransactionTypes() != null && merchant.getTransactionTypes().size() > 0) {
            xmlSerializer.startTag("", TransactionTypesTag);
            for (TransactionTypeID transactionTypeId : merchant.getTransactionTypes()) {
                xmlSerializer.startTag("", TransactionTypeTag);
                xmlSerializer.attribute("", IdAttribute, String.valueOf(transactionTypeId.getTransactionTypeID()));
                xmlSerializer.endTag("", TransactionTypeTag);
            }
            xmlSerializer.endTag("", TransactionTypesTag);
        }

        if (merchant.getCurrencies() != null && merchant.getCurrencies().size() > 0) {
            xmlSerializer.startTag("", CurrenciesTag);
            writeCurrencies(xmlSerializer, merchant.getCurrencies());
            xmlSerializer.endTag("", CurrenciesTag);
        }

        xmlSerializer.endTag("", MerchantTag);
    }

    /**
     * Starts from a MerchantData built on a new empty ArrayList and adds each parsed Merchant in
     * document order, so with no merchants the list is empty rather than null. Direct children
     * other than Merchant are not handed to any parser.
     */
    public static MerchantData deserializeMerchantData(String serializedTemplate) throws XmlPullParserException, IOException {
        XmlPullParser xmlParser = Xml.newPullParser();
        xmlParser.setInput(new StringReader(serializedTemplate));
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, MerchantDataTag);
        MerchantData merchantData = new MerchantData(new ArrayList<Merchant>());
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(MerchantTag)) {
                Merchant merchant = parseMerchant(xmlParser);
                merchantData.getMerchantList().add(merchant);
            }
        }
        return merchantData;
    }

    /**
     * Reads the id and mcc attributes into number and category code, null when absent, before
     * leaving the start tag, then dispatches the children. Each helper ends on its child's end
     * tag, so the END_TAG that stops this loop belongs to the Merchant.
     */
    private static Merchant parseMerchant(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, null, MerchantTag);
        Merchant merchant = new Merchant();
        merchant.setNumber(xmlParser.getAttributeValue(null, IdAttribute));
        merchant.setCategoryCode(xmlParser.getAttributeValue(null, CategoryCodeAttribute));
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(MerchantNameTag)) {
                merchant.setName(readTextElement(xmlParser, MerchantNameTag));
            } else if (name.equals(CardSchemesTag)) {
                ArrayList<CardSchemeID> cardSchemes = parseCardSchemeIds(xmlParser);
                merchant.setCardSchemes(cardSchemes);
            } else if (name.equals(TransactionTypesTag)) {
                ArrayList<TransactionTypeID> transactionTypes = parseTransactionTypeIds(xmlParser);
                merchant.setTransactionTypes(transactionTypes);
            } else if (name.equals(CurrenciesTag)) {
                ArrayList<Currency> currencies = parseCurrencies(xmlParser);
                merchant.setCurrencies(currencies);
            }
        }
        return merchant;
    }

    /**
     * Each CardScheme is an empty element with an id attribute: a missing id is skipped, and a
     * present one must parse as an int, or NumberFormatException is thrown. After each start tag,
     * next() must reach that element's end tag directly.
     */
    private static ArrayList<CardSchemeID> parseCardSchemeIds(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        xmlParser.require(XmlPullParser.START_TAG, null, CardSchemesTag);
        ArrayList<CardSchemeID> cardSchemeIds = new ArrayList<>();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(CardSchemeTag)) {
                String cardSchemeIdString = xmlParser.getAttributeValue(null, IdAttribute);
                if (cardSchemeIdString != null) {
                    int cardSchemeIdInt = Integer.parseInt(cardSchemeIdString);
                    cardSchemeIds.add(CardSchemeID.fromSchemeId(cardSchemeIdInt));
                }
            }
            xmlParser.next();
            xmlParser.require(XmlPullParser.END_TAG, null, CardSchemeTag);
        }
        return cardSchemeIds;
    }

    /**
     * A missing id here is passed to Integer.parseInt and throws NumberFormatException. Ids for
     * which fromId returns null are dropped, so the list can be shorter than the number of
     * TransactionType elements.
     */
    private static ArrayList<TransactionTypeID> parseTransactionTypeIds(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, null, TransactionTypesTag);
        ArrayList<TransactionTypeID> transactionTypeIds = new ArrayList<>();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xmlParser.getName();
            if (name.equals(TransactionTypeTag)) {
                String transactionTypeIdString = xmlParser.getAttributeValue(null, IdAttribute);
                int transactionTypeIdInt = Integer.parseInt(transactionTypeIdString);
                TransactionTypeID transactionTypeID = TransactionTypeID.fromId(transactionTypeIdInt);
                if (transactionTypeID != null) {
                    transactionTypeIds.add(transactionTypeID);
                }
            }
            // Moves onto the TransactionType end tag; an element with content would make the
            // require below throw.
            xmlParser.next();
            xmlParser.require(XmlPullParser.END_TAG, null, TransactionTypeTag);
        }

        return transactionTypeIds;
    }

    /**
     * Builds one Currency per empty Currency element from its four attributes; the constructor
     * takes numeric code, symbol, char code and exponent, which differs from the order the
     * attributes are written in. Every child must be a Currency, and the exponent must parse as an
     * int.
     */
    private static ArrayList<Currency> parseCurrencies(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        xmlParser.require(XmlPullParser.START_TAG, null, CurrenciesTag);
        ArrayList<Currency> currencies = new ArrayList<>();
        while (xmlParser.next() != XmlPullParser.END_TAG) {
            if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            xmlParser.require(XmlPullParser.START_TAG, null, CurrencyTag);
            String name = xmlParser.getName();
            if (name.equals(CurrencyTag)) {
                String numericCode = xmlParser.getAttributeValue("", NumericCodeAttribute);
                String charCode = xmlParser.getAttributeValue("", CharCodeAttribute);
                String symbol = xmlParser.getAttributeValue("", SymbolAttribute);
                String exponentString = xmlParser.getAttributeValue("", ExponentAttribute);
                Currency merchantCurrency = new Currency(numericCode, symbol, charCode, Integer.parseInt(exponentString));
                currencies.add(merchantCurrency);
            }
            // Moves onto the Currency end tag; the element must have no content, as
            // writeCurrencies leaves it.
            xmlParser.next();
            xmlParser.require(XmlPullParser.END_TAG, null, CurrencyTag);
        }
        return currencies;
    }

}
