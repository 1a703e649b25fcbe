/*
 * An immutable record of one transaction returned by the gateway: identifier, UTC and local
 * timestamps, currency letters and numeric code, amount and card digits. Instances are built only
 * inside the package and are read through public getters.
 */
package com.tellalix.chipdnamobile;

public class SOAPTransaction {
    private String guid;
    private String dateAndTimeUtc;
    private String currencyAlpha;
    private int currencyCode;
    private double amount;
    private String cardDigits;
    private String dateAndTimeLocal;

    /**
     * Leaves every field at its Java default, null for strings and 0 for the numbers.
     */
    SOAPTransaction() {
    }

    /**
     * Stores the values as given, with no checks on format or null.
     */
    SOAPTransaction(String guid, String dateAndTimeUtc, String currencyAlpha, int currencyCode, double amount, String cardDigits, String dateAndTimeLocal) {
        this.guid = guid;
        this.dateAndTimeUtc = dateAndTimeUtc;
        this.currencyAlpha = currencyAlpha;
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.cardDigits = cardDigits;
        this.dateAndTimeLocal = dateAndTimeLocal;
    }

    public String getGUID() {
        return guid;
    }

    public String getDateAndTimeUtc() {
        return dateAndTimeUtc;
    }

    public String getCurrencyAlpha() {
        return currencyAlpha;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public double getAmount() {
        return amount;
    }

    public String getCardDigits() {
        return cardDigits;
    }

    public String getDateAndTimeLocal() {
        return dateAndTimeLocal;
    }

}
