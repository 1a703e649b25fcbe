/*
 * Defines the string names under which request and response values are stored in a Parameters map,
 * each exposed as a static String field. A Parameters map matches keys by exact, case-sensitive
 * string equality, so a value stored under one of these names is found only by the same text. In
 * several fields that text is not just the field name in upper case. Parameters reads Errors when
 * building its error list, and its display string hides the values of eight of these keys. Text
 * for some of the values is kept in ParameterValues.
 */
package com.tellalix.chipdnamobile;

/** Request and response parameters used by the ChipDNA Mobile Service. */
public class ParameterKeys {
    public static final String Result = "RESULT";

    public static final String ErrorDescription = "ERROR_DESCRIPTION";

    public static final String DelayOnlineProcessing = "DELAY_ONLINE_PROCESSING";

    /**
     * Parameters.addError keeps the value under this key as a comma-joined list of request ids
     * with no repeats: adding "7" and then "9" gives "7,9", and adding "7" again leaves it
     * unchanged. An empty string here counts as no list and is overwritten.
     */
    public static final String Errors = "ERRORS";

    public static final String RemainingAttempts = "REMAINING_ATTEMPTS";

    public static String PaymentMethod = "PAYMENT_METHOD";

    public static String Amount = "AMOUNT";

    public static String TaxAmount = "TAX_AMOUNT";

    /**
     * The stored text is the short "PO_NUMBER", not the field name in upper case, so anything
     * matching keys by text must use that exact string.
     */
    public static String PurchaseOrderNumber = "PO_NUMBER";

    public static String MerchantData = "MERCHANT_DATA";

    public static String Currency = "CURRENCY";

    /**
     * One of the keys whose values Parameters.toDisplayString shows only by length, so a
     * 32-character value prints as "L=32".
     */
    public static String ApiKey = "API_KEY";

    public static String ApplicationIdentifier = "APPLICATION_IDENTIFIER";

    /**
     * Listed in Parameters.sensitiveKeys, so its value is never printed by toDisplayString; only
     * its character count appears.
     */
    public final static String Password = "PASSWORD";

    public static String MerchantName = "MERCHANT_NAME";

    public static String TippingSupported = "TIPPING_SUPPORTED";

    public static String TippingType = "TIPPING_TYPE";

    /** The name used as the source of an email receipt. */
    public static String ReceiptSourceName = "RECEIPT_SOURCE_NAME";

    /** The email as the source of an email receipt. */
    public static String ReceiptSourceEmail = "RECEIPT_SOURCE_EMAIL";

    /** The subject of an email receipt. */
    public static String ReceiptEmailSubject = "RECEIPT_EMAIL_SUBJECT";

    // Transaction History
    public static String TransactionHistorySupported = "TRANSACTION_HISTORY_SUPPORTED";
    public static String PaymentPlatformTest = "PAYMENT_PLATFORM_TEST";

    public static String TerminalId = "TERMINAL_ID";

    /** Field for storing the result for sending a receipt by SMS. */
    public static String ReceiptSmsResult = "SMS_RECEIPT_RESULT";

    /** Field for storing the result for sending a receipt by Email. */
    public static String ReceiptEmailResult = "EMAIL_RECEIPT_RESULT";

    /** Field for storing the result for printing a receipt. */
    public static String ReceiptPrintResult = "PRINT_RECEIPT_RESULT";

    public static String TransactionResult = "TRANSACTION_RESULT";

    public static String TransactionState = "TRANSACTION_STATE";

    public static String TransactionType = "TRANSACTION_TYPE";

    public static String TransactionId = "TRANSACTION_ID";

    // Notifications
    public static String UserNotification = "USER_NOTIFICATION";

    public static String VersionInformation = "VERSION_INFORMATION";

    /**
     * The text is "PAYMENT_DEVICE_STATUS", which is a different key from DeviceStatusUpdate
     * further down ("DEVICE_UPDATE").
     */
    public static String DeviceStatus = "PAYMENT_DEVICE_STATUS";

