/*
 * Holds six string fields describing a merchant, filled either from a name plus a string map read
 * through the nested key constants, or back from a Parcel. writeToParcel and the private Parcel
 * constructor handle the fields in the same order: id, name, ref, number, alternativeNumber,
 * categoryCode. Parcel reads are positional, so changing one order without the other silently
 * moves values into the wrong fields. The class is also Serializable with a fixed
 * serialVersionUID.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The details of a merchant.
 */
class MerchantDetails implements Parcelable, Serializable
{
	private static final long serialVersionUID = 6054055857125023801L;
	private String	ref;
	private String	number;
	private String	alternativeNumber;
	private String	id;
	private String	name;
	private String	categoryCode;

	/**
	 * The name comes from the argument, not the map. A key absent from details leaves its field
	 * null, and a null map throws NullPointerException.
	 */
	MerchantDetails(String name, HashMap<String, String> details)
	{
		this.name = name;

		id = details.get(MerchantKeys.ID);
		ref = details.get(MerchantKeys.REF);
		number = details.get(MerchantKeys.NUMBER);
		alternativeNumber = details.get(MerchantKeys.ALTERNATIVE_NUMBER);
		categoryCode = details.get(MerchantKeys.CATEGORY_CODE);
	}

	String getId()	{ return id; }
	String getName()	{ return name; }
	String getRef()	{ return ref; }
	String getNumber()	{ return number; }
	String getAlternativeNumber()	{ return alternativeNumber; }
	String getCategoryCode()	{ return categoryCode; }

	// Parcelable implementation

	public static final Parcelable.Creator<MerchantDetails> CREATOR = new Parcelable.Creator<MerchantDetails>()
	{
		@Override
		public MerchantDetails createFromParcel(Parcel in)
		{
			return new MerchantDetails(in);
		}

		@Override
		public MerchantDetails[] newArray(int size)
		{
			return new MerchantDetails[size];
		}
	};

	/**
	 * Reads the strings in exactly the order writeToParcel writes them.
	 */
	private MerchantDetails(Parcel in)
	{
		id = in.readString();
		name = in.readString();
		ref = in.readString();
		number = in.readString();
		alternativeNumber = in.readString();
		categoryCode = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(ref);
		dest.writeString(number);
		dest.writeString(alternativeNumber);
		dest.writeString(categoryCode);
	}

	/**
	 * Keys used to read a MerchantDetails object from a map of values.
	 */
	private class MerchantKeys
	{
		static final String ID = "id";
		static final String REF = "ref";
		static final String NUMBER = "number";
		static final String ALTERNATIVE_NUMBER = "alternative-number";
		static final String CATEGORY_CODE = "category-code";
	}
}
