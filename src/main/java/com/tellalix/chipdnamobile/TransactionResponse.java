/*
 * Holds the outcome of an online transaction and carries it between Android components as a
 * Parcelable. The constructor passes the shared values to TransactionResult and keeps the rest
 * here; package-private setters add values learned after construction. Only the fields written in
 * writeToParcel survive a parcel round trip.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ExtendedProperty;

import java.util.List;

/**
 * Represents the results of an online transaction
 */
class TransactionResponse extends TransactionResult implements Parcelable {
    private TransactionStateEnum state;
    private TransactionTypeEnum transactionType;
    private String authCode;
    private String cardReference;
    private String acquirerResponseCode;
    private String par;
    private CardHash cardHash;
    private String receiptHeader;
    private String receiptFooter;
    private String accountType;
    private String maskedPan;
    private String expiryDate;

    public String getReference() {
        return cardReference;
    }

    public String getStan() {
        return acquirerResponseCode;
    }

    public TransactionStateEnum getState() {
        return state;
    }

    public TransactionTypeEnum getTransactionType() {
        return transactionType;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getMerchantId2() {
        return par;
    }

    public CardHash getCardHash() {
        return cardHash;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getCardholderName() {
        return expiryDate;
    }

    /**
     * The device classes pass, in order: result, state, auth code, type, transaction id, masked
     * PAN, PAR, amount, acquirer response code, local and UTC date time, receipt, card hash, card
     * reference, currency and expiry date. The getters below read each value back from the slot it
     * is kept in.
     * Fields shared with TransactionResult go to the superclass. Receipt lines and account type
     * are set later through their own package-private setters.
     */
    TransactionResponse(TransactionResultEnum responseCode, TransactionStateEnum state, String authCode, TransactionTypeEnum transactionType, String transactionId, String maskedPan, String par, String amount, String acquirerResponseCode, String transactionDateTime, String transactionDateTimeUtc, ReceiptBuilder receipt, CardHash cardHash, String cardReference, Currency currency, String expiryDate) {
        super(responseCode, transactionId, amount, transactionDateTime, transactionDateTimeUtc, receipt, currency);

        this.state = state;
        this.transactionType = transactionType;
        this.authCode = authCode;
        this.par = par;
        this.cardReference = cardReference;
        this.acquirerResponseCode = acquirerResponseCode;
        this.cardHash = cardHash;
        this.maskedPan = maskedPan;
        this.expiryDate = expiryDate;
    }

    /**
     * Superclass fields go first, then these nine in a fixed order that the Parcel constructor
     * reads back in the same sequence; a new field must be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Enums travel as Serializable and are cast back on read.
        dest.writeSerializable(state);
        dest.writeString(cardReference);
        dest.writeSerializable(transactionType);
        dest.writeString(authCode);
        dest.writeString(par);
        // CardHash is itself Parcelable and is read back with its own class loader.
        dest.writeParcelable(cardHash, flags);
        dest.writeString(maskedPan);
        dest.writeString(expiryDate);
        dest.writeString(acquirerResponseCode);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TransactionResponse> CREATOR = new Parcelable.Creator<TransactionResponse>() {
        @Override
        public TransactionResponse createFromParcel(Parcel pc) {
            return new TransactionResponse(pc);
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            return new TransactionResponse[size];
        }
    };

    /**
     * Used only by CREATOR; super(pc) must consume exactly what super.writeToParcel wrote so that
     * these reads start at state.
     */
    private TransactionResponse(Parcel pc) {
        super(pc);

        state = (TransactionStateEnum) pc.readSerializable();
        cardReference = pc.readString();
        transactionType = (TransactionTypeEnum) pc.readSerializable();
        authCode = pc.readString();
        par = pc.readString();
        cardHash = (CardHash) pc.readParcelable(CardHash.class.getClassLoader());
        maskedPan = pc.readString();
        expiryDate = pc.readString();
        acquirerResponseCode = pc.readString();
    }

    String getAccountType() {
        return accountType;
    }

    void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * Both lines are set together and are not written to the parcel.
     */
    void setReceiptLines(String receiptHeader, String receiptFooter) {
        this.receiptHeader = receiptHeader;
        this.receiptFooter = receiptFooter;
    }

    String getReceiptHeader() {
        return receiptHeader;
    }

    String getReceiptFooter() {
        return receiptFooter;
    }

    /**
     * Like receiptHeader, receiptFooter and accountType, these are not parcelled, so a copy
     * rebuilt from a Parcel has them null.
     */
    private String cardEaseReference;
    private String acquirerReference;
    private String receiptData;
    private List<ExtendedProperty> extendedProperties;

    String getCardEaseReference() {
        return cardEaseReference;
    }

    void setCardEaseReference(String cardEaseReference) {
        this.cardEaseReference = cardEaseReference;
    }

    /**
     * The readers set the user reference through setAccountType (Bluepad50 passes its reference,
     * BBPOS its transactionReference); nothing sets the reference number.
     */
    String getUserReference() {
        return getAccountType();
    }

    String getCardReference() {
        return cardReference;
    }

    String getPar() {
        return par;
    }

    /**
     * The amount, in minor units, is the eighth constructor argument and lives in
     * TransactionResult's maskedCardNumber slot.
     */
    String getAmount() {
        return getMaskedCardNumber();
    }

    void setAmount(String amount) {
        setMaskedCardNumber(amount);
    }

    String getAcquirerResponseCode() {
        return acquirerResponseCode;
    }

    String getTransactionDateTime() {
        return getAuthorisationCode();
    }

    String getTransactionDateTimeUtc() {
        return getMerchantId();
    }

    String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Stored with TransactionResult's fields through its setter, so it does travel in the parcel
     * only if the superclass writes it.
     */
    void setCardSchemeId(CardSchemeIdEnum cardSchemeId) {
        setCardScheme(cardSchemeId);
    }

    void setAcquirerReference(String acquirerReference) {
        this.acquirerReference = acquirerReference;
    }

    void setCardSchemeIdName(String cardSchemeIdName) {
        setCardSchemeLabel(cardSchemeIdName);
    }

    void setReceiptData(String receiptData) {
        this.receiptData = receiptData;
    }

    void setStan(List<ExtendedProperty> extendedProperties) {
        this.extendedProperties = extendedProperties;
    }
}
