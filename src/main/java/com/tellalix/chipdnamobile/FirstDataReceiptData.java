/*
 * Specialises the offline-decline US receipt for one acquirer layout. Population adds a
 * fallback-swipe source and the agreement field, following the same rules as the sibling US
 * variant. For contactless transactions lacking ICC tag 0X9B, it also inserts a TSI line reading
 * N/A. The merchant number line is replaced by the merchant account name. The signature block ends
 * with an upper-cased caption under a dotted line. getOfflineTagIds supplies the fixed list of ICC
 * tag ids this layout uses for offline declines, and CREATOR4 restores instances from a Parcel.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class FirstDataReceiptData extends UsOfflineDeclineReceiptData {
    private static final long serialVersionUID = -3882330160986365417L;

    static String firstDataGuidA = "6687C6A7-28C7-DB11-8109-0014222200E5";
    static String firstDataGuidB = "6687C6A7-28C7-DB11-8109-0014222200E5";
    static String firstDataGuidC = "1AF484AB-C489-4989-B3E2-593813EAC63E";
    static String firstDataGuidD = "1AF484AB-C489-4989-B3E2-593813EAC63E";

    /**
     * Parcel creator; both paths end in the private Parcel constructor, which defers everything to
     * the superclass.
     */
    static final Parcelable.Creator<FirstDataReceiptData> CREATOR4 = new Parcelable.Creator<FirstDataReceiptData>() {

        @Override
        public FirstDataReceiptData createFromParcel(Parcel source) {
            return readReceipt(source);
        }

        @Override
        public FirstDataReceiptData[] newArray(int size) {
            return newReceiptArray(size);
        }

        public FirstDataReceiptData readReceipt(Parcel in) {
            return new FirstDataReceiptData(in);
        }

        public FirstDataReceiptData[] newReceiptArray(int size) {
            return new FirstDataReceiptData[size];
        }

    };

    FirstDataReceiptData(TransactionDetails transactionDetails) {
        super(transactionDetails);
    }

    @Override
    protected void populateFields(TransactionDetails transactionDetails) {
        // Runs the base population first, so the entries below overwrite or extend what it built.
        super.populateFields(transactionDetails);

        // A manually entered magnetic-stripe transaction has its transactionsource value replaced
        // by the FSWIPE label, which here prints as FSWIPE.
        if (transactionDetails.getProcessType() == ProcessTypeEnum.MAG && transactionDetails.isManualEntry()) {
            ReceiptField field = new ReceiptField(null, labels.get("FSWIPE"),
                    ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionsource", field);
        }

        // The agreement is added for card-present or cancelled transactions unless the result is
        // Declined.
        if (isCardPresent() || transactionDetails.isCancelled()) {
            if (transactionDetails.getTransactionResult() != TransactionResultEnum.Declined) {
                ReceiptField field = new ReceiptField(null, labels.get("AGREEMENT"),
                        ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.agreement", field,
                        "cem.receipt.datetime");
            }
        }

        // Both contactless process types are treated alike. A receipt already holding tag 0X9B
        // gets no extra line.
        if ((transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS)
                || (transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA)) {
            ICCTag iccTSI = iccTags.get("0X9B");
            if (iccTSI == null) {
                String beforeName;
                // iccTSI is reused here to hold the 0X95 lookup, which only decides where the
                // placeholder line goes.
                iccTSI = iccTags.get("0X95");
                ICCTag iccIAD = iccTags.get("0X9F10");

                // set the before name according to the icc tag which is present, otherwise default
                // to auth mode field
                if (iccIAD != null) {
                    // When both 0X9F10 and 0X95 are present, 0X9F10 takes priority, so the TSI
                    // line lands after iad rather than tvr.
                    beforeName = "cem.receipt.iad";
                } else if (iccTSI != null) {
                    beforeName = "cem.receipt.tvr";
                } else {
                    beforeName = "cem.receipt.authmode";
                }
                // construct TSN field
                ReceiptField TSN = new ReceiptField("TSI", "N/A", ReceiptFieldInclusion.Mandatory);
                // add TSN field
                addFieldAfter("cem.receipt.tsn", TSN, beforeName);
            }
        }
    }

    @Override
    protected void addMerchantNumber(TransactionDetails details) {
        if (details.getMerchantAccountName() != null
                && !details.getMerchantAccountName().isEmpty()) {
            String mName = new StringBuffer(details.getMerchantAccountName()).toString();
            ReceiptField merchantName = new ReceiptField("Merchant", mName,
                    ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.merchantnumber", merchantName);
            fieldOrder.add("cem.receipt.merchantnumber");
        }
    }

    @Override
    protected HashMap<String, String> defaultLabels() {
        // The base labels are overridden. For example, "Please sign below" becomes CARDHOLDER
        // SIGNATURE, and ICC becomes CHIP READ.
        HashMap<String, String> labels = super.defaultLabels();
        labels.put("PIN VERIFIED", "VERIFIED BY PIN");
        labels.put("PIN & SIGNATURE VERIFIED", "VERIFIED BY PIN AND SIGNATURE");
        labels.put("ICC", "CHIP READ");
        labels.put("SWIPE", "SWIPED");
        labels.put("FSWIPE", "FSWIPE");
        labels.put("NO CARDHOLDER VERIFICATION", "NO CVM");
        labels.put("SALE", "PURCHASE");
        labels.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL "
                + "AMOUNT ACCORDING TO CARD ISSUER AGREEMENT "
                + "(MERCHANT AGREEMENT IF CREDIT VOUCHER)");
        labels.put("Please sign below", "CARDHOLDER SIGNATURE");

        return labels;
    }

    @Override
    protected ArrayList<String> assignPositions() {
        // Appends the mapped texts of every overridden label, including the signature caption and
        // the agreement.
        ArrayList<String> l = super.assignPositions();
        l.add(labels.get("PIN VERIFIED"));
        l.add(labels.get("PIN & SIGNATURE VERIFIED"));
        l.add(labels.get("ICC"));
        l.add(labels.get("SWIPE"));
        l.add(labels.get("FSWIPE"));
        l.add(labels.get("NO CARDHOLDER VERIFICATION"));
        l.add(labels.get("SALE"));
        l.add(labels.get("Please sign below"));
        l.add(labels.get("AGREEMENT"));
        return l;
    }

    @Override
    protected String getSignatureBlock(ReceiptInfo info, boolean merch) {
        String signatureBlock;
        if (knownValues2.contains(labels.get("Please sign below"))) {
            signatureBlock = labels.get("Please sign below");
        } else {
            String lastPassword = (info == null) ? null : info.getSignatureLabel();

            if (lastPassword == null) {
                lastPassword = labels.get("Please sign below");
            }

            signatureBlock = lastPassword;
        }

        return String.format(
                "\n\n\n\n\n.............................\n%s",
                signatureBlock.toUpperCase(Locale.getDefault()));
    }

    @Override
    protected ArrayList<String> getOfflineTagIds() {
        ArrayList<String> tags = new ArrayList<>();
        tags.add("0X50");
        tags.add("0X5F2A");
        tags.add("0X5F34");
        tags.add("0X82");
        tags.add("0X95");
        tags.add("0X9A");
        tags.add("0X9C");
        tags.add("0X9F21");
        tags.add("0X9F02");
        tags.add("0X9F03");
        tags.add("0X9F07");
        tags.add("0X9F0D");
        tags.add("0X9F0E");
        tags.add("0X9F0F");
        tags.add("0X9F12");
        tags.add("0X9F1A");
        tags.add("0X9F26");
        tags.add("0X9F27");
        tags.add("0X9F34");
        tags.add("0X9F36");
        tags.add("0X9F37");
        return tags;
    }

    /**
     * Used only by CREATOR4; all state comes from the superclass's Parcel constructor.
     */
    private FirstDataReceiptData(Parcel in) {
        super(in);
    }

}
