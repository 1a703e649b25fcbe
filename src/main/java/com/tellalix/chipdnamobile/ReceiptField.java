package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Domain object to store a label/value pair to be displayed on a receipt.
 */
public class ReceiptField implements Parcelable{

	private String value;
	public String getValue(){
		return this.value;
	}
	
	private String label;
	public String getLabel(){
		return this.label;
	}
	
	private int priority;
	public int getPriority(){
		return this.priority;
	}
	
	private ReceiptFieldInclusion inclusion;
	public ReceiptFieldInclusion getInclusion(){
		return this.inclusion;
	}
	
	/**
	 * Instantiates a new ReceiptField object.
	 * @param label The unique label for the receipt field
	 * @param value The text content to be printed on the receipt
	 * @param inclusion Specifies mandatory and optional inclusion on the receipt
	 */
	ReceiptField(String label, String value, ReceiptFieldInclusion inclusion){
		// Priority is left at 0 when this constructor is used.
		this.label = label;
		this.value = value;
		this.inclusion = inclusion;
	}
	
	/**
	 * Instantiates a new ReceiptField object.
	 * @param label The unique label for the receipt field
	 * @param value The text content to be printed on the receipt
	 * @param inclusion Specifies mandatory and optional inclusion on the receipt
	 * @param priority The priority, used for ordering optional fields to be
	 * included on the receipt
	 */
	ReceiptField(String label, String value, ReceiptFieldInclusion inclusion, 
			int priority){
		// Delegates to the three-argument constructor, then sets the priority used to order
		// optional fields.
		this(label, value, inclusion);
		this.priority = priority;
	}
	
	/* IMPLEMENTATION OF PARCELABLE INTERFACE */	
	public static final Parcelable.Creator<ReceiptField> CREATOR = 
			new Parcelable.Creator()
	{
		public Object createFromParcel(final Parcel in) {
			return readFromParcel(in);
		}

		public Object[] newArray(final int size) {
			return createArray(size);
		}
		
		public ReceiptField readFromParcel(Parcel in){
			return new ReceiptField(in);
	    }
		
		public ReceiptField[] createArray(int size){
			return new ReceiptField[size];
		}
	};
		
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here is value, label, inclusion, priority; the Parcel constructor must read in
	 * exactly that order.
	 */
	public void writeToParcel(final Parcel parcel, int arg1) {
		parcel.writeValue(this.value);
		parcel.writeValue(this.label);
		// Inclusion is written as Serializable, so a null inclusion round-trips as null.
		parcel.writeSerializable(this.inclusion);
		parcel.writeInt(this.priority);
	}
	
	/**
	 * Reads in the same order as writeToParcel writes, so the two must change together.
	 */
	private ReceiptField(final Parcel in){
		this.value = (String)in.readValue(String.class.getClassLoader());
		this.label = (String)in.readValue(String.class.getClassLoader());
		this.inclusion = (ReceiptFieldInclusion)in.readSerializable();
		this.priority = in.readInt();
	}

	/**
	 * Lets code in this package reorder a field after it is built; there is no setter for the
	 * other fields.
	 */
	void setPriority(int priority) {
		this.priority = priority;
	}
}
