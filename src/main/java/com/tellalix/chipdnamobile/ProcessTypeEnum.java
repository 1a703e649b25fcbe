/*
 * ReceiptBuilder treats ICC, MAG and both contactless kinds as card reads.
 */
package com.tellalix.chipdnamobile;

/** How the card data of a transaction was captured. */
public enum ProcessTypeEnum {
    CASH,
    CHEQUE,
    CONTACTLESS_VISA,
    ICC,
    CONTACTLESS,
    MAG,
    KEYED
}
