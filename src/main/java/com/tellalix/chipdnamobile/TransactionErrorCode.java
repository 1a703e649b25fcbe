/*
 * A fixed set of named transaction error values. Each is built once during class initialisation
 * and registered by its string in a shared map. The map lets fromCode turn a numeric gateway error
 * into the constant whose string equals that gateway error's name, with Empty as the fallback, and
 * toString gives back the same string. Every constant's string equals its field name, so the field
 * name, the map key and the text form all line up.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ErrorCode;

import java.util.HashMap;

/** Error codes of a transaction, returned within the {@link TransactionException} and in transaction results. */
public class TransactionErrorCode extends AbstractChipDnaMobileErrorCode {

    /**
     * A fixed value, so the serialised form's class version stays the same as long as this class
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Every code by its string, filled as the constants below are built. */
    private static final HashMap<String, TransactionErrorCode> byName = new HashMap<>();

    /**
     * byName has to stay declared above these constants. Static fields are initialised in text
     * order, so it already exists when each constructor below calls put. Moved after them, the
     * first constructor would throw NullPointerException and the class would fail to load.
     */
    public static final TransactionErrorCode AccountVerificationNotSupported =
            new TransactionErrorCode("AccountVerificationNotSupported");
    /**
     * Each field's string repeats its name exactly, letter case included. fromCode finds a
     * constant through the gateway error's name(), so a mismatch would make that error come back
     * as Empty.
     */
    public static final TransactionErrorCode AmountTypeInvalid =
            new TransactionErrorCode("AmountTypeInvalid");
    public static final TransactionErrorCode OperatorPinIncorrect =
            new TransactionErrorCode("OperatorPinIncorrect");
    public static final TransactionErrorCode DelayOnlineProcessingNotSupported =
            new TransactionErrorCode("DelayOnlineProcessingNotSupported");
    public static final TransactionErrorCode ExpiryDateMissing =
            new TransactionErrorCode("ExpiryDateMissing");
    public static final TransactionErrorCode RegistrationRequired =
            new TransactionErrorCode("RegistrationRequired");
    /**
     * Nothing in this class ties these request and server codes to a number. A gateway number
     * reaches one of them only if ErrorCode has an entry with the same name.
     */
    public static final TransactionErrorCode ServerRequestError =
            new TransactionErrorCode("ServerRequestError");
    public static final TransactionErrorCode RequestEncryptionFailed =
            new TransactionErrorCode("RequestEncryptionFailed");
    public static final TransactionErrorCode RequestEncodingFailed =
            new TransactionErrorCode("RequestEncodingFailed");
    public static final TransactionErrorCode ServerCommunicationError =
            new TransactionErrorCode("ServerCommunicationError");
    public static final TransactionErrorCode VoidRequestFailed =
            new TransactionErrorCode("VoidRequestFailed");
    public static final TransactionErrorCode ConfirmRequestFailed =
            new TransactionErrorCode("ConfirmRequestFailed");
    /**
     * UnableToStartPinpadTransaction and UnableToStartPinpadProcess, further down, are distinct
     * entries with distinct strings.
     */
    public static final TransactionErrorCode UnableToStartPinpadTransaction =
            new TransactionErrorCode("UnableToStartPinpadTransaction");
    public static final TransactionErrorCode OfflineRequestTooOld =
            new TransactionErrorCode("OfflineRequestTooOld");
    public static final TransactionErrorCode TransactionAlreadyVoided =
            new TransactionErrorCode("TransactionAlreadyVoided");
    public static final TransactionErrorCode NotAllowed =
            new TransactionErrorCode("NotAllowed");
    /**
     * The four amount codes are separate instances with separate strings, so a caller can tell
     * them apart by identity or by toString().
     */
    public static final TransactionErrorCode AmountMissing =
            new TransactionErrorCode("AmountMissing");
    public static final TransactionErrorCode AmountInvalid =
            new TransactionErrorCode("AmountInvalid");
    public static final TransactionErrorCode AmountTooSmall =
            new TransactionErrorCode("AmountTooSmall");
    public static final TransactionErrorCode AmountTooLarge =
            new TransactionErrorCode("AmountTooLarge");
    public static final TransactionErrorCode TaxAmountInvalid =
            new TransactionErrorCode("TaxAmountInvalid");
    public static final TransactionErrorCode UserReferenceMissing =
            new TransactionErrorCode("UserReferenceMissing");
    public static final TransactionErrorCode UserReferenceInvalid =
            new TransactionErrorCode("UserReferenceInvalid");
    /**
     * Declaration order only decides the order of puts into byName. No two strings here repeat, so
     * order has no effect on lookups.
     */
    public static final TransactionErrorCode UserReferenceDuplicate =
            new TransactionErrorCode("UserReferenceDuplicate");
    public static final TransactionErrorCode PONumberInvalid =
            new TransactionErrorCode("PONumberInvalid");
    /**
     * ExpiredCard and StartDateInvalid are separate from ExpiryDateInvalid and StartDateMissing in
     * the alphabetical block below; each has its own string and map key.
     */
    public static final TransactionErrorCode ExpiredCard =
            new TransactionErrorCode("ExpiredCard");
    public static final TransactionErrorCode StartDateInvalid =
            new TransactionErrorCode("StartDateInvalid");
    public static final TransactionErrorCode PreValidCard =
            new TransactionErrorCode("PreValidCard");
    /**
     * The twenty merchant-field codes use two-digit numbers, 01 to 20, in both name and string.
     * Code that builds one of these strings from a field number has to pad it, so field 1 is
     * MerchantDefinedField01Invalid.
     */
    public static final TransactionErrorCode MerchantDefinedField01Invalid =
            new TransactionErrorCode("MerchantDefinedField01Invalid");
    public static final TransactionErrorCode MerchantDefinedField02Invalid =
            new TransactionErrorCode("MerchantDefinedField02Invalid");
    public static final TransactionErrorCode MerchantDefinedField03Invalid =
            new TransactionErrorCode("MerchantDefinedField03Invalid");
    public static final TransactionErrorCode MerchantDefinedField04Invalid =
            new TransactionErrorCode("MerchantDefinedField04Invalid");
    public static final TransactionErrorCode MerchantDefinedField05Invalid =
            new TransactionErrorCode("MerchantDefinedField05Invalid");
    public static final TransactionErrorCode MerchantDefinedField06Invalid =
            new TransactionErrorCode("MerchantDefinedField06Invalid");
    public static final TransactionErrorCode MerchantDefinedField07Invalid =
            new TransactionErrorCode("MerchantDefinedField07Invalid");
    public static final TransactionErrorCode MerchantDefinedField08Invalid =
            new TransactionErrorCode("MerchantDefinedField08Invalid");
    public static final TransactionErrorCode MerchantDefinedField09Invalid =
            new TransactionErrorCode("MerchantDefinedField09Invalid");
    public static final TransactionErrorCode MerchantDefinedField10Invalid =
            new TransactionErrorCode("MerchantDefinedField10Invalid");
    public static final TransactionErrorCode MerchantDefinedField11Invalid =
            new TransactionErrorCode("MerchantDefinedField11Invalid");
    public static final TransactionErrorCode MerchantDefinedField12Invalid =
            new TransactionErrorCode("MerchantDefinedField12Invalid");
    public static final TransactionErrorCode MerchantDefinedField13Invalid =
            new TransactionErrorCode("MerchantDefinedField13Invalid");
    public static final TransactionErrorCode MerchantDefinedField14Invalid =
            new TransactionErrorCode("MerchantDefinedField14Invalid");
    public static final TransactionErrorCode MerchantDefinedField15Invalid =
            new TransactionErrorCode("MerchantDefinedField15Invalid");
    public static final TransactionErrorCode MerchantDefinedField16Invalid =
            new TransactionErrorCode("MerchantDefinedField16Invalid");
    public static final TransactionErrorCode MerchantDefinedField17Invalid =
            new TransactionErrorCode("MerchantDefinedField17Invalid");
    public static final TransactionErrorCode MerchantDefinedField18Invalid =
            new TransactionErrorCode("MerchantDefinedField18Invalid");
    public static final TransactionErrorCode MerchantDefinedField19Invalid =
            new TransactionErrorCode("MerchantDefinedField19Invalid");
    public static final TransactionErrorCode MerchantDefinedField20Invalid =
            new TransactionErrorCode("MerchantDefinedField20Invalid");
    public static final TransactionErrorCode GatewayRejectedTransaction =
            new TransactionErrorCode("GatewayRejectedTransaction");
    /**
     * The billing codes follow one pattern: Billing, then a field, then Invalid. ZipCode and
     * PostalCode are separate entries with separate strings.
     */
    public static final TransactionErrorCode BillingAddress1Invalid =
            new TransactionErrorCode("BillingAddress1Invalid");
    public static final TransactionErrorCode BillingAddress2Invalid =
            new TransactionErrorCode("BillingAddress2Invalid");
    public static final TransactionErrorCode BillingCityInvalid =
            new TransactionErrorCode("BillingCityInvalid");
    public static final TransactionErrorCode BillingStateInvalid =
            new TransactionErrorCode("BillingStateInvalid");
    public static final TransactionErrorCode BillingZipCodeInvalid =
            new TransactionErrorCode("BillingZipCodeInvalid");
    public static final TransactionErrorCode BillingPostalCodeInvalid =
            new TransactionErrorCode("BillingPostalCodeInvalid");
    public static final TransactionErrorCode BillingCountryInvalid =
            new TransactionErrorCode("BillingCountryInvalid");
    public static final TransactionErrorCode BillingEmailIAddressInvalid =
            new TransactionErrorCode("BillingEmailIAddressInvalid");
    public static final TransactionErrorCode BillingPhoneNumberInvalid =
            new TransactionErrorCode("BillingPhoneNumberInvalid");
    /**
     * AmbiguousBillingInformation does not start with Billing, so code that picks out billing
     * errors by that prefix will not include it.
     */
    public static final TransactionErrorCode AmbiguousBillingInformation =
            new TransactionErrorCode("AmbiguousBillingInformation");
    /**
     * GeneralEMVError and the entries after it take the same constructor path as every other
     * constant: one put into byName, keyed by the string.
     */
    public static final TransactionErrorCode GeneralEMVError =
            new TransactionErrorCode("GeneralEMVError");
    public static final TransactionErrorCode PinPadUserCancelled =
            new TransactionErrorCode("PinPadUserCancelled");
    public static final TransactionErrorCode CardBlockedError =
            new TransactionErrorCode("CardBlockedError");
    public static final TransactionErrorCode NoSmartcardInSlotError =
            new TransactionErrorCode("NoSmartcardInSlotError");
    /**
     * TimeOutError and TimeOutErrorContactless, further down, are different constants with
     * different strings, so a check for one does not catch the other.
     */
    public static final TransactionErrorCode TimeOutError =
            new TransactionErrorCode("TimeOutError");
    public static final TransactionErrorCode TransactionAbortedError =
            new TransactionErrorCode("TransactionAbortedError");
    public static final TransactionErrorCode ConfigurationError =
            new TransactionErrorCode("ConfigurationError");
    public static final TransactionErrorCode InvalidApplicationError =
            new TransactionErrorCode("InvalidApplicationError");
    public static final TransactionErrorCode PINError =
            new TransactionErrorCode("PINError");
    public static final TransactionErrorCode InvalidDataInCommandError =
            new TransactionErrorCode("InvalidDataInCommandError");
    public static final TransactionErrorCode ServerResponseError =
            new TransactionErrorCode("ServerResponseError");
    public static final TransactionErrorCode NoResponseFromServer =
            new TransactionErrorCode("NoResponseFromServer");
    public static final TransactionErrorCode TestCheckError =
            new TransactionErrorCode("TestCheckError");
    public static final TransactionErrorCode AtmCashOnlyCard =
            new TransactionErrorCode("AtmCashOnlyCard");
    /**
     * Empty is what fromCode returns when nothing matches. It is also an ordinary entry, so a
     * gateway error named Empty maps to this same constant and cannot be told apart from no match.
     */
    public static final TransactionErrorCode Empty =
            new TransactionErrorCode("Empty");
    /**
     * From ApiKeyInvalid to XMLElementMissing the entries run in alphabetical order. Where an
     * entry sits has no effect on lookups, which all go through byName.
     */
    public static final TransactionErrorCode ApiKeyInvalid =
            new TransactionErrorCode("ApiKeyInvalid");
    public static final TransactionErrorCode ApiKeyMissing =
            new TransactionErrorCode("ApiKeyMissing");
    public static final TransactionErrorCode ApplicationIdMissing =
            new TransactionErrorCode("ApplicationIdMissing");
    public static final TransactionErrorCode CardBanned =
            new TransactionErrorCode("CardBanned");
    public static final TransactionErrorCode CardDetailsNotFound =
            new TransactionErrorCode("CardDetailsNotFound");
    public static final TransactionErrorCode CardDetailsUnavailable =
            new TransactionErrorCode("CardDetailsUnavailable");
    public static final TransactionErrorCode CardEaseReferenceInvalid =
            new TransactionErrorCode("CardEaseReferenceInvalid");
    public static final TransactionErrorCode CardEaseReferenceMissing =
            new TransactionErrorCode("CardEaseReferenceMissing");
    public static final TransactionErrorCode CardHashInvalid =
            new TransactionErrorCode("CardHashInvalid");
    public static final TransactionErrorCode CardReferenceInvalid =
            new TransactionErrorCode("CardReferenceInvalid");
    public static final TransactionErrorCode CardSchemeNotSupported =
            new TransactionErrorCode("CardSchemeNotSupported");
    public static final TransactionErrorCode CardUsageExceeded =
            new TransactionErrorCode("CardUsageExceeded");
    public static final TransactionErrorCode ExpiryDateInvalid =
            new TransactionErrorCode("ExpiryDateInvalid");
    public static final TransactionErrorCode InvalidData =
            new TransactionErrorCode("InvalidData");
    public static final TransactionErrorCode InvalidMessageType =
            new TransactionErrorCode("InvalidMessageType");
    public static final TransactionErrorCode InvalidXMLRequest =
            new TransactionErrorCode("InvalidXMLRequest");
    public static final TransactionErrorCode IssueNoInvalid =
            new TransactionErrorCode("IssueNoInvalid");
    public static final TransactionErrorCode IssueNoMissing =
            new TransactionErrorCode("IssueNoMissing");
    public static final TransactionErrorCode MessageTypeInvalid =
            new TransactionErrorCode("MessageTypeInvalid");
    public static final TransactionErrorCode MessageTypeMissing =
            new TransactionErrorCode("MessageTypeMissing");
    /**
     * The PAN entries differ only by suffix. Each suffix, such as TooLong against TooShort, gives
     * its own string and its own map key.
     */
    public static final TransactionErrorCode PANFailsLuhnCheck =
            new TransactionErrorCode("PANFailsLuhnCheck");
    public static final TransactionErrorCode PANInvalid =
            new TransactionErrorCode("PANInvalid");
    public static final TransactionErrorCode PANMissing =
            new TransactionErrorCode("PANMissing");
    public static final TransactionErrorCode PANTooLong =
            new TransactionErrorCode("PANTooLong");
    public static final TransactionErrorCode PANTooShort =
            new TransactionErrorCode("PANTooShort");
    public static final TransactionErrorCode PosGuidInvalid =
            new TransactionErrorCode("PosGuidInvalid");
    public static final TransactionErrorCode PosGuidMissing =
            new TransactionErrorCode("PosGuidMissing");
    public static final TransactionErrorCode StartDateMissing =
            new TransactionErrorCode("StartDateMissing");
    public static final TransactionErrorCode TemporarilyUnavailable =
            new TransactionErrorCode("TemporarilyUnavailable");
    /**
     * The TerminalID entries are matched by exact string, so TerminalIDUnknown and
     * TerminalIDInvalid are never merged.
     */
    public static final TransactionErrorCode TerminalIDDisabled =
            new TransactionErrorCode("TerminalIDDisabled");
    public static final TransactionErrorCode TerminalIDInvalid =
            new TransactionErrorCode("TerminalIDInvalid");
    public static final TransactionErrorCode TerminalIDMissing =
            new TransactionErrorCode("TerminalIDMissing");
    public static final TransactionErrorCode TerminalIDUnknown =
            new TransactionErrorCode("TerminalIDUnknown");
    public static final TransactionErrorCode TerminalUsageExceeded =
            new TransactionErrorCode("TerminalUsageExceeded");
    public static final TransactionErrorCode TransactionAlreadyRefunded =
            new TransactionErrorCode("TransactionAlreadyRefunded");
    public static final TransactionErrorCode TransactionAlreadySettled =
            new TransactionErrorCode("TransactionAlreadySettled");
    public static final TransactionErrorCode TransactionKeyIncorrect =
            new TransactionErrorCode("TransactionKeyIncorrect");
    public static final TransactionErrorCode TransactionKeyInvalid =
            new TransactionErrorCode("TransactionKeyInvalid");
    public static final TransactionErrorCode TransactionKeyMissing =
            new TransactionErrorCode("TransactionKeyMissing");
    public static final TransactionErrorCode TransactionNotFound =
            new TransactionErrorCode("TransactionNotFound");
    public static final TransactionErrorCode TransactionOriginallyDeclined =
            new TransactionErrorCode("TransactionOriginallyDeclined");
    public static final TransactionErrorCode XMLDecryptionError =
            new TransactionErrorCode("XMLDecryptionError");
    public static final TransactionErrorCode XMLElementMissing =
            new TransactionErrorCode("XMLElementMissing");
    /**
     * Entries from here on are not in alphabetical order. As above, position only sets the order
     * of puts into byName.
     */
    public static final TransactionErrorCode PinpadConnectionClosed =
            new TransactionErrorCode("PinpadConnectionClosed");
    /**
     * Long names are stored whole. Nothing shortens the string, so the text that toString writes
     * is the full name.
     */
    public static final TransactionErrorCode MagstripeInterfaceNotEnabledEMVFallbackNotPossible =
            new TransactionErrorCode("MagstripeInterfaceNotEnabledEMVFallbackNotPossible");
    public static final TransactionErrorCode EMVInterfaceNotEnabledContactlessFallForwardNotPossible =
            new TransactionErrorCode("EMVInterfaceNotEnabledContactlessFallForwardNotPossible");
    public static final TransactionErrorCode MerchantTerminatedTransaction =
            new TransactionErrorCode("MerchantTerminatedTransaction");
    public static final TransactionErrorCode MagstripeInterfaceNotEnabled =
            new TransactionErrorCode("MagstripeInterfaceNotEnabled");
    public static final TransactionErrorCode EMVInterfaceNotEnabled =
            new TransactionErrorCode("EMVInterfaceNotEnabled");
    public static final TransactionErrorCode EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible =
            new TransactionErrorCode("EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible");
    public static final TransactionErrorCode AccountVerificationOfflineNotAllowed =
            new TransactionErrorCode("AccountVerificationOfflineNotAllowed");
    public static final TransactionErrorCode WhitelistCardPresented =
            new TransactionErrorCode("WhitelistCardPresented");
    public static final TransactionErrorCode ApplicationNotSelected =
            new TransactionErrorCode("ApplicationNotSelected");
    public static final TransactionErrorCode UnableToStartPinpadProcess =
            new TransactionErrorCode("UnableToStartPinpadProcess");
    public static final TransactionErrorCode ChipReadFailure =
            new TransactionErrorCode("ChipReadFailure");
    public static final TransactionErrorCode PinPadTransactionTerminated =
            new TransactionErrorCode("PinPadTransactionTerminated");
    public static final TransactionErrorCode ContactlessHardwareError =
            new TransactionErrorCode("ContactlessHardwareError");
    public static final TransactionErrorCode InvalidCardResponseError =
            new TransactionErrorCode("InvalidCardResponseError");
    public static final TransactionErrorCode InvalidIssuerPublicKeyError =
            new TransactionErrorCode("InvalidIssuerPublicKeyError");
    public static final TransactionErrorCode MissingDataInCommandError =
            new TransactionErrorCode("MissingDataInCommandError");
    public static final TransactionErrorCode MissingFileError =
            new TransactionErrorCode("MissingFileError");
    public static final TransactionErrorCode NoInterfacesEnabled =
            new TransactionErrorCode("NoInterfacesEnabled");
    /**
     * The three numbered OnlinePIN internal errors differ only in the final digit, which is part
     * of both the string and the key.
     */
    public static final TransactionErrorCode OnlinePINInternalError1 =
            new TransactionErrorCode("OnlinePINInternalError1");
    public static final TransactionErrorCode OnlinePINInternalError2 =
            new TransactionErrorCode("OnlinePINInternalError2");
    public static final TransactionErrorCode OnlinePINInternalError3 =
            new TransactionErrorCode("OnlinePINInternalError3");
    public static final TransactionErrorCode OnlinePINKeyMissing =
            new TransactionErrorCode("OnlinePINKeyMissing");
    public static final TransactionErrorCode PanKeyEntryOfflineNotAllowed =
            new TransactionErrorCode("PanKeyEntryOfflineNotAllowed");
    public static final TransactionErrorCode PinpadDukptKeyFailure =
            new TransactionErrorCode("PinpadDukptKeyFailure");
    public static final TransactionErrorCode TerminalConfigurationError =
            new TransactionErrorCode("TerminalConfigurationError");
    public static final TransactionErrorCode TerminalNotReadyError =
            new TransactionErrorCode("TerminalNotReadyError");
    public static final TransactionErrorCode TimeOutErrorContactless =
            new TransactionErrorCode("TimeOutErrorContactless");
    public static final TransactionErrorCode TransactionAlreadyInProgressError =
            new TransactionErrorCode("TransactionAlreadyInProgressError");
    /**
     * The last constant. Any constant added after it still registers itself, because the
     * constructor does the put.
     */
    public static final TransactionErrorCode VoiceReferralResponseNotExpected =
            new TransactionErrorCode("VoiceReferralResponseNotExpected");

