/*
 * Lists the amount kinds a transaction may carry, including an unknown case.
 */
package com.tellalix.chipdnamobile;

/** Whether a transaction amount is final or an estimate. */
public enum ChipDnaMobileAmountTypeEnum {
    Actual,
    Estimate,
    Unknown
}
