/*
 * A fixed set of named constants, each wrapping an integer result code that getResultID returns.
 * The constructor is package-private.
 */
package com.tellalix.chipdnamobile;

public class ResultID {
    public static final ResultID Approved = new ResultID(0);
    public static final ResultID Declined = new ResultID(1);
    public static final ResultID VoiceReferral = new ResultID(2);
    public static final ResultID PartialApproval = new ResultID(10);

    private int value;

    ResultID(int value) {
        this.value = value;
    }

    public int getResultID() {
        return value;
    }
}
