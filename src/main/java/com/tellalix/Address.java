package com.tellalix;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing an address.
 *
 */
public class Address {
	
	// Instance Variables
	private String m_city = null; 
	private String m_country = null; 
	private List<String> m_lines = new ArrayList<String>();
	private List<String> m_recipient = new ArrayList<String>();
	private String m_state = null;
	private String m_zipCode = null;
	
	/**
	 * Default constructor for the Address class.
	 */	
	protected Address() {
	}

	/**
	 * Convenience constructor for Address class.
	 * 
	 * @param recipient The name of the recipient (this is stored as a 
	 * list containing one element).
	 * @param line The first line of the address (this is stored as a
	 * list containing one element).
	 * @param city The city of the address.
	 * @param state The state of the address.
	 * @param zipCode The zip code of the address.
	 * @param country The country of the address.
	 */		
	public Address(String recipient, String line, String city, String state, String zipCode, String country) {

		// A null recipient leaves the field initializer's empty list in place, so getRecipient
		// never returns null after this constructor.
		if (recipient != null) {
			
			m_recipient = new ArrayList<String>();
			m_recipient.add(recipient);
			
		}
		
		// Same rule as for the recipient: a null line keeps the empty list rather than storing a
		// one-element list holding null.
		if (line != null) {
			
			m_lines = new ArrayList<String>();
			m_lines.add(line);
			
		}
		
		m_city = city;
		m_state = state;
		m_zipCode = zipCode;
		m_country = country;
		
	}
	
	/**
	 * Constructor for Address class.	
	 * 
	 * @param recipient A list containing the names of the recipient (normally just 
	 * one element but multiple elements can be used).
	 * @param lines A list containing lines of the address (normally uses three 
	 * lines but multiple lines can be used).
	 * @param city The city of the address.
	 * @param state The state of the address.
	 * @param zipCode The zip code of the address.
	 * @param country The country of the address.
	 */	
	public Address(List<String> recipient, List<String> lines, String city, String state, String zipCode, String country) {
		
		// The lists are stored as given, not copied, so later changes by the caller show through
		// getRecipient and getLines; a null list here makes toString throw.
		m_recipient = recipient;
		m_lines = lines;
		m_city = city;
		m_state = state;
		m_zipCode = zipCode;
		m_country = country;
		
	}
	
	// Getter Methods
	
    /**
	 * Gets the city of the address.
	 */		
	public String getCity() {
		return m_city;
	}
	
    /**
	 * Gets the country of the address.
	 */
	public String getCountry() {
		return m_country;
	}

    /**
	 * Gets the lines of the address.
	 */	
	public List<String> getLines() {
		return m_lines;
	}
	    
    /**
	 * Gets the recipient of the address.
	 */
	public List<String> getRecipient() {
		return m_recipient;
	}
	
    /**
	 * Gets the state of the address.
	 */
	public String getState() {
		return m_state;
	}

	/**
	 * Gets the zip code of the address.
	 */		
	public String getZipCode() {
		return m_zipCode;
	}

	/**
	 * Internal method to check if all the instance variables of the object have
	 * not been set.
	 */		
	protected boolean isEmpty() {
		
		// Null and empty lists both count as unset, so an Address built with only empty lists
		// still reports empty.
		if (m_city == null && m_country == null 
				    	   && (m_lines == null || m_lines.size() == 0)
				    	   && (m_recipient == null || m_recipient.size() == 0)
				           && m_state == null 
				           && m_zipCode == null) {
			
			return true;
			
		}
		
		return false;
		
	}

	// Setter Methods
	
	/**
	 * Sets the city of the address.
	 * 
	 * @param city The city of the address.
	 */	
	public void setCity(String city) {
		m_city = city;
	}
	
	/**
	 * Sets the country of the address.
	 * 
	 * @param country The country of the address.
	 */	
	public void setCountry(String country) {
		m_country = country;
	}
	
	/**
	 * Sets the line of the address.
	 * 
	 * @param line A line of the address.
	 */	
	public void setLines(String line) {
		// Replaces any earlier lines with a single-element list; passing null stores a list
		// holding one null, which toString prints as "null".
		m_lines = new ArrayList<String>();
		m_lines.add(line);
	}

	/**
	 * Sets the lines of the address. Normally three lines are used but multiple
	 * lines can be used.
	 * 
	 * @param lines A list containing lines of the address.
	 */		
	public void setLines(List<String> lines) {
		// Stored by reference; null is accepted here but toString will then fail when it iterates
		// the lines.
		m_lines = lines;
	}
	
	/**
	 * Sets the recipient of the address.
	 * 
	 * @param recipient The name of the recipient.
	 */	
	public void setRecipient(String recipient) {
		m_recipient = new ArrayList<String>();
		m_recipient.add(recipient);
	}

	/**
	 * Sets the recipient of the address. Normally a recipient is one name
	 * but multiple recipients can be used.
	 * 
	 * @param recipient A list containing the names of the recipient (normally just 
	 * one element but multiple elements can be used).
	 */		
	public void setRecipient(List<String> recipient) {
		// Stored by reference, with the same null hazard in toString as setLines.
		m_recipient = recipient;
	}

	/**
	 * Sets the state of the address.
	 * 
	 * @param state The state of the address.
	 */	
	public void setState(String state) {
		m_state = state;
	}

	/**
	 * Sets the zip code of the address.
	 * 
	 * @param zipCode The zip code of the address.
	 */	
	public void setZipCode(String zipCode) {
		m_zipCode = zipCode;
	}

    /**
	 * Returns a string representation of the object. The representation is not
	 * valid XML representing the object.
	 */		
	@Override 
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		
		// Each recipient and line is followed by a colon, so one recipient and one line give
		// "R:L:city:state:zip:country"; null scalar fields print as "null".
		for (String recipient : m_recipient) {
			
			builder.append(recipient);
			builder.append(":");
			
		}
		
		for (String line : m_lines) {
			
			builder.append(line);
			builder.append(":");
			
		}
		
		// City, state, zip code and country are always appended, even when null, so the field
		// count stays fixed after the lists.
		builder.append(m_city);
		builder.append(":");
		builder.append(m_state);
		builder.append(":");
		builder.append(m_zipCode);
		builder.append(":");
		builder.append(m_country);

		return builder.toString();

	}	
}
