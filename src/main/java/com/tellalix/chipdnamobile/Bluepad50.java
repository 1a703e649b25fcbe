/*
 * Drives a Bluetooth card reader through configuration and payment transactions as a state machine
 * fed by two worker threads. A reader thread splits incoming bytes into frames and hands each one,
 * marked as a response or an unsolicited event, to a one-slot ResponseQueue. A writer thread takes
 * operations from pendingOperations in order, sends commands and waits for each response, and runs
 * actions inline. Decoded responses and events call setState, which records the new state and
 * appends the next commands or actions, so control moves forward by queueing work rather than by
 * direct calls. A full configuration pass runs a clock check, a version read, file updates, a
 * language step and a key check before reaching Idle; a transaction can start only from Idle and
 * finishes through Complete or Terminate back to Idle, where alarms later show merchant text and
 * close an unused connection.
 */
package com.tellalix.chipdnamobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Pair;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.chipdnamobile.Bluepad50Operation.Bluepad50Action;
import com.tellalix.chipdnamobile.Bluepad50Operation.Bluepad50Action.Bluepad50ActionType;
import com.tellalix.chipdnamobile.Bluepad50Operation.Bluepad50Command;
import com.tellalix.chipdnamobile.Bluepad50Operation.Bluepad50Command.Bluepad50CommandType;
import com.tellalix.chipdnamobile.ChipDnaMobileProperties.FileCategory;
import com.tellalix.chipdnamobile.TransactionRegisterEntry.CompletionDetailsType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import timber.log.Timber;

import static com.tellalix.chipdnamobile.CommandBuilder2.*;

/**
 * Implementation for the Datecs BluePad-50 pin pad.
 */
class Bluepad50 extends PinPad {

    /**
     * Static, so one map built by getEmvTagMap on first use is shared by every instance.
     */
    private static HashMap<String, String> tagNameMap = null;

    /**
     * Replaced with a fresh queue on every port open by isLocalAmountChecked. It is volatile
     * because the reader thread, the writer thread and any thread calling enqueueOperation all
     * reach it.
     */
    private volatile ResponseQueue responseQueue;
    /**
     * FIFO of commands and actions. Only the writer thread removes from the head; other threads
     * append through enqueueOperation. Several setState branches clear it to drop work that no
     * longer applies. Vector synchronises each single call, not sequences of calls.
     */
    private volatile Vector<Bluepad50Operation> pendingOperations;
    /**
     * File IDs per category that differ from what the reader reports, from getChangedConfigFiles.
     * sendConfigFiles queues every one and then clears the map.
     */
    private HashMap<FileCategory, ArrayList<String>> pendingConfigFiles;
    /**
     * Software file IDs that differ from the reader. sendSoftwareFile sends only the first entry
     * and then clears the list.
     */
    private ArrayList<String> pendingSoftwareFiles;
    /**
     * Contactless template bytes keyed by transaction type, decoded from the d3,e7 file. It is
     * loaded lazily by sendCachedTemplate or refreshed by sendConfigFiles.
     */
    Hashtable<TransactionTypeEnum, byte[]> transactionConfigs;
    /**
     * Key serial number from the last swipe. It becomes the dukptksn extended property for
     * magstripe requests and completions, and Terminate counts it as captured card data.
     */
    private String dukptKsn2;
    /**
     * Number of card removal prompts in this transaction. At 3 or more the flow accepts swipes as
     * fallback. resetTransactionState sets it back to 0.
     */
    private int cardRemovalCount;
    /**
     * Built by a constructor or by openConnection. The third constructor leaves it null until
     * openConnection runs, which isConnected tolerates.
     */
    private BluetoothTransport connection;
    /**
     * Computed during ConfigUpdateCheck from reader contactless support and the manual card data
     * property. It gates contactless start and per-type template loading.
     */
    private boolean contactlessCapable;
    /**
     * Config files still awaiting an EndFileLoad response. When it reaches 0, the reader's
     * versions are read again for verification.
     */
    private int remainingConfigFiles;
    /**
     * Set to 1 when a software file is queued. Its EndFileLoad response triggers the Restart
     * state.
     */
    private int remainingSoftwareFiles;
    /**
     * Transaction type whose contactless template was last loaded without error. A new transaction
     * of the same type skips the template load. It is cleared on any load error.
     */
    private TransactionTypeEnum pendingTransactionType;
    /**
     * Tag table from the latest GetInformation response. Versions, serial number, live flag and
     * contactless support are read from it.
     */
    private Hashtable<String, ArrayList<Integer>> deviceInformation;
    /**
     * First holds the time reported by the reader and second holds the local time when that
     * response arrived. It is cleared when the clock step finishes.
     */
    private Pair<Date, Date> clockSyncTimes;
    /**
     * Localised display prompts. Every display command looks up its lines and code table here, so
     * the table must be set before any prompt is queued.
     */
    private DisplayPromptTable promptTable;

    /**
     * The tag that splitTags last found with ID 0xC4, after it has been renamed.
     * buildCompletionDetails adds it back to a void's tags when it is missing.
     */
    ICCTag encryptedCardTag;
    /**
     * Set from the contactless CVM outcome byte and passed into transaction details and receipts.
     */
    private boolean verificationRequired;
    /**
     * Set when the key status response has bit 0x08; hasOnlinePin returns it.
     */
    private boolean keyStatusOk;
    /**
     * Extended properties built for the last authorisation request by createRequestPayload. A void
     * whose tags lacked the encrypted card tag reuses this list.
     */
    protected List<ExtendedProperty> extendedProperties;
    /**
     * Static cache, so the values computed on the first call, including contactlessSupported, are
     * kept for every later instance.
     */
    private static Bluepad50Capabilities deviceCapabilities;
    /**
     * Read by the broadcast receivers and by startFirmwareUpdate from other threads, hence
     * volatile. It is written only through setState.
     */
    private volatile Bluepad50State state;

