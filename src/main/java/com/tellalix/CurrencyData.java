/*
 * Immutable currency description, stored as given and Serializable, with serialVersionUID fixed at
 * 1.
 */
package com.tellalix;

import java.io.Serializable;

/**
 * The currency a response names in its CurrencyData element.
 */
public class CurrencyData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String m_numericCode;
	private final String m_symbol;
	private final String m_charCode;
	private final int m_exponent;

	public CurrencyData(String numericCode, String symbol, String charCode, int exponent) {
		m_numericCode = numericCode;
		m_symbol = symbol;
		m_charCode = charCode;
		m_exponent = exponent;
	}

	public String getNumericCode() {
		return m_numericCode;
	}

	public String getSymbol() {
		return m_symbol;
	}

	public String getCharCode() {
		return m_charCode;
	}

	public int getExponent() {
		return m_exponent;
	}

	@Override
	public String toString() {
		// Joins the fields with "/" in the order numeric code, char code, symbol, exponent, which
		// differs from the constructor's order; e.g. ("826", "£", "GBP", 2) gives "826/GBP/£/2".
		return m_numericCode + "/" + m_charCode + "/" + m_symbol + "/" + m_exponent;
	}
}
