/*
 * Builds CardEase XML requests for sales, account verifications, refunds, offline and deferred
 * authorisations, confirmations, voids, voice referrals, reference queries, cash or cheque
 * payments and gateway registration. It sends them through a Client and turns each Response into
 * an AuthResponse or RequestResponse with mapped error codes and an OnlineResult. Most builders
 * start from a Request stamped by applyMerchantDetails, pass through applyExtendedProperties
 * (which also adds the mpos property), and become text through toRequestXml or finalizeRequestXml.
 * When a communication failure asks for a void, sendXmlRequestTo rewrites the sent XML into a void
 * and stores it in the PropertyStore offline queue, where retryQueuedEntry and sendQueuedEntry
 * later read it back. Static DOM helpers edit already built XML, and a static table maps server
 * error codes to local ones.
 */
package com.tellalix.chipdnamobile;

import android.util.Base64;

import com.tellalix.AmountType;
import com.tellalix.AmountUnit;
import com.tellalix.CardEaseXMLCommunicationException;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.CardEaseXMLResponseException;
import com.tellalix.Client;
import com.tellalix.ErrorCode;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.RecoveryAction;
import com.tellalix.Request;
import com.tellalix.RequestType;
import com.tellalix.Response;
import com.tellalix.ResultCode;
import com.tellalix.ServerURL;
import com.tellalix.VoiceReferralResult;
import com.tellalix.VoidReason;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import timber.log.Timber;

/**
 * Each instance is bound to one ChipDnaMobileProperties, which supplies the merchant credentials,
 * currency, server URL, timeout and feature flags for every instance method. The static helpers
 * work on XML strings alone.
 */
class CardEaseXmlProcessor {
    private static final String TAG = "CardEaseXML";
    /**
     * Stays null when the no-argument constructor is used. Instance methods such as
     * applyMerchantDetails, createRequest and sendXmlRequest read it directly, while the static
     * XML helpers and mapError do not touch it.
     */
    private ChipDnaMobileProperties properties;
    /**
     * Filled once by the static initializer at the end of the class and afterwards only read, by
     * mapError. Keys are server ErrorCode values; values are local codes of several kinds held
     * under the common AbstractChipDnaMobileErrorCode type.
     */
    private static Hashtable<ErrorCode, AbstractChipDnaMobileErrorCode> errorCodeMap = new Hashtable<ErrorCode, AbstractChipDnaMobileErrorCode>();

	/**
	 * Leaves properties null, which suits callers that only need the static XML helpers.
	 */
	CardEaseXmlProcessor() {

	}

	/**
	 * Constructor for CardEaseXmlProcessor
	 * @param properties Used to pass device/transaction level settings
	 */
	CardEaseXmlProcessor(ChipDnaMobileProperties properties) {
		this.properties = properties;
	}

    /**
     * Process a transaction to the CEX server
     *
     * @param payload The payload required to send a transaction to the server and optionally included with the transaction
     * @return An AuthResponse object
     */
	AuthResponse processTransaction(RequestPayload payload) {
		// Only SALE and ACCOUNT_VERIFICATION are matched explicitly. Account verification is sent
		// as PreAuth, and every other transaction type, REFUND included, becomes a Refund request.
		RequestType requestType;
		if (payload.getTransactionType() == TransactionTypeEnum.SALE) {
			requestType = RequestType.Auth;
		} else if (payload.getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
			requestType = RequestType.PreAuth;
		} else {
			requestType = RequestType.Refund;
		}
		// createRequest returns null only when the card track data shows an ATM- or cash-only
		// service code. That case is reported here as a declined AtmCashOnlyCard response without
		// contacting the server.
		Request request = createRequest(requestType, payload.getAmount(), payload.getAmountType(), payload.getTipAmount(), payload.getUserReference(), payload.getTrack2(),
                payload.getCardTrackData(), payload.getAuthCode(), payload.getInterfaceType(), payload.getIccTags(), payload.getExtendedProperties(), payload.isIccFallback(), payload.getEncryptedPANKeyEntryData());

		if (request == null) {
			AuthResponse response = new AuthResponse();
			response.setOnlineResult(OnlineResult.Declined);
			response.addErrorCode(TransactionErrorCode.AtmCashOnlyCard);
			return response;
		}

		// Merchant defined fields are remapped through CardDataUtils before being attached; when
		// absent, nothing is set.
		if (payload.getMerchantDefinedFields() != null) {
			request.setMerchantDefinedFields(CardDataUtils.remapMerchantDefinedFields(payload.getMerchantDefinedFields()));
		}

		// Track 1 is attached only when non-empty, since createRequest has no track 1 parameter.
		if (payload.getTrack1() != null && payload.getTrack1().length() > 0) {
			request.setTrack1(payload.getTrack1());
		}

        // Unlike createRequest, which skips empty encrypted key entry data, this check passes any
        // non-null value, including an empty string.
        if (payload.getEncryptedPANKeyEntryData() != null) {
            request.setEncryptedPANKeyEntryData(payload.getEncryptedPANKeyEntryData());
        }

        if(payload.getBillingInformation() != null) {
            request.setBillingInformation(payload.getBillingInformation());
        }

        if(payload.getPurchaseLevel2Data() != null) {
            request.setPurchaseLevel2Data(payload.getPurchaseLevel2Data());
        }

        // Within this method the omni-sale flag is set only when it is true and the transaction is
        // not a REFUND.
        if(payload.isOmniSale() && (payload.getTransactionType() != TransactionTypeEnum.REFUND)) {
            request.setOmniSale(payload.isOmniSale());
        }

        //Return the response object
		return sendXmlRequest(toRequestXml(request));
	}

    /**
     * Build a request for the CardEase back-end system
     * @param payload The request payload that contains transaction intent and associated fields
     * @return A request tagged with the appropriate request type assuming success
     */
    Request buildRequest(RequestPayload payload) {
        // Builds the same request as processTransaction but returns it unsent, so callers can
        // serialize or encrypt it themselves. An ATM- or cash-only card yields null here instead
        // of a declined response.
        RequestType requestType;
        if (payload.getTransactionType() == TransactionTypeEnum.SALE) {
            requestType = RequestType.Auth;
        } else if (payload.getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            requestType = RequestType.PreAuth;
        } else {
            requestType = RequestType.Refund;
        }
        Request request = createRequest(requestType, payload.getAmount(), payload.getAmountType(), payload.getTipAmount(), payload.getUserReference(), payload.getTrack2(),
                payload.getCardTrackData(), payload.getAuthCode(), payload.getInterfaceType(), payload.getIccTags(), payload.getExtendedProperties(), payload.isIccFallback(), payload.getEncryptedPANKeyEntryData());

        // Null means createRequest rejected the card by its service code; buildEncodedRequest
        // turns this into an exception.
        if (request == null) {
            return null;
        }

        if (payload.getMerchantDefinedFields() != null) {
            request.setMerchantDefinedFields(CardDataUtils.remapMerchantDefinedFields(payload.getMerchantDefinedFields()));
        }

        if (payload.getTrack1() != null && payload.getTrack1().length() > 0) {
            request.setTrack1(payload.getTrack1());
        }

        if (payload.getEncryptedPANKeyEntryData() != null) {
            request.setEncryptedPANKeyEntryData(payload.getEncryptedPANKeyEntryData());
        }

        if(payload.getBillingInformation() != null) {
            request.setBillingInformation(payload.getBillingInformation());
        }

        if(payload.getPurchaseLevel2Data() != null) {
            request.setPurchaseLevel2Data(payload.getPurchaseLevel2Data());
        }

        if(payload.isOmniSale() && (payload.getTransactionType() != TransactionTypeEnum.REFUND)) {
            request.setOmniSale(payload.isOmniSale());
        }

        return request;
    }

    /**
     * Produces a transport string: the request is forced to auto-confirm, serialized and encrypted
     * with the configured certificate, and the UTF-8 bytes of the result are Base64-encoded. An
     * ATM- or cash-only card, a missing certificate or an empty serialization each becomes a
     * CardEaseXMLRequestException with its own message.
     */
    String buildEncodedRequest(RequestPayload payload) throws CertificateException, IOException, CardEaseXMLRequestException {
        Request request = buildRequest(payload);
        if (request == null) {
            throw new CardEaseXMLRequestException("Card restricted to ATM or cash use");
        }
        // Set after buildRequest, so it overrides the value createRequest chose from the request
        // type, such as false for Auth.
        request.setAutoConfirm(true);
        if (properties.getXmlEncryptionCertificate() == null) {
            throw new CardEaseXMLRequestException("No certificate found");
        } else {
            String xml = encryptRequestXml(request, properties.getXmlEncryptionCertificate());
            // encryptRequestXml returns an empty string when serialization throws, so this length
            // test is what detects that failure.
            if (xml != null && xml.length() != 0) {
                return Base64.encodeToString(xml.getBytes("UTF-8"), 2);
            } else {
                throw new CardEaseXMLRequestException("Failed to generate request xml");
            }
        }
    }

