/*
 * Holds a card's reference, hash, PAN, expiry date and expiry date format, plus a list of
 * CardToken objects, all set once by the constructor and exposed through getters only. toString
 * joins the five strings with colons and appends the tokens.
 */
package com.tellalix;

import java.util.ArrayList;

// ============================================================================
// Class FundingCard
// ============================================================================

public class FundingCard {

	private String m_CardReference;
	private String m_CardHash;
	private String m_pan;
	private String m_expiryDate;
	private String m_expiryDateFormat;
	private ArrayList<CardToken> m_cardTokens;

	public FundingCard(String cardReference, String cardHash, String pan, String expiryDate, String expiryDateFormat,
					   ArrayList<CardToken> tokens) {

		m_CardReference = cardReference;
		m_CardHash = cardHash;
		m_pan = pan;
		m_expiryDate = expiryDate;
		m_expiryDateFormat = expiryDateFormat;
		// The list reference is stored directly and getCardTokens returns it, so changes the
		// caller makes to that list show through this object.
		m_cardTokens = tokens;
	}

	public String getCardReference() {

		return m_CardReference;
	}

	public String getCardHash() {

		return m_CardHash;
	}

	public String getPAN() {

		return m_pan;
	}

	public String getExpiryDate() {

		return m_expiryDate;
	}

	public String getExpiryDateFormat() {

		return m_expiryDateFormat;
	}

	public ArrayList<CardToken> getCardTokens() {

		return m_cardTokens;
	}

	/**
	 * Concatenates each token's algorithm, key and value with no separators between them; a null
	 * list yields an empty string.
	 */
	private String cardTokensToString() {

		StringBuilder sb = new StringBuilder();

		if (m_cardTokens != null) {

			for (CardToken token : m_cardTokens) {

				sb.append(token.getAlgorithm());
				sb.append(token.getKey());
				sb.append(token.getValue());
			}
		}

		return  sb.toString();
	}

	public String toString() {

		return  m_CardReference + ":" + m_CardHash + ":" + m_pan + ":" + m_expiryDate + ":" + m_expiryDateFormat
				+ cardTokensToString();
	}
}
