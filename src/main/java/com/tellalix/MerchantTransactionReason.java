/*
 * Enumeration of nine constants with no fields or methods; Empty is declared first, so its ordinal
 * is 0.
 */
package com.tellalix;

// ============================================================================
// Enumeration MerchantTransactionReason
// ============================================================================

public enum MerchantTransactionReason {
    Empty,
    Unscheduled,
    Installment,
    Recurring,
    Incremental,
    Resubmission,
    DelayedCharge,
    ReAuth,
    NoShow
}
