/*
 * A receipt is made in three stages: create() picks a layout class, the constructor fills labels
 * and then fields from the transaction details, and the text methods walk fieldOrder to print
 * them. fields holds what each line says and fieldOrder holds where it goes, so a layout can
 * reorder, relabel or drop lines by editing either one. Layouts change the output by overriding
 * the protected hooks: label maps, populateFields, addMerchantNumber, getFieldValue, labelFor and
 * the signature and footer parts. A parcel carries only the field order, the details and the
 * fields, and the layout on the other side rebuilds the labels.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Receipt data of one transaction: the fields (keyed by the ReceiptFieldKey ids) in print order, the
 * label texts of the layout, and the text of the customer and merchant copies. The layouts of the
 * acquirers are subclasses; create() picks one for a transaction.
 */
abstract class ReceiptBuilder implements Parcelable, Serializable {
    private static final long serialVersionUID = 1894526374519837716L;

    /**
     * The details the fields were built from; isCardPresent, findTag and the signature test read
     * them again.
     */
    protected TransactionDetails transactionDetails;
    /**
     * Taken from the details once. When it is null, amounts use exponent 2 and get no symbol.
     */
    protected Currency currency;
    /**
     * Receipt lines by field id. An id that is here but missing from fieldOrder is never printed.
     */
    protected HashMap<String, ReceiptField> fields;
    /**
     * Print order as field ids. An id with no entry in fields is skipped when printing and when
     * sequencing.
     */
    protected ArrayList<String> fieldOrder;
    /**
     * Texts keyed by the fixed English keys. Fields store the looked-up text, not the key, so a
     * later change to this map does not reach fields that already exist.
     */
    protected HashMap<String, String> labels;
    /**
     * Field id to replacement label, used only by applyLabelOverrides.
     */
    protected HashMap<String, String> labelOverrides;
    protected HashMap<String, ICCTag> iccTags;
    /**
     * Acquirer values by name (ItemNumber, BatchNumber, TransReference, ValidationCode) that the
     * Global layout prints. Nothing supplies them (the host's "receipt-data" text has no known
     * form), so it stays null and those lines are left out.
     */
    protected HashMap<String, String> additionalData;

    /**
     * Picks the layout from the acquirer of the transaction's merchant account; without a known
     * acquirer, US dollar transactions get the US layout and the rest the standard one.
     */
    static ReceiptBuilder create(TransactionDetails details) {
        // Without merchant accounts (settings that came without any) there is no acquirer to
        // look at.
        MerchantAccount account = ChipDnaMobileProperties.getInstance().getMerchantAccounts() != null ? details.getMerchantAccount() : null;
        // Null when there is no account or no acquirer details, which makes every isOneOf test
        // below false.
        String acquirerId = (account != null && account.getAcquirerDetails() != null) ? account.getAcquirerDetails().getId() : null;
        // The tests run in this order and the first match wins, so an id that appears in two lists
        // gets the earlier layout.
        if (isOneOf(acquirerId, GlobalReceiptData.firstGuidKey, GlobalReceiptData.secondGuidKey, GlobalReceiptData.thirdGuidKey, GlobalReceiptData.fourthGuidKey)) {
            return new GlobalReceiptData(details);
        }
        if (isOneOf(acquirerId, UsHeartlandReceiptData.heartlandId1, UsHeartlandReceiptData.heartlandId1Alt, UsHeartlandReceiptData.heartlandId2, UsHeartlandReceiptData.heartlandId2Alt)) {
            return new UsHeartlandReceiptData(details);
        }
        if (isOneOf(acquirerId, FirstDataReceiptData.firstDataGuidA, FirstDataReceiptData.firstDataGuidB, FirstDataReceiptData.firstDataGuidC, FirstDataReceiptData.firstDataGuidD)) {
            return new FirstDataReceiptData(details);
        }
        if (isOneOf(acquirerId, ElavonReceiptData.elavonGuidA, ElavonReceiptData.elavonGuidB, ElavonReceiptData.elavonGuidC, ElavonReceiptData.elavonGuidD)) {
            return new ElavonReceiptData(details);
        }
        if (isOneOf(acquirerId, TsysReceiptData.tsysId1, TsysReceiptData.tsysId1Alt, TsysReceiptData.tsysId2, TsysReceiptData.tsysId2Alt)) {
            return new TsysReceiptData(details);
        }
        if (isOneOf(acquirerId, UsWorldpayReceiptData.primaryAppId, UsWorldpayReceiptData.primaryAppIdAlt, UsWorldpayReceiptData.secondaryAppId, UsWorldpayReceiptData.secondaryAppIdAlt)) {
            return new UsWorldpayReceiptData(details);
        }
        if (isOneOf(acquirerId, ChaseReceiptData.primaryAppId, ChaseReceiptData.primaryAppIdAlt, ChaseReceiptData.secondaryAppId, ChaseReceiptData.secondaryAppIdAlt)) {
            return new ChaseReceiptData(details);
        }
        // Reached only when no acquirer id matched. The check ignores case, so "usd" also gives
        // the US layout.
        if (details.getCurrency() != null && "USD".equalsIgnoreCase(details.getCurrency().getCharCode())) {
            return new UsReceiptData(details);
        }
        // Everything else gets this layout, including a null currency.
        return new CemReceipt(details);
    }

