/*
 * Lists the kinds of card transaction: sale, refund and account verification.
 */
package com.tellalix.chipdnamobile;

/** Type of a card transaction. */
public enum TransactionTypeEnum {
    SALE,
    REFUND,
    ACCOUNT_VERIFICATION
}
