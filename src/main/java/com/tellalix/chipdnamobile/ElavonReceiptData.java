/*
 * Specialises the US receipt for one acquirer layout. It adds the card scheme name after the
 * name-and-address field and shows manually keyed magnetic-stripe entries as fallback swipes. For
 * card-present or cancelled transactions that were not declined, it adds cardholder agreement text
 * after the date and time. Label overrides rename the base texts, and each renamed text is
 * appended to the positioned list. buildReceiptText then removes the agreement block again from
 * copies where merch is false. CREATOR3 rebuilds instances from a Parcel through the private
 * constructor.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

class ElavonReceiptData extends UsReceiptData {
    private static final long serialVersionUID = 476329654493144633L;

    static String elavonGuidA = "6A87C6A7-28C7-DB11-8109-0014222200E5";
    static String elavonGuidB = "39715265-23BD-4AB6-8C9E-E55628B653D3";

    static String elavonGuidC = "6987C6A7-28C7-DB11-8109-0014222200E5";
    static String elavonGuidD = "39715265-23BD-4AB6-8C9E-E55628B653D3";

    /**
     * Parcel creator; both paths delegate to the private Parcel constructor, which passes
     * restoring the state to the superclass.
     */
    static final Parcelable.Creator<ElavonReceiptData> CREATOR3 = new Parcelable.Creator<ElavonReceiptData>() {

        @Override
        public ElavonReceiptData createFromParcel(Parcel source) {
            return readReceipt(source);
        }

        @Override
        public ElavonReceiptData[] newArray(int size) {
            return newReceiptArray(size);
        }

        public ElavonReceiptData readReceipt(Parcel in) {
            return new ElavonReceiptData(in);
        }

        public ElavonReceiptData[] newReceiptArray(int size) {
            return new ElavonReceiptData[size];
        }

    };

    ElavonReceiptData(TransactionDetails transactionDetails) {
        super(transactionDetails);
    }

    @Override
    protected void populateFields(TransactionDetails transactionDetails) {
        super.populateFields(transactionDetails);
        // The scheme is looked up from the partially masked card number; when the merchant account
        // has no matching scheme, no scheme line is added.
        MerchantCardScheme scheme = transactionDetails.getMerchantAccount()
                .findCardScheme(CardSchemeID.fromCardNumber(transactionDetails.getPartiallyMaskedCardNumber()));

        if (scheme != null) {
            ReceiptField field = new ReceiptField(null, scheme.getSchemeName(),
                    ReceiptFieldInclusion.Mandatory);
            addFieldAfter("cem.receipt.card.scheme", field,
                    "cem.receipt.nameandaddress");
        }

        if (transactionDetails.getProcessType() == ProcessTypeEnum.MAG && transactionDetails.isManualEntry()) {
            ReceiptField field = new ReceiptField(null, labels.get("FSWIPE"),
                    ReceiptFieldInclusion.Mandatory);
            // put replaces the value under the existing transactionsource key, so for example a
            // swipe line reads FALLBACK SWIPE instead.
            fields.put("cem.receipt.transactionsource", field);
        }

        // This uses the same condition that buildReceiptText checks later, so the agreement field
        // exists exactly when that method may need to strip it.
        if (isCardPresent() || transactionDetails.isCancelled()) {
            if (transactionDetails.getTransactionResult() != TransactionResultEnum.Declined) {
                ReceiptField field = new ReceiptField(null, labels.get("AGREEMENT"),
                        ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.agreement", field,
                        "cem.receipt.datetime");
            }
        }
    }

    @Override
    protected HashMap<String, String> defaultLabels() {
        // Starts from the base map and overrides entries. For example, SALE prints as PURCHASE,
        // and both signature-verified variants print as SIGN.
        HashMap<String, String> labels = super.defaultLabels();

        labels.put("FSWIPE", "FALLBACK SWIPE");
        labels.put("ICC", "CHIP");
        labels.put("SALE", "PURCHASE");
        labels.put("NO CARDHOLDER VERIFICATION", "NONE");
        labels.put("PIN VERIFIED", "VERIFIED BY PIN");
        labels.put("PIN & SIGNATURE VERIFIED", "SIGN");
        labels.put("SIGNATURE VERIFIED", "SIGN");
        labels.put("ISSUER", "ONLINE");
        labels.put("CARD", "OFFLINE");
        labels.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL "
                + "AMOUNT ACCORDING TO CARD ISSUER AGREEMENT "
                + "(MERCHANT AGREEMENT IF CREDIT VOUCHER)");

        return labels;
    }

    @Override
    protected ArrayList<String> assignPositions() {
        // Appends the mapped texts, such as "PURCHASE" rather than "SALE", so it reads the labels
        // field populated from these overrides.
        ArrayList<String> l = super.assignPositions();
        l.add(labels.get("FSWIPE"));
        l.add(labels.get("ICC"));
        l.add(labels.get("SALE"));
        l.add(labels.get("NO CARDHOLDER VERIFICATION"));
        l.add(labels.get("PIN VERIFIED"));
        l.add(labels.get("PIN & SIGNATURE VERIFIED"));
        l.add(labels.get("SIGNATURE VERIFIED"));
        l.add(labels.get("AGREEMENT"));
        return l;
    }

    /**
     * Build up a text representation of this receipt.
     *
     * @param info
     *            The {@link ReceiptInfo} details for the receipt
     * @param merch
     *            When false, the agreement block is removed for card-present
     *            or cancelled transactions that were not declined
     *
     * @return A string representation of the receipt
     */
    @Override
    public String buildReceiptText(ReceiptInfo info, boolean merch) {
        String a = super.buildReceiptText(info, merch);
        // The agreement field is rendered through getFieldValue as getSignatureBlock(info, true).
        // Replacing that exact string with getSignatureBlock(info, false), which is empty, deletes
        // the block from the text.
        if ((isCardPresent() || transactionDetails.isCancelled())
                && transactionDetails.getTransactionResult() != TransactionResultEnum.Declined
                && !merch) {
            a = a.replace(getSignatureBlock(info, true),
                    getSignatureBlock(info, false));
        }
        return a;
    }

    @Override
    protected String getSignatureBlock(ReceiptInfo info, boolean merch) {
        // For merch true this is the tab-indented agreement text, three line breaks and a dotted
        // signature line; otherwise it is an empty string.
        return (merch) ? String
                .format("\t%s\n\n\n.............................\n",
                        labels.get("AGREEMENT")) : "";
    }

    @Override
    protected String getFieldValue(ReceiptField field, String fieldName,
                                   ReceiptInfo info) {
        // Rendering the agreement key as the signature block produces the exact text that
        // buildReceiptText searches for and replaces.
        if (fieldName.equals("cem.receipt.agreement")) {
            return getSignatureBlock(info, true);
        } else {
            return super.getFieldValue(field, fieldName, info);
        }
    }

    /**
     * Used only by CREATOR3; all state comes from the superclass's Parcel constructor.
     */
    private ElavonReceiptData(Parcel in) {
        super(in);
    }

}
