/*
 * Carries the outcome of a transaction between Android components as a Parcelable. The constructor
 * sets the core fields. The card scheme, its label and the reference number are set afterwards
 * through setters, and the masked card number and details can be replaced the same way.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, and CREATOR
 * rebuilds an instance through that constructor.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

class TransactionResult implements Parcelable {
    private TransactionResultEnum result;
    private String transactionId;
    private String maskedCardNumber;
    private String authorisationCode;
    private String merchantId;
    private Currency currency;

    private String referenceNumber;

    private ReceiptBuilder details;
    private CardSchemeIdEnum cardScheme;
    private String cardSchemeLabel;

    /**
     * cardScheme, cardSchemeLabel and referenceNumber stay null until their setters run.
     */
    TransactionResult(TransactionResultEnum result,
                      String transactionId,
                      String maskedCardNumber,
                      String authorisationCode,
                      String merchantId,
                      ReceiptBuilder details,
                      Currency currency) {
        this.result = result;
        this.transactionId = transactionId;
        this.maskedCardNumber = maskedCardNumber;
        this.authorisationCode = authorisationCode;
        this.merchantId = merchantId;
        this.details = details;
        this.currency = currency;
    }

    public Currency getCurrency() {
        return currency;
    }

    public TransactionResultEnum getResult() {
        return result;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public ReceiptBuilder getDetails() {
        return details;
    }

    void setCardScheme(CardSchemeIdEnum cardScheme) {
        this.cardScheme = cardScheme;
    }

    public CardSchemeIdEnum getCardScheme() {
        return cardScheme;
    }

    void setCardSchemeLabel(String label) {
        this.cardSchemeLabel = label;
    }

    public String getCardSchemeLabel() {
        return cardSchemeLabel;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Result, currency, the four strings, details, cardScheme, cardSchemeLabel and
        // referenceNumber are written.
        dest.writeSerializable(result);
        dest.writeSerializable(currency);
        dest.writeString(transactionId);
        dest.writeString(maskedCardNumber);
        dest.writeString(authorisationCode);
        dest.writeString(merchantId);
        dest.writeParcelable(details, flags);
        dest.writeSerializable(cardScheme);
        dest.writeString(cardSchemeLabel);
        dest.writeString(referenceNumber);
    }

    /**
     * Reads must mirror the order in writeToParcel exactly. A new field has to be added at the
     * same position in both methods, or every later field is read from the wrong place.
     */
    protected TransactionResult(Parcel in) {
        result = (TransactionResultEnum) in.readSerializable();
        currency = (Currency) in.readSerializable();
        transactionId = in.readString();
        maskedCardNumber = in.readString();
        authorisationCode = in.readString();
        merchantId = in.readString();
        // The class loader of ReceiptBuilder is passed so the parcel can find the class when it
        // rebuilds details.
        details = in.readParcelable(ReceiptBuilder.class.getClassLoader());
        cardScheme = (CardSchemeIdEnum) in.readSerializable();
        cardSchemeLabel = in.readString();
        referenceNumber = in.readString();
    }

    /**
     * Parcelable requires a public static field named exactly CREATOR to rebuild instances and to
     * create arrays of them.
     */
    public static final Creator<TransactionResult> CREATOR = new Creator<TransactionResult>() {
        @Override
        public TransactionResult createFromParcel(Parcel source) {
            return new TransactionResult(source);
        }

        @Override
        public TransactionResult[] newArray(int size) {
            return new TransactionResult[size];
        }
    };

    void setMaskedCardNumber(String maskedCardNumber) {
        this.maskedCardNumber = maskedCardNumber;
    }

    void setDetails(ReceiptBuilder details) {
        this.details = details;
    }
}
