package com.tellalix.chipdnamobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.tellalix.BillingInformation;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.RequestType;
import com.tellalix.VoiceReferralResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Internal class to wrap a physical device.
 * <p>
 * The base class holds all shared session data (e.g. transaction properties
 * and results), and creates the correct class depending on which
 * {@link ChipDnaMobileProperties} are passed.
 * </p>
 */
abstract class PinPad {

    /**
     * isCloseAlarmSet matches this action string when it asks for an existing broadcast
     * PendingIntent with FLAG_NO_CREATE, so it has to stay identical to the action the close alarm
     * was scheduled with.
     */
    protected static final String IDLE_CLOSE_ACTION = "com.tellalix.chipdnamobile.gui.idleClose";
    /**
     * isMessageAlarmSet matches this action in the same way as the close action; the two alarms
     * are told apart only by their action strings.
     */
    protected static final String IDLE_MESSAGE_ACTION = "com.tellalix.chipdnamobile.gui.idleMessage";

    /**
     * Fixed at construction time; the two-argument constructor fills in Bluetooth.
     */
    protected final ConnectionType connectionType;
    /**
     * Shared PropertyStore instance from getInstance. registerTransaction inserts register entries
     * into it and completeTransaction inserts offline queue entries, so both kinds of write go to
     * the same store.
     */
    protected PropertyStore transactionRegister;
    protected AlarmManager alarmManager;
    /**
     * isCloseAlarmSet reports the alarm only while this field is non-null and the system still
     * holds a matching broadcast, so nulling the field is enough to make it report false.
     */
    protected PendingIntent closeIntent;
    protected PendingIntent messageIntent;

    /**
     * Errors gathered for the current transaction. resetTransactionState replaces it with a new
     * empty set rather than clearing it, so a set already handed to notifyTransactionResult keeps
     * its contents. updateCompletionState clears it when a completion ends well.
     */
    protected Set<AbstractChipDnaMobileErrorCode> errors;

    /**
     * Outcome of online authorisation, null until requestOnlineAuthorisation runs and after each
     * reset. The getters for card hash, token, reference, transaction id and auth code read it
     * before requestResponse.
     */
    protected AuthResponse authResponse;
    /**
     * Outcome of the completion request made in completeTransaction. The getters fall back to it
     * only when authResponse is null; getCardHash also falls back when the authorisation response
     * has no hash.
     */
    protected RequestResponse requestResponse;
    protected TransactionTypeEnum transactionType;
    protected TransactionStateEnum transactionState;
    protected TransactionResultEnum transactionResult;

    /**
     * amount holds the main part as text and amountMinor the minor part. completeTransaction
     * always joins them with CardDataUtils.addToAmount and also sends amountMinor on its own, so
     * the two have to describe the same value.
     */
    protected String amount;
    protected long amountMinor;
    protected ChipDnaMobileAmountTypeEnum amountType;
    /**
     * Set to the current time by each reset and sent as the transaction date in stored-transaction
     * requests.
     */
    protected Date transactionDate;
    protected String reference;
    /**
     * Filled by buildOnlineData from a tag mapped to a masked-track2 key; getCardBin uses it when
     * no masked track 2 is held, and isTrack2ExpiryValid reads the expiry from it.
     */
    protected String track2;
    protected String maskedTrack2;
    /**
     * previousIccTags and lastInterface keep the tags and interface of an earlier attempt;
     * archiveIccTags fills them and resetTransactionState empties them.
     */
    protected ArrayList<ICCTag> previousIccTags;
    protected InterfaceType lastInterface;
    /**
     * getAuthCode returns this when the authorisation response has no auth code of its own.
     */
    protected String fallbackAuthCode;
    /**
     * Replaced with a fresh TransactionCheckList on every reset, so each flag starts from its
     * declared default for the next transaction.
     */
    protected TransactionCheckList checkList;

    protected String responseCode;
    protected String terminalId;
    protected String merchantId;
    protected ArrayList<ICCTag> iccTags;
    Signature signature;
    protected String customerVaultId;
    protected String customerVaultCommand;
    /**
     * Holds fields 1 to 20 taken from MERCHANT_DEFINED_FIELD_ parameters in startTransaction,
     * keyed by the full parameter name.
     */
    protected HashMap<String, String> merchantDefinedFields;
    /**
     * Set only for DelayOnline completions. updateCompletionState needs it non-null to reach
     * DelayedAuth, and notifyTransactionResult passes it on as ENCODED_REQUEST.
     */
    protected String encodedRequest;
    protected PanKeyEntry pendingMessages;
    protected String pendingIssuerData;

    /**
     * Set from the PANKeyEntry parameter only when that key is present, and true only for the
     * exact text True.
     */
    protected boolean panKeyEntry;
    protected PurchaseLevel2Data purchaseLevel2Data;
    protected BillingInformation billingInformation;

    /**
     * Stored by requestPinPadInfo and requestConfiguration. resetTransactionState and most
     * transaction checks dereference it, so it has to be set before a transaction starts.
     */
    protected ChipDnaMobileProperties properties;
    /**
     * Built in requestConfiguration from the properties given there. requestOnlineAuthorisation
     * and completeTransaction send all their requests through it, so transactions use the
     * properties of the most recent configuration.
     */
    protected CardEaseXmlProcessor requestBuilder;

    protected String address;
    protected String serialNumber;
    protected Context context;
    protected ProcessType processType;

    /**
     * Status shared with the device callbacks. waitForConnection polls it, and
     * updateDeviceStatusAsync, notifyConfigurationResult and handleDisconnection change it.
     */
    protected DeviceStatus deviceStatus;
    protected int connectTimeout;
    protected InterfaceType interfaceType;
    /**
     * The info, configuration and print requests run only from Idle, and handleDisconnection reads
     * this value to choose which waiting caller it releases with an error.
     */
    private ProcessState processState;
    protected boolean processing;

    /**
     * Monitor for operator prompts. The waitFor methods wait on it, and the submit methods and
     * resetPendingPrompts notify it after clearing their awaiting flag.
     */
    protected final Object stateLock = new Object();
    /**
     * Written by submitSignatureResult on the operator's thread and read by the transaction
     * thread, hence volatile.
     */
    protected volatile boolean transactionApproved;
    /**
     * Each awaiting flag marks one open operator prompt. Its waitFor method loops while the flag
     * is true, and its submit method does nothing while the flag is false, so clearing the flag is
     * what releases the waiting thread.
     */
    protected volatile boolean awaitingUserAction;
    protected volatile boolean awaitingDeferredAuth;
    protected volatile boolean awaitingSignatureVerification;
    protected volatile boolean awaitingForceAcceptance;
    protected volatile boolean awaitingIdVerification;
    protected volatile boolean awaitingVoiceReferral;
    protected volatile boolean awaitingPartialApproval;
    protected volatile boolean awaitingCardConfirmation;
    protected volatile boolean awaitingSignatureCapture;
    /**
     * Count of wrong operator PINs for the current prompt. Each notify method that raises an
     * operator prompt sets it back to 0, and the submit methods count it up.
     */
    protected volatile int operatorPinFailures;

    /**
     * Mag-stripe and keyed-entry security values; buildOnlineData adds them as extended properties
     * only for ContactMag and PanKeyEntry reads.
     */
    protected String dukptKsn;
    protected String onlinePinBlock;
    protected String onlinePinKsn;

    /**
     * completeTransaction keeps the completion details here only while declineReset is set and the
     * transaction is still uncommitted; registerTransaction attaches them to approved and
     * partially approved register entries.
     */
    protected CompletionDetails completionDetails;
    protected String maskedPan;
    protected String cardHashKey;
    protected String cardReference;
    protected String cardHolderId;
    protected ContactlessSCARequired contactlessScaRequired;
    /**
     * Set when completeTransaction stores a request in the offline queue; registerTransaction
     * marks it Pending and attaches it to the register entry.
     */
    protected OfflineQueueEntry offlineEntry;

    /**
     * Each of these locks pairs one blocking request with the callback that ends it:
     * configuration, connection, pin pad info and printing.
     */
    private final Object configLock;
    private final Object connectLock;
    private final Object infoLock;
    private final Object printLock;

    /**
     * Written by notifyPinPadInfoResult or handleDisconnection before they notify infoLock, and
     * returned by requestPinPadInfo after its wait.
     */
    DeviceStatusHolder pinPadInfoResult = null;
    /**
     * Volatile because notifyConfigurationResult writes it on a thread of its own, while
     * requestConfiguration reads it after waking on configLock.
     */
    private volatile Parameters configurationResult = null;

    protected TmsConfigClient commandQueue;

    enum ConnectionType {
        Usb, Bluetooth, TcpIp, Unknown
    }

    /**
     * Idle is the only state the info, configuration and print requests accept. The notify methods
     * for configuration, firmware and reboot move it to their own state, and the request methods
     * set it back to Idle when they finish.
     */
    enum ProcessState {
        Idle, Configuration, Firmware, PinPadInfo, Rebooting, Printing
    }

    protected enum ProcessType {
        Unknown, Online, OfflineApproval, OfflineDecline
    }

    /**
     * buildOnlineData acts on two of these values: Offline adds force-accept when forced
     * acceptance was given, and VoiceReferral leaves out the mag-stripe DUKPT and online PIN
     * properties.
     */
    protected enum OnlineDataType {
        Unknown, Auth, Conf, Void, Offline, DeferredAuth, VoiceReferral, Delayed
    }

    /**
     * resetTransactionState sets this back to the Unknown value for each transaction.
     */
    protected enum ContactlessSCARequired {
        ContactlessSCARequiredUnknown,
        ContactlessSCARequiredNotPossible,
        ContactlessSCARequiredOnlinePIN,
        ContactlessSCARequiredFallforwardToContact
    }

    /**
     * Interface the card was read on, reset to Unknown for each transaction;
     * isAmountConfirmationRequired throws while it is Unknown.
     */
    protected enum InterfaceType {
        Unknown, ContactEMV, ContactMag, ContactlessEMV, ContactlessMag, PanKeyEntry;

        /**
         * Only the two contactless values count here; Unknown and PanKeyEntry do not.
         */
        public boolean isContactless() {
            return this == ContactlessEMV || this == ContactlessMag;
        }
    }

    /**
     * Pair returned by buildOnlineData. The constructor keeps the two lists it is given, not
     * copies, so later changes to those lists show through the getters.
     */
    protected class OnlineData {

        private ArrayList<ICCTag> iccTags;
        private ArrayList<ExtendedProperty> extendedProperties;

        public OnlineData(ArrayList<ICCTag> iccTags, ArrayList<ExtendedProperty> extendedProperties) {
            this.iccTags = iccTags;
            this.extendedProperties = extendedProperties;
        }

        public ArrayList<ICCTag> getIccTags() {
            return iccTags;
        }

        public ArrayList<ExtendedProperty> getExtendedProperties() {
            return extendedProperties;
        }
    }

    /**
     * Returned by getDeviceCapabilities. startTransaction reads accountVerificationSupported and
     * delayOnlineSupported to refuse transactions the device cannot run.
     */
    protected class DeviceCapabilities {
        boolean capabilityA;
        boolean capabilityB;
        boolean capabilityC;
        boolean capabilityD;
        boolean capabilityE;
        boolean capabilityF;
        boolean capabilityG;
        boolean capabilityH;
        boolean capabilityI;
        boolean capabilityJ;
        boolean accountVerificationSupported;
        boolean delayOnlineSupported;
        boolean deviceTonesEnabled;
    }

    /**
     * Per-transaction flags, replaced as a whole by resetTransactionState. The volatile fields are
     * written by the submit methods on the operator's thread and read by the transaction thread
     * after it wakes on stateLock.
     */
    protected class TransactionCheckList {
        boolean reservedFlagA;
        /**
         * Result of the deferred authorisation prompt, as set by submitDeferredAuthorization.
         */
        volatile boolean deferredAuthApproved;
        boolean onlinePinPresent;
        boolean reservedFlagD;
        boolean reservedFlagE;
        boolean reservedFlagF;
        /**
         * Set from the AutoConfirm parameter. updateCompletionState moves a transaction to
         * Committed only while this is true.
         */
        boolean autoConfirm;
        boolean reservedFlagI;
        boolean reservedFlagJ;
        /**
         * Set only when the device supports delayed online processing. requestOnlineAuthorisation
         * then skips the server call, and notifyTransactionResult leaves out the amount.
         */
        boolean delayOnlineProcessing;
        boolean reservedFlagLowerA;
        /**
         * Once true, isOfflineApprovalAllowed refuses offline approval for contact mag-stripe
         * reads; stored-transaction requests also carry this value.
         */
        boolean cardholderVerified;
        boolean reservedFlagC;
        boolean estimateDisabled;
        boolean amountConfirmed;
        /**
         * While true, the operator PIN check is skipped, but every submit method then records the
         * operator's answer as not approved.
         */
        volatile boolean operatorPinBypassed;
        volatile boolean reservedFlagH;
        volatile boolean voiceReferralApproved;
        volatile boolean idVerified;
        boolean reservedFlagL;
        volatile boolean forceAccepted;
        boolean reservedFlagN;
        volatile boolean partialApprovalConfirmed;
        /**
         * Set by checkMagStripeSignature and updateFromIccTags; updateFromIccTags may clear it
         * again for refunds and account verification.
         */
        boolean fallbackRequired;
        boolean signatureProcessed;
        /**
         * checkMagStripeSignature sets fallbackRequired only while this is false.
         */
        boolean contactMagFallbackDone;
        /**
         * Read by completeTransaction and cleared by updateCompletionState on failed completions.
         * While it is set, an offline decline does not stop completion, and the completion details
         * are kept.
         */
        boolean declineReset;
        boolean reservedFlagT;
        /**
         * Set by completeTransaction after a completion request is queued offline;
         * updateCompletionState treats a queued request like an online approval.
         */
        boolean offlineStored;
        boolean offlineDeclined;
        boolean reservedFlagW;
        boolean reservedFlagX;
        boolean reservedFlagY;
        /**
         * Set when the online authorisation request has been sent and cleared by archiveIccTags;
         * isOfflineApprovalAllowed needs it to be true.
         */
        boolean onlineRequested;
        /**
         * Starts true, and archiveIccTags sets it true again.
         */
        boolean transactionStarted = true;
        volatile boolean reservedFlagLowerI = true;
        boolean reservedFlagG = true;
        /**
         * Flags and values of a MiuraPinPad transaction; all start false or null.
         */
        boolean aborted;
        boolean alternateAccountSelected;
        boolean approved;
        boolean approvedWithIdentification;
        boolean belowFloorLimit;
        boolean cardDetailsNotified;
        boolean cardDetailsOnly;
        boolean cardDetailsRequest;
        boolean cardDetailsRequested;
        boolean cardInserted;
        boolean checkCodeRequired;
        boolean confirmationPending;
        boolean confirmationRequired;
        boolean contactlessAlertTonePlayed;
        boolean contactlessAvailable;
        boolean contactlessCardDetected;
        boolean contactlessErrorTonePlayed;
        boolean contactlessOnlinePin;
        boolean contactlessResultReceived;
        boolean contactlessRetryRequested;
        boolean contactlessSuccessTonePlayed;
        boolean creditOrDebitSelected;
        boolean deferredAuthorisationRequired;
        boolean deferredAuthorization;
        boolean deferredAuthorizationPending;
        boolean emvDataSent;
        boolean fallback;
        boolean forceOnline;
        boolean forcedAcceptance;
        boolean forcedAcceptanceAccepted;
        boolean forcedAcceptanceRequired;
        boolean getCardDetailsOnly;
        boolean getCardDetailsStarted;
        boolean gratuityStarted;
        boolean iccUnavailable;
        boolean idVerificationRequired;
        boolean magOnlinePin;
        boolean magstripeFallback;
        boolean merchantTerminate;
        boolean merchantTerminated;
        boolean msrFallback;
        boolean offline;
        boolean offlineAllowed;
        boolean offlineApproved;
        boolean offlineDecision;
        boolean offlineDeclineAccepted;
        boolean offlineRecorded;
        boolean onlineAuthCompleted;
        boolean onlineAuthorised;
        boolean onlinePending;
        boolean onlinePinEntered;
        boolean onlinePinRequired;
        boolean onlinePinUsed;
        boolean operatorPinRequired;
        boolean partialApprovalAccepted;
        boolean proceed;
        boolean riskManagementRequested;
        boolean signatureRequired;
        boolean signatureVerificationDone;
        boolean signatureVerified;
        boolean terminated;
        boolean terminationPending;
        boolean transactionActive;
        boolean tryAnotherInterface;
        boolean userCancelled;
        boolean voidIfApproved;
        boolean voidOnAbort;
        boolean voidRequired;
        String amount;
        Currency currency;
        String cardType;
        String merchantReference;
    }

