/*
 * Lists where a gratuity can be collected, including not at all.
 */
package com.tellalix.chipdnamobile;

/** Where gratuity is taken. */
public enum ChipDnaMobileTippingEnum {
    None,
    OnDevice,
    EndOfDay,
    Both
}
