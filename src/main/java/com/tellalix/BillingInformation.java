package com.tellalix;

/**
 * A class representing the billing information.
 *
 */
public class BillingInformation {
	
	// Instance Variables
	private String m_line1;
	private String m_line2;
	private String m_city;
	private String m_state;
	private String m_zipCode;
	private String m_country;
	private String m_emailAddress;
	private String m_telephoneNumber;
	
	/**
	 * Constructor for the BillingInformation class.
	 */	
	public BillingInformation(String line1, String line2, String city, String state, String zipCode,
            String country, String emailAddress, String telephoneNumber) {
        // All eight fields are taken as given with no checks, so any of them may be null and the
        // getters then return null.
        m_line1 = line1;
        m_line2 = line2;
        m_city = city;
        m_state = state;
        m_zipCode = zipCode;
        m_country = country;
        m_emailAddress = emailAddress;
        m_telephoneNumber = telephoneNumber;
    }
	
	// Getter Methods
	
	/**
	 * Gets the city of the billing information.
	 */	
	public String getCity() {
		return m_city;
	}

	/**
	 * Gets the country of the billing information.
	 */	
	public String getCountry() {
		return m_country;
	}
	
	/**
	 * Gets the email address of the billing information.
	 */	
	public String getEmailAddress() {
		return m_emailAddress;
	}
	
	/**
	 * Gets the first line of the billing information.
	 */	
	public String getLine1() {
		return m_line1;
	}

	/**
	 * Gets the second line of the billing information.
	 */	
	public String getLine2() {
		return m_line2;
	}

	/**
	 * Gets the state of the billing information.
	 */	
	public String getState() {
		return m_state;
	}

	/**
	 * Gets the telephone number of the billing information.
	 */	
	public String getTelephoneNumber() {
		return m_telephoneNumber;
	}
	
	/**
	 * Gets the zip code of the billing information.
	 */	
	public String getZipCode() {
		return m_zipCode;
	}
	
	// Setter Methods
	
	/**
	 * Sets the city of the billing information.
	 * 
	 * @param city The city of the address.
	 */	
	public void setCity(String city) {
		// The setters overwrite single fields without validation, so a partly filled
		// BillingInformation is possible.
		m_city = city;
	}
	
	/**
	 * Sets the country of the billing information.
	 * 
	 * @param country The country of the address.
	 */	
	public void setCountry(String country) {
		m_country = country;
	}
	
	/**
	 * Sets the email address of the billing information.
	 * 
	 * @param emailAddress The email address of the address.
	 */	
	public void setEmailAddress(String emailAddress) {
		m_emailAddress = emailAddress;
	}

	/**
	 * Sets the first line of the billing information.
	 * 
	 * @param line1 The first line of the address.
	 */		
	public void setLine1(String line1) {
		m_line1 = line1;
	}
	
	/**
	 * Sets the second line of the billing information.
	 * 
	 * @param line2 The second line of the address.
	 */		
	public void setLine2(String line2) {
		m_line2 = line2;
	}
	
	/**
	 * Sets the state of the billing information.
	 * 
	 * @param state The state of the address.
	 */	
	public void setState(String state) {
		m_state = state;
	}
	
	/**
	 * Sets the telephone number of the billing information.
	 * 
	 * @param telephoneNumber The telephone number of the address.
	 */	
	public void setTelephoneNumber(String telephoneNumber) {
		m_telephoneNumber = telephoneNumber;
	}
	
	/**
	 * Sets the zip code of the billing information.
	 * 
	 * @param zipCode The zip code of the address.
	 */	
	public void setZipCode(String zipCode) {
		m_zipCode = zipCode;
	}
}
