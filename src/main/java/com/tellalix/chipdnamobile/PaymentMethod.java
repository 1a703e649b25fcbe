/*
 * Three constants in declaration order, so Card has ordinal 0.
 */
package com.tellalix.chipdnamobile;

/** Payment method of a merchant account. */
public enum PaymentMethod {
    Card,
    Cash,
    Cheque
}
