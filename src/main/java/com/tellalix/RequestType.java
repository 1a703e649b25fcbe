package com.tellalix;

/**
 * The request types.
 */
public enum RequestType {
	/** Authorisation request. */
	Auth("Auth"),
	/** Confirmation request. */
	Conf("Conf"),
	/** ICC Management request. */
	ICCManagement("ICCManagement"),
	/** Offline request. */
	Offline("Offline"),
	/** Partial confirmation request. */
	PartialConfirm("PartialConfirm"),
	/** Pre-authorisation request. */
	PreAuth("PreAuth"),
	/** Query request. */
	Query("Query"),
	/** Recurring request. */
	Recurring("Recurring"),
	/** Refund request. */
	Refund("Refund"),
	/** Test request. */
	Test("Test"),
	/** Update request. */
	Update("Update"),
	/** Voice referral notification request. */
	VoiceReferralNotification("VoiceReferralNotification"),
	/** Void request. */
	Void("Void"),
	/** Event request. */
	Event("Event"),
	/** Deferred Authorisation request. */
	DeferredAuth("DeferredAuth");

	
	/**
	 * The text code used by parse and toString.
	 */
	private final String m_code;

	/**
	 * Get the RequestType for a given code.
	 * @param code The code string to find in the list of supported RequestType enum values.
	 * @return With the RequestType value for the given code found.
	 */
	protected static RequestType parse(String code) {
		for (RequestType value : RequestType.values()) {
			// Matching ignores case. A null code throws a NullPointerException, and an unmatched
			// code throws IllegalArgumentException.
			if (code.equalsIgnoreCase(value.m_code)) {
				return value;
			}
		}
		
		throw new IllegalArgumentException("Unknown code: " + code);
	}
	
	/**
	 * The private constructor for the RequestType enum.
	 * @param code The code associated with the RequestType enum member.
	 */
	RequestType(String code) {
		m_code = code;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return m_code;
	}
	
}
