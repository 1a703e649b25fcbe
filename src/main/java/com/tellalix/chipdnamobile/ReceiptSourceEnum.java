/*
 * Ordinals follow declaration order, from Neither (0) to Both (3).
 */
package com.tellalix.chipdnamobile;

/** Where receipts are produced. */
public enum ReceiptSourceEnum {
    Neither,
    Device,
    Central,
    Both
}
