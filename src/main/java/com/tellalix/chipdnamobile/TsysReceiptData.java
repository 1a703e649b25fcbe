/*
 * Receipt layout built on the offline-decline receipt, with its own label wording and offline tag
 * list. populateFields runs the parent's setup first. For a manually entered magnetic-stripe
 * transaction it then overwrites the transaction source field with the fallback-swipe label.
 * defaultLabels remaps label text, and assignPositions appends the remapped texts to the parent's
 * known labels. getOfflineTagIds supplies the tag IDs the parent uses to pick decline fields and
 * the offline-only print section, and CREATOR6 rebuilds an instance from a Parcel.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

class TsysReceiptData extends UsOfflineDeclineReceiptData
{

	private static final long serialVersionUID = 7153097561048130352L;
	static String tsysId1 = "B8EF70D6-E2BE-421E-8B33-769FF742D5A2";
	static String tsysId1Alt = "B8EF70D6-E2BE-421E-8B33-769FF742D5A2";
	static String tsysId2 = "5A0026D0-969F-418D-A7AF-0B6C71D84AEE";
	static String tsysId2Alt = "5A0026D0-969F-418D-A7AF-0B6C71D84AEE";

	TsysReceiptData(TransactionDetails details)
	{
		super(details);
	}

	@Override
	protected void populateFields(TransactionDetails details)
	{
		super.populateFields(details);
		// fields.put replaces any entry under the same key, so a manual stripe entry shows as a
		// fallback swipe instead of the parent's source value.
		if (details.getProcessType() == ProcessTypeEnum.MAG && details.isManualEntry())
			fields.put("cem.receipt.transactionsource", new ReceiptField(null, labels.get("FSWIPE"),
					ReceiptFieldInclusion.Mandatory));
	}

	@Override
	protected HashMap<String, String> defaultLabels()
	{
		HashMap<String, String> labels = super.defaultLabels();
		labels.put("SWIPE", "SWIPED");
		labels.put("FSWIPE", "FALLBACK SWIPE");
		labels.put("SIGNATURE VERIFIED", "SIGN");
		labels.put("ICC", "CHIP");
		labels.put("NO CARDHOLDER VERIFICATION", "NONE");
		labels.put("SALE", "PURCHASE");
		return labels;
	}

	@Override
	protected ArrayList<String> assignPositions()
	{
		// Appends the label texts as looked up in labels, not the keys, so the list holds values
		// such as "SWIPED".
		ArrayList<String> knownLabels = super.assignPositions();

		knownLabels.add(labels.get("SWIPE"));
		knownLabels.add(labels.get("FSWIPE"));
		knownLabels.add(labels.get("SIGNATURE VERIFIED"));
		knownLabels.add(labels.get("NO CARDHOLDER VERIFICATION"));
		knownLabels.add(labels.get("SALE"));
		knownLabels.add(labels.get("ICC"));

		return knownLabels;
	}

	@Override
	protected ArrayList<String> getOfflineTagIds()
	{
		// IDs are upper case with a "0X" prefix because addDeclineFields upper-cases each card tag
		// ID before checking this list, and buildReceiptText tests "0X" plus the field name
		// against it.
		ArrayList<String> list = new ArrayList<String>();
		list.add("0X50");
		list.add("0X5A");
		list.add("0X5F2A");
		list.add("0X5F34");
		list.add("0X82");

		list.add("0X95");

		list.add("0X9A");
		list.add("0X9C");
		list.add("0X9F21");
		list.add("0X9F02");
		list.add("0X9F03");
		list.add("0X9F07");
		list.add("0X9F0D");
		list.add("0X9F0E");
		list.add("0X9F0F");
		list.add("0X9F10");
		list.add("0X9F12");
		
		list.add("0X9F1A");
		list.add("0X9F26");
		list.add("0X9F27");
		list.add("0X9F34");
		list.add("0X9F36");
		list.add("0X9F37");

		return list;
	}

	private TsysReceiptData(Parcel p)
	{
		super(p);
	}

	/**
	 * Builds instances through the private Parcel constructor; with the raw Creator type,
	 * createFromParcel and newArray return Object and delegate to the typed helpers.
	 */
	static final Parcelable.Creator<TsysReceiptData> CREATOR6 = new Parcelable.Creator()
	{

		public TsysReceiptData[] createArray(int n)
		{
			return new TsysReceiptData[n];
		}

		public TsysReceiptData create(Parcel p)
		{
			return new TsysReceiptData(p);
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