    /**
     * Names that the EMV tag map's values are compared with in buildOnlineData; most are also used
     * as extended property names in the request.
     */
    protected static class DataMapIdentifiers {

        // primary Key-Value pairs
        static final String encryptedCardDetails = "ENCRYPTEDCARDDETAILS";

        /**
         * Property name sent with getDukptProduct whenever a DUKPT KSN is sent.
         */
        static final String dukptProduct = "dukptproduct";
        static final String dukptKsnKey = "dukptksn";

        /**
         * A tag mapped to iccMaskedTrack2 fills track2 and is dropped from the tag list, while a
         * tag mapped to msdMaskedTrack2 fills track2 and is still sent.
         */
        static final String iccMaskedTrack2 = "icc-masked-track2";
        static final String msdMaskedTrack2 = "msd-masked-track2";

        static final String maskedPanKey = "masked-pan";

        /**
         * A tag mapped to this name is turned into extended properties only while hasOnlinePin
         * returns true.
         */
        static final String onlinePinBlockKey = "onlinepin-block";
        static final String onlinePinTypeKey = "onlinepin-type";
        static final String onlinePinProductKey = "onlinepin-product";
        static final String onlinePinDukptKsnKey = "onlinepin-dukptksn";
    }

    /**
     * Bluetooth is the connection type when none is given.
     */
    PinPad(String address, Context context) {
        this(address, context, ConnectionType.Bluetooth);
    }

    /**
     * The status starts as Disconnected, so waitForConnection blocks until the first status report
     * arrives.
     */
    PinPad(String address, Context context, ConnectionType connectionType) {

        processType = ProcessType.Unknown;
        processState = ProcessState.Idle;
        interfaceType = InterfaceType.Unknown;
        checkList = new TransactionCheckList();
        pendingMessages = new PanKeyEntry();
        configLock = new Object();
        connectLock = new Object();
        infoLock = new Object();
        printLock = new Object();
        deviceStatus = new DeviceStatus();
        commandQueue = new TmsConfigClient();
        this.connectionType = connectionType;
        transactionRegister = PropertyStore.getInstance();
        this.address = address;
        this.context = context;
        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
    }

    /**
     * With no properties, a USB device goes to MiuraPinPad. Otherwise the pin pad name picks the
     * device family, and for DeviceIdentifier.isMiura names the connection type text, compared
     * case-insensitively, picks the constructor.
     */
    static PinPad createPinPad(ChipDnaMobileProperties properties, Context context, UsbDevice device) throws PaymentDeviceException {

        if (properties == null && device != null) {
            // without properties a plugged in USB device is handled by the Miura implementation
            return new MiuraPinPad(device, null, context);
        }

        String pinPadName = properties.getPinpadName();

        // A name accepted here with any other connection type falls out of this branch and ends in
        // the NoDeviceSelected exception below.
        if (DeviceIdentifier.isMiura(pinPadName)) {
            String connectionType = properties.getConnectionType();
            if ("BLUETOOTH_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                return new MiuraPinPad(pinPadName, context);
            }
            if ("USB_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                return new MiuraPinPad(device, pinPadName, context);
            }
            if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                return new MiuraPinPad(pinPadName, properties.getPinPadIpAddress(), properties.getPinPadPort(), context);
            }
        } else if (DeviceIdentifier.isDbp(pinPadName)) {
            return new Bluepad50(pinPadName, context);
        } else if (DeviceIdentifier.isChb(pinPadName)) {
            return new ChipDnaDevice(pinPadName, context);
        }

