/*
 * Kinds of email address; Unknown is the only one declared.
 */
package com.tellalix;

public enum EmailAddressType {
	Unknown
}