    /**
     * Package-private, so only this package can create codes. Every new instance, not just these
     * constants, writes itself into byName and replaces any earlier entry with the same string.
     */
    TransactionErrorCode(String errorString) {
        super(errorString);
        // This is the only place where byName is written.
        byName.put(errorString, this);
    }

    /**
     * The code of the gateway error with the given number (com.tellalix.ErrorCode), as the
     * transaction error of the same name. Numbers that name no such error give Empty.
     */
    static TransactionErrorCode fromCode(int code) {
        // Walks every ErrorCode in values() order and stops at the first one that has the wanted
        // number and whose name is a key here. If several share that number, one with an unknown
        // name is skipped and a later one with a known name is still found.
        for (ErrorCode error : ErrorCode.values()) {
            if (error.getCode() == code && byName.containsKey(error.name())) {
                // For a number whose ErrorCode is named PANInvalid, this returns the PANInvalid
                // constant above. It is the same object, so == against that constant holds.
                return byName.get(error.name());
            }
        }
        // Negative or unused numbers also reach this line, so callers get Empty, never null.
        return Empty;
    }

    /** The text form, as stored in the offline records' error-code column. */
    @Override
    public String toString() {
        // Returns exactly the constructor's string, so PANInvalid gives "PANInvalid", and byName
        // maps that string back to the same instance.
        return getErrorString();
    }
}