    public static String ChipDnaStatus = "CHIPDNA_STATUS";

    public static String PaymentPlatformStatus = "PAYMENT_PLATFORM_STATUS";

    /**
     * Also listed in Parameters.sensitiveKeys, so a status value under this key is logged only as
     * its length in toDisplayString.
     */
    public static String TerminalStatus = "TERMINAL_STATUS";

    public static String OfflineProcessingSupported = "OFFLINE_PROCESSING_SUPPORTED";

    public static String OfflineStatus = "OFFLINE_STATUS";

    /**
     * Listed in Parameters.sensitiveKeys, so however long the signature value is, toDisplayString
     * prints only "L=" followed by its length.
     */
    public static String SignatureData = "SIGNATURE_DATA";

    public static String MaskedTrack2 = "MASKED_TRACK2";

    public static String Track2ClearText = "TRACK2_CLEAR_TEXT";

    /**
     * TransactionDateTimeUtc is a separate key, so a value put under one of the two is not
     * returned when the other is looked up.
     */
    public static String TransactionDateTime = "TRANSACTION_DATE_TIME";

    public static String DateTimeFormat = "DATE_TIME_FORMAT";

    public static String TransactionDateTimeUtc = "TRANSACTION_DATE_TIME_UTC";

    public static String TipAmount = "TIP_AMOUNT";

    public static String MaskedPan = "MASKED_PAN";

    public static String ExpiryDate = "EXPIRY_DATE";

    public static String AcquirerResponseCode = "ACQUIRER_RESPONSE_CODE";

    public static String AuthCode = "AUTH_CODE";

    /**
     * Listed in Parameters.sensitiveKeys, so toDisplayString replaces its value with its length.
     */
    public static String TransactionKey = "TRANSACTION_KEY";

    public static String CardSchemeId = "CARD_SCHEME_ID";

    public static final String SelectedApplication = "SELECTED_APPLICATION";

    /**
     * Declared without public, so only classes in com.tellalix.chipdnamobile can refer to this
     * field.
     */
    static String RegistrationUrl = "REGISTRATION_URL";

    public static String ReceiptData = "RECEIPT_DATA";

    public static String ReceiptText = "RECEIPT_TEXT";

    public static String PreformattedCustomerReceipt = "PREFORMATTED_CUSTOMER_RECEIPT";

    public static String PreformattedMerchantReceipt = "PREFORMATTED_MERCHANT_RECEIPT";

    public static String UserReference = "USER_REFERENCE";

    public final static String AvailableApplications = "AVAILABLE_APPLICATIONS";

    public static final String EncodedRequest = "ENCODED_REQUEST";

    // Online PIN support
    public static String OnlinePinPresent = "ONLINE_PIN_PRESENT";

    public static String PANKeyEntry = "PAN_KEY_ENTRY";

    /**
     * Listed in Parameters.sensitiveKeys, so a four-digit value appears in toDisplayString as
     * "L=4".
     */
    public static String OperatorPin = "OPERATOR_PIN";

    public static String OperatorPinRequired = "OPERATOR_PIN_REQUIRED";

    public static String RefundOperatorPinSupported = "REFUND_OPERATOR_PIN_SUPPORTED";

    public static String CashTransactionsSupported = "CASH_TRANSACTIONS_SUPPORTED";

    public static String ChequeTransactionsSupported = "CHEQUE_TRANSACTIONS_SUPPORTED";

    public static String DisplayTime = "DISPLAY_TIME";

    public static String IdleMessage = "IDLE_MESSAGE";

    public static String ResponseRequired = "RESPONSE_REQUIRED";

    public static String AutoConfirm = "AUTO_CONFIRM";

    public static String PrintReceipt = "PRINT_RECEIPT";

    public static String CardHashCollection = "CARD_HASH_COLLECTION";