    /**
     * Confirm a transaction on the CEX server
     * @param authResponse The AuthResponse object resulting from processing transaction-specific data during a transaction
     * @param iccTags Any ICC tags
     * @param extendedProperties Any extended properties
     * @param track2Data Any track 2 data that was sent in read from card
     * @param isPartialAllowed True if this is a Partial Authorisation
     * @param txnType The TransactionTypeEnum specifying the type of transaction
     * @return A RequestResponse object
     */
	RequestResponse confirmTransaction(AuthResponse authResponse,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            String track2Data,
            boolean isPartialAllowed,
            TransactionTypeEnum txnType) {
		Request request = new Request();
        applyMerchantDetails(request);

        // Partial confirmation needs both the caller's flag and the merchant's partial approvals
        // setting. Otherwise a plain Conf is sent, and for every type but REFUND it is marked as
        // not allowing multiple confirmations.
        if (isPartialAllowed && properties.isPartialApprovalsSupported()) {
			request.setRequestType(RequestType.PartialConfirm);
		} else {
            request.setRequestType(RequestType.Conf);
            if (txnType != TransactionTypeEnum.REFUND) {
                request.setConfirmAllowMultiple(false);
            }
		}

		// The CardEase reference from the earlier authorisation identifies which transaction this
		// confirms.
		request.setCardEaseReference(authResponse.getCardEaseReference());

		if (iccTags != null && iccTags.size() > 0) {
			request.setICCTags(iccTags);
		}

		Request updatedRequest = applyExtendedProperties(request, properties, extendedProperties);
		// Track 2 is sent only when non-empty; null and empty strings are both skipped.
		if (track2Data != null && track2Data.length() > 0) {
			updatedRequest.setTrack2(track2Data);
		}

		//Return the response object
		return sendXmlRequest(toRequestXml(updatedRequest));
	}

    /**
     * Method called during offline transaction
     * @param amount String - amount required for transaction
     * @param amountTypeEnum ChipDnaMobileAmountTypeEnum - type of amount
     * @param tipValue String - any tip
     * @param userReference String - user reference
     * @param interfaceType PinPad.InterfaceType - the interface type of the card used during transaction
     * @param iccTags List of ICCTag - any ICC tags
     * @param extendedProperties List of ExtendedProperty
     * @param iccFallback boolean - true if ICC fallback is used during transaction.
     * @param encryptedPANKeyEntryData - typing entry data
     * @return AuthResponse object
     */
    AuthResponse processOfflineTransaction(String amount,
            ChipDnaMobileAmountTypeEnum amountTypeEnum,
            String tipValue,
            String userReference,
            PinPad.InterfaceType interfaceType,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            boolean iccFallback,
            String encryptedPANKeyEntryData) {

        // No track 2, card track data or auth code is passed, so the ATM/cash check in
        // createRequest is skipped and it cannot return null here. The Offline type gets a local
        // timestamp, and auto-confirm is set unless end-of-day tipping is on.
        Request request = createRequest(RequestType.Offline,
                amount,
                amountTypeEnum,
                tipValue,
                userReference, null, null, null, interfaceType, iccTags, extendedProperties, iccFallback, encryptedPANKeyEntryData);

        return sendXmlRequest(toRequestXml(request));
    }

    /**
     * Void a transaction on the CEX server
     *
     * @param cardEaseRef The CardEase reference for the transaction
     * @param iccTags Any ICC tags
     * @param extendedProperties Any extended properties
     * @param track2Data Any session specific data that is required
     * @return An AuthResponse object
     */
	AuthResponse voidTransaction(String cardEaseRef,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            String track2Data) {
		Request request = new Request();
        applyMerchantDetails(request);

		request.setCardEaseReference(cardEaseRef);
		request.setRequestType(RequestType.Void);
		// Within this method every void carries the TransactionFailure reason; the CardEase
		// reference selects the transaction to reverse.
		request.setVoidReason(VoidReason.TransactionFailure);

		if (iccTags != null && iccTags.size() > 0) {
			request.setICCTags(iccTags);
		}

		Request updatedRequest = applyExtendedProperties(request, properties, extendedProperties);
		if (track2Data != null && track2Data.length() > 0) {
			updatedRequest.setTrack2(track2Data);
		}

		//Return the response object
		return sendXmlRequest(toRequestXml(updatedRequest));
	}

    /**
     * Sends manual refund request to CardEase back-end
     * @param cardEaseReference The CardEase reference of the original transaction
     * @param amount The refund amount in minor units
     * @param userReference The user reference for the refund
     * @param transactionId The transaction id, optional
     * @return An AuthResponse object
     */
    AuthResponse refundTransaction(String cardEaseReference, String amount, String userReference, String transactionId) {

        Request request = new Request();
        applyMerchantDetails(request);

        request.setRequestType(RequestType.Refund);
        // The amount is in minor units, so for example "1050" stands for 10.50 in a currency with
        // two decimal places.
        request.setAmount(amount);
        request.setAmountUnit(AmountUnit.Minor);
        request.setCardEaseReference(cardEaseReference);

        // userReference must not be null, since its length is read directly; an empty one is
        // simply left off the request.
        if (userReference.length() > 0) {
            request.setUserReference(userReference);
        }

        if (transactionId != null) {
            request.setTransactionId(transactionId);
        }

        // Passing null extended properties still adds the mpos property through applyMposProperty.
        Request updatedRequest = applyExtendedProperties(request, properties, null);
        return sendXmlRequest(toRequestXml(updatedRequest));
    }

    /**
     * Send voice referral notification result in acknowledgement of receiving voice referral
     * @param authResponse The original AuthResponse from the transaction that received the voice referral status
     * @param result The VoiceReferralResult
     * @param extendedProperties Extended properties to pass with the request
     * @return The RequestResponse from the server
     */
    RequestResponse submitVoiceReferral(AuthResponse authResponse, VoiceReferralResult result, List<ExtendedProperty> extendedProperties) {
        // Auto-confirm for the notification follows the end-of-day tipping setting, as decided in
        // buildVoiceReferralXml.
        return sendXmlRequest(buildVoiceReferralXml(authResponse, result, extendedProperties));
    }

    /**
     * Checks connectivity with a Test request sent to a fixed endpoint chosen by mode, not to
     * properties.getServerUrl. The Request object is handed to the Client directly rather than
     * serialized here.
     */
    RequestResponse testConnection() {
        Request request = new Request();
        applyMerchantDetails(request);

        request.setRequestType(RequestType.Test);
        Request updatedRequest = applyExtendedProperties(request, properties, null);
        AuthResponse authResponse = new AuthResponse();

        Client client = new Client();
        client.setRequest(updatedRequest);
        try {
            // The test endpoint is the default. Live mode takes precedence, and the dev redirect
            // is consulted only outside live mode.
            String serverUrl = "https://test.gateway.example/generic.cex";
            if (this.properties.isLiveMode()) {
                serverUrl = "https://live.gateway.example/generic.cex";
            } else {
                if (properties.isRedirectToDev()) {
                    serverUrl = "https://dev.gateway.example:44300/generic.cex";
                }
            }
            // This timeout is already in milliseconds, 45 seconds, whereas other senders here
            // convert configured seconds by multiplying by 1000.
            client.addServerURL(serverUrl, 45000);
            client.processRequest();
        }
        catch (CardEaseXMLCommunicationException e) {
            // Each Client exception becomes its own error code; no online result is set on these
            // early returns.
            authResponse.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return authResponse;
        }
        catch (CardEaseXMLRequestException e) {
            authResponse.addErrorCode(TransactionErrorCode.ServerRequestError);
            return authResponse;
        }
        catch (CardEaseXMLResponseException e) {
            authResponse.addErrorCode(TransactionErrorCode.ServerResponseError);
            return authResponse;
        }
        Response response = client.getResponse();
        if (response == null) {
            authResponse.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return authResponse;
        }
        // The response is loaded with no currency, and only ResultCode.TestOK counts as success.
        authResponse.loadResponse(response, null);
        ResultCode resultCode = response.getResultCode();
        if (resultCode == ResultCode.TestOK) {
            authResponse.setOnlineResult(OnlineResult.Approved);
        } else {
            // A non-OK result with an empty error list still gets TestCheckError, so a declined
            // test carries at least one code.
            List<com.tellalix.Error> errors = response.getErrors();
            if(errors.size() > 0) {
                for(com.tellalix.Error error : errors) {
                    authResponse.addErrorCode(mapError(error));
                }
            } else {
                authResponse.addErrorCode(TransactionErrorCode.TestCheckError);
            }
            authResponse.setOnlineResult(OnlineResult.Declined);
        }

        return authResponse;
    }

    /**
     * Sends a queued request to the server url and with the timeout stored in the queue entry.
     *
     * @param offlineQueueEntry a queued entry to be retried with CardEase
     * @return the parsed response from the server within a response container.
     */
    RequestResponse retryQueuedEntry(OfflineQueueEntry offlineQueueEntry) {
        // Reads the queue entry fields the way sendXmlRequestTo wrote them: the user reference
        // holds the request XML, the response code holds the URL and the retry count holds the
        // timeout in seconds. Because it goes through sendXmlRequestTo, a further communication
        // failure with a Void recovery action queues another recovery entry.
        return sendXmlRequestTo(offlineQueueEntry.getUserReference(), offlineQueueEntry.getResponseCode(), offlineQueueEntry.getRetryCount());
    }

