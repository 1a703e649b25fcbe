/*
 * Extends the basic transaction record with result, state, settlement, card and type identifiers,
 * refund and void flags, expiry date and amount refunded. All values are set once through a
 * package-private constructor and then only read through public getters.
 */
package com.tellalix.chipdnamobile;

public class SOAPExtendedTransaction extends SOAPTransaction {

    private ResultID resultID;
    private StateID stateID;
    private SettlementStateID settlementStateID;
    private String userReference;
    private CardSchemeID cardSchemeID;
    private CardTypeID cardTypeID;
    private TransactionTypeID transactionTypeID;
    private double amountRefunded;
    private String expiryDate;
    private boolean refundable;
    private boolean voidable;

    /**
     * The first six arguments and dateAndTimeLocal go to the base class. amountRefunded arrives as
     * an int and is widened to the double field, so it never carries a fraction here.
     */
    SOAPExtendedTransaction(String guid, String dateAndTimeUtc, String currencyAlpha, int currencyCode, double amount, String cardDigits, ResultID resultID, StateID stateID, SettlementStateID settlementStateID, String userReference, CardSchemeID cardSchemeID, CardTypeID cardTypeID, TransactionTypeID transactionTypeID, int amountRefunded, String expiryDate, boolean refundable, boolean voidable, String dateAndTimeLocal) {
        super(guid, dateAndTimeUtc, currencyAlpha, currencyCode, amount, cardDigits, dateAndTimeLocal);
        this.resultID = resultID;
        this.stateID = stateID;
        this.settlementStateID = settlementStateID;
        this.userReference = userReference;
        this.cardSchemeID = cardSchemeID;
        this.cardTypeID = cardTypeID;
        this.transactionTypeID = transactionTypeID;
        this.amountRefunded = amountRefunded;
        this.expiryDate = expiryDate;
        this.refundable = refundable;
        this.voidable = voidable;
    }

    /**
     * Leaves every field at its Java default (null, 0 or false), both here and in the base class.
     */
    SOAPExtendedTransaction() {
    }

    public ResultID getResultID() {
        return resultID;
    }

    public StateID getStateID() {
        return stateID;
    }

    /**
     * Returns the settlementStateID field, even though the getter name differs.
     */
    public SettlementStateID getSettlementID() {
        return settlementStateID;
    }

    public String getUserReference() {
        return userReference;
    }

    public CardSchemeID getCardSchemeID() {
        return cardSchemeID;
    }

    public CardTypeID getCardTypeID() {
        return cardTypeID;
    }

    public TransactionTypeID getTransactionTypeID() {
        return transactionTypeID;
    }

    public double getAmountRefunded() {
        return amountRefunded;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isRefundable() {
        return refundable;
    }

    public boolean isVoidable() {
        return voidable;
    }
}
