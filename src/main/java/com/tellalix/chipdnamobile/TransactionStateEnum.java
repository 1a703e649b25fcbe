/*
 * Lists the states a transaction register entry can be in.
 */
package com.tellalix.chipdnamobile;

/** State of a transaction in the transaction register. */
public enum TransactionStateEnum {
    Committed,
    UnCommitted,
    UnCommittedVoid,
    DelayedAuth,
    Void
}
