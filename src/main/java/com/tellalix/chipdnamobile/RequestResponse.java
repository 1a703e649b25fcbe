/*
 * Holds the outcome of one online request as package-visible state: loadResponse copies the fields
 * of a gateway Response, turns its result code into an OnlineResult, scales the approved amount by
 * the currency exponent and defaults a missing provider error code. Error codes collect separately
 * through addErrorCode. Callers read everything back through the getters, and a few setters let
 * them overwrite the online result, reference and local time after loading.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.Response;
import com.tellalix.ResultCode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

class RequestResponse implements Serializable {

    private static final long serialVersionUID = -2067421144549654335L;
    String localDateTimeFormat;
    protected String cardHash;
    protected String cardReference;
    protected String cardSchemeId;
    protected PpErrorCode paymentProviderErrorCode;
    protected String par;
    protected boolean onlinePinRequired;
    protected boolean fallbackToContact;
    protected Currency currency;
    private String cardEaseReference;
    private String localDateTime;
    private String utc;
    private String amountOnlineApproved;
    private ArrayList<ExtendedProperty> extendedProperties;
    private String transactionId;
    /**
     * Starts as Empty, and mapResultCode keeps the current value for any ResultCode its switch
     * does not list, so an unlisted code leaves whatever was set before.
     */
    private OnlineResult onlineResult = OnlineResult.Empty;
    /**
     * Created once and never replaced. getErrorCodes returns this same list, so changes made
     * through it show up here.
     */
    private ArrayList<AbstractChipDnaMobileErrorCode> errorCodes = new ArrayList<>();

    /**
     * Every field is overwritten from the response, except amountOnlineApproved, which changes
     * only when both the approved amount and the currency are present. Because the result code is
     * mapped before the other fields are copied, a null result code makes the switch throw before
     * anything after that step is stored.
     */
    void loadResponse(Response response, Currency currency) {
        cardEaseReference = response.getCardEaseReference();
        localDateTime = response.getLocalDateTime();
        localDateTimeFormat = response.getLocalDateTimeFormat();
        utc = response.getUTC();
        mapResultCode(response.getResultCode());
        // The ArrayList copy constructor keeps later changes to the response's list out of this
        // object, and it throws NullPointerException if the response returns null.
        extendedProperties = new ArrayList<>(response.getExtendedProperties());
        transactionId = response.getTransactionId();
        cardHash = response.getCardHash();
        cardReference = response.getCardReference();
        par = response.getPAR();

        String approvedAmount = response.getAmountOnlineApproved();
        onlinePinRequired = response.getOnlinePinRequired();
        fallbackToContact = response.getFallfowardToContact();
        cardSchemeId = response.getCardSchemeId();

        // Example: if CardDataUtils.powerOfTen gives 100 for the exponent, "12.34" times 100 is
        // 1234.00, and intValue stores "1234". intValue drops any fraction left after scaling. If
        // either value is null, the previous amount stays, which is null on a first load.
        if (approvedAmount != null && currency != null) {
            amountOnlineApproved = String.valueOf(new BigDecimal(approvedAmount).multiply(new BigDecimal(CardDataUtils.powerOfTen(currency.getExponent()))).intValue());
        }
        // A null provider code becomes PpErrorCode.None, so getPpErrorCode is non-null after a
        // load unless fromCode returns null.
        paymentProviderErrorCode = response.getPaymentProviderErrorCode() == null ? PpErrorCode.None : PpErrorCode.fromCode(response.getPaymentProviderErrorCode());
        this.currency = currency;
    }

    private void mapResultCode(ResultCode code) {
        switch (code) {
            case Empty:
                onlineResult = OnlineResult.Empty;
                break;
            case Approved:
                onlineResult = OnlineResult.Approved;
                break;
            case Declined:
                onlineResult = OnlineResult.Declined;
                break;
            case VoiceReferralRequired:
                onlineResult = OnlineResult.VoiceReferralRequired;
                break;
            case PartialApproval:
                onlineResult = OnlineResult.PartialApproval;
                break;
        }
    }

    OnlineResult getOnlineResult() {
        return onlineResult;
    }

    void setOnlineResult(OnlineResult onlineResult) {
        this.onlineResult = onlineResult;
    }

    String getCardEaseReference() {
        return cardEaseReference;
    }

    void setCardEaseReference(String cardEaseReference) {
        this.cardEaseReference = cardEaseReference;
    }

    String getLocalDateTime() {
        return localDateTime;
    }

    String getLocalDateTimeFormat() {
        return localDateTimeFormat;
    }

    String getUtc() {
        return utc;
    }

    void setLocalDateTime(String localDateTime) {
        this.localDateTime = localDateTime;
    }

    String getAmountOnlineApproved() {
        return amountOnlineApproved;
    }

    ArrayList<AbstractChipDnaMobileErrorCode> getErrorCodes() {
        return errorCodes;
    }

    ArrayList<ExtendedProperty> getExtendedProperties() {
        return extendedProperties;
    }

    String getTransactionId() {
        return transactionId;
    }

    void addErrorCode(AbstractChipDnaMobileErrorCode errorCode) {
        errorCodes.add(errorCode);
    }


    String getCardReference() {
        return cardReference;
    }

    String getCardHash() {
        return cardHash;
    }

    String getCardSchemeId() {
        return cardSchemeId;
    }

    String getPar() {
        return par;
    }

    boolean isOnlinePinRequired() {
        return onlinePinRequired;
    }

    boolean isFallbackToContact() {
        return fallbackToContact;
    }

    PpErrorCode getPpErrorCode() {
        return paymentProviderErrorCode;
    }

    Currency getCurrency() {
        return currency;
    }

}
