/*
 * Kinds of phone number; only Unknown is declared.
 */
package com.tellalix;

public enum PhoneNumberType {
	Unknown
}
