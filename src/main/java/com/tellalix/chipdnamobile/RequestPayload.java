/*
 * Immutable bundle of everything one online authorisation needs: the constructor stores its
 * eighteen arguments without checks, and the getters hand them back unchanged. Every field is
 * final and set only in the constructor, so a payload cannot be reassigned after a device builds
 * it. The lists, the map and the two data objects are kept by reference, so later edits made
 * through those objects show through the getters. Every reference argument may be null, and
 * nothing here rejects it.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.BillingInformation;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;

import java.util.HashMap;
import java.util.List;

/**
 * What a device hands to CardEaseXmlProcessor for an online authorisation (PinPad.createRequestPayload).
 * processTransaction and buildRequest read it field by field into createRequest.
 */
class RequestPayload {

    private final TransactionTypeEnum transactionType;
    private final String amount;
    private final ChipDnaMobileAmountTypeEnum amountType;
    private final String tipAmount;
    private final String userReference;
    private final String track1;
    private final String cardTrackData;
    private final String track2;
    private final String authCode;
    private final PinPad.InterfaceType interfaceType;
    private final List<ICCTag> iccTags;
    private final List<ExtendedProperty> extendedProperties;
    private final HashMap<String, String> merchantDefinedFields;
    private final boolean iccFallback;
    private final String encryptedPANKeyEntryData;
    private final boolean omniSale;
    private final BillingInformation billingInformation;
    private final PurchaseLevel2Data purchaseLevel2Data;

    /**
     * Arguments are positional, and several neighbouring parameters are Strings (amount,
     * tipAmount, userReference, track1, cardTrackData, track2, authCode). A swap among them
     * compiles without error and only shows up as wrong data in the request, so callers must keep
     * this exact order.
     */
    RequestPayload(TransactionTypeEnum transactionType, String amount, ChipDnaMobileAmountTypeEnum amountType,
                   String tipAmount, String userReference, String track1, String cardTrackData, String track2,
                   String authCode, PinPad.InterfaceType interfaceType, List<ICCTag> iccTags,
                   List<ExtendedProperty> extendedProperties, HashMap<String, String> merchantDefinedFields,
                   boolean iccFallback, String encryptedPANKeyEntryData, boolean omniSale,
                   BillingInformation billingInformation, PurchaseLevel2Data purchaseLevel2Data) {
        this.transactionType = transactionType;
        this.amount = amount;
        this.amountType = amountType;
        this.tipAmount = tipAmount;
        this.userReference = userReference;
        this.track1 = track1;
        this.cardTrackData = cardTrackData;
        this.track2 = track2;
        this.authCode = authCode;
        this.interfaceType = interfaceType;
        this.iccTags = iccTags;
        this.extendedProperties = extendedProperties;
        this.merchantDefinedFields = merchantDefinedFields;
        this.iccFallback = iccFallback;
        this.encryptedPANKeyEntryData = encryptedPANKeyEntryData;
        this.omniSale = omniSale;
        this.billingInformation = billingInformation;
        this.purchaseLevel2Data = purchaseLevel2Data;
    }

    TransactionTypeEnum getTransactionType() {
        return transactionType;
    }

    String getAmount() {
        return amount;
    }

    ChipDnaMobileAmountTypeEnum getAmountType() {
        return amountType;
    }

    String getTipAmount() {
        return tipAmount;
    }

    String getUserReference() {
        return userReference;
    }

    String getTrack1() {
        return track1;
    }

    String getCardTrackData() {
        return cardTrackData;
    }

    String getTrack2() {
        return track2;
    }

    String getAuthCode() {
        return authCode;
    }

    PinPad.InterfaceType getInterfaceType() {
        return interfaceType;
    }

    /**
     * Returns the stored list itself, so editing it edits this payload's tags; the same holds for
     * the extended properties and the merchant-defined fields map.
     */
    List<ICCTag> getIccTags() {
        return iccTags;
    }

    List<ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    HashMap<String, String> getMerchantDefinedFields() {
        return merchantDefinedFields;
    }

    /**
     * A primitive, so unlike the reference fields it is never null.
     */
    boolean isIccFallback() {
        return iccFallback;
    }

    String getEncryptedPANKeyEntryData() {
        return encryptedPANKeyEntryData;
    }

    boolean isOmniSale() {
        return omniSale;
    }

    BillingInformation getBillingInformation() {
        return billingInformation;
    }

    PurchaseLevel2Data getPurchaseLevel2Data() {
        return purchaseLevel2Data;
    }
}
