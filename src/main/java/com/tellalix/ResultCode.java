/*
 * Outcome of a transaction. parse never returns null, because a null code matches no constant name
 * and falls through to Empty.
 */
package com.tellalix;

public enum ResultCode {
	Empty,
	Approved,
	PartialApproval,
	Declined,
	VoiceReferralRequired,
	TestOK;

	/**
	 * Matches the XML text against the constant names, ignoring case; a missing or unknown value
	 * gives Empty.
	 */
	protected static ResultCode parse(String code) {
		for (ResultCode value : ResultCode.values()) {
			if (value.name().equalsIgnoreCase(code)) {
				return value;
			}
		}
		return Empty;
	}
}