    AuthResponse sendXmlRequest(String payload) {
        // Uses the configured server URL and the timeout in seconds; sendXmlRequestTo applies the
        // 30-second floor and maps the result.
        return sendXmlRequestTo(payload, properties.getServerUrl(), properties.getServerTimeout());
    }

    /**
     * Sends XML text to the given URL and folds every outcome into one AuthResponse. It returns
     * early for empty input, each Client exception, a missing response and server-reported errors,
     * and only then examines the result code.
     */
    private AuthResponse sendXmlRequestTo(String payload, String url, int timeout) {

        AuthResponse response = new AuthResponse();
        // An empty payload is what encryptRequestXml returns after a serialization failure, so it
        // is reported as a declined ServerRequestError without any network call.
        if (payload == null || payload.equals("")) {
            Timber.w("Request XML empty");
            response.addErrorCode(TransactionErrorCode.ServerRequestError);
            response.setOnlineResult(OnlineResult.Declined);
            return response;
        }

        Client client = new Client();
        // Timeouts are in seconds with a floor of 30: a configured 20 becomes 30 and is passed on
        // as 30000 ms, while 60 is passed as 60000 ms.
        if (timeout < 30) {
            Timber.w("Invalid timeout: %d seconds. Default to 30.", timeout);
            timeout = 30;
        }

        try {
            // describeRequest parses the payload only to log a few fields; a parse failure there
            // is logged and does not stop the send.
            Timber.i(describeRequest(payload));
            client.addServerURL(url, timeout * 1000);
            client.processRequest(payload);
        } catch (CardEaseXMLCommunicationException exception) {
            Timber.w(exception, "[Operation Reference = %s], [Recovery Action = %s] ", exception.operationReference, String.valueOf(exception.recoveryAction));
            response.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            // The deferred reason is CommunicationFailed when a void is requested or the exception
            // message contains a transport keyword; see resolveDeferredReason.
            response.setDeferredAuthorizationReason(this.resolveDeferredReason(exception, exception.recoveryAction));

            // On a Void recovery action, the sent XML is rewritten into a void that carries the
            // exception's operation reference. It is then queued as a pending RecoveryVoid entry.
            if (exception.recoveryAction == RecoveryAction.Void) {
                RecoveryRequest request = buildRecoveryRequest(exception.operationReference, payload);
                PropertyStore propertyStore = PropertyStore.getInstance();
                OfflineQueueEntry entry = new OfflineQueueEntry();
                // The entry reuses general fields: recovery XML in the user reference, the URL in
                // the response code, the clamped timeout in seconds in the retry count, and the
                // original user reference in the description. retryQueuedEntry and sendQueuedEntry
                // read them back the same way.
                entry.setDateAndTime(DateUtils2.formatUtc(new Date()));
                entry.setUserReference(request.xml);
                entry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                entry.setRequestType(OfflineRequest.OfflineRequestType.RecoveryVoid);
                entry.setResponseCode(url);
                entry.setRetryCount(timeout);
                entry.setDescription(request.userReference);
                Timber.i("RecoveryVoid [Operation Reference = %s], [Original User Reference = %s] ", exception.operationReference, request.userReference);
                try {
                    // A failed insert is only logged; the response below is returned whether or
                    // not the entry was stored.
                    propertyStore.insertOfflineQueueEntry(entry);
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Unable to write RecoveryVoid request");
                }
                // When offline processing is not supported, the result is set to Declined;
                // otherwise this path sets no online result at all.
                if(properties != null && !properties.isOfflineProcessingSupported()) {
                    response.setOnlineResult(OnlineResult.Declined);
                }
            }
            return response;
        } catch (CardEaseXMLRequestException exception) {
            // Request and response exceptions are resolved with RecoveryAction.None. That gives
            // ConnectionFailed unless their message contains a communication keyword.
            Timber.w(exception, "No recovery action [Operation Reference = %s]", exception.operationReference);
            response.addErrorCode(TransactionErrorCode.ServerRequestError);
            response.setDeferredAuthorizationReason(this.resolveDeferredReason(exception, RecoveryAction.None));
            return response;
        } catch (CardEaseXMLResponseException exception) {
            Timber.w(exception, "No recovery action [Operation Reference = %s]", exception.operationReference);
            response.addErrorCode(TransactionErrorCode.ServerResponseError);
            response.setDeferredAuthorizationReason(this.resolveDeferredReason(exception, RecoveryAction.None));
            return response;
        }

        Response cardEaseResponse = client.getResponse();
        // A missing response adds NoResponseFromServer without setting an online result.
        if (cardEaseResponse == null) {
            Timber.w("No response from server");
            response.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return response;
        }

        Timber.i("CEX Response ->[User Reference = %s] [CEX Reference = %s] [Result = %s]", cardEaseResponse.getUserReference(), cardEaseResponse.getCardEaseReference(), String.valueOf(cardEaseResponse.getResultCode()));
        List<com.tellalix.Error> errors = cardEaseResponse.getErrors();
        // A non-empty server error list wins over the result code: each error is mapped, the
        // result is Declined, and the response fields are not loaded.
        if (errors.size() > 0) {
            Timber.i("CEX Response ->[Errors = %s]", cardEaseResponse.getErrors().toString());
            for (com.tellalix.Error error : errors) {
                response.addErrorCode(mapError(error));
            }
            response.setOnlineResult(OnlineResult.Declined);
            return response;
        }

        Currency currency = null;
        // Currency prefers the response's own currency data and falls back to the configured
        // currency. It stays null only when the response has none and properties is null or holds
        // none.
        if (cardEaseResponse.getCurrencyData() != null) {
            currency = new Currency(cardEaseResponse.getCurrencyData().getNumericCode(), cardEaseResponse.getCurrencyData().getSymbol(), cardEaseResponse.getCurrencyData().getCharCode(), cardEaseResponse.getCurrencyData().getExponent());
        } else if (properties != null) {
            currency = properties.getCurrency();
        }
        response.loadResponse(cardEaseResponse, currency);

        ResultCode resultCode = cardEaseResponse.getResultCode();
        // Approved, VoiceReferralRequired and PartialApproval map across directly. A Declined
        // result whose payment provider code PpErrorCode reports as retryable becomes Empty with
        // ProcessingFailed as the deferred reason, and anything else is Declined.
        if (resultCode == ResultCode.Approved) {
            response.setOnlineResult(OnlineResult.Approved);
        } else if (resultCode == ResultCode.VoiceReferralRequired) {
            response.setOnlineResult(OnlineResult.VoiceReferralRequired);
        } else if (resultCode == ResultCode.PartialApproval) {
            response.setOnlineResult(OnlineResult.PartialApproval);
        } else if (resultCode == ResultCode.Declined && PpErrorCode.isRetryable(response.paymentProviderErrorCode)) {
            response.setOnlineResult(OnlineResult.Empty);
            response.setDeferredAuthorizationReason(DeferredAuthorizationReason.ProcessingFailed);
        } else {
            response.setOnlineResult(OnlineResult.Declined);
        }

        return response;
    }

    /**
     * Processes a message from the offline queue. No recovery will be attempted if there is a communication failure.
     *
     * @param offlineQueueEntry a queued entry to be retried with CardEase
     * @return A {@link RequestResponse} object containing transaction data and outcomes
     */
    RequestResponse sendQueuedEntry(OfflineQueueEntry offlineQueueEntry) {
        // Sends a stored entry once, with no request logging, no 30-second floor on the stored
        // timeout, and no recovery queuing. The entry fields carry XML, URL and timeout as written
        // by sendXmlRequestTo, and the timeout is converted from seconds to milliseconds here.
        AuthResponse response = new AuthResponse();

        Client client = new Client();
        try {
            client.addServerURL(offlineQueueEntry.getResponseCode(), offlineQueueEntry.getRetryCount() * 1000);
            client.processRequest(offlineQueueEntry.getUserReference());

        } catch (CardEaseXMLCommunicationException exception) {
            // Exceptions add an error code but set no online result, whereas a missing response
            // below is marked Empty.
            response.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return response;
        } catch (CardEaseXMLRequestException exception) {
            response.addErrorCode(TransactionErrorCode.ServerRequestError);
            return response;
        } catch (CardEaseXMLResponseException exception) {
            response.addErrorCode(TransactionErrorCode.ServerResponseError);
            return response;
        }

        Response cardEaseResponse = client.getResponse();
        if (cardEaseResponse == null) {
            response.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            response.setOnlineResult(OnlineResult.Empty);
            return response;
        }

        // Server errors are not mapped and response fields are not loaded; only Approved versus
        // anything else decides the result.
        if (cardEaseResponse.getResultCode() == ResultCode.Approved) {
            response.setOnlineResult(OnlineResult.Approved);
        } else {
            response.setOnlineResult(OnlineResult.Declined);
        }

        return response;
    }
    /**
     * Registers with the gateway by sending a Query request of sub-type Gw-Register to a
     * registration endpoint, separate from the transaction server URL.
     */
    RequestResponse registerGateway() {
        RequestResponse response = new RequestResponse();
        String registrationUrl = properties.getRegistrationUrl();
        // An explicit registration URL from properties wins. Otherwise live mode is checked before
        // the dev redirect, and the test endpoint is the fallback.
        if (registrationUrl == null) {
            if (properties.isLiveMode()) {
                registrationUrl = "https://live.gateway.example/gw.cex";
            } else if (properties.isRedirectToDev()) {
                registrationUrl = "https://dev.gateway.example:44302/gw.cex?be=uk1-off-dexm-02";
            } else {
                registrationUrl = "https://test.gateway.example/gw.cex";
            }
        }

        Client client = new Client();
        //Create ServerURL, go to end point gw.cex?...

        try {
            // Building the ServerURL can throw a communication exception, which is reported before
            // any request exists; the timeout is 45000 ms.
            ServerURL serverURL = new ServerURL(registrationUrl, 45000);
            client.addServerURL(serverURL);
        } catch (CardEaseXMLCommunicationException e) {
            response.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return response;
        }

        Request request = new Request();
		request.setRequestType(RequestType.Query);
        request.setSubType("Gw-Register");
        // applyExtendedProperties is not called for this request, so no mpos property is added to
        // it.
        applyMerchantDetails(request);

        client.setRequest(request);

        try {
            client.processRequest(request);
        } catch (CardEaseXMLCommunicationException exception) {
            response.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return response;
        } catch (CardEaseXMLRequestException exception) {
            response.addErrorCode(TransactionErrorCode.ServerRequestError);
            return response;
        } catch (CardEaseXMLResponseException exception) {
            response.addErrorCode(TransactionErrorCode.ServerResponseError);
            return response;
        }
        Response cardEaseResponse = client.getResponse();
        if (cardEaseResponse == null) {
            response.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return response;
        }
        response.loadResponse(cardEaseResponse, null);
        // A non-approved result with an empty error list is reported as ServerCommunicationError,
        // so at least one code is present.
        if (cardEaseResponse.getResultCode() == ResultCode.Approved) {
            response.setOnlineResult(OnlineResult.Approved);
        } else {
            List<com.tellalix.Error> errors = cardEaseResponse.getErrors();
            if(errors.size() > 0) {
                for(com.tellalix.Error error : errors) {
                    response.addErrorCode(mapError(error));
                }
            } else {
                response.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            }
            response.setOnlineResult(OnlineResult.Declined);
        }
        return response;
    }

