/*
 * Carries only the amount; Omni adds the reference, the type and the confirm setting itself.
 */
package com.dravemex.omni.data;

/** What a sale on the reader asks for. */
public class TransactionRequest {
    private final Amount amount;

    public TransactionRequest(Amount amount) {
        this.amount = amount;
    }

    public Amount getAmount() {
        return amount;
    }
}
