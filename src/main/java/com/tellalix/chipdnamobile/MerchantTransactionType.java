/*
 * Pairs an integer transaction type id with a label. The id comes either as an explicit int or
 * from the "id" entry of a string map, parsed as an integer. The private Parcel constructor reads
 * the int and then the string, the same order writeToParcel writes them.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

public class MerchantTransactionType implements Parcelable, Serializable
{
	private static final long serialVersionUID = -6310915141883442938L;

	private int transactionTypeId;
	private String transactionTypeLabel;

	MerchantTransactionType(String label, HashMap<String, String> details)
	{
		this.transactionTypeLabel = label;

		// Integer.parseInt has no fallback here: "12" gives 12, but a missing entry (null) or a
		// value like "12a" throws NumberFormatException out of the constructor.
		this.transactionTypeId = Integer.parseInt(details.get(MerchantTransactionTypeKeys.ID));
	}

	MerchantTransactionType(String label, int id)
	{
		transactionTypeLabel = label;
		transactionTypeId = id;
	}

	public int getTransactionTypeId()
	{
		return transactionTypeId;
	}

	public String getTransactionTypeLabel()
	{
		return transactionTypeLabel;
	}

	// Parcelable implementation

	public static final Parcelable.Creator<MerchantTransactionType> CREATOR = new Parcelable.Creator<MerchantTransactionType>()
	{
		@Override
		public MerchantTransactionType createFromParcel(Parcel in)
		{
			return new MerchantTransactionType(in);
		}

		@Override
		public MerchantTransactionType[] newArray(int size)
		{
			return new MerchantTransactionType[size];
		}
	};

	/**
	 * Keep this order in step with writeToParcel: the int first, then the label.
	 */
	private MerchantTransactionType(Parcel in)
	{
		transactionTypeId = in.readInt();
		transactionTypeLabel = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(transactionTypeId);
		dest.writeString(transactionTypeLabel);
	}

	/**
	 * Keys used to read a MerchantTransactionType object from a map of values.
	 */
	private class MerchantTransactionTypeKeys
	{
		static final String ID = "id";
	}
}
