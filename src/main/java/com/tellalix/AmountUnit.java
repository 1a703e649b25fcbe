/*
 * Names the two units an amount can be counted in, Minor and Major.
 */
package com.tellalix;

public enum AmountUnit {
	Minor,
	Major
}
