/*
 * Constants for who authorised a transaction, parsed from XML text. Empty is both a value and the
 * fallback, so "acquirer" gives Acquirer and "x" gives Empty.
 */
package com.tellalix;

public enum AuthorisationEntity {
	Empty,
	Acquirer,
	CardAcceptor;

	/**
	 * Matches the XML text against the constant names, ignoring case; a missing or unknown value
	 * gives Empty.
	 */
	protected static AuthorisationEntity parse(String code) {
		for (AuthorisationEntity value : AuthorisationEntity.values()) {
			if (value.name().equalsIgnoreCase(code)) {
				return value;
			}
		}
		return Empty;
	}
}
