/*
 * Two named constants wrapping integer settlement codes, returned by getSettlementStateID. New
 * values can be made only inside the package.
 */
package com.tellalix.chipdnamobile;

public class SettlementStateID {

    public static final SettlementStateID NotSettledUnknown = new SettlementStateID(0);
    public static final SettlementStateID Settled = new SettlementStateID(1);

    private int value;

    SettlementStateID(int value) {
        this.value = value;
    }

    public int getSettlementStateID() {
        return value;
    }
}