    /**
     * Ignores case. A null id never matches, and a null candidate never matches either, because
     * equalsIgnoreCase(null) is false.
     */
    private static boolean isOneOf(String id, String... ids) {
        if (id == null) {
            return false;
        }
        for (String candidate : ids) {
            if (id.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * defaultLabels, createLabelOverrides and populateFields are overridable and run here, before
     * any subclass field initialiser or constructor body, so overrides must not read the
     * subclass's own instance fields; those would still be null or zero.
     */
    ReceiptBuilder(TransactionDetails details) {
        transactionDetails = details;
        currency = details.getCurrency();
        // Created before populateFields runs, since addField writes into both.
        fields = new HashMap<>();
        fieldOrder = new ArrayList<>();
        iccTags = new HashMap<>();
        // Labels and overrides come before the fields, because populateFields reads both.
        labels = defaultLabels();
        labelOverrides = createLabelOverrides();
        populateFields(details);
    }

    /**
     * Reads what writeToParcel writes: field order, details, field count, then id and field pairs.
     */
    protected ReceiptBuilder(Parcel in) {
        fieldOrder = new ArrayList<>();
        in.readList(fieldOrder, String.class.getClassLoader());
        transactionDetails = in.readParcelable(TransactionDetails.class.getClassLoader());
        currency = transactionDetails.getCurrency();
        fields = new HashMap<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            ReceiptField field = in.readParcelable(ReceiptField.class.getClassLoader());
            fields.put(key, field);
        }
        iccTags = new HashMap<>();
        // Labels are not in the parcel, so this layout's defaults are built again.
        labels = defaultLabels();
        labelOverrides = createLabelOverrides();
    }

    /**
     * The parcel does not name the layout, so the layout is picked again from the details, as
     * create() picks it, and takes the parcelled fields.
     */
    public static final Parcelable.Creator<ReceiptBuilder> CREATOR = new Parcelable.Creator<ReceiptBuilder>() {
        @Override
        public ReceiptBuilder createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes; a change to one must be matched in the
            // other.
            ArrayList<String> order = new ArrayList<>();
            in.readList(order, String.class.getClassLoader());
            TransactionDetails details = in.readParcelable(TransactionDetails.class.getClassLoader());
            HashMap<String, ReceiptField> parcelled = new HashMap<>();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readString();
                parcelled.put(key, (ReceiptField) in.readParcelable(ReceiptField.class.getClassLoader()));
            }
            // create() runs the full constructor, so populateFields first builds fresh fields from
            // the details; the two assignments below then replace them with the parcelled order
            // and fields.
            ReceiptBuilder receipt = create(details);
            receipt.fieldOrder = order;
            receipt.fields = parcelled;
            return receipt;
        }

        @Override
        public ReceiptBuilder[] newArray(int size) {
            return new ReceiptBuilder[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is list, details, count, then id and field pairs; both readers depend on it.
        dest.writeList(fieldOrder);
        dest.writeParcelable(transactionDetails, flags);
        dest.writeInt(fields.size());
        // HashMap gives the pairs in no set order. That is harmless, because the reader puts them
        // back into a map, and the count written first tells it how many pairs follow.
        for (String key : fields.keySet()) {
            dest.writeString(key);
            dest.writeParcelable(fields.get(key), flags);
        }
    }

    /**
     * Label texts by key. Layouts replace the texts, never the keys.
     */
    protected HashMap<String, String> defaultLabels() {
        HashMap<String, String> map = new HashMap<>();
        String[] keys = {"SALE", "REFUND", "ACCOUNT VERIFICATION", "ICC", "SWIPE", "FSWIPE", "CONTACTLESS",
                "VISA CONTACTLESS", "CASH", "CHEQUE", "PIN VERIFIED", "PIN & SIGNATURE VERIFIED", "SIGNATURE VERIFIED",
                "NO CARDHOLDER VERIFICATION", "APPROVED", "DECLINED", "***PARTIAL APPROVAL***", "CANCELLED",
                "Please sign below", "Please retain for your records", "MERCHANT COPY", "CUSTOMER COPY"};
        // Every key starts as its own text. The two puts below then replace the fallback swipe
        // text and print Visa contactless as plain CONTACTLESS.
        for (String key : keys) {
            map.put(key, key);
        }
        map.put("FSWIPE", "FALLBACK SWIPE");
        map.put("VISA CONTACTLESS", "CONTACTLESS");
        return map;
    }

    /**
     * Field labels by field id that replace the labels the fields are built with; see
     * applyLabelOverrides.
     */
    protected HashMap<String, String> createLabelOverrides() {
        // Empty by default, so applyLabelOverrides changes nothing unless a layout supplies
        // entries.
        return new HashMap<>();
    }

    /**
     * Rebuilds each overridden field with the new label and keeps its value, inclusion and
     * priority. Ids with no field are ignored and fieldOrder is untouched, so this only works once
     * the fields exist.
     */
    protected void applyLabelOverrides() {
        for (String id : labelOverrides.keySet()) {
            ReceiptField field = fields.get(id);
            if (field != null) {
                fields.put(id, new ReceiptField(labelOverrides.get(id), field.getValue(), field.getInclusion(), field.getPriority()));
            }
        }
    }

    /**
     * The standard fields, in print order. Fields without a value are left out.
     */
    protected void populateFields(TransactionDetails details) {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        // Gates the card-only lines; keyed, cash, cheque and null process types get none of them,
        // and no CVM line either.
        boolean cardRead = isCardProcess(details.getProcessType());

        // A null label means the value is printed alone.
        addField(ReceiptFieldKey.HEADER, null, properties.getReceiptHeader());
        addField(ReceiptFieldKey.MERCHANT_NAME_AND_ADDRESS, null, properties.getMerchantNameAddress());
        addMerchantNumber(details);
        addField(ReceiptFieldKey.TERMINAL_ID, ReceiptFieldNames.tidLabel, properties.getCardEaseTerminalId());
        // Both parts come from ICC tags, so a transaction without the date tag gets no date line.
        addField(ReceiptFieldKey.DATE_TIME, null, formatTagDateTime(findTag("0x9A"), findTag("0x9F21")));

        // Transaction types other than these three leave the key null, and then there is no type
        // line.
        String typeKey = null;
        if (details.getTransactionType() == TransactionTypeEnum.SALE) {
            typeKey = "SALE";
        } else if (details.getTransactionType() == TransactionTypeEnum.REFUND) {
            typeKey = "REFUND";
        } else if (details.getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            typeKey = "ACCOUNT VERIFICATION";
        }
        addField(ReceiptFieldKey.TRANSACTION_TYPE, null, typeKey != null ? labels.get(typeKey) : null);
        // sourceKey gives null for KEYED and for a null type; HashMap.get(null) then returns null
        // here, so no source line is added.
        addField(ReceiptFieldKey.TRANSACTION_SOURCE, null, labels.get(sourceKey(details.getProcessType())));
        addField(ReceiptFieldKey.CARD_EASE_REFERENCE, ReceiptFieldNames.refLabel, details.getCardEaseReference());

        if (cardRead) {
            // Uses the first tag when it is present, otherwise the second, and turns its hex into
            // text.
            addField(ReceiptFieldKey.APPLICATION_PREFERRED_NAME, null, hexToText(findTag("0x9F12") != null ? findTag("0x9F12") : findTag("0x50")));
            addField(ReceiptFieldKey.MASKED_CARD_NUMBER, ReceiptFieldNames.cardLabel, details.getMaskedCardNumber());
            addField(ReceiptFieldKey.PAN_SEQUENCE_NUMBER, ReceiptFieldNames.panSeqNoLabel, findTag("0x5F34"));
            // Falls back to the second tag when the first is missing or empty.
            String aid = findTag("0x4F");
            if (aid == null) {
                aid = findTag("0x84");
            }
            // Locale.US keeps the upper-casing independent of the device locale, for example the
            // Turkish dotted i.
            addField(ReceiptFieldKey.APPLICATION_ID, ReceiptFieldNames.aidLabel, aid != null ? aid.toUpperCase(Locale.US) : null);
            // cvmKey always returns one of the four keys defaultLabels defines, so every card read
            // gets a CVM line while that label's text is non-empty.
            addField(ReceiptFieldKey.CVM, null, labels.get(cvmKey(details)));
        }

        addField(ReceiptFieldKey.AUTH_CODE, ReceiptFieldNames.authCodeLabel, details.getApprovalCode());

        String amount = formattedAmount(details.getAmount());
        // On a partial approval the total shows the original amount and a second line shows the
        // approved one. For example, original "1000" and amount "600" in minor units give a total
        // from 1000 and a partial line from 600.
        if (details.getTransactionResult() == TransactionResultEnum.PartialApproval) {
            addField(ReceiptFieldKey.TRANSACTION_TOTAL, ReceiptFieldNames.totalLabel, formattedAmount(details.getOriginalAmount()));
            addField(ReceiptFieldKey.PARTIAL_AMOUNT_AUTHORISED, ReceiptFieldNames.partialAmountLabel, amount);
        } else {
            addField(ReceiptFieldKey.TRANSACTION_TOTAL, ReceiptFieldNames.totalLabel, amount);
        }

        // Cancellation is checked first, so a cancelled transaction prints CANCELLED whatever its
        // result; results not listed here leave no result line.
        String resultKey = null;
        if (details.isCancelled()) {
            resultKey = "CANCELLED";
        } else if (details.getTransactionResult() == TransactionResultEnum.Approved) {
            resultKey = "APPROVED";
        } else if (details.getTransactionResult() == TransactionResultEnum.PartialApproval) {
            resultKey = "***PARTIAL APPROVAL***";
        } else if (details.getTransactionResult() == TransactionResultEnum.Declined) {
            resultKey = "DECLINED";
        }
        addField(ReceiptFieldKey.TRANSACTION_RESULT, null, resultKey != null ? labels.get(resultKey) : null);
        addField(ReceiptFieldKey.RETENTION_REMINDER, null, labels.get("Please retain for your records"));
    }

    /**
     * The merchant number line; a layout may print another merchant line instead.
     */
    protected void addMerchantNumber(TransactionDetails details) {
        // Layouts override this to print a different merchant line; the default adds the merchant
        // id.
        addField(ReceiptFieldKey.MERCHANT_NUMBER, ReceiptFieldNames.merchantLabel, details.getMerchantId());
    }

    /**
     * A null or empty value adds nothing, neither to fields nor to fieldOrder. Every added field
     * is Mandatory, and its priority is set later by getSequencedFields.
     */
    private void addField(String id, String label, String value) {
        if (value != null && value.length() > 0) {
            fields.put(id, new ReceiptField(label, value, ReceiptFieldInclusion.Mandatory));
            fieldOrder.add(id);
        }
    }

    /**
     * Returns the first tag whose id matches, ignoring case and including the prefix as written,
     * and whose value is non-empty; returns null when there is none. getIccTags must return a
     * list, which may be empty.
     */
    private String findTag(String id) {
        for (ICCTag tag : transactionDetails.getIccTags()) {
            if (tag.getID().equalsIgnoreCase(id) && tag.getValue() != null && tag.getValue().length() > 0) {
                return tag.getValue();
            }
        }
        return null;
    }

    /**
     * Reads two hex digits at a time as one character code. An odd final digit is dropped, so five
     * digits give two characters, and the result is trimmed of padding. A pair that is not hex
     * makes Integer.parseInt throw NumberFormatException.
     */
    private static String hexToText(String hex) {
        if (hex == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString().trim();
    }

    /**
     * EMV date 9A (YYMMDD) and time 9F21 (HHMMSS) as "dd/MM/yy HH:mm:ss"; without the date, no
     * date line.
     */
    private static String formatTagDateTime(String date, String time) {
        // Only a six-character date is used. Characters 0-2 are the year, 2-4 the month and 4-6
        // the day, printed day first. A time of any length other than six is left off, and the
        // date is printed alone.
        if (date == null || date.length() != 6) {
            return null;
        }
        String text = date.substring(4, 6) + "/" + date.substring(2, 4) + "/" + date.substring(0, 2);
        if (time != null && time.length() == 6) {
            text += " " + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
        }
        return text;
    }

    /**
     * Null or empty gives null, so addField leaves the line out.
     */
    private String formattedAmount(String minorUnits) {
        if (minorUnits == null || minorUnits.length() == 0) {
            return null;
        }
        int exponent = currency != null ? currency.getExponent() : 2;
        return CardDataUtils.addAndFormatAmount(minorUnits, exponent, 0L);
    }

    /**
     * Keyed, cash, cheque and null are not card reads.
     */
    private static boolean isCardProcess(ProcessTypeEnum processType) {
        return processType == ProcessTypeEnum.ICC || processType == ProcessTypeEnum.MAG
                || processType == ProcessTypeEnum.CONTACTLESS || processType == ProcessTypeEnum.CONTACTLESS_VISA;
    }

    /**
     * Each key returned is one that defaultLabels defines; KEYED falls through to null.
     */
    private static String sourceKey(ProcessTypeEnum processType) {
        if (processType == null) {
            return null;
        }
        switch (processType) {
            case ICC:
                return "ICC";
            case MAG:
                return "SWIPE";
            case CONTACTLESS:
                return "CONTACTLESS";
            case CONTACTLESS_VISA:
                return "VISA CONTACTLESS";
            case CASH:
                return "CASH";
            case CHEQUE:
                return "CHEQUE";
            default:
                return null;
        }
    }

    /**
     * A completed card transaction is one the cardholder verified by PIN (the devices mark the
     * details completed on a successful PIN CVM).
     */
    private static String cvmKey(TransactionDetails details) {
        // Signature required or verified counts as signature, and PIN required or completed counts
        // as PIN. For example, PIN required with signature verified gives PIN & SIGNATURE
        // VERIFIED, and no flags at all give NO CARDHOLDER VERIFICATION.
        boolean signature = details.isSignatureRequired() || details.isSignatureVerified();
        boolean pin = details.isPinRequired() || details.isCompleted();
        if (signature) {
            return pin ? "PIN & SIGNATURE VERIFIED" : "SIGNATURE VERIFIED";
        }
        return pin ? "PIN VERIFIED" : "NO CARDHOLDER VERIFICATION";
    }

    /**
     * True while the card transaction is still going on (neither completed nor cancelled).
     */
    protected boolean isCardPresent() {
        return !transactionDetails.isCompleted() && !transactionDetails.isCancelled()
                && isCardProcess(transactionDetails.getProcessType());
    }

    /**
     * Position in print order, or -1 when the id is not listed.
     */
    protected int indexOf(String fieldId) {
        return fieldOrder.indexOf(fieldId);
    }

    /**
     * The fields in print order, each with its position as priority.
     */
    Map<String, ReceiptField> getSequencedFields() {
        // Renumbers the stored ReceiptField objects in place on every call, so their priorities
        // change in the fields map too. For order [A, B, C] with no field for B, A gets 1 and C
        // gets 2.
        LinkedHashMap<String, ReceiptField> sequenced = new LinkedHashMap<>();
        int priority = 1;
        for (String id : fieldOrder) {
            ReceiptField field = fields.get(id);
            if (field != null) {
                field.setPriority(priority++);
                sequenced.put(id, field);
            }
        }
        return sequenced;
    }

    /**
     * Text of the merchant copy (true) or the customer copy (false).
     */
    String getReceiptText(boolean merchantCopy) {
        // A null info means every text comes from this layout's labels.
        return getReceiptText(null, merchantCopy);
    }

    public String getReceiptText(ReceiptInfo info, boolean merchantCopy) {
        return buildReceiptText(info, merchantCopy);
    }

    /**
     * One line per field ("label: value", or the value alone), the signature block on the merchant
     * copy of a card transaction not verified by PIN (or signed for) and not declined, then the
     * footer.
     */
    public String buildReceiptText(ReceiptInfo info, boolean merchantCopy) {
        String text = "";
        for (String id : fieldOrder) {
            ReceiptField field = fields.get(id);
            // fieldOrder can list ids with no field, for example after the parcelled map replaces
            // the fields, and those ids are skipped.
            if (field == null) {
                continue;
            }
            String value = getFieldValue(field, id, info);
            String label = labelFor(field, id, info);
            // Label "X" with value "Y" prints "X: Y"; a null label prints "Y" alone.
            text += (label != null ? label + ": " + value : value) + "\n";
        }
        // The signature block goes only on the merchant copy, only when the card transaction is
        // still in progress or a signature is required, and never when the result is Declined.
        if (merchantCopy && (isCardPresent() || transactionDetails.isSignatureRequired())
                && transactionDetails.getTransactionResult() != TransactionResultEnum.Declined) {
            text += getSignatureBlock(info, merchantCopy) + "\n";
        }
        // The footer is added on every copy, whatever the result.
        text += getFooter(info, merchantCopy) + "\n";
        return text;
    }

    protected String getFieldValue(ReceiptField field, String id, ReceiptInfo info) {
        // Only the four amount fields get the symbol, and only when the currency has one; it goes
        // directly before the value with no space.
        if (currency != null && currency.getSymbol() != null && (id.equals(ReceiptFieldKey.TRANSACTION_TOTAL)
                || id.equals(ReceiptFieldKey.PARTIAL_AMOUNT_AUTHORISED) || id.equals(ReceiptFieldKey.GRATUITY_AMOUNT)
                || id.equals(ReceiptFieldKey.TRANSACTION_AVAILABLE_OFFLINE_SPENDING_AMOUNT))) {
            return currency.getSymbol() + field.getValue();
        }
        return field.getValue();
    }

    protected String labelFor(ReceiptField field, String id, ReceiptInfo info) {
        // The default returns the label the field was built with; layouts can choose another per
        // id or per info.
        return field.getLabel();
    }

    protected String getSignatureBlock(ReceiptInfo info, boolean merchantCopy) {
        // A signature name in info takes the place of the "Please sign below" label.
        String name = (info != null && info.getSignatureName() != null) ? info.getSignatureName() : labels.get("Please sign below");
        // The three newlines leave room to sign above the dotted line.
        return "\n\n\n.............................\n" + name;
    }

    /**
     * The merchant's receipt footer followed by the copy line.
     */
    protected String getFooter(ReceiptInfo info, boolean merchantCopy) {
        return getTrailerBlock(info, merchantCopy) + getFooterBlock(info, merchantCopy);
    }

    /**
     * The merchant's own receipt footer text (a setting), as one block.
     */
    protected String getTrailerBlock(ReceiptInfo info, boolean merchantCopy) {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        String footer = properties.getReceiptFooter();
        // A missing or empty footer adds nothing. Otherwise the footer ends with a newline, so the
        // copy line starts on its own line.
        return (footer != null && footer.length() > 0) ? footer + "\n" : "";
    }

    protected String getFooterBlock(ReceiptInfo info, boolean merchantCopy) {
        // The copy line comes from labels, so a layout that changes those texts changes it too.
        return labels.get(merchantCopy ? "MERCHANT COPY" : "CUSTOMER COPY");
    }
}
