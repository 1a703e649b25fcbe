/*
 * An immutable summary row returned by the gateway: one result, state and transaction type in one
 * currency, with a count of transactions and a total amount. It is built inside the package and
 * read through public getters.
 */
package com.tellalix.chipdnamobile;

public class SOAPTransactionStatistics {

    private ResultID resultID;
    private StateID stateID;
    private TransactionTypeID transactionTypeID;
    private String currencyAlpha;
    private int currencyCode;
    /**
     * The number of transactions counted in this row, while amount holds their total.
     */
    private int volume;
    private double amount;

    /**
     * Leaves every field at its default: null for the identifiers and currency letters, and 0 for
     * the numbers.
     */
    SOAPTransactionStatistics() {
    }

    SOAPTransactionStatistics(ResultID resultID, StateID stateID, TransactionTypeID transactionTypeID, String currencyAlpha, int currencyCode, int volume, double amount) {
        this.resultID = resultID;
        this.stateID = stateID;
        this.transactionTypeID = transactionTypeID;
        this.currencyAlpha = currencyAlpha;
        this.currencyCode = currencyCode;
        this.volume = volume;
        this.amount = amount;
    }

    public ResultID getResultID() {
        return resultID;
    }

    public StateID getStateID() {
        return stateID;
    }

    public TransactionTypeID getTransactionTypeID() {
        return transactionTypeID;
    }

    public String getCurrencyAlpha() {
        return currencyAlpha;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public int getVolume() {
        return volume;
    }

    public double getAmount() {
        return amount;
    }
}
