/*
 * Omni sets value to the library's raw update name and the message to that name split into words,
 * with only the first letter capitalized.
 */
package com.dravemex.omni.data;

/** A step of a transaction: its name and a message to show. */
public class TransactionUpdate {
    private final String value;
    private final String userFriendlyMessage;

    public TransactionUpdate(String value, String userFriendlyMessage) {
        this.value = value;
        this.userFriendlyMessage = userFriendlyMessage;
    }
}
