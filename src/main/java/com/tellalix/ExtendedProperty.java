/*
 * Mutable name and value string pair, printed as name:value with any unset part shown as null.
 */
package com.tellalix;

// ============================================================================
// Class ExtendedProperty
// ============================================================================

public class ExtendedProperty {

	private String m_name = null;
	private String m_value = null;

	/**
	 * Both arguments are stored as given; neither is checked for null or empty.
	 */
	public ExtendedProperty(String name, String value) {

		m_name = name;
		m_value = value;
	}

	public String getName() {

		return m_name;
	}

	public String getValue() {

		return m_value;
	}

	public void setName(String name) {

		m_name = name;
	}

	public void setValue(String value) {

		m_value = value;
	}

	public String toString() {

		return  m_name + ":" + m_value;
	}
}
