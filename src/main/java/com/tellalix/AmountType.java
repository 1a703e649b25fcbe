/*
 * Names three amount kinds, each with a display code that toString returns and that parse matches
 * without regard to case, throwing IllegalArgumentException when nothing matches.
 */
package com.tellalix;

/**
 * An enumerator representing an amount type.
 *
 */
public enum AmountType {
	
	// Enums
	Unknown ("Unknown"),
	Actual ("Actual"), 
	Estimate ("Estimate");

	private final String m_code;
	
	protected static AmountType parse(String code) {
		
		for (AmountType type: AmountType.values()) {
			
			// A null code throws NullPointerException here, not IllegalArgumentException.
			if (code.equalsIgnoreCase(type.m_code)) {
				
				return type;
				
			}
			
		}

		throw new IllegalArgumentException("Unknown code: " + code);
		
	}

	AmountType(String code) {
		
		m_code = code;		
		
	}

	@Override
	public String toString() {
		
		return m_code;
		
	}	
}
