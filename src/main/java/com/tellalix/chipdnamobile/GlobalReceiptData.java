/*
 * Builds receipt content for Global accounts on top of UsOfflineDeclineReceiptData. populateFields
 * starts from the parent's field map and edits it by key: it drops some fields, adds card-source,
 * ATC/AC, additional-data, scheme, description and masked TID fields, and re-anchors the total,
 * gratuity and CVM fields with removeField and addFieldAfter. Label text is read through
 * labels.get, keyed by the strings defaultLabels fills in, and assignPositions lists those same
 * label texts. buildReceiptText takes the parent's text, strips the trailer (and the signature
 * block when the card is present), appends refund-policy and thank-you text, then re-appends the
 * trailer.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds specific data for the receipt for Global account types.
 */
class GlobalReceiptData extends UsOfflineDeclineReceiptData
{
    static String firstGuidKey = "6D87C6A7-28C7-DB11-8109-0014222200E5";
    static String secondGuidKey = "6D87C6A7-28C7-DB11-8109-0014222200E5";
    static String thirdGuidKey = "F7E8FB11-FDCD-4681-A6FF-91117562692E";
    static String fourthGuidKey = "F7E8FB11-FDCD-4681-A6FF-91117562692E";

    private static final long serialVersionUID = -4545836299018218885L;

    /**
     * Rebuilds instances from a Parcel through the private constructor, which restores all state
     * through the parent's Parcel constructor.
     */
    static final Parcelable.Creator<GlobalReceiptData> CREATOR5 = new Parcelable.Creator<GlobalReceiptData>()
    {
        @Override
        public GlobalReceiptData createFromParcel(Parcel source)
        {
            return new GlobalReceiptData(source);
        }

        @Override
        public GlobalReceiptData[] newArray(int count)
        {
            return new GlobalReceiptData[count];
        }
    };

    /**
     * These are label keys as well as text: defaultLabels maps refundPolicyText and thankYouText
     * to themselves and doubleNewline to two newlines, so labels.get with the same literal returns
     * the default text.
     */
    private final String contactlessSwipeLabel = "CONTACTLESS\nSWIPE";
    private final String doubleNewline = "\n\n";
    private final String refundPolicyText = "\nNo Refunds\nStore Credit Only\n";
    private final String thankYouText = "\nThank You\nPlease Come Again\n";

    /**
     * includeAgreement is set only after super(...) returns, so any work the parent constructor
     * does still sees the parent's value.
     */
    GlobalReceiptData(TransactionDetails transactionDetails)
    {
        super(transactionDetails);
        includeAgreement = false;
    }

