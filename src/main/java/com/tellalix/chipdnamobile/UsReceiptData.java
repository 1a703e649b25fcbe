package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class encapsulating the layout of the Standard US receipt
 */
class UsReceiptData extends ReceiptBuilder implements Parcelable, Serializable {
	private static final long serialVersionUID = 4235558971745947137L;

	/**
	 * Used to create the US receipt Layout.
	 * 
	 * @param details
	 *            Details of the transaction to construct the receipt data from
	 */
	UsReceiptData(TransactionDetails details) {
		super(details);
		// knownValues2 is built after super(details), so it holds the labels in effect once the
		// base has set them up; getFieldValue and getSignatureBlock read it.
		knownValues2 = assignPositions();
	}

	@Override
	protected void populateFields(TransactionDetails details) {
		super.populateFields(details);

		iccTags = new HashMap<>();
		// tagNames must be set before collectTags runs, because only tag IDs in this list are
		// kept.
		tagNames = buildKnownValues();

		// If the processType is ICC or CONTACTLESS add extra ICC details
		if (details.getProcessType() == ProcessTypeEnum.ICC
				|| details.getProcessType() == ProcessTypeEnum.CONTACTLESS
				|| details.getProcessType() == ProcessTypeEnum.CONTACTLESS_VISA) {

			// get the value of the Authorised By field : ISSUER / CARD
			String authMode = labels.get(details.isOfflineApproved() ? AppliedCardKey
					: IssuerKey);
			ReceiptField authByField = new ReceiptField("Mode", authMode,
					ReceiptFieldInclusion.Mandatory);
			// If no CVM field exists, addFieldAfter appends the mode field at the end instead of
			// failing.
			addFieldAfter("cem.receipt.authmode", authByField, "cem.receipt.cvm");

			// Save any ICC tags that are present
			collectTags();

			// create new fields to be added to the receipt
			HashMap<String, ReceiptField> iccFields = new HashMap<>();
			ArrayList<String> fieldOrdering = new ArrayList<>();

			// add the TVR field
			ICCTag t = iccTags.get("0X95");
			if (t != null) {
				ReceiptField tmpField = new ReceiptField("TVR", (t.getValue())
						.toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
				iccFields.put("cem.receipt.tvr", tmpField);
				fieldOrdering.add("cem.receipt.tvr");
			}

			// add the IAD field after the TVR field
			t = iccTags.get("0X9F10");
			if (t != null) {
				ReceiptField tmpField = new ReceiptField("IAD", (t.getValue())
						.toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
				iccFields.put("cem.receipt.iad", tmpField);
				fieldOrdering.add("cem.receipt.iad");
			}

			// add the TSI field after the IAD field
			t = iccTags.get("0X9B");
			if (t != null) {
				ReceiptField tmpField = new ReceiptField("TSI", (t.getValue())
						.toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
				// The TSI value is stored under the "tsn" key; UsWorldpayReceiptData positions
				// fields after "cem.receipt.tsn" and relies on this key.
				iccFields.put("cem.receipt.tsn", tmpField);
				fieldOrdering.add("cem.receipt.tsn");
			}

			// Add ARC field after the TSI fields
			t = iccTags.get("0X8A");
			if (t != null) {
				// The ARC tag holds hex-encoded bytes, so it is decoded into text with the
				// platform charset rather than printed as hex.
				byte[] tmp = TlvCodec.hexToBytes(t.getValue());
				String value = new String(tmp);
				ReceiptField tmpField = new ReceiptField("ARC", value,
						ReceiptFieldInclusion.Mandatory);
				iccFields.put("cem.receipt.arc", tmpField);
				fieldOrdering.add("cem.receipt.arc");
			}

			// Insert the ICC fields after the application id
			insertFieldsAfter(iccFields, fieldOrdering,
					"cem.receipt.applicationid");
		}
	}

	/**
	 * Lists the ICC tags that are collected for the receipt
	 * 
	 * @return The IDs of the tags to collect
	 */
	protected ArrayList<String> buildKnownValues() {
		// Tag IDs must be upper case with an "0X" prefix to match the keys collectTags builds.
		ArrayList<String> list = new ArrayList<>();
		list.add("0X4F");
		list.add("0X95");
		list.add("0X9F10");
		list.add("0X9B");
		list.add("0X8A");
		return list;
	}

	// region Parcelable
	protected UsReceiptData(Parcel in) {
		super(in);
		// Rebuilt after unparcelling because knownValues2 is not written to the parcel.
		knownValues2 = assignPositions();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here (field order, details, field count, then key and field pairs) must
		// match the read order in the base Parcel constructor.
		dest.writeList(fieldOrder);
		dest.writeParcelable(transactionDetails, flags);

		dest.writeInt(fields.size());
		for (String key : fields.keySet()) {
			dest.writeString(key);
			dest.writeParcelable(fields.get(key), flags);
		}
	}

	static final Parcelable.Creator<UsReceiptData> CREATOR2 = new Parcelable.Creator<UsReceiptData>() {
		@Override
		public UsReceiptData createFromParcel(Parcel in) {
			return new UsReceiptData(in);
		}

		@Override
		public UsReceiptData[] newArray(int size) {
			return new UsReceiptData[size];
		}
	};
	// endregion Parcelable

	// region Extra Consts
	protected final String FSwipeKey = "FSWIPE";
	final String IssuerKey = "ISSUER";
	final String AppliedCardKey = "CARD";
	protected final String AgreementKey = "AGREEMENT";
	// endregion Extra Consts

	// region fields
	ArrayList<String> knownValues2;
	ArrayList<String> tagNames;

	// endregion fields

	/**
	 * Adds the labels ISSUER and CARD to the labels created by the base
	 * 
	 * @return The key value pair to be placed in the labels
	 */
	@Override
	protected HashMap<String, String> defaultLabels() {
		HashMap<String, String> labels = super.defaultLabels();
		labels.put(AppliedCardKey, "CARD");
		labels.put(IssuerKey, "ISSUER");
		return labels;
	}

	/**
	 * Gets the value of a field on the current receipt.
	 * 
	 * @param field
	 *            The original field - used to get the value and length.
	 * @param id
	 *            ID of the field
	 * @param info
	 *            Additional information that may be required
	 * @return The string representing the value of the specified field.
	 */
	@Override
	protected String getFieldValue(ReceiptField field, String id,
			ReceiptInfo info) {
		String fieldValue = field.getValue();

		// Values that equal one of the label texts in knownValues2 are printed as they are,
		// skipping base formatting.
		if (knownValues2.contains(fieldValue))
			return field.getValue();

		if (id.equals("cem.receipt.transcationtotal")
				|| id.equals("cem.receipt.transcationavailableofflinespendingamount")
				|| id.equals("cem.receipt.partialamountauthorised")
				|| id.equals("cem.receipt.gratuity")) {
			// The keys keep the "transcation" spelling and must match exactly. These amounts get
			// the currency char code and symbol in front of the value.
			return currency.getCharCode() + currency.getSymbol() + field.getValue();

		}

		return super.getFieldValue(field, id, info);
	}

	/**
	 * Collects the label values that are printed as they are. It is used to
	 * populate the knownValues2 field
	 * 
	 * @return A list of label values specific to this receipt.
	 */
	protected ArrayList<String> assignPositions() {
		ArrayList<String> hash = new ArrayList<>();
		// Reads labels, so it must run only after the base has filled them; missing labels add
		// null entries.
		hash.add(labels.get(AppliedCardKey));
		hash.add(labels.get(IssuerKey));
		return hash;
	}

	/**
	 * Save all ICC Tags that are present
	 */
	protected void collectTags() {
		for (ICCTag tag : transactionDetails.getIccTags()) {
			// Upper-casing makes the match independent of the case of the tag ID.
			if (tagNames.contains(tag.getID().toUpperCase(Locale.US)))
				iccTags.put(tag.getID().toUpperCase(Locale.US), tag);
		}
	}

	protected void insertField(String fieldId, ReceiptField field, int position) {
		// A position past the end appends, so callers may pass size() + 1.
		if (position >= fieldOrder.size())
			fieldOrder.add(fieldId);
		else
			fieldOrder.add(position, fieldId);

		fields.put(fieldId, field);
	}

	protected void addFieldAfter(String fieldId, ReceiptField field,
			String positionId) {
		int pos = indexOf(positionId);
		// An unknown anchor makes pos equal to size, and insertField then appends at the end.
		if (pos == -1)
			pos = fieldOrder.size();

		insertField(fieldId, field, pos + 1);
	}

	protected void insertFieldsAfter(
			HashMap<String, ReceiptField> insertedFields,
			ArrayList<String> insertedFieldOrder, String positionId) {
		int pos;
		// If positionId is absent, pos ends at size() and the new fields are appended.
		for (pos = 0; pos < fieldOrder.size(); pos++) {
			if (fieldOrder.get(pos).equalsIgnoreCase(positionId))
				break;
		}

		for (String key : insertedFieldOrder) {
			ReceiptField field = insertedFields.get(key);
			// Pre-increment puts each field right after the one inserted before it.
			insertField(key, field, ++pos);
		}
	}

	protected void removeField(String fieldId) {
		fieldOrder.remove(fieldId);
		fields.remove(fieldId);
	}

	/**
	 * Gets the block containing text for the signature name
	 * 
	 * @param info
	 *            Additional information that may be required.
	 * @param reprint
	 *            Not used by this layout
	 * @return A string containing text for the signature block.
	 */
	@Override
	protected String getSignatureBlock(ReceiptInfo info, boolean reprint){
		String signatureName;

		// When the signature label is itself a known value, it overrides any name from info.
		if (knownValues2.contains(labels.get("Please sign below")))
			signatureName = labels.get("Please sign below");
		else if (info != null)
			signatureName = info.getSignatureName();
		else
			signatureName = null;

		if (signatureName == null)
			signatureName = labels.get("Please sign below");
		
		signatureName = signatureName.toUpperCase(Locale.getDefault());
		
		signatureName += "\n";
		
		// Blank lines leave room to sign above the dotted line.
		signatureName += "\n\n\n\n.............................\n";

		return signatureName;
	}

}
