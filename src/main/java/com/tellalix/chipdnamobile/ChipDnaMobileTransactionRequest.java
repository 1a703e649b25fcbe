/*
 * Builds a gateway transaction request by handing every argument, unchanged and in the same order,
 * to the RequestPayload constructor. It declares no fields or methods of its own, so all of its
 * behaviour comes from the parent.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.BillingInformation;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;

import java.util.HashMap;
import java.util.List;

/**
 * The gateway request of a Bluepad50 transaction; it carries the same values as any request
 * payload.
 */
class ChipDnaMobileTransactionRequest extends RequestPayload {

    ChipDnaMobileTransactionRequest(TransactionTypeEnum transactionType, String amount, ChipDnaMobileAmountTypeEnum amountType,
                                    String tipAmount, String userReference, String track1, String cardTrackData, String track2,
                                    String authCode, PinPad.InterfaceType interfaceType, List<ICCTag> iccTags,
                                    List<ExtendedProperty> extendedProperties, HashMap<String, String> merchantDefinedFields,
                                    boolean iccFallback, String encryptedPANKeyEntryData, boolean omniSale,
                                    BillingInformation billingInformation, PurchaseLevel2Data purchaseLevel2Data) {
        // Most parameters are Strings, so the compiler cannot catch two swapped arguments. The
        // order here must match the RequestPayload constructor exactly, for example track1,
        // cardTrackData, then track2.
        super(transactionType, amount, amountType, tipAmount, userReference, track1, cardTrackData, track2, authCode,
                interfaceType, iccTags, extendedProperties, merchantDefinedFields, iccFallback, encryptedPANKeyEntryData,
                omniSale, billingInformation, purchaseLevel2Data);
    }
}