    /**
     * Initialises the <code>GlobalReceiptData</code>. The transaction details are searched for
     * specific machine capability and settings and text is deleted or altered appropriately. The fields
     * which are shown in a particular instance can be configured here.
     */
    @Override
    protected void populateFields(TransactionDetails transactionDetails)
    {
        // Everything below edits, by key, the field map the parent has just built.
        super.populateFields(transactionDetails);

        removeField("cem.receipt.authmode");

        removeField("cem.receipt.merchantnumber");

        // Maps the process type to a label key, and CONTACTLESS is split further by
        // isContactlessSwipe. Any other process type leaves processTypeText null, so
        // transactionsource keeps whatever the parent set.
        String processTypeText = null;

        if(transactionDetails.getProcessType() == ProcessTypeEnum.ICC)
        {
            processTypeText = labels.get("ICC");
        }
        else if(transactionDetails.getProcessType() == ProcessTypeEnum.MAG)
        {
            processTypeText = labels.get("SWIPE");
        }
        else if(transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS)
        {
            if(isContactlessSwipe())
            {
                processTypeText = labels.get("CONTACTLESS\nSWIPE");
            }
            else
            {
                processTypeText = labels.get("CONTACTLESS");
            }
        }
        else if(transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA)
        {
            processTypeText = labels.get("VISA CONTACTLESS");
        }
        else if(transactionDetails.getProcessType() == ProcessTypeEnum.CASH)
        {
            processTypeText = labels.get("CASH");
        }
        else if(transactionDetails.getProcessType() == ProcessTypeEnum.CHEQUE)
        {
            processTypeText = labels.get("CHEQUE");
        }

        if(processTypeText != null)
        {
            // Written with put rather than addFieldAfter, so it needs no anchor field and replaces
            // any entry under the same key.
            ReceiptField transactionSource = new ReceiptField(null, processTypeText, ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionsource", transactionSource);
        }

        // ATC (0X9F36) and AC (0X9F26) values are upper-cased with Locale.US so the output does
        // not vary with the device locale. Both are anchored after cem.receipt.arc, and a tag the
        // card did not supply adds nothing.
        if(transactionDetails.getProcessType() == ProcessTypeEnum.ICC ||
                transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS ||
                transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA)
        {
            ICCTag atcTag = iccTags.get("0X9F36");
            if(atcTag != null)
            {
                ReceiptField atcField = new ReceiptField("ATC", atcTag.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.atc", atcField, "cem.receipt.arc");
            }
            ICCTag acTag = iccTags.get("0X9F26");
            if(acTag != null)
            {
                ReceiptField acField = new ReceiptField("AC", acTag.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.ac", acField, "cem.receipt.arc");
            }
        }

        // Each optional entry is anchored after cem.receipt.authcode, and a key missing from
        // additionalData adds no field. All four share one anchor, so their final order depends on
        // how addFieldAfter handles a repeated anchor.
        if(additionalData != null)
        {
            if (additionalData.containsKey("ItemNumber"))
            {
                addFieldAfter("cem.receipt.ac.itemnum", new ReceiptField("Item No", additionalData.get("ItemNumber"), ReceiptFieldInclusion.Mandatory), "cem.receipt.authcode");
            }
            if (additionalData.containsKey("BatchNumber"))
            {
                addFieldAfter("cem.receipt.ac.batchnum", new ReceiptField("Batch No", additionalData.get("BatchNumber"), ReceiptFieldInclusion.Mandatory), "cem.receipt.authcode");
            }
            if (additionalData.containsKey("TransReference"))
            {
                addFieldAfter("cem.receipt.ac.transaction.ref", new ReceiptField("TRN REF", additionalData.get("TransReference"), ReceiptFieldInclusion.Mandatory), "cem.receipt.authcode");
            }
            if (additionalData.containsKey("ValidationCode"))
            {
                addFieldAfter("cem.receipt.validation.code", new ReceiptField("VAL CODE", additionalData.get("ValidationCode"), ReceiptFieldInclusion.Mandatory), "cem.receipt.authcode");
            }
        }

        // The scheme ID comes from the partially masked card number. findCardScheme returns null
        // for a null ID or a scheme the merchant account does not list, and in that case no
        // scheme-name line is added.
        MerchantCardScheme cardScheme = transactionDetails.getMerchantAccount().findCardScheme(CardSchemeID.fromCardNumber(transactionDetails.getPartiallyMaskedCardNumber()));
        if(cardScheme != null)
        {
            ReceiptField cardSchemenField = new ReceiptField(null, cardScheme.getSchemeName(), ReceiptFieldInclusion.Mandatory);
            addFieldAfter("cem.receipt.card.scheme", cardSchemenField, "cem.receipt.nameandaddress");
        }

        // labels.get("\n\n") yields two newlines from defaultLabels, leaving blank space under
        // DESCRIPTION. This field is the anchor for the total, gratuity and agreement added
        // further down, so it has to exist before them.
        ReceiptField descriptionField = new ReceiptField("DESCRIPTION", labels.get("\n\n"), ReceiptFieldInclusion.Mandatory);
        addFieldAfter("cem.receipt.description", descriptionField, "cem.receipt.cereference");

        // A manually entered MAG transaction overwrites the transactionsource set above with the
        // FSWIPE label.
        if(transactionDetails.getProcessType() == ProcessTypeEnum.MAG && transactionDetails.isManualEntry())
        {
            ReceiptField field = new ReceiptField(null, labels.get("FSWIPE"), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionsource", field);
        }

        // Removed here and re-added below at different positions
        removeField("cem.receipt.terminalid");
        removeField("cem.receipt.datetime");
        // Each field is fetched before it is removed so it can be re-anchored below. A null result
        // means the parent did not add that field, and its re-add is then skipped.
        ReceiptField savedSummary = fields.get("cem.receipt.transcationtotal");
        removeField("cem.receipt.transcationtotal");
        ReceiptField savedSignatureVerified = fields.get("cem.receipt.cvm");
        removeField("cem.receipt.cvm");
        ReceiptField savedGratuity = fields.get("cem.receipt.gratuity");
        removeField("cem.receipt.gratuity");

        // The response text is printed as the TID. All but the last three characters become
        // "*****", for example "12345678" prints as "*****678". Text shorter than three characters
        // is kept whole behind the "*****" prefix.
        if(transactionDetails.getResponseText() != null)
        {
            // Mask all but the last three characters
            StringBuffer hiddenTid = new StringBuffer(transactionDetails.getResponseText());
            hiddenTid.replace(0, Math.max(0, transactionDetails.getResponseText().length() - 3), "*****");
            ReceiptField terminalIdField = new ReceiptField("TID", hiddenTid.toString(), ReceiptFieldInclusion.Mandatory);
            addFieldAfter("cem.receipt.terminalid", terminalIdField, "cem.receipt.nameandaddress");
        }

        // The merchant reference goes under the datetime key with no label and is passed position
        // 0 for insertField.
        ReceiptField datetimeField = new ReceiptField(null, transactionDetails.getMerchantReference(), ReceiptFieldInclusion.Mandatory);
        insertField("cem.receipt.datetime", datetimeField, 0);

        // Total and gratuity both anchor after description, with gratuity added second.
        if(savedSummary != null)
        {
            addFieldAfter("cem.receipt.transcationtotal", savedSummary, "cem.receipt.description");
        }
        if(savedGratuity != null)
        {
            addFieldAfter("cem.receipt.gratuity", savedGratuity, "cem.receipt.description");
        }

        // The agreement line and the CVM field are added only when the parent produced a CVM
        // field. A cancelled transaction puts the agreement after description, and any other
        // transaction puts it after the re-added total. CVM is then anchored on the agreement, so
        // the agreement must be added first.
        if(savedSignatureVerified != null)
        {
            String precedingFieldId = "cem.receipt.description";
            if(!transactionDetails.isCancelled())
            {
                precedingFieldId = "cem.receipt.transcationtotal";
            }

            ReceiptField agreementField = new ReceiptField(null, labels.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory);
            addFieldAfter("cem.receipt.agreement", agreementField, precedingFieldId);
            addFieldAfter("cem.receipt.cvm", savedSignatureVerified, "cem.receipt.agreement");
        }

        // Offline-approved but declined: any ICC tag whose upper-cased ID is in offlineTagIds is
        // removed under its ID with "0x" stripped. For example, "0x9f36" becomes "9f36" and then
        // "9F36". The three TAC fields go next, and addDeclineFields adds the decline fields.
        if(transactionDetails.isOfflineApproved() && transactionDetails.getTransactionResult() == TransactionResultEnum.Declined)
        {
            for(ICCTag iccTag : transactionDetails.getIccTags())
            {
                if(offlineTagIds.contains(iccTag.getID().toUpperCase(Locale.US)))
                {
                    removeField(iccTag.getID().replace("0x","").toUpperCase(Locale.US));
                }
            }

            removeField("cem.receipt.tac.default");
            removeField("cem.receipt.tac.denial");
            removeField("cem.receipt.tac.online");

            addDeclineFields();
        }

    }

    @Override
    protected HashMap<String, String> defaultLabels()
    {
        // Starts from the parent's labels and overwrites entries by key. It reads
        // transactionDetails, so that field has to be set before labels are built.
        HashMap<String, String> globalLabels = super.defaultLabels();


        // Cash and cheque each get their own SALE and REFUND wording. Any other process type is
        // treated as card and also renames ACCOUNT VERIFICATION.
        if(transactionDetails.getProcessType() == ProcessTypeEnum.CASH ||
                transactionDetails.getProcessType() == ProcessTypeEnum.CHEQUE)
        {
            if(transactionDetails.getProcessType() == ProcessTypeEnum.CASH)
            {
                globalLabels.put("SALE","CASH SALE");
                globalLabels.put("REFUND","CASH REFUND");
            }
            else if(transactionDetails.getProcessType() == ProcessTypeEnum.CHEQUE)
            {
                globalLabels.put("SALE","CHEQUE SALE");
                globalLabels.put("REFUND","CHEQUE REFUND");
            }
        }
        else
        {
            globalLabels.put("SALE","CARD SALE");
            globalLabels.put("REFUND","CARD REFUND");
            globalLabels.put("ACCOUNT VERIFICATION", "CARD ACCOUNT VERIFICATION");
        }

        // These are the keys populateFields looks up for transactionsource, and both contactless
        // keys give the same text.
        globalLabels.put("ICC","CONTACT\nCHIP READ");
        globalLabels.put("SWIPE","CONTACT\nSWIPE");
        globalLabels.put("FSWIPE","CONTACT\nFALLBACK SWIPE");
        globalLabels.put("CONTACTLESS","CONTACTLESS\nCHIP READ");
        globalLabels.put("VISA CONTACTLESS","CONTACTLESS\nCHIP READ");
        // contactlessSwipeLabel equals the "CONTACTLESS\nSWIPE" literal that populateFields and
        // assignPositions pass to labels.get.
        globalLabels.put(contactlessSwipeLabel,"CONTACTLESS\nSWIPE");

        // A PIN-verified transaction that is not declined prints both lines, while a declined one
        // prints only NO SIGNATURE REQUIRED.
        if(transactionDetails.getTransactionResult() != TransactionResultEnum.Declined)
        {
            globalLabels.put("NO CARDHOLDER VERIFICATION", "NO SIGNATURE REQUIRED");
            globalLabels.put("PIN VERIFIED", "PIN VERIFIED\nNO SIGNATURE REQUIRED");
        }
        else
        {
            globalLabels.put("NO CARDHOLDER VERIFICATION", "NO SIGNATURE REQUIRED");
            globalLabels.put("PIN VERIFIED", "NO SIGNATURE REQUIRED");
        }
        globalLabels.put("PIN & SIGNATURE VERIFIED", "SIGNATURE");
        globalLabels.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");
        globalLabels.put(doubleNewline, "\n\n");

        // The DECLINED wording turns on isOfflineApproved, the same flag that populateFields uses
        // for its decline-field branch.
        if(transactionDetails.getTransactionResult() == TransactionResultEnum.Declined)
        {
            if(transactionDetails.isOfflineApproved())
            {
                globalLabels.put("DECLINED", "DECLINED BY CARD");
            }
            else
            {
                globalLabels.put("DECLINED", "DECLINED BY ISSUER");
            }
        }
        globalLabels.put(refundPolicyText, refundPolicyText);
        globalLabels.put(thankYouText, thankYouText);


        return globalLabels;
    }

    @Override
    protected java.util.ArrayList<String> buildKnownValues()
    {
        java.util.ArrayList<String> newKnownValues = super.buildKnownValues();
        newKnownValues.add("0X9F36");
        newKnownValues.add("0X9F26");
        return newKnownValues;

    }

    @Override
    protected java.util.ArrayList<String> assignPositions()
    {
        // Appends the label texts, looked up through labels, to the parent's ordered list. "Please
        // sign below" is not set in defaultLabels here, so its text comes from the parent's
        // labels.
        ArrayList<String> orderedValues = super.assignPositions();
        orderedValues.add(labels.get("ICC"));
        orderedValues.add(labels.get("FSWIPE"));
        orderedValues.add(labels.get("SALE"));
        orderedValues.add(labels.get("NO CARDHOLDER VERIFICATION"));
        orderedValues.add(labels.get("PIN VERIFIED"));
        orderedValues.add(labels.get("PIN & SIGNATURE VERIFIED"));
        orderedValues.add(labels.get("SWIPE"));
        orderedValues.add(labels.get("CONTACTLESS"));
        orderedValues.add(labels.get("VISA CONTACTLESS"));
        orderedValues.add(labels.get("CONTACTLESS\nSWIPE"));
        orderedValues.add(labels.get("\n\n"));
        orderedValues.add(labels.get("Please sign below"));
        orderedValues.add(labels.get("AGREEMENT"));
        orderedValues.add(labels.get("DECLINED"));
        orderedValues.add(labels.get("REFUND"));
        orderedValues.add(labels.get("ACCOUNT VERIFICATION"));

        return orderedValues;
    }

    @Override
    protected ArrayList<String> getOfflineTagIds()
    {
        // Builds a new list of 19 IDs on each call, in the upper-case "0X" form that
        // populateFields compares against after upper-casing each card tag ID.
        ArrayList<String> icTags = new ArrayList<String>();

        icTags.add("0X5F2A");
        icTags.add("0X82");
        icTags.add("0X84");
        icTags.add("0X9A");
        icTags.add("0X9C");
        icTags.add("0X9F1A");
        icTags.add("0X9F1E");
        icTags.add("0X9F02");
        icTags.add("0X9F03");
        icTags.add("0X9F09");
        icTags.add("0X9F10");
        icTags.add("0X9F26");
        icTags.add("0X9F27");
        icTags.add("0X9F33");
        icTags.add("0X9F34");
        icTags.add("0X9F35");
        icTags.add("0X9F36");
        icTags.add("0X9F37");
        icTags.add("0X95");
        return icTags;
    }

    @Override
    public String buildReceiptText(ReceiptInfo receiptDetails, boolean voidReceipt)
    {
        // The trailer is cut out by text replacement and re-appended at the end, so the refund and
        // thank-you text sit before it. String.replace removes every occurrence of the trailer
        // text.
        String receiptText = super.buildReceiptText(receiptDetails, voidReceipt);
        receiptText = receiptText.replace(getTrailerBlock(receiptDetails, voidReceipt), "");
        // Only the signature block followed by a newline is matched and removed.
        if (isCardPresent()) {
            receiptText = receiptText.replace(String.format("%s\n", getSignatureBlock(receiptDetails, voidReceipt)), "");
        }
        String extText;
        // Custom text from receiptDetails is used when it is non-null and non-empty, and it is
        // followed by one newline. Otherwise the default label text is used, followed by two
        // newlines.
        if (receiptDetails != null && receiptDetails.getRefundPolicyText() != null && receiptDetails.getRefundPolicyText().length() > 0)
        {
            extText = receiptDetails.getRefundPolicyText();
            receiptText = receiptText + extText + "\n";
        }
        else
        {
            receiptText = receiptText + labels.get("\nNo Refunds\nStore Credit Only\n") + "\n\n";
        }
        if (receiptDetails != null && receiptDetails.getThankYouText() != null && receiptDetails.getThankYouText().length() > 0)
        {
            extText = receiptDetails.getThankYouText();
            receiptText = receiptText + extText + "\n";
        }
        else
        {
            receiptText = receiptText + labels.get("\nThank You\nPlease Come Again\n") + "\n\n";
        }
        receiptText = receiptText + getTrailerBlock(receiptDetails, voidReceipt);
        return receiptText;
    }

    /**
     * Returns true on the first tag whose ID equals 0x9f39 in any case and whose value, parsed as
     * a decimal long, is not 7. No such tag gives false, and a non-decimal value makes
     * Long.parseLong throw NumberFormatException.
     */
    private boolean isContactlessSwipe() {
        for (ICCTag tag : transactionDetails.getIccTags()) {
            if (tag.getID().equalsIgnoreCase("0x9f39") && Long.parseLong(tag.getValue()) != 7) {
                return true;
            }
        }
        return false;
    }

    private GlobalReceiptData(Parcel in)
    {
        super(in);
    }

}
