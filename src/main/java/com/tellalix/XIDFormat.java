/*
 * Formats of an XID value; Ascii is the only one declared.
 */
package com.tellalix;

public enum XIDFormat {
	Ascii
}