    public static String Par = "PAR";

    public static String AvailablePinPads = "AVAILABLE_PINPADS";

    public static String PinPadIpAddress = "PINPAD_IP_ADDRESS";

    /**
     * The text is "PINPAD_IP_PORT", not "PINPAD_PORT", so it lines up with PinPadIpAddress rather
     * than with the field name.
     */
    public static String PinPadPort = "PINPAD_IP_PORT";

    public static String PinPadName = "PINPAD_NAME";

    public static String PinPadConnectionType = "PINPAD_CONNECTION_TYPE";

    /**
     * The text "SEARCH_PINPADS_BLUETOOTH" differs from ParameterValues.BluetoothConnectionType, so
     * the two strings cannot stand in for each other.
     */
    public static String SearchConnectionTypeBluetooth = "SEARCH_PINPADS_BLUETOOTH";

    public static String SearchConnectionTypeUsb = "SEARCH_PINPADS_USB";

    public static String CardReference = "CARD_REFERENCE";

    public static String DeferredAuthorizationReason = "DEFERRED_AUTHORIZATION_REASON";

    // Vault
    public static String CustomerVaultCommand = "CUSTOMER_VAULT_COMMAND";

    public static String CustomerVaultId = "CUSTOMER_VAULT_ID";

    public static String CardEaseReference = "CARD_EASE_REFERENCE";

    public static String SaleReference = "SALE_REFERENCE";
    // Amount Estimation
    public static String AmountType = "AMOUNT_TYPE";

    public static String LinkedRefundReferences = "LINKED_REFUND_REFERENCES";

    /**
     * This key and CardHolderLastName are both in Parameters.sensitiveKeys, so toDisplayString
     * shows names only by their lengths.
     */
    public static String CardHolderFirstName = "CARD_HOLDER_FIRST_NAME";

    public static String CardHolderLastName = "CARD_HOLDER_LAST_NAME";

    public final static String MerchantDisplayName = "MERCHANT_DISPLAY_NAME";

    // Request Queue Status
    public static String RequestQueueStatus = "REQUEST_QUEUE_STATUS";

    // Email
    public static String EmailAddress = "EMAIL_ADDRESS";

    public static String AvailableCurrencies = "AVAILABLE_CURRENCIES";

    public static String FullTmsUpdate = "FULL_TMS_UPDATE";

    public static String TmsStatus = "TMS_STATUS";

    public static String TmsUpdateUtc = "TMS_UPDATE_UTC";

    public static String ForceTmsUpdate = "FORCE_TMS_UPDATE";

    public static String AutomaticReboot = "AUTOMATIC_REBOOT";

    /**
     * The stored text is "ONLINE_AUTHORIZED", without the AMOUNT part of the field name.
     */
    public static String AmountOnlineAuthorized = "ONLINE_AUTHORIZED";


    public static String OfflineCompletionState = "OFFLINE_COMPLETION_STATE";

    public static String OfflineRequestErrors = "OFFLINE_REQUEST_ERRORS";

    public static String OfflineCompletionDateTime = "OFFLINE_COMPLETION_DATETIME";

    public static String ReferralNumber = "REFERRAL_NUMBER";
    public static String StandaloneRefundsSupported = "STANDALONE_REFUNDS_SUPPORTED";
    public static String LinkedRefundsSupported = "LINKED_REFUNDS_SUPPORTED";
    /**
     * The text uses "RECEIPTING" ("EMAIL_RECEIPTING_SUPPORTED"), so it does not match the field
     * name; SmsReceiptSupported below follows the same pattern.
     */
    public static String EmailReceiptSupported = "EMAIL_RECEIPTING_SUPPORTED";
    public static String SmsReceiptSupported = "SMS_RECEIPTING_SUPPORTED";
    public static String DigitalSignatureSupported = "DIGITAL_SIGNATURE_SUPPORTED";

    // SMS
    public static String PhoneNumber = "PHONE_NUMBER";

