package com.tellalix;

/**
 * A class representing a card token.
 *
 */
public class CardToken {
	
	// Instance Variables
	private String m_algorithm;
	private String m_key;
	private String m_value;
	
	/**
	 * Constructor for the CardToken class.
	 * 
	 * @param algorithm The algorithm of the card token.
	 * @param key The key of the card token.
	 * @param value The value of the card token.
	 */	
	public CardToken(final String algorithm, final String key, final String value) {	

		// The three values are fixed at construction, since the class has no setters.
		m_algorithm = algorithm;
		m_key = key;
		m_value = value;
		
	}
	
	// Getter Methods
	
    /**
	 * Gets the algorithm of the card token.
	 */	
	public String getAlgorithm() {
		return m_algorithm;
	}
	
    /**
	 * Gets the key of the card token.
	 */	
	public String getKey() {
		return m_key;
	}
	
    /**
	 * Gets the value of the card token.
	 */	
	public String getValue() {
		return m_value;
	}
}
