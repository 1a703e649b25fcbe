/*
 * name() gives the constant name, e.g. UTF_8, while toString gives the encoding name, "UTF-8".
 */
package com.tellalix;

/**
 * Character encoding of the request XML; toString gives the name written into the XML
 * declaration.
 */
public enum XMLEncoding {
	UTF_8("UTF-8"),
	UTF_16("UTF-16"),
	US_ASCII("US-ASCII");

	private final String m_name;

	XMLEncoding(String name) {
		m_name = name;
	}

	@Override
	public String toString() {
		return m_name;
	}
}