        // Reached for names that no identifier accepts, and for a Miura name with an unmatched
        // connection type.
        throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
    }

    /**
     * We need wait for the connection result because appropriate errors
     * codes can be returned from a failure.
     */
    void waitForConnection() throws PaymentDeviceException {

        // The connection is opened before the monitor is taken, so a status report can arrive
        // before the wait has started: the wait only runs while no report has come.
        openConnection();

        // wait for notification - any error results are returned
        // in an exception if the connection was not successful
        synchronized (connectLock) {
            try {
                // The loop re-checks after every wake, so a notify that leaves the device still
                // disconnected with no error keeps the caller waiting. It ends when the status
                // moves off Disconnected or an error code is set.
                while (deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected
                        && deviceStatus.getErrorCode() == null) {
                    connectLock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the checks below then run on whatever
                // status is current.
                e.printStackTrace();
            }
        }

        // Only a failed state that has an error code throws. Connected and ConnectedUnconfigured
        // return normally, and so does a status left Disconnected with no error code after an
        // interrupt.
        if (deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected &&
                deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
            if (deviceStatus.getErrorCode() != null) {
                throw new PaymentDeviceException(deviceStatus.getErrorCode());
            }
        }
    }

    /**
     * waitForConnection calls this before it waits. The wait ends only when connectLock is
     * notified while deviceStatus is off Disconnected or holds an error code, which is what
     * updateDeviceStatusAsync does.
     */
    protected abstract void openConnection() throws PaymentDeviceException;

    abstract void applyProperties(ChipDnaMobileProperties properties) throws PaymentDeviceException;

    abstract void sendPinPadCommand(String command, int timeout) throws PaymentDeviceException;

    protected abstract void startTransactionRequest(String amount, ChipDnaMobileAmountTypeEnum amountType, String reference, TransactionTypeEnum transactionType, ChipDnaMobileProperties properties) throws ConfigurationException;

    /**
     * submitUserConfirmation passes operator confirmations to this method.
     */
    abstract void submitOperatorResponse(boolean approved, String operatorPin) throws TransactionException;

    /**
     * requestPinPadInfo calls this while holding infoLock and then waits; the wait ends on
     * notifyPinPadInfoResult or handleDisconnection.
     */
    protected abstract void readPinPadInfo() throws PaymentDeviceException;

    abstract void cancelOperation() throws PaymentDeviceException;

    abstract void closeConnection();

    abstract boolean isConnected();

    /**
     * requestConfiguration calls this while holding configLock and then waits for
     * notifyConfigurationResult or handleDisconnection to notify that lock.
     */
    protected abstract void startConfiguration() throws ConfigurationException;

    /**
     * Used for the online authorisation request and for the encoded request of a DelayOnline
     * completion.
     */
    protected abstract RequestPayload createRequestPayload();

    abstract void restartPinPad() throws PaymentDeviceException;

    /**
     * isOfflineApprovalAllowed uses this for contact EMV reads, and hasContactlessCvm for
     * contactless ones.
     */
    protected abstract boolean hasContactCvm();

    protected abstract boolean hasContactlessCvm();

    /**
     * startTransaction reads this for account verification and delayed online processing.
     */
    protected abstract DeviceCapabilities getDeviceCapabilities();

    abstract void startFirmwareUpdate() throws PaymentDeviceException;

    /**
     * buildOnlineData looks up lower-cased tag ids in this map and compares the mapped value with
     * the DataMapIdentifiers names, so its keys have to be lower case.
     */
    protected abstract HashMap<String, String> getEmvTagMap();

    /**
     * Only the keys matter: buildOnlineData drops any tag whose lower-cased id is present, unless
     * the tag map or the issuer-script rule matched the tag first.
     */
    protected abstract HashMap<String, Boolean> getIgnoredTagMap();

    /**
     * Sent as the dukptproduct property next to a DUKPT KSN; for tag data it is left out when
     * null.
     */
    protected abstract String getDukptProduct();

    protected abstract String getOnlinePinProduct();

    protected abstract String getOnlinePinType();

    /**
     * When false, an online PIN block tag is not converted and passes through as an ordinary tag.
     */
    protected abstract boolean hasOnlinePin();

    DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * The method is synchronized on the instance, so only one caller at a time gets past the Idle
     * check. It blocks until the device reports or the connection drops.
     */
    synchronized DeviceStatusHolder requestPinPadInfo(ChipDnaMobileProperties properties) throws PaymentDeviceException {

        this.properties = properties;

        // A busy device yields a holder marked inactive with the DeviceBusy message instead of an
        // exception, unlike requestConfiguration and printReceipt.
        if (processState != ProcessState.Idle) {
            DeviceStatusHolder result = new DeviceStatusHolder();
            result.setActive(false);
            result.setMessage(ConfigurationErrorCode.DeviceBusy.getErrorString());
            result.setStatus(deviceStatus);
            return result;
        }

        processState = ProcessState.PinPadInfo;

        synchronized (infoLock) {

            // readPinPadInfo runs while infoLock is held, so a notifier on another thread cannot
            // take the lock and notify until wait has released it.
            readPinPadInfo();

            try {
                // A single wait, not a loop: an interrupt or any notifyAll on infoLock ends it,
                // and the method returns pinPadInfoResult as it stands.
                infoLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Set back to Idle whether a result arrived or not.
        processState = ProcessState.Idle;
        return pinPadInfoResult;
    }

    /**
     * Checks the connection before the busy state, so a disconnected device that is also busy
     * reports PinPadNotConnected.
     */
    synchronized Parameters requestConfiguration(ChipDnaMobileProperties properties) throws ConfigurationException {

        if (!isConnected()) {
            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
        }

        if (processState != ProcessState.Idle) {
            throw new ConfigurationException(ConfigurationErrorCode.DeviceBusy);
        }

        this.properties = properties;
        requestBuilder = new CardEaseXmlProcessor(this.properties);

        synchronized (configLock) {
            // startConfiguration runs under configLock before processState changes, and wait
            // releases the lock, so notifyConfigurationResult's thread can notify only once this
            // thread is waiting.
            startConfiguration();
            processState = ProcessState.Configuration;
            try {
                configLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The result is whatever notifyConfigurationResult or handleDisconnection stored; after an
        // interrupt the field is returned unchanged.
        processState = ProcessState.Idle;
        return configurationResult;
    }

    /**
     * Blocks until the device reports a print outcome through the callback. The base requestPrint
     * throws DevicePrinterNotSupported, so only subclasses that override it can print.
     */
    final Parameters printReceipt(final String reference) throws ConfigurationException, PaymentDeviceException {

        if (!isConnected()) {
            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
        }

        if (processState != ProcessState.Idle) {
            throw new ConfigurationException(ConfigurationErrorCode.DeviceBusy);
        }

        // Printing makes the other blocking requests fail as busy until the finally block restores
        // Idle.
        processState = ProcessState.Printing;
        final Parameters printResult = new Parameters();

        // The callback may run on any thread; it fills printResult under printLock and notifies,
        // which ends the wait loop below.
        ResultCallback callback = new ResultCallback() {

            @Override
            public void onResult(boolean isSuccess, AbstractChipDnaMobileErrorCode chipDnaMobileErrorCode) {

                synchronized (printLock) {
                    if (isSuccess) {
                        // Adding the result key makes printResult non-empty, which is the
                        // condition the waiting loop tests.
                        printResult.add(ParameterKeys.ReceiptPrintResult, "True");
                    } else {
                        printResult.add(ParameterKeys.ReceiptPrintResult, "False");
                        // The error code is dereferenced here, so a failure has to come with a
                        // non-null code.
                        printResult.addError(chipDnaMobileErrorCode.getErrorString());
                    }

                    printLock.notify();
                }
            }
        };

        try {
            // If the device answers at once on this thread, the callback has already filled
            // printResult before the wait, and the loop below does not wait at all.
            requestPrint(reference, callback);

            synchronized (printLock) {
                // Looping on isEmpty means a wake that comes before any result was added just
                // waits again.
                while (printResult.isEmpty()) {
                    printLock.wait();
                }
            }
        } catch (PaymentDeviceException pde) {
            throw pde;
        } catch (InterruptedException pde) {
            // An interrupt while waiting is reported as a General device error.
            throw new PaymentDeviceException(PaymentDeviceErrorCode.General);
        } finally {
            // Runs after success, failure and interrupt alike, so the device does not stay in
            // Printing after this method returns.
            processState = ProcessState.Idle;
        }

        return printResult;
    }

    /**
     * Parses and checks the caller's parameters into the per-transaction fields and then hands off
     * to startTransactionRequest. Every check throws before the device is asked for anything, and
     * because the reset runs first, a rejected start still leaves the previous transaction's data
     * cleared.
     */
    void startTransaction(Parameters parameters, ChipDnaMobileProperties properties) throws ConfigurationException,
            TransactionException {

        // Must come first, because it replaces errors, checkList and merchantDefinedFields, which
        // the steps below write to.
        resetTransactionState();

        amount = parameters.getValue(ParameterKeys.Amount);
        reference = parameters.getValue(ParameterKeys.UserReference);

        // Matched case-insensitively; any other text leaves transactionType null, so none of the
        // type-specific checks below apply.
        String tempTransactionType = parameters.getValue(ParameterKeys.TransactionType);

        if ("SALE".equalsIgnoreCase(tempTransactionType)) {
            transactionType = TransactionTypeEnum.SALE;
        } else if ("REFUND".equalsIgnoreCase(tempTransactionType)) {
            transactionType = TransactionTypeEnum.REFUND;
        } else if ("ACCOUNT_VERIFICATION".equalsIgnoreCase(tempTransactionType)) {

            transactionType = TransactionTypeEnum.ACCOUNT_VERIFICATION;

            // Account verification needs both the device capability and pre-auth support in the
            // properties.
            if (!getDeviceCapabilities().accountVerificationSupported || !properties.isPreAuthsSupported()) {
                throw new TransactionException(TransactionErrorCode.AccountVerificationNotSupported);
            }
        }

        // Actual is the default. The amount type parameter is read only for a SALE with end-of-day
        // tipping enabled; in every other case it is ignored.
        ChipDnaMobileAmountTypeEnum tempAmountType = ChipDnaMobileAmountTypeEnum.Actual;

        if (parameters.containsKey(ParameterKeys.AmountType) &&
                transactionType == TransactionTypeEnum.SALE &&
                ChipDnaMobileLocalProperties.INSTANCE.isEndOfDayTipping()) {

            String value = parameters.getValue(ParameterKeys.AmountType);

            if ("ESTIMATED_AMOUNT".equalsIgnoreCase(value)) {
                tempAmountType = ChipDnaMobileAmountTypeEnum.Estimate;
            } else if ("ACTUAL_AMOUNT".equalsIgnoreCase(value)) {
                // no-op all defaulting values have already been set
            } else {
                // Compared case-insensitively, so estimated_amount is accepted while ESTIMATE is
                // rejected with AmountTypeInvalid.
                throw new TransactionException(TransactionErrorCode.AmountTypeInvalid);
            }
        }

        // Refunds need standalone refund support and, when configured, the operator PIN given with
        // the parameters; a missing or different PIN fails at once with OperatorPinIncorrect, with
        // no retry count.
        if (transactionType == TransactionTypeEnum.REFUND) {
            if (!properties.isStandaloneRefundsSupported()) {
                throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);
            }

            if (properties.isOperatorPinRequiredForRefunds()) {
                if (!parameters.containsKey(ParameterKeys.OperatorPin) ||
                        !properties.getOperatorPin().equals(parameters.getValue(ParameterKeys.OperatorPin))) {
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
            }
        }

        // Parameters with a null value are skipped, and names are matched by substring, so any key
        // containing MERCHANT_DEFINED_FIELD_ is tried.
        for (Parameter parameter : parameters.toList()) {
            if (parameter.getValue() != null) {
                if (parameter.getKey().contains("MERCHANT_DEFINED_FIELD_")) {
                    String key = parameter.getKey();

                    try {
                        // The index is the fourth part after splitting on underscores:
                        // MERCHANT_DEFINED_FIELD_7 splits into MERCHANT, DEFINED, FIELD and 7,
                        // giving 7. A key such as X_MERCHANT_DEFINED_FIELD_3 gives FIELD, fails to
                        // parse and is dropped by the catch below.
                        Integer mdfIndex = Integer.parseInt(key.split("_")[3]);

                        // Only indexes 1 to 20 are kept; 0 or 21 are dropped without an error.
                        if (mdfIndex <= 20 && mdfIndex > 0) {
                            merchantDefinedFields.put(key, parameter.getValue());
                        }
                    } catch (Exception e) {
                        // no-op, if the parameter can not be parsed, the exception should be ignored
                    }
                }
            }
        }

        // The vault id and command are overwritten only when given; otherwise they keep the null
        // set by the reset.
        if (parameters.getValue(ParameterKeys.CustomerVaultId) != null) {
            customerVaultId = parameters.getValue(ParameterKeys.CustomerVaultId);
        }

        if (parameters.getValue(ParameterKeys.CustomerVaultCommand) != null) {
            customerVaultCommand = parameters.getValue(ParameterKeys.CustomerVaultCommand);
        }

        if (parameters.containsKey(ParameterKeys.PANKeyEntry)) {
            // Only the exact text True turns keyed entry on; true or TRUE set it to false.
            panKeyEntry = parameters.getValue(ParameterKeys.PANKeyEntry).equals("True");
        }

        // AutoConfirm is compared with True in the same way, and a missing key leaves the flag at
        // its default of false.
        if ("True".equals(parameters.getValue(ParameterKeys.AutoConfirm))) {
            checkList.autoConfirm = true;
        }

        String billingPostalCode = null;

        if (parameters.containsKey(ParameterKeys.BillingZipCode) || parameters.containsKey(ParameterKeys.BillingPostalCode)) {
            // When both keys are given, the postal code wins over the zip code.
            String key = parameters.containsKey(ParameterKeys.BillingPostalCode) ? ParameterKeys.BillingPostalCode : ParameterKeys.BillingZipCode;
            billingPostalCode = parameters.getValue(key);
        }

        // Billing information is built when any one billing value is present, and the absent
        // values are passed as null.
        if (parameters.getValue(ParameterKeys.BillingAddress1) != null ||
                parameters.getValue(ParameterKeys.BillingAddress2) != null ||
                parameters.getValue(ParameterKeys.BillingCity) != null ||
                parameters.getValue(ParameterKeys.BillingState) != null ||
                billingPostalCode != null ||
                parameters.getValue(ParameterKeys.BillingCountry) != null ||
                parameters.getValue(ParameterKeys.BillingEmailAddress) != null ||
                parameters.getValue(ParameterKeys.BillingPhoneNumber) != null) {

            billingInformation = new BillingInformation(parameters.getValue(ParameterKeys.BillingAddress1),
                    parameters.getValue(ParameterKeys.BillingAddress2),
                    parameters.getValue(ParameterKeys.BillingCity),
                    parameters.getValue(ParameterKeys.BillingState),
                    billingPostalCode,
                    parameters.getValue(ParameterKeys.BillingCountry),
                    parameters.getValue(ParameterKeys.BillingEmailAddress),
                    parameters.getValue(ParameterKeys.BillingPhoneNumber));
        } else {
            billingInformation = null;
        }

        // Level 2 data needs only one of the purchase order number or the tax amount.
        if (parameters.getValue(ParameterKeys.PurchaseOrderNumber) != null ||
                parameters.getValue(ParameterKeys.TaxAmount) != null) {
            purchaseLevel2Data = new PurchaseLevel2Data(parameters.getValue(ParameterKeys.PurchaseOrderNumber),
                    parameters.getValue(ParameterKeys.TaxAmount));
        } else {
            purchaseLevel2Data = null;
        }

        // Only the exact text True asks for delayed online processing, and the request is refused
        // with DelayOnlineProcessingNotSupported when the device lacks the capability.
        if ("True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
            if (!getDeviceCapabilities().delayOnlineSupported) {
                throw new TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported);
            }
            checkList.delayOnlineProcessing = true;
        }

        // The parsed amount type is passed on only through this call.
        startTransactionRequest(amount, tempAmountType, reference, transactionType, properties);
    }

    /**
     * Resets the transaction fields and then applies the given properties to the device; this
     * method does not itself store them in the properties field.
     */
    void startProcessing(ChipDnaMobileProperties properties) throws PaymentDeviceException {
        resetTransactionState();
        applyProperties(properties);
    }

    /**
     * Returns true only when a signature capture prompt is open. The signature is stored and the
     * flag cleared under stateLock before the notify, so the waiting thread sees both when it
     * wakes; otherwise nothing changes and false is returned.
     */
    boolean submitSignature(Signature signature) {
        synchronized (stateLock) {
            if (awaitingSignatureCapture) {
                this.signature = signature;
                this.awaitingSignatureCapture = false;
                stateLock.notify();

                return true;
            }
        }

        return false;
    }

    Signature getSignature() {
        return this.signature;
    }

    /**
     * Records the operator's answer to the signature check. A wrong operator PIN throws
     * OperatorPinIncorrect while retries remain and leaves the prompt open; once the retries run
     * out, the error goes into errors and the answer becomes a decline.
     */
    void submitSignatureResult(boolean approved, String operatorPin) throws TransactionException {

        if (awaitingSignatureVerification) {

            // The PIN is checked only for an approval, only when the properties require it, and
            // only while the PIN has not been bypassed; a decline never needs a PIN.
            if (approved &&
                    properties.isOperatorPinRequiredForVerification() &&
                    !checkList.operatorPinBypassed) {

                ChipDnaMobileUtils.validateOperatorPin(operatorPin, "signatureVerification");

                String currentPin = properties.getOperatorPin();

                if (!operatorPin.equals(currentPin)) {

                    operatorPinFailures++;

                    // With 3 retries configured, the first and second wrong PINs give counts 1 and
                    // 2, both below 3, so each pauses and throws; the third gives 3, stops
                    // throwing and turns the approval into a decline.
                    if (operatorPinFailures < properties.getOperatorPinRetries()) {
                        try {
                            // Pauses three seconds before each rejected attempt; an interrupt cuts
                            // the pause short and has no other effect.
                            TimeUnit.SECONDS.sleep(3);
                        } catch (InterruptedException e) {
                            // an interrupted delay is ignored
                        }

                        // awaitingSignatureVerification is still true at this point, so the prompt
                        // stays open and the operator can submit again.
                        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                    } else {
                        errors.add(TransactionErrorCode.OperatorPinIncorrect);
                        approved = false;
                    }
                }
            }

            // A bypassed operator PIN always yields a decline, even when the operator approved.
            transactionApproved = approved && !checkList.operatorPinBypassed;

            awaitingSignatureVerification = false;
            // Marks the signature step as done before the transaction thread is woken.
            checkList.signatureProcessed = true;

            // notify wakes a single thread waiting on stateLock.
            synchronized (stateLock) {
                stateLock.notify();
            }
        }
    }

    /**
     * Follows the same PIN and retry rules as submitSignatureResult and returns at once when no
     * voice referral prompt is open. On an effective approval the auth code is validated and
     * written into authResponse.
     */
    void submitVoiceReferralResult(boolean approved, String authCode, String operatorPin) throws TransactionException {

        if (!awaitingVoiceReferral) {
            return;
        }

        if (approved &&
                properties.isOperatorPinRequiredForVerification() &&
                !checkList.operatorPinBypassed) {

            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "voiceReferral");
            final String currentPin = properties.getOperatorPin();

            if (!operatorPin.equals(currentPin)) {

                operatorPinFailures++;

                if (operatorPinFailures < properties.getOperatorPinRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        // an interrupted delay is ignored
                    }

                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                } else {
                    errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    approved = false;
                }
            }
        }

        if (approved && !checkList.operatorPinBypassed) {
            // If the validator throws, the lines below are not reached and the prompt stays open.
            ChipDnaMobileUtils.validateVoiceReferralAuthCode(authCode);
            // authResponse is dereferenced here, so this answer needs an existing authorisation
            // response.
            authResponse.setAuthCode(authCode);
        }

        // completeTransaction reads this flag to choose between an approved and a declined voice
        // referral request.
        checkList.voiceReferralApproved = (approved && !checkList.operatorPinBypassed);
        awaitingVoiceReferral = false;

        synchronized (stateLock) {
            stateLock.notify();
        }
    }

    /**
     * Follows the same PIN and retry rules as submitSignatureResult; the outcome goes to
     * checkList.idVerified and the waiting thread is woken.
     */
    void submitIdVerification(boolean approved, String operatorPin) throws TransactionException {

        if (!awaitingIdVerification) {
            return;
        }

        if (approved &&
                properties.isOperatorPinRequiredForVerification() &&
                !checkList.operatorPinBypassed) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "idVerified");

            String currentPin = properties.getOperatorPin();

            if (!operatorPin.equals(currentPin)) {

                operatorPinFailures++;

                if (operatorPinFailures < properties.getOperatorPinRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        // an interrupted delay is ignored
                    }

                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                } else {
                    errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    approved = false;
                }
            }
        }

        checkList.idVerified = (approved && !checkList.operatorPinBypassed);

        awaitingIdVerification = false;

        synchronized (stateLock) {
            stateLock.notify();
        }
    }

    /**
     * Follows the same PIN and retry rules; the outcome goes to checkList.forceAccepted, which
     * buildOnlineData turns into a force-accept property for Offline data.
     */
    void submitForceAcceptance(boolean approved, String operatorPin) throws TransactionException {

        if (!awaitingForceAcceptance) {
            return;
        }

        if (approved &&
                properties.isOperatorPinRequiredForVerification() &&
                !checkList.operatorPinBypassed) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "forceAcceptance");

            String currentPin = properties.getOperatorPin();

            if (!operatorPin.equals(currentPin)) {

                operatorPinFailures++;

                if (operatorPinFailures < properties.getOperatorPinRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        // an interrupted delay is ignored
                    }

                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                } else {
                    errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    approved = false;
                }
            }
        }

        checkList.forceAccepted = (approved && !checkList.operatorPinBypassed);
        awaitingForceAcceptance = false;

        synchronized (stateLock) {
            stateLock.notify();
        }
    }

    /**
     * Follows the same PIN and retry rules, but wraps the body in an if instead of returning
     * early, with the same effect; the outcome goes to checkList.deferredAuthApproved.
     */
    void submitDeferredAuthorization(boolean approved, String operatorPin) throws TransactionException {

        if (awaitingDeferredAuth) {

            if (approved &&
                    properties.isOperatorPinRequiredForVerification() &&
                    !checkList.operatorPinBypassed) {
                ChipDnaMobileUtils.validateOperatorPin(operatorPin, "continueDeferredAuthorization");

                String currentPin = properties.getOperatorPin();

                if (!operatorPin.equals(currentPin)) {

                    operatorPinFailures++;

                    if (operatorPinFailures < properties.getOperatorPinRetries()) {
                        try {
                            TimeUnit.SECONDS.sleep(3);
                        } catch (InterruptedException e) {
                            // an interrupted delay is ignored
                        }

                        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                    } else {
                        errors.add(TransactionErrorCode.OperatorPinIncorrect);
                        approved = false;
                    }
                }
            }

            checkList.deferredAuthApproved = (approved && !checkList.operatorPinBypassed);
            awaitingDeferredAuth = false;

            synchronized (stateLock) {
                stateLock.notify();
            }
        }
    }

    /**
     * Follows the same PIN and retry rules; the outcome goes to
     * checkList.partialApprovalConfirmed.
     */
    void submitPartialApproval(boolean approved, String operatorPin) throws TransactionException {

        if (!awaitingPartialApproval) {
            return;
        }

        if (approved &&
                properties.isOperatorPinRequiredForVerification() &&
                !checkList.operatorPinBypassed) {

            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "confirmPartialApproval");
            String currentPin = properties.getOperatorPin();

            if (!operatorPin.equals(currentPin)) {

                operatorPinFailures++;

                if (operatorPinFailures < properties.getOperatorPinRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        // an interrupted delay is ignored
                    }

                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                } else {
                    errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    approved = false;
                }
            }
        }

        checkList.partialApprovalConfirmed = (approved && !checkList.operatorPinBypassed);
        awaitingPartialApproval = false;

        synchronized (stateLock) {
            stateLock.notify();
        }
    }

    /**
     * Reads the expiry digits out of track2 and checks them; any failure is added to errors as
     * well as returned as false.
     */
    protected boolean isTrack2ExpiryValid() {
        return isExpiryValid(ChipDnaMobileUtils.extractExpiryDigits(track2));
    }

    /**
     * Returns false and records a reason in errors: ExpiryDateMissing for null or empty text,
     * otherwise the error code that validateCardExpiry throws with. A valid expiry leaves errors
     * untouched.
     */
    protected boolean isExpiryValid(String expiry) {
        boolean result = true;

        if (expiry == null || expiry.length() == 0) {
            result = false;
            errors.add(TransactionErrorCode.ExpiryDateMissing);
        } else {
            try {
                ChipDnaMobileUtils.validateCardExpiry(expiry, null);
            } catch (TransactionException tre) {
                result = false;
                errors.add(tre.getErrorCode());
            }
        }

        return result;
    }

    /**
     * The base device has no printer; printReceipt passes this exception on after its finally
     * block has reset the state to Idle.
     */
    protected void requestPrint(String reference, ResultCallback callback)
            throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.DevicePrinterNotSupported);
    }

    /**
     * Stores the transaction in the transaction register and then reports the result.
     */
    protected void registerTransaction(TransactionResponse transactionResponse, TransactionDetails details,
                                       Set<AbstractChipDnaMobileErrorCode> errors) {

        // With a null response nothing is stored, and only the result callback is sent.
        if (transactionResponse != null) {
            TransactionRegisterEntry entry = new TransactionRegisterEntry();
            entry.setUserReference(transactionResponse.getUserReference());

            // Account verifications are stored without amount and currency.
            if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                entry.setAmount(details.getAmount());
                entry.setCurrency(details.getCurrency());
            }

            // Live mode wins over the dev redirect; with neither set, STAGING is recorded.
            if (properties.isLiveMode()) {
                entry.setEnvironment("LIVE");
            } else if (properties.isRedirectToDev()) {
                entry.setEnvironment("DEV");
            } else {
                entry.setEnvironment("STAGING");
            }

            entry.setTransactionId(getTransactionId());
            entry.setFailureReason(properties.getCardEaseTerminalId());
            entry.setStatusMessage(properties.getApplicationIdentifier());
            entry.setDetails(details);
            entry.setErrorCode(DateUtils2.formatUtc(new Date()));
            entry.setCardHash(getCardHash());

            // The result comes from details. Any result other than the three listed leaves the
            // entry's result unset, and completion details are attached only for approvals.
            switch (details.getTransactionResult()) {
                case Approved:
                    entry.setResult(TransactionRegisterEntry.TransactionResult.Approved);
                    entry.setCompletionDetails(completionDetails);
                    break;
                case PartialApproval:
                    entry.setResult(TransactionRegisterEntry.TransactionResult.PartialApproval);
                    entry.setDetails(details);
                    entry.setCompletionDetails(completionDetails);
                    // applyPartialApproval returns the entry to use from here on, and its amount
                    // is copied into the response, so the reported amount matches the stored one.
                    entry = CardDataUtils.applyPartialApproval(entry);
                    transactionResponse.setAmount(entry.getAmount());
                    break;
                case Declined:
                    entry.setResult(TransactionRegisterEntry.TransactionResult.Declined);
                    break;
                default:
                    break;
            }

            // Both uncommitted states are stored as Authorised.
            switch (details.getTransactionState()) {
                case Void:
                    entry.setState(TransactionRegisterEntry.TransactionState.Voided);
                    break;
                case Committed:
                    entry.setState(TransactionRegisterEntry.TransactionState.Confirmed);
                    break;
                case UnCommitted:
                    entry.setState(TransactionRegisterEntry.TransactionState.Authorised);
                    break;
                case UnCommittedVoid:
                    entry.setState(TransactionRegisterEntry.TransactionState.Authorised);
                    break;
                case DelayedAuth:
                    entry.setState(TransactionRegisterEntry.TransactionState.Delayed);
                    break;
                default:
                    break;
            }

            // Read once into a local; a request queued offline is marked Pending when the
            // transaction is registered.
            OfflineQueueEntry offlineEntry = this.offlineEntry;
            if (offlineEntry != null) {
                offlineEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                entry.setOfflineQueueEntry(this.offlineEntry);
            }

            entry.getDetails().setAutoConfirm(checkList.autoConfirm);
            entry.getDetails().setDelayOnlineProcessing(checkList.delayOnlineProcessing);

            // A failed insert is only logged and added to the passed error set, so the result is
            // still reported.
            try {
                transactionRegister.insertTransactionRegisterEntry(entry);
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
                errors.add(e.getChipDnaMobileErrorCode());
            }

            // The receipt data in the response is built from the stored entry's details.
            transactionResponse.setDetails(ReceiptBuilder.create(entry.getDetails()));
            transactionResponse.setCardEaseReference(getCardEaseReference());
        }

        // Runs for null responses too; notifyTransactionResult resets the transaction fields after
        // building its callback.
        notifyTransactionResult(transactionResponse, errors);
    }

    /**
     * Like every notify method here, the callback is dropped without any error when the SDK
     * singleton is not initialised.
     */
    protected void notifyTransactionUpdate(TransactionUpdate updateStatus) {
        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.TransactionUpdate, updateStatus.getValue());

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ProcessUpdate,
                    parameters));
        }
    }

    /**
     * Notify interested parties that the user is required to sign for the
     * specified transaction.
     */
    protected void notifySignatureRequired(boolean responseRequired,
                                           boolean operatorPinRequired, ReceiptBuilder completionData) {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, (responseRequired) ? "True" : "False");
        parameters.add(ParameterKeys.OperatorPinRequired, (operatorPinRequired) ? "True" : "False");
        parameters.add(ParameterKeys.DigitalSignatureSupported, (!properties.isSignatureCaptureSupported()) ? "False" : "True");
        parameters.add(ParameterKeys.ReceiptData, ChipDnaMobileSerializer.serializeReceiptData(completionData.getSequencedFields()));
        // Any signature already captured for this transaction is included as Base64.
        if (signature != null) {
            parameters.add(ParameterKeys.SignatureData, signature.toBase64());
        }

        // Each new operator prompt starts the wrong-PIN count again from zero.
        operatorPinFailures = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.SignatureVerification,
                    parameters));
        }
    }

    /**
     * The referral number is passed through unchanged, and the operator answers through
     * submitVoiceReferralResult.
     */
    protected void notifyVoiceReferral(boolean responseRequired,
                                       String referralNumber,
                                       boolean operatorPinRequired) {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, (responseRequired) ? "True" : "False");
        parameters.add(ParameterKeys.OperatorPinRequired, (!operatorPinRequired) ?
                "False" : "True");
        parameters.add(ParameterKeys.ReferralNumber, referralNumber);

        operatorPinFailures = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.VoiceReferral,
                    parameters));
        }
    }

    /**
     * The operator answers through submitIdVerification; OperatorPinRequired follows the
     * verification property.
     */
    protected void notifyIdVerification() {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, "True");
        parameters.add(ParameterKeys.OperatorPinRequired, (!properties.isOperatorPinRequiredForVerification()) ?
                "False" : "True");

        operatorPinFailures = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.IdVerification,
                    parameters));
        }
    }

    /**
     * The operator answers through submitForceAcceptance; OperatorPinRequired follows the
     * verification property.
     */
    protected void notifyForcedAcceptance() {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, "True");
        parameters.add(ParameterKeys.OperatorPinRequired, (!properties.isOperatorPinRequiredForVerification()) ?
                "False" : "True");

        operatorPinFailures = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ForcedAcceptance,
                    parameters));
        }
    }

    protected void notifyDeferredAuthorization() {

        // Without an authorisation response the reason sent is ConnectionFailed; otherwise the
        // response's own reason is sent by its enum name.
        DeferredAuthorizationReason reason = DeferredAuthorizationReason.ConnectionFailed;

        if (authResponse != null) {
            reason = authResponse.getDeferredAuthorizationReason();
        }

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, "True");
        parameters.add(ParameterKeys.OperatorPinRequired, (properties.isOperatorPinRequiredForVerification()) ?
                "True" : "False");
        // Tells the listener whether an online PIN was collected, as buildOnlineData recorded it.
        parameters.add(ParameterKeys.OnlinePinPresent, (checkList.onlinePinPresent) ? "True" : "False");
        parameters.add(ParameterKeys.DeferredAuthorizationReason, reason.name());

        operatorPinFailures = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.
                    DeferredAuthorization, parameters));
        }
    }

    /**
     * The operator answers through submitPartialApproval; the amount authorised online is passed
     * on as given.
     */
    protected void notifyPartialApproval(String amountOnlineAuthorized) {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, "True");
        parameters.add(ParameterKeys.OperatorPinRequired, (!properties.isOperatorPinRequiredForVerification()) ?
                "False" : "True");
        parameters.add(ParameterKeys.AmountOnlineAuthorized, amountOnlineAuthorized);

        operatorPinFailures = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.PartialApproval,
                    parameters));
        }
    }

    /**
     * The application list is serialised under the AVAILABLE_APPLICATIONS key.
     */
    protected void notifyApplicationSelection(ArrayList<Application> availableApplications) {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, "True");
        parameters.add("AVAILABLE_APPLICATIONS", ChipDnaMobileSerializer.serializeAvailableApplications(availableApplications));

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ApplicationSelection,
                    parameters));
        }
    }

    /**
     * This notification needs no answer, so ResponseRequired is False.
     */
    protected void notifyUserNotification(UserNotification notification) {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, "False");
        parameters.add(ParameterKeys.UserNotification, notification.getValue());

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.UserNotification,
                    parameters));
        }
    }

    /**
     * The operator's signature comes back through submitSignature.
     */
    protected void notifySignatureCapture() {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.ResponseRequired, "True");

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.SignatureCapture,
                    parameters));
        }
    }

    /**
     * Builds the result parameters from the response, the authorisation response, the error set
     * and the encoded request, then resets the transaction fields and dispatches them. With a null
     * response only the payment method, the encoded request, the vault id and the errors are sent.
     */
    protected void notifyTransactionResult(TransactionResponse transactionResponse,
                                           Set<AbstractChipDnaMobileErrorCode> errors) {

        Parameters parameters = new Parameters();
        parameters.add(ParameterKeys.PaymentMethod, "CARD");

        if (transactionResponse != null) {

            // A state other than the five listed adds no TransactionState.
            switch (transactionResponse.getState()) {
                case Void:
                    parameters.add(ParameterKeys.TransactionState, "VOIDED");
                    break;
                case Committed:
                    parameters.add(ParameterKeys.TransactionState, "COMMITTED");
                    break;
                case UnCommitted:
                    parameters.add(ParameterKeys.TransactionState, "UNCOMMITTED");
                    break;
                case UnCommittedVoid:
                    parameters.add(ParameterKeys.TransactionState, "UNCOMMITTED_VOID");
                    break;
                case DelayedAuth:
                    parameters.add(ParameterKeys.TransactionState, "DELAYED");
                    break;
                default:
            }

            switch (transactionResponse.getTransactionType()) {
                case SALE:
                    parameters.add(ParameterKeys.TransactionType, "SALE");
                    break;
                case REFUND:
                    parameters.add(ParameterKeys.TransactionType, "REFUND");
                    break;
                case ACCOUNT_VERIFICATION:
                    parameters.add(ParameterKeys.TransactionType, "ACCOUNT_VERIFICATION");
                    break;
            }

            // Each optional text value is added only when non-null and non-empty, so listeners see
            // absent keys instead of empty strings.
            if (transactionResponse.getTransactionId() != null && transactionResponse.getTransactionId().length() > 0) {
                parameters.add(ParameterKeys.TransactionId, transactionResponse.getTransactionId());
            }
            if (transactionResponse.getUserReference() != null && transactionResponse.getUserReference().length() > 0) {
                parameters.add(ParameterKeys.UserReference, transactionResponse.getUserReference());
            }
            if (transactionResponse.getMaskedPan() != null && transactionResponse.getMaskedPan().length() > 0) {
                parameters.add(ParameterKeys.MaskedPan, transactionResponse.getMaskedPan());
            }
            if (transactionResponse.getPar() != null && transactionResponse.getPar().length() > 0) {
                parameters.add(ParameterKeys.Par, transactionResponse.getPar());
            }
            if (transactionResponse.getReceiptHeader() != null && transactionResponse.getReceiptHeader().length() > 0) {
                parameters.add(ParameterKeys.CardHolderFirstName, transactionResponse.getReceiptHeader());
            }
            if (transactionResponse.getReceiptFooter() != null && transactionResponse.getReceiptFooter().length() > 0) {
                parameters.add(ParameterKeys.CardHolderLastName, transactionResponse.getReceiptFooter());
            }
            if (transactionResponse.getAuthCode() != null && transactionResponse.getAuthCode().length() > 0) {
                parameters.add(ParameterKeys.AuthCode, transactionResponse.getAuthCode());
            }
            // The card hash is sent as a serialised collection with one element.
            if (transactionResponse.getCardHash() != null && transactionResponse.getCardHash().getValue().length() > 0) {
                parameters.add(ParameterKeys.CardHashCollection, ChipDnaMobileSerializer.serializeCardHashes(Arrays.asList(transactionResponse.getCardHash())));
            }
            if (transactionResponse.getCardReference() != null && transactionResponse.getCardReference().length() > 0) {
                parameters.add(ParameterKeys.CardReference, transactionResponse.getCardReference());
            }

            switch (transactionResponse.getResult()) {
                case Approved:
                    parameters.add(ParameterKeys.TransactionResult, "APPROVED");
                    break;
                case PartialApproval:
                    parameters.add(ParameterKeys.TransactionResult, "PARTIALLY_APPROVED");
                    break;
                case Declined:
                    parameters.add(ParameterKeys.TransactionResult, "DECLINED");
                    break;
            }

            // Reads the transactionType field and checkList rather than the response, so it has to
            // run before resetTransactionState below; the amount is left out for account
            // verification and for delayed online processing.
            if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && !checkList.delayOnlineProcessing) {
                parameters.add(ParameterKeys.Amount, transactionResponse.getAmount());
            }

            if (transactionResponse.getCardEaseReference() != null && transactionResponse.getCardEaseReference().length() > 0) {
                parameters.add(ParameterKeys.CardEaseReference, transactionResponse.getCardEaseReference());
            }
            if (transactionResponse.getTransactionDateTime() != null && transactionResponse.getTransactionDateTime().length() > 0) {
                // The local and UTC times share one format string, which is added at most once.
                parameters.add(ParameterKeys.DateTimeFormat, "dd/MM/yyyy HH:mm:ss");
                parameters.add(ParameterKeys.TransactionDateTime, transactionResponse.getTransactionDateTime());
            }
            if (transactionResponse.getTransactionDateTimeUtc() != null && transactionResponse.getTransactionDateTimeUtc().length() > 0) {
                if (!parameters.containsKey(ParameterKeys.DateTimeFormat)) {
                    parameters.add(ParameterKeys.DateTimeFormat, "dd/MM/yyyy HH:mm:ss");
                }
                parameters.add(ParameterKeys.TransactionDateTimeUtc, transactionResponse.getTransactionDateTimeUtc());
            }
            // Receipt data and both preformatted receipts are sent only when the receipt has at
            // least one field.
            if (transactionResponse.getDetails() != null && transactionResponse.getDetails().getSequencedFields().size() > 0) {
                parameters.add(ParameterKeys.ReceiptData, ChipDnaMobileSerializer.serializeReceiptData(transactionResponse.getDetails().getSequencedFields()));
                parameters.add(ParameterKeys.PreformattedCustomerReceipt, transactionResponse.getDetails().getReceiptText(false));
                parameters.add(ParameterKeys.PreformattedMerchantReceipt, transactionResponse.getDetails().getReceiptText(true));
            }

            // Currency is left out for account verification responses.
            if (transactionResponse.getCurrency() != null && transactionResponse.getTransactionType() != TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                parameters.add(ParameterKeys.Currency, transactionResponse.getCurrency().getCharCode());
            }

            if (transactionResponse.getCardScheme() != null) {
                parameters.add(ParameterKeys.CardSchemeId, transactionResponse.getCardScheme().toString());
            }

            if (transactionResponse.getAcquirerResponseCode() != null && transactionResponse.getAcquirerResponseCode().length() > 0) {
                parameters.add(ParameterKeys.AcquirerResponseCode, transactionResponse.getAcquirerResponseCode());
            }

            if (transactionResponse.getExpiryDate() != null) {
                parameters.add(ParameterKeys.ExpiryDate, transactionResponse.getExpiryDate());
            }
        }

        if (encodedRequest != null) {
            parameters.add("ENCODED_REQUEST", encodedRequest);
        }

        // Only the gw-customer-vault-id property is passed on from the authorisation response; if
        // it appears more than once, each value is added.
        if (authResponse != null && authResponse.getExtendedProperties() != null) {

            for (ExtendedProperty property : authResponse.getExtendedProperties()) {
                if (property.getName().equals("gw-customer-vault-id")) {
                    parameters.add(ParameterKeys.CustomerVaultId, property.getValue());
                }
            }
        }

        if (errors != null && errors.size() > 0) {
            for (AbstractChipDnaMobileErrorCode error : errors) {
                parameters.addError(error.getErrorString());
            }

            // addErrorDescription returns the parameters object used from here on.
            parameters = ChipDnaMobileUtils.addErrorDescription(parameters, errors);

            // A RegistrationRequired error turns on tracing and saves a copy of the session config
            // flagged for a configuration update; a failed save is only logged.
            if (parameters.getValue("ERRORS") != null &&
                    parameters.getValue("ERRORS").contains(TransactionErrorCode.RegistrationRequired.getErrorString())) {
                ChipDnaMobileLocalProperties.INSTANCE.traceEnabled = true;

                SessionConfig sessionConfig = SessionConfig.copyInstance();
                sessionConfig.setConfigUpdateRequired("true");

                try {
                    sessionConfig.save();
                } catch (ChipDnaMobileException cde) {
                    Timber.w(cde, "Failed to set flag for TMS update");
                }
            }
        }

        // Placed after every read of transaction fields above, so the listener is called with the
        // transaction already cleared.
        resetTransactionState();

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.TransactionResult,
                    parameters));
        }
    }

    /**
     * Reports a result with no response, so only the errors and any leftover fields are sent.
     */
    protected void notifyErrors(Set<AbstractChipDnaMobileErrorCode> errors) {
        notifyTransactionResult(null, errors);
    }

    protected void notifyError(TransactionErrorCode error) {
        // Wraps a single error in a new set for a result with no response.
        Set<AbstractChipDnaMobileErrorCode> errors = new HashSet<>();
        errors.add(error);

        notifyTransactionResult(null, errors);
    }

    /**
     * Reports a card details read: RESULT is True or False, the masked track 2 is normalised, and
     * errors are added one by one.
     */
    protected void notifyCardDetails(
            String maskedPan,
            String maskedTrack2,
            String expiry,
            boolean result,
            Set<AbstractChipDnaMobileErrorCode> errors) {

        Parameters parameters = new Parameters();
        parameters.add("RESULT", (result) ? "True" : "False");

        if (maskedPan != null && maskedPan.length() > 0) {
            parameters.add(ParameterKeys.MaskedPan, maskedPan);
        }
        if (maskedTrack2 != null && maskedTrack2.length() > 0) {
            parameters.add(ParameterKeys.MaskedTrack2, CardDataUtils.normalizeTrack2(maskedTrack2));
        }
        if (expiry != null && expiry.length() > 0) {
            parameters.add(ParameterKeys.ExpiryDate, expiry);
        }

        if (errors != null && errors.size() > 0) {
            for (AbstractChipDnaMobileErrorCode error : errors) {
                parameters.addError(error.getErrorString());
            }
        }

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.CardDetails,
                    parameters));
        }
    }

    /**
     * Sends clear track 2, normalised, on the CardDetails callback; a null or empty value sends
     * empty parameters.
     */
    protected void notifyTrack2(
            String track2) {

        Parameters parameters = new Parameters();

        if (track2 != null && track2.length() > 0) {
            parameters.add(ParameterKeys.Track2ClearText, CardDataUtils.normalizeTrack2(track2));
        }

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.CardDetails,
                    parameters));
        }
    }

    /**
     * Runs on a new thread, so the caller does not wait for listener dispatch.
     */
    protected void updateDeviceStatusAsync(final boolean isReady, final PaymentDeviceErrorCode errorCode) {

        new Thread() {
            @Override
            public void run() {
                if (isReady) {
                    // Ready means connected but unconfigured; the status becomes fully Connected
                    // only in notifyConfigurationResult.
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured);
                    deviceStatus.setAvailabilityError((String) null);
                    deviceStatus.setErrorCode((PaymentDeviceErrorCode) null);
                } else {
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
                    // errorCode is dereferenced here, so a not-ready report has to carry one.
                    deviceStatus.setAvailabilityError(errorCode.getErrorString());
                    deviceStatus.setErrorCode(errorCode);
                }

                Parameters params = new Parameters();
                params.add(ParameterKeys.DeviceStatusUpdate, ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));

                if (ChipDnaMobile.isInitialized()) {
                    ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.DeviceUpdate,
                            params));
                }

                // notifyAll wakes waitForConnection after the status is written, and its loop then
                // sees the new status or error code.
                synchronized (connectLock) {
                    connectLock.notifyAll();
                }
            }
        }.start();
    }

    /**
     * The state is set on the calling thread before the callback thread starts, so
     * handleDisconnection already treats the device as configuring.
     */
    protected void notifyConfigurationUpdate() {

        processState = ProcessState.Configuration;

        new Thread() {
            @Override
            public void run() {
                Parameters params = new Parameters();
                params.add(ParameterKeys.ConfigurationUpdate, "UPDATING_PIN_PAD_CONFIGURATION");

                if (ChipDnaMobile.isInitialized()) {
                    ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate,
                            params));
                }
            }
        }.start();
    }

    /**
     * run is called directly, so the callback is dispatched on the calling thread before this
     * method returns.
     */
    protected void notifyFirmwareUpdate() {

        processState = ProcessState.Firmware;

        new Thread(new Runnable() {

            @Override
            public void run() {
                Parameters params = new Parameters();
                params.add(ParameterKeys.ConfigurationUpdate, "UPDATING_PIN_PAD_FIRMWARE");

                if (ChipDnaMobile.isInitialized()) {
                    ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate,
                            params));
                }
            }
        }).run();
    }

    /**
     * Updates the device status after a configuration attempt and releases the
     * thread waiting in requestConfiguration.
     */
    protected void notifyConfigurationResult(final boolean isSuccess, final AbstractChipDnaMobileErrorCode errorCode) {

        new Thread() {
            @Override
            public void run() {
                // Captured so that a DeviceUpdate is sent only when the status changes; for
                // example, a second successful configuration on a Connected device sends none.
                DeviceStatus.DeviceStatusEnum previousStatus = deviceStatus.getStatus();

                if (isSuccess) {
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnected);
                    deviceStatus.setAvailabilityError((String) null);
                } else {
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured);
                    // A failure has to carry a non-null code, since its text is read here.
                    deviceStatus.setAvailabilityError(errorCode.getErrorString());
                }

                if (previousStatus != deviceStatus.getStatus()) {
                    Parameters statusParams = new Parameters();
                    statusParams.add(ParameterKeys.DeviceStatusUpdate, ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));

                    if (ChipDnaMobile.isInitialized()) {
                        ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.DeviceUpdate,
                                statusParams));
                    }
                }

                Parameters params = new Parameters();

                if (isSuccess) {
                    params.add("RESULT", "True");
                } else {
                    if (errorCode != null) {
                        params.addError(errorCode.getErrorString());
                    }
                    params.add("RESULT", "False");
                }

                // Stored before the notify in a volatile field, so requestConfiguration reads this
                // value when it wakes.
                configurationResult = params;

                synchronized (configLock) {
                    configLock.notifyAll();
                }
            }
        }.start();
    }

    /**
     * Sets Rebooting first, so a disconnect during the reboot releases requestConfiguration with
     * DeviceRebooting; the callback itself runs on a new thread.
     */
    protected void notifyRebooting(final boolean isAutomatic) {

        processState = ProcessState.Rebooting;

        new Thread() {
            @Override
            public void run() {
                Parameters params = new Parameters();
                params.add(ParameterKeys.ConfigurationUpdate, "REBOOTING_PIN_PAD");
                params.add(ParameterKeys.AutomaticReboot, (isAutomatic) ? "True" : "False");

                if (ChipDnaMobile.isInitialized()) {
                    ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate,
                            params));
                }
            }
        }.start();
    }

    /**
     * Marks the device as disconnected, releases any waiting prompts or
     * operations and reports the status change.
     */
    protected void handleDisconnection() {

        // Read before the status is overwritten; the status callback below is sent only if the
        // device was not already disconnected.
        final DeviceStatus.DeviceStatusEnum previousStatus = deviceStatus.getStatus();
        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
        // Open operator prompts are closed first, so a transaction thread waiting on stateLock is
        // woken.
        resetPendingPrompts();

        // During configuration or firmware update the configuration caller gets ConnectionClosed;
        // during a reboot it gets DeviceRebooting; a pin pad info caller gets an inactive holder;
        // in Idle or Printing nobody is released here.
        if (processState != ProcessState.Configuration && processState != ProcessState.Firmware) {
            if (processState == ProcessState.Rebooting) {
                synchronized (configLock) {
                    configurationResult = new Parameters();
                    configurationResult.add("RESULT", "False");
                    configurationResult.addError(ConfigurationErrorCode.DeviceRebooting.getErrorString());
                    configLock.notifyAll();
                }
            } else if (processState == ProcessState.PinPadInfo) {
                synchronized (infoLock) {
                    pinPadInfoResult = new DeviceStatusHolder();
                    pinPadInfoResult.setActive(false);
                    pinPadInfoResult.setMessage(ConfigurationErrorCode.ConnectionClosed.getErrorString());
                    pinPadInfoResult.setStatus(deviceStatus);
                    infoLock.notifyAll();
                }
            }
        } else {
            synchronized (configLock) {
                configurationResult = new Parameters();
                configurationResult.add("RESULT", "False");
                configurationResult.addError(ConfigurationErrorCode.ConnectionClosed.getErrorString());
                configLock.notifyAll();
            }
        }

        // The status change is dispatched on a new thread.
        new Thread() {
            @Override
            public void run() {
                if (previousStatus != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected) {
                    Parameters params = new Parameters();
                    params.add(ParameterKeys.DeviceStatusUpdate, ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));

                    if (ChipDnaMobile.isInitialized()) {
                        ChipDnaMobile.getInstance().dispatchCallback(new ListenerCallback(ListenerCallback.CallbackType.DeviceUpdate,
                                params));
                    }
                }
            }
        }.start();
    }

    /**
     * Stores the result before notifying. On failure the holder gets only the error text, so
     * errorCode has to be non-null then.
     */
    protected void notifyPinPadInfoResult(boolean isSuccess, PaymentDeviceErrorCode errorCode) {

        pinPadInfoResult = new DeviceStatusHolder();
        pinPadInfoResult.setActive(isSuccess);

        if (isSuccess) {
            pinPadInfoResult.setStatus(deviceStatus);
        } else {
            pinPadInfoResult.setMessage(errorCode.getErrorString());
        }

        synchronized (infoLock) {
            infoLock.notifyAll();
        }
    }

    /**
     * Clears every open prompt flag and notifies stateLock once; notify wakes a single waiter,
     * whose loop then finds its flag false and returns.
     */
    protected void resetPendingPrompts() {

        if (awaitingUserAction) {
            awaitingUserAction = false;
        }
        if (awaitingDeferredAuth) {
            awaitingDeferredAuth = false;
        }
        if (awaitingSignatureVerification) {
            awaitingSignatureVerification = false;
        }
        if (awaitingForceAcceptance) {
            awaitingForceAcceptance = false;
        }
        if (awaitingIdVerification) {
            awaitingIdVerification = false;
        }
        if (awaitingVoiceReferral) {
            awaitingVoiceReferral = false;
        }
        if (awaitingPartialApproval) {
            awaitingPartialApproval = false;
        }
        if (awaitingCardConfirmation) {
            awaitingCardConfirmation = false;
        }
        if (awaitingSignatureCapture) {
            awaitingSignatureCapture = false;
        }

        synchronized (stateLock) {
            stateLock.notify();
        }
    }

    /**
     * Must be called while holding stateLock's monitor, as Object.wait requires; the loop returns
     * once submitDeferredAuthorization or resetPendingPrompts clears the flag.
     */
    protected void waitForDeferredAuth() {
        while (awaitingDeferredAuth) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs stateLock held like the others; submitSignatureResult or resetPendingPrompts ends the
     * wait.
     */
    protected void waitForSignatureVerification() {
        while (awaitingSignatureVerification) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs stateLock held; submitForceAcceptance or resetPendingPrompts ends the wait.
     */
    protected void waitForForceAcceptance() {
        while (awaitingForceAcceptance) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs stateLock held; submitIdVerification or resetPendingPrompts ends the wait.
     */
    protected void waitForIdVerification() {
        while (awaitingIdVerification) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs stateLock held; submitVoiceReferralResult or resetPendingPrompts ends the wait.
     */
    protected void waitForVoiceReferral() {
        while (awaitingVoiceReferral) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs stateLock held; submitSignature or resetPendingPrompts ends the wait.
     */
    protected void waitForSignatureCapture() {

        while (awaitingSignatureCapture) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs stateLock held; submitPartialApproval or resetPendingPrompts ends the wait.
     */
    protected void waitForPartialApproval() {
        while (awaitingPartialApproval) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits on the same flag and lock as waitForPartialApproval, with the same result.
     */
    protected void waitForPartialApprovalResponse() {
        while (awaitingPartialApproval) {
            try {
                stateLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent when no matching
     * one exists, so this only asks and never schedules anything.
     */
    protected boolean isCloseAlarmSet() {
        return closeIntent != null && PendingIntent.getBroadcast(context, 0,
                new Intent(IDLE_CLOSE_ACTION), PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Same check for the idle message alarm.
     */
    protected boolean isMessageAlarmSet() {
        return messageIntent != null && PendingIntent.getBroadcast(context, 0,
                new Intent(IDLE_MESSAGE_ACTION), PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Prefers the authorisation response's hash and falls back to the completion response when
     * that hash is null; the result is tagged with Platform scope and source.
     */
    protected CardHash getCardHash() {
        if (authResponse != null && authResponse.getCardHash() != null) {
            return new CardHash(authResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
        } else if (requestResponse != null && requestResponse.getCardHash() != null) {
            return new CardHash(requestResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
        }

        return null;
    }

    /**
     * Unlike getCardHash, the completion response is read only when authResponse itself is null,
     * so an authorisation response without a reference gives null.
     */
    protected String getCardToken() {
        if (authResponse != null) {
            return authResponse.getCardReference();
        } else if (requestResponse != null) {
            return requestResponse.getCardReference();
        }

        return null;
    }

    /**
     * Returns true when the cardholder has to confirm the amount for the current interface, based
     * on one bit per interface in the SALE or REFUND setting. It returns false once
     * checkList.amountConfirmed is set, for account verification, and with delayed online
     * processing.
     */
    protected boolean isAmountConfirmationRequired() {

        if (!checkList.amountConfirmed &&
                transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION &&
                !checkList.delayOnlineProcessing) {

            CardDataCapability cardDataCapability;

            if (transactionType == TransactionTypeEnum.SALE) {
                cardDataCapability = properties.getSaleAmountConfirmationRequired();
            } else if (transactionType == TransactionTypeEnum.REFUND) {
                cardDataCapability = properties.getRefundAmountConfirmationRequired();
            } else {
                // Reached when transactionType is null, since only SALE and REFUND have a setting.
                throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction type");
            }

            // The bits by interface are 1 contact EMV, 2 contact mag, 4 contactless EMV, 8
            // contactless mag and 16 keyed entry. With flags 5, contact EMV (5 & 1 = 1) and
            // contactless EMV (5 & 4 = 4) need confirmation, while contact mag (5 & 2 = 0) needs
            // it only for a SALE with on-device tipping.
            switch (interfaceType) {
                case ContactEMV:
                    return (cardDataCapability.flags & 1) == 1 ||
                            (ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() &&
                                    transactionType == TransactionTypeEnum.SALE);
                case ContactMag:
                    return (cardDataCapability.flags & 2) == 2 ||
                            (ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() &&
                                    transactionType == TransactionTypeEnum.SALE);
                case ContactlessEMV:
                    return (cardDataCapability.flags & 4) == 4 ||
                            (ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() &&
                                    transactionType == TransactionTypeEnum.SALE);
                case ContactlessMag:
                    return (cardDataCapability.flags & 8) == 8 ||
                            (ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() &&
                                    transactionType == TransactionTypeEnum.SALE);
                case PanKeyEntry:
                    // Keyed entry ignores on-device tipping and follows its bit alone.
                    return (cardDataCapability.flags & 16) == 16;
                default:
                    // An Unknown interface throws, so the interface has to be known before this is
                    // called.
                    throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction interface");
            }
        }

        return false;
    }

    /**
     * True for a SALE with on-device tipping, unless the estimate step was disabled for this
     * transaction.
     */
    protected boolean isEstimateRequired() {
        return ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() &&
                transactionType == TransactionTypeEnum.SALE &&
                !checkList.estimateDisabled;
    }

    /**
     * Takes the first source present: masked track 2, then clear track 2, then the PAN from the
     * authorisation response; each track source goes through a CardDataUtils helper with 6 as the
     * digit count.
     */
    protected String getCardBin() {
        if (maskedTrack2 != null) {
            return CardDataUtils.maskDigits(maskedTrack2, 6);
        } else if (track2 != null) {
            return CardDataUtils.maskPan(track2, 6);
        } else if (authResponse != null) {
            return authResponse.getPan();
        }

        return null;
    }

    protected String getAuthCardReference() {
        return authResponse != null ? authResponse.getPar2() : null;
    }

    /**
     * A scheme id given by a response wins when it is all digits. A non-digit value such as ABC is
     * skipped, and detection from the card BIN is used instead, giving OTHER when nothing matches.
     */
    protected CardSchemeIdEnum getCardSchemeId() {
        // if the card scheme is provided in the response, use the one provided
        // instead of using the local detection
        if (authResponse != null && authResponse.getCardSchemeId() != null && ChipDnaMobileUtils.isDigits(authResponse.cardSchemeId)) {
            return CardSchemeIdEnum.fromValue(Integer.parseInt(authResponse.getCardSchemeId()));
        } else if (requestResponse != null && requestResponse.getCardSchemeId() != null && ChipDnaMobileUtils.isDigits(requestResponse.cardSchemeId)) {
            return CardSchemeIdEnum.fromValue(Integer.parseInt(requestResponse.cardSchemeId));
        }

        String cardBin = getCardBin();
        CardSchemeIdEnum csie = CardSchemeIdEnum.OTHER;

        if (cardBin != null) {
            CardSchemeID id = CardSchemeID.fromCardNumber(cardBin);
            if (id != null) {
                return CardSchemeIdEnum.fromValue(id.getCardSchemeID());
            }
        }

        return csie;
    }

    protected String getCardSchemeIdName() {
        return getCardSchemeId().toString();
    }

    /**
     * The fallback code is used only when the response or its code is missing.
     */
    protected String getAuthCode() {
        if (authResponse != null && authResponse.getAuthCode() != null) {
            return authResponse.getAuthCode();
        }

        return fallbackAuthCode;
    }

    /**
     * Returns a new tag with the id and value upper-cased and any 0x prefix kept in lower case; a
     * null tag, or a tag without an id, comes back unchanged.
     */
    protected ICCTag normalizeTag(ICCTag tag) {

        if (tag != null && tag.getID() != null) {
            String id = tag.getID();
            String value = tag.getValue();

            if (id.contains("0x")) {
                // 0x9f5b becomes 0x9F5B: the prefix is removed, the rest is upper-cased and 0x is
                // put back. An id without the prefix, such as 9f5b, becomes 9F5B without one.
                id = String.format("0x%s", id.replace("0x", "").toUpperCase(Locale.US));
            } else {
                id = tag.getID().toUpperCase(Locale.US);
            }

            value = (value != null) ? value.toUpperCase(Locale.US) : value;
            tag = new ICCTag(id, value);
        }

        return tag;
    }

    /**
     * Offline approval needs deferred auths, offline processing and offline auths all enabled, a
     * SALE whose online request was made, and no online result; keyed entry and Unknown interfaces
     * never qualify.
     */
    protected boolean isOfflineApprovalAllowed() {

        if (properties.isDeferredAuthsSupported() &&
                checkList.onlineRequested &&
                transactionType == TransactionTypeEnum.SALE &&
                properties.isOfflineProcessingSupported()) {

            // A missing authorisation response counts as no online result.
            OnlineResult online = authResponse != null ? authResponse.getOnlineResult() : OnlineResult.Empty;

            return online == OnlineResult.Empty &&
                    properties.isOfflineAuthsSupported() &&
                    // first of all, we check for the available CVM
                    (((interfaceType == InterfaceType.ContactEMV && hasContactCvm())
                            || (interfaceType.isContactless() && hasContactlessCvm())
                            // if the cardholder has been verified then offline deferred authorisation is not allowed
                            || (interfaceType == InterfaceType.ContactMag && !checkList.cardholderVerified)));
        }

        return false;
    }

    /**
     * Keeps the current tags and interface as the previous ones and starts a new empty tag list;
     * onlineRequested is cleared so the next attempt's online request is tracked from false.
     */
    protected void archiveIccTags() {
        checkList.transactionStarted = true;
        checkList.onlineRequested = false;

        previousIccTags = iccTags;
        lastInterface = interfaceType;
        iccTags = new ArrayList<>();
    }

    /**
     * Returns every per-transaction field to its starting value and clears the last transaction
     * details and ICC tags stored in the properties. The awaiting prompt flags and
     * operatorPinFailures are left alone; resetPendingPrompts and the notify methods handle those.
     */
    protected void resetTransactionState() {

        authResponse = null;
        requestResponse = null;
        interfaceType = InterfaceType.Unknown;
        checkList = new TransactionCheckList();

        transactionType = null;
        transactionState = TransactionStateEnum.UnCommitted;
        transactionResult = null;

        errors = new HashSet<>();
        amount = null;
        amountMinor = 0;
        amountType = null;
        transactionDate = new Date();
        reference = null;
        track2 = null;
        maskedTrack2 = null;

        previousIccTags = new ArrayList<>();
        lastInterface = InterfaceType.Unknown;

        fallbackAuthCode = null;
        responseCode = null;
        terminalId = null;
        merchantId = null;
        iccTags = new ArrayList<>();
        customerVaultId = null;
        customerVaultCommand = null;
        merchantDefinedFields = new HashMap<>();

        transactionApproved = false;
        maskedPan = null;
        cardHashKey = null;
        cardReference = null;
        cardHolderId = null;

        dukptKsn = null;
        onlinePinBlock = null;
        onlinePinKsn = null;

        contactlessScaRequired = ContactlessSCARequired.ContactlessSCARequiredUnknown;
        offlineEntry = null;

        completionDetails = null;

        signature = null;
        processType = ProcessType.Unknown;

        encodedRequest = null;
        pendingMessages = new PanKeyEntry();
        pendingIssuerData = null;

        // A failure to clear the stored last-transaction values is ignored and does not stop the
        // reset.
        try {
            properties.setLastTransactionDetails((TransactionDetails)null);
        } catch (ChipDnaMobileException ignored) {}

        try {
            properties.setLastTransactionIccTags((Vector<ICCTag>)null);
        } catch (ChipDnaMobileException ignored) {}
    }

    protected ProcessState getProcessState() {
        return processState;
    }

    /**
     * Sends (or stores offline) the completion request for the current
     * transaction and updates the transaction state from the outcome.
     */
    protected RequestResponse completeTransaction(CompletionDetails completionDetails) {

        Timber.i("Completing transaction [reference=%s, type=%s, auto-confirm=%s]", reference,
                completionDetails.getCompletionType().toString(), Boolean.toString(checkList.autoConfirm));

        // && binds tighter than ||, so this reads as an online decline, or an offline decline
        // while declineReset is false. A declined transaction returns an empty response without
        // sending anything or changing the state.
        if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.Declined
                || checkList.offlineDeclined && !checkList.declineReset) {
            Timber.i("Transaction was declined [reference=%s]", reference);
            checkList.declineReset = false;
            return new RequestResponse();
        }

        // From here requestResponse starts as Empty; the send and the catch blocks below overwrite
        // that result.
        requestResponse = new RequestResponse();
        requestResponse.setOnlineResult(OnlineResult.Empty);

        // By precedence, a request is built for a transaction other than account verification when
        // delayed processing or auto-confirm is on, for any Void, or for a VoiceReferral that was
        // not approved. A Conf completion without auto-confirm therefore skips to the else branch
        // and is marked Approved locally with no request.
        if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && (checkList.delayOnlineProcessing
                || checkList.autoConfirm
                || completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.Void
                || completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral
                && !checkList.voiceReferralApproved)) {

            String request = null;

            try {
                // Conf confirms the authorised amount. After a partial approval, the amount and
                // its minor part are replaced by the floor and remaining values from
                // adjustPartialAmounts before the confirmation is built.
                if (completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.Conf) {
                    String confirmedAmount = amount;
                    long confirmedAmountMinor = amountMinor;

                    if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        CardDataUtils.PartialApprovalAmounts partialAmount = CardDataUtils.adjustPartialAmounts(
                                new CardDataUtils.PartialApprovalAmounts(Long.parseLong(amount), amountMinor,
                                        Long.parseLong(authResponse.getAmountOnlineApproved())));
                        confirmedAmount = String.valueOf(partialAmount.getFloor());
                        confirmedAmountMinor = partialAmount.getRemaining();
                    }

                    request = requestBuilder.buildConfirmationXml(getCardEaseReference(), getTransactionId(),
                            CardDataUtils.addToAmount(confirmedAmount, confirmedAmountMinor),
                            CardDataUtils.longToString(confirmedAmountMinor), completionDetails.getTags(),
                            completionDetails.getExtendedProperties(), completionDetails.getCardMask(), false,
                            transactionType);
                } else if (completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
                    request = requestBuilder.buildVoiceReferralXml(authResponse,
                            checkList.voiceReferralApproved ? VoiceReferralResult.Approved : VoiceReferralResult.Declined,
                            completionDetails.getExtendedProperties());
                } else if (completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.Void) {
                    // Void takes its references from the authorisation response, which is
                    // dereferenced here.
                    request = requestBuilder.buildVoidXml(authResponse.getCardEaseReference(),
                            authResponse.getTransactionId(), completionDetails.getTags(),
                            completionDetails.getExtendedProperties(), completionDetails.getCardMask());
                } else if (completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.DelayOnline) {
                    // DelayOnline builds an encoded request instead of sending one. request stays
                    // null, so nothing is queued offline, and updateCompletionState looks at
                    // encodedRequest instead.
                    encodedRequest = requestBuilder.buildEncodedRequest(createRequestPayload());
                    request = null;
                } else {
                    // Offline, DeferredAuth and any other type build a stored-transaction request;
                    // Offline on a REFUND becomes a Refund request, and DeferredAuth keeps its own
                    // request type.
                    RequestType requestType = RequestType.Offline;

                    if (completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.Offline
                            && transactionType == TransactionTypeEnum.REFUND) {
                        requestType = RequestType.Refund;
                    } else if (completionDetails.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth) {
                        requestType = RequestType.DeferredAuth;
                    }

                    request = requestBuilder.buildStoredTransactionXml(requestType, CardDataUtils.addToAmount(amount, amountMinor),
                            amountType, CardDataUtils.longToString(amountMinor), reference,
                            completionDetails.getCardMask(), getAuthCode(), interfaceType, completionDetails.getTags(),
                            completionDetails.getExtendedProperties(), checkList.cardholderVerified, true,
                            purchaseLevel2Data, properties.getCurrency(), transactionDate,
                            completionDetails.getAuthCode());
                }

                // Delayed processing sends nothing. A REFUND that is not a Void is not sent either
                // and is marked Approved, unless it is an Offline completion, which stays Empty
                // and so falls into the offline queue below.
                if (checkList.delayOnlineProcessing) {
                    requestResponse = new RequestResponse();
                } else if (transactionType == TransactionTypeEnum.REFUND
                        && completionDetails.getCompletionType() != TransactionRegisterEntry.CompletionDetailsType.Void) {
                    if (transactionType == TransactionTypeEnum.REFUND
                            && completionDetails.getCompletionType() != TransactionRegisterEntry.CompletionDetailsType.Offline) {
                        requestResponse.setOnlineResult(OnlineResult.Approved);
                    }
                } else {
                    // All other cases send the request, and the response is kept both in the local
                    // variable and in requestResponse.
                    Timber.i("Performing completion request [reference=%s]", reference);
                    RequestResponse response = requestResponse = requestBuilder.processRawRequest(request);
                    Timber.i("Completion request performed [reference=%s, result=%s]", reference,
                            response.getOnlineResult().toString());
                }
            } catch (CardEaseXMLRequestException e) {
                // Each build or send failure marks the result Declined with a matching error,
                // which keeps it out of the offline queue below.
                Timber.w(e, "Failed to generate request XML [reference=%s]", reference);
                requestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.ServerRequestError);
            } catch (CertificateException e) {
                Timber.w(e, "Certificate exception when generating request [reference=%s]", reference);
                requestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.RequestEncryptionFailed);
            } catch (UnsupportedEncodingException e) {
                Timber.w(e, "Encoding error when generating request [reference=%s]", reference);
                requestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.RequestEncodingFailed);
            } catch (IOException e) {
                Timber.w(e, "IO error when generating request [reference=%s]", reference);
                requestResponse.setOnlineResult(OnlineResult.Declined);
                errors.add(TransactionErrorCode.RequestEncryptionFailed);
            }

            // A request is queued offline only when no result came back, offline processing is on
            // or it is a refund, request text exists, and it is not a Void under auto-confirm. For
            // example, an Offline REFUND left Empty above passes this test even with offline
            // processing off.
            if (requestResponse.getOnlineResult() == OnlineResult.Empty
                    && (properties.isOfflineProcessingSupported() || transactionType == TransactionTypeEnum.REFUND)
                    && request != null && request.length() > 0
                    && (completionDetails.getCompletionType() != TransactionRegisterEntry.CompletionDetailsType.Void
                    || !checkList.autoConfirm)) {

                Timber.i("Attempting to save completion request offline [reference=%s]", reference);

                try {
                    // Requests other than Void also need DateUtils2.isOfflineAllowed to accept the
                    // total amount; a refusal or a failure declines the completion with
                    // ServerCommunicationError and returns after updating the state.
                    if (completionDetails.getCompletionType() != TransactionRegisterEntry.CompletionDetailsType.Void
                            && !DateUtils2.isOfflineAllowed(CardDataUtils.addToAmount(amount, amountMinor))) {
                        requestResponse.setOnlineResult(OnlineResult.Declined);
                        errors.add(TransactionErrorCode.ServerCommunicationError);
                        updateCompletionState(completionDetails);
                        Timber.i("Failed to save completion request offline [reference=%s, reason=%s]", reference,
                                "Offline queue full");
                        return requestResponse;
                    }
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to save completion request offline [reference=%s, error=%s]", reference,
                            e.getChipDnaMobileErrorCode().getErrorString());
                    requestResponse.setOnlineResult(OnlineResult.Declined);
                    errors.add(TransactionErrorCode.ServerCommunicationError);
                    updateCompletionState(completionDetails);
                    return requestResponse;
                }

                // The entry starts Paused and holds the request text in its user reference and the
                // transaction reference in its description; registerTransaction later marks it
                // Pending.
                OfflineQueueEntry entry = new OfflineQueueEntry();
                entry.setDescription(reference);
                entry.setDateAndTime(DateUtils2.formatUtc(new Date()));
                entry.setUserReference(request);
                entry.setState(OfflineQueueEntry.OfflineRequestState.Paused);

                // Offline completions are queued as Refund for refunds, and completion types not
                // listed are queued as Unknown.
                switch (completionDetails.getCompletionType()) {
                    case Conf:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Conf);
                        break;
                    case Offline:
                        if (transactionType == TransactionTypeEnum.REFUND) {
                            entry.setRequestType(OfflineRequest.OfflineRequestType.Refund);
                            break;
                        }
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Offline);
                        break;
                    case DeferredAuth:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.DeferredAuth);
                        break;
                    case Void:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Void);
                        break;
                    case VoiceReferral:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.VoiceReferral);
                        break;
                    default:
                        entry.setRequestType(OfflineRequest.OfflineRequestType.Unknown);
                        break;
                }

                entry.setResponseCode(properties.getServerUrl());
                entry.setRetryCount(properties.getServerTimeout());

                // offlineStored records whether the insert worked, and updateCompletionState
                // treats a stored request like an approval.
                try {
                    offlineEntry = transactionRegister.insertOfflineQueueEntry(entry);
                    checkList.offlineStored = true;
                    Timber.i("Stored completion request offline [reference=%s]", reference);
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to store completion request offline [reference=%s, error=%s]", reference,
                            e.getChipDnaMobileErrorCode().getErrorString());
                    errors.add(e.getChipDnaMobileErrorCode());
                    checkList.offlineStored = false;
                }
            }

            // Errors reported in the server response are merged into the transaction's errors.
            if (requestResponse.getErrorCodes() != null && requestResponse.getErrorCodes().size() > 0) {
                errors.addAll(requestResponse.getErrorCodes());
            }
        } else {
            // Completions that need no request, such as account verification or a Conf without
            // auto-confirm, are treated as approved locally.
            requestResponse.setOnlineResult(OnlineResult.Approved);
        }

        // Runs on every path that reaches here, whether the result was sent, queued or local.
        updateCompletionState(completionDetails);

        // completionDetails is kept only while declineReset is still set and the transaction is
        // uncommitted, and never for account verification or delayed processing;
        // registerTransaction attaches it later.
        if (checkList.declineReset && (transactionState == TransactionStateEnum.UnCommitted
                || transactionState == TransactionStateEnum.UnCommittedVoid)
                && transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && !checkList.delayOnlineProcessing) {
            this.completionDetails = completionDetails;
        }

        Timber.i("Complete transaction complete [reference=%s, result=%s, state=%s, errors=%s]", reference,
                requestResponse.getOnlineResult().toString(), transactionState.toString(),
                ChipDnaMobileUtils.getErrorsString(new ArrayList<>(errors)));

        return requestResponse;
    }

    /**
     * Sets transactionState, and transactionResult for DelayOnline, from the completion type,
     * requestResponse and checkList flags. Successful completions clear errors; failed ones under
     * auto-confirm add a request-failed error or clear declineReset.
     */
    private void updateCompletionState(CompletionDetails details) {

        // Account verification is always left uncommitted, whatever the completion returned.
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            transactionState = TransactionStateEnum.UnCommitted;
        } else if (details.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.DelayOnline) {
            // Delayed processing counts as approved once an encoded request exists and the result
            // was not Declined; otherwise it is declined and declineReset is cleared.
            if (requestResponse.getOnlineResult() != OnlineResult.Declined && encodedRequest != null) {
                transactionState = TransactionStateEnum.DelayedAuth;
                transactionResult = TransactionResultEnum.Approved;
            } else {
                checkList.declineReset = false;
                transactionState = TransactionStateEnum.UnCommitted;
                transactionResult = TransactionResultEnum.Declined;
            }
        } else if (details.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.Void) {
            // A Void is done when approved online, or when queued offline while Empty; otherwise
            // the state becomes UnCommittedVoid, and under auto-confirm VoidRequestFailed is
            // added.
            if (requestResponse.getOnlineResult() == OnlineResult.Approved) {
                transactionState = TransactionStateEnum.Void;
            } else if (requestResponse.getOnlineResult() == OnlineResult.Empty && checkList.offlineStored) {
                transactionState = TransactionStateEnum.Void;
                errors.clear();
            } else {
                if (checkList.autoConfirm) {
                    errors.add(TransactionErrorCode.VoidRequestFailed);
                }
                transactionState = TransactionStateEnum.UnCommittedVoid;
            }
        } else if (details.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
            // A voice referral commits only under auto-confirm, and only when approved and either
            // queued offline or approved online; a reference returned by the completion then
            // replaces the one in authResponse.
            if (checkList.autoConfirm && (checkList.offlineStored && checkList.voiceReferralApproved
                    || checkList.voiceReferralApproved && requestResponse.getOnlineResult() == OnlineResult.Approved)) {
                errors.clear();
                transactionState = TransactionStateEnum.Committed;

                if (requestResponse.getCardEaseReference() != null && requestResponse.getCardEaseReference().length() > 0) {
                    authResponse.setCardEaseReference(requestResponse.getCardEaseReference());
                }
            } else {
                if (checkList.autoConfirm) {
                    checkList.declineReset = false;
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        } else if (details.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.Conf) {
            // Conf commits under auto-confirm when approved online or queued offline; otherwise it
            // stays uncommitted, with ConfirmRequestFailed added under auto-confirm.
            if (checkList.autoConfirm && (requestResponse.getOnlineResult() == OnlineResult.Approved || checkList.offlineStored)) {
                errors.clear();
                transactionState = TransactionStateEnum.Committed;
            } else {
                if (checkList.autoConfirm) {
                    errors.add(TransactionErrorCode.ConfirmRequestFailed);
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        } else if (details.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.Offline
                || details.getCompletionType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth) {
            // Offline and deferred completions pass the same test. When they fail, auto-confirm
            // clears declineReset, while without auto-confirm the errors are cleared.
            if (checkList.autoConfirm && (requestResponse.getOnlineResult() == OnlineResult.Approved || checkList.offlineStored)) {
                errors.clear();
                transactionState = TransactionStateEnum.Committed;
            } else {
                if (checkList.autoConfirm) {
                    checkList.declineReset = false;
                } else {
                    errors.clear();
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        }
    }

    /**
     * Sets fallbackRequired for a contact mag-stripe read that has not done its fallback, when the
     * setting for its type asks for it: the signature check for SALE, the refund setting for
     * REFUND, or the contact-mag bit for account verification.
     */
    protected void checkMagStripeSignature() {
        if (interfaceType == InterfaceType.ContactMag && !checkList.contactMagFallbackDone
                && (transactionType == TransactionTypeEnum.SALE && properties.isSignatureCheckRequired()
                || transactionType == TransactionTypeEnum.REFUND && properties.isRefundContactlessCapable()
                || transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && isLocalAmountChecked())) {
            checkList.fallbackRequired = true;
        }
    }

    /**
     * Adjusts fallbackRequired from the completion tags and the transaction type; only the 9f34
     * key is read, in lower case and without a prefix.
     */
    protected void updateFromIccTags(Hashtable<String, ArrayList<Integer>> completionData) {

        if (completionData.containsKey("9f34")) {
            // Only the low six bits of the first byte are compared: 0x5E & 0x3F = 0x1E matches the
            // list and sets the flag, while 0x42 & 0x3F = 0x02 does not.
            int cvmValue = completionData.get("9f34").get(0) & 0x3f;

            if (cvmValue == 0x1e ||
                    cvmValue == 0x05 ||
                    cvmValue == 0x03) {
                checkList.fallbackRequired = true;
            }
        }

        // For refunds the CVM result is overridden: the manual or ICC capability setting, chosen
        // by interface, forces the flag on; failing that, no-CVM refund support forces it off;
        // failing both, the value above stands.
        if (transactionType == TransactionTypeEnum.REFUND) {
            if (interfaceType.isContactless()) {
                if (properties.isRefundManualCapable()) {
                    checkList.fallbackRequired = true;
                } else if (properties.isNoCvmRefundsSupported()) {
                    checkList.fallbackRequired = false;
                }
            } else {
                if (properties.isRefundIccCapable()) {
                    checkList.fallbackRequired = true;
                } else if (properties.isNoCvmRefundsSupported()) {
                    checkList.fallbackRequired = false;
                }
            }
        } else if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            // Parsed as isLocalAmountChecked() || (CVM required && flag): the interface bit sets
            // the flag on its own, and otherwise the earlier value survives only when CVM is
            // required.
            checkList.fallbackRequired = isLocalAmountChecked() || properties.isAccountVerificationCvmRequired() && checkList.fallbackRequired;
        }
    }

    /**
     * Reads the current interface's bit from the account verification signature-check setting,
     * using the same bits as isAmountConfirmationRequired; keyed and Unknown interfaces give
     * false.
     */
    private boolean isLocalAmountChecked() {
        boolean result = false;

        switch (interfaceType) {
            case ContactEMV:
                result = (properties.getAccountVerificationSignatureCheckRequired().flags & 1) == 1;
                break;
            case ContactMag:
                result = (properties.getAccountVerificationSignatureCheckRequired().flags & 2) == 2;
                break;
            case ContactlessEMV:
                result = (properties.getAccountVerificationSignatureCheckRequired().flags & 4) == 4;
                break;
            case ContactlessMag:
                result = (properties.getAccountVerificationSignatureCheckRequired().flags & 8) == 8;
                break;
            default:
        }

        return result;
    }

    /**
     * True for refunds when no-CVM refunds are supported, and for account verification when no CVM
     * is required.
     */
    protected boolean shouldRequireOperatorPin() {
        return (transactionType == TransactionTypeEnum.REFUND && properties.isNoCvmRefundsSupported()) ||
                (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && !properties.isAccountVerificationCvmRequired());
    }

    /**
     * Same preference as getCardToken: the completion response is read only when there is no
     * authorisation response.
     */
    protected String getCardEaseReference() {
        if (authResponse != null) {
            return authResponse.getCardEaseReference();
        } else if (requestResponse != null) {
            return requestResponse.getCardEaseReference();
        }

        return null;
    }

    /**
     * Same preference as getCardEaseReference.
     */
    protected String getTransactionId() {
        if (authResponse != null) {
            return authResponse.getTransactionId();
        } else if (requestResponse != null) {
            return requestResponse.getTransactionId();
        }

        return null;
    }

    /**
     * Returns the customer vault id from the authorisation response's extended properties.
     */
    protected String getResponseCustomerVaultId() {
        if (authResponse == null) {
            return null;
        }

        // Returns the first matching property only, and null when the list is null, empty or lacks
        // that name.
        if (authResponse.getExtendedProperties() != null && authResponse.getExtendedProperties().size() > 0) {
            for (ExtendedProperty property : authResponse.getExtendedProperties()) {
                if (property.getName().equals("gw-customer-vault-id")) {
                    return property.getValue();
                }
            }
        }

        return null;
    }

    /**
     * True only for a contactless card with either of the two scheme ids below whose raw tags lack
     * 0x9f53; addDefaultIccTags then adds the value from the terminal configuration.
     */
    boolean needsTransactionCategoryCode() {

        // The scheme is worked out from the current iccTags.
        CardSchemeID cse = CardDataUtils.getCardScheme(iccTags, null);

        // if the card is Mastercard or Maestro, and it's contactless
        if ((cse == CardSchemeID.MasterCard || cse == CardSchemeID.Maestro) &&
                interfaceType.isContactless()) {
            // if ICC does not contain TransactionCategoryCode tag
            for (ICCTag tag : iccTags) {
                // The id has to be 0x9f53 apart from case; an id without the prefix is not
                // recognised.
                if (tag.getID().equalsIgnoreCase("0x9f53")) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * With delayed processing no request is sent and authResponse is set to a new empty
     * AuthResponse so it is not null; onlineRequested then stays false.
     */
    void requestOnlineAuthorisation() {

        if (!checkList.delayOnlineProcessing) {
            notifyTransactionUpdate(TransactionUpdate.OnlineAuthorisation);

            RequestPayload payload = createRequestPayload();
            // Blocks on the server call; onlineRequested is set only after the call returns, and
            // isOfflineApprovalAllowed reads it.
            authResponse = requestBuilder.processTransaction(payload);
            checkList.onlineRequested = true;
        } else {
            Timber.i("Delaying online processing");
            authResponse = new AuthResponse();
        }
    }

    /**
     * Starts off with the ICC tags returned from the card, and adjusts them
     * if necessary to inject CardEase specific tags and extended properties.
     */
    protected OnlineData buildOnlineData(OnlineDataType onlineDataType) {

        // Card tags are filtered through the EMV tag map: security values become extended
        // properties, masked track 2 fills track2, ignored tags are dropped, and the rest are
        // normalised. For reads other than contact mag-stripe, default tags and terminal
        // capabilities are then added.
        ICCTag tempIccTag;
        ArrayList<ICCTag> tempIccTags = new ArrayList<>();
        ArrayList<ExtendedProperty> extendedProperties = new ArrayList<>();
        // masterList records which tag ids were kept, so addDefaultIccTags adds only the defaults
        // that are missing.
        Hashtable<String, ICCTag> masterList = new Hashtable<>();

        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag tempTag: iccTags) {
                // Lookups use the lower-cased id, so the map's keys have to be lower case to
                // match.
                if (getEmvTagMap().containsKey(tempTag.getID().toLowerCase(Locale.US))) {
                    if (getEmvTagMap().get(tempTag.getID().toLowerCase(Locale.US)).equals(DataMapIdentifiers.encryptedCardDetails)) {
                        // setID renames the tag object held in iccTags itself, not a copy.
                        tempTag.setID("EncryptedCardDetails");
                        tempIccTag = tempTag;
                    } else if (getEmvTagMap().get(tempTag.getID().toLowerCase(Locale.US)).equals(DataMapIdentifiers.dukptKsnKey)) {
                        // The product goes in before the KSN, and only when the device reports
                        // one; the KSN tag itself is not sent as a tag.
                        if (getDukptProduct() != null) {
                            extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.dukptProduct, getDukptProduct()));
                        }
                        extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.dukptKsnKey, tempTag.getValue().toUpperCase(Locale.US)));
                        tempIccTag = null;
                    } else if (getEmvTagMap().get(tempTag.getID().toLowerCase(Locale.US)).equals(DataMapIdentifiers.onlinePinBlockKey) && hasOnlinePin()) {
                        // Marks the online PIN as present, which notifyDeferredAuthorization
                        // reports and the mag-stripe branch below requires.
                        checkList.onlinePinPresent = true;
                        if (getOnlinePinType() != null) {
                            extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinTypeKey, getOnlinePinType()));
                        }
                        if (getOnlinePinProduct() != null) {
                            extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinProductKey, getOnlinePinProduct()));
                        }
                        extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinBlockKey, tempTag.getValue().toUpperCase(Locale.US)));
                        tempIccTag = null;
                    } else if (getEmvTagMap().get(tempTag.getID().toLowerCase(Locale.US)).equals(DataMapIdentifiers.onlinePinDukptKsnKey)) {
                        extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinDukptKsnKey, tempTag.getValue().toUpperCase(Locale.US)));
                        tempIccTag = null;
                    } else if (getEmvTagMap().get(tempTag.getID().toLowerCase(Locale.US)).equals(DataMapIdentifiers.iccMaskedTrack2)) {
                        // The ICC masked track 2 is taken into track2 and dropped, while the MSD
                        // one below is taken and also sent.
                        track2 = tempTag.getValue().toUpperCase(Locale.US);
                        tempIccTag = null;
                    } else if (getEmvTagMap().get(tempTag.getID().toLowerCase(Locale.US)).equals(DataMapIdentifiers.msdMaskedTrack2)) {
                        // the tag itself is still passed on
                        track2 = tempTag.getValue().toUpperCase(Locale.US);
                        tempIccTag = tempTag;
                    } else {
                        //just pass the value through
                        tempIccTag = tempTag;
                    }
                } else if (tempTag.getID().equalsIgnoreCase("0x9f5b") &&
                        authResponse != null &&
                        authResponse.hasIssuerScriptData()) {
                    // 0x9f5b is renamed ISSUERSCRIPTRESULTS only when the authorisation response
                    // carried issuer script data; otherwise it goes through the ignored-tag check.
                    tempTag.setID("ISSUERSCRIPTRESULTS");
                    tempIccTag = tempTag;
                } else if (getIgnoredTagMap().containsKey(tempTag.getID().toLowerCase(Locale.US))){
                    //ignore this tag, do not add something to the list that isn't relevant to CardEaseXML processing.
                    tempIccTag = null;
                } else {
                    //just pass the value through
                    tempIccTag = tempTag;
                }

                // Kept tags are recorded by id in masterList and added to the output in normalised
                // form.
                if (tempIccTag != null) {
                    masterList.put(tempIccTag.getID().toLowerCase(Locale.getDefault()), tempIccTag);
                    tempIccTags.add(normalizeTag(tempIccTag));
                }
            }

            // Contact mag-stripe reads get no default tags and no terminal capability changes.
            if (interfaceType != InterfaceType.ContactMag) {
                tempIccTags = addDefaultIccTags(masterList, tempIccTags);
                applyTerminalCapabilities(tempIccTags, properties);
            }
        }

        // A force-accept property goes only on Offline data, and only after the operator accepted.
        if (onlineDataType == OnlineDataType.Offline &&
                checkList.forceAccepted) {
            extendedProperties.add(new ExtendedProperty("force-accept", "true"));
        }

        // Mag-stripe and keyed entries carry their DUKPT and online PIN values from fields, except
        // on voice referral data.
        if ((interfaceType == InterfaceType.ContactMag || interfaceType == InterfaceType.PanKeyEntry) && onlineDataType != OnlineDataType.VoiceReferral) {

            // applies to ContactMagStripe / PanKeyEntry only
            if (dukptKsn != null && dukptKsn.length() > 0) {
                extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.dukptProduct, getDukptProduct()));
                extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.dukptKsnKey, dukptKsn.toUpperCase(Locale.US)));
            }

            // applies to ContactMagStripe / PanKeyEntry only
            if (onlinePinBlock != null && onlinePinBlock.length() > 0 && checkList.onlinePinPresent) {
                // Needs the online PIN flag as well as a non-empty block; onlinePinKsn is
                // dereferenced here, so it has to be set whenever the block is.
                extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinBlockKey, onlinePinBlock.toUpperCase(Locale.US)));
                extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinDukptKsnKey, onlinePinKsn.toUpperCase(Locale.US)));

                if (getOnlinePinType() != null ) {
                    extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinTypeKey, getOnlinePinType()));
                }
                if (getOnlinePinProduct() != null) {
                    extendedProperties.add(new ExtendedProperty(DataMapIdentifiers.onlinePinProductKey, getOnlinePinProduct()));
                }

            }
        }

        // Any captured signature is sent as a PNG image in Base64.
        if (signature != null) {
            extendedProperties.add(new ExtendedProperty("signature-image", signature.toBase64()));
            extendedProperties.add(new ExtendedProperty("signature-image-media-type", "image/png"));
        }

        // The vault id and command from startTransaction are sent when they were given.
        if (customerVaultId != null) {
            extendedProperties.add(new ExtendedProperty("gw-customer-vault-id", customerVaultId));
        }

        if (customerVaultCommand != null) {
            extendedProperties.add(new ExtendedProperty("gw-customer-vault", customerVaultCommand));
        }

        return new OnlineData(tempIccTags, extendedProperties);
    }

    /**
     * Adds the 0x95 and 0x9F03 tags with zero values when absent, the 0x9F53 tag from the terminal
     * configuration when needsTransactionCategoryCode asks for it, and a zero 0x9F34 tag for
     * contactless reads that lack one. Returns the same list it was given.
     */
    private ArrayList<ICCTag> addDefaultIccTags(Hashtable<String, ICCTag> tagsIn, ArrayList<ICCTag> tagsOut) {

        if (!tagsIn.containsKey("0x95")) {
            tagsOut.add(new ICCTag("0x95", "0000000000"));
        }

        if (!tagsIn.containsKey("0x9f03")) {
            tagsOut.add(new ICCTag("0x9F03", "000000000000"));
        }

        String value;

        // When the terminal configuration has no value, only a warning is logged and the tag stays
        // missing.
        if (needsTransactionCategoryCode()) {

            value = properties.getTerminalConfiguration().getTerminalValue("9f53");

            if (value != null && value.length() > 0) {
                Timber.i("Adding missing TransactionCategoryCode (9F53) to ICCTags from terminal configuration");
                tagsOut.add(new ICCTag("0x9F53", value.toUpperCase(Locale.US)));
            } else {
                Timber.w("TerminalCategoryCode (9F35) is not available in terminal configuration");
            }
        }

        // Contactless reads without a 0x9f34 tag get one made of zeros.
        if (interfaceType.isContactless() && !tagsIn.containsKey("0x9f34")) {
            tagsOut.add(new ICCTag("0x9F34", "000000"));
        }

        return tagsOut;
    }

    /**
     * Stops what the device itself is showing or waiting for. Devices without prompts of their
     * own have nothing to stop.
     */
    void cancelDeviceOperation() {
    }

    /**
     * The operator's answer to a confirmation the device asked for.
     */
    void submitUserConfirmation(boolean confirmed, String operatorPin) throws TransactionException {
        // Operator confirmations take the same path as other operator responses.
        submitOperatorResponse(confirmed, operatorPin);
    }

    /**
     * Overwrites every 0x9F33 tag with the terminal capability value for this AID, interface and
     * transaction type, keeps the replaced value as DynamicTerminalCapabilities, and adds 0x9F33
     * when none existed.
     */
    private void applyTerminalCapabilities(ArrayList<ICCTag> tagsOut, ChipDnaMobileProperties properties) {
        // Any type other than SALE, account verification included, looks up the REFUND entry.
        String value = this.properties.getTerminalConfiguration().getApplicationValueForTransaction(CardDataUtils.getAidTagValue(iccTags),
                        "9f33",
                        CardDataUtils.toConfigInterfaceType(interfaceType),
                        transactionType == TransactionTypeEnum.SALE ?
                                TerminalConfigurationApplication.TransactionType.SALE :
                                TerminalConfigurationApplication.TransactionType.REFUND);

        // With no configured value, the helper works one out from the tags and properties; if that
        // is null too, the tags are left unchanged.
        if (value == null) {
            value = CardDataUtils.getTerminalCapabilityValue(tagsOut, properties);
        }

        if (value != null) {
            String oldCapabilities = null;
            boolean containsDynamicCapabilities = false;
            boolean containsNone = false;

            // containsNone is set once a 0x9F33 tag is found; with several such tags,
            // oldCapabilities ends up holding the last one's old value.
            for (int i = 0; i < tagsOut.size(); i++) {
                if (tagsOut.get(i).getID().equalsIgnoreCase("0x9F33")) {
                    oldCapabilities = tagsOut.get(i).getValue();
                    tagsOut.get(i).setValue(value.toUpperCase());
                    containsNone = true;
                } else if (tagsOut.get(i).getID().equalsIgnoreCase("DynamicTerminalCapabilities")) {
                    containsDynamicCapabilities = true;
                }
            }

            // keep the card's original capabilities as DynamicTerminalCapabilities
            if (!containsDynamicCapabilities && containsNone) {
                // The replaced value is kept under a separate id, so the request carries both the
                // old and the new value.
                tagsOut.add(new ICCTag("DynamicTerminalCapabilities", oldCapabilities.toUpperCase(Locale.US)));
            }

            // make sure there is always an existing value for TerminalCapabilities
            if (!containsNone) {
                // Without an existing tag, the configured value is added so that the request has
                // one.
                tagsOut.add(new ICCTag("0x9F33", value.toUpperCase(Locale.US)));
            }
        }
    }
}
