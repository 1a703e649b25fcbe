/*
 * Lays out a US receipt variant on top of UsReceiptData. populateFields lets the parent add its
 * ICC fields first. It then adds the entry-method, AC and sequence fields and fills absent chip
 * fields with "N/A". Next it drops fields this layout does not print and adds the cardholder
 * agreement, then sorts fieldOrder into a fixed order before label overrides are applied.
 * defaultLabels and createLabelOverrides supply the short codes and captions, and assignPositions
 * lists label texts that getFieldValue passes through unchanged. getReceiptText moves the footer
 * to the end, after the signature block and the trailer line.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class UsWorldpayReceiptData extends UsReceiptData {
	private static final long serialVersionUID = 7776833791111386492L;

	/**
	 * Key of the default closing line in labels; getReceiptText prints it when info gives no
	 * trailer line of its own.
	 */
	private final String trailerLineKey = "TRAILER_LINE";
	/**
	 * Text printed for the agreement field; getFieldValue returns it in place of the field's own
	 * value, which is the single-line AgreementKey label.
	 */
	private final String agreementText = "\nI AGREE TO PAY ABOVE TOTAL AMOUNT\nACCORDING TO CARD ISSUER AGREEMENT\n(MERCHANT AGREEMENT IF CREDIT VOUCHER)\n";

	static String secondaryAppId = "YOUR_SECONDARY_APP_ID";
	static String secondaryAppIdAlt = "YOUR_SECONDARY_APP_ID";
	static String primaryAppId = "YOUR_PRIMARY_APP_ID";
	static String primaryAppIdAlt = "YOUR_PRIMARY_APP_ID";

	/**
	 * Rebuilds this layout from a Parcel through the private Parcel constructor.
	 */
	static final Parcelable.Creator<UsWorldpayReceiptData> CREATOR2 = new Parcelable.Creator<UsWorldpayReceiptData>() {
		@Override
		public UsWorldpayReceiptData createFromParcel(Parcel in) {
			return new UsWorldpayReceiptData(in);
		}

		@Override
		public UsWorldpayReceiptData[] newArray(int size) {
			return new UsWorldpayReceiptData[size];
		}
	};

	private UsWorldpayReceiptData(Parcel in) {
		super(in);
	}

	UsWorldpayReceiptData(TransactionDetails details) {
		super(details);
	}

	@Override
	protected void populateFields(TransactionDetails details) {
		// The parent runs first so that the TVR, IAD, TSI, ARC and auth mode fields it may add
		// already exist before this method places fields after them or removes them.
		super.populateFields(details);

        //manual entry for swiped cards needs transaction source field.
        if ((details.getProcessType() == ProcessTypeEnum.MAG) && details.isManualEntry()) {
            // This field has no caption; its value is the FSwipeKey label "F". It goes only into
            // the fields map, so its place comes from fieldOrder.
            ReceiptField txnSourceField = new ReceiptField(null, labels.get(FSwipeKey), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionsource", txnSourceField);
        }

        // Add the AC and sequence number fields from any ICC tags that are present
        if (details.getIccTags() != null && details.getIccTags().size() > 0)
        {
            // A tag that appears twice adds its id twice to fieldOrder. reorderFields later keeps
            // one copy, and the map keeps the last value.
            for (ICCTag tag : details.getIccTags())
            {
                if (tag.getID().equalsIgnoreCase("0X9F26"))
                {
                    ReceiptField acField = new ReceiptField("AC", tag.getValue(), ReceiptFieldInclusion.Mandatory);
                    // AC goes right after TSI. If TSI is absent, addFieldAfter appends the id at
                    // the end of fieldOrder, and reorderFields later moves it to its listed place.
                    addFieldAfter("cem.receipt.ac", acField, "cem.receipt.tsn");
                } 
                else if (tag.getID().equalsIgnoreCase("0X9F41"))
                {
                    // The caption comes from labelOverrides rather than a fixed text.
                    ReceiptField tscField = new ReceiptField(labelOverrides.get("cem.receipt.tsc"), tag.getValue(), ReceiptFieldInclusion.Mandatory);
                    addFieldAfter("cem.receipt.tsc", tscField, "cem.receipt.transactionsource");
                }
            }
        }

        // Fill in missing ICC fields with "N/A" unless the card was swiped without manual entry
        if (details.getProcessType() != ProcessTypeEnum.MAG || details.isManualEntry())
        {
            // Each check looks at the fields map, so only fields that neither the parent nor the
            // tag loop created get "N/A". Each one is placed after the one before, giving the
            // order AID, TVR, IAD, TSI, AC.
            if (!fields.containsKey("cem.receipt.applicationid"))
            {
                ReceiptField acField = new ReceiptField("AID", "N/A", ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.applicationid", acField, "cem.receipt.maskedcardnumber");
            }

            if (!fields.containsKey("cem.receipt.tvr"))
            {
                ReceiptField acField = new ReceiptField("TVR", "N/A", ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.tvr", acField, "cem.receipt.applicationid");
            }

            if (!fields.containsKey("cem.receipt.iad"))
            {
                ReceiptField acField = new ReceiptField("IAD", "N/A", ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.iad", acField, "cem.receipt.tvr");
            }

            if (!fields.containsKey("cem.receipt.tsn"))
            {
                ReceiptField acField = new ReceiptField("TSI", "N/A", ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.tsn", acField, "cem.receipt.iad");
            }
            if (!fields.containsKey("cem.receipt.ac"))
            {
                // An ICC card without an AC tag prints an empty AC; other entry methods print
                // "N/A".
                String val = (details.getProcessType() == ProcessTypeEnum.ICC) ? "" : "N/A";
                ReceiptField acField = new ReceiptField("AC", val, ReceiptFieldInclusion.Mandatory);
                addFieldAfter("cem.receipt.ac", acField, "cem.receipt.tsn");
            }

        }

        //Retention, ARC and auth mode are not part of this receipt
        this.removeField("cem.receipt.arc");
        // This drops the auth mode field that the parent inserted after the CVM field.
        this.removeField("cem.receipt.authmode");
        this.removeField("cem.receipt.retention");

        //Add the agreement after the result
        ReceiptField agreeField = new ReceiptField(null, labels.get(AgreementKey), ReceiptFieldInclusion.Mandatory);
        // The printed value is agreementText, supplied by getFieldValue below.
        addFieldAfter("cem.receipt.agreement", agreeField, "cem.receipt.result");

        //Remove the CVM field if the card is present or the transaction was only cancelled
        if (isCardPresent())
        {
            this.removeField("cem.receipt.cvm");
        }
        else if (!details.isCompleted() && !details.isReversed() && details.isCancelled())
        {
            // A transaction that was cancelled without being completed or reversed also prints no
            // CVM, as does any card-present one.
            this.removeField("cem.receipt.cvm");
        }


        // Sorting runs after every insertion and removal, so the final order does not depend on
        // where addFieldAfter put things; label overrides are applied after that.
        reorderFields();

		this.applyLabelOverrides();
	}

	/**
	 * Rebuilds fieldOrder in two passes. First come the ids from the fixed list that fieldOrder
	 * holds, in list order, then any remaining ids in their existing order. Example: [footer, x,
	 * header] becomes [header, footer, x]. Listed ids that fieldOrder lacks are skipped, so
	 * sorting adds no fields and collapses duplicates.
	 */
	private void reorderFields() {

        ArrayList<String> positionOfFields = new ArrayList<>();
        ArrayList<String> fieldsInOrder = new ArrayList<>();

            positionOfFields.add("cem.receipt.header");
            positionOfFields.add("cem.receipt.nameandaddress");
            positionOfFields.add("cem.receipt.transactiontype");
            positionOfFields.add("cem.receipt.merchantnumber");
            positionOfFields.add("cem.receipt.terminalid");
            positionOfFields.add("cem.receipt.datetime");
            positionOfFields.add("cem.receipt.cereference");
            positionOfFields.add("cem.receipt.ac.batchnum");
        positionOfFields.add("cem.receipt.transactionsource");
            positionOfFields.add("cem.receipt.tsc");
            positionOfFields.add("cem.receipt.authcode");
            positionOfFields.add("cem.receipt.app.preferred.name");
            positionOfFields.add("cem.receipt.maskedcardnumber");
            positionOfFields.add("cem.receipt.pansequencenumber");
            positionOfFields.add("cem.receipt.applicationid");
            positionOfFields.add("cem.receipt.tvr");
            positionOfFields.add("cem.receipt.iad");
            positionOfFields.add("cem.receipt.tsn");
            positionOfFields.add("cem.receipt.ac");
            positionOfFields.add("cem.receipt.transcationavailableofflinespendingamount");
            positionOfFields.add("cem.receipt.gratuity");
            positionOfFields.add("cem.receipt.transcationtotal");
            positionOfFields.add("cem.receipt.partialamountauthorised");
            positionOfFields.add("cem.receipt.result");
            positionOfFields.add("cem.receipt.agreement");
            positionOfFields.add("cem.receipt.cvm");
            positionOfFields.add("cem.receipt.footer");
        
        for (int i = 0; i < positionOfFields.size(); i++)
        {
            if (fieldOrder.contains(positionOfFields.get(i)))
                fieldsInOrder.add(positionOfFields.get(i));
        }
        // See if any field is missing, if so - insert it
        for (String key : fieldOrder)
        {
            if (!fieldsInOrder.contains(key))
                fieldsInOrder.add(key);
        }

        // This assigns a new list object, so a reference taken to the old fieldOrder keeps the
        // unsorted order.
        fieldOrder = fieldsInOrder;

	}

    // Adds the entry method, verification and result labels that are printed as they are
	@Override
	protected ArrayList<String> assignPositions() {
		// The parent supplies the CARD and ISSUER texts; this adds entry codes, verification
		// messages and result texts. UsReceiptData.getFieldValue matches a field's value, not its
		// id, against these, and returns a match unchanged with no currency prefix.
		ArrayList<String> keys = super.assignPositions();
		keys.add(labels.get("ICC"));
		keys.add(labels.get(FSwipeKey));
		keys.add(labels.get("SWIPE"));
		keys.add(labels.get("CONTACTLESS"));
		keys.add(labels.get("VISA CONTACTLESS"));
		keys.add(labels.get("PIN VERIFIED"));
		keys.add(labels.get("PIN & SIGNATURE VERIFIED"));
		keys.add(labels.get("Please sign below"));
		keys.add(labels.get("SIGNATURE VERIFIED"));
		keys.add(labels.get("NO CARDHOLDER VERIFICATION"));
		keys.add(labels.get("DECLINED"));
		keys.add(labels.get("APPROVED"));
		keys.add(labels.get("***PARTIAL APPROVAL***"));
		return keys;
	}

	@Override
	protected HashMap<String, String> defaultLabels() {
		HashMap<String, String> labels = super.defaultLabels();
		// Single-letter entry codes: F for a manually keyed swipe, C for chip, S for swipe, and N
		// for both contactless kinds.
		labels.put(FSwipeKey, "F");
		labels.put("ICC", "C"); 
		labels.put("SWIPE", "S");
		labels.put("CONTACTLESS", "N");
		labels.put("VISA CONTACTLESS", "N");
        labels.put("Please sign below", "CARDHOLDER NAME");
		labels.put(AgreementKey, "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");
		labels.put("PIN VERIFIED", "CARDHOLDER VERIFIED BY PIN");
		// Both PIN labels print the same text.
		labels.put("PIN & SIGNATURE VERIFIED", "CARDHOLDER VERIFIED BY PIN");
        
        // Only the result label that matches this transaction is rewritten; an offline approval
        // makes it read "BY CARD", otherwise "BY ISSUER".
        if (transactionDetails.getTransactionResult() == TransactionResultEnum.Declined)
		{
			if (transactionDetails.isOfflineApproved())
				labels.put("DECLINED", "DENIED BY CARD");
			else
				labels.put("DECLINED", "DENIED BY ISSUER");
		}
		else if (transactionDetails.getTransactionResult() == TransactionResultEnum.Approved)
		{
			if (transactionDetails.isOfflineApproved())
				labels.put("APPROVED", "APPROVED BY CARD");
			else
				labels.put("APPROVED", "APPROVED BY ISSUER");
		} 
        else if (transactionDetails.getTransactionResult() == TransactionResultEnum.PartialApproval)
		{
			labels.put("***PARTIAL APPROVAL***", "*** PARTIALLY APPROVED BY ISSUER ***");
		}
		// The newlines on each side set the closing line apart; getReceiptText adds two more after
		// it.
		labels.put(trailerLineKey, "\nThank You!\n");
		
		return labels;
	}
	
	@Override
    protected HashMap<String, String> createLabelOverrides() {
        HashMap<String, String> labelOverrides = super.createLabelOverrides();
        // Shorter captions for fields shared with the parent layout, including "Seq #" for the
        // sequence field.
        labelOverrides.put("cem.receipt.authcode", "Appr Code");
        labelOverrides.put("cem.receipt.transactionsource", "Entry Method");
        labelOverrides.put("cem.receipt.tsc", "Seq #");
        labelOverrides.put("cem.receipt.terminalid", "Term ID");
        labelOverrides.put("cem.receipt.merchantnumber", "Merch ID");
        return labelOverrides;
    }
	
	@Override
	public String getReceiptText(ReceiptInfo info, boolean reprint) {
		String text = super.getReceiptText(info, reprint);
		
		// The footer block is moved to the very end of the receipt
		String footerBlock = getFooterBlock(info, reprint);
		// String.replace removes every occurrence of the exact footer text, so both calls to
		// getFooterBlock must render the same text for the footer to move rather than appear
		// twice.
		text = text.replace(footerBlock, "");

		//If the transaction was Cancelled, add the signature block.
		if(transactionDetails.isCancelled() && transactionDetails.getTransactionResult() != TransactionResultEnum.Declined){
			// A cancelled transaction that was not declined gets the signature line before the
			// trailer.
			text += getSignatureBlock(info, reprint);
			text += "\n";
		}
		
		// A trailer line given in the info replaces the default one
		if (info != null && info.getTrailerLine() != null && info.getTrailerLine().length() > 0)
			text += info.getTrailerLine();
		else
			text += labels.get(trailerLineKey) + "\n\n";
		// With the default trailer, five line breaks follow "Thank You!" before the footer; a
		// custom trailer line is followed by only the two added here.
		text += "\n\n" + getFooterBlock(info, reprint);
		
		return text;
	}

	@Override
	protected String getSignatureBlock(ReceiptInfo info, boolean reprint){
		String signatureName;

		// assignPositions put this same label into knownValues2 at construction. While the label
		// is unchanged, this branch therefore holds and the printed name is "CARDHOLDER NAME";
		// info's signature name is read only otherwise.
		if (knownValues2.contains(labels.get("Please sign below")))
			signatureName = labels.get("Please sign below");
		else if (info != null)
			signatureName = info.getSignatureName();
		else
			signatureName = null;

		// Unlike the parent, blank or whitespace-only names also fall back to the label.
		if ((signatureName == null) || (signatureName.trim().length() < 1))
			signatureName = labels.get("Please sign below");
		
		// Prints an X line, then a dotted line, then the upper-cased name below it, where the
		// parent puts the name above the dots.
		return ("\n X\n.............................\n  " + signatureName.toUpperCase(Locale.getDefault()) + "\n");
	}
	
	@Override
    protected String getFieldValue(ReceiptField originalField, String fieldId, ReceiptInfo info) {
        // In the case of Agreement field, provide the agreement text
        if (fieldId.equals("cem.receipt.agreement"))
        {
            return agreementText;
        }

        return super.getFieldValue(originalField, fieldId, info);
    }

}
