/*
 * Base for receipt layouts that add selected card tags and terminal action codes to the receipt
 * when an offline-approved transaction ends up declined. populateFields and the Parcel constructor
 * both fetch the subclass's tag list from getOfflineTagIds before calling addDeclineFields.
 * addDeclineFields turns matching card tags and non-empty TAC values into fields. buildReceiptText
 * splits fields into a main section, closed by the signature block, footer and retain note, and an
 * offline-only section of tag and TAC lines printed after it. writeToParcel writes the field
 * order, transaction details and field map in that sequence.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Locale;

abstract class UsOfflineDeclineReceiptData extends UsReceiptData
{
	private static final long serialVersionUID = -2389421951570702622L;
	protected ArrayList<String> offlineTagIds;
	/**
	 * When false, shouldIncludeAgreement can be true only for printed output.
	 */
	protected boolean includeAgreement = true;

	UsOfflineDeclineReceiptData(TransactionDetails details)
	{
		this(details, true);
	}

	UsOfflineDeclineReceiptData(TransactionDetails details, boolean inclAgr)
	{
		super(details);
		includeAgreement = inclAgr;
	}

	@Override
	protected void populateFields(TransactionDetails details)
	{
		super.populateFields(details);
		// Must be set before addDeclineFields and buildReceiptText, which both read it.
		offlineTagIds = getOfflineTagIds();
		if (details.isOfflineApproved() && details.getTransactionResult() == TransactionResultEnum.Declined)
		{
			addDeclineFields();
		}
		removeField("cem.receipt.retention");
	}

	@Override
	public String buildReceiptText(ReceiptInfo info, boolean forPrint)
	{
		String merchAndOfflineText = "";
		String offlineOnlyText = "";
		for (String lbl : fieldOrder)
		{
			// The offline spending amount is left out only on printed output.
			if (lbl.equals("cem.receipt.transcationavailableofflinespendingamount") && forPrint)
				continue;
			ReceiptField field = fields.get(lbl);

			String value = getFieldValue(field, lbl, info);
			// Tag fields are keyed without the prefix, for example "9F34", so the test below adds
			// "0X" back to match "0X9F34" in offlineTagIds; such lines use a space instead of a
			// colon.
			String label = labelFor(field, lbl, info);
			// EMV tag and TAC fields are collected separately and appended after the retain note
			if (offlineTagIds.contains("0X" + lbl) || lbl.equals("cem.receipt.tac.default") || lbl.equals("cem.receipt.tac.denial")
					|| lbl.equals("cem.receipt.tac.online"))
				offlineOnlyText += label + " " + value + "\n";
			else if (label != null)
				merchAndOfflineText += label + ": " + value + "\n";
			else
				merchAndOfflineText += value + "\n";
		}
		
		// True when not declined and either cancelled, or not completed and read by chip, stripe
		// or contactless; a completed, uncancelled chip sale gets no signature block. A false
		// includeAgreement further limits it to printed output.
		boolean shouldIncludeAgreement = ((!transactionDetails.isCompleted()
                && !transactionDetails.isCancelled() && (transactionDetails.getProcessType() == ProcessTypeEnum.ICC
                || transactionDetails.getProcessType() == ProcessTypeEnum.MAG || transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS || transactionDetails.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA)) || transactionDetails.isCancelled())
                && transactionDetails.getTransactionResult() != TransactionResultEnum.Declined
                && (forPrint || includeAgreement);
		
		if (shouldIncludeAgreement)
		{
			merchAndOfflineText += getSignatureBlock(info, forPrint);
			merchAndOfflineText += "\n";
		}
		merchAndOfflineText += getFooter(info, forPrint);
		merchAndOfflineText += "\n";
		
		String answer = "";
		// The retain note closes the main section, so tag and TAC lines always follow it.
		merchAndOfflineText += (getRetainNote(info) + "\n\n");
		answer += merchAndOfflineText + offlineOnlyText;
		return answer;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	void addDeclineFields()
	{
		// IDs are compared upper-cased, so "0x9f34" matches "0X9F34"; the field key strips only a
		// lowercase "0x" prefix.
		for (ICCTag tag : transactionDetails.getIccTags())
		{
			if ( !offlineTagIds.contains(tag.getID().toUpperCase(Locale.US)))
			{
				continue;
			}
			
			iccTags.put(tag.getID().toUpperCase(Locale.US), tag);
			// 9F03 is parsed as a long and formatted with the currency exponent; a non-numeric
			// value throws NumberFormatException.
			if (tag.getID().equalsIgnoreCase("0x9f03"))
			{
				ReceiptField temp = new ReceiptField(
						tag.getID().replace("0x", "").toUpperCase(Locale.US), CardDataUtils.formatAmount(
                        currency.getExponent(), Long.parseLong(tag.getValue())),ReceiptFieldInclusion.Mandatory);
				// Passes a position one past the current field count, so each new field follows
				// those already added.
				insertField(tag.getID().replace("0x", "").toUpperCase(Locale.US), temp, fields.size() + 1);
			}
			else if (tag.getID().equalsIgnoreCase("0x9f02"))
			{
				ReceiptField temp = new ReceiptField(
						tag.getID().replace("0x", "").toUpperCase(Locale.US), transactionDetails.getFormattedAmountWithExponent(),ReceiptFieldInclusion.Mandatory);
				insertField(tag.getID().replace("0x", "").toUpperCase(Locale.US), temp, fields.size() + 1);
			}
			else if (tag.getID().equalsIgnoreCase("0x9F12"))
			{
				ReceiptField temp = new ReceiptField(
						tag.getID().replace("0x", "").toUpperCase(Locale.US), transactionDetails.getOperatorId(),
						ReceiptFieldInclusion.Mandatory);
				insertField(tag.getID().replace("0x", "").toUpperCase(Locale.US), temp, fields.size() + 1);
			}
			else if (tag.getID().equalsIgnoreCase("0x5A"))
			{
				ReceiptField temp = new ReceiptField(
						tag.getID().replace("0x", "").toUpperCase(Locale.US), 
						tag.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
				insertField(tag.getID().replace("0x", "").toUpperCase(Locale.US), temp, fields.size() + 1);
			}
			else
			{
				ReceiptField temp = new ReceiptField(
						tag.getID().replace("0x", "").toUpperCase(Locale.US), tag.getValue().toUpperCase(Locale.US),
						ReceiptFieldInclusion.Mandatory);
				insertField(tag.getID().replace("0x", "").toUpperCase(Locale.US), temp, fields.size() + 1);
			}
		}

		// Each TAC is added only when non-null and non-empty, upper-cased, under a fixed key that
		// buildReceiptText routes to the offline-only section.
		if (transactionDetails.getTacDefault() != null && transactionDetails.getTacDefault().length() > 0)
		{
			ReceiptField defaultCode = new ReceiptField("TAC Default", transactionDetails.getTacDefault().toUpperCase(Locale.US),
					ReceiptFieldInclusion.Mandatory);
			insertField("cem.receipt.tac.default", defaultCode, fields.size() + 1);
		}
		if (transactionDetails.getTacDenial() != null && transactionDetails.getTacDenial().length() > 0)
		{
			ReceiptField defaultCode = new ReceiptField("TAC Denial", transactionDetails.getTacDenial().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
			insertField("cem.receipt.tac.denial", defaultCode, fields.size() + 1);
		}
		if (transactionDetails.getTacOnline() != null && transactionDetails.getTacOnline().length() > 0)
		{
			ReceiptField defaultCode = new ReceiptField("TAC Online", transactionDetails.getTacOnline().toUpperCase(Locale.US),
					ReceiptFieldInclusion.Mandatory);
			insertField("cem.receipt.tac.online", defaultCode, fields.size() + 1);
		}
	}

	protected abstract ArrayList<String> getOfflineTagIds();

	private String getRetainNote(ReceiptInfo info)
	{
		// A retention label found in knownValues2 wins over the ReceiptInfo text; a null info or
		// null retention text falls back to the same label.
		if (knownValues2.contains(labels.get("Please retain for your records")))
			return labels.get("Please retain for your records");

		String retainNote = null;
		if (info != null)
			retainNote = info.getRetentionText();
		return retainNote == null ? labels.get("Please retain for your records") : retainNote;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The sequence (order list, details, count, then key and field pairs) must match what the
		// parent's Parcel constructor reads back.
		dest.writeList(fieldOrder);
		dest.writeParcelable(transactionDetails, flags);
		dest.writeInt(fields.size());
		for (String k : fields.keySet()) {
				dest.writeString(k);
				dest.writeParcelable(fields.get(k), flags);
		}
	}

	protected UsOfflineDeclineReceiptData(Parcel in)
	{
		super(in);
		// offlineTagIds is not parcelled, so it is fetched again here; addDeclineFields then runs
		// on the restored fields, and UsHeartlandReceiptData removes the TAC fields again
		// afterwards.
		offlineTagIds = getOfflineTagIds();
		if (transactionDetails.isOfflineApproved() && transactionDetails.getTransactionResult() == TransactionResultEnum.Declined)
		{
			addDeclineFields();
		}
	}
}
