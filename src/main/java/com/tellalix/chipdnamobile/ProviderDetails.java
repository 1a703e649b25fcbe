package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Domain object to expose details of a Provider.
 */
class ProviderDetails implements Parcelable, Serializable {

	private static final long serialVersionUID = -1992015582666400103L;
	
	/**
	 * Name of provider.
	 */
	private String name;
	String getName(){
		return this.name;
	}
	
	/**
	 * Unique identifier.
	 */
	private String id;
	String getId(){
		return this.id;
	}
	
	/**
	 * Instantiates a new ProviderDetails object.
	 * @param name Name of Provider.
	 * @param attrs Attributes of Provider, including its unique identifier.
	 */
	ProviderDetails(final String name, final HashMap<String, String> attrs){
		this.name = name;
		// Only the id attribute is kept; other entries in the map are ignored, and a missing id
		// leaves this field null.
		this.id = attrs.get(Keys.ID);
	}
	
	/**
	 * Collection of keys used to access individual fields in the provider
	 * attribute map.
	 */
	private class Keys{
		/**
		 * Map key for the provider's unique identifier.
		 */
		static final String ID = "id";
	}
	
	/* IMPLEMENTATION OF PARCELABLE INTERFACE */	
	public static final Parcelable.Creator<ProviderDetails> CREATOR = 
			new Parcelable.Creator()
	{
		public Object createFromParcel(final Parcel in) {
			return readFromParcel(in);
		}

		public Object[] newArray(final int size) {
			return createArray(size);
		}
		
		public ProviderDetails readFromParcel(Parcel in){
			return new ProviderDetails(in);
	    }
		
		public ProviderDetails[] createArray(int size){
			return new ProviderDetails[size];
		}
	};
	
	/**
	 * Reads name then id, the same order writeToParcel writes them; changing one order without the
	 * other swaps the fields.
	 */
	ProviderDetails(final Parcel in){
		this.name = in.readString();	
		this.id = in.readString();
	}	
		
	public int describeContents() {
		return 0;
	}

	/**
	 * Only name and id are written; the flags argument is unused.
	 */
	public void writeToParcel(final Parcel parcel, int arg1) {
		parcel.writeString(this.name);
		parcel.writeString(this.id);
	}
}