    /**
     * Runs when the close alarm set in scheduleIdleTimers fires. It acts only if the reader is
     * still Idle and queues the close, so the close itself runs on the writer thread. It then
     * unregisters itself; the IllegalArgumentException thrown for a receiver that is not
     * registered is ignored.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("close connection awake");
            if (isCloseAlarmSet() && state == Bluepad50State.Idle) {
                Timber.i("ADDING CLOSE ACTION");
                enqueueOperation(new  Bluepad50Action(Bluepad50ActionType.CloseConnection));
                try {
                    context.unregisterReceiver(closeReceiver);
                } catch (IllegalArgumentException ex) {
                    // already unregistered
                }
            }
        }
    };

    /**
     * Runs when the 30 s message alarm set after a finished transaction fires. If the reader is
     * still Idle, it queues a display of the wrapped merchant name and address.
     */
    private BroadcastReceiver idleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("setIdleMessage awake");
            if (isMessageAlarmSet() && state == Bluepad50State.Idle) {
                Timber.i("SENDING IDLE MESSAGE");
                String[] lines = ChipDnaMessageHelper.wrapLines(properties.getMerchantNameAddress());

                // The first line of the Code_table prompt entry is used as the code table name for
                // this text.
                enqueueOperation(displayTextCommand(lines, promptTable.getLines("Code_table")[0]));
            }
        }
    };

    /**
     * Constructor for the full configuration path. Unless isDbp accepts the name, it fails with
     * NoDeviceSelected. Otherwise it builds the transport; opening the port starts the worker
     * threads, loads the prompt table and queues CheckConfiguration.
     */
    Bluepad50(ChipDnaMobileProperties properties, Context context) throws PaymentDeviceException {
        super(properties.getPinpadName(), context);
        String portName = properties.getPinpadName();
        if (!DeviceIdentifier.isDbp(portName)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        connection = new BluetoothTransport(
                portName,
                new StatusListener() {
                    @Override
                    public void onStateChanged(boolean portOpen) {
                        Timber.i("port connected");
                        if (portOpen){
                            // Must run before any enqueueOperation call, because enqueueOperation
                            // wakes responseQueue, and this call is what creates the queue and
                            // starts the threads that consume it.
                            isLocalAmountChecked();
                            // Reports success for the port open only. The configuration check that
                            // follows reports its own result later through
                            // notifyConfigurationResult.
                            notifyConfigurationResult(true, (PaymentDeviceErrorCode) null);

                            // Prompt text comes from the PinPadDisplayPrompts configuration file
                            // and is narrowed to the terminal language before any display command
                            // is built.
                            byte[] promptTableBytes = properties.getFileBytes("PinPadDisplayPrompts", FileCategory.Configuration, null);
                            Hashtable<String, Hashtable<String, String[]>> allPromptTables = LanguageTableParser.parseLanguageTables(promptTableBytes);
                            promptTable = new DisplayPromptTable(allPromptTables, properties.getTerminalLanguage());

                            enqueueOperation(new Bluepad50Action(Bluepad50ActionType.CheckConfiguration));
                        } else {
                            notifyConfigurationResult(false, PaymentDeviceErrorCode.ConnectionFailed);
                        }
                    }

                    // Logged as a disconnect. It cancels alarms and wakes blocked threads through
                    // resetPendingPrompts before handing off to handleDisconnection.
                    @Override
                    public void onReady() {
                        Timber.i("port disconnected");
                        resetPendingPrompts();
                        handleDisconnection();
                    }
                }
        );

        requestBuilder = new CardEaseXmlProcessor(properties);
        pendingOperations = new Vector<Bluepad50Operation>();
        errors = new HashSet<>();
        this.context = context;
    }

    /**
     * Constructor for reading reader information without a context. When the port opens it sets
     * processing, so ConfigUpdateCheck stops after recording versions instead of updating files.
     * Without a context, the idle alarm code in scheduleIdleTimers cannot be used.
     */
    Bluepad50(ChipDnaMobileProperties properties) throws PaymentDeviceException {
        super(properties.getPinpadName(), null);
        String portName = properties.getPinpadName();
        if (!DeviceIdentifier.isDbp(portName)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        connection = new BluetoothTransport(
                portName,
                new StatusListener() {
                    @Override
                    public void onStateChanged(boolean portOpen) {
                        if (portOpen){
                            isLocalAmountChecked();
                            // With processing set, ConfigUpdateCheck only records the kernel
                            // version and reports through notifyPinPadInfoResult, and a Close
                            // state also reports that result.
                            processing = true;
                            // No prompts file is parsed here; the table is built from an empty set
                            // of tables.
                            promptTable = new DisplayPromptTable(new Hashtable<String, Hashtable<String, String[]>>(), properties.getTerminalLanguage());
                            enqueueOperation(new Bluepad50Action(Bluepad50ActionType.CheckConfiguration));
                        } else {
                            // A failed open goes straight to handleDisconnection.
                            handleDisconnection();
                        }
                    }

                    @Override
                    public void onReady() {
                        resetPendingPrompts();
                        // In this mode a lost port is reported as a failed information read rather
                        // than a failed configuration.
                        notifyPinPadInfoResult(false, PaymentDeviceErrorCode.ConnectionFailed);
                    }
                }
        );

        requestBuilder = new CardEaseXmlProcessor(properties);
        pendingOperations = new Vector<Bluepad50Operation>();
        errors = new HashSet<>();
    }

    /**
     * Constructor that creates no transport. openConnection must be called to build one. The
     * prompt table is empty, with a null language, until startConfiguration loads the real one.
     */
    Bluepad50(String portName, Context context) throws PaymentDeviceException {
        super(portName, context);

        if (!DeviceIdentifier.isDbp(portName)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }
        DeviceDiagnostics.setDeviceName(portName);
        pendingOperations = new Vector<Bluepad50Operation>();
        errors = new HashSet<>();
        promptTable = new DisplayPromptTable(new Hashtable<String, Hashtable<String, String[]>>(), null);
    }

    /**
     * The common device capabilities plus whether the reader has a contactless interface.
     */
    class Bluepad50Capabilities extends PinPad.DeviceCapabilities {
        boolean contactlessSupported;
    }

    /**
     * Fills the static capability object once. contactlessSupported is computed from
     * deviceInformation at that moment. ConfigUpdateCheck is the first caller in the shown flow,
     * and it runs after GetInformation has set that table.
     */
    @Override
    protected Bluepad50Capabilities getDeviceCapabilities() {
        if (deviceCapabilities == null) {
            deviceCapabilities = new Bluepad50Capabilities();
            deviceCapabilities.capabilityB = true;
            deviceCapabilities.capabilityC = true;
            deviceCapabilities.capabilityD = true;
            deviceCapabilities.capabilityA= true;
            deviceCapabilities.capabilityG = true;
            deviceCapabilities.capabilityF = true;
            deviceCapabilities.capabilityJ = true;
            deviceCapabilities.accountVerificationSupported = true;
            deviceCapabilities.contactlessSupported = ChipDnaMessageHelper.isContactlessEnabled(deviceInformation);
        }

        return deviceCapabilities;
    }

    /**
     * Replaces the transport. Its open callback only starts the threads and reports the open
     * result; the configuration check itself is queued separately by startConfiguration or
     * readPinPadInfo.
     */
    @Override
    protected void openConnection() throws PaymentDeviceException {

        connection = new BluetoothTransport(
                address,
                new StatusListener() {
                    @Override
                    public void onStateChanged(boolean portOpen) {
                        Timber.i("port connected");
                        if (portOpen){
                            isLocalAmountChecked();
                            notifyConfigurationResult(true, (PaymentDeviceErrorCode) null);
                        } else {
                            notifyConfigurationResult(false, PaymentDeviceErrorCode.ConnectionFailed);
                        }
                    }

                    @Override
                    public void onReady() {
                        Timber.i("port disconnected");
                        resetPendingPrompts();
                        handleDisconnection();
                    }
                }
        );
    }

    /**
     * Sets processing before queueing the check, so the configuration pass ends at
     * ConfigUpdateCheckComplete and reports through notifyPinPadInfoResult instead of loading
     * files.
     */
    @Override
    protected void readPinPadInfo() {
        processing = true;
        enqueueOperation(new Bluepad50Action(Bluepad50ActionType.CheckConfiguration));
    }

    /**
     * Starts a full configuration pass on an open connection. It throws PinPadNotConnected
     * otherwise.
     */
    @Override
    protected void startConfiguration() throws ConfigurationException {
        if (!isConnected()) {
            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
        }

        // Clearing processing selects the update path in ConfigUpdateCheck. Stale file lists from
        // an earlier pass are emptied so they cannot be resent.
        processing = false;
        if (pendingSoftwareFiles != null) {
            pendingSoftwareFiles.clear();
        }

        if (pendingConfigFiles != null) {
            pendingConfigFiles.clear();
        }

        // The prompt table is reloaded so changes to the prompts file or terminal language apply
        // before the first display command of this pass.
        byte[] promptTableBytes = properties.getFileBytes("PinPadDisplayPrompts", FileCategory.Configuration, null);
        Hashtable<String, Hashtable<String, String[]>> allPromptTables = LanguageTableParser.parseLanguageTables(promptTableBytes);
        promptTable = new DisplayPromptTable(allPromptTables, properties.getTerminalLanguage());

        enqueueOperation(new Bluepad50Action(Bluepad50ActionType.CheckConfiguration));
    }

    /**
     * Gives each open connection a fresh queue and drops any operations left from before. It then
     * starts one reader thread and one writer thread, which run until the connection closes.
     */
    private void isLocalAmountChecked() {
        responseQueue = new ResponseQueue();
        pendingOperations.clear();
        new Thread(new MessageReader()).start();
        new Thread(new MessageWriter()).start();
    }

    /**
     * Consumer loop for pendingOperations. Unsolicited events are drained first, so card and
     * button events are applied before the next command. Each command is sent and its response
     * awaited before the next operation is taken, which keeps exactly one command outstanding.
     */
    private class MessageWriter implements Runnable {

        @Override
        public void run() {
            try {
                while (true) {
                    // True means a frame was taken. False means take returned with no frame, which
                    // happens when the connection is closed or work is pending.
                    boolean received = awaitUnsolicitedMessage();
                    // No frame and no work can only mean the connection dropped, so the writer
                    // stops.
                    if (!received && pendingOperations.size() <= 0) {
                        break;
                    }

                    // Ensure unsolicited messages are processed immediately
                    while (received) {
                        received = awaitUnsolicitedMessage();
                    }

                    // Loops back when the drain ended because of disconnection with nothing
                    // queued; the next pass then exits.
                    if (pendingOperations.size() <= 0) {
                        continue;
                    }

                    Object operation = pendingOperations.remove(0);
                    // Actions run inline on this thread. Callback actions block here until the
                    // application answers, and no reader frames are processed meanwhile.
                    if (!(operation instanceof Bluepad50Command)) {
                        if (operation instanceof Bluepad50Action) {
                            executeAction((Bluepad50Action) operation);
                        }
                        continue;
                    }

                    try {
                        // A write failure ends the writer thread without running the state check
                        // below the loop.
                        sendCommand((Bluepad50Command) operation);
                    } catch (PortCommsIOException ex) {
                        break;
                    }

                    if (!awaitResponse(((Bluepad50Command) operation).getType())) {
                        // Failed to get response - possible disconnection
                        break;
                    }
                }

                // The listed states are configuration steps and Idle. Leaving the loop in any
                // other state means a transaction was cut off by disconnection or a missing
                // response.
                if (state != Bluepad50State.Idle &&
                    state != Bluepad50State.Close &&
                    state != Bluepad50State.Restart &&
                    state != Bluepad50State.ConfigUpdateCheckComplete &&
                    state != Bluepad50State.SystemClockCheck &&
                    state != Bluepad50State.SystemClockUpdate &&
                    state != Bluepad50State.SystemClockUpdateComplete &&
                    state != Bluepad50State.GetFileVersions &&
                    state != Bluepad50State.VerifyFileVersions &&
                    state != Bluepad50State.ConfigUpdateCheck &&
                    state != Bluepad50State.ConfigUpdateVerification &&
                    state != Bluepad50State.ConfigurationFileUpdate &&
                    state != Bluepad50State.ConfigurationFileUpdateComplete &&
                    state != Bluepad50State.SoftwareFileUpdate &&
                    state != Bluepad50State.LanguageSelection &&
                    state != Bluepad50State.KeyStatusCheck &&
                    state != Bluepad50State.KeyStatusCheckComplete) {

                    if (!isConnected()) {
                        // Records the closed connection so Terminate reports it with the other
                        // errors.
                        errors.add(TransactionErrorCode.PinpadConnectionClosed);
                    }

                    // A transaction already approved or partially approved online is voided, so
                    // the host does not keep an approval the reader never finished. Anything else
                    // terminates.
                    if (authResponse == null || authResponse.getOnlineResult() != OnlineResult.Approved && authResponse.getOnlineResult() != OnlineResult.PartialApproval) {
                        setState(Bluepad50State.Terminate);
                    } else {
                        checkList.approved = false;
                        executeAction(new  Bluepad50Action(Bluepad50ActionType.OnlineVoid));
                    }
                }

                Timber.i("EXITING WRITER");
            } catch (Exception e) {
                Timber.wtf(e);
                throw e;
            }
        }
    }

    /**
     * Waits for the response to one command, processing unsolicited events that arrive first. It
     * returns true after a response is processed, or when a null take happens after a merchant
     * terminate. It returns false only when the connection closes. A null take without merchant
     * terminate loops and waits again.
     */
    private boolean awaitResponse(Bluepad50CommandType commandType) {
        Timber.d("waitForResponse");

        boolean interrupted = false;
        while (!interrupted && isConnected()) {
            QueuedMessage message = responseQueue.take();
            if (message != null) {
                ChipDnaMessageHelper.ignoreIntList(message.data, true);
                switch (message.type) {
                    case Response:
                        processResponse(commandType, message.data);
                        break;
                    case Unsolicited:
                        // During Abort, unsolicited frames are skipped so card or button events
                        // cannot start new state changes while the abort completes.
                        if (commandType == Bluepad50CommandType.Abort) {
                            Timber.i("Abort interrupted by unsolicited response");
                            continue;
                        }
                        processUnsolicitedMessage(message.data);
                        continue;
                    default:
                        continue;
                }
            } else {
                // Without a merchant terminate, a wake-up with no frame keeps waiting for the
                // response.
                if (!checkList.merchantTerminate) {
                    continue;
                }
            }

            interrupted = true;
        }

        return interrupted;
    }

    /**
     * Takes one frame or a null wake-up. Unsolicited frames are processed; a response frame taken
     * here has no pending command and is discarded, although the method still reports that a frame
     * arrived.
     */
    private boolean awaitUnsolicitedMessage() {
        Timber.d("waitForUnsolicitedMessage");
        QueuedMessage message = responseQueue.take();
        if (message != null) {
            ChipDnaMessageHelper.ignoreIntList(message.data, true);
            switch (message.type) {
                case Unsolicited:
                    processUnsolicitedMessage(message.data);
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * Turns the response to commandType into state changes. The error check uses the first two
     * bytes. Configuration commands generally report failure and move to Close, transaction
     * commands move to Terminate, and display errors are only logged.
     */
    private void processResponse(Bluepad50CommandType commandType, ArrayList<Integer> message) {
        Timber.i("Process Response Message");
        AbstractChipDnaMobileErrorCode errorCode = null;

        // A first byte of 0x9f marks an error reply; the second byte is mapped to the error code
        // used by the branches below.
        if (message.get(0) == 0x9f) {
            errorCode = ChipDnaMessageHelper.mapErrorCode(message.get(1));
        }

        switch (commandType) {
            case DisplayText:
                Timber.i("DisplayText");
                if (errorCode != null) {
                    Timber.i("Unexpected error in display text");
                }
                break;
            case GetInformation:
                Timber.i("GetInformation");
                if (errorCode != null) {
                    notifyConfigurationResult(false, errorCode);
                    setState(Bluepad50State.Close);
                } else {
                    // deviceInformation is replaced on every successful read, so later steps see
                    // the newest versions.
                    deviceInformation = ResponseDecoder.parseTable(message);
                    Timber.i("Bluepad50 Information: " + ChipDnaMessageHelper.describeVersions(deviceInformation));

                    // The same command is used for the first read and for the read after files are
                    // loaded. The current state picks whether to check for updates or verify them.
                    if (state == Bluepad50State.GetFileVersions) {
                        setState(Bluepad50State.ConfigUpdateCheck);
                    } else if (state == Bluepad50State.VerifyFileVersions) {
                        setState(Bluepad50State.ConfigUpdateVerification);
                    }
                }
                break;
            case CardStatus:
                Timber.i("CardStatus");
                if (errorCode != null) {
                    notifyConfigurationResult(false, errorCode);
                    setState(Bluepad50State.Close);
                } else {
                    processCardStatus(message);
                }
                break;
            case KeyboardStatus:
                if (errorCode != null) {
                    notifyConfigurationResult(false, errorCode);
                    setState(Bluepad50State.Close);
                } else {
                    Timber.i("KeyboardStatus");
                }
                break;
            case GetDateAndTime: {
                Timber.i("GetDateAndTime");
                if (errorCode != null) {
                    Timber.i("System clock not updated");
                    setState(Bluepad50State.SystemClockUpdateComplete);
                } else {
                    Date date = ResponseDecoder.parseDate(message);

                    // A reply that cannot be parsed as a date skips the clock update rather than
                    // failing configuration.
                    if (date == null) {
                        Timber.i("System clock not updated");
                        setState(Bluepad50State.SystemClockUpdateComplete);
                    } else {
                        // The local time is taken now, so the comparison in SystemClockUpdate
                        // measures the skew as of this reply.
                        clockSyncTimes = new Pair<Date, Date>(date, new Date());
                        setState(Bluepad50State.SystemClockUpdate);
                    }
                }
                break;
            }
            case SetDateAndTime:
                Timber.i("SetDateAndTime");
                if (errorCode != null) {
                    Timber.i("System clock not updated");
                }
                // Success or failure, configuration continues; a failed clock set is only logged.
                setState(Bluepad50State.SystemClockUpdateComplete);
                break;
            case StartEMVTransaction:
            case StartContactlessTransaction:
                Timber.i("StartEMVTransaction/StartContactlessTransaction");
                if (errorCode != null) {
                    // handleResponseError decides between fallback, fall-forward, retry and
                    // termination.
                    handleResponseError(commandType, errorCode);
                } else {
                    // Both start and continue replies carry the outcome byte at index 4, decoded
                    // by processContactlessResult.
                    processContactlessResult(message);
                }
                break;
            case ContinueEMVTransaction:
                Timber.i("ContinueEMVTransaction");
                if (errorCode != null) {
                    handleResponseError(commandType, errorCode);
                } else {
                    processContactlessResult(message);
                }
                break;
            case RetrieveNumber:
                Timber.i("RetrieveNumber");
                // A RetrieveNumber reply is used only while a gratuity is being requested; in any
                // other state it is ignored.
                if (state == Bluepad50State.RequestGratuity) {
                    if (errorCode != null) {
                        // Error strings are compared to tell a timeout or cancel, which proceed
                        // with a zero tip, apart from real errors, which end the transaction.
                        if (errorCode.getErrorString() == PaymentDeviceErrorCode.TimeOut.getErrorString() || errorCode.getErrorString() == PaymentDeviceErrorCode.ActionCancelled.getErrorString()) {
                            // Timed out or cancelled so no gratuity is supplied
                            amountMinor = 0;
                            setState(Bluepad50State.GratuityComplete);
                        } else {
                            amountMinor = 0;
                            errors.add(errorCode);
                            setState(Bluepad50State.Terminate);
                        }
                    } else {
                        // The number entered on the reader becomes amountMinor, which later amount
                        // formatting and requests add to amount.
                        amountMinor = ResponseDecoder.parseGratuityAmount(message);
                        setState(Bluepad50State.GratuityComplete);
                    }
                }
                break;
            case SetLanguage:
                Timber.i("SetLanguage");
                if (errorCode != null) {
                    notifyConfigurationResult(false, errorCode);
                    setState(Bluepad50State.Close);
                } else {
                    setState(Bluepad50State.KeyStatusCheck);
                }
                break;
            case StartFileLoad:
                Timber.i("StartFileLoad");
                // A load error during per-transaction template loading ends only the transaction;
                // during configuration it fails configuration. A successful StartFileLoad needs no
                // action because the write and end commands are already queued behind it.
                if (state == Bluepad50State.TransactionConfiguration) {
                    if (errorCode != null) {
                        pendingTransactionType = null;
                        errors.add(errorCode);
                        setState(Bluepad50State.Terminate);
                        break;
                    }
                } else {
                    if (errorCode != null) {
                        notifyConfigurationResult(false, errorCode);
                        setState(Bluepad50State.Close);
                        break;
                    }
                }
                break;
            case WriteFile:
                Timber.i("WriteFile");
                // Same split as for StartFileLoad. The pending template type is cleared so the
                // next transaction retries the load.
                if (state == Bluepad50State.TransactionConfiguration && errorCode != null) {
                    errors.add(errorCode);
                    setState(Bluepad50State.Terminate);
                    pendingTransactionType = null;
                    break;
                }

                if (errorCode != null) {
                    notifyConfigurationResult(false, errorCode);
                    setState(Bluepad50State.Close);
                    break;
                }
                break;
            case EndFileLoad:
                Timber.i("EndFileLoad");
                // Marks the end of one file. For a transaction template, success records the
                // loaded type and queues StartTransaction. Configuration loads count down instead.
                if (state == Bluepad50State.TransactionConfiguration) {
                    if (errorCode != null) {
                        errors.add(errorCode);
                        pendingTransactionType = null;
                        setState(Bluepad50State.Terminate);
                    } else {
                        // Stored only after the whole file is accepted, so a partial load never
                        // lets the next transaction of this type skip reloading.
                        pendingTransactionType = transactionType;
                        pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.StartTransaction));
                    }
                } else {
                    if (errorCode != null) {
                        notifyConfigurationResult(false, errorCode);
                        setState(Bluepad50State.Close);
                        break;
                    }
                }

                // Template loads are not counted in the configuration counters.
                if (state == Bluepad50State.TransactionConfiguration) {
                    break;
                }

                // Config files are counted before software files. For example, with 3 config files
                // queued, the first two replies lower the count to 1, and the third brings it to 0
                // and starts the version check.
                if (remainingConfigFiles > 0) {
                    --remainingConfigFiles;
                    if (remainingConfigFiles == 0) {
                        setState(Bluepad50State.VerifyFileVersions);
                    }
                } else if (remainingSoftwareFiles > 0) {
                    --remainingSoftwareFiles;
                    if (remainingSoftwareFiles == 0) {
                        setState(Bluepad50State.Restart);
                    }
                }
                break;
            case RestartDevice:
                Timber.i("RestartDevice");
                // The device is closed after a restart request in every case; only a failed
                // request is reported.
                if (errorCode != null) {
                    notifyConfigurationResult(false, errorCode);
                }
                setState(Bluepad50State.Close);
                break;
            case KeyStatus:
            Timber.i("KeyStatus");
            if (errorCode != null) {
                notifyConfigurationResult(false, errorCode);
                setState(Bluepad50State.Close);
                break;
            } else {
                Integer status = ResponseDecoder.parseKeyStatus(message);

                // Bit 0x04 must be set or configuration fails with KeysNotLoaded. Bit 0x08
                // additionally sets keyStatusOk. For example, status 0x0C passes and sets the
                // flag, while 0x08 fails.
                if ((status & 0x04)  != 0x04) {
                    notifyConfigurationResult(false, ConfigurationErrorCode.KeysNotLoaded);
                    setState(Bluepad50State.Close);
                    break;
                }

                if ((status & 0x08)  == 0x08) {
                    keyStatusOk = true;
                }
                setState(Bluepad50State.KeyStatusCheckComplete);
                break;
            }
            case Abort:
                Timber.i("Abort");

                // An abort after an approved or partially approved online result turns into a void
                // of that approval.
                if (checkList.terminated == true && checkList.onlineAuthorised == true && (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
                    setState(Bluepad50State.OnlineVoid);
                    return;
                } else if (state == Bluepad50State.ContactlessFallforward) {
                    if (checkList.terminated == true && previousIccTags != null) {
                        restoreContactlessState();
                    } else {
                        setState(Bluepad50State.Terminate);
                    }
                } else {
                    setState(Bluepad50State.Terminate);
                }
                Timber.i("default");
                break;
            default:
                Timber.i("default");
                break;
        }
    }

    /**
     * Chooses recovery for a failed EMV or contactless start or continue, using string identity of
     * the error codes. Unlisted errors are recorded and end the transaction, except a missing card
     * during ContinueEMVTransaction, which voids the online result.
     */
    private void handleResponseError(Bluepad50CommandType commandType, AbstractChipDnaMobileErrorCode errorCode) {
        if (errorCode.getErrorString() == PaymentDeviceErrorCode.EMVFallback.getErrorString() || errorCode.getErrorString() == TransactionErrorCode.InvalidApplicationError.getErrorString()) {
            // Fallback is gated by the card-data contactless property; without it the transaction
            // ends with MagstripeInterfaceNotEnabledEMVFallbackNotPossible.
            if (properties.isCardDataContactlessCapable()) {
                setState(Bluepad50State.EMVFallback);
            } else {
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(Bluepad50State.Terminate);
            }
        } else if (errorCode.getErrorString() == PaymentDeviceErrorCode.ContactlessTryAnotherInterface.getErrorString()) {
            // Fall-forward is allowed when either the ICC or the contactless card-data property is
            // set.
            if (properties.isCardDataIccCapable() || properties.isCardDataContactlessCapable()) {
                setState(Bluepad50State.ContactlessFallforward);
            } else {
                errors.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
                setState(Bluepad50State.Terminate);
            }
        } else if (errorCode.getErrorString() == PaymentDeviceErrorCode.ContactlessTryAgain.getErrorString()) {
            // Sleeps the writer thread for 3000 ms, so no other queued operation or frame is
            // handled during the pause.
            try {
                Thread.sleep(3000);
            } catch(InterruptedException e) {
                // no action
            }
            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
            // Requeues the same contactless start with the current amount, tip and fallback flag.
            pendingOperations.add(startContactlessTransactionCommand(amount, amountMinor, properties.getCurrency().getNumericCode(), properties.getCountryCode(), transactionType, checkList.fallback));
        } else if (errorCode.getErrorString() == PaymentDeviceErrorCode.ContactlessTryAnotherCard.getErrorString()) {
            try {
                Thread.sleep(3000);
            } catch(InterruptedException e) {
                // no action
            }
            // Resetting interfaceType lets the next tap report CardTapped and set the interface
            // again.
            interfaceType = InterfaceType.Unknown;
            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
            // The prompt is queued directly without changing state, so the next card event is
            // still routed by the current state.
            Bluepad50Command promptCommand = ChipDnaMessageHelper.getPromptCommand(promptTable, properties, contactlessCapable, true);
            pendingOperations.add(promptCommand);

        } else if (errorCode.getErrorString() == PaymentDeviceErrorCode.ContactlessCardInserted.getErrorString() || errorCode.getErrorString() == PaymentDeviceErrorCode.ContactlessCardSwipped.getErrorString()) {
            // Do Nothing
        } else{
            // The error is kept so it appears in the transaction result or in notifyErrors.
            errors.add(errorCode);
            if (errorCode.getErrorString() == TransactionErrorCode.NoSmartcardInSlotError.getErrorString()) {
                // During continue the online step has already run, so a removed card leads to a
                // void rather than a plain terminate.
                if (commandType == Bluepad50CommandType.ContinueEMVTransaction) {
                    checkList.approved = false;
                    executeAction(new Bluepad50Action(Bluepad50ActionType.OnlineVoid));
                } else {
                    setState(Bluepad50State.Terminate);
                }
            } else {
                setState(Bluepad50State.Terminate);
            }
        }
    }

    /**
     * Decodes a contactless or EMV outcome frame whose byte 4 selects the path: 0xe2 asks for
     * online authorisation, 0xe3 and 0xe4 are final outcomes resolved against any online result.
     * Scheme and card type checks run before any state change.
     */
    private void processContactlessResult(ArrayList<Integer> message) {
        int protocol = message.get(4);

        // A final outcome means the reader has finished, so a later terminate will not send an
        // abort.
        if ((protocol == 0xe3) || (protocol == 0xe4)) {
            checkList.transactionActive = false;
        }

        iccTags = ResponseDecoder.parseIccTags(message);
        for (ICCTag tag : iccTags) {
            // The value is hex text; decoding it to bytes and then to a string gives the masked
            // track kept in maskedTrack2.
            if (tag.getID().equalsIgnoreCase("0xC6")) {
                maskedTrack2 = new String(TlvCodec.hexToBytes(tag.getValue()));
            }
        }

        // An unsupported scheme ends the transaction as not approved before any further
        // processing.
        if (!CardDataUtils.isSchemeSupported(null, maskedTrack2, properties)) {
            errors.add(TransactionErrorCode.CardSchemeNotSupported);
            checkList.approved = false;
            setState(Bluepad50State.Terminate);
        } else {
            Hashtable<String, ArrayList<Integer>> table = new Hashtable<String, ArrayList<Integer>>();

            // Tags are parsed again into table so the c1 entry can be read by the branches and
            // updateFromIccTags.
            if ((protocol == 0xe2) || (protocol == 0xe3) || (protocol == 0xe4)) {
                iccTags = ResponseDecoder.parseIccTags(message, table);

                CardSchemeID schemeId = CardDataUtils.getCardScheme(iccTags, (String)null);
                // The card type check runs only for schemes outside the three excluded IDs; a
                // match ends the transaction with AtmCashOnlyCard.
                if (schemeId != CardSchemeID.MasterCard && schemeId != CardSchemeID.Maestro) {
                    if (schemeId != CardSchemeID.Amex) {
                        if (ChipDnaMessageHelper.isCardTypeMatch(iccTags, (String)null)) {
                            errors.add(TransactionErrorCode.AtmCashOnlyCard);
                            setState(Bluepad50State.Terminate);
                            return;
                        }
                    }
                }
            }

            switch (protocol)
            {
                case 0xe2:
                    // CardTapped is sent only on the first outcome of a transaction; later
                    // outcomes, such as after online authorisation, keep the stored interface.
                    if (interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = InterfaceType.ContactlessEMV;    //Store cardtype
                    }

                    // Updating from table first lets updateFromIccTags set signatureRequired
                    // before the confirmation or authorisation step.
                    processType = ProcessType.Online;
                    updateFromIccTags(table);
                    if (isAmountConfirmationRequired()) {
                        setState(Bluepad50State.AmountConfirmation);
                    } else {
                        setState(Bluepad50State.OnlineAuthorisation);
                    }
                    break;
                case 0xe3: {
                    Integer cvmOutcome;
                    if (interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = InterfaceType.ContactlessEMV;    //Store cardtype
                    }

                    // When online authorisation already ran, the earlier processType is kept.
                    if (checkList.onlineAuthorised == false) {
                        processType = ProcessType.OfflineApproval;
                    }

                    OnlineResult onlineResult = OnlineResult.Empty;
                    if (authResponse != null) {
                        onlineResult = authResponse.getOnlineResult();
                    }

                    // No online result means the outcome was reached offline; later steps read
                    // checkList.offline.
                    if(onlineResult == OnlineResult.Empty)
                        checkList.offline = true;

                    // The first byte of c1 is read before updateFromIccTags; bit 0b010000 sets
                    // verificationRequired below.
                    cvmOutcome = table.get("c1").get(0);

                    updateFromIccTags(table);

                    //Cvm carried out by terminal for international card - Online Pin now with Mastercard/Visa
                    if((cvmOutcome & 0b010000) == 0b010000) {
                        verificationRequired = true;
                    }

                    // Checked in order: an offline sale without offline-auth support, a decline, a
                    // partial approval, an offline account verification, amount confirmation,
                    // signature, ID check, offline notification, and otherwise online
                    // confirmation.
                    if((onlineResult == OnlineResult.Empty) && (properties.isOfflineAuthsSupported() == false) && transactionType == TransactionTypeEnum.SALE) {
                        checkList.approved = false;
                        setState(Bluepad50State.Complete);
                    } else if(onlineResult == OnlineResult.Declined) {
                        checkList.approved = false;
                        setState(Bluepad50State.Complete);
                    } else if(onlineResult == OnlineResult.PartialApproval) {
                        if (properties.isPartialApprovalsSupported() == false) {
                            // Partial approval is voided when unsupported, asks the application
                            // when auto-confirm is off, asks for a signature if one is still due,
                            // and otherwise confirms.
                            setState(Bluepad50State.OnlineVoid);
                        } else if (properties.isPartialApprovalsAutoconfirmSupported() == false && checkList.autoConfirm == false) {
                            setState(Bluepad50State.PartialApprovalConfirmation);
                        } else if(checkList.signatureRequired && !checkList.signatureVerified) {

                            setState(Bluepad50State.SignatureVerification);
                        } else {
                            checkList.approved = true;
                            setState(Bluepad50State.OnlineConfirmation);
                        }
                    } else if ((transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) && checkList.offline)
                    {
                        // An account verification approved offline is sent for online
                        // authorisation. An offline result of any other kind is declined.
                        if (processType == ProcessType.OfflineApproval)
                        {
                            // Contactless offline approved Account Verification - Force Autho
                            Timber.i("Forcing Online Authorisation for Account Verification");
                            setState(Bluepad50State.OnlineAuthorisation);
                        }
                        else
                        {
                            checkList.approved = false;
                            setState(Bluepad50State.Complete);
                        }
                    }
                    else if (isAmountConfirmationRequired()) {
                        setState(Bluepad50State.AmountConfirmation);
                    }
                    else if (checkList.signatureRequired && !checkList.signatureVerified)
                    {
                        setState(Bluepad50State.SignatureVerification);
                    }
                    else if(checkList.idVerificationRequired)
                    {
                        setState(Bluepad50State.IdVerification);
                    }
                    else if(checkList.offline)
                    {
                        setState(Bluepad50State.OfflineNotification);
                    } else {
                        checkList.approved = true;
                        setState(Bluepad50State.OnlineConfirmation);
                    }
                    break;
                }
                case 0xe4: {
                    if (interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = InterfaceType.ContactlessEMV;    //Store cardtype
                    }

                    if(checkList.onlineAuthorised == false) {
                        processType = ProcessType.OfflineDecline;
                    }

                    OnlineResult onlineResult = OnlineResult.Empty;
                    if (authResponse != null) {
                        onlineResult = authResponse.getOnlineResult();
                    }

                    if(onlineResult == OnlineResult.Empty)
                        checkList.offline = true;

                    updateFromIccTags(table);

                    // A refund declined offline for the two listed scheme IDs, with no online
                    // approval, goes to online authorisation, after amount confirmation when that
                    // is required.
                    if((transactionType == TransactionTypeEnum.REFUND) && (interfaceType.isContactless()) && (processType == ProcessType.OfflineDecline) && (CardDataUtils.getCardScheme(iccTags, (String)null) == CardSchemeID.MasterCard || CardDataUtils.getCardScheme(iccTags, (String)null) == CardSchemeID.Maestro) && (onlineResult == OnlineResult.Empty || onlineResult == OnlineResult.Declined)) {
                        if (isAmountConfirmationRequired()) {
                            setState(Bluepad50State.AmountConfirmation);
                        } else {
                            setState(Bluepad50State.OnlineAuthorisation);
                        }
                    } else if (interfaceType.isContactless() && CardDataUtils.shouldForceOnline(authResponse, iccTags) && (transactionType == TransactionTypeEnum.SALE))  // Contactless dual response
                    {
                        // Marked active again because the reader will be asked for another
                        // interface. The first result is kept in previousIccTags so a cancel or
                        // terminate can restore it.
                        checkList.transactionActive = true;
                        previousIccTags = iccTags;
                        iccTags = null;
                        setState(Bluepad50State.ContactlessFallforward);
                    }
                    else if((onlineResult == OnlineResult.Declined) )
                    {
                        // A declined online result is recorded as not approved.
                        checkList.approved = false;
                        setState(Bluepad50State.Complete);
                    }
                    else if((onlineResult == OnlineResult.VoiceReferralRequired) )
                    {
                        // Voice referral applies only to sales; other types are declined.
                        if (transactionType == TransactionTypeEnum.SALE) {
                            setState(Bluepad50State.VoiceReferral);
                        } else {
                            checkList.approved = false;
                            setState(Bluepad50State.Complete);
                        }
                    }
                    else if (transactionType == TransactionTypeEnum.REFUND)
                    {
                        // For refunds, the outcome is resolved by amount confirmation, signature,
                        // offline notification, or online confirmation, in that order.
                        if (isAmountConfirmationRequired()) {
                            setState(Bluepad50State.AmountConfirmation);
                        }
                        else if (checkList.signatureRequired && !checkList.signatureVerified)
                        {
                            setState(Bluepad50State.SignatureVerification);
                        }
                        else if(checkList.offline)
                        {
                            setState(Bluepad50State.OfflineNotification);
                        } else {
                            checkList.approved = true;
                            setState(Bluepad50State.OnlineConfirmation);
                        }
                    }
                    else if ((onlineResult == OnlineResult.Approved) ||  (onlineResult == OnlineResult.PartialApproval)) {
                        // An approved online result that reached this branch is voided.
                        setState(Bluepad50State.OnlineVoid);
                    } else {
                        setState(Bluepad50State.Complete);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds signature rules from the first byte of c1 before the shared tag processing. Bit
     * 0b000100 always requires a signature; bit 0b001000 requires one only when the properties ask
     * for it. For example, 0x0C sets it through the first bit.
     */
    @Override
    protected void updateFromIccTags(Hashtable<String, ArrayList<Integer>> table) {
        if (table.containsKey("c1")) {
            Integer cvmOutcome = table.get("c1").get(0);
            if (((cvmOutcome & 0b000100) == 0b000100) || ((cvmOutcome & 0b001000) == 0b001000 && properties.isSignatureCheckRequiredWhenNoCvm())) {
                checkList.signatureRequired = true;
            }
        }
        super.updateFromIccTags(table);
    }

    /**
     * Handles the card status reply queued at Start. A first c1 byte of 1 prompts removal and
     * counts it; 3 marks a card present and starts EMV. Other values and empty tables do nothing.
     */
    private void processCardStatus(ArrayList<Integer> message) {
        Hashtable<String, ArrayList<Integer>> table = ResponseDecoder.parseTable(message);
        if (table.size() == 0) {
            return;
        }

        ArrayList<Integer> card = table.get("c1");
        if (card != null) {
            int cardType = card.get(0);
            switch (cardType) {
                case 1:
                    checkList.cardInserted = true;
                    cardRemovalCount++;
                    pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_REMOVE_CARD"), promptTable.getCodeTableName("PLEASE_REMOVE_CARD")));
                    break;
                case 3:
                    checkList.cardInserted = true;
                    interfaceType = InterfaceType.ContactEMV;
                    setState(Bluepad50State.CardInserted);
                    break;
            }
        }
    }

    /**
     * Only events whose byte 4 is 0xe1 are handled. A c1 card event takes priority and stops
     * further checks; otherwise c7 is treated as a button press, and otherwise c8 is mapped to a
     * transaction update when a mapping exists.
     */
    void processUnsolicitedMessage(ArrayList<Integer> message) {
        Timber.i("processUnsolicitedMessage");

        int status = message.get(4);

        switch (status) {
            case 0xe1: {
                Hashtable<String, ArrayList<Integer>> table = ResponseDecoder.parseTable(message);
                if (table.size() == 0) {
                    return;
                }

                ArrayList<Integer> cardEvent = table.get("c1");
                if (cardEvent != null) {
                    routeUnsolicited(cardEvent, table);
                    break;
                }

                ArrayList<Integer> button = table.get("c7");

                if (button != null) {
                    handleButtonPress(button);
                } else {
                    ArrayList<Integer> terminalStatus = table.get("c8");
                    if (terminalStatus != null) {
                        TransactionUpdate update = ChipDnaMessageHelper.mapTerminalStatus(terminalStatus);
                        if (update != null) {
                            notifyTransactionUpdate(update);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Value 1 confirms the amount, opens gratuity entry, or switches to contactless from Start
     * when contactlessCapable is set. Value 2 declines a contactless amount confirmation, restores
     * an earlier contactless result, cancels the card prompt, or skips the gratuity. Other values
     * and other states are ignored.
     */
    private void handleButtonPress(ArrayList<Integer> data) {
        Integer button = data.get(0);
        if (button == 1) {
            if (state == Bluepad50State.AmountConfirmation) {
                setState(Bluepad50State.AmountConfirmed);
            } else if (state == Bluepad50State.StartGratuity) {
                setState(Bluepad50State.RequestGratuity);
            } else if (state == Bluepad50State.Start || state == Bluepad50State.ContactlessStart) {
                if (contactlessCapable) {
                    setState(Bluepad50State.ContactlessStart);
                }
            }
        } else if (button == 2) {
            if (state == Bluepad50State.AmountConfirmation) {
                // A contactless amount rejection is recorded as declined through Complete, because
                // card data already exists. A contact or swipe rejection terminates as a user
                // cancel unless the merchant has already terminated.
                if (interfaceType.isContactless()) {
                    checkList.approved = false;
                    setState(Bluepad50State.Complete);
                } else if (!errors.contains(TransactionErrorCode.MerchantTerminatedTransaction)) {
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    executeAction(new Bluepad50Action(Bluepad50ActionType.PinPadTerminate));
                }
            } else if ((state == Bluepad50State.ContactlessFallforward) && (previousIccTags != null)) {
                // Cancelling during fall-forward keeps the first contactless result and records it
                // as declined.
                errors.add(TransactionErrorCode.PinPadUserCancelled);
                checkList.terminated = true;
                restoreContactlessState();
            } else if (state == Bluepad50State.Start || state == Bluepad50State.EMVFallback || state == Bluepad50State.ContactlessStart || state == Bluepad50State.ContactlessFallforward) {
                if (!errors.contains(TransactionErrorCode.MerchantTerminatedTransaction)) {
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    executeAction(new Bluepad50Action(Bluepad50ActionType.PinPadTerminate));
                }
            } else if (state == Bluepad50State.StartGratuity || state == Bluepad50State.RequestGratuity) {
                // Skipping the gratuity keeps amountMinor at its current value and resumes at
                // Start.
                setState(Bluepad50State.GratuityComplete);
            }
        }
    }

    /**
     * Routes card events by state and bit pattern. For example, eventType 0x28 is a swipe, 0x04 a
     * removal, 0x03 an insert, and 0x01 alone asks for removal. Events outside the start,
     * contactless and fallback states are ignored.
     */
    private void routeUnsolicited(ArrayList<Integer> cardEvent, Hashtable<String, ArrayList<Integer>> table) {

        Integer eventType = cardEvent.get(0);

        switch(state) {
            case Start:
            case ContactlessStart:
            case ContactlessFallforward:
                if ((eventType & 0b00101000) == 0b00101000) {
                    processCardSwipe(table);
                } else if ((eventType & 0b00000100) == 0b00000100) {
                    // A removal counts only when an insert was recorded, so a stray removal event
                    // does not advance the prompt sequence.
                    if (checkList.cardInserted) {
                        cardRemoved();
                    }
                } else if ((eventType & 0b00000001) == 0b00000001) {
                    if ((eventType & 0b00000010) == 0b00000010) {
                        handleCardInserted();
                    } else {
                        promptCardRemoval();
                    }
                }
                break;
            case EMVFallback:
                if ((eventType & 0b00101000) == 0b00101000) {
                    processFallbackSwipe(table);
                } else if ((eventType & 0b00000100) == 0b00000100) {
                    // In fallback only the flag is cleared; a new prompt is not shown, so the
                    // swipe prompt stays on screen.
                    checkList.cardInserted = false;
                }
                break;
        }
    }

    /**
     * With ICC enabled, an inserted card starts EMV. Otherwise it asks for removal when swipes are
     * allowed, or ends with MagstripeInterfaceNotEnabledEMVFallbackNotPossible.
     */
    private void handleCardInserted() {
        checkList.cardInserted = true;
        if (properties.isCardDataIccCapable()) {
            interfaceType = InterfaceType.ContactEMV;
            setState(Bluepad50State.CardInserted);
        } else {
            if (properties.isCardDataContactlessCapable() && properties.isMagstripeCreditSupported()) {
                pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_REMOVE_CARD"), promptTable.getCodeTableName("PLEASE_REMOVE_CARD")));
            } else {
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(Bluepad50State.Terminate);
            }
        }
    }

    /**
     * Each prompt increases cardRemovalCount; the third removal after that moves the flow to swipe
     * fallback in cardRemoved.
     */
    private void promptCardRemoval() {
        checkList.cardInserted = true;
        cardRemovalCount++;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
        pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_REMOVE_CARD"), promptTable.getCodeTableName("PLEASE_REMOVE_CARD")));
    }

    /**
     * After 3 or more removal prompts only a swipe is requested. Before that, the prompt matches
     * the enabled interfaces; when neither card-data property is set, nothing is shown.
     */
    private void cardRemoved() {
        checkList.cardInserted = false;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);

        if (cardRemovalCount >= 3) {
            if (properties.isCardDataContactlessCapable()) {
                notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_SWIPE_CARD"), promptTable.getCodeTableName("PLEASE_SWIPE_CARD")));
            } else {
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(Bluepad50State.Terminate);
            }
        } else {
            if (properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_INSERT_OR_SWIPE_CARD"), promptTable.getCodeTableName("PLEASE_INSERT_OR_SWIPE_CARD")));
            } else if (properties.isCardDataIccCapable()) {
                pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_INSERT_CARD"), promptTable.getCodeTableName("PLEASE_INSERT_CARD")));
            } else if (properties.isCardDataContactlessCapable()) {
                pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_SWIPE_CARD"), promptTable.getCodeTableName("PLEASE_SWIPE_CARD")));
            }
        }
    }

    /**
     * Reads the swipe fields into hex or text strings and decides whether to accept them. Without
     * tid and track2 the event is ignored. Prefixes flagged by isUnsupportedCardPrefix skip the
     * insert prompt. With ICC enabled, a swipe before the third removal is refused with an insert
     * prompt, and from the third on it is taken as fallback.
     */
    private void processCardSwipe(Hashtable<String, ArrayList<Integer>> table) {
        ArrayList<Integer> mid = table.get("c2");
        ArrayList<Integer> tid = table.get("c3");
        ArrayList<Integer> track2 = table.get("c5");
        ArrayList<Integer> ksn = table.get("c4");

        String trimmedMid = null;
        String trimmedTid = null;
        String trimmedTrack2 = null;
        String trimmedKsn = null;

        if (mid != null) {
            trimmedMid = TlvCodec.toHexString(mid, mid.size()).toUpperCase(Locale.US);
        }

        if (tid != null) {
            trimmedTid = TlvCodec.toHexString(tid, tid.size()).toUpperCase(Locale.US);
        }

        if (track2 != null) {
            trimmedTrack2 = ChipDnaMessageHelper.bytesToString(track2).toUpperCase(Locale.US);
        }

        if (ksn != null) {
            trimmedKsn = TlvCodec.toHexString(ksn, ksn.size()).toUpperCase(Locale.US);
        }

        // A partial swipe leaves state unchanged, so the reader keeps waiting for card entry.
        if (trimmedTid == null || trimmedTrack2 == null) {
            return;
        }

        String pan = CardDataUtils.extractTrack2Field(trimmedTrack2);

        // These prefixes skip the chip-first rule and go straight to acceptSwipeData.
        if (ChipDnaMobileUtils.isUnsupportedCardPrefix(pan)) {
            if (!acceptSwipeData(trimmedMid, trimmedTid, trimmedTrack2, trimmedKsn)) {
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabled);
                setState(Bluepad50State.Terminate);
            }

            return;
        }

        if (properties.isCardDataIccCapable()) {
            // Below three removal prompts a chip card must be inserted; the swipe data is
            // discarded.
            if (cardRemovalCount < 3) {
                pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_INSERT_CARD"), promptTable.getCodeTableName("PLEASE_INSERT_CARD")));
            } else {
                // Set before acceptance so requests and later EMV starts carry the fallback flag.
                checkList.fallback = true;
                if (!acceptSwipeData(trimmedMid, trimmedTid, trimmedTrack2, trimmedKsn)) {
                    errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(Bluepad50State.Terminate);
                }
            }
        } else if (properties.isCardDataContactlessCapable() && properties.isMagstripeCreditSupported()) {
            if (!acceptSwipeData(trimmedMid, trimmedTid, trimmedTrack2, trimmedKsn)) {
                errors.add(TransactionErrorCode.EMVInterfaceNotEnabled);
                setState(Bluepad50State.Terminate);
            }
        }
    }

    /**
     * Stores the swipe and moves to CardSwiped, or ends with AtmCashOnlyCard on a type match. It
     * returns false only when the card-data contactless property is off, in which case nothing is
     * stored and the caller picks the error.
     */
    private boolean acceptSwipeData(String mid, String tid, String track2, String ksn) {
        if (properties.isCardDataContactlessCapable()) {
            if (mid != null) {
                // A null mid leaves any earlier merchantId in place.
                merchantId = mid;
            }

            terminalId = tid;
            this.track2 = track2;
            if (ChipDnaMessageHelper.isCardTypeMatch((ArrayList) null, track2)) {
                errors.add(TransactionErrorCode.AtmCashOnlyCard);
                setState(Bluepad50State.Terminate);
            } else {
                dukptKsn2 = ksn;
                setState(Bluepad50State.CardSwiped);
            }

            return true;
        }

        return false;
    }

    /**
     * A swipe during EMV fallback is accepted without scheme or chip checks. Tags are dropped, the
     * interface becomes ContactMag, and online authorisation starts directly. A swipe missing tid
     * or track2 is ignored.
     */
    private void processFallbackSwipe(Hashtable<String, ArrayList<Integer>> table) {
        ArrayList<Integer> mid = table.get("c2");
        ArrayList<Integer> tid = table.get("c3");
        ArrayList<Integer> track2 = table.get("c5");
        ArrayList<Integer> ksn = table.get("c4");

        String trimmedMid = null;
        String trimmedTid = null;
        String trimmedTrack2 = null;
        String trimmedKsn = null;

        if (mid != null) {
            trimmedMid = TlvCodec.toHexString(mid, mid.size()).toUpperCase(Locale.US);
        }

        if (tid != null) {
            trimmedTid = TlvCodec.toHexString(tid, tid.size()).toUpperCase(Locale.US);
        }

        if (track2 != null) {
            trimmedTrack2 = ChipDnaMessageHelper.bytesToString(track2).toUpperCase(Locale.US);
        }

        if (ksn != null) {
            trimmedKsn = TlvCodec.toHexString(ksn, ksn.size()).toUpperCase(Locale.US);
        }

        if (trimmedTid == null || trimmedTrack2 == null) {
            return;
        }

        iccTags = null;
        interfaceType = InterfaceType.ContactMag;
        merchantId = trimmedMid;
        terminalId = trimmedTid;
        this.track2 = trimmedTrack2;
        dukptKsn2 = trimmedKsn;
        setState(Bluepad50State.OnlineAuthorisation);
    }

    /**
     * Records the state and runs its entry step. Most steps queue commands or actions for the
     * writer thread. Some immediately call setState again, and those nested calls finish before
     * the outer switch breaks. The previous state is passed to scheduleIdleTimers only.
     */
    private void setState(Bluepad50State state) {
        Bluepad50State lastState = this.state;
        this.state = state;
        switch (this.state) {
            case Idle:
                Timber.i("Set state: Idle");
                // The previous state decides whether the merchant text is shown now or after a
                // delay.
                scheduleIdleTimers(lastState);
                break;
            case Close:
                Timber.i("Set state: Close Connection");
                // Queued work is dropped before closing so nothing is sent to a closing port.
                pendingOperations.clear();
                closeConnection();
                if (processing) {
                    notifyPinPadInfoResult(true, (PaymentDeviceErrorCode) null);
                }
                break;
            case Restart:
                Timber.i("Set state: Restart");
                notifyRebooting(true);
                // notifyRebooting is sent first, then the restart command is queued; its reply
                // leads to Close.
                pendingOperations.add(restartDeviceCommand());
                break;
            case ConfigUpdateCheckComplete:
                Timber.i("Set state: ConfigUpdateCheckComplete");
                if (processing) {
                    notifyPinPadInfoResult(true, (PaymentDeviceErrorCode) null);
                }
                break;
            case SystemClockCheck:
                Timber.i("Set state: System Clock Check");
                // The prompt is queued before the date request so the reader shows it while the
                // clock is checked.
                pendingOperations.add(displayTextCommand(promptTable.getLines("CHECKING_CONFIGURATION"), promptTable.getCodeTableName("CHECKING_CONFIGURATION")));
                pendingOperations.add(getDateAndTimeCommand());
                break;
            case SystemClockUpdate:
                Timber.i("Set state: System Clock Update");
                if (clockSyncTimes == null || clockSyncTimes.first == null || clockSyncTimes.second == null) {
                    setState(Bluepad50State.SystemClockUpdateComplete);
                } else {
                    // The clock is reset only when it is more than 60000 ms off. For example, a
                    // reader 90000 ms behind is reset, while one 30000 ms behind is left alone and
                    // the pass moves to GetFileVersions.
                    if (Math.abs(clockSyncTimes.first.getTime() - clockSyncTimes.second.getTime()) > 60000) {
                        Timber.i("Set System Clock");
                        // The new time is taken when the command is queued, not when the reply to
                        // the earlier read arrived.
                        pendingOperations.add(setDateAndTimeCommand(new Date()));
                    } else {
                        setState(Bluepad50State.SystemClockUpdateComplete);
                    }
                }
                break;
            case SystemClockUpdateComplete:
                Timber.i("Set state:  System Clock Update Complete");
                clockSyncTimes = null;
                // Clearing the pair before moving on keeps a later pass from reusing old times.
                setState(Bluepad50State.GetFileVersions);
                break;
            case GetFileVersions:
                Timber.i("Set state: Get File Versions");
                pendingOperations.add(getInformationCommand());
                break;
            case VerifyFileVersions:
                Timber.i("Set state: Verify File Versions");
                pendingOperations.add(getInformationCommand());
                break;
            case ConfigUpdateCheck:
                Timber.i("Set state: Configuration Check");

                // The verbose flag is set from contactless support and then read back below to
                // choose between the two model strings.
                ChipDnaMobileLocalProperties.INSTANCE.setVerbose(getDeviceCapabilities().contactlessSupported);
                String kernelVersion = null;
                // A missing c2 entry leaves kernelVersion null, which skips saving it in
                // information mode.
                if (deviceInformation.containsKey("c2")) {
                    kernelVersion = ChipDnaMessageHelper.versionToString(deviceInformation.get("c2"));
                }

                DeviceDiagnostics.setManufacturer("Datecs");

                if (ChipDnaMobileLocalProperties.INSTANCE.isVerbose()) {
                    DeviceDiagnostics.setModel("BluePad-50 Ctls");
                } else {
                    DeviceDiagnostics.setModel("BluePad-50");
                }

                DeviceDiagnostics.setSerialNumber(ChipDnaMessageHelper.bytesToDecimal(deviceInformation.get("c9")));
                DeviceDiagnostics.setSoftwareVersion(ChipDnaMessageHelper.bytesToString(deviceInformation.get("c8")));
                DeviceDiagnostics.setKernelVersion(kernelVersion);

                // Information mode stops here after saving the kernel version. A save failure is
                // ignored so the result is still reported.
                if (processing) {
                    if (kernelVersion != null) {
                        properties.setKernelVersionOnPinpad(kernelVersion);
                        try {
                            properties.saveAllSettings(false);
                        } catch (ChipDnaMobileException ex) {
                            // Keep configuring. Failed to save kernel version for future checks.
                        }
                    }

                    setState(Bluepad50State.ConfigUpdateCheckComplete);
                    break;
                }

                // Requires both reader contactless support and the manual card data property.
                contactlessCapable = getDeviceCapabilities().contactlessSupported && properties.isCardDataManualCapable();

                if (deviceInformation.containsKey("ce")) {
                    // A first ce byte of 1 means a live-mode reader; it must match
                    // properties.isLiveMode, or configuration fails with
                    // IncompatibleOSWithAppMode.
                    boolean livePinPad = deviceInformation.get("ce").get(0) == 1;
                    if (livePinPad != properties.isLiveMode()) {
                        notifyConfigurationResult(false, ConfigurationErrorCode.IncompatibleOSWithAppMode);
                        setState(Bluepad50State.Close);
                        break;
                    }

                    // Software updates come before config files; config is checked only on the
                    // pass where no software differs.
                    pendingSoftwareFiles = ChipDnaMessageHelper.getChangedSoftwareFiles(deviceInformation, properties);
                    if (pendingSoftwareFiles != null && pendingSoftwareFiles.size() > 0) {
                        setState(Bluepad50State.SoftwareFileUpdate);
                        break;
                    }

                    // With no changed config files, file loading is skipped and the pass continues
                    // to language selection.
                    pendingConfigFiles = ChipDnaMessageHelper.getChangedConfigFiles(deviceInformation, properties);
                    if (pendingConfigFiles == null || pendingConfigFiles.isEmpty()) {
                        setState(Bluepad50State.ConfigurationFileUpdateComplete);
                        break;
                    }

                    setState(Bluepad50State.ConfigurationFileUpdate);
                    break;
                }

                // Reached only when deviceInformation has no ce entry.
                notifyConfigurationResult(false, ConfigurationErrorCode.FailedLoadingIncompatiblePinPadSoftware);
                setState(Bluepad50State.Close);
                break;
            case ConfigUpdateVerification:
                Timber.i("Set state: ConfigUpdateVerification");
                // After loading, the versions are compared again; any file still reported as
                // changed fails configuration with CheckNotComplete.
                pendingConfigFiles = ChipDnaMessageHelper.getChangedConfigFiles(deviceInformation, properties);
                if (pendingConfigFiles != null && pendingConfigFiles.size() > 0) {
                    Timber.w("Config update failure");
                    setState(Bluepad50State.Close);
                    notifyConfigurationResult(false, ConfigurationErrorCode.CheckNotComplete);
                } else {
                    setState(Bluepad50State.ConfigurationFileUpdateComplete);
                }
                break;
            case ConfigurationFileUpdate:
                Timber.i("Set state: Configuration File Update");
                notifyConfigurationUpdate();
                // The order in the queue is the prompt, every file load, then the completion
                // prompt, so the completion text appears only after the last file. The version
                // read added by the final EndFileLoad reply comes after it.
                pendingOperations.add(displayTextCommand(promptTable.getLines("UPDATING"), promptTable.getCodeTableName("UPDATING")));
                sendConfigFiles();
                pendingOperations.add(displayTextCommand(promptTable.getLines("UPDATE_COMPLETE"), promptTable.getCodeTableName("UPDATE_COMPLETE")));
                break;
            case ConfigurationFileUpdateComplete:
                Timber.i("Set state: Configuration File Update Complete");
                setState(Bluepad50State.LanguageSelection);
                break;
            case SoftwareFileUpdate:
                Timber.i("Set state: Software File Update");
                notifyFirmwareUpdate();
                pendingOperations.add(displayTextCommand(promptTable.getLines("UPDATING"), promptTable.getCodeTableName("UPDATING")));
                // Only one software file is sent; its EndFileLoad reply leads to Restart.
                sendSoftwareFile();
                break;
            case LanguageSelection:
                Timber.i("Set state: Language Selection");
                pendingOperations.add(setLanguageCommand(properties.getTerminalLanguage()));
                break;
            case KeyStatusCheck:
                Timber.i("Set state: Key Status Check");
                pendingOperations.add(displayTextCommand(promptTable.getLines("CHECKING_SECURITY_CONFIGURATION"), promptTable.getCodeTableName("CHECKING_SECURITY_CONFIGURATION")));
                pendingOperations.add(keyStatusCommand());
                break;
            case KeyStatusCheckComplete:
                Timber.i("Set state: Key Status Check Complete");
                setState(Bluepad50State.Idle);
                // Idle is entered before success is reported, so the idle text and alarms are set
                // up before listeners react.
                notifyConfigurationResult(true, (AbstractChipDnaMobileErrorCode)null);
                break;
            case Start:
                Timber.i("Set state: Start");
                notifyTransactionUpdate(TransactionUpdate.StartingTransaction);
                // Status commands go first so their replies and any card already present are
                // handled before a prompt is shown.
                pendingOperations.add(keyboardStatusCommand());
                pendingOperations.add(cardStatusCommand());

                // With on-device tipping for sales, the amount is confirmed first. gratuityStarted
                // makes the second pass through Start prompt for the card instead.
                if (isGratuityRequired() && !checkList.gratuityStarted) {
                    setState(Bluepad50State.AmountConfirmation);
                } else {
                    promptCardEntry();
                }
                break;
            case ContactlessStart:
                Timber.i("Set state: Contactless Start");
                // Uses the current amount and tip, and the fallback flag, so a retried contactless
                // start matches the first.
                pendingOperations.add(startContactlessTransactionCommand(amount, amountMinor, properties.getCurrency().getNumericCode(), properties.getCountryCode(), transactionType, checkList.fallback));
                break;
            case ContactlessFallforward:
                Timber.i("ICC or Swipe Requested By Contactless");
                // The earlier interface is saved for restoreContactlessState; Unknown lets the new
                // card event set it.
                lastInterface = interfaceType;
                interfaceType = InterfaceType.Unknown;

                // A null prompt means neither contact nor swipe is enabled, so fall-forward is
                // impossible.
                Bluepad50Command promptCommand = ChipDnaMessageHelper.getPromptCommand(promptTable, properties, false, false);
                if (promptCommand != null) {
                    pendingOperations.add(promptCommand);
                    notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                } else {
                    errors.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                    setState(Bluepad50State.Terminate);
                }
                break;
            case EMVFallback:
                Timber.i("Set state: EMV Fallback");
                notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                pendingOperations.add(displayTextCommand(promptTable.getLines("PLEASE_REMOVE_AND_SWIPE_CARD"), promptTable.getCodeTableName("PLEASE_REMOVE_AND_SWIPE_CARD")));
                // The flag is set after queueing the prompt; it marks the later swipe and request
                // as fallback.
                checkList.fallback = true;
                break;
            case CardSwiped:
                Timber.i("Set state: Card Swiped");
                notifyTransactionUpdate(TransactionUpdate.CardSwiped);
                interfaceType = InterfaceType.ContactMag;

                // The PAN taken from track2 is checked against the supported schemes before any
                // amount step.
                if (!CardDataUtils.isSchemeSupported(null, CardDataUtils.extractPan(this.track2), properties)) {
                    errors.add(TransactionErrorCode.CardSchemeNotSupported);
                    checkList.approved = false;
                    setState(Bluepad50State.Terminate);
                } else {
                    if (isAmountConfirmationRequired()) {
                        setState(Bluepad50State.AmountConfirmation);
                    } else {
                        setState(Bluepad50State.OnlineAuthorisation);
                    }
                }
                break;
            case CardInserted:
                Timber.i("Set state: Card Inserted");
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);

                // Amount confirmation, when required, comes before the EMV start; its confirm
                // button later leads to StartEMV.
                if (isAmountConfirmationRequired()) {
                    setState(Bluepad50State.AmountConfirmation);
                } else {
                    setState(Bluepad50State.StartEMV);
                }
                break;
            case AmountConfirmation:
                Timber.i("Set state: Amount Confirmation");
                // Shows the currency symbol followed by amount plus tip, formatted with the
                // currency exponent.
                String amountText = String.format("%s%s",properties.getCurrency().getCharCode(), CardDataUtils.addAndFormatAmount(amount, properties.getCurrency().getExponent(), amountMinor));

                HashMap<String, String> paramMap = new HashMap<>();
                paramMap.put("amount", amountText);

                pendingOperations.add(displayTextCommand(promptTable.getFormattedLines("PLEASE_CONFIRM_AMOUNT2", paramMap), promptTable.getCodeTableName("PLEASE_CONFIRM_AMOUNT2")));
                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);
                break;
            case AmountConfirmed:
                Timber.i("Set state: Amount Confirmed");
                checkList.amountConfirmed = true;
                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);
                // Confirmation during tipping leads to gratuity entry. Otherwise the next step
                // depends on the interface already known: EMV start, contactless outcome handling,
                // or online authorisation.
                if (isGratuityRequired() && !checkList.gratuityStarted) {
                    setState(Bluepad50State.StartGratuity);
                } else {
                    pendingOperations.add(displayTextCommand(promptTable.getLines("PROCESSING_TRANSACTION"), promptTable.getCodeTableName("PROCESSING_TRANSACTION")));
                    if (interfaceType == InterfaceType.ContactEMV) {
                        setState(Bluepad50State.StartEMV);
                    } else if (interfaceType.isContactless()) {
                        // Contactless card data is already held, so only the steps left after the
                        // outcome are run.
                        if (checkList.signatureRequired && !checkList.signatureVerified) {
                            setState(Bluepad50State.SignatureVerification);
                        } else if (checkList.offline) {
                            setState(Bluepad50State.OfflineNotification);
                        } else {
                            setState(Bluepad50State.OnlineAuthorisation);
                        }
                    } else {
                        setState(Bluepad50State.OnlineAuthorisation);
                    }
                }
                break;
            case StartEMV:
                Timber.i("Set state: Start EMV");
                // Sends amount, tip and fallback flag; the reply comes back as
                // ContinueEMVTransaction or an outcome decoded by processContactlessResult.
                pendingOperations.add(startEmvTransactionCommand(amount, amountMinor, transactionType, properties.getCurrency().getNumericCode(), properties.getCountryCode(), checkList.fallback));
                break;
            case OnlineAuthorisation:
                Timber.i("Set state: Online Authorisation");
                pendingOperations.add(displayTextCommand(promptTable.getLines("PROCESSING_TRANSACTION"), promptTable.getCodeTableName("PROCESSING_TRANSACTION")));
                // The prompt is queued first; the action then runs on the writer thread and may
                // block in signature capture.
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.OnlineAuthorisation));
                break;
            case OnlineAuthorisationComplete:
                Timber.i("Set state: Online Authorisation Complete");
                // Marks that an online result exists before checkDomesticCard and
                // handleOnlineResult read it.
                checkList.onlineAuthorised = true;
                checkDomesticCard();
                handleOnlineResult();
                break;
            case OnlineConfirmation:
                Timber.i("Set state: Online Confirmation");
                // Clearing reservedFlagG here, and in sendActionOperation, makes later merchant
                // terminate requests be refused by the startFirmwareUpdate check.
                checkList.reservedFlagG = false;
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.OnlineConfirmation));
                break;
            case OnlineVoid:
                Timber.i("Set state: Online Void");
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.OnlineVoid));
                break;
            case OfflineNotification:
                Timber.i("Set state: Offline Notification");
                checkList.approved = true;
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.OfflineNotification));
                break;
            case Complete:
                Timber.i("Set state: Complete");
                // Any queued prompts or commands are dropped so the result display comes next.
                pendingOperations.clear();

                String remainingOfflineAmount = null;
                if (interfaceType.isContactless()) {
                    // For contactless cards, the offline spending amount from the tags, when
                    // present, is formatted with the currency exponent for the result screen.
                    String offSpendStr = CardDataUtils.getOfflineSpendingAmount(iccTags);
                    if (offSpendStr != null) {
                        remainingOfflineAmount = CardDataUtils.addAndFormatAmount(offSpendStr, properties.getCurrency().getExponent(), 0);
                    }
                }

                // A terminated transaction shows the terminated prompt instead of the approval or
                // decline screen.
                if (checkList.terminated == false)
                {
                    pendingOperations.add(ChipDnaMessageHelper.getApprovalOperation(checkList.approved, checkList.cardInserted, promptTable, authResponse, remainingOfflineAmount, properties.getCurrency()));
                }
                else
                {
                    pendingOperations.add(displayTextCommand(promptTable.getLines("TRANSACTION_TERMINATED"), promptTable.getCodeTableName("TRANSACTION_TERMINATED")));
                }

                // The result is based on checkList.approved; a partial approval response refines
                // an approved result.
                if (checkList.approved) {

                    if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        transactionResult = TransactionResultEnum.PartialApproval;
                    } else {
                        transactionResult = TransactionResultEnum.Approved;
                    }
                } else {
                    transactionResult = TransactionResultEnum.Declined;
                }

                // The card BIN, masked data and tags go into the saved details and the receipt;
                // contact EMV and contactless flags come from interfaceType.
                TransactionDetails transactionDetails = ChipDnaMessageHelper.buildTransactionDetails(authResponse, properties.getReceiptHeader(), amount, amountMinor, amountType, properties.getCurrency(), transactionDate, transactionResult, transactionState, transactionType,
                        transactionApproved, interfaceType == InterfaceType.ContactEMV, properties, iccTags, getCardBin(), getAuthCardReference(), track2, interfaceType.isContactless(), verificationRequired, checkList.signatureVerified, getCardHash(), getCardToken(), interfaceType, getAuthCode());
                transactionDetails.setAcquirerReference(authResponse != null ? authResponse.getAcquirerReference() : null);

                // A failure to save is logged and the transaction is still reported.
                try {
                    properties.setLastTransactionDetails(transactionDetails);
                    if (interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) {
                        properties.setLastTransactionIccTags(transactionDetails.getIccTags());
                    }
                    properties.saveSettings();
                } catch (ChipDnaMobileException ex) {
                    Timber.w(ex, "Failed to save last transaction details to database.");
                }

                ReceiptBuilder receiptBuilder = ReceiptBuilder.create(transactionDetails);
                TransactionResponse transactionResponse = new TransactionResponse(
                        transactionResult,
                        transactionState,
                        getAuthCode(),
                        transactionType,
                        properties.getReceiptHeader(),
                        getCardBin(),
                        getAuthCardReference(),
                        CardDataUtils.addToAmount(amount, amountMinor),
                        ChipDnaMessageHelper.getResponseData(authResponse),
                        CardDataUtils.formatResponseDate(authResponse, transactionDate),
                        CardDataUtils.formatResponseTime((RequestResponse) authResponse),
                        receiptBuilder,
                        getCardHash(),
                        getCardToken(),
                        properties.getCurrency(),
                        null);

                transactionResponse.setCardSchemeIdName(getCardSchemeIdName());
                transactionResponse.setStan(authResponse != null ? authResponse.getExtendedProperties() : null);

                transactionResponse.setAccountType(reference);

                if (authResponse != null && authResponse.getCardHolderName() != null) {
                    transactionResponse.setReceiptLines(authResponse.getCardHolderName().getFirstName(), authResponse.getCardHolderName().getLastName());
                }

                // Idle is set before registering, so the idle timers start from Complete and delay
                // the merchant text by 30 s instead of covering the result screen.
                setState(Bluepad50State.Idle);
                registerTransaction(transactionResponse, transactionDetails, errors);
                break;
            case Terminate:
                Timber.i("Set state: Terminate");
                // Pending work is dropped and replaced by the terminated prompt.
                pendingOperations.clear();
                pendingOperations.add(displayTextCommand(promptTable.getLines("TRANSACTION_TERMINATED"), promptTable.getCodeTableName("TRANSACTION_TERMINATED")));

                // When the current attempt has no tags but an earlier contactless read does, that
                // earlier read is restored and completed as declined.
                if ((iccTags == null || iccTags.size() == 0) && previousIccTags != null && previousIccTags.size() > 0) {
                    restoreContactlessState();
                    return;
                }

                // Any captured card data, whether ICC tags or full swipe data, ends in Complete as
                // a decline so a record is produced. Otherwise the flow returns to Idle and only
                // the errors are reported.
                if ((iccTags != null && iccTags.size() > 0) || (terminalId != null && track2 != null && dukptKsn2 != null)) {
                    checkList.approved = false;
                    setState(Bluepad50State.Complete);
                } else {
                    setState(Bluepad50State.Idle);
                    notifyErrors(errors);
                }
                break;
            case SignatureVerification:
                Timber.i("Set state: Signature Verification");
                // Before online authorisation, a signature is captured if capture is supported and
                // none exists yet; otherwise the application is asked to verify the signature.
                if (!checkList.onlineAuthorised && properties.isSignatureCaptureSupported() && signature == null) {
                    setState(Bluepad50State.SignatureCapture);
                } else {
                    pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.SignatureVerificationCallback));
                }
                break;
            case SignatureVerificationComplete:
                Timber.i("Set state: Signature Verification Complete");
                // The cached details built for the verification prompt are cleared once
                // verification ends.
                properties.setCachedTransactionDetails((TransactionDetails) null);

                checkList.signatureVerified = true;
                completeSignatureVerification();
                break;
            case StartGratuity:
                Timber.i("Set state:  Start Gratuity");
                notifyTransactionUpdate(TransactionUpdate.GratuityStarted);

                // Set on entry, so Start and AmountConfirmed do not open gratuity entry a second
                // time.
                checkList.gratuityStarted = true;
                pendingOperations.add(displayTextCommand(promptTable.getLines("ENTER_GRATUITY"), promptTable.getCodeTableName("ENTER_GRATUITY")));
                break;
            case RequestGratuity:
                Timber.i("Set state: Request Gratuity");
                pendingOperations.add(retrieveNumberCommand(properties.getCurrency().getExponent(), properties.getCurrency().getCharCode()));
                break;
            case GratuityComplete:
                Timber.i("Set state: Gratuity Complete");
                notifyTransactionUpdate(TransactionUpdate.GratuityCompleted);
                // A limit of -1 means no maximum. For example, amount 1000 and a tip of 250
                // against a limit of 1200 gives 1250, which ends with AmountTooLarge.
                if (properties.getMaximumAmountInMinorUnits() != -1 && Long.parseLong(amount) + amountMinor > properties.getMaximumAmountInMinorUnits()) {
                    errors.add(TransactionErrorCode.AmountTooLarge);
                    setState(Bluepad50State.Terminate);
                } else {
                    setState(Bluepad50State.Start);
                }
                break;
            case VoiceReferral:
                Timber.i("Set state: Voice Referral");
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.VoiceReferralCallback));
                break;
            case VoiceReferralComplete:
                Timber.i("Set state: Voice Referral Complete");

                // An approved referral still needs a pending signature first; without approval,
                // the referral outcome is sent as not approved.
                if (checkList.voiceReferralApproved) {
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(Bluepad50State.SignatureVerification);
                        break;
                    }
                    checkList.approved = true;
                }
                setState(Bluepad50State.VoiceReferralNotification);
                break;
            case VoiceReferralNotification:
                Timber.i("Set state: Voice Referral Notification");
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.VoiceReferralNotification));
                break;
            case IdVerification:
                Timber.i("Set state: Id Verification");
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.IdVerificationCallback));
                break;
            case IdVerificationComplete:
                Timber.i("Set state: Id Verification Complete");
                // A failed ID check voids the online result.
                if (checkList.idVerified) {
                    checkList.approved = true;
                    setState(Bluepad50State.OnlineConfirmation);
                } else {
                    setState(Bluepad50State.OnlineVoid);
                }
                break;
            case PartialApprovalConfirmation:
                Timber.i("Set state: Partial Approval Confirmation");
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.PartialApprovalCallback));
                break;
            case PartialApprovalConfirmationComplete:
                Timber.i("Set state: Partial Approval Confirmation Complete");
                // An accepted partial approval needs any pending signature before it is confirmed;
                // a rejected one is voided.
                if (checkList.partialApprovalAccepted) {
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(Bluepad50State.SignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(Bluepad50State.OnlineConfirmation);
                    }
                } else {
                    setState(Bluepad50State.OnlineVoid);
                }
                break;
            case TransactionConfiguration:
                Timber.i("Transaction configuration");
                // Queues the template for the current type. A missing template ends the
                // transaction with UnableToStartPinpadTransaction.
                if (!sendCachedTemplate(transactionType)) {
                    errors.add(TransactionErrorCode.UnableToStartPinpadTransaction);
                    setState(Bluepad50State.Terminate);
                }
                break;
            case SignatureCapture:
                Timber.i("Signature capture");
                pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.SignatureCaptureCallback));
                break;
            case SignatureCaptureComplete:
                Timber.i("Signature capture complete");
                // Without a captured signature the transaction ends. With one, the flow continues
                // to authorisation or verification, depending on whether an offline or online
                // result already exists.
                if (signature == null) {
                    setState(Bluepad50State.Terminate);
                } else if (checkList.offline || checkList.onlineAuthorised) {
                    // An account verification approved offline still goes online after capture,
                    // matching the forcing in processContactlessResult.
                    if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && processType == ProcessType.OfflineApproval) {
                        pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.OnlineAuthorisation));
                    } else {
                        setState(Bluepad50State.SignatureVerification);
                    }
                } else {
                    pendingOperations.add(new Bluepad50Action(Bluepad50ActionType.OnlineAuthorisation));
                }
                break;
            default:
                Timber.i("Set state: default");
                break;
        }
    }

    /**
     * Queues a prompt matching the enabled interfaces, with contactless included when
     * contactlessCapable, and tells listeners card entry has been prompted.
     */
    private void promptCardEntry() {
        pendingOperations.add(ChipDnaMessageHelper.getPromptCommand(promptTable, properties, contactlessCapable, false));
        notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
    }

    /**
     * Picks the next step after signature verification from transactionApproved and the online
     * result. Approved offline leads to an offline notification, a referral to its notification, a
     * domestic-card flag to the ID check, and otherwise confirmation. Not approved ends the
     * transaction, sends the referral notification, or voids.
     */
    private void completeSignatureVerification() {
        OnlineResult onlineResult = OnlineResult.Empty;
        if (authResponse != null) {
            onlineResult = authResponse.getOnlineResult();
        }

        if (transactionApproved) {
            if (onlineResult == OnlineResult.Empty) {
                setState(Bluepad50State.OfflineNotification);
            } else if (onlineResult == OnlineResult.VoiceReferralRequired) {
                checkList.approved = true;
                setState(Bluepad50State.VoiceReferralNotification);
            }
            else if(checkList.idVerificationRequired)
            {
                setState(Bluepad50State.IdVerification);
            }
            else
            {
                checkList.approved = true;
                setState(Bluepad50State.OnlineConfirmation);
            }
        }
        else
        {
            if (onlineResult == OnlineResult.Empty)
            {
                setState(Bluepad50State.Complete);
            }
            else if (onlineResult == OnlineResult.VoiceReferralRequired) {
                setState(Bluepad50State.VoiceReferralNotification);
            }
            else
            {
                setState(Bluepad50State.OnlineVoid);
            }
        }
    }

    /**
     * Queues a start, write and end command for every changed file and sets the count first, so
     * EndFileLoad replies can tell when the last file is done. For example, two categories with 1
     * and 2 files give a count of 3.
     */
    private void sendConfigFiles() {
        remainingConfigFiles = 0;
        for(FileCategory category : pendingConfigFiles.keySet()) {
            remainingConfigFiles += pendingConfigFiles.get(category).size();
        }

        for(FileCategory category : pendingConfigFiles.keySet()) {
            for (String fileId : pendingConfigFiles.get(category)) {
                byte fileBytes = ChipDnaMessageHelper.parseByteParam(fileId);

                pendingOperations.add(startFileLoadCommand(fileBytes));
                byte[] fileByteArray;
                // This file is sent as stored, without block decoding.
                if (fileId.equals("c7,e4")) {
                    fileByteArray = properties.getFileBytes(fileId, FileCategory.Configuration, null);
                } else if (fileId.equals("d3,e7")) {
                    // The contactless file is decoded per transaction type and cached in
                    // transactionConfigs; only the SALE entry is loaded during configuration.
                    transactionConfigs = loadContactlessConfig();
                    fileByteArray = transactionConfigs.get(TransactionTypeEnum.SALE);
                } else {
                    byte[] fileBytesData = properties.getFileBytes(fileId, category, null);
                    // The file byte formatted as two upper-case hex digits tells decodeFileBlock
                    // which block to extract; a byte of 0xe5, for example, gives "E5".
                    String hexFileIdStr = String.format("%02X", fileBytes);
                    fileByteArray = ConfigDecoder.decodeFileBlock(new String(fileBytesData), hexFileIdStr);
                }

                sendChunks(fileByteArray);
                pendingOperations.add(endFileLoadCommand());
            }
        }

        // Cleared after queueing so a later pass starts from a fresh comparison.
        pendingConfigFiles.clear();
    }


    /**
     * Sends only the first changed software file. The remaining entries are discarded with the
     * list, and the count of 1 makes its EndFileLoad reply trigger Restart.
     */
    private void sendSoftwareFile() {
        remainingSoftwareFiles = 1;
        String fileId = pendingSoftwareFiles.get(0);
        byte fileIdBytes = ChipDnaMessageHelper.parseByteParam(fileId);

        pendingOperations.add(startFileLoadCommand(fileIdBytes));

        byte[] fileData = properties.getFileBytes(fileId, FileCategory.Software, null);
        sendChunks(fileData);
        pendingOperations.add(endFileLoadCommand());
        pendingSoftwareFiles.clear();
    }

    /**
     * Splits data into writes of at most 2000 bytes, each tagged with its offset. For example,
     * 4500 bytes become writes of 2000 at 0, 2000 at 2000 and 500 at 4000. Data shorter than 2000
     * bytes is sent as one write at offset 0.
     */
    private void sendChunks(byte[] data) {
        if (data.length < 2000) {
            pendingOperations.add(writeFileCommand(data, 0));
        } else {
            byte[] chunk;

            int numChunks = (int)Math.ceil(data.length / 2000.0);
            int offset = 0, dataLen = 2000;

            while (numChunks != 0) {
                chunk = new byte[dataLen];
                System.arraycopy(data, offset, chunk, 0, dataLen);
                pendingOperations.add(writeFileCommand(chunk, offset));
                --numChunks;
                offset = offset + 2000;

                // When the next full chunk would run past the end, the last chunk is shortened to
                // the bytes left.
                int nextOffset = offset + dataLen;
                if (nextOffset > data.length - 1) {
                    dataLen = data.length - offset;
                }
            }
        }
    }

    /**
     * Routes an online result. A contactless referral for the Amex scheme ID is declined. EMV and
     * contactless go to the offline-decline refund path, to the offline account verification
     * result, or back to the reader as ContinueEMVTransaction. Any other interface goes to
     * handleOnlineOutcome.
     */
    private void handleOnlineResult() {
        if (authResponse != null) {
            // Host errors are merged into errors so they appear in the final result.
            errors.addAll(authResponse.getErrorCodes());
        }

        CardSchemeID schemeId = CardDataUtils.getCardScheme(iccTags, (String)null);

        OnlineResult onlineResult = OnlineResult.Empty;
        if (authResponse != null) {
            onlineResult = authResponse.getOnlineResult();
        }

        if((schemeId == CardSchemeID.Amex) && (interfaceType.isContactless()) && (onlineResult == OnlineResult.VoiceReferralRequired)) {
            //Unable to continue - Amex Voice referral not supported for contactless
            checkList.approved = false;
            setState(Bluepad50State.Complete);
        } else if ((interfaceType == InterfaceType.ContactEMV) || interfaceType.isContactless()) {
            // A missing response, or an empty result for an account verification, adds
            // AccountVerificationOfflineNotAllowed, but the routing below still runs.
            if(authResponse == null || (authResponse.getOnlineResult() == OnlineResult.Empty && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION))
                errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);

            if((interfaceType.isContactless()) && (processType == ProcessType.OfflineDecline) && (transactionType == TransactionTypeEnum.REFUND) && (CardDataUtils.getCardScheme(iccTags, (String)null) == CardSchemeID.Maestro || CardDataUtils.getCardScheme(iccTags, (String)null) == CardSchemeID.MasterCard)) {
                handleOfflineDecline();
            } else {
                // An account verification approved offline and then approved online is completed
                // here without continuing on the reader, after a signature step if one is
                // required.
                if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && processType == ProcessType.OfflineApproval) {
                    if (authResponse.getOnlineResult() == OnlineResult.Approved) {
                        checkList.offline = false;                   //An offline account verification - force create offline approval confirmation message
                        if (checkList.signatureRequired) {
                            setState(Bluepad50State.SignatureVerification);
                            return;
                        }
                        checkList.approved = true;
                    }
                    setState(Bluepad50State.Complete);
                } else {
                    // Other chip and contactless flows send the host result back to the reader,
                    // whose reply is decoded by processContactlessResult.
                    pendingOperations.add(continueEmvTransactionCommand(state, authResponse));
                }
            }
        } else {
            handleOnlineOutcome();
        }
    }

    /**
     * Resolves a contactless refund that the card declined offline. No host result is declined; a
     * host approval is confirmed, after a signature if needed, or voided when the merchant
     * terminated; any other host result is declined.
     */
    private void handleOfflineDecline() {
        if (authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) {
            checkList.approved = false;
            setState(Bluepad50State.Complete);
        } else if (authResponse.getOnlineResult() == OnlineResult.Approved) {
            if (checkList.merchantTerminate) {// Merchant terminate pressed
                setState(Bluepad50State.OnlineVoid);
            } else {
                if (checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(Bluepad50State.SignatureVerification);
                } else {
                    checkList.approved = true;
                    setState(Bluepad50State.OnlineConfirmation);
                }
            }
        } else {
            checkList.approved = false;
            setState(Bluepad50State.Complete);
        }
    }

    /**
     * Decides the outcome for magstripe and other non-chip flows from the host result. An empty
     * result is declined and marked UnCommitted. Otherwise partial approval, decline, referral and
     * signature rules pick between Complete, referral, signature verification, void and
     * confirmation, with refunds declining a referral.
     */
    private void handleOnlineOutcome() {
        if (authResponse.getOnlineResult() == OnlineResult.Empty) {
            if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
                errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            }
            checkList.approved = false;
            transactionState = TransactionStateEnum.UnCommitted;
            setState(Bluepad50State.Complete);
            return;
        }

        // Magstripe signature rules are applied before the result is read, so signatureRequired is
        // current in the branches below.
        checkMagStripeSignature();

        if (authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
            if (properties.isPartialApprovalsSupported() == false) {
                setState(Bluepad50State.OnlineVoid);
                return;
            } else if (properties.isPartialApprovalsAutoconfirmSupported() == false && checkList.autoConfirm == false) {
                setState(Bluepad50State.PartialApprovalConfirmation);
                return;
            } else if(checkList.signatureRequired && !checkList.signatureVerified) {
                setState(Bluepad50State.SignatureVerification);
                return;
            } else {
                checkList.approved = true;
                setState(Bluepad50State.OnlineConfirmation);
            }
        }

        if (authResponse.getOnlineResult() == OnlineResult.Declined) {
            setState(Bluepad50State.Complete);
        } else {
            if (transactionType == TransactionTypeEnum.REFUND) {
                if (authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
                    checkList.approved = false;
                    setState(Bluepad50State.Complete);
                } else if(checkList.signatureRequired && !checkList.signatureVerified) {

                    setState(Bluepad50State.SignatureVerification);
                } else {
                    checkList.approved = true;
                    setState(Bluepad50State.OnlineConfirmation);
                }
            } else {

                if (authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
                    setState(Bluepad50State.VoiceReferral);
                } else if(checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(Bluepad50State.SignatureVerification);
                } else {
                    checkList.approved = true;
                    setState(Bluepad50State.OnlineConfirmation);
                }
            }
        }
    }

    /**
     * Runs on entering Idle. After Complete or Terminate it replaces the message alarm with a new
     * one 30000 ms ahead; after any other state it shows the merchant text at once. In every case
     * the close alarm is replaced by one 300000 ms ahead, so five minutes of Idle closes the
     * connection.
     */
    private void scheduleIdleTimers(Bluepad50State lastState) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        // Any older alarm and its receiver are removed first so only one pending message alarm and
        // registration exist.
        if (lastState == Bluepad50State.Complete || lastState == Bluepad50State.Terminate) {
            if (isMessageAlarmSet()) {
                alarmManager.cancel(messageIntent);
                try {
                    context.unregisterReceiver(idleReceiver);
                } catch (IllegalArgumentException ex) {
                    // already unregistered
                }
            }
            messageIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.tellalix.chipdnamobile.gui.idleMessage"), 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, messageIntent);
            context.registerReceiver(idleReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleMessage"));
        } else {

            // Coming from configuration, the merchant text is queued right away.
            String[] lines = ChipDnaMessageHelper.wrapLines(properties.getMerchantNameAddress());

            enqueueOperation(displayTextCommand(lines, promptTable.getLines("Code_table")[0]));
        }

        // The close alarm is always rescheduled, so each return to Idle restarts the five-minute
        // count.
        if (isCloseAlarmSet()) {
            alarmManager.cancel(closeIntent);
            try {
                context.unregisterReceiver(closeReceiver);
            } catch (IllegalArgumentException ex) {
                // already unregistered
            }
        }
        closeIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.tellalix.chipdnamobile.gui.idleClose"), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000, closeIntent);
        context.registerReceiver(closeReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleClose"));
    }

    /**
     * Serialises the command and writes the bytes on the transport; the caller waits for the reply
     * in awaitResponse. Write failures are thrown to the writer loop, which then stops.
     */
    void sendCommand(Bluepad50Command command) throws PortCommsIOException {
        Timber.d("sendCommand");

        final byte[] rawBytes = command.toBytes();
        ChipDnaMessageHelper.ignoreByteArray(rawBytes, false);

        connection.write(rawBytes);
    }

    /**
     * Runs an action on the writer thread. Some actions change state, some send completion data to
     * the host, and the callback actions block until the application answers.
     */
    private void executeAction(Bluepad50Action action) {
        switch (action.getActionType()) {
            case CloseConnection:
                Timber.i("Action: CloseConnection");
                closeConnection();
                break;
            case CheckConfiguration:
                Timber.i("Action: CheckConfiguration");
                setState(Bluepad50State.SystemClockCheck);
                break;
            case StartTransaction:
                Timber.i("Action: StartTransaction");
                setState(Bluepad50State.Start);
                break;
            case ContactlessConfiguration:
                // A template is loaded only when contactless is possible and the type differs from
                // the last type loaded; otherwise the transaction starts at once.
                if ((transactionType != pendingTransactionType) && contactlessCapable) {
                    setState(Bluepad50State.TransactionConfiguration);
                } else {
                    executeAction(new Bluepad50Action(Bluepad50ActionType.StartTransaction));
                }
                break;
            case OnlineAuthorisation:
                Timber.i("Action: OnlineAuthorisation");
                // Magstripe signature rules are applied before deciding whether a signature must
                // be captured before authorisation.
                if (interfaceType == InterfaceType.ContactMag) {
                    checkMagStripeSignature();
                }

                // When capture is supported and needed, authorisation waits for
                // SignatureCaptureComplete, which queues this action again.
                if (checkList.signatureRequired && properties.isSignatureCaptureSupported() && signature == null) {
                    setState(Bluepad50State.SignatureCapture);
                } else {
                    completeAuthorisation();
                    setState(Bluepad50State.OnlineAuthorisationComplete);
                }
                break;
            case OnlineConfirmation:
                Timber.i("Action: OnlineConfirmation");
                sendActionOperation(Bluepad50ActionType.OnlineConfirmation);
                break;
            case OnlineVoid:
                Timber.i("Action: OnlineVoid");
                sendActionOperation(Bluepad50ActionType.OnlineVoid);
                break;
            case OfflineNotification:
                Timber.i("Action: OfflineNotification");
                sendActionOperation(Bluepad50ActionType.OfflineNotification);
                break;
            case VoiceReferralNotification:
                Timber.i("Action: VoiceReferralNotification");
                sendActionOperation(Bluepad50ActionType.VoiceReferralNotification);
                break;
            case MerchantTerminate:
                Timber.i("Action: MerchantTerminate");
                // Runs only while reservedFlagG is set and the transaction has not already been
                // cancelled or terminated. An active reader transaction is aborted; otherwise the
                // terminate is only recorded, for later steps to check.
                if (checkList.reservedFlagG && !errors.contains(TransactionErrorCode.PinPadUserCancelled) && !checkList.terminated) {
                    if (checkList.transactionActive) {
                        pendingOperations.clear();
                        pendingOperations.add(abortCommand());
                    }
                    errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                    checkList.terminated = true;
                }
                break;
            case PinPadTerminate:
                Timber.i("Action: PinPadTerminate");
                if (!errors.contains(TransactionErrorCode.MerchantTerminatedTransaction) && !checkList.terminated) {

                    // An active reader transaction is aborted and terminated. Otherwise only the
                    // flag is set, and the caller's pending state decides the result.
                    if (checkList.transactionActive) {
                        pendingOperations.clear();
                        pendingOperations.add(abortCommand());
                        setState(Bluepad50State.Terminate);
                    }
                    checkList.terminated = true;
                }
                break;
            case SignatureVerificationCallback:
                Timber.i("Action: SignatureVerificationCallback");
                runSignatureVerification();
                break;
            case VoiceReferralCallback:
                Timber.i("Action: VoiceReferralCallback");
                runVoiceReferral();
                break;
            case IdVerificationCallback:
                Timber.i("Action: IdVerificationCallback");
                runIdVerification();
                break;
            case PartialApprovalCallback:
                Timber.i("Action: PartialApprovalCallback");
                runPartialApproval();
                break;
            case SignatureCaptureCallback:
                Timber.i("Action: SignatureCaptureCallback");
                runSignatureCapture();
                break;
            default:
                Timber.i("Action: default");
                break;
        }
    }

    /**
     * Clears the swipe key serial number, the removal count, the verification flag and the
     * encrypted tag after the shared reset, and starts a new extended property list.
     */
    @Override
    protected void resetTransactionState() {
        super.resetTransactionState();
        dukptKsn2 = null;
        cardRemovalCount = 0;
        verificationRequired = false;
        encryptedCardTag = null;
        extendedProperties = new ArrayList<ExtendedProperty>();
    }

    private void completeAuthorisation() {
        requestOnlineAuthorisation();
    }

    /**
     * Gratuity is asked for on the reader for sales when on-device tipping is on.
     */
    private boolean isGratuityRequired() {
        return ChipDnaMobileLocalProperties.INSTANCE.isOnDeviceTipping() && transactionType == TransactionTypeEnum.SALE;
    }

    /**
     * Splits the tags into request tags and extended properties and keeps the latter in the field
     * for later voids. Magstripe requests get the swipe key serial number, and a captured
     * signature is attached as PNG base64. The amount sent is amount plus tip, with the tip also
     * sent on its own.
     */
    @Override
    protected ChipDnaMobileTransactionRequest createRequestPayload() {

        Pair<List<ICCTag>, List<ExtendedProperty>> tagPair = splitTags(iccTags);

        extendedProperties = tagPair.second;
        if (interfaceType == InterfaceType.ContactMag) {
            extendedProperties.add(new ExtendedProperty("dukptproduct", "DT01"));
            extendedProperties.add(new ExtendedProperty("dukptksn", dukptKsn2));
        }

        if (signature != null) {
            extendedProperties.add(new ExtendedProperty("signature-image", signature.toBase64()));
            extendedProperties.add(new ExtendedProperty("signature-image-media-type", "image/png"));
        }

        String sAmount2 = CardDataUtils.addToAmount(amount, amountMinor);
        String sAmountMinor = CardDataUtils.longToString(amountMinor);

        return new ChipDnaMobileTransactionRequest(transactionType,
                sAmount2,
                amountType,
                sAmountMinor,
                reference,
                merchantId,
                terminalId,
                track2,
                null,
                interfaceType,
                tagPair.first,
                extendedProperties,
                merchantDefinedFields,
                checkList.fallback,
                null,
                checkList.autoConfirm,
                billingInformation,
                purchaseLevel2Data);
    }

    /**
     * Built once and shared through the static field; each later call returns the same map.
     */
    @Override
    protected HashMap<String, String> getEmvTagMap() {
        if (tagNameMap == null) {
            tagNameMap = new HashMap<String, String>();
            tagNameMap.put("0xc2", "onlinepin-block");
            tagNameMap.put("0xc3", "onlinepin-dukptksn");
            tagNameMap.put("0xc4", "ENCRYPTEDCARDDETAILS");
            tagNameMap.put("0xc5", "dukptksn");
            tagNameMap.put("0xc6", "masked-pan");
        }

        return tagNameMap;
    }

    /**
     * Returns a new empty map on each call.
     */
    @Override
    protected HashMap<String, Boolean> getIgnoredTagMap() {
        return new HashMap<String, Boolean>();
    }

    /**
     * Reports the key status flag from configuration, set when the key status response has bit
     * 0x08.
     */
    @Override
    protected boolean hasOnlinePin() {
        return keyStatusOk;
    }

    /**
     * Sends the completion for confirmation, void, offline or referral and then completes. When
     * the merchant has terminated, an offline notification is not sent; it only marks the
     * transaction not approved, and no state change follows.
     */
    private void sendActionOperation(Bluepad50ActionType actionType) {
        checkList.reservedFlagG = false;
        if (checkList.merchantTerminate && actionType == Bluepad50ActionType.OfflineNotification) {
            checkList.approved = false;
        } else {
            completeTransaction(buildCompletionDetails(actionType));
            setState(Bluepad50State.Complete);
        }
    }

    /**
     * Builds host completion data from the current tags, signature, swipe key and host reference,
     * and sets a type matching the action. Offline or check-code flows also compute
     * fallbackAuthCode from the UTC time, the amount plus tip and the card BIN.
     */
    private CompletionDetails buildCompletionDetails(Bluepad50ActionType actionType) {
        CompletionDetails completionDetails = new CompletionDetails();

        Pair<List<ICCTag>, List<ExtendedProperty>> tagPair = splitTags(iccTags);
        // These locals hide the fields of the same names, so changes here do not alter the
        // transaction's tags or request properties.
        List<ICCTag> iccTags = tagPair.first;
        List<ExtendedProperty> extendedProperties = tagPair.second;

        if (signature != null) {
            extendedProperties.add(new ExtendedProperty("signature-image", signature.toBase64()));
            extendedProperties.add(new ExtendedProperty("signature-image-media-type", "image/png"));
        }

        // Swipe key properties are added for magstripe completions other than referral
        // notifications, and only when a non-empty key exists.
        if (actionType != Bluepad50ActionType.VoiceReferralNotification && interfaceType == InterfaceType.ContactMag && dukptKsn2 != null && dukptKsn2.length() > 0) {
            extendedProperties.add(new ExtendedProperty("dukptproduct", "DT01"));
            extendedProperties.add(new ExtendedProperty("dukptksn", dukptKsn2));
        }

        if (authResponse != null) {
            completionDetails.setReference(authResponse.getCardEaseReference());
        }

        if (checkList.offline || checkList.checkCodeRequired) {

            String sAmount2 = CardDataUtils.addToAmount(amount, amountMinor);
            String checkDate = DateUtils2.formatUtc(new Date());
            fallbackAuthCode = DateUtils2.buildCheckCode(checkDate, sAmount2, getCardBin());
        }

        switch (actionType) {
            case OnlineConfirmation:
                completionDetails.setCompletionType(CompletionDetailsType.Conf);
                break;
            case OnlineVoid:
                // When the encrypted tag is missing from the list, it is added back and the
                // request's extended properties field is used instead of the local list.
                if (encryptedCardTag != null) {
                    if(containsEncryptedCardTag(iccTags) == false) {
                        iccTags.add(encryptedCardTag);
                        extendedProperties = this.extendedProperties;
                    }
                }
                completionDetails.setCompletionType(CompletionDetailsType.Void);
                break;
            case OfflineNotification:
                completionDetails.setCompletionType(CompletionDetailsType.Offline);
                if (checkList.forceAccepted) {
                    extendedProperties.add(new ExtendedProperty("force-accept", "true"));
                }
                break;
            case VoiceReferralNotification:
                completionDetails.setCompletionType(CompletionDetailsType.VoiceReferral);
                break;
        }

        // The terminalId value is passed as the card mask.
        completionDetails.setCardMask(terminalId);
        completionDetails.setTags(iccTags);
        if (extendedProperties.size() > 0) {
            completionDetails.setExtendedProperties(extendedProperties);
        }

        return completionDetails;
    }

    /**
     * Compares tag IDs without regard to case; a null list or a null stored tag gives false.
     */
    private boolean containsEncryptedCardTag(List<ICCTag> iccTags) {
        if (iccTags == null || encryptedCardTag == null) {
            return false;
        }

        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase(encryptedCardTag.getID())) {
                return true;
            }
        }

        return false;
    }

    /**
     * For contact EMV sales, a host tag 0x8a with value 3038 marks the transaction for ID
     * verification. Other cases, or a response with no tags, leave the flag unchanged.
     * authResponse must be non-null when this runs.
     */
    private void checkDomesticCard() {
        if (interfaceType == InterfaceType.ContactEMV && transactionType == TransactionTypeEnum.SALE) {
            List<ICCTag> iccTags = authResponse.getICCTags();
            if (iccTags == null) {
                return;
            }

            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0x8a")) {
                    if (tag.getValue().equals("3038")) {
                        checkList.idVerificationRequired = true;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Appends the operation and wakes a writer blocked in take, which returns null when work is
     * queued and then picks up the operation. responseQueue must already exist.
     */
    private void enqueueOperation(Bluepad50Operation operation) {
        pendingOperations.add(operation);
        responseQueue.interruptWait();
    }

    /**
     * Closes the port, cancels alarms and wakes blocked threads, then runs handleDisconnection.
     */
    @Override
    void closeConnection() {
        Timber.i("close");
        connection.close();
        resetPendingPrompts();
        handleDisconnection();
    }

    /**
     * Closes the port and clears prompts and alarms without running handleDisconnection.
     */
    @Override
    void cancelOperation() {
        connection.close();
        resetPendingPrompts();
    }

    /**
     * Wakes any thread blocked in take so it rechecks the connection and queue, cancels the idle
     * message and close alarms, and unregisters their receivers, ignoring receivers that were not
     * registered.
     */
    @Override
    protected void resetPendingPrompts() {
        if (responseQueue != null) {
            responseQueue.interruptWait();
        }

        if (alarmManager != null && isMessageAlarmSet()) {
            alarmManager.cancel(messageIntent);
            try {
                context.unregisterReceiver(idleReceiver);
            } catch (IllegalArgumentException ex) {
                // already unregistered
            }
        }

        if (alarmManager != null && isCloseAlarmSet()) {
            alarmManager.cancel(closeIntent);
            try {
                context.unregisterReceiver(closeReceiver);
            } catch (IllegalArgumentException ex) {
                // already unregistered
            }
        }

        super.resetPendingPrompts();
    }

    /**
     * True only when a transport exists and reports itself open; the worker loops stop when this
     * turns false.
     */
    @Override
    boolean isConnected() {
        return (connection != null && connection.isOpen());
    }

    @Override
    void applyProperties(ChipDnaMobileProperties properties) throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    @Override
    void sendPinPadCommand(String command, int timeout) throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    @Override
    void restartPinPad() throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    /**
     * Requests a merchant terminate. It is refused when Idle, and in any other state unless
     * reservedFlagG is set with no terminate yet, or the flow is waiting in one of the five
     * callback states. It sets merchantTerminate first so the blocked callback paths and the void
     * logic see it, and then queues the terminate.
     */
    @Override
    void startFirmwareUpdate() throws PaymentDeviceException {
        if (state == Bluepad50State.Idle ||
                ((!checkList.reservedFlagG || checkList.merchantTerminate) &&
                        state != Bluepad50State.SignatureVerification &&
                        state != Bluepad50State.VoiceReferral &&
                        state != Bluepad50State.IdVerification &&
                        state != Bluepad50State.PartialApprovalConfirmation &&
                        state != Bluepad50State.SignatureCapture)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }

        checkList.merchantTerminate = true;
        resetPendingPrompts();
        enqueueOperation(new Bluepad50Action(Bluepad50ActionType.MerchantTerminate));
    }

    /**
     * Starts a transaction only from Idle; otherwise the error is reported and the request is
     * dropped. Properties and the request builder are replaced, the amount is stored, and
     * ContactlessConfiguration is queued to decide whether a template must be loaded first.
     */
    @Override
    protected void startTransactionRequest(String amount, ChipDnaMobileAmountTypeEnum amountType, String reference, TransactionTypeEnum transactionType, ChipDnaMobileProperties properties) throws ConfigurationException {
        if (state != Bluepad50State.Idle) {
            notifyError(TransactionErrorCode.UnableToStartPinpadTransaction);
            return;
        }
        this.properties = properties;
        this.requestBuilder = new CardEaseXmlProcessor(properties);

        // Create an amount if account verification
        if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            // An account verification ignores the caller's amount and uses the value from
            // powerOfTen for the currency exponent, cast to long.
            int exponent = this.properties.getCurrency().getExponent();
            this.amount = String.valueOf((long) CardDataUtils.powerOfTen(exponent));
        } else {
            this.amount = amount;
        }

        this.amountType = amountType;
        this.reference = reference;
        this.transactionType = transactionType;

        enqueueOperation(new Bluepad50Action(Bluepad50ActionType.ContactlessConfiguration));
    }

    /**
     * Queues the prompt for the enabled card-data interfaces, using the _CNTL variant when
     * withClear is true. It returns false and queues nothing when neither interface is enabled.
     */
    boolean showCardPrompt(boolean withClear) {
        String promptId;
        if (withClear) {
            if (properties.isCardDataIccCapable() &&
                    properties.isCardDataContactlessCapable()) {
                promptId = "PLEASE_INSERT_OR_SWIPE_CARD_CNTL";
            } else if (properties.isCardDataIccCapable()) {
                promptId = "PLEASE_INSERT_CARD_CNTL";
            } else if (properties.isCardDataContactlessCapable()) {
                promptId = "PLEASE_SWIPE_CARD_CNTL";
            } else {
                promptId = null;
            }
        }
        else {
            if (properties.isCardDataIccCapable() &&
                    properties.isCardDataContactlessCapable()) {
                promptId = "PLEASE_INSERT_OR_SWIPE_CARD";
            } else if (properties.isCardDataIccCapable()) {
                promptId = "PLEASE_INSERT_CARD";
            } else if (properties.isCardDataContactlessCapable()) {
                promptId = "PLEASE_SWIPE_CARD";
            } else {
                promptId = null;
            }
        }

        if (promptId != null) {
            pendingOperations.add(displayTextCommand(promptTable.getLines(promptId), promptTable.getCodeTableName(promptId)));
            return true;
        }

        return false;
    }

    /**
     * Queues the contactless template for the transaction type, using the SALE entry for account
     * verification, as file 0xe7 split into chunks. It returns false when no template exists for
     * that type.
     */
    private boolean sendCachedTemplate(TransactionTypeEnum transactionType) {
        if (transactionConfigs == null) {
            transactionConfigs = loadContactlessConfig();
        }

        byte[] contelessConfig = transactionConfigs.get(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION ? TransactionTypeEnum.SALE : transactionType);
        if (contelessConfig != null) {
            pendingOperations.add(startFileLoadCommand((byte) 0xe7));
            sendChunks(contelessConfig);
            pendingOperations.add(endFileLoadCommand());
            return true;
        }

        return false;
    }

    /**
     * Splits reader tags into normal tags and extended properties. 0xC4 is renamed and kept as the
     * encrypted tag, 0xC5 and 0xC3 become key serial properties, 0xC2 becomes the online PIN
     * properties, and 0xC6 sets maskedTrack2 without being forwarded. All others are normalised
     * and kept. A null or empty list gives two empty lists.
     */
    private Pair<List<ICCTag>, List<ExtendedProperty>> splitTags(ArrayList<ICCTag> iccTags) {
        List<ICCTag> tagList = new ArrayList<>();
        List<ExtendedProperty> xTagList = new ArrayList<>();

        if(iccTags != null && iccTags.size() > 0) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0xC4")) {
                    // setID changes the shared tag object, so a later call over the same list
                    // finds the new ID and passes the tag through the final branch.
                    tag.setID("EncryptedCardDetails");
                    encryptedCardTag = tag;
                    tagList.add(normalizeTag(tag));
                } else if (tag.getID().equalsIgnoreCase("0xC5")) {
                    xTagList.add(new ExtendedProperty("dukptproduct", "DT01"));
                    xTagList.add(new ExtendedProperty("dukptksn", tag.getValue().toUpperCase(Locale.US)));
                } else if (tag.getID().equalsIgnoreCase("0xC6")) {
                    maskedTrack2 = new String(TlvCodec.hexToBytes(tag.getValue()));
                } else if (tag.getID().equalsIgnoreCase("0xC2")) {
                    xTagList.add(new ExtendedProperty("onlinepin-type", "DUKPT"));
                    xTagList.add(new ExtendedProperty("onlinepin-product", "DT01"));
                    xTagList.add(new ExtendedProperty("onlinepin-block", tag.getValue().toUpperCase(Locale.US)));
                } else if (tag.getID().equalsIgnoreCase("0xC3")) {
                    xTagList.add(new ExtendedProperty("onlinepin-dukptksn", tag.getValue().toUpperCase(Locale.US)));
                } else {
                    tagList.add(normalizeTag(tag));
                }
            }
        }

        return new Pair<List<ICCTag>, List<ExtendedProperty>>(tagList, xTagList);
    }

    /**
     * Decodes the d3,e7 contactless file into one template per transaction type using the E7
     * block.
     */
    private Hashtable<TransactionTypeEnum, byte[]> loadContactlessConfig() {
        byte[] rawConfig = properties.getFileBytes("d3,e7", FileCategory.ConfigurationContactless, null);
        String config = new String(rawConfig);
        return ConfigDecoder.decodeTransactionTable(config, "E7");
    }

    /**
     * Caches transaction details for the verification prompt, then blocks the writer thread under
     * stateLock until the application answers. A merchant terminate skips the prompt.
     * SignatureVerificationComplete follows either way.
     */
    private void runSignatureVerification() {
        TransactionDetails transactionDetails = ChipDnaMessageHelper.buildTransactionDetails(authResponse, properties.getReceiptHeader(), amount, amountMinor, amountType,
                properties.getCurrency(), transactionDate, transactionResult, transactionState, transactionType, transactionApproved, interfaceType == InterfaceType.ContactEMV,
                properties, iccTags, maskedTrack2, getAuthCardReference(), track2, interfaceType.isContactless(), verificationRequired, checkList.signatureVerified, getCardHash(), getCardToken(), interfaceType, getAuthCode());
        transactionDetails.setAcquirerReference(authResponse != null ? authResponse.getAcquirerReference() : null);

        properties.setCachedTransactionDetails(transactionDetails);

        // Holding stateLock while waiting keeps other users of that lock out until the answer
        // arrives.
        synchronized (stateLock) {
            if (!checkList.merchantTerminate) {
                notifyTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);
                awaitingSignatureVerification = true;
                notifySignatureRequired(true, properties.isOperatorPinRequiredForVerification(), new CemReceipt(transactionDetails));
                waitForSignatureVerification();
                notifyTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
            }
        }

        setState(Bluepad50State.SignatureVerificationComplete);
    }

    /**
     * Shows the voice referral prompt with the host UTC time and blocks until the application
     * answers, unless the merchant terminated. VoiceReferralComplete follows either way.
     */
    private void runVoiceReferral() {
        synchronized (stateLock) {
            if (!checkList.merchantTerminate) {
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
                awaitingVoiceReferral = true;
                notifyVoiceReferral(true, authResponse.getUtc(), properties.isOperatorPinRequiredForVerification());
                waitForVoiceReferral();
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralCompleted);
            }
        }

        setState(Bluepad50State.VoiceReferralComplete);
    }

    /**
     * Asks the application for ID verification and blocks until it answers, unless the merchant
     * terminated. IdVerificationComplete follows either way.
     */
    private void runIdVerification() {
        synchronized (stateLock) {
            if (!checkList.merchantTerminate) {
                notifyTransactionUpdate(TransactionUpdate.IdVerificationStarted);
                awaitingIdVerification = true;
                notifyIdVerification();
                waitForIdVerification();
                notifyTransactionUpdate(TransactionUpdate.IdVerificationCompleted);
            }
        }

        setState(Bluepad50State.IdVerificationComplete);
    }

    /**
     * Offers the host's partially approved amount and blocks until the application accepts or
     * rejects it, unless the merchant terminated.
     */
    private void runPartialApproval() {
        synchronized (stateLock) {
            if (!checkList.merchantTerminate) {
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
                awaitingPartialApproval = true;
                notifyPartialApproval(authResponse.getAmountOnlineApproved());
                waitForPartialApproval();
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
            }
        }

        setState(Bluepad50State.PartialApprovalConfirmationComplete);
    }

    /**
     * Asks the application for a signature and blocks until one is supplied or refused, unless the
     * merchant terminated. SignatureCaptureComplete then reads the signature field.
     */
    private void runSignatureCapture() {
        synchronized (stateLock) {
            if (!checkList.merchantTerminate) {
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
                awaitingSignatureCapture = true;
                notifySignatureCapture();
                waitForSignatureCapture();
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
            }
        }
        setState(Bluepad50State.SignatureCaptureComplete);
    }

    /**
     * Puts back the interface and tags from the first contactless read, saved before fall-forward,
     * and records the transaction as declined.
     */
    private void restoreContactlessState() {
        interfaceType = lastInterface;
        iccTags = previousIccTags;
        checkList.approved = false;
        setState(Bluepad50State.Complete);
    }

    @Override
    void submitOperatorResponse(boolean b, String s) throws TransactionException {

    }

    @Override
    protected boolean hasContactCvm() { return false; }


    @Override
    protected boolean hasContactlessCvm() { return false; }

    @Override
    protected String getDukptProduct() { return "DT01"; }

    @Override
    protected String getOnlinePinProduct() { return "DT01"; }

    @Override
    protected String getOnlinePinType() { return "DUKPT"; }

    /**
     * One-slot handoff from the reader thread to the writer thread. The ready flag means the slot
     * is empty. put blocks until the slot is free, and take empties it. Take also returns null
     * without a frame when the connection closes or operations are queued.
     */
    private class ResponseQueue {
        private QueuedMessage message;
        private boolean ready = true;

        synchronized QueuedMessage take() {
            // Waits only while the slot is empty, the port is open and no operations are queued.
            // interruptWait wakes it, but with none of these changed it waits again.
            while (ready && isConnected() && pendingOperations.size() == 0) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }

            // Emptying the slot and notifying lets a reader blocked in put store its next frame.
            if (!ready) {
                ready = true;
                notifyAll();
                return message;
            } else {
                return null;
            }
        }

        synchronized void interruptWait() {
            Timber.d("Message:interruptWait");
            notifyAll();
        }

        /**
         * Blocks the reader thread until the previous frame has been taken, so frames are never
         * overwritten and reading slows to the writer's pace.
         */
        synchronized void put(QueuedMessage result) {
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }

            ready = false;
            message = result;
            Timber.d("Message:setMessage");
            notifyAll();
        }
    }

    /**
     * Reads raw bytes while connected, buffers them, and extracts frames that start with 0x01.
     * Each frame is queued as a response or an unsolicited event. Read exceptions are ignored and
     * the read is retried while the port stays open.
     */
    private class MessageReader implements Runnable {

        @Override
        public void run() {
            try {
                ArrayList<Integer> result;
                ArrayList<Integer> readbuffer = new ArrayList<>();
                MessageType messageType = MessageType.Empty;

                while (isConnected()) {
                    try {
                        result = connection.readAll();
                    } catch (PortCommsIOException e) {
                        continue;
                    }

                    if (result != null) {
                        if (readbuffer.addAll(result)) {
                            int cr;
                            int frameLen = 0;

                            frame:
                            while (readbuffer.size() > 0) {
                                // A frame must begin with 0x01; any other leading bytes are
                                // skipped below.
                                if (readbuffer.get(0) == 0x01) {

                                    // A result of -1 stops parsing and leaves the bytes buffered
                                    // until more data arrives.
                                    if ((frameLen = ChipDnaMessageHelper.validateFrame(readbuffer)) == -1) {
                                        break frame;
                                    }

                                    cr = readbuffer.get(1);
                                    // The payload excludes the first two and the last two bytes of
                                    // the frame; a frame length of 10, for example, gives the 6
                                    // bytes at indices 2 to 7.
                                    ArrayList<Integer> message = new ArrayList<>(readbuffer.subList(2, frameLen - 2));
                                    // Bit 0x80 of the second byte marks an unsolicited event.
                                    if ((cr & 0x80) == 0x80) {
                                        messageType = MessageType.Unsolicited;
                                    } else {
                                        messageType = MessageType.Response;
                                    }

                                    // The frame is removed from the buffer before put, which may
                                    // block until the writer takes the previous frame.
                                    readbuffer.subList(0, frameLen).clear();

                                    responseQueue.put(new QueuedMessage(message, messageType));
                                } else {
                                    // Drops bytes up to the next 0x01 so parsing resumes at a
                                    // frame start.
                                    while (readbuffer.size() > 0 && readbuffer.get(0) != 0x01) {
                                        readbuffer.remove(0);
                                    }
                                }
                            }
                        }
                    }
                }

                Timber.i("EXITING READER");
            } catch (Exception e) {
                Timber.wtf(e);
                throw e;
            }
        }
    }

    enum MessageType {
        /**
         * Empty is only the reader's starting value; every queued frame is Response or
         * Unsolicited.
         */
        Empty,
        Response,
        Unsolicited
    }

    /**
     * One frame payload with its type, passed through ResponseQueue.
     */
    private class QueuedMessage {
        private MessageType type;
        private ArrayList<Integer> data;

        QueuedMessage(ArrayList<Integer> data, MessageType type) {
            this.data = data;
            this.type = type;
        }
    }
}
