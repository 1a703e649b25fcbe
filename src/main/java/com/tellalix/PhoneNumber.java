package com.tellalix;

/**
* Represents a Phone number object
* 
* Refer to the CardEaseXML API programmers guide for further information.
* 
*
*/
public class PhoneNumber {

	private String m_number = null;
	private PhoneNumberType m_type = PhoneNumberType.Unknown;

	/**
	 * Constructor
	 * 
	 * @param number		The phone number
	 * @param type			The type of phone number
	 */
	public PhoneNumber(String number, PhoneNumberType type) {
		m_number = number;
		m_type = type;
	}
	
	/**
	 * Getter for PhoneNumber value 
	 * 
	 * @return 	String containing PhoneNumber value
	 */
	public String getNumber() {
		return m_number;
	}

	/**
	 * Getter for PhoneNumber.Type attribute
	 * 
	 * @return The type of Phone Number
	 */
	public PhoneNumberType getType() {
		return m_type;
	}

	/**
	 * Setter for PhoneNumber value
	 * 
	 * @param number		The PhoneNumber value
	 */
	public void setNumber(String number) {
		m_number = number;
	}
	
	/**
	 * Setter for PhoneNumber Type attribute
	 * 
	 * @param type		PhoneNumber Type
	 */
	public void setType(PhoneNumberType type) {
		m_type = type;
	}
	
	/**
	 * Allows application to dump property value to console
	 * 
	 * @return 		A string representation of this object
	 */
	public String toString(){
		// Null fields print as "null", for example "null:Unknown".
		return m_number + ":" + m_type;
	}
}
