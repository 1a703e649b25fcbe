/*
 * Mutable pair of an email address string and its EmailAddressType, printed as address:type.
 */
package com.tellalix;

// ============================================================================
// Class EmailAddress
// ============================================================================

public class EmailAddress {

	private String  m_address = null;
	/**
	 * Starts as Unknown, but the constructor always overwrites it, so a null type passed in stays
	 * null.
	 */
	private EmailAddressType m_type = EmailAddressType.Unknown;

	public EmailAddress(String address, EmailAddressType type) {

		m_address = address;
		m_type = type;
	}

	public String getAddress() {

		return m_address;
	}

	public EmailAddressType getType() {

		return m_type;
	}

	public void setAddress(String address) {

		m_address = address;
	}

	public void setType(EmailAddressType type) {

		m_type = type;
	}

	public String toString() {

		return  m_address + ":" + m_type;
	}
}
