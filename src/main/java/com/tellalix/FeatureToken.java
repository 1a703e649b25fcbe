/*
 * Holds one string value fixed at construction; with no setter, the token cannot change
 * afterwards.
 */
package com.tellalix;

// ============================================================================
// Class FeatureToken
// ============================================================================

public class FeatureToken {

	private String m_value;

	public FeatureToken(String value) {

		m_value = value;
	}

	public String getValue() {

		return m_value;
	}
}
