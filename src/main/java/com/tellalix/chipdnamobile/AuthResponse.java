/*
 * Holds the authorisation-specific fields of a gateway Response. After RequestResponse loads the
 * common part, loadResponse copies these fields, including the inherited card hash and reference.
 * Getters return the stored values. A few methods derive results from them: receipt data from the
 * extended properties, whether issuer scripts are present, and a single cardholder name string.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.Name;
import com.tellalix.Response;
import com.tellalix.ResultCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the response from an authorisation request.
 */
@SuppressWarnings("serial")
class AuthResponse extends RequestResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String authCode;
    private List<ICCTag> iccTags;
    private String cardScheme;
    private String pan;
    private String par2;
    private String issueNumber;
    private AuthorisationEntity authorisationEntity;
    private Name cardHolderName;
    private String voiceReferralTelephoneNumber;
    private String acquirerResponseCode;
    /**
     * Starts as None, and only the setter changes it; loadResponse never touches it.
     */
    private DeferredAuthorizationReason deferredAuthorizationReason = DeferredAuthorizationReason.None;
    private String expiryDate;

    AuthResponse() {
        super();
    }


    @Override
    void loadResponse(Response response, Currency currency) {
        super.loadResponse(response, currency);
        authCode = response.getAuthCode();
        iccTags = response.getICCTags();
        cardScheme = response.getCardScheme();
        pan = response.getPAN();
        par2 = response.getPAR();
        issueNumber = response.getIssueNumber();
        authorisationEntity = response.getAuthorisationEntity();
        cardHash = response.getCardHash();
        cardReference = response.getCardReference();
        cardHolderName = response.getCardHolderName();
        acquirerResponseCode = response.getAcquirerResponseCode();
        if(response.getResultCode() == ResultCode.VoiceReferralRequired) {
        	voiceReferralTelephoneNumber = response.getVoiceReferralTelephoneNumber();
        }
        expiryDate = response.getExpiryDate();
    }

    String getAuthCode() {
        return authCode;
    }

    void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    List<ICCTag> getICCTags() {
        return iccTags;
    }

    String getCardScheme() {
        return cardScheme;
    }

    @Override
    String getCardReference() {
        return cardReference;
    }

    @Override
    String getCardHash() {
        return cardHash;
    }

    String getPan() {
        return pan;
    }

    String getPar2() {
        return par2;
    }

    @Override
    boolean isOnlinePinRequired() {
        return onlinePinRequired;
    }

    boolean isPinVerified() {
        return fallbackToContact;
    }

    void setICCTags(List<ICCTag> tags) {
        iccTags = tags;
    }

    String getIssueNumber() {
        return issueNumber;
    }

    AuthorisationEntity getAuthorisationEntity() {
        return authorisationEntity;
    }

    Name getCardHolderName() {
        return cardHolderName;
    }

    String getVoiceReferralTelephoneNumber() {
        return voiceReferralTelephoneNumber;
    }

    /**
     * Returns the value of the first extended property named exactly "receipt-data". It returns
     * null when there are no extended properties or none with that name.
     */
    String getReceiptData() {
        String data = null;

        ArrayList<ExtendedProperty> extendedProperties = super.getExtendedProperties();

        if (extendedProperties != null) {
            for (ExtendedProperty extendedProperty : extendedProperties) {
                if (extendedProperty.getName().equals("receipt-data")) {
                    return extendedProperty.getValue();
                }
            }
        }

        return data;
    }

	String getExpiryDate() {
		return expiryDate;
	}

    String getAcquirerResponseCode() {
        return acquirerResponseCode;
    }

    void setDeferredAuthorizationReason(DeferredAuthorizationReason deferredAuthorizationReason) {
        this.deferredAuthorizationReason = deferredAuthorizationReason;
    }

    DeferredAuthorizationReason getDeferredAuthorizationReason() {
        return deferredAuthorizationReason;
    }

    /**
     * The tag ID match ignores case, so "IssuerScriptData" counts. A null or empty tag list gives
     * false.
     */
    boolean hasIssuerScriptData() {
        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("issuerscriptdata")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The gateway's transaction id, the reference the transaction is known by past the gateway.
     */
    String getAcquirerReference() {
        return getTransactionId();
    }

    /**
     * True when the response carried ICC tags (issuer data) for the card.
     */
    boolean hasIccData() {
        return iccTags != null && iccTags.size() > 0;
    }

    /**
     * First and last name of the card holder as the host returned them, or null without a name.
     */
    String getCardholderName() {
        if (cardHolderName == null) {
            return null;
        }
        // Tracing examples: first "Jane" with no last name gives "Jane"; both names give "Jane
        // Smith"; both null gives null.
        StringBuilder name = new StringBuilder();
        if (cardHolderName.getFirstName() != null) {
            name.append(cardHolderName.getFirstName());
        }
        if (cardHolderName.getLastName() != null) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(cardHolderName.getLastName());
        }
        return name.length() > 0 ? name.toString() : null;
    }
}
