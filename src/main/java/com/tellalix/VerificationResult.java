/*
 * Result of a verification check. parse never returns null, because a null code equals no name and
 * gives Empty.
 */
package com.tellalix;

public enum VerificationResult {
	Empty,
	Matched,
	NotMatched,
	NotChecked;

	/**
	 * Matches the XML text against the constant names, ignoring case; a missing or unknown value
	 * gives Empty.
	 */
	protected static VerificationResult parse(String code) {
		for (VerificationResult value : VerificationResult.values()) {
			if (value.name().equalsIgnoreCase(code)) {
				return value;
			}
		}
		return Empty;
	}
}
