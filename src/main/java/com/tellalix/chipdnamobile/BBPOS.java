package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import android.content.Context;

import com.tellalix.ICCTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Abstract so that each reader model supplies its capability set through getDeviceCapabilities and
 * its own firmware check through validateFirmware. Everything else, from session start to
 * transaction completion, is shared here and builds on PinPad fields such as checkList, errors,
 * iccTags, authResponse and properties.
 */
abstract class BBPOS extends PinPad
{
    /**
     * Current phase of the session or transaction, read and written by handlers on both threads.
     * sendCommand uses it to choose how a command error is reported; cancelOperation refuses in
     * the setup, printing and firmware phases; cancelDevicePrompt and cancelCurrentPrompt use it
     * to choose which reader mode to cancel.
     */
    private State state;

    /**
     * Errors kept for the close path. ActionLoop adds PinpadConnectionClosed here when the link
     * drops during an operator callback, and finishOnClose copies the set into errors, or adds
     * that code to both when the set is empty. It is created in onConnected, written to the
     * diagnostics as the last errors, and replaced with a new empty set at the end of each
     * finishOnClose.
     */
    private Set<AbstractChipDnaMobileErrorCode> pendingErrors;
    /**
     * Print callback stored by requestPrint. handleEndPrintResult calls it once with the outcome
     * and clears it; finishOnClose calls it with a failure when the link closes while a receipt is
     * printing.
     */
    ResultCallback transactionCallback;
    /**
     * Configuration read in startConfiguration; checkConfiguration, applyConfigTags,
     * sendTerminalConfig and sendCaKeys all work from it.
     */
    private TerminalConfigParser terminalConfig;
    private Hashtable<String, String> sessionTags;
    /**
     * CA key records reported by the reader, one table per stored key, filled by fetchRecordTables
     * during checkConfiguration and matched against the wanted keys in sendCaKeys.
     */
    private ArrayList<Hashtable<String, String>> recordTables;
    /**
     * These three lists hold the difference between the configured applications and those on the
     * reader. checkConfiguration empties and refills them, and sendApplicationIndexes writes them
     * to the reader.
     */
    private ArrayList<TerminalConfigurationApplication> newApplications = new ArrayList<TerminalConfigurationApplication>();
    private ArrayList<TerminalConfigurationApplication> removedApplications = new ArrayList<TerminalConfigurationApplication>();
    private ArrayList<TerminalConfigurationApplication> updatedApplications = new ArrayList<TerminalConfigurationApplication>();
    private ArrayList<TerminalConfigurationApplication> configApplications;
    /**
     * Applications read from the reader, keyed by the reader's zero-based slot number as a hex
     * string; sendApplicationIndexes parses the key with radix 16 and adds one to get the index it
     * sends.
     */
    private HashMap<String, TerminalConfigurationApplication> indexedApplications =
            new HashMap<String, TerminalConfigurationApplication>();

    /**
     * Hands the reader's answer to an on-device prompt from the listener thread, where the answer
     * arrives, to the action thread waiting in confirmAmount, promptGratuity or
     * promptAccountAndPin. startSession creates it before reading starts.
     */
    private PromptWaiter promptWaiter;
    /**
     * Used only for timed waits: waitMillis waits on it while restartCardInterface pauses, and
     * cancelOperation notifies it so that such a pause ends at once.
     */
    private final Object promptLock = new Object();
    /**
     * Held while a transaction result or a data-to-server request is handled, so those two
     * handlers never run at the same time.
     */
    private final Object responseLock = new Object();

    /**
     * Packet transport for the session, created in openConnection; a null link or a closed port
     * makes isConnected false, which ends ActionLoop.
     */
    MultiPacketTransport link;
    /**
     * Work for the action thread. Listener-thread handlers and app-facing methods add to it; many
     * paths call clear before adding so that only the newest request runs, and
     * resetTransactionState empties it too.
     */
    BlockingQueue<ActionRequest> actionQueue;

    /**
     * Transaction amount as set by startTransactionRequest or applyProperties. Wherever an amount
     * is sent or formatted, amountMinor from PinPad is added; for example amount2 of 1000 with
     * amountMinor of 150, as set when a tip is keyed on the reader, sends 1150 in the startEmv
     * command.
     */
    private long amount2;
    private long secondaryAmount;

    private CommandPacket lastCommand;
    /**
     * Terminal capabilities value taken out of the terminal configuration by sendTerminalConfig.
     * It is left out of the settings command and sent instead with every startEmv command.
     */
    private String terminalCapabilities;

    private Thread actionThread;
    /**
     * While true, showPrompt sends nothing, so at most one prompt is outstanding. showPrompt sets
     * it; handleDisplayPromptResult, finishOnClose and terminateTransaction clear it, and
     * sendPinPadCommand and restartPinPad refuse to run while it is set.
     */
    private boolean displayBusy;
    /**
     * Set when the reader shows INSERT_CARD; after that, an INSERT_SWIPE_TRY_CARD message no
     * longer raises the application-not-supported notification.
     */
    private boolean insertCardPrompted;
    /**
     * Set by a TRANS_ERROR message. It makes onDataToServer ignore batch data and steers
     * handleTransactionResult towards a PIN cancel or chip read failure on a Terminated result.
     */
    private boolean chipErrorSeen;
    /**
     * True once card data has reached the host. cancelOperation uses it to choose between aborting
     * the current prompt and terminating, and the OnlineAuthorisation action checks it with
     * userCancelled before sending the result.
     */
    private boolean cardRead;
    /**
     * Set by PROCESSING and cleared by PLEASE_WAIT or a new card entry request. While set,
     * cancelOperation refuses except during application selection, onDataToServer ignores batch
     * data, and a Terminated result is recorded as PinPadUserCancelled.
     */
    private boolean waitingForCard;

    /**
     * Copy of the terminal configuration values made in sendTerminalConfig and passed to the card
     * scheme filters.
     */
    private Hashtable<String, String> terminalTags;
    /**
     * Reader's global settings as read by fetchDeviceSettings; sendTerminalConfig sends new
     * settings only when its command tags differ from these.
     */
    private Hashtable<String, String> deviceSettings;
    /**
     * Reader information keyed by tag name, read by readDeviceInfo. listFirmwareFiles,
     * checkConfiguration, runFirmwareUpdate and hasOnlinePin all read it, so it has to be loaded
     * before any of them runs.
     */
    private Hashtable<String, String> deviceInfo;

    private Currency currency;
    /**
     * Counts chip insertions (PROCESSING) and non-chip cards (NOT_ICC_CARD). At three,
     * INSERT_SWIPE_TRY_CARD moves to swipe fallback and sets it back to zero, and
     * onCardEntryRequested turns on fallback for readers that cannot restart their card interface.
     */
    private volatile int cardAttempts;
    private Hashtable<BBPOSConsts.BBPOSCardData, ArrayList<Integer>> cardData;
    /**
     * Applications offered by the card, parsed in onApplicationList; submitOperatorResponse
     * matches the chosen name against this list.
     */
    private ArrayList<Application> applications;
    /**
     * Operator PIN attempts in the current callback. Each run method sets it to zero and each
     * submit method counts wrong PINs against properties.getOperatorPinRetries.
     */
    private volatile int retryCount;
    /**
     * Process flags passed to startEmv; startTransactionRequest sets them for sales and refunds
     * and applyProperties sets 0x08 for a card details read.
     */
    private volatile int processFlags;
    /**
     * Card entry modes for startEmv. It is built as a sum of mode values in
     * startTransactionRequest and applyProperties, and narrowed to one mode, or to the MSR_ICC
     * value, on fallback and fallforward.
     */
    private volatile int cardModeMask;
    /**
     * How the card was presented: PROCESSING sets inserted, CARD_READ_OK sets tapped and
     * onCardCheckResult stores the reported status. sendOnlineAuthResult uses it to choose between
     * returning the online result to the reader and continuing a swipe on the action thread.
     */
    private volatile BBPOSConsts.BBPOSCardStatus cardStatus;
    /**
     * Set to ICC, CONTACTLESS or MAG as the card is read, and passed into the TransactionDetails
     * built by finishTransaction.
     */
    private ProcessTypeEnum processType2;
    /**
     * Tags from the online data block. startDeferredAuth puts them back into iccTags, because
     * batch data may have replaced iccTags in the meantime.
     */
    private ArrayList<ICCTag> onlineIccTags;
    /**
     * Receipt text set by requestPrint and written into the receipt content by printReceipt;
     * cleared when the print job ends.
     */
    String displayText;
    /**
     * Last printer fault reported during a print; handleEndPrintResult hands it to the callback as
     * the failure reason.
     */
    PaymentDeviceErrorCode printError;

    /* Card and transaction values read from the reader during a transaction. */
    String expiryDate;
    String cardHolderName;
    String cardholderFirstName;
    String cardholderLastName;
    String track1;
    String track3;
    String transactionReference;
    String offlineAuthCode;
    /**
     * Operator's signature decision from submitSignatureResult; approveOffline returns it and
     * finishTransaction copies it into the details.
     */
    boolean signatureVerified;
    /**
     * Interface saved with previousIccTags before a contactless fallforward, so that
     * terminateTransaction and finishOnClose can restore the first card's data.
     */
    InterfaceType previousInterfaceType;

    /**
     * Gratuity is asked for on the reader for sales when on-device tipping is on.
     */
    private boolean isGratuityRequired() {
        // transactionType is set by startTransactionRequest and cleared by applyProperties, so
        // this is false during a card details read.
        return ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() && transactionType == TransactionTypeEnum.SALE;
    }

    /**
     * What a BBPOS reader model can do beyond the common device capabilities. All are off unless
     * the model sets them.
     */
    class BbposCapabilities extends PinPad.DeviceCapabilities {
        boolean baseCapabilitySupported;
        boolean extendedCapabilitySupported;
        boolean supportsFirmwareUpdate;
        /**
         * Lets restartCardInterface re-arm card entry after a fallback or retry message; without
         * it, onCardEntryRequested turns on fallback after three attempts instead.
         */
        boolean supportsInterfaceRestart;
        /**
         * Gates the account selection and PIN prompts that follow a swiped card.
         */
        boolean supportsPinEntry;
        /**
         * Together with isGratuityRequired, gates the on-reader tip prompt in startTransaction.
         */
        boolean supportsGratuity;
        boolean supportsAmountConfirmation;
        /**
         * With a display, showPrompt drives the reader's screen and notifyUser stays silent;
         * without one, showPrompt sends nothing and notifyUser passes notifications to the app.
         */
        boolean hasDisplay;
    }

    /**
     * Called at each check rather than stored here, so every capability test reads the model's
     * current answer.
     */
    @Override
    protected abstract BbposCapabilities getDeviceCapabilities();

    /**
     * Queues the firmware update of the reader when the software files hold a newer firmware.
     */
    @Override
    void startFirmwareUpdate() throws PaymentDeviceException
    {
        if(!isConnected()) throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);

