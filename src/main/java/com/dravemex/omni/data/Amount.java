/*
 * Holds a boxed Double, which Omni rounds half up to the currency's digits before sending.
 */
package com.dravemex.omni.data;

/** An amount in the merchant's currency, in major units (12.5 is 12.50). */
public class Amount {
    private final Double value;

    public Amount(Double value) {
        this.value = value;
    }

    public Double getValue() {
        return value;
    }
}