    /**
     * Build a transaction request from the given amount and card data
     *
     * @param requestType The request type
     * @param amount The amount in minor currency units
     * @param amountTypeEnum The type of amount
     * @param tipValue Any tip
     * @param userReference The user reference
     * @param track2Data Any track 2 data to send
     * @param cardTrackData Track data used to check the card's service code
     * @param authCode Any auth code
     * @param interfaceType The interface type of the card
     * @param iccTags Any ICC tags
     * @param extendedProperties Any extended properties
     * @param iccFallback True if ICC fallback was used
     * @param encryptedPANKeyEntryData Any encrypted key entry data
     * @return The request, or null if the card is restricted to ATM or cash use
     */
    Request createRequest(RequestType requestType,
            String amount,
            ChipDnaMobileAmountTypeEnum amountTypeEnum,
            String tipValue,
            String userReference,
            String track2Data,
            String cardTrackData,
            String authCode,
            PinPad.InterfaceType interfaceType,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            boolean iccFallback,
            String encryptedPANKeyEntryData) {
        Request request = new Request();
        applyMerchantDetails(request);

        // The track data is read in track 2 layout: the four expiry digits and the three-digit
        // service code follow the '=' separator, so the index of '=' plus 7 is the last
        // service-code digit. For example, with '=' at index 16 the digit at index 23 is read, and
        // a 3 or a 4 there rejects the card. Without '=' or with data too short to reach that
        // index, no check happens.
        if (cardTrackData != null && cardTrackData.length() > 0) {
            // Cards restricted to ATM or cash use are rejected
            int serviceCodeIndex = cardTrackData.indexOf("=");
            if (serviceCodeIndex > -1) {
                serviceCodeIndex += 7;
                if (serviceCodeIndex < cardTrackData.length() && (cardTrackData.charAt(serviceCodeIndex) == '3' || cardTrackData.charAt(serviceCodeIndex) == '4')) {
                    AuthResponse response = new AuthResponse();
                    response.setOnlineResult(OnlineResult.Declined);
                    response.addErrorCode(TransactionErrorCode.AtmCashOnlyCard);
                    // Returning null is the only signal of this rejection; callers turn it into a
                    // declined response, a null result or an exception.
                    return null;
                }
            }
        }

        request.setRequestType(requestType);
        // Auth is sent with auto-confirm off and Refund with it on. Types without a case, such as
        // PreAuth, set no auto-confirm value here.
        switch (requestType) {
            case Auth:
                request.setAutoConfirm(false);
                break;
            case Refund:
                request.setAutoConfirm(true);
                break;
            case Offline:
            case DeferredAuth:
                // Offline and deferred requests carry the current device time in yyyyMMddHHmmss
                // form. With end-of-day tipping on they are sent with auto-confirm off, otherwise
                // on.
                request.setOfflineDateTimeFormat("yyyyMMddHHmmss");
                request.setOfflineDateTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
                if (ChipDnaMobileLocalProperties.INSTANCE.isEndOfDayTipping()) {
                    request.setAutoConfirm(false);
                    break;
                }
                request.setAutoConfirm(true);
                break;
            default:
                break;
        }

        // Amounts are always in minor units. toAmountType treats any value it does not list as
        // Actual.
        request.setAmount(amount);
        request.setAmountType(toAmountType(amountTypeEnum));
        request.setAmountUnit(AmountUnit.Minor);
        request.setICCFallback(iccFallback);

        // A tip is sent whenever it is non-null, even if empty, unlike the other optional strings
        // below, which must be non-empty.
        if (tipValue != null) {
            request.setAmountTip(tipValue);
        }

        if (authCode != null && authCode.length() > 0) {
            request.setAuthCode(authCode);
        }

        // Contactless reads are flagged and typed: EMV for ContactlessEMV and MSD for
        // ContactlessMag. Other interface types leave both unset.
        if (interfaceType == PinPad.InterfaceType.ContactlessEMV || interfaceType == PinPad.InterfaceType.ContactlessMag) {
            request.setContactless(true);
            if (interfaceType == PinPad.InterfaceType.ContactlessEMV) {
                request.setICCType("EMV");
            } else if (interfaceType == PinPad.InterfaceType.ContactlessMag) {
                request.setICCType("MSD");
            }
        }

        // The configured currency supplies the numeric currency code; without one, no currency
        // code is set here.
        if (properties.getCurrency() != null) {
            request.setCurrencyCode(properties.getCurrency().getNumericCode());
        }

        if (userReference != null && userReference.length() > 0) {
            request.setUserReference(userReference);
        }

        if (iccTags != null && iccTags.size() > 0) {
            request.setICCTags(iccTags);
        }

        if (encryptedPANKeyEntryData != null && encryptedPANKeyEntryData.length() > 0) {
            request.setEncryptedPANKeyEntryData(encryptedPANKeyEntryData);
        }

        // Extended properties and the mpos flag go on last, with track 2 after them when
        // non-empty.
        Request updatedRequest = applyExtendedProperties(request, properties, extendedProperties);
        if (track2Data != null && track2Data.length() > 0) {
            updatedRequest.setTrack2(track2Data);
        }
        return updatedRequest;
    }

    /**
     * Serializes a createRequest result and turns the ATM/cash-only null into a
     * TransactionException. finalizeRequestXml then reapplies merchant details, ICC tags, extended
     * properties and track 2 that createRequest already set; on that second pass applyMposProperty
     * finds the existing mpos entry and adds nothing.
     */
    String buildRequestXml(RequestType requestType,
            String amount,
            ChipDnaMobileAmountTypeEnum amountTypeEnum,
            String tipValue,
            String userReference,
            String track2Data,
            String cardTrackData,
            String authCode,
            boolean iccFallback,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            PinPad.InterfaceType interfaceType,
            String encryptedPANKeyEntryData) throws CardEaseXMLRequestException, TransactionException {
        Request request = createRequest(requestType, amount, amountTypeEnum, tipValue, userReference, track2Data,
                cardTrackData, authCode, interfaceType, iccTags, extendedProperties, iccFallback, encryptedPANKeyEntryData);
        if (request == null) {
            throw new TransactionException(TransactionErrorCode.AtmCashOnlyCard);
        }
        return finalizeRequestXml(request,
                iccTags, extendedProperties, track2Data);
    }

