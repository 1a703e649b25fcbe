/*
 * Lists the outcomes a transaction can have, including a partial approval.
 */
package com.tellalix.chipdnamobile;

/** Result of a transaction. */
public enum TransactionResultEnum {
    Approved,
    Declined,
    PartialApproval
}