    /** Send a receipt by SMS? */
    public static String SendSmsReceipt = "SMS_RECEIPT";

    /** Send a receipt by Email? */
    public static String SendEmailReceipt = "EMAIL_RECEIPT";

    public static String BillingAddress1 = "BILLING_ADDRESS_1";

    public static String BillingAddress2 = "BILLING_ADDRESS_2";

    public static String BillingCity = "BILLING_CITY";

    /**
     * BillingPostalCode is a separate key with its own text, so a value put under one is not found
     * by looking up the other.
     */
    public static String BillingZipCode = "BILLING_ZIP_CODE";

    public static String BillingCountry = "BILLING_COUNTRY";

    public static String BillingState = "BILLING_STATE";

    public static String BillingPostalCode = "BILLING_POSTAL_CODE";

    public static String BillingEmailAddress = "BILLING_EMAIL_ADDRESS";

    public static String BillingPhoneNumber = "BILLING_PHONE_NUMBER";

    /**
     * The twenty merchant-defined keys use a two-digit, zero-padded suffix, so field seven is
     * "MERCHANT_DEFINED_FIELD_07", not "MERCHANT_DEFINED_FIELD_7".
     */
    public static String MerchantDefinedField01 = "MERCHANT_DEFINED_FIELD_01";

    public static String MerchantDefinedField02 = "MERCHANT_DEFINED_FIELD_02";

    public static String MerchantDefinedField03 = "MERCHANT_DEFINED_FIELD_03";

    public static String MerchantDefinedField04 = "MERCHANT_DEFINED_FIELD_04";

    public static String MerchantDefinedField05 = "MERCHANT_DEFINED_FIELD_05";

    public static String MerchantDefinedField06 = "MERCHANT_DEFINED_FIELD_06";

    public static String MerchantDefinedField07 = "MERCHANT_DEFINED_FIELD_07";

    public static String MerchantDefinedField08 = "MERCHANT_DEFINED_FIELD_08";

    public static String MerchantDefinedField09 = "MERCHANT_DEFINED_FIELD_09";

    public static String MerchantDefinedField10 = "MERCHANT_DEFINED_FIELD_10";

    public static String MerchantDefinedField11 = "MERCHANT_DEFINED_FIELD_11";

    public static String MerchantDefinedField12 = "MERCHANT_DEFINED_FIELD_12";

    public static String MerchantDefinedField13 = "MERCHANT_DEFINED_FIELD_13";

    public static String MerchantDefinedField14 = "MERCHANT_DEFINED_FIELD_14";

    public static String MerchantDefinedField15 = "MERCHANT_DEFINED_FIELD_15";

    public static String MerchantDefinedField16 = "MERCHANT_DEFINED_FIELD_16";

    public static String MerchantDefinedField17 = "MERCHANT_DEFINED_FIELD_17";

    public static String MerchantDefinedField18 = "MERCHANT_DEFINED_FIELD_18";

    public static String MerchantDefinedField19 = "MERCHANT_DEFINED_FIELD_19";

    public static String MerchantDefinedField20 = "MERCHANT_DEFINED_FIELD_20";

    public static String Environment = "ENVIRONMENT";

    public static String ConfigurationUpdate = "CONFIGURATION_UPDATE";

    /**
     * The text is "DEVICE_UPDATE", which is distinct from the "PAYMENT_DEVICE_STATUS" text of
     * DeviceStatus.
     */
    public static String DeviceStatusUpdate = "DEVICE_UPDATE";

    public static String TransactionUpdate = "TRANSACTION_UPDATE";

    public static String CloseTransaction = "CLOSE_TRANSACTION";

    public static final String ChangePassword = "CHANGE_PASSWORD";

    public static final String Destroy = "DESTROY";

    public static String WebMisUsername = "WEBMIS_USERNAME";

    public static String WebMisPassword = "WEBMIS_PASSWORD";

}