    /**
     * Build the request xml for a transaction with the given currency and transaction date
     *
     * @return The request XML
     * @throws CardEaseXMLRequestException Thrown if building the request XML fails
     */
    public String buildStoredTransactionXml(RequestType requestType,
            String amount,
            ChipDnaMobileAmountTypeEnum amountTypeEnum,
            String tipValue,
            String userReference,
            String track2Data,
            String authCode,
            PinPad.InterfaceType interfaceType,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            boolean iccFallback,
            boolean autoConfirm,
            PurchaseLevel2Data purchaseLevel2Data,
            Currency currency,
            Date transactionDate,
            String encryptedPANKeyEntryData) throws CardEaseXMLRequestException {
        // Card track data is passed as null, so the ATM/cash check cannot reject and createRequest
        // does not return null here. The given currency, auto-confirm flag and level 2 data then
        // override what createRequest derived from properties and the request type.
        Request request = createRequest(requestType, amount, amountTypeEnum, tipValue, userReference, track2Data, null,
                authCode, interfaceType, iccTags, extendedProperties, iccFallback, encryptedPANKeyEntryData);
        request.setCurrencyCode(currency.getNumericCode());
        request.setAutoConfirm(autoConfirm);
        request.setPurchaseLevel2Data(purchaseLevel2Data);
        // Locale.US keeps the digits ASCII, as in createRequest.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The stored transaction date replaces the current-time stamp that createRequest gives
        // Offline and DeferredAuth, and it is set for every other request type as well.
        request.setOfflineDateTimeFormat("yyyyMMddHHmmss");
        request.setOfflineDateTime(format.format(transactionDate));
        // With null lists, finalizeRequestXml only restamps merchant details and checks the mpos
        // property; ICC tags and extended properties were already set by createRequest.
        return finalizeRequestXml(request, null, null, null);
    }

    String buildConfirmationXml(String cardEaseReference,
            String transactionId,
            String amount,
            String tipAmount,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            String track2Data,
            boolean isPartialAllowed,
            TransactionTypeEnum txnType) throws CardEaseXMLRequestException {
        Request request = new Request();
        // The same partial-confirm rule as confirmTransaction, applied to XML that is returned
        // rather than sent; merchant details are added in finalizeRequestXml.
        if (isPartialAllowed && properties.isPartialApprovalsSupported()) {
            request.setRequestType(RequestType.PartialConfirm);
        } else {
            request.setRequestType(RequestType.Conf);
            if (txnType != TransactionTypeEnum.REFUND) {
                request.setConfirmAllowMultiple(false);
            }
        }

        request.setCardEaseReference(cardEaseReference);
        // An empty transaction id is treated like a missing one.
        if (transactionId != null && transactionId.length() != 0) {
            request.setTransactionId(transactionId);
        }
        // Amount and tip are set without null checks, unlike createRequest, which skips a null
        // tip.
        request.setAmount(amount);
        request.setAmountTip(tipAmount);
        return finalizeRequestXml(request, iccTags, extendedProperties, track2Data);
    }

    String buildVoidXml(String cardEaseReference,
            String transactionId,
            List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties,
            String track2Data) throws CardEaseXMLRequestException {
        // Builds void XML without sending it, using the same TransactionFailure reason as
        // voidTransaction; merchant details come from finalizeRequestXml.
        Request request = new Request();
        request.setRequestType(RequestType.Void);
        request.setVoidReason(VoidReason.TransactionFailure);
        request.setCardEaseReference(cardEaseReference);
        if (transactionId != null && transactionId.length() != 0) {
            request.setTransactionId(transactionId);
        }
        return finalizeRequestXml(request, iccTags, extendedProperties, track2Data);
    }

    /**
     * Builds a Query of sub-type reference that looks a transaction up by user reference. The
     * original date and time travels as the originaltransactiondt extended property. When dateTime
     * is null, applyExtendedProperties is skipped, so that request gets no mpos property either.
     */
    private Request buildReferenceQuery(String userReference, String dateTime) {
        Request request = new Request();
        applyMerchantDetails(request);

        request.setRequestType(RequestType.Query);
        request.setSubType("reference");
        request.setUserReference(userReference);
        if (dateTime != null) {
            ExtendedProperty property = new ExtendedProperty("originaltransactiondt", dateTime);
            List<ExtendedProperty> extendedProperties = new ArrayList<>();
            extendedProperties.add(property);
            request = applyExtendedProperties(request, properties, extendedProperties);
        }
        return request;
    }

    String getReferenceQueryXml(String userReference, String dateTime) throws CardEaseXMLRequestException {
        Request request = buildReferenceQuery(userReference, dateTime);
        Client client = new Client();
        client.setRequest(request);
        // Uses getRequestAsString with no certificate set, the same plain serialization
        // finalizeRequestXml uses; failures propagate as CardEaseXMLRequestException.
        return client.getRequestAsString();
    }

    /**
     * Queries the result of the main transaction on the POS engine using the user reference
     * @param posUserReference The POS user reference for the transaction
     * @param dateTime The original transaction date and time, optional
     * @return Returns the CardEase reference of the transaction if it was approved
     */
	String queryTransactionResult(String posUserReference, String dateTime) throws CardEaseXMLRequestException {
        // A failed query, a server error or a non-approved result all yield null, so a null return
        // does not tell a declined original apart from a failed lookup.
        RequestResponse requestResponse = processRawRequest(getReferenceQueryXml(posUserReference, dateTime));
        boolean originalResult = (requestResponse.getOnlineResult() == OnlineResult.Approved);
        if(originalResult) {
            return requestResponse.getCardEaseReference();
        }
        return null;
	}

    /**
     * Forwards the given xml to the server without changes.
     *
     * @param xml the full xml to be forwarded
     * @return contains all cex response parameters. Will contain an error and a declined result upon failure.
     */
    RequestResponse processRawRequest(String xml) {
        //Create a response object
        RequestResponse response = new RequestResponse();

        // Unlike sendXmlRequestTo, this path neither logs the request nor queues a recovery void,
        // but it shares the same 30-second floor on the timeout.
        if (xml == null || xml.equals("")) {
            response.addErrorCode(TransactionErrorCode.ServerRequestError);
            response.setOnlineResult(OnlineResult.Declined);
            return response;
        }

        Client client = new Client();

        String serverURL = properties.getServerUrl();
        int timeout = properties.getServerTimeout();
        if (timeout < 30) {
            Timber.w("Invalid timeout: %d seconds. Default to 30.", timeout);
            timeout = 30;
        }
        // Converts seconds to the milliseconds addServerURL takes, so a configured 45 becomes
        // 45000.
        timeout = timeout * 1000;
        try {
            client.addServerURL(serverURL, timeout);
            client.processRequest(xml);
        }
        catch (CardEaseXMLCommunicationException e) {
            // Client exceptions map to error codes with no online result set.
            response.addErrorCode(TransactionErrorCode.ServerCommunicationError);
            return response;
        }
        catch (CardEaseXMLRequestException e) {
            response.addErrorCode(TransactionErrorCode.ServerRequestError);
            return response;
        }
        catch (CardEaseXMLResponseException e) {
            response.addErrorCode(TransactionErrorCode.ServerResponseError);
            return response;
        }

        Response cardEaseResponse = client.getResponse();
        if (cardEaseResponse == null) {
            response.addErrorCode(TransactionErrorCode.NoResponseFromServer);
            return response;
        }

        List<com.tellalix.Error> errors = cardEaseResponse.getErrors();
        // Errors take precedence, as in sendXmlRequestTo. Without errors the response is loaded
        // with no currency; Approved and Empty pass through, and every other result is Declined.
        if(errors.size() > 0) {
            for(com.tellalix.Error error : errors) {
                response.addErrorCode(mapError(error));
            }
            response.setOnlineResult(OnlineResult.Declined);
        } else {
            response.loadResponse(cardEaseResponse, null);
            ResultCode resultCode = cardEaseResponse.getResultCode();
            if (resultCode == ResultCode.Approved) {
                response.setOnlineResult(OnlineResult.Approved);
            } else if (resultCode == ResultCode.Empty) {
                response.setOnlineResult(OnlineResult.Empty);
            } else {
                response.setOnlineResult(OnlineResult.Declined);
            }
        }
        return response;
    }

    /**
     * Build the CEX referral request xml using a given AuthResponse and VoiceReferralResult
     * @param authResponse The AuthResponse from the earlier transaction that received a VoiceReferral result
     * @param result The VoiceReferralResult
     * @param extendedProperties Extended properties to be passed with the request
     * @return The CEX request xml
     */
    String buildVoiceReferralXml(AuthResponse authResponse, VoiceReferralResult result, List<ExtendedProperty> extendedProperties) {
        // Auto-confirm is the opposite of end-of-day tipping, so with tipping on the notification
        // is left unconfirmed. A null user reference is passed, so none is taken from the
        // AuthResponse.
        return buildVoiceReferralFieldsXml(null,
                authResponse.getCardEaseReference(),
                authResponse.getAuthCode(),
                result,
                extendedProperties,
                !ChipDnaMobileLocalProperties.INSTANCE.isEndOfDayTipping());
    }

    /**
     * Build the CEX referral request xml using given fields
     * @param reference The transaction user reference. Optional - use null to skip.
     * @param cardEaseReference The transaction CEX reference
     * @param authCode The transaction auth code from the voice referral ACK response
     * @param result The VoiceReferralResult
     * @param extendedProperties Extended properties to be passed with the request
     * @return The CEX request xml
     */
    String buildVoiceReferralFieldsXml(
            String reference,
            String cardEaseReference,
            String authCode,
            VoiceReferralResult result,
            List<ExtendedProperty> extendedProperties,
            boolean autoConfirm) {
        Request request = new Request();
        applyMerchantDetails(request);

        request.setRequestType(RequestType.VoiceReferralNotification);
        request.setVoiceReferralResult(result);
        request.setAuthCode(authCode);
        request.setCardEaseReference(cardEaseReference);
        // Unlike most builders here, the user reference is set even when null.
        request.setUserReference(reference);
        request.setAutoConfirm(autoConfirm);

        Request updatedRequest = applyExtendedProperties(request, properties, extendedProperties);
        // toRequestXml yields an empty string when serialization fails, which sendXmlRequest then
        // reports as ServerRequestError.
        return toRequestXml(updatedRequest);
    }

