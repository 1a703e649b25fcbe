/*
 * Formats of an IAV value; Base64 is the only one declared.
 */
package com.tellalix;

public enum IAVFormat {
	Base64
}
