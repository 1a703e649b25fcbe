/*
 * Holds the string values that go with ParameterKeys names, as static final constants, so the same
 * text is used wherever a value is stored and wherever it is compared. Most are upper case with
 * underscores, but TRUE and FALSE are "True" and "False", so a case-sensitive comparison matches
 * neither "TRUE" nor "true".
 */
package com.tellalix.chipdnamobile;

/** Values for request and response parameters. */
public class ParameterValues {
    /** Specifies to use a CHEQUE for payment. */
    public static final String Cheque = "CHEQUE";
    /** Specifies to use a CASH for payment. */
    public static final String Cash = "CASH";
    /** Specifies to use a CARD for payment. */
    public static final String Card = "CARD";
    public static final String FALSE = "False";
    public static final String Approved = "APPROVED";
    public static final String Committed = "COMMITTED";

    public static final String Delayed = "DELAYED";

    public static final String OfflineFailed = "OFFLINE_FAILED";
    /**
     * The text reverses the word order of the field name ("ESTIMATED_AMOUNT"); AmountTypeActual
     * below does the same with "ACTUAL_AMOUNT".
     */
    public static final String AmountTypeEstimate = "ESTIMATED_AMOUNT";
    public static final String OfflinePending = "OFFLINE_PENDING";
    public static final String AmountTypeActual = "ACTUAL_AMOUNT";

    /** Indicates that an account verification transaction is being requested */
    public static final String AccountVerification = "ACCOUNT_VERIFICATION";

    public final static String TcpIpConnectionType = "TCPIP_CONNECTION_TYPE";

    public static final String UsbConnectionType = "USB_CONNECTION_TYPE";
    public static final String Registering = "REGISTERING";
    /**
     * The text is just "BOTH", so it says nothing on its own about which key it belongs to.
     */
    public static final String BothTipping = "BOTH";
    /**
     * Package-private, unlike the other environment values, so only code in
     * com.tellalix.chipdnamobile can use it.
     */
    static final String devEnvironment = "DEV";

    public final static String Sale = "SALE";

    public final static String Refund = "REFUND";

    public final static String UncommittedVoid = "UNCOMMITTED_VOID";

    public static final String RetryRequest = "RETRY_REQUEST";
    public static final String Connecting = "CONNECTING";

    public static final String LiveEnvironment = "LIVE";
    /**
     * The text is "STAGING", not "TEST", so a comparison against the word test does not match it.
     */
    public static final String TestEnvironment = "STAGING";

    public static final String BluetoothConnectionType = "BLUETOOTH_CONNECTION_TYPE";

    /**
     * The stored text is just "DELETED"; OfflineCompletionProcessed is likewise just "PROCESSED",
     * with no prefix from the field name.
     */
    public static final String OfflineCompletionDeleted = "DELETED";
    public static final String PerformingTmsUpdate = "PERFORMING_TMS_UPDATE";
    public static final String TRUE = "True";
    public static final String EndOfDayTipping = "END_OF_DAY";

    public final static String UpdatingSecurityConfig = "UPDATING_SECURITY_CONFIGURATION";

    public static final String OfflineCompletionProcessed = "PROCESSED";

    public final static String PartiallyApproved = "PARTIALLY_APPROVED";
    public static final String PartiallyCommitted = "PARTIALLY_COMMITTED";

    public static final String Uncommitted = "UNCOMMITTED";

    public static final String Voided = "VOIDED";

    public static final String RebootingPinPad = "REBOOTING_PIN_PAD";

    public static final String OnDeviceTipping = "ON_DEVICE_TIPPING";
    public static final String UpdatingPinPadConfig = "UPDATING_PIN_PAD_CONFIGURATION";

    public static final String CheckingPinPadConfig = "CHECKING_PIN_PAD_CONFIGURATION";
    public static final String ConnectionAndConfigureStarted = "CONNECT_AND_CONFIGURE_STARTED";
    public static final String UpdatingPinPadFirmware = "UPDATING_PIN_PAD_FIRMWARE";
    /**
     * The text is "CLEAR_MESSAGE", without the IDLE part of the field name.
     */
    public static final String ClearIdleMessage = "CLEAR_MESSAGE";

    public static final String VerifyingPinPad = "VERIFYING_PIN_PAD";

    public static final String Declined = "DECLINED";
}