    /**
     * Builds a Cash Or Cheque auth or refund request XML
     *
     * @param amount The amount in minor currency units
     * @param txnReference The user reference for the transaction
     * @param processType The ProcessTypeEnum that specifies whether the request is Cash or Cheque
     * @param txnType The TransactionTypeEnum that specifies whether to build a Sale or Refund request
     * @return The request XML
     * @throws CardEaseXMLRequestException Thrown if building the request XML fails at the internal conversion stage
     */
    String buildCashOrChequeXml(String amount, String txnReference, ProcessTypeEnum processType, TransactionTypeEnum txnType) throws CardEaseXMLRequestException {
        // Prepare transaction request:
        Request request = new Request();
        applyMerchantDetails(request);

        // Only REFUND gives a Refund; every other transaction type is sent as Auth.
        if (txnType == TransactionTypeEnum.REFUND) {
            request.setRequestType(RequestType.Refund);
        } else {
            request.setRequestType(RequestType.Auth);
        }

        // A process type other than CASH or CHEQUE leaves the sub-type unset.
        if (processType == ProcessTypeEnum.CASH) {
            request.setSubType("Cash");
        } else if (processType == ProcessTypeEnum.CHEQUE) {
            request.setSubType("Cheque");
        }

        request.setICCFallback(false);
        request.setAutoConfirm(true);
        request.setAmount(amount);
        request.setAmountUnit(AmountUnit.Minor);
        // properties must hold a currency here, because its numeric code is read without a null
        // check.
        request.setCurrencyCode(properties.getCurrency().getNumericCode());
        request.setUserReference(txnReference);

        return finalizeRequestXml(request, null, null, null);
    }

    /**
     * Finalize a request by applying merchant details, extended properties, ICC tags and track data if necessary
     *
     * @param request The prepared request
     * @param iccTags Any ICC tags
     * @param extendedProperties Any extended properties
     * @param track2Data Any track 2 data
     * @return The final request XML ready to send to the server
     */
    private String finalizeRequestXml(Request request, List<ICCTag> iccTags,
            List<ExtendedProperty> extendedProperties, String track2Data) throws CardEaseXMLRequestException {
        // Merchant details are stamped here for every caller, including builders that already
        // applied them; the same properties give the same values again.
        applyMerchantDetails(request);

        if (iccTags != null && iccTags.size() > 0) {
            request.setICCTags(iccTags);
        }

        Request updatedRequest = applyExtendedProperties(request, properties, extendedProperties);
        if (track2Data != null && track2Data.length() > 0) {
            updatedRequest.setTrack2(track2Data);
        }

        // Serializes through Client.getRequestAsString, whose CardEaseXMLRequestException
        // propagates to the caller, unlike encryptRequestXml, which returns an empty string
        // instead.
        Client client = new Client();
        client.setRequest(updatedRequest);
        // Return the xml:
        return client.getRequestAsString();
    }

	/**
	 * Looks up the server error code in errorCodeMap. An unmapped code yields
	 * TransactionErrorCode.Empty with no description, while a mapped code gets the server message
	 * set as its description before it is returned.
	 */
	static AbstractChipDnaMobileErrorCode mapError(com.tellalix.Error error) {
		// Map the CEX error code to a ChipDnaMobile error code
		AbstractChipDnaMobileErrorCode errorCode = errorCodeMap.get(error.getCode());
		if(errorCode == null) {
			return TransactionErrorCode.Empty;
		}
		errorCode.setErrorDescription(error.getMessage());
		return errorCode;
	}

    /**
     * Stamps identity fields: software name and version, terminal id and transaction key on every
     * request; API key, application id and POS GUID only when an API key is configured; and a
     * machine reference only when the pinpad name is non-empty. getPinpadNameValue must not return
     * null, since its length is read directly.
     */
    private void applyMerchantDetails(Request request) {
        request.setSoftwareName(ChipDnaMobileProperties.getApplicationName());
        request.setSoftwareVersion(ChipDnaMobileProperties.getVersion());
        request.setTerminalID(properties.getCardEaseTerminalId());
        request.setTransactionKey(properties.getTransactionKey());

        if (properties.getApiKey() != null && properties.getApiKey().length() > 0) {
            request.setApiKey(properties.getApiKey());
            request.setApplicationId(properties.getApplicationIdentifier());
            request.setPosGuid(properties.getPosGuid());
        }
        if (properties.getPinpadNameValue().length() > 0) {
            request.setMachineReference(properties.getPinpadNameValue());
        }
        request.setPointOfInteraction(properties.getPoiInformation());
    }

    /**
     * Serializes a request, encrypted when the Client reports XML encryption available after the
     * certificate is set, and plain otherwise. A CardEaseXMLRequestException is caught and leaves
     * the initial empty string, which sendXmlRequestTo and processRawRequest report as
     * ServerRequestError.
     */
    String encryptRequestXml(Request request, X509Certificate key) {
        Client client = new Client();
        client.setRequest(request);
        client.setXmlEncryptionCertificate(key);
        String payload = "";
        try {
            if (client.isXmlEncryptionAvailable()) {
                payload = client.saveEncryptedRequestAsString();
            } else {
                payload = client.getRequestAsString();
            }
        } catch (CardEaseXMLRequestException e) {

        }
        return payload;
    }

    String toRequestXml(Request request){
        // Passes a null certificate, so Client.isXmlEncryptionAvailable decides whether encrypted
        // or plain text comes back; any failure gives an empty string.
        return encryptRequestXml(request, (X509Certificate) null);
    }

	/**
	 * Maps the three local amount types one to one; anything else reaching the end of the switch
	 * becomes Actual.
	 */
	private AmountType toAmountType(ChipDnaMobileAmountTypeEnum value) {
		switch(value) {
			case Unknown: {
				return AmountType.Unknown;
			}
			case Actual: {
				return AmountType.Actual;
			}
			case Estimate: {
				return AmountType.Estimate;
			}
		}
		// If we can't be sure, send as an actual amount
		return AmountType.Actual;
	}

	/**
	 * Sets the given list as the request's extended properties only when it is non-empty, then
	 * ensures the mpos entry. The same object that was passed in is returned, so callers may use
	 * either reference.
	 */
	private static Request applyExtendedProperties(Request req, ChipDnaMobileProperties properties, List<ExtendedProperty> extProps) {
		if (extProps != null && extProps.size() > 0) {
			req.setExtendedProperties(extProps);
		}

		return applyMposProperty(req, properties);
	}

	/**
	 * Adds mpos=true or mpos=false unless an mpos entry already exists in any letter case, and for
	 * a mobile POS also adds mpos-cardreader-type=separate. For example, a request already
	 * carrying MPOS=false gains nothing, even when the properties say mobile POS. This check keeps
	 * repeated calls, such as createRequest followed by finalizeRequestXml, from adding a second
	 * entry.
	 */
	private static Request applyMposProperty(Request req, ChipDnaMobileProperties properties) {
		// A null request or null properties returns the input unchanged, without the mpos entry.
		if (req == null || properties == null) {
			return req;
		}

		boolean posPropFound = false;
		for (ExtendedProperty ep: req.getExtendedProperties()) {
			if (ep != null && ep.getName().equalsIgnoreCase("mpos")) {
				posPropFound = true;
				break;
			}
		}
		if (!posPropFound) {
			req.addExtendedProperty(new ExtendedProperty("mpos", properties.isMobilePos() ? "true" : "false"));
			if (properties.isMobilePos()) {
				req.addExtendedProperty(new ExtendedProperty("mpos-cardreader-type", "separate"));
			}
		}
		return req;
	}

    /**
     * Three outcomes: CommunicationFailed when the action is Void or the message holds a keyword,
     * ConnectionFailed for RecoveryAction.None otherwise, and None for any other action. For
     * example, None with the message "Invalid field" gives ConnectionFailed, while None with
     * "request timed out" gives CommunicationFailed.
     */
    private DeferredAuthorizationReason resolveDeferredReason(Exception e, RecoveryAction action) {
        if (action == RecoveryAction.Void || isCommunicationError(e.getMessage())) {
            return DeferredAuthorizationReason.CommunicationFailed;
        }
        return action == RecoveryAction.None ? DeferredAuthorizationReason.ConnectionFailed : DeferredAuthorizationReason.None;
    }

