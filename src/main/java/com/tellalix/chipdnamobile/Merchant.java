package com.tellalix.chipdnamobile;

import java.util.ArrayList;

/**
 * Merchant details exposed to callers. Setters are package-private, so only this package fills it
 * in.
 */
public class Merchant
{

    private String number;

    private String name;

    private ArrayList<Currency> currencies;

    private ArrayList<TransactionTypeID> transactionTypes;

    private ArrayList<CardSchemeID> cardSchemes;

    private String categoryCode;

    /**
     * Get the <code>Merchant</code> number.
     * @return A <code>String</code> representing the number.
     */
    public String getNumber()
    {
        return number;
    }

    /**
     * Get the <code>Merchant</code> name.
     * @return The <code>Merchant</code> name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get details of the currencies supported by this merchant.
     * @return An <code>ArrayList</code> of <code>Currency</code> objects.
     */
    public ArrayList<Currency> getCurrencies()
    {
        // The list is returned directly; changes a caller makes are seen by this object.
        return currencies;
    }

    /**
     * Get details of the transaction types supported by this merchant.
     * @return An <code>ArrayList</code> of <code>TransactionTypeID</code> objects.
     */
    public ArrayList<TransactionTypeID> getTransactionTypes()
    {
        return transactionTypes;
    }

    /**
     * Get the card schemes supported by this <code>Merchant</code>.
     * @return An <code>ArrayList</code> of <code>CardSchemeID</code> objects.
     */
    public ArrayList<CardSchemeID> getCardSchemes()
    {
        // Stays null until setCardSchemes is called.
        return cardSchemes;
    }

    /**
     * Get this <code>Merchant</code>'s category code.
     * @return This <code>Merchant</code>'s category code.
     */
    public String getCategoryCode()
    {
        return categoryCode;
    }

    void setCardSchemes(ArrayList<CardSchemeID> cardSchemes)
    {
        this.cardSchemes = cardSchemes;
    }

    void setTransactionTypes(ArrayList<TransactionTypeID> transactionTypes)
    {
        this.transactionTypes = transactionTypes;
    }

    void setCurrencies(ArrayList<Currency> currencies)
    {
        this.currencies = currencies;
    }

    void setName(String name)
    {
        this.name = name;
    }

    void setNumber(String merchantNumber)
    {
        this.number = merchantNumber;
    }

    void setCategoryCode(String categoryCode)
    {
        this.categoryCode = categoryCode;
    }
}
