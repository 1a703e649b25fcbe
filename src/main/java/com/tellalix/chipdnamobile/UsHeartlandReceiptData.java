/*
 * Receipt layout on top of the offline-decline receipt. populateFields runs the parent's setup and
 * drops fields this layout does not print. It then adds the fallback-swipe source, call-issuer
 * line, cryptogram line and agreement text as the transaction requires, and finally calls
 * collectPresentFields to regroup the main fields. labelFor and defaultLabels supply this layout's
 * wording, and getFieldValue renders the agreement field. buildReceiptText cuts that agreement
 * text from output that is not for print, and the Parcel constructor removes the TAC fields the
 * parent re-adds.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;

class UsHeartlandReceiptData extends UsOfflineDeclineReceiptData
{
	private static final long serialVersionUID = -5820105341040741635L;
	
	static String heartlandId1 = "02CBE75F-59D1-DB11-9EDF-0014222200E5";
	static String heartlandId1Alt = "02CBE75F-59D1-DB11-9EDF-0014222200E5";
	static String heartlandId2 = "51525CD1-7E16-E511-A400-00221969ED48";
	static String heartlandId2Alt = "51525CD1-7E16-E511-A400-00221969ED48";
	/**
	 * Serves both as the labels key for the call-issuer text and as the raw value of the field
	 * first added in populateFields.
	 */
	private final String callIssuerKey = "CALL_ISSUER";

	UsHeartlandReceiptData(TransactionDetails details)
	{
		// With false, the parent's shouldIncludeAgreement holds only for printed output;
		// getSignatureBlock here returns an empty string anyway, so the agreement comes from the
		// cem.receipt.agreement field instead.
		super(details, false);
	}

	@Override
	protected void populateFields(TransactionDetails details)
	{
		super.populateFields(details);
		removeField("cem.receipt.authmode");
		removeField("cem.receipt.retention");
		// A cancelled transaction that never completed prints no CVM line.
		if (details.isCancelled() && !details.isCompleted())
			removeField("cem.receipt.cvm");
		
		if ( details.getProcessType() == ProcessTypeEnum.MAG && details.isManualEntry() )
			fields.put("cem.receipt.transactionsource", new ReceiptField(null,
					labels.get("FSWIPE"), ReceiptFieldInclusion.Mandatory));
		
		// The field's value is the raw key "CALL_ISSUER"; collectPresentFields later replaces it
		// with the label text and moves it.
		if (details.isVerified())
				addFieldAfter("cem.receipt.voice.referral", new ReceiptField(null,
						callIssuerKey, ReceiptFieldInclusion.Mandatory), "cem.receipt.applicationid");
		
		// Any parent cryptogram field is dropped and rebuilt from the card tags, with 9F27
		// choosing the type label and 9F26 the value; 9F26 missing or null gives an empty value.
		removeField("cem.receipt.ac");
			ICCTag tag = iccTags.get("0X9F27");
			if (tag != null && tag.getValue() != null && tag.getValue().length() > 0 )
			{
				ICCTag tag2 = iccTags.get("0X9F26");
				String tagValue = "";
				if ( tag2 != null && tag2.getValue() != null)
				{
					tagValue = tag2.getValue();
				}
				String acText = "";
				// Only "00", "40" and "80" (any case) map to AAC, TC and ARQC; any other 9F27
				// value leaves the label empty, while the field is still added.
				if (tag.getValue().equalsIgnoreCase("00"))
					acText = "AAC";
				else if (tag.getValue().equalsIgnoreCase("40"))
					acText = "TC";
				else if (tag.getValue().equalsIgnoreCase("80"))
					acText = "ARQC";

				addFieldAfter("cem.receipt.ac", new ReceiptField(acText, tagValue,
					ReceiptFieldInclusion.Mandatory), "cem.receipt.applicationid");
			}
		
		// The agreement goes after the date and time for card-present or cancelled transactions
		// that were not declined; buildReceiptText repeats this same test to remove the text from
		// output not meant for print.
		if ((isCardPresent() || details.isCancelled()) &&   
			details.getTransactionResult() != TransactionResultEnum.Declined )
		{
			addFieldAfter("cem.receipt.agreement", new ReceiptField(null, 
					labels.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory),
					"cem.receipt.datetime");
		}
		
		// The parent's addDeclineFields adds TAC fields in this case; this layout removes them so
		// only the tag lines remain.
		if (details.isOfflineApproved() && details.getTransactionResult() == TransactionResultEnum.Declined)
		{
			removeField("cem.receipt.tac.default");
			removeField("cem.receipt.tac.denial");
			removeField("cem.receipt.tac.online");
		}
		
		// Must stay last, since it regroups whichever main fields survive the adds and removes
		// above.
		collectPresentFields();
	}
	
	// Moves the main transaction fields, in a fixed order, to just after the name and address.
	private void collectPresentFields()
	{
		HashMap<String, ReceiptField> newFields = new HashMap<String, ReceiptField>();
		ArrayList<String> newOrder = new ArrayList<String>();

		// Each field is copied only if present, so a missing one is skipped without a gap; the
		// final order is date and time, type, card number, app name, AID, cryptogram, source, call
		// issuer, approval code.
		ReceiptField temp = fields.get("cem.receipt.datetime");
		if (temp != null)
		{
			newFields.put("cem.receipt.datetime", temp);
			newOrder.add("cem.receipt.datetime");
		}
		
		temp = fields.get("cem.receipt.transactiontype");
		if (temp != null)
		{
			newFields.put("cem.receipt.transactiontype", temp);
			newOrder.add("cem.receipt.transactiontype");
		}
		
		temp = fields.get("cem.receipt.maskedcardnumber");
		if (temp != null)
		{
			newFields.put("cem.receipt.maskedcardnumber", temp);
			newOrder.add("cem.receipt.maskedcardnumber");
		}

		temp = fields.get("cem.receipt.app.preferred.name");
		if (temp != null)
		{
			newFields.put("cem.receipt.app.preferred.name", temp);
			newOrder.add("cem.receipt.app.preferred.name");
		}

		temp = fields.get("cem.receipt.applicationid");
		if (temp != null)
		{
			newFields.put("cem.receipt.applicationid", temp);
			newOrder.add("cem.receipt.applicationid");
		}

		temp = fields.get("cem.receipt.ac");
		if (temp != null)
		{
			newFields.put("cem.receipt.ac", temp);
			newOrder.add("cem.receipt.ac");
		}

		temp = fields.get("cem.receipt.transactionsource");
		if (temp != null)
		{
			newFields.put("cem.receipt.transactionsource", temp);
			newOrder.add("cem.receipt.transactionsource");
		}
		

		// The call-issuer field is rebuilt rather than copied, turning the raw "CALL_ISSUER" value
		// into the label text "CALL ISSUER".
		if (transactionDetails.isVerified())
		{
			removeField("cem.receipt.voice.referral");
			temp = new ReceiptField(null, labels.get(callIssuerKey), ReceiptFieldInclusion.Mandatory);
			newFields.put("cem.receipt.voice.referral", temp);
			newOrder.add("cem.receipt.voice.referral");
		}
		
		temp = fields.get("cem.receipt.authcode");
		if (temp != null)
		{
			newFields.put("cem.receipt.authcode", temp);
			newOrder.add("cem.receipt.authcode");
		}
		
		// Removes the originals from their old positions before they are reinserted as one block
		// after the name and address.
		removeField("cem.receipt.datetime");
		removeField("cem.receipt.transactiontype");
		removeField("cem.receipt.maskedcardnumber");
		removeField("cem.receipt.app.preferred.name");
		removeField("cem.receipt.applicationid");
		removeField("cem.receipt.ac");
		removeField("cem.receipt.transactionsource");
		removeField("cem.receipt.authcode");

		insertFieldsAfter(newFields, newOrder, "cem.receipt.nameandaddress");
	}
	
	@Override
	protected String labelFor(ReceiptField field, String name,
			ReceiptInfo info)
	{	
		String label = null;
		// Names not listed here, including the agreement field, fall through to the parent's
		// labelFor.
		if (name.equals("cem.receipt.maskedcardnumber"))
			label = "ACCT";
		else if (name.equals("cem.receipt.authcode"))
			label = "APPROVAL";
		else if (name.equals("cem.receipt.transactionsource"))
			label = "ENTRY";
		else if (name.equals("cem.receipt.app.preferred.name"))
			label = "APP NAME";
		else if (name.equals("cem.receipt.applicationid"))
			label = "AID";
		else if (name.equals("cem.receipt.transcationtotal"))
			label = "TOTAL";
		if ( label != null)
			return label;
		return super.labelFor(field, name, info);
	}
	
	@Override
	protected HashMap<String, String> defaultLabels()
	{
		HashMap<String, String> labels = super.defaultLabels();
		labels.put("ICC", "INSERT");
		labels.put("SWIPE", "SWIPE");
		labels.put("FSWIPE", "FALLBACK SWIPE");
		labels.put("CONTACTLESS", "TAP");
		labels.put("VISA CONTACTLESS", "TAP");
		labels.put("PIN VERIFIED", "PIN VERIFIED");
		labels.put("PIN & SIGNATURE VERIFIED", "PIN VERIFIED");
		labels.put("NO CARDHOLDER VERIFICATION", "NO CVM REQUIRED");
		labels.put("SALE", "SALE");
		labels.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT.");
		labels.put(callIssuerKey, "CALL ISSUER");
		return labels;
	}

	@Override
	protected ArrayList<String> assignPositions()
	{
		ArrayList<String> knownLabels = super.assignPositions();
		knownLabels.add(labels.get("ICC"));
		knownLabels.add(labels.get("SWIPE"));
		knownLabels.add(labels.get("FSWIPE"));
		knownLabels.add(labels.get("CONTACTLESS"));
		knownLabels.add(labels.get("VISA CONTACTLESS"));
		knownLabels.add(labels.get("PIN VERIFIED"));
		knownLabels.add(labels.get("PIN & SIGNATURE VERIFIED"));
		knownLabels.add(labels.get("NO CARDHOLDER VERIFICATION"));
		knownLabels.add(labels.get("SALE"));
		knownLabels.add(labels.get("AGREEMENT"));
		knownLabels.add(labels.get(callIssuerKey));
		return knownLabels;
	}
	
	/**
	 * Returns only these two tag IDs, without starting from the parent's buildKnownValues list.
	 */
	@Override
	protected ArrayList<String> buildKnownValues()
	{
		ArrayList<String> knownVals = new ArrayList<String>();
		knownVals.add("0X9F26");
		knownVals.add("0X9F27");
		return knownVals;
	}

	@Override
	protected ArrayList<String> getOfflineTagIds()
	{
		// Only these four card tags become decline fields in addDeclineFields and print in the
		// offline-only section.
		ArrayList<String> list = new ArrayList<String>();
		list.add("0X95");
		list.add("0X9F34");
		list.add("0X9F0E");
		list.add("0X9F10");
		return list;
	}

	@Override
	public String buildReceiptText(ReceiptInfo info, boolean forPrint)
	{
		// The removal works only because agreementText builds the same string that getFieldValue
		// put into the text.
		String r = super.buildReceiptText(info, forPrint);
		if ((isCardPresent() || transactionDetails.isCancelled()) && transactionDetails.getTransactionResult() != TransactionResultEnum.Declined &&	
			!forPrint)
		{
			return r.replace(agreementText(), "");
		}
		return r;
	}
	
	@Override
	protected String getSignatureBlock(ReceiptInfo info, boolean forPrint)
	{
		// Empty because the agreement is printed through its own field.
		return "";
	}
	
	/**
	 * A tab, the agreement text, three newlines and a dotted signature line; getFieldValue and
	 * buildReceiptText both depend on this exact string.
	 */
	private String agreementText()
	{
		return String.format("\t%s\n\n\n.............................\n", labels
        .get("AGREEMENT"));
	}
	
	@Override
	protected String getFieldValue(ReceiptField field, String name,
			ReceiptInfo info)
	{
		if (name.equals("cem.receipt.agreement"))
		{
			return agreementText();
		}
		return super.getFieldValue(field, name, info);
	}
	
	private UsHeartlandReceiptData(Parcel p)
	{
		super(p);
		// The parent adds the decline fields again; this layout prints no TAC lines.
		removeField("cem.receipt.tac.default");
		removeField("cem.receipt.tac.denial");
		removeField("cem.receipt.tac.online");
	}

	/**
	 * Builds instances through the private Parcel constructor, so the TAC fields are removed on
	 * every unparcelled copy.
	 */
	static final Parcelable.Creator<UsHeartlandReceiptData> CREATOR7 = new Parcelable.Creator()
	{

		public UsHeartlandReceiptData[] createArray(int n)
		{
			return new UsHeartlandReceiptData[n];
		}

		public UsHeartlandReceiptData create(Parcel p)
		{
			return new UsHeartlandReceiptData(p);
		}

		@Override
		public Object createFromParcel(Parcel in)
		{
			return create(in);
		}

		@Override
		public Object[] newArray(int size)
		{
			return createArray(size);
		}
	};
}