    /**
     * Matching is a case-sensitive substring search, so "Timeout" does not match "timeout" but
     * "HTTP 500" matches "HTTP"; null or empty messages return false.
     */
    private boolean isCommunicationError(String message) {
        if (message != null && message.length() != 0) {
            String[] keywords = new String[]{"timeout", "HTTP", "response", "request"};

            for (String keyword : keywords) {
                if (message.contains(keyword)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Rewrites sent request XML into a void. The first CardEaseReference element gets the server
     * operation reference, or a new one is appended under the first TransactionDetails; the first
     * Reference element's text is kept as the user reference; and the first MessageType becomes
     * Void. Any exception leaves xml null, while a user reference read before the failure is kept.
     */
    RecoveryRequest buildRecoveryRequest(String cexReference, String xml) {
        RecoveryRequest recoveryRequest = new RecoveryRequest();
        String updatedRequestXml = null;
        try {
            Document doc = parseXml(xml);

            // Set the CardEase reference
            NodeList originalList = doc.getElementsByTagName("TransactionDetails");
            // Only the first TransactionDetails element is used, and only when a missing child has
            // to be appended; if it is absent in that case, the resulting exception ends in the
            // catch below.
            Node transactionDetails = originalList.item(0);
            NodeList originalMessageType = doc.getElementsByTagName("CardEaseReference");
            if (originalMessageType != null && originalMessageType.getLength() > 0) {
                Node node = originalMessageType.item(0);
                node.setTextContent(cexReference);
            } else {
                Element messageTypeNode = doc.createElement("CardEaseReference");
                messageTypeNode.appendChild(doc.createTextNode(cexReference));
                transactionDetails.appendChild(messageTypeNode);
            }

            // Retrieve user reference
            NodeList userRefs = doc.getElementsByTagName("Reference");
            if(userRefs != null && userRefs.getLength() > 0) {
                Node userRefNode = userRefs.item(0);
                recoveryRequest.userReference = userRefNode.getTextContent();
            }

            // Set type to void
            NodeList messageTypeNodes = doc.getElementsByTagName("MessageType");
            if(messageTypeNodes != null && messageTypeNodes.getLength() > 0) {
                Node messageTypeNode = messageTypeNodes.item(0);
                messageTypeNode.setTextContent("Void");
            } else {
                Element messageTypeNode = doc.createElement("MessageType");
                messageTypeNode.appendChild(doc.createTextNode("Void"));
                transactionDetails.appendChild(messageTypeNode);
            }
            // Build the output
            updatedRequestXml = serializeDocument(doc);
        }
        catch (Exception e) {
            e.printStackTrace();
            Timber.w("FALSE to generate recovery request");
        }

        recoveryRequest.xml = updatedRequestXml;
        return recoveryRequest;
    }

    /**
     * Writes the whole document into a string with a default Transformer; a TransformerException
     * propagates to each caller's catch block.
     */
    private static String serializeDocument(Document doc) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.getBuffer().toString();
    }

    /**
     * Parses through toXmlStream so the bytes match the declared encoding. The doctype ban is
     * attempted, and a parser that rejects the feature is used without it.
     */
    private static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        ByteArrayInputStream stream = toXmlStream(xml);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Document type declarations are never expected in request xml
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Not every parser supports this feature
        }
        DocumentBuilder docB = dbf.newDocumentBuilder();
        return docB.parse(stream);
    }

    /**
     * Bytes are produced in the encoding named by the XML declaration, so the parser decodes what
     * the declaration claims. lookingAt() needs only the start of the string to fit, so any
     * document that starts with the declaration qualifies. Without a declaration, the platform
     * default charset is used.
     */
    private static ByteArrayInputStream toXmlStream(String xml) throws UnsupportedEncodingException {
        // The encoding value is captured lazily up to its closing quote, and the version must be
        // exactly 1.0 in double quotes. For example, <?xml version="1.0" encoding="UTF-8"?> gives
        // UTF-8; an unknown encoding name makes getBytes throw UnsupportedEncodingException.
        String pattern = "<[?]xml version=\"1.0\" encoding=\"(.*?)\".*[?]>";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL);

        ByteArrayInputStream xmlStream;
        Matcher m = r.matcher(xml);
        if (m.lookingAt()) {
            String encoding = m.group(1);
            xmlStream = new ByteArrayInputStream(xml.getBytes(encoding));
        } else {
            xmlStream = new ByteArrayInputStream(xml.getBytes());
        }
        return xmlStream;
    }

