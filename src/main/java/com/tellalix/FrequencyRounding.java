/*
 * Rounding directions for a frequency; Down is the only constant.
 */
package com.tellalix;

public enum FrequencyRounding {
	Down
}