        if(needsFirmwareUpdate()) {
            // The payload is the file list built now; runFirmwareUpdate sends those files in list
            // order on the action thread.
            actionQueue.add(new ActionRequest(ActionType.PinPadSoftwareUpdate, listFirmwareFiles()));
        }
    }

    /**
     * Link status callbacks: a true state starts the session through onConnected, and onReady runs
     * the disconnect handling.
     */
    private StatusListener connectionListener = new StatusListener() {
        @Override
        public void onStateChanged(boolean state) {
            BBPOS.this.onConnected(state);
        }

        @Override
        public void onReady() {
            BBPOS.this.handleDisconnect();
        }
    };

    /**
     * Stores only the address and context; the link and the action thread are created later in
     * openConnection.
     */
    BBPOS(String address, Context context) {
        super(address, context);
    }

    //<editor-fold desc="Connection state management">
    private void onConnected(boolean newState) {
        // A new connection gets a fresh check list and error sets before any action runs, so
        // nothing carries over from a previous session.
        if(newState) {
            checkList = new PinPad.TransactionCheckList();
            errors = new HashSet<AbstractChipDnaMobileErrorCode>();
            pendingErrors = new HashSet<AbstractChipDnaMobileErrorCode>();

            // startSession creates actionQueue, so the init request can only be queued after it.
            startSession();
            actionQueue.add(new ActionRequest(ActionType.PinPadConnecting));
        } else {
            // A failed connection is only reported; no session state is set up.
            updateDeviceStatusAsync(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    private void handleDisconnect() {
        Timber.i("port disconnected");

        // Wakes an action thread blocked on a reader prompt, which would otherwise stay blocked
        // once the link has gone.
        PromptWaiter waiter = this.promptWaiter;
        if(waiter != null) {
            waiter.signalPrompt();
        }

        MultiPacketTransport transport = link;
        if(transport != null) {
            transport.close();
        }

        // Pending work is dropped so that only the disconnect request remains. handleAction has no
        // case for it; its job is to return take() so ActionLoop re-checks isConnected, leaves the
        // loop and runs its close handling.
        actionQueue.clear();
        actionQueue.add(new ActionRequest(ActionType.PinPadDisconnect));

        resetPendingPrompts();
    }

    @Override
    protected void openConnection() throws PaymentDeviceException
    {
        // The action thread is created here but started in startSession once the link is up.
        // Connecting state makes a failing init command report a device status failure.
        actionThread = new Thread(new ActionLoop());
        UnsolicitedListener listener = new UnsolicitedListener();
        state = State.Connecting;
        // Unsolicited reader packets go to UnsolicitedListener and so to handleResponse on the
        // transport's thread, while replies to sendCommand come back synchronously to the caller.
        link = new MultiPacketTransport(
                new BluetoothTransport(address, connectionListener),
                listener);
    }

    private void sendInitCommands() throws PaymentDeviceException
    {
        // Both commands must succeed before the device is reported ready; in Connecting state a
        // failure reports status false, closes the link and throws out of this method.
        sendCommand(CommandBuilder.initBluetooth(), 10000);
        sendCommand(CommandBuilder.initSession(), 10000);
        updateDeviceStatusAsync(true, null);
    }

    /**
     * Creates the action queue, starts the action thread and starts the link.
     */
    private void startSession()
    {
        // The queue must exist before the thread starts, because ActionLoop takes from it straight
        // away, and promptWaiter must exist before reading starts, because response handlers
        // signal it.
        actionQueue = new LinkedBlockingQueue<ActionRequest>();
        actionThread.start();

        promptWaiter = new PromptWaiter();
        link.startWriting();
        link.startReading();
    }
    //</editor-fold>

    //<editor-fold desc="Session initialisation">
    @Override
    protected void readPinPadInfo()
    {
        // PinPadCheck makes a failed read report through notifyPinPadInfoResult; the read itself
        // runs later on the action thread.
        state = State.PinPadCheck;
        actionQueue.add(new ActionRequest(ActionType.PinPadRetrievingDeviceInfo));
    }

    private void readDeviceInfo() throws PaymentDeviceException
    {
        // Model and device name both come from key "d3", firmware version from "d7" and hardware
        // version from "df826e"; the same "d7" value is compared with the firmware file in
        // listFirmwareFiles.
        TransportResult result = sendCommand(CommandBuilder.requestDeviceInfo(), 10000);
        deviceInfo = TlvResponseParser.toTagStringMap(result.getPayloadBlocks());
        DeviceDiagnostics.setManufacturer("BBPOS");
        DeviceDiagnostics.setModel(deviceInfo.get("d3"));
        DeviceDiagnostics.setDeviceName(deviceInfo.get("d3"));
        DeviceDiagnostics.setFirmwareVersion(deviceInfo.get("d7"));
        DeviceDiagnostics.setHardwareVersion(deviceInfo.get("df826e"));

        // Success is reported only after deviceInfo is stored, since configuration and firmware
        // checks read it.
        notifyPinPadInfoResult(true, null);

        Timber.i("Device info:\n%s", deviceInfo.toString());
    }
    //</editor-fold>

    //<editor-fold desc="Close and disconnect">
    @Override
    void closeConnection()
    {
        // Local copies read each field once; the transport is closed before the queue is woken, so
        // ActionLoop sees a closed port when it checks again.
        MultiPacketTransport transport = link;
        if(transport != null) {
            transport.close();
        }

        BlockingQueue<ActionRequest> queue = this.actionQueue;
        if(queue != null) {
            queue.clear();
            this.actionQueue.add(new ActionRequest(ActionType.PinPadDisconnect));
        }

        handleDisconnection();
    }

    @Override
    boolean isConnected()
    {
        MultiPacketTransport transport = link;
        // False before openConnection has run and after the port closes; ActionLoop stops on
        // false.
        return transport != null && transport.isPortOpen();
    }

    /**
     * close a session that was closed or dropped in an unexpected state
     */
    private void finishOnClose()
    {
        // Errors already recorded for the close are reported; with none, the close itself becomes
        // the reported error.
        if(pendingErrors.size() > 0) {
            errors.addAll(pendingErrors);
        } else {
            pendingErrors.add(TransactionErrorCode.PinpadConnectionClosed);
            errors.add(TransactionErrorCode.PinpadConnectionClosed);
        }

        // A receipt was printing, so its callback gets the failure now.
        if(state == State.PrintingReceipt) {
            ResultCallback callback = transactionCallback;
            if(callback != null) {
                callback.onResult(false, TransactionErrorCode.PinpadConnectionClosed);
            }
        }

        // Puts back the first card's tags and interface saved by handleDeclinedOutcome for a
        // fallforward: when a second card was being entered, when processing began with saved
        // tags, or when no current tags exist but saved ones do.
        if(state == State.CardEntry || (state == State.ProcessingTransaction && previousIccTags.size() > 0) || (iccTags == null || iccTags.size() == 0) && previousIccTags != null && previousIccTags.size() > 0) {
            iccTags = previousIccTags;
            interfaceType = previousInterfaceType;
        }

        // A card details read reports failure with the collected errors. A transaction is reported
        // only if it was past the setup, printing and firmware phases: with no card data only
        // errors go back; with chip tags or track 2 an online approval is voided and anything else
        // completes unapproved.
        if(checkList.cardDetailsOnly) {
            notifyCardDetails(null, null, null, false, errors);
        } else if(state != State.Idle && state != State.Connecting && state != State.Configuring && state != State.PinPadCheck && state != State.PrintingReceipt && state != State.Firmware) {
            if(iccTags == null || iccTags.size() == 0) {
                // we don't have anything to send online, so just call back without any info
                if(track2 == null) {
                    notifyErrors(errors);
                } else {
                    if(isOnlineApproved()) {
                        sendOnlineVoid();
                    } else {
                        completeUnapproved();
                    }
                }
            } else {
                if(isOnlineApproved()) {
                    sendOnlineVoid();
                } else {
                    completeUnapproved();
                }
            }
        }

        // Each error string is followed by a comma, so two errors give both strings joined with a
        // trailing comma.
        StringBuilder errorBuilder = new StringBuilder();

        for(AbstractChipDnaMobileErrorCode error : pendingErrors) {
            errorBuilder.append(error.getErrorString()).append(",");
        }

        DeviceDiagnostics.setLastErrors(errorBuilder.toString());

        // Cleared so prompts can be shown in the next session; pendingErrors is replaced after the
        // PinPad disconnect handling.
        displayBusy = false;

        handleDisconnection();
        pendingErrors = new HashSet<AbstractChipDnaMobileErrorCode>();
    }
    //</editor-fold>

    //<editor-fold desc="Configuration">
    @Override
    protected void startConfiguration() throws ConfigurationException
    {
        // Fresh containers are made for this run; Configuring state routes any command failure to
        // notifyConfigurationResult and closes the link.
        if(!isConnected()) throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);

        state = State.Configuring;

        terminalConfig = properties.getTerminalConfiguration();
        recordTables = new ArrayList<Hashtable<String, String>>();
        deviceSettings = new Hashtable<String, String>();
        configApplications = new ArrayList<TerminalConfigurationApplication>();
        sessionTags = new Hashtable<String, String>();

        // A firmware update comes first; after an update that needs no reboot, runFirmwareUpdate
        // queues the configuration check itself.
        if(needsFirmwareUpdate())
        {
            ArrayList<String> fwFiles = listFirmwareFiles();
            actionQueue.add(new ActionRequest(ActionType.PinPadSoftwareUpdate, fwFiles));
        } else {
            actionQueue.add(new ActionRequest(ActionType.PinPadCheckConfiguration));
        }
    }

    private boolean needsFirmwareUpdate()
    {
        // Both are needed: files that differ from the reader and a model that accepts updates.
        return listFirmwareFiles().size() > 0 && getDeviceCapabilities().supportsFirmwareUpdate;
    }

    private ArrayList<String> listFirmwareFiles()
    {
        ArrayList<String> result = new ArrayList<String>();
        // A file is listed when its stored value is non-empty and differs from what the reader
        // reports: the config file against key "df5e" and the firmware against "d7". The config
        // file is listed first and so sent first. Device information must already be loaded
        // whenever a file is present, since it is read here.
        HashMap<String, String> softwareFiles = properties.getFilesByCategory(ChipDnaMobileProperties.FileCategory.Software);

        if(softwareFiles.get("BBPOSSoftware_FirmwareConfig") != null
                && softwareFiles.get("BBPOSSoftware_FirmwareConfig").length() > 0
                && !softwareFiles.get("BBPOSSoftware_FirmwareConfig").equals(deviceInfo.get("df5e")))
        {
            result.add("BBPOSSoftware_FirmwareConfig");
        }

        if(softwareFiles.get("BBPOSSoftware_Firmware") != null
                && softwareFiles.get("BBPOSSoftware_Firmware").length() > 0
                && !softwareFiles.get("BBPOSSoftware_Firmware").equals(deviceInfo.get("d7")))
        {
            result.add("BBPOSSoftware_Firmware");
        }

        return result;
    }

    private void runFirmwareUpdate(ArrayList<String> fwFiles) throws PaymentDeviceException
    {
        // Firmware state makes a failing command report through notifyConfigurationResult, and
        // only while the port is still open.
        notifyFirmwareUpdate();
        state = State.Firmware;

        Timber.i("Starting BBPOS Software Update");
        Timber.i("Firmware files to update\n%s", fwFiles.toString());

        // Identity sent with the key request; its last field is the reader's "d8" value turned
        // from hex into bytes and then into Base64.
        TmsPointOfInteraction poi = new TmsPointOfInteraction(
            properties.getPoiInformation().getMake(),
            properties.getPoiInformation().getModel(),
            properties.getPoiInformation().getFirmwareName(),
            properties.getPoiInformation().getFirmwareVersion(),
            properties.getPoiInformation().getSerialNumber(),
            Base64.encodeBytes(TlvCodec.hexToBytes(deviceInfo.get("d8")))
        );

        IntelHexParser packageCreator;

        // Files are handled in list order; each one is parsed, gets its own session keys and is
        // streamed on its own.
        for(String identifier : fwFiles) {
            Timber.i("Updating firmware file [identifier=%s]", identifier);
            byte[] data = properties.getFileBytes(identifier, ChipDnaMobileProperties.FileCategory.Software, null);

            ResponseData file;
            try {
                // The image is parsed and then checked by the model's validateFirmware. Any
                // failure clears queued work so nothing else runs, reports the result and stops; a
                // null from validateFirmware fails on unboxing and is reported as
                // FirmwareFileParsingFailed by the last catch.
                packageCreator = new IntelHexParser(data);
                file = packageCreator.parse();

                if(!validateFirmware(file)) {
                    actionQueue.clear();
                    notifyConfigurationResult(false, ConfigurationErrorCode.FirmwareFileDataMissing);
                    return;
                }

            } catch(ConfigurationException e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, e.getErrorCode());
                return;
            } catch(Exception e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, ConfigurationErrorCode.FirmwareFileParsingFailed);
                return;
            }

            HashMap<String, String> sessionKeys;

            try {
                // Two session keys and their encrypted forms come from the update service through
                // commandQueue and are checked before anything goes to the reader.
                sessionKeys = commandQueue.requestFirmwareEncryptionKeys(properties, poi);
                BbposPacketUtils.validateSessionKeys(sessionKeys);
            } catch(ConfigurationException e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, e.getErrorCode());
                return;
            } catch(TmsUpdateException e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, e.getErrorCode());
                return;
            } catch(Exception e) {
                Timber.w(e);
                actionQueue.clear();
                notifyConfigurationResult(false, ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
                return;
            }

            // The data type comes from the file's TLV tags and is used in each later update
            // command and in the end block.
            byte[] dataType = (byte[]) file.getTags().get(BBPOSConsts.BBPOSFirmwareFileTLV.DataType.getTag());

            // Update order: enter update mode, send the file tags, the two encrypted session keys
            // each with a check value, then the data type, then the segments, and finally the end
            // block.
            sendCommand(CommandBuilder.sendOtaCommand(1), 3000);
            sendCommand(CommandBuilder.otaFirmwareFile(file.getTags()), 3000);

            // The clear keys stay on the host for encryption and MAC; only their encrypted forms
            // and check values are sent.
            byte[] sessionKey01 = TlvCodec.hexToBytes(sessionKeys.get("SessionKey01"));
            byte[] encryptedSessionKey01 = TlvCodec.hexToBytes(sessionKeys.get("SessionKeyEncrypted01"));
            byte[] sessionKey02 = TlvCodec.hexToBytes(sessionKeys.get("SessionKey02"));
            byte[] encryptedSessionKey02 = TlvCodec.hexToBytes(sessionKeys.get("SessionKeyEncrypted02"));

            sendCommand(CommandBuilder.otaResponse(encryptedSessionKey01, computeKeyCheck(sessionKey01), BBPOSConsts.SESSION_KEY_ID_1), 3000);
            sendCommand(CommandBuilder.otaResponse(encryptedSessionKey02, computeKeyCheck(sessionKey02), BBPOSConsts.SESSION_KEY_ID_2), 3000);
            sendCommand(CommandBuilder.otaData(dataType), 3000);

            // The whole image is encrypted under key 1 in CBC mode, and a MAC of the whole
            // encrypted image under key 2 goes into the end block.
            byte[] fullProduct = file.getData();
            byte[] encProduct = TripleDes.encrypt(fullProduct, sessionKey01, "CBC");
            byte[] fullMac = TripleDes.mac(encProduct, sessionKey02);

            // Despite its name this is a byte offset: it grows by each segment's length, tags each
            // segment and ends as the total length. For 1304 encrypted bytes the segments start at
            // 0, 512 and 1024 and it ends at 1304.
            int blockCount = 0;

            //send product blocks
            while(encProduct.length >= 512) {
                byte[] block = Arrays.copyOfRange(encProduct, 0, 512);
                encProduct = Arrays.copyOfRange(encProduct, 512, encProduct.length);
                byte[] mac = TripleDes.mac(block, sessionKey02);
                CommandPacket command = CommandBuilder.otaSegment(
                        dataType,
                        TlvCodec.hexToBytes(String.format("%1$8s", Integer.toHexString(blockCount)).replace(' ', '0')),
                        block,
                        mac
                );
                sendCommand(command, 3000);
                blockCount += block.length;
            }

            // The remaining bytes, fewer than 512, go as one last segment; nothing extra is sent
            // when the length is an exact multiple of 512.
            if(encProduct.length > 0) {
                byte[] block = Arrays.copyOfRange(encProduct, 0, encProduct.length);
                byte[] mac = TripleDes.mac(block, sessionKey02);
                CommandPacket command = CommandBuilder.otaSegment(
                        dataType,
                        TlvCodec.hexToBytes(String.format("%1$8s", Integer.toHexString(blockCount)).replace(' ', '0')),
                        block,
                        mac);
                sendCommand(command, 3000);
                blockCount += block.length;
            }

            //send endUpgrade
            byte[] endUpgradeData = null;
            try {
                // An IOException while building the end data is reported as an unexpected error
                // and stops the update.
                endUpgradeData = buildEndUpgradeData(dataType, blockCount, fullMac);
            } catch(IOException e) {
                Timber.wtf(e);
                actionQueue.clear();
                notifyConfigurationResult(false, ChipDnaMobileErrorCode.UnexpectedChipDnaError);
                return;
            }

            byte[] endUpgradeMac = TripleDes.mac(endUpgradeData, sessionKey02);

            // The end block carries the final offset, a MAC of the end data and the file's digest.
            CommandPacket command = CommandBuilder.otaBlock(
                    dataType,
                    TlvCodec.hexToBytes(String.format("%1$8s", Integer.toHexString(blockCount)).replace(' ', '0')),
                    endUpgradeMac,
                    file.getDigest());

            // The reader has up to five minutes to answer this command, against three seconds for
            // the other update commands.
            sendCommand(command, 300000);

            // When the second byte of the data type is 4, the reader reboots: the link is closed
            // and the method returns, so any file later in the list is not sent in this session.
            if(dataType[1] == 4) {
                Timber.i("Firmware Update Complete. Reboot is required.");

                notifyRebooting(true);
                closeConnection();
                return;
            } else {
                Timber.i("Firmware Update Complete.");

                // Otherwise update mode is left, device information is read again so later
                // comparisons use the new versions, and a configuration check is queued; this
                // happens once for each such file.
                sendCommand(CommandBuilder.sendOtaCommand(0), 3000);
                readDeviceInfo();
                actionQueue.add(new ActionRequest(ActionType.PinPadCheckConfiguration));
            }
        }
    }

    /**
     * Layout: two zero bytes, the data type, the total length as four big-endian bytes, then the
     * full MAC. A total of 1304 bytes is written as 00 00 05 18.
     */
    private byte[] buildEndUpgradeData(byte[] type, int blockCount, byte[] fullMac) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(new byte[] {0x00, 0x00});
        buffer.write(type);
        buffer.write(ByteBuffer.allocate(4).putInt(blockCount).array());
        buffer.write(fullMac);
        return buffer.toByteArray();
    }

    /**
     * Encrypts eight zero bytes under the given key in ECB mode and keeps the first three bytes;
     * the result goes beside each encrypted session key.
     */
    private byte[] computeKeyCheck(byte[] kc)
    {
        return Arrays.copyOfRange(TripleDes.encrypt(new byte[] {0, 0, 0, 0, 0, 0, 0, 0,}, kc, "ECB"), 0, 3);
    }

    private void checkConfiguration() throws PaymentDeviceException
    {
        // Only the first prompt is shown until displayBusy is cleared, so later prompts in this
        // method may not reach the screen.
        showPrompt(BBPOSConsts.BBPOSPrompt.CheckingConfiguration.getText(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);

        // Keys "df07" and "df06" must be in the device information; without them configuration
        // stops with KeysNotLoaded.
        if(!deviceInfo.containsKey("df07") || !deviceInfo.containsKey("df06"))
        {
            showPrompt(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getText(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
            notifyConfigurationResult(false, ConfigurationErrorCode.KeysNotLoaded);
            return;
        }

        // A malformed configuration stops here, before anything is read from the reader.
        if(!BbposPacketUtils.isConfigValid(terminalConfig))
        {
            showPrompt(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getText(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
            notifyConfigurationResult(false, ConfigurationErrorCode.TerminalConfigurationFormatError);
            return;
        }

        newApplications = new ArrayList<TerminalConfigurationApplication>();
        removedApplications = new ArrayList<TerminalConfigurationApplication>();
        updatedApplications = new ArrayList<TerminalConfigurationApplication>();

        ArrayList<TerminalConfigurationApplication> requiredApps = new ArrayList<TerminalConfigurationApplication>();

        // Applications from every config are gathered into one list.
        for(Config config : terminalConfig.configs) {
            requiredApps.addAll(config.getApplications());
        }

        // Drops applications for card schemes not in use, merges duplicates, then copies the
        // terminal-level application tags onto each one.
        requiredApps = applyConfigTags(BbposPacketUtils.mergeDuplicateApplications(
                BbposPacketUtils.filterByCardSchemes(requiredApps, properties, terminalTags)));
        // The reader's current applications, keyed by slot.
        indexedApplications = fetchTerminalConfig();

        // A required application whose identifier is on no slot is new.
        for(TerminalConfigurationApplication app : requiredApps) {
            if(!ChipDnaMobileUtils.containsApplicationId(new ArrayList<TerminalConfigurationApplication>(indexedApplications.values()), app.getIdentifier())) {
                newApplications.add(app);
            }
        }

        // For each reader application: if still required, its settings for the candidate's keys
        // are read and merged into the reader's copy, and the candidate is marked updated when no
        // required application matches that copy; otherwise it is marked for removal.
        for(Map.Entry<String, TerminalConfigurationApplication> indexedApp : indexedApplications.entrySet())
        {
            if(ChipDnaMobileUtils.containsApplicationId(requiredApps, indexedApp.getValue().getIdentifier())) {
                for(TerminalConfigurationApplication candidate : requiredApps) {
                    if(candidate.getIdentifier().equalsIgnoreCase(indexedApp.getValue().getIdentifier())) {
                        String query = BbposPacketUtils.joinKeysExceptAppIndex(candidate.getIdValues());
                        TransportResult result = sendCommand(CommandBuilder.requestEmvSetting(indexedApp.getKey(), query), 3000);

                        HashMap<String, String> appInfo = new HashMap<String, String>(TlvResponseParser.parseNestedMap(result.getPayloadBlocks()));
                        indexedApp.getValue().putAllValues(appInfo);

                        if(!ChipDnaMobileUtils.matchesApplicationConfig(requiredApps, indexedApp.getValue())) {
                            updatedApplications.add(candidate);
                        }
                        // Identifiers match case-insensitively and only the first matching
                        // candidate is used.
                        break;
                    }
                }
            } else {
                removedApplications.add(indexedApp.getValue());
            }
        }

        // Key records and settings are read now so applyConfiguration can compare without further
        // queries.
        recordTables = fetchRecordTables();
        deviceSettings = fetchDeviceSettings();

        // Configuring is queued even when nothing differs; the send methods then skip what already
        // matches.
        actionQueue.add(new ActionRequest(ActionType.PinPadConfiguring));
    }

    private HashMap<String, TerminalConfigurationApplication> fetchTerminalConfig() throws PaymentDeviceException
    {
        TransportResult result = null;
        int t = 0;

        // Up to three requests while the reply is 11 bytes or shorter. In Configuring state
        // sendCommand hands back one 11-byte error reply, with bytes 4 and 5 equal to 2 and 0x89,
        // instead of throwing, so that reply is retried; if it is still the answer after the third
        // try, the check below reports it, closes the link and throws.
        while((result == null || result.getData().size() <= 11) && t < 3)
        {
            result = sendCommand(CommandBuilder.requestEmvReportList(), 10000);
            t++;
        }

        if(result.getErrorCode() != null) {
            showPrompt(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getText(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
            notifyConfigurationResult(false, (AbstractChipDnaMobileErrorCode) result.getErrorCode());
            closeConnection();
            throw new PaymentDeviceException(result.getErrorCode());
        } else {
            return TlvResponseParser.parseApplicationMap(result.getPayloadBlocks());
        }
    }

    /**
     * Get an array of the record tables from the pinpad
     * @return ArrayList<Hashtable<String, String>> of record tables
     * @throws PaymentDeviceException if the request failed
     */
    private ArrayList<Hashtable<String, String>> fetchRecordTables() throws PaymentDeviceException
    {
        // Two lists are read, with arguments "00" and "19"; from each, the second payload block
        // holds the records, and a reply with one block or none adds nothing.
        ArrayList<Hashtable<String, String>> result = new ArrayList<Hashtable<String, String>>();
        TransportResult transportResult;

        transportResult = sendCommand(CommandBuilder.requestCapkList("00"), 10000);

        if(transportResult.getPayloadBlocks().size() > 1) {
            result.addAll(TlvResponseParser.splitRecords(transportResult.getPayloadBlocks().get(1).getValue()));
        }

        TransportResult secondResult = sendCommand(CommandBuilder.requestCapkList("19"), 10000);

        if(secondResult.getPayloadBlocks().size() > 1) {
            result.addAll(TlvResponseParser.splitRecords(secondResult.getPayloadBlocks().get(1).getValue()));
        }

        return result;
    }

    private Hashtable<String, String> fetchDeviceSettings() throws PaymentDeviceException
    {
        // One query covers the global and extended settings; the result is a map of tag to value
        // that sendTerminalConfig compares as a whole.
        TransportResult result = sendCommand(CommandBuilder.requestEmvSetting(null,
                BBPOSConsts.GLOBAL_CONFIG_QUERY + BBPOSConsts.EXTENDED_CONFIG_QUERY), 3000);
        return new Hashtable<String, String>(TlvResponseParser.parseNestedMap(result.getPayloadBlocks()));
    }

    private void applyConfiguration() throws PaymentDeviceException  {
        // Order matters: sendTerminalConfig sets terminalTags and terminalCapabilities, and
        // sendCaKeys filters by card scheme using terminalTags.
        notifyConfigurationUpdate();

        showPrompt(BBPOSConsts.BBPOSPrompt.UpdatingConfiguration.getText(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);

        terminalTags = new Hashtable<String, String>();

        sendTerminalConfig();
        sendApplicationIndexes();
        sendCaKeys();

        // Idle is set only after all three steps; a failure in any of them throws out of this
        // method first.
        state = State.Idle;

        showPrompt(BBPOSConsts.BBPOSPrompt.ConfigureComplete.getText(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);

        notifyConfigurationResult(true, null);
    }

    /**
     * Apply the tags in all the config objects to the currently configured apps
     * @param configuredApps the currently configured apps
     * @return the same set of apps with the tags applied
     */
    private ArrayList<TerminalConfigurationApplication> applyConfigTags(ArrayList<TerminalConfigurationApplication> configuredApps)
    {
        // Only tags named in APPLICATION_CONFIG_TAGS are copied, lowercased, onto every
        // application. The floor limit is left-padded with zeros to eight characters, so "5000"
        // becomes "00005000"; a longer value stays as it is because the width is a minimum.
        Hashtable<String, String> configTags = terminalConfig.terminalValues;

        for(String key : configTags.keySet())
        {
            if(BBPOSConsts.APPLICATION_CONFIG_TAGS.contains(key.toLowerCase())) {
                for(TerminalConfigurationApplication app : configuredApps) {
                    if(key.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TerminalFloorLimit.getTag()))
                    {
                        app.putValue(key.toLowerCase(), String.format("%1$8s", configTags.get(key)).replace(' ', '0'));
                    }
                    else
                    {
                        app.putValue(key.toLowerCase(), configTags.get(key));
                    }
                }
            }
        }

        return configuredApps;
    }

    private void sendTerminalConfig() throws PaymentDeviceException
    {
        // The terminal capabilities value is held back for startEmv; every other tag in
        // TERMINAL_CONFIG_TAGS goes into the command, lowercased.
        terminalTags = new Hashtable<String, String>(terminalConfig.terminalValues);
        Hashtable<String, String> commandTags = new Hashtable<String, String>();

        for(String key : terminalTags.keySet())
        {
            if(key.equalsIgnoreCase(BBPOSConsts.BBPOSTag.TerminalCapabilities.getTag())) {
                terminalCapabilities = terminalTags.get(BBPOSConsts.BBPOSTag.TerminalCapabilities.getTag().toLowerCase());
            }
            else if(BBPOSConsts.TERMINAL_CONFIG_TAGS.contains(key.toLowerCase()))
            {
                commandTags.put(key.toLowerCase(), terminalTags.get(key));
            }
        }

        Currency currency = properties.getCurrency();

        // Currency code and exponent are zero-padded to four and two digits, so exponent 2 becomes
        // "02". The country code is right-aligned in four columns and its spaces turned to zeros,
        // so 36 becomes "0036".
        commandTags.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalCurrencyCode.getTag(), ChipDnaMobileUtils.padLeft(currency.getNumericCode(), '0', 4));
        commandTags.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalCurrencyExponent.getTag(), ChipDnaMobileUtils.padLeft(String.valueOf(currency.getExponent()), '0', 2));
        commandTags.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalCountryCode.getTag(), String.format("%1$4s", properties.getCountryCode()).replace(' ', '0'));
        // Text fields go as hex characters; the merchant identifier is thirty zeros, since "0"
        // right-aligned in thirty columns then has its spaces replaced.
        commandTags.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalMerchantNameAndLocation.getTag(), TlvCodec.toHexChars(properties.getMerchantNameAddress()).toLowerCase());
        commandTags.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalIdentification.getTag(), TlvCodec.toHexChars(properties.getCardEaseTerminalId()));
        commandTags.put(BBPOSConsts.BBPOSGlobalConfigTag.TerminalMerchantIdentifier.getTag(), String.format("%1$30s", "0").replace(' ', '0'));

        ArrayList<TerminalConfigurationApplication> requiredApps = new ArrayList<TerminalConfigurationApplication>();

        for(Config config : terminalConfig.configs) {
            requiredApps.addAll(config.getApplications());
        }

        // Action codes are built from the whole application list, not the scheme-filtered one.
        commandTags.putAll(BbposPacketUtils.buildActionCodes(requiredApps));

        // A command goes only when the wanted settings differ from what the reader holds. Each
        // reader setting with no wanted value is sent as 'f' repeated to the reader value's
        // length, so a value of "0012" is sent as "ffff".
        if(!commandTags.equals(deviceSettings))
        {
            for(String key : deviceSettings.keySet()) {
                if(!commandTags.containsKey(key)) {
                    String query = String.format("%1$-" + deviceSettings.get(key).length() + "s", "").replace(' ', 'f');
                    commandTags.put(key.toLowerCase(), query);
                }
            }

            CommandPacket command = CommandBuilder.setEmvSettings(commandTags);
            sendCommand(command, 10000);
        }
    }

    private void sendApplicationIndexes() throws PaymentDeviceException
    {
        // Fourteen application slots on the reader. Occupancy is worked out only when there are
        // new applications to place: a slot counts as taken when its application has a real
        // identifier and is not being removed.
        boolean[] slots = new boolean[14];

        if(newApplications.size() > 0) {
            for(Map.Entry<String, TerminalConfigurationApplication> indexedApp : indexedApplications.entrySet())
            {
                if(!BbposPacketUtils.isBlankOrPadded(indexedApp.getValue().getIdentifier()) && !removedApplications.contains(indexedApp.getValue())) {
                    slots[Integer.valueOf(indexedApp.getKey(), 16)] = true;
                }
            }
        }

        // Removed applications are rewritten with default values at their own slot, and this
        // happens before additions, so a reused slot already holds defaults. The index sent is the
        // slot plus one as eight hex digits: slot "0a" gives 11 and so "0000000b".
        for(TerminalConfigurationApplication removedApp : removedApplications) {
            for(Map.Entry<String, TerminalConfigurationApplication> indexedApp : indexedApplications.entrySet()) {
                if(indexedApp.getValue().getIdentifier().equalsIgnoreCase(removedApp.getIdentifier())) {
                    int index = Integer.valueOf(indexedApp.getKey(), 16) + 1;
                    removedApp.putValue(BBPOSConsts.BBPOSTag.AppIndex.getTag(), String.format("%1$8s", Integer.toHexString(index)).replace(' ', '0'));
                    CommandPacket command = CommandBuilder.setEmvApplicationWithDefault(removedApp);
                    sendCommand(command, 5000);
                }
            }
        }

        // Each new application takes the lowest free slot and sends that slot plus one, so free
        // slot 3 gives "00000004"; slots of removed applications count as free. With all fourteen
        // taken the loop ends without sending that application.
        for(TerminalConfigurationApplication addedApp : newApplications) {
            for(int t = 0; t < 14; t++) {
                if(!slots[t]) {
                    addedApp.putValue(BBPOSConsts.BBPOSTag.AppIndex.getTag(), String.format("%08x", t + 1));
                    CommandPacket command = CommandBuilder.setEmvApplication(addedApp);
                    sendCommand(command, 5000);
                    slots[t] = true;
                    break;
                }
            }
        }

        // Updated applications keep their slot and are sent with full settings, indexed the same
        // way as removals.
        for(TerminalConfigurationApplication updatedApp : updatedApplications) {
            for(Map.Entry<String, TerminalConfigurationApplication> indexedApp : indexedApplications.entrySet())
            {
                if(indexedApp.getValue().getIdentifier().equalsIgnoreCase(updatedApp.getIdentifier())) {
                    int index = Integer.valueOf(indexedApp.getKey(), 16) + 1;
                    updatedApp.putValue(BBPOSConsts.BBPOSTag.AppIndex.getTag(), String.format("%1$8s", Integer.toHexString(index)).replace(' ', '0'));
                    CommandPacket command = CommandBuilder.setEmvApplication(updatedApp);
                    sendCommand(command, 5000);
                }
            }
        }
    }

    private void sendCaKeys() throws PaymentDeviceException {
        // Wanted keys are those for the scheme-filtered applications. oldKeys starts as every
        // wanted key and, after matching, holds only the wanted keys the reader lacks.
        ArrayList<TerminalConfigurationApplication> requiredApps = new ArrayList<TerminalConfigurationApplication>();

        for(Config config : terminalConfig.configs) {
            requiredApps.addAll(config.getApplications());
        }

        requiredApps = BbposPacketUtils.filterByCardSchemes(requiredApps, properties, terminalTags);
        ArrayList<Hashtable<String, String>> pinpadCaKeys = BbposPacketUtils.buildCapkList(properties.getTerminalCAPublicKeys().getAllCAPublicKeys(), requiredApps);
        ArrayList<Hashtable<String, String>> oldKeys = new ArrayList<Hashtable<String, String>>(pinpadCaKeys);
        ArrayList<Hashtable<String, String>> keysToAdd = new ArrayList<Hashtable<String, String>>();

        // Fifty key locations, all free at first. A location holding a wanted key becomes taken;
        // locations holding keys no longer wanted stay free.
        boolean[] slots = new boolean[50];
        boolean addKey;

        for(int t = 0; t < 50; t++) {
            slots[t] = true;
        }

        // A reader record matches when its RID equals a wanted key's RID and its key index equals
        // the wanted index left-padded with zeros to eight characters, so wanted "05" matches
        // reader "00000005".
        for(Hashtable<String, String> caKey : recordTables) {
            addKey = true;

            for(Hashtable<String, String> added : pinpadCaKeys)
            {
                if(added.get(BBPOSConsts.BBPOSTag.RID.getTag()).equalsIgnoreCase(caKey.get(BBPOSConsts.BBPOSTag.RID.getTag())))
                {
                    if(String.format("%1$8s", added.get(BBPOSConsts.BBPOSTag.CAPKeyIndex.getTag())).replace(' ', '0').equalsIgnoreCase(caKey.get(BBPOSConsts.BBPOSTag.CAPKeyIndex.getTag())))
                    {
                        addKey = false;
                        slots[(int) Long.parseLong(caKey.get(BBPOSConsts.BBPOSTag.CAPKeyLocation.getTag()), 16)] = false;
                        oldKeys.remove(added);
                        break;
                    }
                }
            }

            // A reader key that is no longer wanted is overwritten at its own location by a fixed
            // placeholder record.
            if(addKey)
            {
                Hashtable<String, String> key = new Hashtable<String, String>();
                int location = (int) Long.parseLong(caKey.get(BBPOSConsts.BBPOSTag.CAPKeyLocation.getTag()), 16);

                key.put(BBPOSConsts.BBPOSTag.CAPKeyLocation.getTag(), String.format("%1$2s", Integer.toHexString(location)).replace(' ', '0'));
                key.put(BBPOSConsts.BBPOSTag.RID.getTag(), "ffffffffff");
                key.put(BBPOSConsts.BBPOSTag.CAPKeyIndex.getTag(), "01");
                key.put(BBPOSConsts.BBPOSTag.CAPKeyModulus.getTag(), "ffff");
                key.put(BBPOSConsts.BBPOSTag.CAPKeyExponent.getTag(), "03");
                key.put(BBPOSConsts.BBPOSTag.CAPKeySize.getTag(), "0010");
                key.put(BBPOSConsts.BBPOSTag.CAPKeyChecksum.getTag(), "91CA230486E4F146DD4B57437A3F4C7770DCE478");

                keysToAdd.add(key);
            }
        }

        CommandPacket command;

        // Placeholders are written first; then each missing wanted key goes to the lowest free
        // location, written as two hex digits, so location 10 becomes "0a". That may be a location
        // a placeholder has just overwritten. Keys beyond the last free location are not sent.
        for(Hashtable<String, String> key : keysToAdd)
        {
            command = CommandBuilder.setCapk(key);
            sendCommand(command, 10000);
        }

        for(Hashtable<String, String> obsoleteKey : oldKeys)
        {
            for(int t = 0; t < 50; t++) {
                if(slots[t]) {
                    obsoleteKey.put(BBPOSConsts.BBPOSTag.CAPKeyLocation.getTag(), String.format("%1$2s", Integer.toHexString(t)).replace(' ', '0'));
                    slots[t] = false;
                    command = CommandBuilder.setCapk(obsoleteKey);
                    sendCommand(command, 10000);
                    break;
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Command handling">
    /**
     * Send command to pinpad and wait for response. Retries up to 3 times when no data is returned.
     * @param command The command to send
     * @param timeout The timeout for the command - this will determine the time to wait for a response packet
     * @return TransportResult with the response data
     * @throws PaymentDeviceException if the connection failed or the pinpad returned an error
     */
    private TransportResult sendCommand(CommandPacket command, int timeout) throws PaymentDeviceException
    {
        byte[] bytes = command.buildPacket();
        TransportResult result = null;
        int t = 0;

        // Only a DataMissing reply is retried, up to three sends in all and only while connected:
        // two DataMissing replies then data take three sends, and three DataMissing replies leave
        // that error to the handling below.
        while(t < 3 && isConnected())
        {
            result = link.sendSynchronous(bytes, timeout);
            if(result.getErrorCode() != null
                    && PaymentDeviceErrorCode.DataMissing.getErrorString().equals(result.getErrorCode().getErrorString())) {
                Timber.i("No data returned, retrying. %d", ++t);
            } else {
                break;
            }
        }

        lastCommand = command;

        // Not being connected at the start leaves result null, which is treated as a connection
        // failure: the link is closed and the caller gets ConnectionFailed.
        if(result == null || result.getErrorCode() == PaymentDeviceErrorCode.ConnectionFailed) {
            closeConnection();
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        } else if(result.getErrorCode() != null) {
            // Any other error is reported in the way that fits the current phase, the link is
            // closed and the error thrown; so a failing command ends the session, apart from the
            // one Configuring reply handed back.
            switch(state) {
                case Connecting:
                    updateDeviceStatusAsync(false, result.getErrorCode());
                    closeConnection();
                    break;

                case Configuring:
                    if(result.getData().size() > 6
                            && result.getData().get(4) == 2
                            && result.getData().get(5) == 0x89
                            && result.getData().size() == 11) {
                        return result;
                    }
                    showPrompt(BBPOSConsts.BBPOSPrompt.ConfigureFailed.getText(), BBPOSConsts.BBPOSDisplayType.Parallel, 0);
                    notifyConfigurationResult(false, (AbstractChipDnaMobileErrorCode) result.getErrorCode());
                    closeConnection();
                    break;

                case Firmware:
                    if(link.isPortOpen()) {
                        notifyConfigurationResult(false, (AbstractChipDnaMobileErrorCode) result.getErrorCode());
                    }
                    closeConnection();
                    break;

                case PinPadCheck:
                    notifyPinPadInfoResult(false, result.getErrorCode());
                    closeConnection();
                    break;

                default:
                    // During a transaction the error joins errors; ActionLoop's close handling
                    // then reports it.
                    errors.add(result.getErrorCode());
                    closeConnection();
                    break;
            }
            throw new PaymentDeviceException(result.getErrorCode());
        }
        return result;
    }

    void sendPacket(CommandPacket packet)
    {
        // Sends the bytes without waiting for a reply and without the error handling of
        // sendCommand; used for answers to reader requests and for cancels.
        link.sendAsync(packet.buildPacket());
    }
    //</editor-fold>

    //<editor-fold desc="Action management">
    /**
     * deal with the next action request on the action queue
     * @param action the action to handle
     * @throws PaymentDeviceException If we hit a problem - this will usually be a timeout or
     *                                 an error code returned from the pinpad
     */
    private void handleAction(ActionRequest action) throws PaymentDeviceException
    {
        // Runs only on the action thread, one request at a time; a thrown PaymentDeviceException
        // is logged by ActionLoop. PinPadDisconnect has no case and does nothing here.
        switch(action.type)
        {
            case PinPadRetrievingDeviceInfo:
                readDeviceInfo();
                break;

            case PinPadCheckConfiguration:
                checkConfiguration();
                break;

            case PinPadConfiguring:
                applyConfiguration();
                break;

            case PinPadConnecting:
                sendInitCommands();
                break;

            case PinPadStartingTransaction:
                startTransaction();
                break;

            case PinPadTerminate:
                terminateTransaction();
                break;

            case PinPadMagStripeTransaction:
                processOnlineOutcome();
                break;

            case CompleteTransaction:
                finishTransaction();
                break;

            case OnlineAuthorisation:
                requestOnlineAuthorisation();
                // After the online request, the transaction is terminated if the merchant
                // cancelled after the card was read, or if a needed signature could not be
                // captured; runSignatureCapture is called only when capture is supported and no
                // signature exists yet.
                if((cardRead && checkList.userCancelled)
                || (checkList.signatureRequired && properties.isSignatureCaptureSupported() && signature == null && !runSignatureCapture()))
                {
                    actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                } else {
                    sendOnlineAuthResult();
                }
                break;

            case PinPadSoftwareUpdate:
                // The payload is the file list built by listFirmwareFiles.
                runFirmwareUpdate((ArrayList<String>) action.payload);
                break;

            case CompleteGetCardDetails:
                // The payload is the batch tag map from onDataToServer, or null when
                // handleTransactionResult or terminateTransaction queue this without one.
                completeCardDetails((Hashtable) action.payload);
                break;

            case AbortTransaction:
                cancelCurrentPrompt();
                break;
        }
    }

    private void completeCardDetails(Hashtable<String, ArrayList<Integer>> cardData) throws PaymentDeviceException
    {
        Timber.i("Completing Get Card Details");
        // The reader prompt for the current state is cancelled before the result is worked out.
        cancelDevicePrompt();

        if(checkList.userCancelled) {
            errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
        }

        // A merchant cancel, missing data or any error gives a failure report; otherwise details
        // are reported, and the completion update goes out only when a PAN or expiry date was
        // found.
        if(cardData == null || cardData.size() == 0 || errors.size() > 0) {
            notifyCardDetails(null, null, null, false, errors);
        } else {
            if(setTransactionCardData(cardData)) {
                notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
            }
        }

        // Always ends idle with the transaction state reset, which also empties actionQueue.
        state = State.Idle;
        resetTransactionState();
    }

    private boolean runSignatureCapture()
    {
        // SignatureCapture state makes onDataToServer treat a reader request during capture as a
        // timeout and makes ActionLoop take the callback close path. The previous state is
        // restored afterwards, and the result is whether a signature now exists, so a capture
        // skipped after a cancel returns false unless one was already present.
        State previousState = state;
        state = State.SignatureCapture;

        synchronized(stateLock) {
            if(!checkList.userCancelled) {
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
                awaitingSignatureCapture = true;
                notifySignatureCapture();
                waitForSignatureCapture();
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
            }
        }

        state = previousState;
        return signature != null;
    }
    //</editor-fold>

    //<editor-fold desc="Response handling">
    /**
     * deal with the next packet from the pinpad
     * @param response the new unsolicited response
     * @throws PaymentDeviceException If we hit a problem - this will usually be a timeout or
     *                                 an error code returned from the pinpad
     */
    private void handleResponse(TransportResult response) throws PaymentDeviceException
    {
        // The command ID bytes are formatted as two hex digits, prefixed with "0x" and decoded;
        // for example "a1" decodes to 161. IDs with no branch below are ignored.
        int cmdID = Integer.decode(String.format("0x%s",
                TlvCodec.toHexString(BbposPacketUtils.getCommandId(response.getData()), 2)));

        if(cmdID == BBPOSConsts.BBPOSCommandType.UnsolicitedResponseRequestCard.getCode())
        {
            onCardEntryRequested(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandRequestDisplayMessage.getCode()) {
            onDisplayMessage(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandTransactionResult.getCode()) {
            synchronized(responseLock) {
                handleTransactionResult(response.getPayloadBlocks());
            }
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandCheckCardResultReply.getCode()) {
            onCardCheckResult(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.UnsolicitedReturnApplicationList.getCode()) {
            onApplicationList(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandRequestFinalConfirm.getCode()) {
            sendFinalConfirmation();
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandRequestDataToServer.getCode()) {
            synchronized(responseLock) {
                onDataToServer(response.getPayloadBlocks());
            }
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.UnsolicitedPowerButtonPressed.getCode()) {
            onPowerButtonPressed(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandReturnDisplayPromptResult.getCode()) {
            handleDisplayPromptResult(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandDeviceReturnAmount.getCode()) {
            handleAmountResult(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandReturnAccountSelectResult.getCode()) {
            handleAccountSelectResult(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandReturnMSRPin.getCode()) {
            handlePinEntryResult(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.ResponseCancelProcess.getCode()) {
            handleProcessCancel(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandRequestReceiptContent.getCode()) {
            printReceipt(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandReceiptPrintResult.getCode()) {
            handleReceiptPrintResult(response.getPayloadBlocks());
        } else if(cmdID == BBPOSConsts.BBPOSCommandType.CommandEndPrintResult.getCode()) {
            handleEndPrintResult(response.getPayloadBlocks());
        }
    }

    private void printReceipt(ArrayList<TlvCodec.TlvEntry> data) throws PaymentDeviceException
    {
        // PrintingReceipt makes cancelOperation refuse and makes finishOnClose fail the print
        // callback if the link drops.
        state = State.PrintingReceipt;
        // The content is the stored receipt text between two line breaks, in a larger character
        // size.
        ParserDefaults builder = new ParserDefaults();
        builder.onStart();
        builder.setCharacterSize((byte) 2, (byte) 3);
        builder.newLine();
        builder.writeString(displayText);
        builder.newLine();
        sendCommand(CommandBuilder.returnReceiptContent(builder.takeResult()), 10000);
    }

    private void handleEndPrintResult(ArrayList<TlvCodec.TlvEntry> data)
    {
        // Tag "df8216" gives the result, which stays 1 when the tag is absent. A result of 1 sends
        // another print request and clears the stored error; any other value ends the print job.
        int result = 1;

        for(TlvCodec.TlvEntry tag : data) {
            if(tag.getName().equals("df8216")) {
                result = tag.getValue().get(0);
            }
        }

        if(result == 1) {
            sendPacket(CommandBuilder.printReceipt(1));
            printError = null;
        } else {
            // The callback reports success unless a printer fault was recorded, then everything
            // kept for the print job is cleared.
            state = State.Idle;

            ResultCallback callback = transactionCallback;
            if(callback != null) {
                PaymentDeviceErrorCode error = printError;
                if(error != null) {
                    callback.onResult(false, error);
                } else {
                    callback.onResult(true, error);
                }
            }

            printError = null;
            transactionCallback = null;
            displayText = null;
        }
    }

    private void handleReceiptPrintResult(ArrayList<TlvCodec.TlvEntry> data)
    {
        // The default of 4 maps to PrinterError when tag "df52" is missing; 1, 2 and 3 map to
        // paper empty, printer error and overheat, and any other value leaves printError as it
        // was.
        int receiptPrintResult = 4;

        for(TlvCodec.TlvEntry tag : data) {
            if(tag.getName().equals("df52")) {
                receiptPrintResult = tag.getValue().get(0);
            }
        }

        switch(receiptPrintResult) {
            case 1:
                printError = PaymentDeviceErrorCode.PrinterPaperEmpty;
                break;

            case 2:
                printError = PaymentDeviceErrorCode.PrinterError;
                break;

            case 3:
                printError = PaymentDeviceErrorCode.PrinterOverheat;
                break;

            case 4:
                printError = PaymentDeviceErrorCode.PrinterError;
                break;

        }
    }

    void handleProcessCancel(ArrayList<TlvCodec.TlvEntry> response)
    {
        // A cancel from the reader is acted on only while waiting for the card; in every other
        // state it is ignored.
        switch(state) {
            case CardEntry:
                errors.add(TransactionErrorCode.PinPadUserCancelled);
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
        }
    }

    private void handlePinEntryResult(ArrayList<TlvCodec.TlvEntry> response)
    {
        // The PIN result is acknowledged before it is read.
        sendPacket(CommandBuilder.returnMsrPin(true));

        BBPOSConsts.BBPOSPinEntryStatus resultCode = TlvResponseParser.parsePinEntryStatus(response);
        Hashtable<String, ArrayList<Integer>> pinData = TlvResponseParser.parsePinData(response);

        // On success the PIN block and its KSN are kept as hex for the online request. A wrong PIN
        // or wrong length counts as a cancel, as does any other status besides a timeout.
        if(resultCode == BBPOSConsts.BBPOSPinEntryStatus.Success && pinData != null && pinData.size() != 0)
        {
            checkList.onlinePinEntered = true;

            onlinePinBlock = TlvCodec.toHexString(pinData.get(BBPOSConsts.BBPOSDictKey.PinBlock.getKey()), pinData.get(BBPOSConsts.BBPOSDictKey.PinBlock.getKey()).size());
            onlinePinKsn = TlvCodec.toHexString(pinData.get(BBPOSConsts.BBPOSDictKey.PinKSN.getKey()), pinData.get(BBPOSConsts.BBPOSDictKey.PinKSN.getKey()).size());
            promptWaiter.prompt = new PromptResult(State.OnlinePin, BBPOSConsts.BBPOSPromptStatus.Confirmed);
        }
        else if(resultCode == BBPOSConsts.BBPOSPinEntryStatus.PinIncorrect || resultCode == BBPOSConsts.BBPOSPinEntryStatus.PinWrongLength)
        {
            promptWaiter.prompt = new PromptResult(State.OnlinePin, BBPOSConsts.BBPOSPromptStatus.Cancel);
        }
        else if (resultCode == BBPOSConsts.BBPOSPinEntryStatus.Timeout)
        {
            promptWaiter.prompt = new PromptResult(State.OnlinePin, BBPOSConsts.BBPOSPromptStatus.Timeout);
        }
        else
        {
            promptWaiter.prompt = new PromptResult(State.OnlinePin, BBPOSConsts.BBPOSPromptStatus.Cancel);
        }

        // The result is stored before signalling, so the woken thread sees it.
        promptWaiter.signalPrompt();
    }

    private void handleAccountSelectResult(ArrayList<TlvCodec.TlvEntry> response)
    {
        promptWaiter.prompt = new PromptResult(State.AccountSelection, TlvResponseParser.parsePromptStatus(response));

        // Only a confirmed selection of account type 2 turns on online PIN; any other account
        // leaves the flag as it was.
        if(promptWaiter.prompt.status == BBPOSConsts.BBPOSPromptStatus.Confirmed)
        {
            if(TlvResponseParser.parseAccountType(response) == 2)
            {
                checkList.onlinePinRequired = true;
            }
        }

        promptWaiter.signalPrompt();
    }

    private void handleDisplayPromptResult(ArrayList<TlvCodec.TlvEntry> response)
    {
        // The reply is recorded only during gratuity or amount confirmation; in other states the
        // waiter is still woken, with the result left by prepare. Clearing displayBusy lets the
        // next prompt be shown.
        if(state == State.Gratuity) {
            promptWaiter.prompt = new PromptResult(State.Gratuity, TlvResponseParser.parsePromptStatus(response));
        } else if(state == State.AmountConfirmation) {
            promptWaiter.prompt = new PromptResult(State.AmountConfirmation, TlvResponseParser.parsePromptStatus(response));
        }

        promptWaiter.signalPrompt();
        displayBusy = false;
    }

    private void handleAmountResult(ArrayList<TlvCodec.TlvEntry> response)
    {
        Hashtable<String, Integer> amountResult = TlvResponseParser.parseAmounts(response);

        // Status 0 means the keyed amount is accepted and stored in amountMinor; any other status
        // counts as a cancel. This answers the second wait in promptGratuity.
        if(amountResult.get(BBPOSConsts.BBPOSDictKey.AmountStatus.getKey()) == 0)
        {
            amountMinor = amountResult.get(BBPOSConsts.BBPOSDictKey.Amount.getKey());
            promptWaiter.prompt = new PromptResult(State.Gratuity, BBPOSConsts.BBPOSPromptStatus.Confirmed);
        }
        else
        {
            promptWaiter.prompt = new PromptResult(State.Gratuity, BBPOSConsts.BBPOSPromptStatus.Cancel);
        }

        promptWaiter.signalPrompt();
    }

    private void onPowerButtonPressed(ArrayList<TlvCodec.TlvEntry> response)
    {
        Timber.i("Power Button Pressed");
    }

    private void onCardEntryRequested(ArrayList<TlvCodec.TlvEntry> response)
    {
        // Only the first card request of an entry phase changes state and notifies; later requests
        // while in CardEntry skip this. A refund declined online with reservedFlagF set becomes
        // OverrideFallforward and is terminated instead.
        if(state != State.CardEntry)
        {
            if(checkList.reservedFlagF
            && authResponse.getOnlineResult() == OnlineResult.Declined
            && transactionType == TransactionTypeEnum.REFUND)
            {
                state = State.OverrideFallforward;
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                return;
            }

            state = State.CardEntry;
            waitingForCard = false;
            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
        }

        // Readers that cannot restart their card interface turn on fallback from the third
        // attempt.
        if(cardAttempts >= 3 && !getDeviceCapabilities().supportsInterfaceRestart) {
            checkList.fallback = true;
        }

        // A new card is expected, so earlier card data no longer counts as read.
        cardRead = false;

        TlvResponseParser.logCardMode(response);
    }

    private void onDisplayMessage(ArrayList<TlvCodec.TlvEntry> response)
    {
        String message = TlvResponseParser.parseDisplayMessage(response);

        if(message != null)
        {
            // The reader's display messages drive card entry: they set state, card status and
            // fallback modes and may restart card entry.
            switch(message) {
                case "PROCESSING":
                    // A chip card was inserted: it counts as an attempt and the transaction moves
                    // to contact EMV. waitingForCard stays set until PLEASE_WAIT.
                    cardRead = true;
                    waitingForCard = true;
                    notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
                    cardAttempts++;
                    interfaceType = PinPad.InterfaceType.ContactEMV;
                    processType2 = ProcessTypeEnum.ICC;
                    cardStatus = BBPOSConsts.BBPOSCardStatus.INSERTED_CARD;
                    state = State.StartingTransaction;
                    break;

                case "PLEASE_WAIT":
                    waitingForCard = false;
                    break;

                case "TRY_AGAIN":
                    notifyUser(UserNotification.TryCardAgain);
                    break;

                case "PRESENT_ONE_CARD_ONLY":
                    notifyUser(UserNotification.PresentOneCardOnly);
                    break;

                case "TRANS_ERROR":
                    // Only noted here; handleTransactionResult and onDataToServer act on it.
                    chipErrorSeen = true;
                    break;

                case "INSERT_CARD":
                    insertCardPrompted = true;

                    // The reader asks for the chip. With chip reading enabled, entry restarts in
                    // chip-only mode, and startTransaction then sends startEmv at once because
                    // state is Fallforward; otherwise the transaction ends with
                    // EMVInterfaceNotEnabled.
                    if(properties.isCardDataIccCapable()) {
                        state = State.Fallforward;
                        notifyUser(UserNotification.ICCFallforward);
                        cardModeMask = BBPOSConsts.BBPOSCardMode.ICC.getValue();

                        if(getDeviceCapabilities().supportsInterfaceRestart) {
                            restartCardInterface(BBPOSConsts.BBPOSInterfaceInterval.SwitchInterface);
                        }
                    } else {
                        errors.add(TransactionErrorCode.EMVInterfaceNotEnabled);
                        actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        return;
                    }
                    break;

                case "REFER_TO_DEVICE":
                    notifyUser(UserNotification.ReferToDevice);

                    if(getDeviceCapabilities().supportsInterfaceRestart) {
                        restartCardInterface(BBPOSConsts.BBPOSInterfaceInterval.ReferToDevice);
                    }
                    break;

                case "INSERT_SWIPE_CARD":
                    // During a card details read this is only a retry; in a transaction it marks a
                    // fallforward without changing the card mode or restarting entry.
                    if(checkList.cardDetailsOnly) {
                        notifyUser(UserNotification.TryCardAgain);

                        if(getDeviceCapabilities().supportsInterfaceRestart) {
                            restartCardInterface(BBPOSConsts.BBPOSInterfaceInterval.TryCardAgain);
                        }
                    } else {
                        state = State.Fallforward;
                        notifyUser(UserNotification.ICCMSRFallforward);
                    }
                    break;

                case "INSERT_SWIPE_TRY_CARD":
                    // Once fallback is on these messages are ignored. With one or two attempts the
                    // method returns without restarting; at three, swipe fallback starts when
                    // isCardDataContactlessCapable is true (the property that adds the MSR mode in
                    // startTransactionRequest) and the count goes back to zero. For example, the
                    // third failed insert sets the mask to MSR and then restarts entry.
                    if(checkList.fallback) {
                        break;
                    }

                    if(!insertCardPrompted) {
                        notifyUser(UserNotification.ChipReadErrorApplicationNotSupportedPleaseRetry);
                    }

                    if(cardAttempts > 0)
                    {
                        if(cardAttempts < 3) {
                            return;
                        }

                        if(properties.isCardDataContactlessCapable()) {
                            cardModeMask = BBPOSConsts.BBPOSCardMode.MSR.getValue();
                            checkList.fallback = true;
                            cardAttempts = 0;

                            notifyUser(UserNotification.MSRFallback);
                        } else {
                            errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        }
                    }

                    if(getDeviceCapabilities().supportsInterfaceRestart) {
                        restartCardInterface(BBPOSConsts.BBPOSInterfaceInterval.ApplicationNotSupported);
                    }
                    break;

                case "NO_APP":
                    // No supported application: swipe fallback starts at once, whatever the
                    // attempt count, or the transaction ends when that property is off.
                    notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);

                    if(properties.isCardDataContactlessCapable()) {
                        cardModeMask = BBPOSConsts.BBPOSCardMode.MSR.getValue();
                        checkList.fallback = true;
                        cardAttempts = 0;

                        notifyUser(UserNotification.MSRFallback);

                        if(getDeviceCapabilities().supportsInterfaceRestart) {
                            restartCardInterface(BBPOSConsts.BBPOSInterfaceInterval.ApplicationNotSupported);
                        }
                    } else {
                        errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                        actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        break;
                    }

                    break;

                case "INCORRECT_PIN":
                    notifyTransactionUpdate(TransactionUpdate.PinEntryIncorrect);
                    break;

                // ENTER_PIN sets reservedFlagD and PIN_OK sets reservedFlagE;
                // handleTransactionResult reads the pair to tell a PIN abort or timeout from other
                // terminations.
                case "PIN_OK":
                    checkList.reservedFlagE = true;
                    notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);
                    break;

                case "CARD_READ_OK":
                    // A contactless read: card status becomes tapped and state moves to
                    // StartingTransaction.
                    notifyTransactionUpdate(TransactionUpdate.CardTapped);
                    cardRead = true;
                    processType2 = ProcessTypeEnum.CONTACTLESS;
                    cardStatus = BBPOSConsts.BBPOSCardStatus.TAPPED_CARD;
                    state = State.StartingTransaction;
                    break;

                case "ENTER_PIN":
                    state = State.EMVPinEntry;
                    notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);
                    checkList.reservedFlagD = true;
                    break;

                case "NOT_ICC_CARD":
                    // A non-chip card counts towards the three attempts that lead to fallback.
                    cardAttempts++;
                    notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
                    break;
            }
        }
    }

    private void onCardCheckResult(ArrayList<TlvCodec.TlvEntry> response)  throws PaymentDeviceException
    {
        state = State.CheckCard;

        // The reader gets a negative acknowledgement for an invalid result and a positive one
        // otherwise, before anything else is done.
        if(!BbposPacketUtils.isCheckCardResultValid(response))
        {
            sendPacket(CommandBuilder.checkCardResult(false));
            errors.add(TransactionErrorCode.CardDetailsNotFound);
            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
            return;
        }

        sendPacket(CommandBuilder.checkCardResult(true));
        cardStatus = (BBPOSConsts.BBPOSCardStatus) TlvResponseParser.parseCardStatusMap(response).get(BBPOSConsts.BBPOSCardData.CardStatus.getKey());

        if(cardStatus == BBPOSConsts.BBPOSCardStatus.SWIPED_CARD)
        {
            notifyTransactionUpdate(TransactionUpdate.CardSwiped);
            cardData = BbposPacketUtils.parseCardData(response);

            if(cardData == null) {
                errors.add(TransactionErrorCode.CardDetailsNotFound);
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                return;
            }

            // Bits 0x30 of the first encryption byte choose the path: non-zero with masked PAN,
            // expiry, track 2 and KSN all present gives the encrypted swipe path; zero with track
            // 2 gives the clear track path; anything else ends with CardDetailsNotFound.
            int encMethod = cardData.get(BBPOSConsts.BBPOSCardData.EncryptionMethod).get(0) & 0x30;

            if (encMethod != 0x00
                    && cardData.get(BBPOSConsts.BBPOSCardData.MaskedPAN) != null
                    && cardData.get(BBPOSConsts.BBPOSCardData.ExpiryDate) != null
                    && cardData.get(BBPOSConsts.BBPOSCardData.Track2) != null
                    && cardData.get(BBPOSConsts.BBPOSCardData.KSN) != null) {
                // A swiped card is sent back to the chip reader unless its prefix is listed as
                // unsupported or fallback is already on. With chip reading enabled and no delayed
                // online processing, entry restarts in chip mode; if swipe is not allowed the
                // transaction ends.
                if (!ChipDnaMobileUtils.isUnsupportedCardPrefix(CardDataUtils.extractTrack2Field(BbposPacketUtils.getTrack2Equivalent(null, cardData)))
                        && !checkList.fallback) {
                    if(properties.isCardDataIccCapable() && !checkList.delayOnlineProcessing) {
                        notifyUser(UserNotification.ICCFallforward);
                        cardModeMask = BBPOSConsts.BBPOSCardMode.ICC.getValue();

                        if(getDeviceCapabilities().supportsInterfaceRestart) {
                            restartCardInterface(BBPOSConsts.BBPOSInterfaceInterval.SwitchInterface);
                        }

                        return;
                    } else if(!properties.isCardDataContactlessCapable()) {
                        errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabled);
                        actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        return;
                    }
                }

                // Expiry, track 2 and KSN are kept as hex; the cardholder name is split into first
                // and second fields.
                ArrayList<Integer> expiry = new ArrayList<Integer>(cardData.get(BBPOSConsts.BBPOSCardData.ExpiryDate));
                expiryDate = TlvCodec.toHexString(expiry, expiry.size());
                interfaceType = PinPad.InterfaceType.ContactMag;

                track2 = TlvCodec.toHexString(cardData.get(BBPOSConsts.BBPOSCardData.Track2), cardData.get(BBPOSConsts.BBPOSCardData.Track2).size());
                dukptKsn = TlvCodec.toHexString(cardData.get(BBPOSConsts.BBPOSCardData.KSN), cardData.get(BBPOSConsts.BBPOSCardData.KSN).size());

                cardHolderName = CardDataUtils.intsToString(cardData.get(BBPOSConsts.BBPOSCardData.CardholderName));
                cardholderFirstName = CardDataUtils.getFirstField(cardHolderName);
                cardholderLastName = CardDataUtils.getSecondField(cardHolderName);

                maskedPan = BbposPacketUtils.maskPan(cardData.get(BBPOSConsts.BBPOSCardData.MaskedPAN), 6);

                // Unsupported card schemes and ATM cash-only cards end the transaction before
                // anything goes online.
                if(maskedPan != null
                && !CardDataUtils.isSchemeSupported(null, maskedPan, properties)) {
                    errors.add(TransactionErrorCode.CardSchemeNotSupported);
                    checkList.approved = false;
                    actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));

                    return;
                }

                if(CardDataUtils.isAtmCashOnly(BbposPacketUtils.getTrack2Equivalent(null, cardData))) {
                    errors.add(TransactionErrorCode.AtmCashOnlyCard);
                    actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                    return;
                }

                // A card details read reports the masked details, cancels PIN entry mode on the
                // reader and returns to idle.
                if(checkList.cardDetailsOnly) {
                    notifyCardDetails(maskedPan, null, expiryDate, true, null);
                    sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 5000);
                    state = State.Idle;
                    resetTransactionState();
                    notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
                } else {
                    notifyCardDetails(maskedPan, null, expiryDate, true, null);

                    interfaceType = PinPad.InterfaceType.ContactMag;
                    processType2 = ProcessTypeEnum.MAG;

                    ArrayList<Integer> rawTrack1 = cardData.get(BBPOSConsts.BBPOSCardData.Track1);
                    ArrayList<Integer> rawTrack2 = cardData.get(BBPOSConsts.BBPOSCardData.Track2);

                    if(rawTrack1 != null) {
                        track1 = TlvCodec.toHexString(rawTrack1, rawTrack1.size());
                    }

                    if(rawTrack2 != null) {
                        track2 = TlvCodec.toHexString(rawTrack2, rawTrack2.size());
                    }

                    // The transaction is terminated only when the PIN prompts fail and an error
                    // was recorded; a failure without an error, such as invalid input, goes on to
                    // online authorisation.
                    if(getDeviceCapabilities().supportsPinEntry
                    && !promptAccountAndPin()
                    && errors.size() > 0) {
                        actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        return;
                    }

                    // The link may have dropped while waiting for PIN entry.
                    if(!isConnected()) return;

                    cardRead = true;
                    actionQueue.add(new ActionRequest(ActionType.OnlineAuthorisation));
                }
            } else if(encMethod == 0x00 && cardData.get(BBPOSConsts.BBPOSCardData.Track2) != null) {
                // Clear track data is accepted only when BIN range whitelisting is supported, and
                // then only to report track 2 in a card details read; a transaction rejects it.
                if(!properties.isBinRangeWhitelistSupported()) {
                    errors.add(TransactionErrorCode.WhitelistCardPresented);
                    actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                    return;
                }

                ArrayList<Integer> rawTrack2 = cardData.get(BBPOSConsts.BBPOSCardData.Track2);
                String clearTrack2 = BbposPacketUtils.extractTrack2Data(BbposPacketUtils.parseTrack2(TlvCodec.toHexString(rawTrack2, rawTrack2.size())));

                if(checkList.cardDetailsOnly) {
                    notifyTrack2(clearTrack2);
                    sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 5000);
                    state = State.Idle;
                    resetTransactionState();
                    notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
                } else {
                    errors.add(TransactionErrorCode.WhitelistCardPresented);
                    actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                }
            } else {
                errors.add(TransactionErrorCode.CardDetailsNotFound);
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
            }
        }
        else
        {
            // Any status other than swiped ends the transaction.
            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
        }
    }

    private boolean confirmAmount() throws PaymentDeviceException
    {
        // The display shows the prompt text, the currency character code and the total of amount2
        // and amountMinor.
        String formatted = CardDataUtils.addAndFormatAmount(CardDataUtils.longToString(amount2), currency.getExponent(), amountMinor);
        formatted = String.format("%s%s", currency.getCharCode(), formatted);

        String display = String.format("%s%s", BBPOSConsts.BBPOSPrompt.AmountConfirm.getText(), formatted);

        // prepare runs before the prompt is sent so that a fast reply is not lost.
        promptWaiter.prepare();
        showPrompt(display, BBPOSConsts.BBPOSDisplayType.Selection, 120);

        // A null status means a cancel or disconnect ended the wait. Timeout and cancel record
        // errors; invalid input and a null status return false without one, which startTransaction
        // treats as carry on.
        if(promptWaiter.waitForPrompt().status != null) {
            switch(promptWaiter.prompt.status) {
                case Timeout:
                    errors.add(TransactionErrorCode.TimeOutError);
                    return false;

                case Cancel:
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    return false;

                case InvalidInput:
                    return false;
            }

        }
        else
        {
            return false;
        }

        return true;
    }

    private void onApplicationList(ArrayList<TlvCodec.TlvEntry> response)
    {
        // If the merchant cancelled while the transaction was starting, the reader's selection is
        // cancelled and the list ignored.
        if(state == State.StartingTransaction && checkList.userCancelled) {
            sendPacket(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult));
            return;
        }

        state = State.ApplicationSelection;
        applications = TlvResponseParser.parseApplicationList(response);

        // An empty list ends the transaction with ApplicationIdMissing.
        if(applications.size() > 0) {
            promptApplicationSelection(applications);
        } else {
            errors.add(TransactionErrorCode.ApplicationIdMissing);
            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
        }
    }

    private void promptApplicationSelection(ArrayList<Application> apps)
    {
        // cancelOperation takes the same lock, so the cancel check and the awaiting flag change
        // together.
        synchronized (stateLock) {
            if(!checkList.userCancelled) {
                notifyTransactionUpdate(TransactionUpdate.ApplicationSelectionStarted);
                awaitingCardConfirmation = true;
                notifyApplicationSelection(apps);
            }
        }
    }

    @Override
    void submitOperatorResponse(boolean selected, String appName) throws TransactionException
    {
        // The chosen name is matched case-insensitively and its priority sent; an unknown name
        // ends the transaction with ApplicationNotSelected. Calls when no selection is pending are
        // ignored.
        if(awaitingCardConfirmation) {
            for(Application app : applications) {
                if(app.getName().equalsIgnoreCase(appName)) {
                    sendPacket(CommandBuilder.selectApplicationResult(app.getPriority()));
                    return;
                }
            }

            errors.add(TransactionErrorCode.ApplicationNotSelected);
            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
        }
    }

    private void sendFinalConfirmation()
    {
        // The reader's final confirmation request is always accepted.
        sendPacket(CommandBuilder.returnFinalConfirm(true));
    }

    private void onDataToServer(ArrayList<TlvCodec.TlvEntry> response)
    {
        // A data request while a signature is being captured is treated as a timeout: the
        // transaction is marked cancelled and waits are released.
        if(state == State.SignatureCapture) {
            errors.add(TransactionErrorCode.TimeOutError);
            checkList.userCancelled = true;
            resetPendingPrompts();
            return;
        }

        cardRead = true;

        // The request carries one of three blocks: online data, batch data or reversal data;
        // anything else ends the transaction.
        Hashtable<String, ArrayList<Integer>> tags = TlvResponseParser.parseDataBlocks(response);
        state = State.DataToServer;

        if(tags.containsKey(BBPOSConsts.BBPOSDictKey.OnlineData.getKey()))
        {
            ArrayList<Integer> ddata = tags.get(BBPOSConsts.BBPOSDictKey.OnlineData.getKey());

            // The same bytes are parsed twice: as ICC tags for the online message and as a map for
            // lookups by tag name.
            iccTags = new ArrayList<ICCTag>(TlvCodec.parseTags(ddata, 0, ddata.size()));
            onlineIccTags = iccTags;

            Hashtable<String, ArrayList<Integer>> iccData = TlvCodec.parseTagMap(ddata, 0, ddata.size());
            updateFromIccTags(iccData);

            cardHolderName = CardDataUtils.getCardholderName(onlineIccTags);
            cardholderFirstName = CardDataUtils.getFirstField(cardHolderName);
            cardholderLastName = CardDataUtils.getSecondField(cardHolderName);

            CardSchemeID scheme = CardDataUtils.getCardScheme(iccTags, null);

            // Except for the schemes named, a card whose track 2 equivalent marks it ATM cash only
            // is never sent online.
            if(scheme != CardSchemeID.MasterCard && scheme != CardSchemeID.Maestro && scheme != CardSchemeID.Amex && CardDataUtils.isAtmCashOnly(BbposPacketUtils.getTrack2Equivalent(iccTags, null)))
            {
                // THIS CARD SHOULD NOT BE PROCESSED ONLINE. CARD MUST BE CASH ONLY
                errors.add(TransactionErrorCode.AtmCashOnlyCard);
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                return;
            }

            // A card details read answers the reader with the current authResponse instead of
            // going online; the details are completed when batch data arrives.
            if(checkList.cardDetailsOnly) {
                sendPacket(CommandBuilder.returnOnlineResult(authResponse));
                return;
            }

            setTransactionCardData(iccData);
            maskedPan = BbposPacketUtils.getMaskedPan(iccTags);

            if(!CardDataUtils.isSchemeSupported(null, maskedPan, properties)) {
                errors.add(TransactionErrorCode.CardSchemeNotSupported);
                checkList.approved = false;
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                return;
            }

            // Online authorisation runs on the action thread.
            actionQueue.add(new ActionRequest(ActionType.OnlineAuthorisation));
        } else if(tags.containsKey(BBPOSConsts.BBPOSDictKey.BatchData.getKey())) {
            // Batch data is ignored after a chip error, while a chip card is still being
            // processed, and after a cancel.
            if(chipErrorSeen || waitingForCard) {
                return;
            }

            if(checkList.userCancelled) return;

            ArrayList<Integer> ddata = tags.get(BBPOSConsts.BBPOSDictKey.BatchData.getKey());
            Hashtable<String, ArrayList<Integer>> iccData = TlvCodec.parseTagMap(ddata, 0, ddata.size());

            updateFromIccTags(iccData);

            if(checkList.cardDetailsOnly) {
                actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails, iccData));
                return;
            }

            // reservedFlagI is set by setTransactionCardData once details have been reported, so
            // details already reported from online data are not reported again here.
            if(!checkList.reservedFlagI) {
                setTransactionCardData(iccData);
            }

            // Batch tags replace iccTags for completion, while onlineIccTags keeps the online set.
            iccTags = new ArrayList<ICCTag>(TlvCodec.parseTags(ddata, 0, ddata.size()));

            maskedPan = BbposPacketUtils.getMaskedPan(iccTags);

            if(maskedPan != null && !CardDataUtils.isSchemeSupported(null, maskedPan, properties)) {
                errors.add(TransactionErrorCode.CardSchemeNotSupported);
                checkList.approved = false;
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
            }
        } else if(tags.containsKey(BBPOSConsts.BBPOSDictKey.ReversalData.getKey())) {
            ArrayList<Integer> ddata = tags.get(BBPOSConsts.BBPOSDictKey.ReversalData.getKey());
            // Reversal data only refreshes the tags; no action is queued.
            updateFromIccTags(TlvCodec.parseTagMap(ddata, 0, ddata.size()));
            iccTags = new ArrayList<ICCTag>(TlvCodec.parseTags(ddata, 0, ddata.size()));
        } else {
            errors.add(TransactionErrorCode.UnableToStartPinpadProcess);
            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
        }
    }

    private boolean setTransactionCardData(Hashtable<String, ArrayList<Integer>> iccTags)
    {
        // Tag "c4" gives the PAN, passed through CardDataUtils.maskPan with 6, and tag "5f24" the
        // expiry. expiryDate is cleared first, so a missing tag removes an earlier value. Details
        // are reported, and reservedFlagI set, only if either is present.
        if(iccTags != null) {
            String panTmp = null;
            if(iccTags.get("c4") != null) {
                ArrayList<Integer> panArr = iccTags.get("c4");
                String pan = TlvCodec.toHexString(panArr, panArr.size());
                panTmp = CardDataUtils.maskPan(pan, 6);
            }

            expiryDate = null;

            if(iccTags.get("5f24") != null) {
                ArrayList<Integer> expiryArr = iccTags.get("5f24");
                expiryDate = TlvCodec.toHexString(expiryArr, expiryArr.size());
            }

            if(panTmp != null || expiryDate != null) {
                checkList.reservedFlagI = true;
                notifyCardDetails(panTmp, null, expiryDate, true, null);
                return true;
            }
        }

        return false;
    }
    //</editor-fold>

    //<editor-fold desc="Transaction handling">
    /**
     * Prepares a transaction and queues the start of the transaction on the device
     * @param amtMajor Transaction amount
     * @param cdmate Amount type in use
     * @param reference Transaction reference
     * @param transactionType TransactionTypeEnum in use
     * @param properties Properties holding config
     * @throws ConfigurationException for configuration
     */
    @Override
    protected void startTransactionRequest(String amtMajor, ChipDnaMobileAmountTypeEnum cdmate, String reference, TransactionTypeEnum transactionType, ChipDnaMobileProperties properties)
            throws ConfigurationException
    {
        // Account verification and delayed online processing use the currency exponent's power of
        // ten, so an exponent of 2 gives 100. Otherwise amtMajor is parsed as an int, so "1250"
        // gives 1250; text that is not a whole number throws NumberFormatException.
        if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION || checkList.delayOnlineProcessing) {
            amount2 = (long) CardDataUtils.powerOfTen(this.properties.getCurrency().getExponent());
        } else {
            amount2 = Integer.valueOf(amtMajor);
        }

        amountType = cdmate;
        currency = properties.getCurrency();
        transactionReference = reference;
        this.transactionType = transactionType;
        this.properties = properties;
        requestBuilder = new CardEaseXmlProcessor(this.properties);

        // Set only for sales and refunds; any other type, such as account verification, keeps
        // whatever value the previous request left.
        if(transactionType == TransactionTypeEnum.SALE) {
            processFlags = 0x04;
        } else if(transactionType == TransactionTypeEnum.REFUND) {
            processFlags = 0x14;
        }

        int cardMode;

        // Delayed online processing allows swipe only. Otherwise the mask is the sum of the
        // enabled modes, where the contactless property adds the MSR value and the manual property
        // adds the NFC value.
        if(checkList.delayOnlineProcessing) {
            cardMode = BBPOSConsts.BBPOSCardMode.MSR.getValue();
        } else {
            cardMode = 0;

            if(this.properties.isCardDataContactlessCapable()) {
                cardMode += BBPOSConsts.BBPOSCardMode.MSR.getValue();
            }

            if(this.properties.isCardDataIccCapable()) {
                cardMode += BBPOSConsts.BBPOSCardMode.ICC.getValue();
            }

            if(this.properties.isCardDataManualCapable()) {
                cardMode += BBPOSConsts.BBPOSCardMode.NFC.getValue();
            }
        }

        cardModeMask = cardMode;
        // The start runs on the action thread through startTransaction.
        actionQueue.add(new ActionRequest(ActionType.PinPadStartingTransaction));
    }

    @Override
    protected void resetTransactionState()
    {
        // Also empties actionQueue, so anything queued before this call is dropped.
        super.resetTransactionState();

        amount2 = 0;
        secondaryAmount = 0;
        cardAttempts = 0;
        insertCardPrompted = false;
        chipErrorSeen = false;
        cardRead = false;
        expiryDate = null;
        waitingForCard = false;
        actionQueue.clear();
    }

    @Override
    protected void requestPrint(String receiptText, ResultCallback onDone) throws PaymentDeviceException
    {
        // Printing is offered only for devices whose address starts with "WPP", and only while
        // idle.
        if(!address.startsWith("WPP")) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DevicePrinterNotSupported);
        }

        if(state != State.Idle) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }

        transactionCallback = onDone;
        displayText = receiptText;
        printError = null;
        // Starts the print job; the reader then asks for the content, which printReceipt supplies.
        sendPacket(CommandBuilder.printReceipt(1));
    }

    private void startTransaction() throws PaymentDeviceException
    {
        // A fallforward restart skips notifications, prompts and the mode cancel and sends
        // startEmv at once with the narrowed mask. A restart during card entry counts as a retry
        // and does not send the StartingTransaction update again.
        boolean fallForward = state == State.Fallforward;
        boolean retry = state == State.CardEntry;

        if(fallForward) {
            state = State.StartingTransaction;
            sendTransactionRequest();
            return;
        } else if(!retry && !checkList.cardDetailsOnly){
            notifyTransactionUpdate(TransactionUpdate.StartingTransaction);
        } else if(checkList.cardDetailsOnly) {
            notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);
        }

        state = State.StartingTransaction;
        // Cancels the reader's MSR PIN entry mode before a new start; a failure here throws and
        // ends the session.
        sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);

        if(!checkList.cardDetailsOnly) {
            if(getDeviceCapabilities().supportsGratuity
                    && isGratuityRequired()) {
                notifyTransactionUpdate(TransactionUpdate.GratuityStarted);

                // A failed tip prompt ends the transaction only if it recorded an error; otherwise
                // the sale goes ahead with the amount as it stands.
                if(!promptGratuity()) {
                    if(errors.size() > 0) {
                        actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        return;
                    }
                }

                // The link may have dropped during the prompt.
                if(!isConnected()) return;

                state = State.StartingTransaction;
                notifyTransactionUpdate(TransactionUpdate.GratuityCompleted);
            }

            if(getDeviceCapabilities().supportsAmountConfirmation
                    && isAmountConfirmationRequired()) {
                state = State.AmountConfirmation;

                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);

                if(getDeviceCapabilities().supportsAmountConfirmation && !confirmAmount()) {
                    if(errors.size() > 0) {
                        actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        return;
                    }
                }

                if(!isConnected()) return;

                state = State.StartingTransaction;
                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);
            }
        }

        sendTransactionRequest();
    }

    private boolean promptGratuity() throws PaymentDeviceException
    {
        // Two steps: a yes or no prompt, then amount entry on the reader. A timeout fails with an
        // error; invalid input or cancel at the first step returns false with none. At the second
        // step, whose reply comes through handleAmountResult, only a cancel or a null status fail;
        // on confirmation amountMinor holds the keyed amount.
        state = State.Gratuity;

        promptWaiter.prepare();
        showPrompt(BBPOSConsts.BBPOSPrompt.AddGratuity.getText(), BBPOSConsts.BBPOSDisplayType.Selection, 120);

        if(promptWaiter.waitForPrompt().status != null) {
            switch(promptWaiter.prompt.status) {
                case Timeout:
                    errors.add(TransactionErrorCode.TimeOutError);
                    return false;

                case InvalidInput:
                    return false;

                case Cancel:
                    return false;

            }

            promptWaiter.prepare();
            sendCommand(CommandBuilder.enableAmountEntry(currency), 5000);

            if(promptWaiter.waitForPrompt().status != null) {
                switch(promptWaiter.prompt.status) {
                    case Cancel:
                        return false;

                }
            } else {
                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    private void sendTransactionRequest() throws PaymentDeviceException
    {
        boolean accVerif = transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION;

        // The amount is amount2 plus amountMinor, so 1000 and 150 send 1150; the second amount is
        // zero, and test mode is on whenever properties are not in live mode.
        CommandPacket command = CommandBuilder.startEmv(
                accVerif,
                amount2 + amountMinor,
                0L,
                currency,
                processFlags,
                cardModeMask,
                terminalCapabilities,
                !properties.isLiveMode(),
                transactionDate
        );
        sendCommand(command, 10000);
    }

    private void processOnlineOutcome() throws PaymentDeviceException
    {
        // Runs for swiped cards after online authorisation. No response or an empty result goes to
        // the offline decision; a result not listed below does nothing.
        state = State.ProcessingTransaction;

        if(authResponse == null || getOnlineResult() == OnlineResult.Empty) {
            decideOfflineOutcome();
            return;
        }

        switch(authResponse.getOnlineResult()) {
            case Approved:
                confirmOnlineApproval();
                break;

            case PartialApproval:
                handlePartialApproval();
                break;

            case VoiceReferralRequired:
                handleVoiceReferral();
                break;

            case Declined:
                actionQueue.add(new ActionRequest(ActionType.CompleteTransaction));
                break;
        }
    }

    private void decideOfflineOutcome()
    {
        // Checked in order: account verification never approves offline; delayed online processing
        // approves after the signature step; a sale without offline support or a card with an
        // invalid expiry completes unapproved. After that, an amount not below the floor limit, or
        // offline auths turned off, goes to deferred authorisation, and a smaller amount is
        // approved offline once the signature step in approveOffline passes.
        if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            completeUnapproved();
        } else if(checkList.delayOnlineProcessing) {
            if(approveOffline()) {
                checkList.approved = true;
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.DelayOnline);
            } else {
                completeUnapproved();
            }
        } else if(!properties.isOfflineProcessingSupported() && transactionType == TransactionTypeEnum.SALE) {
            completeUnapproved();
        } else if(!isExpiryValid(expiryDate)) {
            completeUnapproved();
        } else {
            String amount = CardDataUtils.addToAmount(Long.toString(amount2), amountMinor);
            if(!properties.isOfflineAuthsSupported() || !DateUtils2.isValueBelow(amount, properties.getEmvFloorLimit())) {
                if(isExpiryValid(expiryDate)) {
                    // The signature step's result is not used on this path; the operator's
                    // deferred authorisation decides.
                    approveOffline();
                    if(runDeferredAuthorization()) {
                        errors.clear();
                        checkList.approved = true;
                        checkList.offline = true;
                        sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.DeferredAuth);
                    } else {
                        completeUnapproved();
                    }
                } else {
                    if(!properties.isForcedAcceptanceSupported() || checkList.onlinePinEntered) {
                        completeUnapproved();
                    } else {
                        approveOffline();
                        if(runForcedAcceptance()) {
                            checkList.approved = true;
                            checkList.offline = true;
                            sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                        } else {
                            completeUnapproved();
                        }
                    }
                }
            } else if(approveOffline()) {
                checkList.approved = true;
                checkList.offline = true;
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
            } else {
                completeUnapproved();
            }
        }
    }

    /**
     * Sends the online authorisation result to the pinpad, or continues a swiped transaction.
     */
    private void sendOnlineAuthResult()
    {
        // OnlineAuth state makes a cancel answer the reader with an empty online result. The
        // signature and auth code checks run first, then the response's errors are added.
        state = State.OnlineAuth;

        checkMagStripeSignature();
        checkAuthCode();

        errors.addAll(authResponse.getErrorCodes());

        // Chip and contactless transactions return the online result to the reader, which later
        // sends a transaction result; a swipe continues on the action thread through
        // processOnlineOutcome.
        if(cardStatus == BBPOSConsts.BBPOSCardStatus.INSERTED_CARD || cardStatus == BBPOSConsts.BBPOSCardStatus.TAPPED_CARD)
        {
            if(!checkList.userCancelled && isConnected()) {
                sendPacket(CommandBuilder.returnOnlineResult(authResponse));
            } else {
                Timber.w("BBPOS: Refused attempt to send the online process result.");
            }
        }
        else if(cardStatus == BBPOSConsts.BBPOSCardStatus.SWIPED_CARD)
        {
            if(!checkList.userCancelled)
            {
                actionQueue.add(new ActionRequest(ActionType.PinPadMagStripeTransaction));
            } else {
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
            }
        }
    }

    @Override
    protected RequestPayload createRequestPayload()
    {
        // formattedAmount is amount2 with amountMinor added, while the field passed as the total
        // holds amountMinor alone.
        String formattedAmount = CardDataUtils.addToAmount(Long.toString(amount2), amountMinor);
        String totalAmount = CardDataUtils.longToString(amountMinor);
        PinPad.OnlineData onlineData = buildOnlineData(PinPad.OnlineDataType.Auth);

        return new RequestPayload(
                transactionType,
                formattedAmount,
                amountType,
                totalAmount,
                transactionReference,
                track1,
                track2,
                track3,
                null,
                interfaceType,
                onlineData.getIccTags(),
                onlineData.getExtendedProperties(),
                merchantDefinedFields,
                checkList.fallback,
                null,
                checkList.reservedFlagC,
                billingInformation,
                purchaseLevel2Data
        );
    }

    private void checkAuthCode()
    {
        // Only contact EMV sales are checked. The first tag with ID 0x8a decides: value "3038"
        // sets approvedWithIdentification, and scanning stops either way.
        if(interfaceType != PinPad.InterfaceType.ContactEMV || transactionType != TransactionTypeEnum.SALE) {
            return;
        }

        List<ICCTag> auth8a = authResponse.getICCTags();

        if(auth8a == null) {
            return;
        }

        for(ICCTag tag : auth8a) {
            if(tag.getID().equalsIgnoreCase("0x8a")) {
                if(tag.getValue().equals("3038")) {
                    checkList.approvedWithIdentification = true;
                }
                return;
            }
        }
    }

    private void handleTransactionResult(ArrayList<TlvCodec.TlvEntry> response)
    {
        // A merchant cancel overrides any result and terminates. Failure results add their error
        // and end either the card details read or the transaction.
        state = State.ProcessingTransaction;

        BBPOSConsts.BBPOSTransactionResult resultCode = TlvResponseParser.parseTransactionResult(response);

        if(checkList.userCancelled) {
            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
        } else {
            if(resultCode != null) {

                switch(resultCode) {
                    case Terminated:
                        // With PIN entry begun (reservedFlagD) but not accepted (reservedFlagE), a
                        // chip error gives a PIN abort and otherwise a timeout; a chip error
                        // without PIN acceptance is a read failure; a card still being processed
                        // gives PinPadUserCancelled.
                        if(checkList.reservedFlagD && !checkList.reservedFlagE && chipErrorSeen) {
                            notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
                            errors.add(TransactionErrorCode.PinPadUserCancelled);
                        } else if(state == State.ProcessingTransaction && checkList.reservedFlagD && !checkList.reservedFlagE) {
                            notifyTransactionUpdate(TransactionUpdate.PinEntryTimedOut);
                            errors.add(TransactionErrorCode.TimeOutError);
                        } else if(chipErrorSeen && !checkList.reservedFlagE) {
                            errors.add(TransactionErrorCode.ChipReadFailure);
                        } else if(waitingForCard) {
                            errors.add(TransactionErrorCode.PinPadUserCancelled);
                            waitingForCard = false;
                        }

                        if(checkList.cardDetailsOnly) {
                            actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails));
                        } else {
                            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        }
                        break;

                    case Timeout:
                        errors.add(TransactionErrorCode.TimeOutError);
                        if(checkList.cardDetailsOnly) {
                            actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails));
                        } else {
                            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        }
                        break;

                    case IccUnexpectedRemove:
                        errors.add(TransactionErrorCode.NoSmartcardInSlotError);
                        if(checkList.cardDetailsOnly) {
                            actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails));
                        } else {
                            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        }
                        break;

                    case ApplicationSelectionTerminated:
                        if(checkList.cardDetailsOnly) {
                            actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails));
                        } else {
                            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        }
                        break;

                    case Approved: {
                        // Card details reads ignore the approval. A card with a valid expiry goes
                        // to deferred authorisation; otherwise handleOnlineOutcome decides.
                        if(checkList.cardDetailsOnly) return;

                        CardSchemeID scheme = CardDataUtils.getCardScheme(iccTags, null);

                        if(scheme != CardSchemeID.MasterCard && scheme != CardSchemeID.Maestro && scheme != CardSchemeID.Amex  && CardDataUtils.isAtmCashOnly(BbposPacketUtils.getTrack2Equivalent(iccTags, null))) {
                            // THIS CARD SHOULD NOT BE PROCESSED ONLINE. CARD MUST BE CASH ONLY
                            errors.add(TransactionErrorCode.AtmCashOnlyCard);
                            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                            return;
                        }

                        if(isExpiryValid(expiryDate))
                        {
                            startDeferredAuth();
                        } else {
                            handleOnlineOutcome();
                        }
                    }
                    break;

                    case Declined:
                    {
                        if(checkList.cardDetailsOnly) return;

                        CardSchemeID scheme = CardDataUtils.getCardScheme(iccTags, null);

                        // An ATM cash-only card is recorded once and marked cancelled before the
                        // decline is handled. A decline with no online result, some tags and a
                        // valid expiry goes to deferred authorisation instead.
                        if(scheme != CardSchemeID.MasterCard && scheme != CardSchemeID.Maestro && scheme != CardSchemeID.Amex  && CardDataUtils.isAtmCashOnly(BbposPacketUtils.getTrack2Equivalent(iccTags, null))) {
                            // THIS CARD SHOULD NOT BE PROCESSED ONLINE. CARD MUST BE CASH ONLY
                            if(!errors.contains(TransactionErrorCode.AtmCashOnlyCard)) {
                                errors.add(TransactionErrorCode.AtmCashOnlyCard);
                            }
                            checkList.userCancelled = true;
                        } else if((authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) && iccTags.size() != 0 && isExpiryValid(expiryDate)) {
                            startDeferredAuth();
                            return;
                        }

                        handleDeclinedOutcome();
                    }
                        break;

                    default:
                        errors.add(TransactionErrorCode.PinPadTransactionTerminated);
                        if(checkList.cardDetailsOnly) {
                            actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails));
                        } else {
                            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                        }
                        break;
                }
            } else {
                // A result that cannot be parsed is treated as a terminated process.
                errors.add(TransactionErrorCode.PinPadTransactionTerminated);
                if(checkList.cardDetailsOnly) {
                    actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails));
                } else {
                    actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                }
            }
        }
    }

    private void handleOnlineOutcome() {
        // The interface is worked out from tag 0x9f39 when not yet known.
        if(interfaceType == PinPad.InterfaceType.Unknown) {
            interfaceType = detectInterfaceType();
        }

        // Without an online result, account verification and sales without offline support end
        // offline and unapproved.
        if(authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) {
            if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                checkList.approved = false;
                checkList.offline = true;
                errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                return;
            }

            if(!properties.isOfflineProcessingSupported() && transactionType == TransactionTypeEnum.SALE) {
                checkList.approved = false;
                checkList.offline = true;
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                return;
            }
        }

        if(getOnlineResult() == OnlineResult.Declined) {
            completeUnapproved();
            return;
        }

        if(authResponse != null && getOnlineResult() != OnlineResult.Empty) {
            switch(getOnlineResult()) {
                case Approved:
                    confirmOnlineApproval();
                    break;

                case PartialApproval:
                    handlePartialApproval();
                    break;

                case VoiceReferralRequired:
                    handleVoiceReferral();
                    break;
            }

            return;
        }

        // With no online result left to act on, an online PIN that was entered completes
        // unapproved; otherwise the transaction is approved offline if the signature step passes.
        if(checkList.onlinePinEntered) {
            completeUnapproved();
        } else {
            checkList.offline = true;
            approveOfflineOnly();
        }
    }

    private void confirmOnlineApproval() {
        // approveOffline is the signature step and returns true when no signature check is needed.
        // If it fails, account verification ends unapproved and any other type voids the online
        // approval.
        if(approveOffline()) {
            checkList.approved = true;
            sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.OnlineConf);
        } else {
            if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                completeUnapproved();
            } else {
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.OnlineVoid);
            }
        }
    }

    private void approveOfflineOnly()
    {
        if(approveOffline()) {
            checkList.approved = true;
        }

        // The offline completion is sent whether or not the signature step passed; only the
        // approved flag differs.
        sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
    }

    private void handlePartialApproval() {
        // Without partial approval support the approval is voided. Auto-confirm or reservedFlagC
        // skip the operator prompt; either way approval also needs the signature step.
        if(properties.isPartialApprovalsSupported()) {
            if(properties.isPartialApprovalsAutoconfirmSupported() || checkList.reservedFlagC) {
                if(approveOffline()) {
                    checkList.approved = true;
                }
            } else {
                if(runPartialApprovalConfirm()) {
                    if(approveOffline()) {
                        checkList.approved = true;
                    }
                }
            }
        }

        if(checkList.approved) {
            sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.OnlineConf);
        } else {
            sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.OnlineVoid);
        }
    }

    private void handleVoiceReferral() {
        // Refunds are never approved by referral.
        if(transactionType == TransactionTypeEnum.REFUND) {
            checkList.approved = false;
            sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.VoiceReferral);
            return;
        }

        OnlineResult onlineResult = OnlineResult.Empty;
        // requestResponse is replaced before the referral callback. The transaction is committed
        // when the referral was approved and requestResponse reports Approved, or when
        // reservedFlagJ is set.
        requestResponse = new RequestResponse();

        if(authResponse != null) {
            onlineResult = authResponse.getOnlineResult();
        }

        if(runVoiceReferral()) {
            if(approveOffline()) {
                checkList.approved = true;
            }
        }

        if(checkList.approved && onlineResult == OnlineResult.VoiceReferralRequired) {
            checkList.voiceReferralApproved = true;

            if((checkList.voiceReferralApproved && requestResponse.getOnlineResult() == OnlineResult.Approved) || checkList.reservedFlagJ) {
                transactionState = TransactionStateEnum.Committed;
            }
        }

        sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.VoiceReferral);
    }

    private void handleDeclinedOutcome() {
        if(interfaceType == PinPad.InterfaceType.Unknown) {
            interfaceType = detectInterfaceType();
        }

        OnlineResult onlineResult = OnlineResult.Empty;

        if(authResponse != null) {
            onlineResult = authResponse.getOnlineResult();
        }

        // Account verification with no online result cannot be approved offline.
        if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && getOnlineResult() == OnlineResult.Empty) {
            checkList.approved = false;
            checkList.offline = true;
            errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
            return;
        }

        // A contactless sale that must go online with another interface: the first card's data is
        // saved and entry restarts with chip and swipe, chip only or swipe only, depending on what
        // is enabled (swipe being the MSR mode set by the contactless property). The restart goes
        // through startTransaction, which sends startEmv at once in Fallforward state.
        if(interfaceType.isContactless() && CardDataUtils.shouldForceOnline(authResponse, iccTags) && transactionType == TransactionTypeEnum.SALE) {
            // data for the previous interface must be stored and restored for fallforward
            previousIccTags = iccTags;
            previousInterfaceType = interfaceType;

            iccTags = new ArrayList<ICCTag>();
            state = State.Fallforward;

            if(properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                // prompt the user for what to do
                notifyUser(UserNotification.ICCMSRFallforward);
                cardModeMask = BBPOSConsts.BBPOSCardMode.MSR_ICC.getValue();
            } else if(properties.isCardDataIccCapable()) {
                notifyUser(UserNotification.ICCFallforward);
                cardModeMask = BBPOSConsts.BBPOSCardMode.ICC.getValue();
            } else if(properties.isCardDataContactlessCapable()) {
                notifyUser(UserNotification.MSRFallforward);
                cardModeMask = BBPOSConsts.BBPOSCardMode.MSR.getValue();
            } else {
                errors.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
                return;
            }

            actionQueue.add(new ActionRequest(ActionType.PinPadStartingTransaction));

            return;
        }

        if(onlineResult == OnlineResult.Empty) {
            checkList.offline = true;
        }

        // Forced acceptance is offered only with no cancel and no online result, offline
        // processing and forced acceptance both supported, card dates passing the check for the
        // interface, and not for a refund. hasContactCvm and hasContactlessCvm record any date
        // error they find. If the operator declines, the cases below still run.
        if (!checkList.userCancelled
        && onlineResult == OnlineResult.Empty
        && properties.isOfflineProcessingSupported()
        && (interfaceType == PinPad.InterfaceType.ContactEMV && hasContactCvm() || interfaceType.isContactless() && hasContactlessCvm())
        && properties.isForcedAcceptanceSupported()
        && transactionType != TransactionTypeEnum.REFUND) {
            checkList.reservedFlagL = true;

            approveOffline();

            if(runForcedAcceptance()) {
                checkList.approved = true;
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
                return;
            }
        }


        // Remaining cases: a decline completes unapproved, a referral goes to handleVoiceReferral,
        // a refund is approved online or offline after the signature step, an online approval is
        // voided, and anything else completes unapproved.
        if(getOnlineResult() == OnlineResult.Declined) {
            completeUnapproved();
        } else if(getOnlineResult() == OnlineResult.VoiceReferralRequired) {
            handleVoiceReferral();
        } else if(transactionType == TransactionTypeEnum.REFUND) {
            if(checkList.offline) {
                if(!approveOffline()) {
                    finishTransaction();
                    return;
                }

                checkList.approved = true;
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.Offline);
            } else {
                checkList.approved = true;
                sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.OnlineConf);
            }
        } else if(isOnlineApproved()) {
            sendOnlineVoid();
        } else {
            completeUnapproved();
        }
    }

    private void sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType processType)
    {
        // Every completion type maps to its online data type; the completion is built from the
        // current tags and sent, then finishTransaction reports the result.
        checkList.onlinePending = false;

        PinPad.OnlineDataType dataType = PinPad.OnlineDataType.Unknown;

        switch(processType)
        {
            case OnlineConf:
                dataType = PinPad.OnlineDataType.Conf;
                break;

            case OnlineVoid:
                dataType = PinPad.OnlineDataType.Void;
                break;

            case Offline:
                dataType = PinPad.OnlineDataType.Offline;
                break;

            case DeferredAuth:
                dataType = PinPad.OnlineDataType.DeferredAuth;
                break;

            case VoiceReferral:
                dataType = PinPad.OnlineDataType.VoiceReferral;
                break;

            case DelayOnline:
                dataType = PinPad.OnlineDataType.Delayed;
                break;
        }

        CompletionDetails completion = buildCompletionDetails(dataType);

        completeTransaction(completion);
        finishTransaction();
    }

    private CompletionDetails buildCompletionDetails(PinPad.OnlineDataType onlineDataType)
    {
        CompletionDetails details = new CompletionDetails();
        PinPad.OnlineData onlineData = buildOnlineData(onlineDataType);

        if(authResponse != null) {
            details.setReference(authResponse.getCardEaseReference());
        }

        // Offline completions get a check code built from the UTC time, the total amount and the
        // card BIN, kept in offlineAuthCode.
        if(checkList.offline) {
            String localAmount = CardDataUtils.addToAmount(Long.toString(amount2), amountMinor);
            offlineAuthCode = DateUtils2.buildCheckCode(DateUtils2.formatUtc(new Date()), localAmount, getCardBin());
        }

        switch(onlineDataType)
        {
            case Conf:
                details.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.Conf);
                break;

            case Void:
                details.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.Void);
                break;

            case Offline:
                details.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.Offline);
                break;

            case VoiceReferral:
                details.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.VoiceReferral);
                break;

            case DeferredAuth:
                details.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.DeferredAuth);
                break;

            case Delayed:
                details.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.DelayOnline);
                break;
        }

        details.setTags(onlineData.getIccTags());
        // setCardMask receives track2 as it stands.
        details.setCardMask(track2);

        if(onlineData.getExtendedProperties().size() > 0) {
            details.setExtendedProperties(onlineData.getExtendedProperties());
        }

        return details;
    }

    private void finishTransaction()
    {
        String offlineSpendingAmountDisplay = null;
        // The offline spending amount is shown only for contactless cards whose tags carry one,
        // formatted with the currency exponent.
        if(interfaceType.isContactless()) {
            String offlineSpendingAmount = CardDataUtils.getOfflineSpendingAmount(iccTags);
            if(offlineSpendingAmount != null) {
                offlineSpendingAmountDisplay = CardDataUtils.addAndFormatAmount(offlineSpendingAmount, properties.getCurrency().getExponent(), 0L);
            }
        }

        // For a swipe, PIN entry mode is cancelled on the reader.
        if(interfaceType == PinPad.InterfaceType.ContactMag) {
            sendPacket(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode));
        }

        String resultText;
        TransactionResultEnum resultEnum;

        // Approval with a partial online approval gives PartialApproval. A decline shows the
        // terminated text when the merchant cancelled, except after OverrideFallforward.
        if(checkList.approved) {
            if(authResponse != null && getOnlineResult() == OnlineResult.PartialApproval) {
                resultEnum = TransactionResultEnum.PartialApproval;
                resultText = BBPOSConsts.BBPOSPrompt.ResultPartialApproval.getText();
            } else {
                resultEnum = TransactionResultEnum.Approved;
                resultText = BBPOSConsts.BBPOSPrompt.ResultApproved.getText();
            }
        } else {
            resultEnum = TransactionResultEnum.Declined;

            if(checkList.userCancelled && state != State.OverrideFallforward) {
                resultText = BBPOSConsts.BBPOSPrompt.Terminated.getText();
            } else {
                resultText = BBPOSConsts.BBPOSPrompt.ResultDeclined.getText();
            }
        }

        String promptText = offlineSpendingAmountDisplay != null
                ? resultText + BBPOSConsts.BBPOSPrompt.AvailableOfflineSpendingAmountText.getText() + currency.getCharCode() + offlineSpendingAmountDisplay
                : resultText;

        // Sent with sendPacket, so it neither waits for a reply nor depends on displayBusy.
        sendPacket(CommandBuilder.displayPrompt(promptText, BBPOSConsts.BBPOSDisplayType.Parallel, 0));

        TransactionDetails details = new TransactionDetails(Long.toString(amount2),
                amountMinor,
                currency,
                getAuthCode(),
                getCardEaseReference(),
                getCardBin(),
                getAuthCardReference(),
                getCardSchemeIdName(),
                CardDataUtils.formatResponseDate(authResponse, transactionDate),
                resultEnum,
                transactionState,
                processType2,
                transactionType,
                getResponseCode());

        if(authResponse != null) {
            details.setVerified(authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired);
            details.setAuthorisationTime(authResponse.getLocalDateTime());
        }

        details.setApplicationVersion(ChipDnaMobileProperties.getVersion());

        details.setSignatureChecked(checkList.reservedFlagH);
        details.setInterfaceType(interfaceType);
        details.setAmountType(amountType);
        details.setReceiptHeader(properties.getReceiptHeader());
        details.setReceiptFooter(properties.getReceiptFooter());
        details.setResponseText(properties.getCardEaseTerminalId());
        details.setDelayOnlineProcessing(checkList.delayOnlineProcessing);

        String tn = getCardToken();
        if(tn != null) details.setTerminalNumber(tn);

        CardHash cardHash = getCardHash();
        if(cardHash != null)
        {
            details.setCardHashes(Arrays.asList(new CardHash[] {cardHash}));
        }

        // Chip tags go into the details except the PAN, encrypted data, tag 0x5f20, the TAC tags,
        // which become their own fields, and the c0 to cd group. The application label, hex
        // decoded, replaces any operator ID taken from 0x9f12.
        if(interfaceType == PinPad.InterfaceType.ContactEMV) {
            details.setProcessType(ProcessTypeEnum.ICC);

            String appLabel = null;
            String codeTableIndex = null;

            for(ICCTag iccTag : iccTags) {
                String iccTagName = iccTag.getID();

                if(iccTagName.equalsIgnoreCase("0x50")) {
                    appLabel = iccTag.getValue();
                } else if(iccTagName.equalsIgnoreCase("0x9f12")) {
                    details.setOperatorId(iccTag.getValue());
                } else if(iccTagName.equalsIgnoreCase("0x9f11")) {
                    codeTableIndex = iccTag.getValue();
                } else if(iccTagName.equalsIgnoreCase("0xc4")) {
                    details.setCardNumber(CardDataUtils.maskPan(iccTag.getValue(), 6));
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0x5f34")) {
                    details.setGatewayReference(iccTag.getValue());
                } else if(iccTagName.equalsIgnoreCase("EncryptedCardDetails") || iccTagName.equalsIgnoreCase("0x5f20")) {
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0xdf8120")) {
                    details.setTacDefault(iccTag.getValue());
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0xdf8121")) {
                    details.setTacDenial(iccTag.getValue());
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0xdf8122")) {
                    details.setTacOnline(iccTag.getValue());
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0x9f34")) {
                    // The low six bits of the first byte give the method and the third byte the
                    // result. Methods 1 or 4 with result 2, or 3 or 5 with any result but 1, mark
                    // the details completed, as does method 2 with an online approval; for example
                    // bytes 41 03 02 give method 1 and result 2.
                    byte[] rawCvm = TlvCodec.hexToBytes(iccTag.getValue());
                    if(rawCvm.length == 3) {
                        byte cvm = (byte) (rawCvm[0] & 0x3F);
                        byte preference = rawCvm[2];
                        if(((cvm == 1 || cvm == 4) && preference == 2)
                                || ((cvm == 3 || cvm == 5) && preference != 1)) {
                            details.markCompleted();
                        }

                        if(cvm == 2
                                && (getOnlineResult() == OnlineResult.Approved || getOnlineResult() == OnlineResult.PartialApproval)) {
                            details.markCompleted();
                        }
                    }
                } else if(iccTagName.equalsIgnoreCase("0xc0") || iccTagName.equalsIgnoreCase("0xc1")
                        || iccTagName.equalsIgnoreCase("0xc2") || iccTagName.equalsIgnoreCase("0xc3")
                        || iccTagName.equalsIgnoreCase("0xc5") || iccTagName.equalsIgnoreCase("0xc6")
                        || iccTagName.equalsIgnoreCase("0xc7") || iccTagName.equalsIgnoreCase("0xc8")
                        || iccTagName.equalsIgnoreCase("0xcd")) {
                    continue;
                }

                details.addIccTag(iccTag);
            }

            if(codeTableIndex != null) {
                codeTableIndex.equalsIgnoreCase("01");
            }

            if(appLabel != null && appLabel.length() > 0) {
                byte[] decoded = TlvCodec.hexToBytes(appLabel);
                details.setOperatorId(new String(decoded));
            }
            details.setOffline(checkList.offline);
        } else if(interfaceType.isContactless()) {
            details.setProcessType(ProcessTypeEnum.CONTACTLESS);

            String appLabel = null;
            String codeTableIndex = null;

            for(ICCTag iccTag : iccTags) {
                String iccTagName = iccTag.getID();

                if(iccTagName.equalsIgnoreCase("0x50")) {
                    appLabel = iccTag.getValue();
                } else if(iccTagName.equalsIgnoreCase("0x9f12")) {
                    details.setOperatorId(iccTag.getValue());
                } else if(iccTagName.equalsIgnoreCase("0x9f11")) {
                    codeTableIndex = iccTag.getValue();
                } else if(iccTagName.equalsIgnoreCase("0xc4")) {
                    details.setCardNumber(CardDataUtils.maskPan(iccTag.getValue(), 6));
                    continue;
                } else if (iccTagName.equalsIgnoreCase("0x5f34")) {
                    details.setGatewayReference(iccTag.getValue());
                } else if(iccTagName.equalsIgnoreCase("EncryptedCardDetails") || iccTagName.equalsIgnoreCase("0x5f20")) {
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0xdf20")) {
                    details.setTacDefault(iccTag.getValue());
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0xdf21")) {
                    details.setTacDenial(iccTag.getValue());
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0xdf22")) {
                    details.setTacOnline(iccTag.getValue());
                    continue;
                } else if(iccTagName.equalsIgnoreCase("0x9f34")) {
                    byte[] rawCvm = TlvCodec.hexToBytes(iccTag.getValue());
                    if(rawCvm.length == 3) {
                        byte cvm = (byte) (rawCvm[0] & 0x3F);

                        if(cvm == 2
                                && (getOnlineResult() == OnlineResult.Approved || getOnlineResult() == OnlineResult.PartialApproval)) {
                            details.markCompleted();
                        }

                        if(cvm == 1
                        || cvm == 0x41) {
                            details.markReversed();
                        }
                    }
                } else if(iccTagName.equalsIgnoreCase("0xc0") || iccTagName.equalsIgnoreCase("0xc1")
                        || iccTagName.equalsIgnoreCase("0xc2") || iccTagName.equalsIgnoreCase("0xc3")
                        || iccTagName.equalsIgnoreCase("0xc5") || iccTagName.equalsIgnoreCase("0xc6")
                        || iccTagName.equalsIgnoreCase("0xc7") || iccTagName.equalsIgnoreCase("0xc8")
                        || iccTagName.equalsIgnoreCase("0xcd")) {
                    continue;
                }

                details.addIccTag(iccTag);
            }

            if(codeTableIndex != null) {
                codeTableIndex.equalsIgnoreCase("01");
            }

            if(appLabel != null && appLabel.length() > 0) {
                byte[] decoded = TlvCodec.hexToBytes(appLabel);
                details.setOperatorId(new String(decoded));
            }

            details.setAuthenticationData(CardDataUtils.getOfflineSpendingAmount(iccTags));
            details.setOffline(checkList.offline);
        } else {
            // Swipes are marked completed only when online PIN was required and the online result
            // is an approval; the fallback flag is recorded.
            details.setProcessType(ProcessTypeEnum.MAG);

            if(checkList.onlinePinRequired) {
                if((authResponse != null) && ((getOnlineResult() == OnlineResult.Approved) || (getOnlineResult() == OnlineResult.PartialApproval))) {
                    details.markCompleted();
                }
            }

            details.setFallback(checkList.fallback);
        }

        details.setMerchantId(details.selectCardAid(iccTags));

        if(signatureVerified) {
            details.setSignatureVerified();
        }

        if(lastInterface != null) {
            details.setLastInterface(lastInterface);
        }

        // A failure to store the last details is ignored.
        try {
            properties.setLastTransactionDetails(details);
        } catch(ChipDnaMobileException e) {
        }

        // Only the first four characters are kept for the response, so "123456" becomes "1234".
        if(expiryDate != null && expiryDate.length() > 4) {
            expiryDate = expiryDate.substring(0, 4);
        }

        ReceiptBuilder receiptBuilder = ReceiptBuilder.create(details);

        TransactionResponse response = new TransactionResponse(
                resultEnum,
                transactionState,
                getAuthCode(),
                transactionType,
                getCardEaseReference(),
                getCardBin(),
                getAuthCardReference(),
                CardDataUtils.addToAmount(Long.toString(amount2), amountMinor),
                getResponseCode(),
                CardDataUtils.formatResponseDate(authResponse, transactionDate),
                CardDataUtils.formatResponseTime((RequestResponse) authResponse),
                receiptBuilder,
                getCardHash(),
                getCardToken(),
                properties.getCurrency(),
                expiryDate);
        response.setCardSchemeIdName(getCardSchemeIdName());
        response.setReceiptData(authResponse != null ? authResponse.getReceiptData() : null);
        response.setAccountType(transactionReference);

        // Names from the authorisation response take priority over those read from the card.
        if(authResponse != null && authResponse.getCardHolderName() != null) {
            response.setReceiptLines(authResponse.getCardHolderName().getFirstName(), authResponse.getCardHolderName().getLastName());
        } else {
            response.setReceiptLines(cardholderFirstName, cardholderLastName);
        }

        registerTransaction(response, details, errors);

        // Idle is set last, after the transaction is registered.
        state = State.Idle;
    }

    private boolean approveOffline()
    {
        // Despite its name this is the signature verification step: with no signature required, or
        // once reservedFlagH is set, it returns true at once. Otherwise a signature is captured if
        // supported and missing, unless reservedFlagF is set, and the operator is asked to verify
        // it.
        if(checkList.signatureRequired && !checkList.reservedFlagH) {
            if(!checkList.reservedFlagF && properties.isSignatureCaptureSupported() && signature == null && !runSignatureCapture()) {
                return false;
            }

            TransactionResultEnum resultEnum;

            if(checkList.approved) {
                resultEnum = TransactionResultEnum.Approved;
            } else {
                resultEnum = TransactionResultEnum.Declined;
            }

            // The same details feed the receipt passed to the operator for verification.
            TransactionDetails transactionDetails = new TransactionDetails(
                    Long.toString(amount2),
                    amountMinor,
                    currency,
                    getAuthCode(),
                    getCardEaseReference(),
                    maskedPan,
                    getAuthCardReference(),
                    getCardSchemeIdName(),
                    CardDataUtils.formatResponseDate(authResponse, transactionDate),
                    resultEnum,
                    transactionState,
                    null,
                    transactionType,
                    getResponseCode());
            transactionDetails.setApplicationVersion(ChipDnaMobileProperties.getVersion());
            transactionDetails.setInterfaceType(interfaceType);
            transactionDetails.setAmountType(amountType);

            transactionDetails.setSignatureChecked(checkList.reservedFlagH);
            transactionDetails.setReceiptHeader(properties.getReceiptHeader());
            transactionDetails.setReceiptFooter(properties.getReceiptFooter());
            transactionDetails.setDelayOnlineProcessing(checkList.delayOnlineProcessing);

            properties.setCachedTransactionDetails(transactionDetails);

            // get a signature verification result
            synchronized(stateLock) {
                // Callback state makes cancelOperation record MerchantTerminatedTransaction and
                // ActionLoop take the callback close path. The cancel check and the start of the
                // wait happen under stateLock, which cancelOperation also takes.
                state = State.Callback;

                if(!checkList.userCancelled) {
                    notifyTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
                    awaitingSignatureVerification = true;
                    retryCount = 0;

                    notifySignatureRequired(true, properties.isOperatorPinRequiredForVerification(), new CemReceipt(transactionDetails));
                    waitForSignatureVerification();
                }
            }

            if(signatureVerified) {
                properties.setCachedTransactionDetails(transactionDetails);
            }

            // Marked as done, so later calls skip the step; this call returns the operator's
            // decision.
            checkList.reservedFlagH = true;
            notifyTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
            return signatureVerified;
        }

        return true;
    }

    @Override
    void submitSignatureResult(boolean success, String operatorPin) throws TransactionException
    {
        // Ignored unless a verification is pending.
        if(!awaitingSignatureVerification) return;

        // With operator PINs required, a wrong PIN sleeps three seconds and throws while retries
        // remain, leaving the wait in place. With three retries allowed, the first two wrong PINs
        // throw, and the third records OperatorPinIncorrect and counts as a refusal.
        if(success && properties.isOperatorPinRequiredForVerification() && !checkList.userCancelled) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "signatureVerification");

            if(!operatorPin.equals(properties.getOperatorPin())) {
                retryCount++;
                if(retryCount < properties.getOperatorPinRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch(InterruptedException e) {
                        // let it slide
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
                errors.add(TransactionErrorCode.OperatorPinIncorrect);
                success = false;
            }
        }

        // A merchant cancel always makes the result a refusal; the notify wakes the wait in
        // approveOffline.
        signatureVerified = success && !checkList.userCancelled;
        awaitingSignatureVerification = false;
        checkList.reservedFlagH = true;

        synchronized(stateLock) {
            stateLock.notify();
        }
    }

    private boolean runVoiceReferral()
    {
        // Returns voiceReferralApproved as set by submitVoiceReferralResult; after a cancel no
        // prompt is shown and the flag is returned as it stands.
        state = State.Callback;

        synchronized(stateLock) {
            if(!checkList.userCancelled) {
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
                awaitingVoiceReferral = true;
                retryCount = 0;

                notifyVoiceReferral(true, authResponse.getVoiceReferralTelephoneNumber(), properties.isOperatorPinRequiredForVerification());
                waitForVoiceReferral();
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralCompleted);
            }
        }

        return checkList.voiceReferralApproved;
    }

    @Override
    void submitVoiceReferralResult(boolean success, String authCode, String operatorPin) throws TransactionException
    {
        if(awaitingVoiceReferral) {
            // Same operator PIN rule as for signature verification.
            if(success && properties.isOperatorPinRequiredForVerification() && !checkList.userCancelled) {
                ChipDnaMobileUtils.validateOperatorPin(operatorPin, "voiceReferral");

                if(!operatorPin.equals(properties.getOperatorPin())) {
                    retryCount++;
                    if(retryCount < properties.getOperatorPinRetries()) {
                        try {
                            TimeUnit.SECONDS.sleep(3);
                        } catch(InterruptedException e) {
                            // let it slide
                        }

                        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                    }
                    errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    success = false;
                }
            }

            // The auth code is validated and stored only for an accepted referral; a null auth
            // code never counts as approved.
            if(success && !checkList.userCancelled) {
                ChipDnaMobileUtils.validateVoiceReferralAuthCode(authCode);
                authResponse.setAuthCode(authCode);
            }

            if(authCode == null) {
                checkList.voiceReferralApproved = false;
            } else {
                checkList.voiceReferralApproved = success && !checkList.userCancelled;
            }

            awaitingVoiceReferral = false;

            synchronized(stateLock) {
                stateLock.notify();
            }
        }
    }

    private boolean runForcedAcceptance()
    {
        // Returns forcedAcceptanceAccepted as set by submitForceAcceptance; state is left as
        // Callback.
        state = State.Callback;
        synchronized(stateLock) {
            if(!checkList.userCancelled) {
                notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceStarted);
                awaitingForceAcceptance = true;
                retryCount = 0;
                notifyForcedAcceptance();
                waitForForceAcceptance();
                notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceCompleted);
            }
        }

        return checkList.forcedAcceptanceAccepted;
    }

    @Override
    void submitForceAcceptance(boolean success, String operatorPin) throws TransactionException
    {
        if(awaitingForceAcceptance) {
            if(success && properties.isOperatorPinRequiredForVerification() && !checkList.userCancelled) {
                ChipDnaMobileUtils.validateOperatorPin(operatorPin, "forceAcceptance");

                if(!operatorPin.equals(properties.getOperatorPin())) {
                    retryCount++;
                    if(retryCount < properties.getOperatorPinRetries()) {
                        try {
                            TimeUnit.SECONDS.sleep(3);
                        } catch(InterruptedException e) {
                            // let it slide
                        }
                        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                    }
                    errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    success = false;
                }
            }

            // A cancel always turns the decision into a refusal; the notify wakes the wait in
            // runForcedAcceptance.
            checkList.forcedAcceptanceAccepted = success && !checkList.userCancelled;
            awaitingForceAcceptance = false;

            synchronized(stateLock) {
                stateLock.notify();
            }
        }
    }

    /**
     * Continues the transaction through deferred authorisation.
     */
    private void startDeferredAuth()
    {
        // Uses the online tags, because iccTags may hold batch data by now.
        if(CardDataUtils.isAtmCashOnly(BbposPacketUtils.getTrack2Equivalent(onlineIccTags, null))) {
            // THIS CARD SHOULD NOT BE PROCESSED ONLINE. CARD MUST BE CASH ONLY
            errors.add(TransactionErrorCode.AtmCashOnlyCard);
            actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
            return;
        }

        // Deferred authorisation counts as offline, and iccTags goes back to the online set for
        // completion.
        checkList.deferredAuthorization = true;
        checkList.offline = true;
        iccTags = onlineIccTags;

        // The signature step runs, but its result does not decide; the operator's deferred
        // authorisation does, and approval clears any recorded errors.
        approveOffline();

        if(runDeferredAuthorization()) {
            errors.clear();
            checkList.approved = true;
            sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.DeferredAuth);
        } else {
            finishTransaction();
        }
    }

    private boolean runDeferredAuthorization()
    {
        state = State.Callback;

        synchronized(stateLock) {
            if(!checkList.userCancelled) {
                notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationStarted);
                awaitingDeferredAuth = true;
                retryCount = 0;

                notifyDeferredAuthorization();
                waitForDeferredAuth();
                notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationCompleted);
            }
        }

        // Back to ProcessingTransaction, unlike the voice referral, forced acceptance and partial
        // approval runners, which leave state as Callback.
        state = State.ProcessingTransaction;
        return checkList.deferredAuthApproved;
    }

    @Override
    void submitDeferredAuthorization(boolean success, String operatorPin) throws TransactionException
    {
        // Ignored unless deferred authorisation is pending.
        if(!awaitingDeferredAuth) {
            return;
        }

        if(success && properties.isOperatorPinRequiredForVerification() && !checkList.userCancelled) {
            ChipDnaMobileUtils.validateOperatorPin(operatorPin, "continueDeferredAuthorization");

            if(!operatorPin.equals(properties.getOperatorPin())) {
                retryCount++;
                if(retryCount < properties.getOperatorPinRetries()) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch(InterruptedException e) {
                        // let it slide
                    }
                    throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                }
                errors.add(TransactionErrorCode.OperatorPinIncorrect);
                success = false;
            }
        }

        // A cancel always makes this a refusal; the notify wakes the wait in
        // runDeferredAuthorization.
        checkList.deferredAuthApproved = success && !checkList.userCancelled;
        awaitingDeferredAuth =  false;

        synchronized(stateLock) {
            stateLock.notify();
        }
    }

    private boolean runPartialApprovalConfirm()
    {
        // The operator confirms the amount approved in the response; the result is
        // partialApprovalAccepted as set by submitPartialApproval.
        state = State.Callback;
        synchronized(stateLock) {
            if(!checkList.userCancelled) {
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
                awaitingPartialApproval = true;
                retryCount = 0;

                notifyPartialApproval(authResponse.getAmountOnlineApproved());
                waitForPartialApproval();
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
            }
        }

        return checkList.partialApprovalAccepted;
    }

    @Override
    void submitPartialApproval(boolean success, String operatorPin) throws TransactionException {
        if(awaitingPartialApproval) {
            if(success && properties.isOperatorPinRequiredForVerification() && !checkList.userCancelled) {
                ChipDnaMobileUtils.validateOperatorPin(operatorPin, "idVerified");

                if(!operatorPin.equals(properties.getOperatorPin())) {
                    retryCount++;
                    if(retryCount < properties.getOperatorPinRetries()) {
                        try {
                            TimeUnit.SECONDS.sleep(3);
                        } catch(InterruptedException e) {

                        }
                        throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
                    }
                    errors.add(TransactionErrorCode.OperatorPinIncorrect);
                    success = false;
                }
            }

            checkList.partialApprovalAccepted = success && !checkList.userCancelled;
            awaitingPartialApproval = false;

            synchronized(stateLock) {
                stateLock.notify();
            }
        }
    }

    @Override
    void cancelOperation() throws PaymentDeviceException
    {
        synchronized(stateLock) {
            // Cancel is refused in the setup, printing and firmware phases, while a chip card is
            // being processed (except during application selection), and after an earlier cancel.
            if((state == State.Idle || state == State.Connecting || state == State.Configuring
            || state == State.PinPadCheck)
            || (waitingForCard && state != State.ApplicationSelection)
            || state == State.PrintingReceipt
            || state == State.Firmware)
                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);

            if(checkList.userCancelled) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
            }

            // The cancel is marked first; then timed waits and prompt waits are woken and queued
            // work is dropped.
            checkList.userCancelled = true;
            synchronized(promptLock) {
                promptLock.notify();
            }

            resetPendingPrompts();

            if(promptWaiter != null) {
                promptWaiter.signalPrompt();
            }

            actionQueue.clear();

            // During an operator callback only the error is recorded. With card data read,
            // non-swipe transactions cancel the reader's current prompt and a swipe queues
            // nothing; before any card is read the transaction is terminated.
            if(state == State.Callback) {
                errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
            } else if(cardRead) {
                if(interfaceType != PinPad.InterfaceType.ContactMag) {
                    actionQueue.add(new ActionRequest(ActionType.AbortTransaction));
                }
            } else {
                actionQueue.add(new ActionRequest(ActionType.PinPadTerminate));
            }
        }
    }

    private void cancelCurrentPrompt() throws PaymentDeviceException
    {
        // Each state has its own reader cancel: an empty online result while waiting for
        // authorisation, the selection and PIN entry modes during application selection, and the
        // check card and PIN entry modes during EMV PIN entry. Other states send nothing.
        if(state == State.OnlineAuth) {
            sendPacket(CommandBuilder.returnOnlineResult((AuthResponse) null));
        } else if(state == State.ApplicationSelection) {
            sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult), 10000);
            sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);
        } else if(state == State.EMVPinEntry) {
            notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
            sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode), 10000);
            sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);
        }
    }

    @Override
    void cancelDeviceOperation()
    {

    }

    @Override
    void submitUserConfirmation(boolean confirmed, String operatorPin) throws TransactionException
    {

    }

    private void cancelDevicePrompt() throws PaymentDeviceException
    {
        // Nothing is sent during a callback, online authorisation or processing. Otherwise the
        // mode tied to the current state is cancelled, followed in every case by MSR PIN entry
        // mode.
        if((state != State.Callback && state != State.OnlineAuth)
        && state != State.ProcessingTransaction)
        {
            if(state == State.StartingTransaction || state == State.CardEntry || state == State.OverrideFallforward)
            {
                sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode), 10000);
            } else if(state == State.ApplicationSelection) {
                sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandSelectApplicationResult), 10000);
            }  else if(state == State.Gratuity || state == State.AmountConfirmation) {
                sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandDisplayPromptOnDevice), 10000);
            } else if(state == State.AccountSelection) {
                sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableAccountSelectMode), 10000);
            }

            sendCommand(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode), 10000);
        }
    }

    private void terminateTransaction() throws PaymentDeviceException
    {
        // Waits are released and queued work dropped before terminating.
        resetPendingPrompts();
        actionQueue.clear();

        if(checkList.cardDetailsOnly) {
            actionQueue.add(new ActionRequest(ActionType.CompleteGetCardDetails));
            return;
        }

        if(state == State.DataToServer) {
            // the pinpad is waiting for an online result, so one has to be sent
            sendPacket(CommandBuilder.returnOnlineResult(authResponse));
            return;
        }

        // Same restore of fallforward data as in finishOnClose, except that here a null iccTags
        // alone also triggers it, since && binds tighter than ||.
        if(state == State.CardEntry || (state == State.ProcessingTransaction && previousIccTags.size() > 0) || iccTags == null || iccTags.size() == 0 && previousIccTags != null && previousIccTags.size() > 0) {
            iccTags = previousIccTags;
            interfaceType = previousInterfaceType;
        }

        cancelDevicePrompt();

        // A terminate after a merchant cancel records MerchantTerminatedTransaction; otherwise the
        // transaction is marked cancelled, so finishTransaction shows the terminated text.
        if(checkList.userCancelled) {
            errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
        } else {
            checkList.userCancelled = true;
        }

        // With no card data only the errors are registered; otherwise an online approval is voided
        // and anything else completes unapproved.
        if(iccTags.size() == 0 && track2 == null) {
            registerTransaction(null, null, errors);
        } else {
            if(isOnlineApproved()) {
                sendOnlineVoid();
            } else {
                completeUnapproved();
            }
        }

        // Ends idle with the display free for the next prompt.
        displayBusy = false;
        state = State.Idle;
    }

    private boolean isOnlineApproved()
    {
        // Partial approvals count as approved; account verification never does.
        return (getOnlineResult() == OnlineResult.Approved || getOnlineResult() == OnlineResult.PartialApproval)
                && transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION;
    }

    private void sendOnlineVoid()
    {
        // A void sets the transaction state to Void, while completeUnapproved below sets
        // UnCommitted; both send approved false.
        checkList.approved = false;
        transactionState = TransactionStateEnum.Void;
        sendTransactionProcess(BBPOSConsts.BBPOSTransactionProcessType.OnlineVoid);
    }

    private void completeUnapproved()
    {
        checkList.approved = false;
        transactionState = TransactionStateEnum.UnCommitted;
        finishTransaction();
    }
    //</editor-fold>

    //<editor-fold desc="Properties">
    /**
     * Starts reading the card details without a transaction
     * @param properties The required properties
     * @throws PaymentDeviceException if a command fails to transmit
     */
    @Override
    void applyProperties(ChipDnaMobileProperties properties) throws PaymentDeviceException
    {
        // there is a current transaction - report the error and do not start reading the card
        if(state != State.Idle) {
            // When busy, the failure goes back through the card details callback rather than by
            // throwing.
            Set<AbstractChipDnaMobileErrorCode> error = new HashSet<AbstractChipDnaMobileErrorCode>();
            error.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
            notifyCardDetails(null, null, null, false, error);
            return;
        }

        // The card details flag steers later handlers to report details instead of completing a
        // payment.
        checkList.cardDetailsOnly = true;
        try {
            this.properties = properties;
            this.properties.setLastTransactionIccTags((Vector) null);
        } catch(ChipDnaMobileException e) {
        }
        requestBuilder = new CardEaseXmlProcessor(this.properties);

        // amount2 is 1 when manual entry is enabled and 0 otherwise; the transaction date is set
        // now.
        amount2 = this.properties.isCardDataManualCapable() ? 1 : 0;

        transactionType = null;
        transactionDate = new Date();

        currency = properties.getCurrency();
        processFlags = 0x08;

        // Literal mode values: the contactless property gives 1, chip adds 2 and manual adds 4, so
        // all three enabled give 7 and chip alone gives 2.
        int cardMode = 1;

        if(!this.properties.isCardDataContactlessCapable()) {
            cardMode = 0;
        }

        if(this.properties.isCardDataIccCapable()) {
            cardMode += 2;
        }

        if(this.properties.isCardDataManualCapable()) {
            cardMode += 4;
        }

        cardModeMask = cardMode;
        actionQueue.add(new ActionRequest(ActionType.PinPadStartingTransaction));
    }
    //</editor-fold>

    //<editor-fold desc="Taglists">
    /**
     * Checks the expiry and effective dates of the card.
     * @return false if the expiry date is missing or the dates are not valid, true otherwise
     */
    @Override
    protected boolean hasContactCvm()
    {
        // Scanning stops once both dates are found. A missing expiry adds ExpiryDateMissing; a
        // failed date check adds its own error.
        String effectiveDate = null;
        String expiryDate = null;

        for(ICCTag tag : iccTags) {
            String name = tag.getID();

            if(name.equalsIgnoreCase("0x5f24")) {
                expiryDate = tag.getValue();
            } else if(name.equalsIgnoreCase("0x5f25")) {
                effectiveDate = tag.getValue();
            }

            if(effectiveDate != null && expiryDate != null) break;
        }

        if(expiryDate == null) {
            errors.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        }

        try {
            ChipDnaMobileUtils.validateCardExpiry(expiryDate, effectiveDate);
        } catch(TransactionException e) {
            errors.add(e.getErrorCode());
            return false;
        }

        return true;
    }

    @Override
    protected boolean hasContactlessCvm()
    {
        String effectiveDate = null;
        String expiryDate = null;

        for(ICCTag tag : iccTags) {
            String name = tag.getID();

            if(name.equalsIgnoreCase("0x5f24")) {
                expiryDate = tag.getValue();
            } else if(name.equalsIgnoreCase("0x5f25")) {
                effectiveDate = tag.getValue();
            }

            if(effectiveDate != null && expiryDate != null) break;
        }

        // A card with neither date passes, and so does one with only an effective date, since
        // validation runs only when an expiry is present.
        if(effectiveDate == null && expiryDate == null) {
            return true;
        }

        boolean result = true;

        if(expiryDate != null) {
            try {
                ChipDnaMobileUtils.validateCardExpiry(expiryDate, effectiveDate);
            } catch(TransactionException e) {
                errors.add(e.getErrorCode());
                result = false;
            }
        }

        return result;
    }

    /**
     * Detect the payment interface used for this transaction
     * @return The current InterfaceType
     */
    private PinPad.InterfaceType detectInterfaceType()
    {
        // The first 0x9f39 tag with one of the four listed values decides; other values are
        // skipped and scanning goes on. No match gives Unknown.
        for(ICCTag tag : iccTags) {
            String name = tag.getID();

            if(name.equalsIgnoreCase("0x9f39")) {
                switch(tag.getValue()) {
                    case "05":
                        return PinPad.InterfaceType.ContactEMV;

                    case "07":
                        return PinPad.InterfaceType.ContactlessEMV;

                    case "90":
                        return PinPad.InterfaceType.ContactMag;

                    case "91":
                        return PinPad.InterfaceType.ContactlessMag;
                }
            }
        }

        return PinPad.InterfaceType.Unknown;
    }

    /**
     * Built on first use and shared by all instances; maps tag IDs to key names, with 0xc0 and
     * 0xc3 sharing one name and 0xc2, 0xc5 and 0xc6 sharing another.
     */
    private static HashMap<String, String> tagKeyNames;
    @Override
    protected HashMap<String, String> getEmvTagMap()
    {
        if(tagKeyNames == null) {
            tagKeyNames = new HashMap<String, String>();

            tagKeyNames.put("0xc0", "dukptksn");
            tagKeyNames.put("0xc3", "dukptksn");
            tagKeyNames.put("0xc1", "onlinepin-dukptksn");
            tagKeyNames.put("0xc2", "ENCRYPTEDCARDDETAILS");
            tagKeyNames.put("0xc5", "ENCRYPTEDCARDDETAILS");
            tagKeyNames.put("0xc6", "ENCRYPTEDCARDDETAILS");
            tagKeyNames.put("0x99", "onlinepin-block");
        }

        return tagKeyNames;
    }

    /**
     * Each listed tag is flagged true; built on first use and shared like the map above.
     */
    private static HashMap<String, Boolean> tagFlags;
    @Override
    protected HashMap<String, Boolean> getIgnoredTagMap()
    {
        if(tagFlags == null) {
            tagFlags = new HashMap<String, Boolean>();
            tagFlags.put("0xc4", true);
            tagFlags.put("0xc7", true);
            tagFlags.put("0xc8", true);
            tagFlags.put("0xcd", true);
            tagFlags.put("0xdf08", true);
            tagFlags.put("0xdf8362", true);
        }

        return tagFlags;
    }
    //</editor-fold>

    //<editor-fold desc="Card data">
    private OnlineResult getOnlineResult()
    {
        // Returns null, not Empty, without a response, so a check against Empty alone does not
        // catch a missing response.
        if(authResponse != null) {
            return authResponse.getOnlineResult();
        }

        return null;
    }

    private String getResponseCode()
    {
        if(authResponse != null) {
            return authResponse.getAcquirerResponseCode();
        }

        return null;
    }

    private String getReferenceCode()
    {
        if(authResponse != null) {
            return authResponse.getCardReference();
        }

        return null;
    }
    //</editor-fold>

    //<editor-fold desc="PIN Entry">
    /**
     * initiate pin entry, including account selection if enabled
     * @return true if account and pin were initiated, and pin succeeded
     * @throws PaymentDeviceException If a command to the pinpad failed
     */
    boolean promptAccountAndPin() throws PaymentDeviceException
    {
        // Credit or debit selection runs only when online PIN is also enabled, and a confirmed
        // selection of account type 2 then requires PIN. Online PIN enabled without selection
        // always requires PIN.
        if(properties.isCreditDebitSelectionEnabled() && properties.isOnlinePinEnabled()) {
            state = State.AccountSelection;

            promptWaiter.prepare();
            sendCommand(CommandBuilder.enableAccountSelect(2), 5000);

            // A null status means a cancel or disconnect woke the wait; it returns false without
            // an error.
            if(promptWaiter.waitForPrompt().status == null) {
                return false;
            }

            switch(promptWaiter.prompt.status) {
                case Timeout:
                    errors.add(TransactionErrorCode.TimeOutError);
                    return false;

                case InvalidInput:
                    return false;

                case Cancel:
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    return false;
            }
        } else if(properties.isOnlinePinEnabled()) {
            checkList.onlinePinRequired = true;
        }

        // The reply comes through handlePinEntryResult. The method returns true when no PIN is
        // needed or PIN entry is confirmed.
        if(checkList.onlinePinRequired) {
            notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);
            state = State.OnlinePin;

            promptWaiter.prepare();
            sendCommand(CommandBuilder.enableMsrPinEntry(), 5000);

            if(promptWaiter.waitForPrompt().status != null) {
                switch(promptWaiter.prompt.status) {
                    case Timeout:
                        notifyTransactionUpdate(TransactionUpdate.PinEntryTimedOut);
                        errors.add(TransactionErrorCode.TimeOutError);
                        return false;

                    case InvalidInput:
                        return false;

                    case Cancel:
                        notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
                        errors.add(TransactionErrorCode.PinPadUserCancelled);
                        return false;
                }

                notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);
                return true;
            } else {
                notifyTransactionUpdate(TransactionUpdate.PinEntryAborted);
            }
        } else {
            return true;
        }

        return false;
    }
    //</editor-fold>

    //<editor-fold desc="Pinpad commands">
    @Override
    protected void sendPinPadCommand(String displayText, int timeout) throws PaymentDeviceException
    {
        // Runs only while idle, with the display free and present, and only for non-empty text.
        if(state != State.Idle || displayBusy) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        } else if(!getDeviceCapabilities().hasDisplay) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
        } else if(displayText == null
                || displayText.replace("\n", "").isEmpty()) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextMissing);
        }

        // Lines split on "[EOL]" markers or line breaks; at most three lines of sixteen characters
        // each, so "TOTAL[EOL]12.00" is two lines and passes.
        String[] lines = displayText.split("\\[EOL]|\\r?\\n");
        if(lines.length > 3) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
        }

        for(int t = 0; t < lines.length; t++) {
            if(lines[t].length() > 16) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
            }
        }

        // The original text, not the split lines, is centred and then checked for printable ASCII.
        String formatted = BbposPacketUtils.centerText(displayText);

        if(!ChipDnaMobileUtils.isPrintableAscii(formatted)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextFormatInvalid);
        }

        // A positive timeout shows a normal prompt for that long; otherwise a parallel prompt goes
        // with a timeout of 1.
        if(timeout > 0) {
            showPrompt(formatted, BBPOSConsts.BBPOSDisplayType.Normal, timeout);
        } else {
            showPrompt(formatted, BBPOSConsts.BBPOSDisplayType.Parallel, 1);
        }
    }

    @Override
    void restartPinPad() throws PaymentDeviceException
    {
        if(state != State.Idle || displayBusy) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        } else if(!getDeviceCapabilities().hasDisplay) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
        }

        // A single space in a normal prompt with no timeout.
        showPrompt(" ", BBPOSConsts.BBPOSDisplayType.Normal, 0);
    }

    private void showPrompt(String prompt, BBPOSConsts.BBPOSDisplayType displayType, int timeout) throws PaymentDeviceException
    {
        // Skipped silently while another prompt is outstanding or when the reader has no display.
        // The one-second timeout is for the command's reply, not for the prompt.
        if(!displayBusy && getDeviceCapabilities().hasDisplay) {
            displayBusy = true;
            sendCommand(CommandBuilder.displayPrompt(prompt, displayType, timeout), 1000);
        }
    }

    private void restartCardInterface(BBPOSConsts.BBPOSInterfaceInterval delay)
    {
        // Both cancels go without waiting. The pause length comes from the interval, and
        // cancelOperation can cut it short by notifying promptLock. Callers in onDisplayMessage
        // and onCardCheckResult run on the listener thread, so that thread waits through the
        // pause.
        sendPacket(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableCheckCardMode));
        sendPacket(CommandBuilder.cancelProcess(BBPOSConsts.BBPOSCommandType.CommandRequestEnableMSRPinEntryMode));

        if(delay.getDelay() > 0) {
            waitMillis(delay.getDelay());
        }

        actionQueue.add(new ActionRequest(ActionType.PinPadStartingTransaction));
    }

    private void waitMillis(int delay)
    {
        synchronized(promptLock) {
            try {
                // An interrupt is printed and ends the wait early.
                promptLock.wait(delay);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Print">
    private void notifyUser(UserNotification notification)
    {
        // The app is notified only for readers without a display.
        if(!getDeviceCapabilities().hasDisplay) {
            notifyUserNotification(notification);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Utils">
    @Override
    protected void updateFromIccTags(Hashtable<String, ArrayList<Integer>> iccTags)
    {
        // detectInterfaceType reads the iccTags field, not the map passed in, so it sees whatever
        // tags were stored before this call.
        if(interfaceType == PinPad.InterfaceType.Unknown) {
            interfaceType = detectInterfaceType();
        }

        // Nothing here runs unless signature checks are required, including the PinPad update. The
        // low six bits of the first CVM byte choose: 0x03, 0x05 and 0x1E require a signature and
        // 0x1F follows the no-CVM property; for example a first byte of 0x5E gives 0x1E.
        if(properties.isSignatureCheckRequired()) {
            if(iccTags.containsKey("9f34")) {
                int cvm = iccTags.get("9f34").get(0) & 0x3f;

                switch(cvm) {
                    case 0x05:
                    case 0x03:
                    case 0x1E:
                        checkList.signatureRequired = true;
                        break;

                    case 0x1F:
                        checkList.signatureRequired = properties.isSignatureCheckRequiredWhenNoCvm();
                        break;
                }
            }

            super.updateFromIccTags(iccTags);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Prompt Waiter">
    private class PromptWaiter {
        private PromptResult prompt;
        private boolean signalled;

        /**
         * Resets the result before the prompt's command is sent, so a reply that arrives before
         * waitForPrompt is kept.
         */
        synchronized void prepare() {
            // Both fields start null; only the reply handlers fill them.
            prompt = new PromptResult(null, null);
            signalled = false;
        }

        /**
         * The result is reset by prepare. Handlers set it before signalling, so a waiter woken
         * by cancel or disconnect sees a null status. There is no timeout, so only signalPrompt
         * ends the wait.
         */
        synchronized PromptResult waitForPrompt() {
            try {
                while(!signalled) {
                    wait();
                }
            } catch(InterruptedException ignored) {
            }

            signalled = false;
            return prompt;
        }

        /**
         * The flag keeps a signal sent before the wait begins; waitForPrompt clears it after
         * waking.
         */
        synchronized void signalPrompt() {
            signalled = true;
            notifyAll();
        }
    }

    /**
     * Answer to a reader prompt; a null status means no answer was recorded.
     */
    private class PromptResult
    {
        private BBPOSConsts.BBPOSPromptStatus status;
        private State state;

        PromptResult(State state, BBPOSConsts.BBPOSPromptStatus status)
        {
            this.state = state;
            this.status = status;
        }
    }
    //</editor-fold>

    private class UnsolicitedListener implements IUnsolicitedMessageListener
    {
        /**
         * Errors from handleResponse are only logged, since sendCommand has already reported them
         * and closed the link.
         */
        @Override
        public void onUnsolicitedMessage(TransportResult result)
        {
            try {
                handleResponse(result);
            } catch(PaymentDeviceException e) {
                Timber.w(e.errorCode.getErrorString());
            }
        }
    }

    /**
     * payload is null when built with the type alone.
     */
    class ActionRequest
    {
        ActionType type;
        Object payload;

        public ActionRequest(ActionType type, Object payload)
        {
            this.type = type;
            this.payload = payload;
        }

        public ActionRequest(ActionType type)
        {
            this.type = type;
        }
    }

    /**
     * Loop on the action queue and call handleAction with each action; stop when the connection closes
     */
    class ActionLoop implements Runnable
    {
        /**
         * Loops while connected, taking one request at a time and blocking while the queue is
         * empty. A failed action is logged and the loop goes on, but a failed command has closed
         * the link, so the next check ends it.
         */
        @Override
        public void run()
        {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                Thread.currentThread().setName("BBPOS - [ActionThread]");

                while(isConnected()) {
                    ActionRequest action = actionQueue.take();

                    try {
                        handleAction(action);
                    } catch(PaymentDeviceException e) {
                        Timber.w(e, e.errorCode.getErrorString());
                    }
                }
            } catch(InterruptedException e) {
                Timber.w(e, "Action queue interrupted");
            } finally {
                // On a dropped link, an operator callback in progress records the close in both
                // error sets and calls closeConnection; otherwise finishOnClose reports the
                // transaction. If the loop ends while still connected, through an interrupt,
                // nothing is reported.
                if(!isConnected()) {
                    resetPendingPrompts();

                    if(state == State.Callback || state == State.SignatureCapture) {
                        pendingErrors.add(TransactionErrorCode.PinpadConnectionClosed);
                        errors.add(TransactionErrorCode.PinpadConnectionClosed);
                        closeConnection();
                    } else {
                        finishOnClose();
                    }
                }
            }

            Timber.i("Exiting Action Thread");
        }
    }

    /**
     * PinPadDisconnect has no handler; it only wakes the action thread.
     */
    enum ActionType
    {
        PinPadRetrievingDeviceInfo,
        PinPadConnecting,
        PinPadCheckConfiguration,
        PinPadConfiguring,
        PinPadStartingTransaction,
        PinPadMagStripeTransaction,
        PinPadTerminate,
        PinPadDisconnect,
        CompleteTransaction,
        OnlineAuthorisation,
        PinPadSoftwareUpdate,
        CompleteGetCardDetails,
        AbortTransaction
    }

    /**
     * Only Idle accepts print requests, display commands and card details reads.
     */
    enum State
    {
        Idle,
        Connecting,
        Configuring,
        Firmware,
        PinPadCheck,
        StartingTransaction,
        CardEntry,
        OverrideFallforward,
        CheckCard,
        ProcessingTransaction,
        ApplicationSelection,
        Callback,
        Fallforward,
        OnlineAuth,
        DataToServer,
        SignatureCapture,
        Gratuity,
        AmountConfirmation,
        AccountSelection,
        OnlinePin,
        EMVPinEntry,
        PrintingReceipt
    }

    @Override
    protected String getDukptProduct()
    {
        return "BB01";
    }

    @Override
    protected String getOnlinePinType()
    {
        return "DUKPT";
    }

    @Override
    protected String getOnlinePinProduct()
    {
        return "BB01";
    }

    /**
     * Online PIN is offered when the device information holds key "df05".
     */
    @Override
    protected boolean hasOnlinePin()
    {
        return deviceInfo.get("df05") != null;
    }

    /**
     * Returning false stops the update with FirmwareFileDataMissing; returning null is reported as
     * FirmwareFileParsingFailed.
     */
    protected abstract Boolean validateFirmware(ResponseData file);
}