    /**
     * Replaces the text of the first Amount element, or appends a new Amount under the first
     * TransactionDetails when none exists. Attributes such as tip on an existing Amount are kept,
     * since only text content changes. Any failure becomes a TransactionException with
     * ServerRequestError.
     */
    static String updateAmount(String xml, String newAmount) throws TransactionException {
        try {
            Document doc = parseXml(xml);

            NodeList originalList = doc.getElementsByTagName("TransactionDetails");
            Node transactionDetails = originalList.item(0);
            NodeList originalMessageType = doc.getElementsByTagName("Amount");
            if(originalMessageType != null && originalMessageType.getLength() > 0) {
                Node node = originalMessageType.item(0);
                node.setTextContent(newAmount);
            } else {
                Element messageTypeNode = doc.createElement("Amount");
                messageTypeNode.appendChild(doc.createTextNode(newAmount));
                transactionDetails.appendChild(messageTypeNode);
            }

            return serializeDocument(doc);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Sets the tip attribute on the first Amount element, replacing any earlier value, and leaves
     * the amount text untouched. A missing Amount element throws inside the try and is rethrown by
     * the catch as a new TransactionException with the same code, so callers see
     * ServerRequestError either way.
     */
    static String updateTip(String xml, String newTip) throws TransactionException {
        try {
            Document doc = parseXml(xml);

            NodeList originalList = doc.getElementsByTagName("TransactionDetails");
            Node transactionDetails = originalList.item(0);
            NodeList originalAmount = doc.getElementsByTagName("Amount");
            if(originalAmount != null && originalAmount.getLength() > 0) {
                Element node = (Element) originalAmount.item(0);
                if(node.hasAttribute("tip")) {
                    node.removeAttribute("tip");
                }
                node.setAttribute("tip", newTip);
            } else {
                Timber.w("Cannot update tip. Amount tag not found");
                throw new TransactionException(TransactionErrorCode.ServerRequestError);
            }

            return serializeDocument(doc);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Writes type.toString() into the first MessageType and drops its autoconfirm attribute, or
     * appends a new MessageType under the first TransactionDetails when none exists. Any other
     * failure becomes a TransactionException with ServerRequestError.
     */
    static String updateMessageType(String xml, RequestType type) throws TransactionException {
        try {
            Document doc = parseXml(xml);

            NodeList originalList = doc.getElementsByTagName("TransactionDetails");
            Node transactionDetails = originalList.item(0);
            NodeList originalMessageType = doc.getElementsByTagName("MessageType");
            if(originalMessageType != null && originalMessageType.getLength() > 0) {
                Node node = originalMessageType.item(0);
                node.setTextContent(type.toString());
                try {
                    // removeNamedItem throws DOMException when the attribute is absent; that is
                    // logged and ignored, so the message type change still goes through.
                    node
                        .getAttributes()
                        .removeNamedItem("autoconfirm");
                } catch (DOMException e) {
                    Timber.w("Failed to remove autoconfirm flag");
                    e.printStackTrace();
                }
            } else {
                Element messageTypeNode = doc.createElement("MessageType");
                messageTypeNode.appendChild(doc.createTextNode(type.toString()));
                transactionDetails.appendChild(messageTypeNode);
            }

            return serializeDocument(doc);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Follows the same pattern as updateAmount for the first CardEaseReference element, the same
     * edit buildRecoveryRequest makes.
     */
    static String updateCardEaseReference(String xml, String cardEaseReference) throws TransactionException {
        try {
            Document doc = parseXml(xml);

            NodeList originalList = doc.getElementsByTagName("TransactionDetails");
            Node transactionDetails = originalList.item(0);
            NodeList originalMessageType = doc.getElementsByTagName("CardEaseReference");
            if(originalMessageType != null && originalMessageType.getLength() > 0) {
                Node node = originalMessageType.item(0);
                node.setTextContent(cardEaseReference);
            } else {
                Element messageTypeNode = doc.createElement("CardEaseReference");
                messageTypeNode.appendChild(doc.createTextNode(cardEaseReference));
                transactionDetails.appendChild(messageTypeNode);
            }

            return serializeDocument(doc);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException(TransactionErrorCode.ServerRequestError);
        }
    }

    /**
     * Builds a log line from only the first Reference, MessageType and CardEaseReference elements,
     * skipping any that are missing. A parse failure is logged and returns just the prefix.
     */
    static String describeRequest(String payload) {
        StringBuilder log = new StringBuilder();
        log.append("Request log string -> ");
        try {
            Document doc = parseXml(payload);

            NodeList userRefs = doc.getElementsByTagName("Reference");
            if(userRefs != null && userRefs.getLength() > 0) {
                Node userRefNode = userRefs.item(0);
                // For a payload with Reference ABC and MessageType Auth but no CardEaseReference,
                // the result is "Request log string -> [UserReference = ABC], [MessageType =
                // Auth]".
                log.append(String.format("[UserReference = %s]", userRefNode.getTextContent()));
            }

            NodeList messageTypeNodes = doc.getElementsByTagName("MessageType");
            if(messageTypeNodes != null && messageTypeNodes.getLength() > 0) {
                Node messageTypeNode = messageTypeNodes.item(0);
                log.append(String.format(", [MessageType = %s]", messageTypeNode.getTextContent()));
            }

            NodeList originalMessageType = doc.getElementsByTagName("CardEaseReference");
            if (originalMessageType != null && originalMessageType.getLength() > 0) {
                Node node = originalMessageType.item(0);
                log.append(String.format(", [CEX Ref = %s]", node.getTextContent()));
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to get loggable data from request XML");
        }
        return log.toString();
    }

	static {
		// Server codes without an entry here fall back to TransactionErrorCode.Empty in mapError.
		// General, configuration and transaction codes share this one table, keyed by server code.
		errorCodeMap.put(ErrorCode.AccessDenied, ChipDnaMobileErrorCode.AccessDenied);
		errorCodeMap.put(ErrorCode.AmountInvalid, TransactionErrorCode.AmountInvalid);
		errorCodeMap.put(ErrorCode.AmountMissing, TransactionErrorCode.AmountMissing);
		errorCodeMap.put(ErrorCode.AmountTooLarge, TransactionErrorCode.AmountTooLarge);
		errorCodeMap.put(ErrorCode.AmountTooSmall, TransactionErrorCode.AmountTooSmall);
		errorCodeMap.put(ErrorCode.ApiKeyInvalid, TransactionErrorCode.ApiKeyInvalid);
		errorCodeMap.put(ErrorCode.ApiKeyMissing, TransactionErrorCode.ApiKeyMissing);
		errorCodeMap.put(ErrorCode.ApplicationIdMissing, TransactionErrorCode.ApplicationIdMissing);
		errorCodeMap.put(ErrorCode.CardBanned, TransactionErrorCode.CardBanned);
		errorCodeMap.put(ErrorCode.CardDetailsNotFound, TransactionErrorCode.CardDetailsNotFound);
		errorCodeMap.put(ErrorCode.CardDetailsUnavailable, TransactionErrorCode.CardDetailsUnavailable);
		errorCodeMap.put(ErrorCode.CardEaseReferenceInvalid, TransactionErrorCode.CardEaseReferenceInvalid);
		errorCodeMap.put(ErrorCode.CardEaseReferenceMissing, TransactionErrorCode.CardEaseReferenceMissing);
		errorCodeMap.put(ErrorCode.CardHashInvalid, TransactionErrorCode.CardHashInvalid);
		errorCodeMap.put(ErrorCode.CardReferenceInvalid, TransactionErrorCode.CardReferenceInvalid);
		errorCodeMap.put(ErrorCode.CardSchemeNotSupported, TransactionErrorCode.CardSchemeNotSupported);
		errorCodeMap.put(ErrorCode.CardUsageExceeded, TransactionErrorCode.CardUsageExceeded);
		errorCodeMap.put(ErrorCode.DataTypeError, ChipDnaMobileErrorCode.DataTypeError);
		errorCodeMap.put(ErrorCode.DeviceConfiguration, ChipDnaMobileErrorCode.DeviceConfiguration);
		errorCodeMap.put(ErrorCode.DeviceRegistrationFailed, ConfigurationErrorCode.DeviceRegistrationFailed);
		errorCodeMap.put(ErrorCode.Empty, TransactionErrorCode.Empty);
		errorCodeMap.put(ErrorCode.ExpiredCard, TransactionErrorCode.ExpiredCard);
		errorCodeMap.put(ErrorCode.ExpiryDateInvalid, TransactionErrorCode.ExpiryDateInvalid);
		errorCodeMap.put(ErrorCode.ExpiryDateMissing, TransactionErrorCode.ExpiryDateMissing);
		errorCodeMap.put(ErrorCode.GatewayGeneralError, ChipDnaMobileErrorCode.GatewayGeneralError);
		errorCodeMap.put(ErrorCode.GatewayProcessError, ChipDnaMobileErrorCode.GatewayProcessError);
		errorCodeMap.put(ErrorCode.GatewayRejectedTransaction, TransactionErrorCode.GatewayRejectedTransaction);
		errorCodeMap.put(ErrorCode.GeneralError, ChipDnaMobileErrorCode.GeneralError);
		errorCodeMap.put(ErrorCode.InvalidData, TransactionErrorCode.InvalidData);
		errorCodeMap.put(ErrorCode.InvalidField, ChipDnaMobileErrorCode.InvalidField);
		errorCodeMap.put(ErrorCode.InvalidHTTPMethod, ChipDnaMobileErrorCode.InvalidHTTPMethod);
		errorCodeMap.put(ErrorCode.InvalidMessageType, TransactionErrorCode.InvalidMessageType);
		errorCodeMap.put(ErrorCode.InvalidXMLRequest, TransactionErrorCode.InvalidXMLRequest);
		errorCodeMap.put(ErrorCode.IssueNoInvalid, TransactionErrorCode.IssueNoInvalid);
		errorCodeMap.put(ErrorCode.IssueNoMissing, TransactionErrorCode.IssueNoMissing);
		errorCodeMap.put(ErrorCode.MerchantConfigurationError, ChipDnaMobileErrorCode.MerchantConfigurationError);
		errorCodeMap.put(ErrorCode.MessageTypeInvalid, TransactionErrorCode.MessageTypeInvalid);
		errorCodeMap.put(ErrorCode.MessageTypeMissing, TransactionErrorCode.MessageTypeMissing);
		errorCodeMap.put(ErrorCode.MissingField, ChipDnaMobileErrorCode.MissingField);
		errorCodeMap.put(ErrorCode.NotAllowed, TransactionErrorCode.NotAllowed);
		errorCodeMap.put(ErrorCode.ParseError, ChipDnaMobileErrorCode.ParseError);
		errorCodeMap.put(ErrorCode.PANFailsLuhnCheck, TransactionErrorCode.PANFailsLuhnCheck);
		errorCodeMap.put(ErrorCode.PANInvalid, TransactionErrorCode.PANInvalid);
		errorCodeMap.put(ErrorCode.PANMissing, TransactionErrorCode.PANMissing);
		errorCodeMap.put(ErrorCode.PANTooLong, TransactionErrorCode.PANTooLong);
		errorCodeMap.put(ErrorCode.PANTooShort, TransactionErrorCode.PANTooShort);
		errorCodeMap.put(ErrorCode.PosGuidInvalid, TransactionErrorCode.PosGuidInvalid);
		errorCodeMap.put(ErrorCode.PosGuidMissing, TransactionErrorCode.PosGuidMissing);
		errorCodeMap.put(ErrorCode.PreValidCard, TransactionErrorCode.PreValidCard);
		// The server's forced TMS update is reported locally as RegistrationRequired rather than
		// under a same-named code.
		errorCodeMap.put(ErrorCode.TmsUpdateForced, TransactionErrorCode.RegistrationRequired);
		errorCodeMap.put(ErrorCode.ServerError, ChipDnaMobileErrorCode.ServerError);
		errorCodeMap.put(ErrorCode.StartDateInvalid, TransactionErrorCode.StartDateInvalid);
		errorCodeMap.put(ErrorCode.StartDateMissing, TransactionErrorCode.StartDateMissing);
		errorCodeMap.put(ErrorCode.TemporarilyUnavailable, TransactionErrorCode.TemporarilyUnavailable);
		errorCodeMap.put(ErrorCode.TerminalIDDisabled, TransactionErrorCode.TerminalIDDisabled);
		errorCodeMap.put(ErrorCode.TerminalIDInvalid, TransactionErrorCode.TerminalIDInvalid);
		errorCodeMap.put(ErrorCode.TerminalIDMissing, TransactionErrorCode.TerminalIDMissing);
		errorCodeMap.put(ErrorCode.TerminalIDUnknown, TransactionErrorCode.TerminalIDUnknown);
		errorCodeMap.put(ErrorCode.TerminalUsageExceeded, TransactionErrorCode.TerminalUsageExceeded);
		errorCodeMap.put(ErrorCode.TransactionAlreadyRefunded, TransactionErrorCode.TransactionAlreadyRefunded);
		errorCodeMap.put(ErrorCode.TransactionAlreadySettled, TransactionErrorCode.TransactionAlreadySettled);
		errorCodeMap.put(ErrorCode.TransactionAlreadyVoided, TransactionErrorCode.TransactionAlreadyVoided);
		errorCodeMap.put(ErrorCode.TransactionKeyIncorrect, TransactionErrorCode.TransactionKeyIncorrect);
		errorCodeMap.put(ErrorCode.TransactionKeyInvalid, TransactionErrorCode.TransactionKeyInvalid);
		errorCodeMap.put(ErrorCode.TransactionKeyMissing, TransactionErrorCode.TransactionKeyMissing);
		errorCodeMap.put(ErrorCode.TransactionNotFound, TransactionErrorCode.TransactionNotFound);
		errorCodeMap.put(ErrorCode.TransactionOriginallyDeclined, TransactionErrorCode.TransactionOriginallyDeclined);
		errorCodeMap.put(ErrorCode.UnexpectedField, ChipDnaMobileErrorCode.UnexpectedField);
		errorCodeMap.put(ErrorCode.XMLDecryptionError, TransactionErrorCode.XMLDecryptionError);
		errorCodeMap.put(ErrorCode.XMLElementMissing, TransactionErrorCode.XMLElementMissing);
	}

    /**
     * Result of buildRecoveryRequest: xml is the void request text, or null when rewriting failed,
     * and userReference is the first Reference element's text, or null when absent. As a
     * non-static inner class, each instance holds a reference to its CardEaseXmlProcessor.
     */
    class RecoveryRequest {
        String xml;
        String userReference;
    }
}
