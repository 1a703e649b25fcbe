/*
 * Frequency choices; Empty is the only constant declared here.
 */
package com.tellalix;

public enum Frequency {
	Empty
}
