/*
 * Value types of an ICC tag, with a lenient parse that never returns null.
 */
package com.tellalix;

public enum ICCTagValueType {
	AsciiHex,
	String;

	/**
	 * Matches the type attribute ("asciihex", "string") against the constant names, ignoring
	 * case; an unknown value gives AsciiHex, the default type of a tag.
	 */
	protected static ICCTagValueType parse(java.lang.String code) {
		for (ICCTagValueType value : ICCTagValueType.values()) {
			if (value.name().equalsIgnoreCase(code)) {
				return value;
			}
		}
		// A null code matches no constant name either, so it also gives AsciiHex.
		return AsciiHex;
	}
}
