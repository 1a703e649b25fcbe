/*
 * Drives a pin pad over USB, Bluetooth or TCP/IP using two worker threads joined by actionQueue
 * and a one-message MessageSlot. ResponseReader checks raw frames and joins them into messages.
 * CommandWriter takes each queued entry, writes commands and blocks in waitForResponse, and runs
 * unsolicited messages and local MiuraAction steps on that same thread. Replies pass through
 * processResponseMessage into setState, which queues the next entries. A CheckConfiguration action
 * reads software versions and device information and, unless only device info was asked for,
 * configuration files, the clock and the encryption key status. It ends in StateIdle or a closed
 * link.
 */
package com.tellalix.chipdnamobile;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

/**
 * Drives a Miura PIN pad as a state machine: responses and unsolicited device messages update
 * state, errors and the actionQueue, which holds the next commands.
 *
 * Pin pad driver built around a single recursive state machine. setState queues device commands or
 * actions on actionQueue and often chains straight into a further state. The field is always
 * written before the switch runs, so after a nested setState returns, this.state holds the
 * innermost state reached, not the one this call was given.
 *
 * Package internal class implementing Miura specific PinPad subclass.
 */
class MiuraPinPad extends PinPad {
    private static final String MSG_UPDATING_SECURITY = "Updating Security\nConfiguration...\n";
    private static final String MSG_CHECKING_DEVICE = "Checking Device\nInformation\n";

    private static final String MSG_PIN_BLOCKED = "PIN Blocked";
    private static final String MSG_SIGNATURE_REQUIRED = "Signature Required";
    private static final String MSG_PRESS_X_TO_CANCEL = "Press X to cancel";

    private static final String MSG_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\nPress X to cancel";
    private static final String MSG_INSERT_CARD = "Please Insert Card\n\nPress X to cancel";
    private static final String MSG_SWIPE_CARD = "Please Swipe Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_CARD = "Please Remove Card";
    private static final String MSG_REMOVE_CARD_CANCEL = "Please Remove Card\n\n\nPress X to cancel";

    private static final String MSG_REMOVE_AND_SWIPE_CARD = "Please Remove and\nSwipe Card\n\nPress X to cancel";

    private static final String confirmAmountPrompt = "Please confirm amount\n%s%s\n\nPress X to cancel";
    private static final String MSG_TRY_ANOTHER_CARD = "Please Try Another\nCard";
    private static final String MSG_PROCESSING = "Processing\ntransaction.\n\nPlease wait...";

    private static final String MSG_TERMINATED = "Transaction\nTerminated";
    private static final String MSG_DECLINED = "Transaction Declined";

    private static final String transactionApprovedMessage = "Transaction Approved";

    private static final String partialApprovalMessage = "Partial Approval";
    private static final String MSG_INITIALISING_SECURITY = "Initialising Security\nConfiguration\n";
    private static final String MSG_CHECKING_CONFIGURATION = "Checking\nConfiguration\n";
    /**
     * Built on the first getEmvTagMap call and then shared by every instance, because the field is
     * static. Keys are 0x-prefixed lower-case tag ids; values are the names those tags are
     * reported under.
     */
    private static HashMap<String, String> MESSAGE_TEXTS;
    /**
     * Built on the first getIgnoredTagMap call and shared by every instance. It holds only the
     * masked PAN tag mapped to true; isLocalAmountChecked drops the same tag from the host tag
     * list.
     */
    private static HashMap<String, Boolean> FLAG_MAP;
    private static final boolean DEBUG_ENABLED = false;
    private static final String BALANCE_PREFIX = "Balance: ";

    private static final String GRATUITY_PROMPT = "Add Gratuity?\n\n\nX for no.";
    /**
     * Largest data slice that updateBinary puts in one update-binary command. A 600-byte file goes
     * out as slices of 248, 248 and 104 bytes, and the last slice takes whatever remains.
     */
    private static final int MAX_COMMAND_LENGTH = 248;
    /**
     * Same size as the read slice that queueChunkRequests uses. A 300-byte device file is read
     * with one request for 252 bytes and a second for the remaining 48.
     */
    private static final int MAX_TAG_SIZE = 252;
    /**
     * Same size as the chunk that streamFile sends after each stream header. A file of 2,500,000
     * bytes goes as 1,048,576, then 1,048,576, then 402,848 bytes.
     */
    private static final int MAX_FILE_SIZE = 1048576;

    /**
     * Algorithm name passed to the P2PE configuration lookups when configuration files are
     * filtered and their hashes checked during validation. The per-file hashes stored in
     * handleGetFileResponse are tagged with the same name.
     */
    private static final String HASH_ALGORITHM = "md5";

    /**
     * Static, so the first getDeviceCapabilities call builds it for every instance in the process.
     * The device model is read only on that first call; after that the cached object is returned
     * unchanged.
     */
    private static PinPad.DeviceCapabilities deviceCapabilities;

    private static final String MSG_UPDATING = "Updating...\n";
    private static final String MSG_UPDATE_COMPLETE = "Update Complete\n";
    private static final String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";

    /**
     * Maps numeric currency codes to the side of the amount on which StateAmountConfirmation draws
     * the currency symbol. A code missing from this map makes that state show the currency
     * character code and a space before the amount, with no symbol.
     */
    private static HashMap<String, CurrencySymbolPosition> CURRENCY_SYMBOL_POSITIONS = new HashMap<>();

    /**
     * Each prompt array holds three parts passed to PromptCommands.promptFor: a leading text, a
     * middle " for " and a trailing text. The ANOTHER_FORMAT variants end with "with another card"
     * and are chosen after a try-another-interface reply in handleTransactionResponseCode.
     */
    private static final String[] PROMPTS_CONTACT_AND_SWIPE;
    private static final String[] PROMPT_INSERT_OR_SWIPE_ANOTHER_FORMAT;
    private static final String[] PROMPTS_CONTACT_ONLY;
    private static final String[] PROMPT_INSERT_CARD_ANOTHER_FORMAT;
    private static final String[] PROMPTS_SWIPE_ONLY;
    private static final String[] PROMPT_SWIPE_ANOTHER_FORMAT;
    private static final String[] PROMPTS_NONE;
    private static final String[] PROMPT_PRESS_ANOTHER_FORMAT;

    private int counter;
    private ArrayList<MiuraFileEntry> fileEntries;
    private HashMap<String, String> valueMap;
    private boolean checkPending;
    private boolean updatePending;
    private boolean resetPending;
    private Pair<Date, Date> dateRange;
    /**
     * Transport built by openConnection for the chosen link type. isConnected is true only while
     * it exists and reports itself open, and ResponseReader keeps reading only for that long.
     */
    private AbstractPortChannel port;
    /**
     * Tag map of a swiped card. trySwipeFallback and handleSwipeOnly set it; parseOnlineTags,
     * StateCardSwiped and the swipe branch of StateOnlinePin read it; resetTransactionState sets
     * it back to null.
     */
    private Hashtable<String, ArrayList<Integer>> pendingData;
    /**
     * Number of card-removal prompts seen while the chip interface was usable. onCardRemoved asks
     * for a swipe instead of a reinsert once it reaches 3, handleCardDetails uses the same limit,
     * and resetTransactionState zeroes it.
     */
    private int errorCount;

    /**
     * Software-category files that prepareUpdateFiles found missing or out of date on the device.
     * StateConfigUpdateRequired writes them first, and while this map is non-empty the
     * configuration files are not written in that same pass.
     */
    private HashMap<String, IMiuraFile> configFiles;
    /**
     * Configuration-category files to write, including changed generated files, set by
     * prepareUpdateFiles. StateConfigUpdateRequired writes them only when configFiles is null or
     * empty.
     */
    private HashMap<String, IMiuraFile> configUpdateFiles;
    /**
     * Created by startConfiguration. prepareUpdateFiles asks it for the generated configuration
     * file names and for those that changed, so a configuration comparison needs
     * startConfiguration to have run at least once before.
     */
    private ConfigFileSet configurationManager;
    /**
     * Position in fileNames while the key files are read. StateP2PEGetRKIFiles sets it to 0, and
     * each ActionTypeGetNextP2PEFile adds one before StateP2PEGetFile runs again.
     */
    private int fileIndex;
    /**
     * Bytes read so far for each key file name. storeFileData appends each read-binary reply, and
     * StateP2PEGetFile goes on to the TMS request only when this map has one entry per name.
     */
    private HashMap<String, ArrayList<Integer>> fileData;
    /**
     * Reply of the TMS key request. StateP2PEImport writes each of its binaries to the device
     * before importing, and buildKeyUpdateMap reads its string names to report which keys were
     * installed.
     */
    private ConfigDataHolder keyBundle;
    /**
     * Set by buildCompletionDetails when confirmation or a check code is required, from the
     * current UTC time, the total amount and the card BIN.
     */
    private String checkCode;
    /**
     * Error of the last key import, or null when it succeeded. StateP2PEStart clears it,
     * handleP2PEImport sets it, and handleRkiKeyStatus both reports it and uses it in the success
     * values of buildKeyUpdateMap.
     */
    private AbstractChipDnaMobileErrorCode importErrorCode;
    /**
     * Display size used to check and wrap text: getStart is the number of characters per line and
     * getEnd the number of lines. It stays 21 by 3 until parseDeviceCapabilities learns a model.
     */
    private DisplayLimits displayLimits = getLengthRange((String)null);
    /**
     * Set when handleRkiKeyStatus finds the key status unknown and runs initialisation one more
     * time. While set, StateP2PETmsRequest calls requestUpdateInfo instead of requestFileInfo, and
     * the next check that does not finish clears it and fails.
     */
    private boolean cancelRequested = false;
    /**
     * Key files read in this order by StateP2PEGetFile. Every one must produce data, because the
     * TMS request runs only when fileData holds exactly as many entries as this array has names.
     */
    private String[] fileNames = { "suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt" };

    /**
     * Status byte from the last P2PE status reply. Bit 0x02 is tested before online PIN and PIN
     * block handling, and bit 0x04 lets handleRkiKeyStatus finish configuration. It starts at 0,
     * so both tests fail until a status has been read.
     */
    private Flags pinFlags = new Flags();

    // Set once the link may carry queued actions
    private volatile boolean readyForCommands;

    /**
     * Runs on the alarm armed by scheduleIdleMessage and redraws the merchant name and address. It
     * does so only while the alarm is still marked set and the device is idle and connected, and
     * it queues through enqueueAction so a writer blocked in take wakes up.
     */
    private BroadcastReceiver idleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("setIdleMessage awake");

            if (isMessageAlarmSet()) {
                if ((state == State.StateIdle) && isConnected()) {
                    Timber.i("SENDING IDLE MESSAGE");

                    if ((properties != null) && (properties.getMerchantNameAddress() != null)) {
                        enqueueAction(buildCommand(MiuraCommand.MiuraCommandType.DisplayText,
                                                   wrapText(properties.getMerchantNameAddress()), true));
                    }
                }
            }
        }
    };

    /**
     * Runs on the alarm armed by scheduleCloseAction. When idle and connected it queues
     * ActionTypeCloseConnection and unregisters itself, so a later timeout needs
     * scheduleCloseAction to register the receiver again.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("close connection awake");

            if (isCloseAlarmSet()) {
                if ((state == State.StateIdle) && isConnected()) {
                    Timber.i("ADDING CLOSE ACTION");

                    enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));

                    try {
                        context.unregisterReceiver(closeReceiver);
                    } catch (IllegalArgumentException ex) {
                        // Receiver was already unregistered
                    }
                }
            }
        }
    };

    /**
     * USB device given to the USB constructor; openConnection checks it again before it builds a
     * UsbPort from it.
     */
    private UsbDevice usbDevice;

    /* State data */
    private volatile Vector<Object> actionQueue;
    /**
     * Monitor for usbDisconnectPending. closeConnection and cancelOperation set the flag and then
     * wait on this object, and the UsbDisconnect reply handler clears the flag and calls
     * notifyAll.
     */
    private final Object usbLock = new Object();

    /* USB disconnect flag */
    private boolean usbDisconnectPending;

    /**
     * Listener given to every transport in openConnection. A state change reports start-up success
     * or failure through handleStartupResult, and onReady is handled as a lost connection.
     */
    private StatusListener connectionCallback = new StatusListener() {
        @Override
        public void onStateChanged(boolean success) {
            handleStartupResult(success);
        }

        @Override
        public void onReady() {
            handleConnectionLost();
        }
    };

    /**
     * Listener that sends a state change to handleConnectResult, which starts the workers and the
     * configuration check, and sends onReady to handleDisconnect.
     */
    private StatusListener fallbackCallback = new StatusListener() {
        @Override
        public void onStateChanged(boolean success) {
            handleConnectResult(success);
        }

        @Override
        public void onReady() {
            handleDisconnect();
        }
    };

    /**
     * Created afresh by startWorkers for each link. It carries one parsed message at a time from
     * ResponseReader to the writer thread, and its cancelWait is the way other code wakes the
     * writer.
     */
    private volatile MessageSlot messageSlot;
    /**
     * Read by the broadcast receivers, the calling threads and the writer alike, hence volatile.
     * Every assignment happens at the top of setState.
     */
    private volatile State state;
    private static final String updatingMessage = "Updating...\n";
    /**
     * Position in commandList during configuration validation. StateConfigValidationStart sets it
     * to 0, and each ActionTypeGetNextConfigValidationFile adds one before
     * StateConfigValidationValidationGetFile runs again.
     */
    private int configFileIndex;
    /**
     * True when the files just written need a reboot before the flow goes on: any software file,
     * or a configuration file whose name starts with mpi in any case. StateConfigUpdateComplete
     * stops while it is set, and ActionTypeNotifyRebootingDevice reports the reboot only then.
     */
    private boolean configUpdatePending;
    private static final String updateCompleteMessage = "Update Complete\n";

    private static final String[] PROMPTS_CONTACTLESS_ONLY;
    /**
     * Set by parseDeviceCapabilities when the device lists a Contactless component and the
     * properties allow manual card data. It makes displayCardPrompt use the prompt arrays, lets
     * startCardEntry begin contactless without a prompt, and lets Enter start a contactless read.
     */
    private boolean deviceInfoPending;
    /**
     * Component name to version, collected from the reset reply during software validation;
     * checkFirmwareVersions looks up the OS and payment application entries in it.
     */
    private HashMap<String, String> fileVersions;
    /**
     * Configuration files the device reported during validation, to which the hash of each file is
     * added as it is selected. StateConfigValidationProcessFiles drops any file not on the
     * whitelist before the hashes are read.
     */
    private ArrayList<ConfigFile2> commandList;
    /**
     * Device time and phone time, captured together by updateSystemClock. StateSystemClockUpdate
     * compares the two, and StateSystemClockUpdateComplete clears the pair.
     */
    private Pair<java.util.Date, java.util.Date> deviceClockSync;
    /**
     * Set in StateOnlineAuthComplete when an SCA decision is made for one particular card scheme.
     * It makes buildCommand add a fixed code to ContinueTransaction, and makes
     * handleContactlessScaState continue the transaction instead of starting online PIN.
     * resetTransactionState clears it.
     */
    private boolean closeScheduled;

    private static final String MD5 = "md5";
    private static final String PROMPT_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\nPress X to cancel";
    private static final String MSG_PROCESSING_TRANSACTION        = "Processing\ntransaction.\n\nPlease wait...";
    private static final String MSG_TRANSACTION_TERMINATED        = "Transaction\nTerminated";
    private static final String MSG_TRANSACTION_DECLINED          = "Transaction Declined";
    private static final String MSG_ADD_GRATUITY                  = "Add Gratuity?\n\n\nX for no.";

    enum CurrencySymbolPosition {
        LEFT,
        RIGHT,
    }

    static {
        CURRENCY_SYMBOL_POSITIONS.put("710", CurrencySymbolPosition.LEFT); // ZAR
        CURRENCY_SYMBOL_POSITIONS.put("826", CurrencySymbolPosition.LEFT); // GBP
        CURRENCY_SYMBOL_POSITIONS.put("840", CurrencySymbolPosition.LEFT); // USD
        CURRENCY_SYMBOL_POSITIONS.put("978", CurrencySymbolPosition.LEFT); // EUR
        CURRENCY_SYMBOL_POSITIONS.put("392", CurrencySymbolPosition.LEFT); // JPY
        CURRENCY_SYMBOL_POSITIONS.put("986", CurrencySymbolPosition.LEFT); // BRL
        CURRENCY_SYMBOL_POSITIONS.put("756", CurrencySymbolPosition.LEFT); // CHF
        CURRENCY_SYMBOL_POSITIONS.put("484", CurrencySymbolPosition.LEFT); // MXN
        CURRENCY_SYMBOL_POSITIONS.put("344", CurrencySymbolPosition.LEFT); // HKD
        CURRENCY_SYMBOL_POSITIONS.put("124", CurrencySymbolPosition.LEFT); // CAD
        CURRENCY_SYMBOL_POSITIONS.put("036", CurrencySymbolPosition.LEFT); // AUD

        CURRENCY_SYMBOL_POSITIONS.put("208", CurrencySymbolPosition.RIGHT); // DKK
        CURRENCY_SYMBOL_POSITIONS.put("752", CurrencySymbolPosition.RIGHT); // SEK
        CURRENCY_SYMBOL_POSITIONS.put("578", CurrencySymbolPosition.RIGHT); // NOK
        PROMPTS_CONTACT_AND_SWIPE = new String[] {"Insert or Swipe Card\nPress ", " for ",
                                                  "\n\nPress X to cancel"};
        PROMPT_INSERT_OR_SWIPE_ANOTHER_FORMAT = new String[] {"Insert or Swipe Card\nPress ", " for ",
                                                              " with\nanother card\nPress X to cancel"};
        PROMPTS_CONTACT_ONLY = new String[] {"Please Insert Card\nPress ", " for ",
                                             "\n\nPress X to cancel"};
        PROMPT_INSERT_CARD_ANOTHER_FORMAT = new String[] {"Please Insert Card\nPress ", " for ",
                                                          " with\nanother card\nPress X to cancel"};
        PROMPTS_SWIPE_ONLY = new String[] {"Please Swipe Card\nPress ", " for ",
                                           "\n\nPress X to cancel"};
        PROMPT_SWIPE_ANOTHER_FORMAT = new String[] {"Please Swipe Card\nPress ", " for ",
                                                    " with\nanother card\nPress X to cancel"};
        PROMPTS_NONE = new String[] {"Press ", " for ", "\n\n\nPress X to cancel"};
        PROMPT_PRESS_ANOTHER_FORMAT = new String[] {"Press ", " for ", " with\nanother card\n\nPress X to cancel"};
        // Points at the very same array as PROMPT_INSERT_OR_SWIPE_ANOTHER_FORMAT, so both names
        // give the same three-part prompt.
        PROMPTS_CONTACTLESS_ONLY = PROMPT_INSERT_OR_SWIPE_ANOTHER_FORMAT;
    }

    /**
     * Component names the device reports; prepareUpdateFiles and checkFirmwareVersions look them
     * up among the reported versions.
     */
    private class ApplicationIds {
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
    }

    /**
     * Holder for the P2PE status byte; only the raw int in flags is read, by bit tests against the
     * constants below.
     */
    private class Flags {
        private static final int FLAG_NONE = 0x0000;
        private static final int FLAG_ONE = 0x0001;
        private static final int FLAG_TWO = 0x0002;
        private static final int FLAG_FOUR = 0x0004;
        private static final int FLAG_FALLBACK = FLAG_ONE;
        private static final int FLAG_CONNECTION_LOST = FLAG_TWO;
        private static final int FLAG_CLOSING = FLAG_FOUR;
        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {
        }
    }

    /**
     * One-slot hand-off between ResponseReader, which calls put, and the writer thread, which
     * calls take, guarded by the object's own monitor. ready is true while the slot is empty.
     */
    private class MessageSlot {
        private QueuedMessage message;
        private boolean ready = true;

        /**
         * Blocks the writer until a message is stored, the link closes, or entries are queued
         * while the device accepts commands. It returns the stored message, or null when it woke
         * for queued work or a closed link.
         */
        synchronized QueuedMessage take() {
            // Waits only while the slot is empty, the link is open and the writer has nothing it
            // may send: either the queue is empty or the device has not reported ready. A
            // cancelWait wake-up simply re-runs this test.
            while (ready && isConnected() && ((actionQueue.size() == 0) || !readyForCommands)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // noop
                }
            }

            // ready being false means put stored a message. Emptying the slot and calling
            // notifyAll releases a reader blocked in put with the next message.
            if (!ready) {
                ready = true;
                notifyAll();

                return (message);
            } else {
                return (null);
            }
        }

        /**
         * Stores one message and blocks the reader until the writer has taken the previous one, so
         * messages are never overwritten and reach the writer in arrival order.
         */
        synchronized void put(QueuedMessage r) {
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // noop
                }
            }

            ready = false;
            message = r;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        /**
         * Wakes any waiting take without storing a message, so the writer re-checks the queue and
         * the link. enqueueAction calls it after adding work, and resetPendingPrompts calls it
         * when prompts are cleared.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    /**
     * Start and end positions.
     */
    private class DisplayLimits {
        /**
         * Characters per line. wrapText breaks lines at this width, and sendPinPadCommand
         * multiplies it by the line count to get the character limit.
         */
        private final int start;
        /**
         * Number of display lines. wrapText stops writing after this many lines, and
         * sendPinPadCommand rejects text that splits into more.
         */
        private final int end;

        public DisplayLimits(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return (start);
        }

        public int getEnd() {
            return (end);
        }
    }

    /**
     * USB constructor. A null or unrecognised USB device is refused with NoDeviceSelected before
     * any state is set up; otherwise the action queue, the error set and the TMS client are
     * created.
     */
    MiuraPinPad(UsbDevice usbDevice, String deviceId, Context context) throws PaymentDeviceException {
        super(deviceId, context, PinPad.ConnectionType.Usb);

        if ((usbDevice == null) || !DeviceIdentifier.isChipDnaUsb(usbDevice)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        this.usbDevice = usbDevice;
        deviceStatus.setName(deviceId);
        actionQueue = new Vector<>();
        errors = new HashSet<>();
        commandQueue = new TmsConfigClient();
    }

    /**
     * Bluetooth constructor. A device id that fails the DeviceIdentifier check throws
     * NoDeviceSelected; the queue, error set and TMS client are created only after it passes.
     */
    MiuraPinPad(String deviceId, Context context) throws PaymentDeviceException {
        super(deviceId, context, PinPad.ConnectionType.Bluetooth);

        if (!DeviceIdentifier.isMiura(deviceId)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        deviceStatus.setName(deviceId);
        actionQueue = new Vector<>();
        errors = new HashSet<>();
        commandQueue = new TmsConfigClient();
    }

    /**
     * TCP/IP constructor. The serial number and connect timeout stored here are what
     * openConnection passes to TcpConnection; a device id that fails the DeviceIdentifier check
     * still throws NoDeviceSelected.
     */
    MiuraPinPad(String deviceId, String serialNumber, int timeout, Context context) throws PaymentDeviceException {
        super(deviceId, context, PinPad.ConnectionType.TcpIp);
        this.serialNumber = serialNumber;
        connectTimeout = timeout;

        if (!DeviceIdentifier.isMiura(deviceId)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        deviceStatus.setName(deviceId);
        actionQueue = new Vector<>();
        errors = new HashSet<>();
        commandQueue = new TmsConfigClient();
    }

    /**
     * Builds the shared capability set once, with every listed capability on plus capabilityH for
     * the three models named. Later calls return that cached object unchanged, whatever model
     * deviceStatus reports by then.
     */
    @Override
    protected PinPad.DeviceCapabilities getDeviceCapabilities() {
        if (deviceCapabilities == null) {
            deviceCapabilities = new PinPad.DeviceCapabilities();
            deviceCapabilities.capabilityB = true;
            deviceCapabilities.capabilityC = true;
            deviceCapabilities.capabilityD = true;
            deviceCapabilities.capabilityA = true;
            deviceCapabilities.capabilityG = true;
            deviceCapabilities.capabilityF = true;
            deviceCapabilities.capabilityJ = true;
            deviceCapabilities.accountVerificationSupported = true;
            deviceCapabilities.delayOnlineSupported = true;

            if ("M020".equalsIgnoreCase(deviceStatus.getModel())
                    || "M021".equalsIgnoreCase(deviceStatus.getModel())
                    || "M007".equalsIgnoreCase(deviceStatus.getModel())) {
                deviceCapabilities.capabilityH = true;
            }
        }

        return (deviceCapabilities);
    }

    /**
     * Creates the transport for the link type. USB counts as ready for commands at once; Bluetooth
     * and TCP/IP stay blocked until the device's communications-ready status message, which
     * processUnsolicitedMessage turns into readyForCommands. TCP/IP also needs initialise before
     * use.
     */
    @Override
    protected void openConnection() throws PaymentDeviceException {
        readyForCommands = false;

        if (connectionType == PinPad.ConnectionType.Usb) {
            if ((usbDevice == null) || !DeviceIdentifier.isChipDnaUsb(usbDevice)) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
            }

            readyForCommands = true;
            port = new UsbPort(usbDevice, context, connectionCallback);
        } else if (connectionType == PinPad.ConnectionType.TcpIp) {
            port = new TcpConnection(serialNumber, connectTimeout, connectionCallback);
            ((TcpConnection)port).initialise();
        } else {
            port = new BluetoothTransport(address, connectionCallback);
        }
    }

    /**
     * Starts a device information read. processing set to true makes StateDeviceInfoCheckCompleted
     * report the result and go idle instead of going on to configuration, and clearing both file
     * maps keeps results of an earlier comparison out of this run.
     */
    @Override
    protected void readPinPadInfo() {
        processing = true;

        if (configFiles != null) {
            configFiles.clear();
        }

        if (configUpdateFiles != null) {
            configUpdateFiles.clear();
        }

        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
    }

    /**
     * Starts full configuration. processing set to false lets the check run past device
     * information into configuration files, the clock and the keys, and a fresh ConfigFileSet is
     * made for the generated-file comparison in prepareUpdateFiles.
     */
    @Override
    protected void startConfiguration() throws ConfigurationException {
        processing = false;

        if (configFiles != null) {
            configFiles.clear();
        }

        if (configUpdateFiles != null) {
            configUpdateFiles.clear();
        }

        configurationManager = new ConfigFileSet(properties);
        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
    }

    /**
     * On success marks processing, starts both worker threads and queues the configuration check;
     * on failure reports the info read as failed with ConnectionFailed.
     */
    private void handleConnectResult(boolean success) {
        if (success) {
            processing = true;
            startWorkers();
            enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
        } else {
            notifyPinPadInfoResult(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    /**
     * On success gives the link a fresh transaction check list and starts the worker threads
     * before reporting the device available; the status report is sent asynchronously in both
     * cases.
     */
    private void handleStartupResult(boolean success) {
        if (success) {
            checkList = new PinPad.TransactionCheckList();
            startWorkers();
            updateDeviceStatusAsync(true, (PaymentDeviceErrorCode)null);
        } else {
            updateDeviceStatusAsync(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    /**
     * USB keeps readyForCommands because openConnection set it without any device message; other
     * links must receive the communications-ready status again after reconnecting.
     */
    private void handleDisconnect() {
        if (connectionType != PinPad.ConnectionType.Usb) {
            readyForCommands = false;
        }

        resetPendingPrompts();
        handleDisconnection();
    }

    /**
     * Same steps as handleDisconnect, reached through connectionCallback.onReady.
     */
    private void handleConnectionLost() {
        if (connectionType != PinPad.ConnectionType.Usb) {
            readyForCommands = false;
        }

        resetPendingPrompts();
        handleDisconnection();
    }

    /**
     * Over USB with the link up, sends a disconnect command through the queue and blocks until its
     * reply arrives, then closes the port. The state test skips that wait when called from
     * StateUsbDiconnectComplete on the writer thread, the only thread that processes the reply.
     */
    @Override
    void closeConnection() {
        Timber.i("close");

        if ((connectionType == PinPad.ConnectionType.Usb) && (state != State.StateUsbDiconnectComplete) && isConnected()) {
            synchronized (usbLock) {
                usbDisconnectPending = true;
            }
            enqueueAction(MiuraCommandFactory.usbDisconnect());
            awaitUsbDisconnect();
        }

        stopTransport();
        handleDisconnection();
    }

    /**
     * Blocks the calling thread on usbLock until the UsbDisconnect reply clears
     * usbDisconnectPending; an interrupt is ignored and the wait goes on.
     */
    private void awaitUsbDisconnect() {
        synchronized (usbLock) {
            while (usbDisconnectPending) {
                try {
                    usbLock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    @Override
    void cancelOperation() {
        // Same ordered USB shutdown as closeConnection(), with an extra null check on actionQueue.
        // Unlike closeConnection(), this does not call handleDisconnection() itself.
        if ((connectionType == PinPad.ConnectionType.Usb) && (state != State.StateUsbDiconnectComplete) && isConnected() &&
                (actionQueue != null)) {
            synchronized (usbLock) {
                usbDisconnectPending = true;
            }
            enqueueAction(MiuraCommandFactory.usbDisconnect());
            awaitUsbDisconnect();
        }

        stopTransport();
    }

    /**
     * Closing the port ends the reader loop; resetPendingPrompts then wakes the writer and cancels
     * any pending alarms.
     */
    private void stopTransport() {
        if (port != null) {
            port.close();
        }

        resetPendingPrompts();
    }

    /**
     * Wakes the writer and cancels both alarms, unregistering their receivers, before the base
     * class resets its own prompt state.
     */
    @Override
    protected void resetPendingPrompts() {
        if (messageSlot != null) {
            messageSlot.cancelWait();
        }

        if ((alarmManager != null) && isMessageAlarmSet()) {
            alarmManager.cancel(messageIntent);

            try {
                context.unregisterReceiver(idleMessageReceiver);
            } catch (IllegalArgumentException ex) {
                // Receiver was already unregistered
            }
        }

        if ((alarmManager != null) && isCloseAlarmSet()) {
            alarmManager.cancel(closeIntent);

            try {
                context.unregisterReceiver(closeReceiver);
            } catch (IllegalArgumentException ex) {
                // Receiver was already unregistered
            }
        }

        super.resetPendingPrompts();
    }

    @Override
    boolean isConnected() {
        // False before openConnection and after the port reports closed; the reader loop, the
        // writer's waits and several state checks test it.
        return (port != null) && port.isOpen();
    }

    @Override
    protected void startTransactionRequest(String amount, ChipDnaMobileAmountTypeEnum amountTypeEnum,
            String reference, TransactionTypeEnum transactionType, ChipDnaMobileProperties properties)
        throws ConfigurationException {
        // Accepted only while idle; otherwise TransactionErrorCode.UnableToStartPinpadTransaction
        // is reported and nothing is queued.
        if (state != State.StateIdle) {
            notifyError(TransactionErrorCode.UnableToStartPinpadTransaction);
            return;
        }

        try {
            // Clears the previous transaction's ICC tags on the properties given; a
            // ChipDnaMobileException here is ignored and the start goes ahead.
            this.properties = properties;
            this.properties.setLastTransactionIccTags((Vector)null);
        } catch (ChipDnaMobileException ex) {
        }

        requestBuilder = new CardEaseXmlProcessor(this.properties);

        // Account verification and delayed online processing replace the amount with one major
        // unit in minor units: a currency exponent of 2 gives 10^2, stored as "100".
        if ((transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) || checkList.delayOnlineProcessing) {
            this.amount = String.valueOf((long)CardDataUtils.powerOfTen(this.properties.getCurrency().getExponent()));
        } else {
            this.amount = amount;
        }

        this.amountType = amountTypeEnum;
        this.reference = reference;
        this.transactionType = transactionType;

        // The work itself starts on the writer thread, where ActionTypeStartTransaction enters
        // StateStart.
        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeStartTransaction));
    }

    /**
     * Starts a get-card-details read. Refusal while not idle, or when the properties cannot be
     * applied, is reported through notifyCardDetails with UnableToStartGetCardDetails, and nothing
     * is queued.
     */
    @Override
    void applyProperties(ChipDnaMobileProperties properties) {
        if (state != State.StateIdle) {
            Set<AbstractChipDnaMobileErrorCode> errors = new HashSet<>();
            errors.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
            notifyCardDetails(null, null, null, false, errors);
            return;
        }

        try {
            this.properties = properties;
            this.properties.setLastTransactionIccTags((Vector)null);
        } catch (ChipDnaMobileException ex) {
            Set<AbstractChipDnaMobileErrorCode> errors = new HashSet<>();
            errors.add(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
            notifyCardDetails(null, null, null, false, errors);
            return;
        }

        // The amount sent for a details read is "1" when manual card data is allowed and "0"
        // otherwise, and the reference is left empty.
        if (this.properties.isCardDataManualCapable()) {
            amount = "1";
        } else {
            amount = "0";
        }

        reference = "";

        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeGetCardDetails));
    }

    @Override
    void sendPinPadCommand(String commandString, int resetTimeout) throws PaymentDeviceException {
        if (state != State.StateIdle) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }

        if (commandString == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextMissing);
        }

        // Splits on LF or CRLF; Java's split drops trailing empty strings, so a final newline adds
        // no line.
        String[] lines = commandString.split("\\r?\\n");

        // Limit is width times lines characters and at most that many lines: on a 21 by 3 display,
        // 64 characters or a fourth line throw DisplayTextTooLong.
        if ((commandString.length() > (displayLimits.getEnd() * displayLimits.getStart()))
                || (lines.length > displayLimits.getEnd())) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
        }

        // Cancelling both alarms first keeps an earlier idle redraw or close from replacing the
        // text about to be shown.
        cancelIdleMessage();
        cancelCloseAction();

        enqueueAction(MiuraCommandFactory.displayText(commandString, true, false));

        // With a positive reset timeout the merchant text returns after that many milliseconds
        // and, when a connection timeout is set, the link closes that many seconds later: 5000 ms
        // and 30 s give a close at 35000 ms.
        if (resetTimeout > 0) {
            scheduleIdleMessage(resetTimeout);

            if (properties.getPinPadConnectionTimeout() != -1) {
                scheduleCloseAction(resetTimeout + properties.getPinPadConnectionTimeout() * 1000);
            }
        }
    }

    /**
     * Only while idle; queues ActionTypeSetIdle, which re-enters StateIdle and draws the idle
     * display again.
     */
    @Override
    void restartPinPad() throws PaymentDeviceException {
        if (state != State.StateIdle) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }

        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSetIdle));
    }

    /**
     * Runs under stateLock. Allowed only outside StateIdle, and then either in one of the listed
     * operator-prompt states or with reservedFlagLowerI set while offlineStored and
     * operatorPinBypassed are clear. It marks operatorPinBypassed, so a second call outside those
     * states throws; ActionTypeMerchantTerminate then acts only if checkList.merchantTerminate is
     * set.
     */
    @Override
    void startFirmwareUpdate() throws PaymentDeviceException {
        synchronized (stateLock) {
            if ((state == State.StateIdle)
                    || ((!checkList.reservedFlagLowerI || checkList.offlineStored
                            || checkList.operatorPinBypassed)
                            && (state != State.StateSignatureVerification) && (state != State.StateVoiceReferral)
                            && (state != State.StateForcedAcceptance) && (state != State.StateDeferredAuthorization)
                            && (state != State.StateIdVerification) && (state != State.StatePartialApprovalConfirmation)
                            && (state != State.StateSignatureCapture))) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
            }

            checkList.operatorPinBypassed = true;

            resetPendingPrompts();
            enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeMerchantTerminate));
        }
    }

    /**
     * Gives each link a new message slot and an empty queue, so entries left from an earlier link
     * are dropped, then starts one reader thread and one writer thread.
     */
    private void startWorkers() {
        messageSlot = new MessageSlot();
        actionQueue.removeAllElements();
        new Thread(new ResponseReader()).start();
        new Thread(new CommandWriter()).start();
    }

    /**
     * Arms a wake-up alarm that broadcasts the idle-message intent after timeout milliseconds of
     * elapsed real time, and registers idleMessageReceiver to catch it.
     */
    private void scheduleIdleMessage(int timeout) {
        messageIntent = PendingIntent.getBroadcast(context, 0,
                                                   new Intent("com.tellalix.chipdnamobile.gui.idleMessage"), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                         SystemClock.elapsedRealtime() + timeout, messageIntent);
        context.registerReceiver(idleMessageReceiver,
                                 new IntentFilter("com.tellalix.chipdnamobile.gui.idleMessage"));
    }

    /**
     * Cancels the idle alarm and unregisters its receiver when isMessageAlarmSet reports one
     * pending; nothing happens otherwise.
     */
    private void cancelIdleMessage() {
        if (isMessageAlarmSet()) {
            alarmManager.cancel(messageIntent);

            try {
                context.unregisterReceiver(idleMessageReceiver);
            } catch (IllegalArgumentException ex) {
                // Receiver was already unregistered
            }
        }
    }

    /**
     * Arms the close alarm for timeout milliseconds of elapsed real time and registers
     * closeReceiver for its broadcast.
     */
    private void scheduleCloseAction(int timeout) {
        closeIntent = PendingIntent.getBroadcast(context, 0,
                                                 new Intent("com.tellalix.chipdnamobile.gui.idleClose"), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                         SystemClock.elapsedRealtime() + timeout, closeIntent);
        context.registerReceiver(closeReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleClose"));
    }

    /**
     * Same steps as cancelIdleMessage for the close alarm, with a null check on alarmManager
     * first.
     */
    private void cancelCloseAction() {
        if ((alarmManager != null) && isCloseAlarmSet()) {
            alarmManager.cancel(closeIntent);

            try {
                context.unregisterReceiver(closeReceiver);
            } catch (IllegalArgumentException ex) {
                // Receiver was already unregistered
            }
        }
    }

    /**
     * Adds the entry and wakes the writer from take. Other threads need this wake-up; code on the
     * writer thread can add directly, since take checks the queue size before it waits.
     */
    private void enqueueAction(Object action) {
        actionQueue.add(action);
        messageSlot.cancelWait();
    }

    /**
     * Builds the frame, passes its bytes to the empty handleByteArray hook and writes them to the
     * port. A write failure propagates as PortCommsIOException, which ends the writer loop.
     */
    void sendCommand(MiuraCommand command) throws PortCommsIOException {
        Timber.d("sendCommand");

        byte[] commandBytes = command.build();
        StringBuffer debugStr = new StringBuffer();

        for (byte b : commandBytes) {
            debugStr.append(String.format("%02x", b));
        }

        handleByteArray(commandBytes, false);
        port.write(command.build());
    }

    /**
     * A reassembled message payload with its type, response or unsolicited, as ResponseReader read
     * it from the frame status byte.
     */
    private class QueuedMessage {
        private ArrayList<Integer> data;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> data, MessageType type) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * Takes messages until the reply to the command just sent arrives, handling unsolicited
     * messages in between. It returns false only when the link closes first, and true otherwise,
     * including when take comes back empty while offline processing is allowed.
     */
    private boolean waitForResponse(MiuraCommand.MiuraCommandType commandType) {
        boolean wait = true;

        Timber.d("waitForResponse");
        while (wait && isConnected()) {
            QueuedMessage message = messageSlot.take();
            if (message != null) {
                Timber.d("received response");
                handleIntList(message.data, true);

                StringBuffer buffer = new StringBuffer();
                for (int b : message.data) {
                    buffer.append(String.format("%02x", b));
                }

                switch (message.type) {
                    case MessageTypeResponse:
                        Timber.d("MessageTypeResponse");
                        wait = false;
                        processResponseMessage(commandType, message.data);
                        break;
                    case MessageTypeUnsolicited:
                        Timber.d("MessageTypeUnsolicited:" + commandType.toString());
                        // While waiting for CardStatus, an unsolicited 0xe1 message whose first
                        // inner tag byte is 'H' (0x48, the tag handleScriptResult reads) ends the
                        // wait, and it is still processed as unsolicited below.
                        if (commandType == MiuraCommand.MiuraCommandType.CardStatus) {
                            if (message.data.get(0) == 0xe1) {
                                TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(message.data, 1);
                                if (message.data.get(lengthResult.getSize() + 1) == 'H') {
                                    wait = false;
                                }
                            }
                        } else if (commandType == MiuraCommand.MiuraCommandType.Abort) {
                            Timber.i("Unexpected unsolicited message received during abort.");
                            // During an Abort, unsolicited messages are dropped without processing
                            // and the wait for the abort reply goes on.
                            continue;
                        }

                        processUnsolicitedMessage(message.data);
                        break;
                }
            } else if (checkList.offlineAllowed) {
                wait = false;
            }
        }

        return !wait;
    }

    /**
     * Routes a swipe. With credit and debit both allowed, the cardholder is asked only when the
     * online PIN bit is set. Credit alone goes straight on. Debit alone needs that bit or
     * terminates with OnlinePINKeyMissing. With neither allowed the state is left as it is.
     */
    private void routeCreditOrDebit() {
        if (properties.isMagstripeCreditSupported() && properties.isMagstripeDebitSupported()) {
            if ((pinFlags.flags & Flags.FLAG_TWO) == Flags.FLAG_TWO) {
                setState(State.StateRequestCreditOrDebitSelection);
            } else {
                setState(State.StateCreditOrDebitSelectionCompleted);
            }
        } else if (properties.isMagstripeCreditSupported()) {
            setState(State.StateCreditOrDebitSelectionCompleted);
        } else if (properties.isMagstripeDebitSupported()) {
            if ((pinFlags.flags & Flags.FLAG_TWO) == Flags.FLAG_TWO) {
                checkList.creditOrDebitSelected = true;
                setState(State.StateCreditOrDebitSelectionCompleted);
            } else {
                errors.add(TransactionErrorCode.OnlinePINKeyMissing);
                setState(State.StateTerminate);
            }
        }
    }

    /**
     * Builds the auth request for the host. The total is amount plus amountMinor, the extra
     * entered at the gratuity prompt, and terminalId, which parseOnlineTags fills with encrypted
     * card data on a swipe, is passed along with track2 and the ICC data.
     */
    @Override
    protected RequestPayload createRequestPayload() {
        OnlineData onlineData = buildOnlineData(OnlineDataType.Auth);

        String fullAmount = CardDataUtils.addToAmount(amount, amountMinor);
        String fullReceipt = CardDataUtils.longToString(amountMinor);
        return new RequestPayload(transactionType, fullAmount, amountType, fullReceipt, reference, null,
                terminalId, track2, null, interfaceType, onlineData.getIccTags(),
                onlineData.getExtendedProperties(), merchantDefinedFields, checkList.operatorPinRequired,
                pendingIssuerData, checkList.signatureRequired, billingInformation, purchaseLevel2Data);
    }

    /**
     * Maps the prefixed tag ids of encrypted card details, key serial numbers, the PIN block and
     * masked card fields to the names they are reported under.
     */
    @Override
    protected HashMap<String, String> getEmvTagMap() {
        if (MESSAGE_TEXTS == null) {
            MESSAGE_TEXTS = new HashMap<>();

            MESSAGE_TEXTS.put("0xdfae02", "ENCRYPTEDCARDDETAILS");
            MESSAGE_TEXTS.put("0xdfae03", "dukptksn");

            MESSAGE_TEXTS.put("0xdfae04", "onlinepin-block");
            MESSAGE_TEXTS.put("0xdfae05", "onlinepin-dukptksn");

            MESSAGE_TEXTS.put("0xdfae5a", "masked-pan");
            MESSAGE_TEXTS.put("0xdfae57", "icc-masked-track2");
            MESSAGE_TEXTS.put("0xdfae6b", "msd-masked-track2");
        }

        return MESSAGE_TEXTS;
    }

    @Override
    protected HashMap<String, Boolean> getIgnoredTagMap() {
        if (FLAG_MAP == null) {
            FLAG_MAP = new HashMap<>();

            FLAG_MAP.put("0xdfae5a", true);
        }

        return FLAG_MAP;
    }

    /**
     * True when the P2PE status byte has bit 0x02 set; the same test gates online PIN entry and
     * PIN block reporting elsewhere in this class.
     */
    @Override
    protected boolean hasOnlinePin() {
        return (pinFlags.flags & Flags.FLAG_TWO) == Flags.FLAG_TWO;
    }

    /**
     * Runs a local step on the writer thread. The callback steps block here until the operator
     * answers, so no device command is sent while they wait.
     */
    private void dispatchAction(MiuraAction action) {
        switch (action.getType()) {
            case ActionTypeOnlineAuthorisation:
                Timber.i("Action: OnlineAuthorisation");
                // StateOnlineAuthComplete, entered right after this call, reads authResponse and
                // the host errors.
                requestOnlineAuthorisation();
                setState(State.StateOnlineAuthComplete);
                break;

            case ActionTypeNotifyRebootingDevice:
                Timber.i("Action: NotifyRebootingDevice [full = %s]",
                        Boolean.toString(configUpdatePending));
                // The reboot is reported only after software files or an mpi configuration file
                // were written, matching when StateConfigUpdateComplete stops.
                if (configUpdatePending) {
                    notifyRebooting(true);
                }
                break;

            case ActionTypeOnlineConfirmation:
                Timber.i("Action: OnlineConfirmation");
                finishOnlineProcessing(OnlineDataType.Conf);
                break;

            case ActionTypeOnlineVoid:
                Timber.i("Action: OnlineVoid");
                finishOnlineProcessing(OnlineDataType.Void);
                break;

            case ActionTypeOfflineNotification:
                Timber.i("Action: OfflineNotification");
                finishOnlineProcessing(OnlineDataType.Offline);
                break;

            case ActionTypeDeferredAuthorizationNotification:
                Timber.i("Action: DeferredAuthorizationNotification");
                finishOnlineProcessing(OnlineDataType.DeferredAuth);
                break;

            case ActionTypeCheckConfiguration:
                Timber.i("Action: CheckConfiguration");
                setState(State.StateGetSoftwareVersion);
                break;


            case ActionTypeSetIdle:
                Timber.i("Action: SetIdle");
                setState(State.StateIdle);
                break;

            case ActionTypeStartTransaction:
                Timber.i("Action: StartTransaction");
                setState(State.StateStart);
                break;

            case ActionTypeGetCardDetails:
                Timber.i("Action: Get Card Details");
                checkList.cardDetailsRequested = true;
                setState(State.StateGetCardDetails);
                break;

            case ActionTypeCloseConnection:
                setState(State.StateCloseConnection);
                break;

            case ActionTypeGetNextP2PEFile:
                // Moves to the next key file name; StateP2PEGetFile ends the read once the index
                // passes the last name.
                fileIndex++;
                setState(State.StateP2PEGetFile);
                break;

            case ActionTypeGetNextConfigValidationFile:
                // Moves to the next configuration file; StateConfigValidationValidationGetFile
                // ends the loop once the index reaches the list size.
                configFileIndex++;
                setState(State.StateConfigValidationValidationGetFile);
                break;

            case ActionTypeVoiceReferralNotification:
                Timber.i("Action: ActionTypeVoiceReferralNotification");
                finishOnlineProcessing(OnlineDataType.VoiceReferral);
                break;

            case ActionTypeDelayOnlineProcessing:
                Timber.i("Action: ActionTypeDelayOnlineProcessingNotification");
                finishOnlineProcessing(OnlineDataType.Delayed);
                break;

            case ActionTypeMerchantTerminate:
                Timber.i("Action: ActionTypeCancelTransaction");
                // Acts only when the merchant terminate flag is set. With a termination pending,
                // queued work is dropped and a single abort sent, whose reply leads to
                // StateTerminate or a void in processResponseMessage.
                if (checkList.merchantTerminate) {
                    errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                    checkList.terminated = true;
                    if (checkList.terminationPending) {
                        actionQueue.clear();
                        actionQueue.add(MiuraCommandFactory.abort());
                    }
                }
                break;

            case ActionTypeTerminate:
                Timber.i("Action: ActionTypeTerminate");
                // Marks the transaction terminated; with a termination pending, the queue is
                // replaced by one abort so the abort reply ends the transaction.
                checkList.terminated = true;
                if (checkList.terminationPending) {
                    actionQueue.clear();
                    actionQueue.add(MiuraCommandFactory.abort());
                }
                break;

            case ActionTypeSignatureVerificationCallback:
                Timber.i("Action: ActionTypeSignatureVerificationCallback");
                processTransactionSignature();
                break;

            case ActionTypeVoiceReferralCallback:
                Timber.i("Action: ActionTypeVoiceReferralCallback");
                runVoiceReferral();
                break;

            case ActionTypePartialApprovalCallback:
                Timber.i("Action: ActionTypePartialApprovalCallback");
                runPartialApprovalConfirmation();
                break;

            case ActionTypeForcedAcceptanceCallback:
                Timber.i("Action: ActionTypeForcedAcceptanceCallback");
                runForcedAcceptance();
                break;

            case ActionTypeDeferredAuthCallback:
                Timber.i("Action: ActionTypeDefferedAuthCallback");
                runDeferredAuthorization();
                break;

            case ActionTypeIdVerificationCallback:
                Timber.i("Action: ActionTypeIdVerificationCallback");
                runIdVerification();
                break;

            case ActionTypeSignatureCaptureCallback:
                Timber.i("Action: ActionTypeSignatureCaptureCallback");
                runSignatureCapture();
                break;

            case ActionTypePause:
                Timber.i("Action: ActionTypePause");
                // Sleeps the writer thread for the given milliseconds, which pauses the device
                // exchange; routeOnlineResult and routeTransactionResult queue 2000 ms after
                // showing PIN Blocked.
                if (action.getData() != null && action.getData() instanceof Integer) {
                    long pause = (Integer) action.getData();
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        Timber.i("Pause interrupted");
                    }
                } else {
                    Timber.w("Object null or is of invalid type");
                }
                break;

        }
    }

    /**
     * Sends the completion to the host and enters StateComplete, except for an offline completion
     * while offline is allowed, which only clears offlineRecorded and leaves the state where it
     * is.
     */
    private void finishOnlineProcessing(final OnlineDataType onlineDataType) {
        checkList.merchantTerminate = false;
        boolean deferred = checkList.offlineAllowed && (onlineDataType == OnlineDataType.Offline);

        if (deferred) {
            checkList.offlineRecorded = false;
        } else {
            requestResponse = completeTransaction(buildCompletionDetails(onlineDataType));
            setState(State.StateComplete);
        }

    }

    /**
     * Builds what the base completeTransaction sends: completion type, card mask, ICC tags, issuer
     * data and any extended properties. It returns null for a type not listed below, such as Auth.
     */
    private CompletionDetails buildCompletionDetails(OnlineDataType completionType) {
        CompletionDetails transactionDetails = new CompletionDetails();

        OnlineData onlineData = buildOnlineData(completionType);
        String amount = null;

        // The check code is made only when confirmation or a check code is required, from the
        // current UTC time, the total amount and the card BIN.
        if (checkList.confirmationRequired || checkList.checkCodeRequired) {
            amount = CardDataUtils.addToAmount(this.amount, this.amountMinor);
            String utcTime = DateUtils2.formatUtc(new Date());
            this.checkCode = DateUtils2.buildCheckCode(utcTime, amount, getCardBin());
        }

        switch (completionType) {
            case Conf:
                transactionDetails.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.Conf);
                break;
            case Void:
                transactionDetails.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.Void);
                break;
            case Offline:
                transactionDetails.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.Offline);
                break;
            case VoiceReferral:
                transactionDetails.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.VoiceReferral);
                break;
            case DeferredAuth:
                transactionDetails.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.DeferredAuth);
                break;
            case Delayed:
                transactionDetails.setCompletionType(TransactionRegisterEntry.CompletionDetailsType.DelayOnline);
                break;
            default:
                return null;
        }

        transactionDetails.setCardMask(terminalId);
        transactionDetails.setTags(onlineData.getIccTags());
        transactionDetails.setAuthCode(pendingIssuerData);
        if (onlineData.getExtendedProperties().size() > 0) {
            transactionDetails.setExtendedProperties(onlineData.getExtendedProperties());
        }

        return transactionDetails;
    }

    /**
     * Reads a swiped card's tag map. A 5F22 entry wins: its text becomes responseCode and true is
     * returned. Otherwise encrypted details in DFAE02 become terminalId in upper-case hex, with
     * the key serial and track 2 read alongside, and true needs all three set. No map, an empty
     * map or neither tag gives false.
     */
    private boolean parseOnlineTags() {
        if (pendingData != null && pendingData.size() > 0) {
            ArrayList<Integer> encryptedCardDetails = pendingData.get("dfae02");
            ArrayList<Integer> responseCodeList = pendingData.get("5f22");

            if (responseCodeList != null && responseCodeList.size() > 0) {
                responseCode = CardDataUtils.intsToString(responseCodeList).toUpperCase(Locale.US);
                return responseCode != null;
            }  else if (encryptedCardDetails != null) {
                terminalId = TlvCodec.toHexString(encryptedCardDetails, encryptedCardDetails.size()).toUpperCase(Locale.US);

                ArrayList<Integer> dukptKsnArray = pendingData.get("dfae03");
                if (dukptKsnArray != null) {
                    dukptKsn = TlvCodec.toHexString(dukptKsnArray, dukptKsnArray.size()).toUpperCase(Locale.US);
                }

                ArrayList<Integer> track2Array = pendingData.get("dfae22");
                if (track2Array != null && track2Array.size() > 0) {
                    track2 = CardDataUtils.intsToString(track2Array).toUpperCase(Locale.US);
                }

                return (terminalId != null && dukptKsn != null && track2 != null);
            }
        }
        return false;
    }

    /**
     * A whitelisted card sends its clear track 2 data under 5F22 in place of encrypted card
     * details; it becomes the card data of this read.
     */
    private void applyResponseCode(String clearTrack2) {
        track2 = clearTrack2;
        maskedTrack2 = CardDataUtils.maskPan(clearTrack2, 6);
    }

    /**
     * Splits iccTags into host ICC tags and extended properties. Encrypted details are renamed,
     * the key serial and PIN fields become properties, the masked PAN is dropped, and both track-2
     * tags set track2. Chip and contactless reads also get missing default tags and terminal
     * capabilities.
     */
    Pair<List<ICCTag>, List<ExtendedProperty>> isLocalAmountChecked() {
        ArrayList<ICCTag> tagList = new ArrayList<>();
        ArrayList<ExtendedProperty> propertyList = new ArrayList<>();
        Hashtable<String, ICCTag> tagTable = new Hashtable<>();

        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag iccTag : iccTags) {
                // setID renames the stored tag object itself, so iccTags keeps the new name after
                // this call as well.
                if (iccTag.getID().equalsIgnoreCase("0xdfae02")) {
                    iccTag.setID("EncryptedCardDetails");
                } else if (iccTag.getID().equalsIgnoreCase("0xdfae03")) {
                    propertyList.add(new ExtendedProperty("dukptproduct", "MI01"));
                    propertyList.add(new ExtendedProperty("dukptksn", iccTag.getValue().toUpperCase(Locale.US)));
                    continue;
                } else if (iccTag.getID().equalsIgnoreCase("0xdfae5a")) {
                    continue;
                } else if (iccTag.getID().equalsIgnoreCase("0xDFAE04") && (pinFlags.flags & Flags.FLAG_TWO) == Flags.FLAG_TWO) {
                    checkList.onlinePinUsed = true;
                    propertyList.add(new ExtendedProperty("onlinepin-type", "DUKPT"));
                    propertyList.add(new ExtendedProperty("onlinepin-product", "MI01"));
                    propertyList.add(new ExtendedProperty("onlinepin-block", iccTag.getValue().toUpperCase(Locale.US)));
                    continue;
                }
                else if (iccTag.getID().equalsIgnoreCase("0xDFAE05")) {
                    propertyList.add(new ExtendedProperty("onlinepin-dukptksn", iccTag.getValue().toUpperCase(Locale.US)));
                    continue;
                }
                else if (iccTag.getID().equalsIgnoreCase("0xdfae57")){
                    track2 = iccTag.getValue().toUpperCase(Locale.US);
                    continue;
                } else if (iccTag.getID().equalsIgnoreCase("0xdfae6b")) {
                    track2 = iccTag.getValue().toUpperCase(Locale.US);
                }


                // Keyed by lower-case id so that addDefaultIccTags can look up the ids it adds.
                tagTable.put(iccTag.getID().toLowerCase(Locale.getDefault()), iccTag);
                tagList.add(normalizeTag(iccTag));
            }

            // Only chip and contactless reads get default tags and terminal capabilities; a swipe
            // keeps its tags as they came.
            if (interfaceType != PinPad.InterfaceType.ContactMag) {
                tagList = addDefaultIccTags(tagTable, tagList);
                applyTerminalCapabilities(tagList, properties);
            }
        }

        return new Pair<>(tagList, propertyList);
    }

    /**
     * Adds all-zero values of 5 and 6 bytes for these two tags when the card did not supply them;
     * tags already present are left as they are.
     */
    private ArrayList<ICCTag> addDefaultIccTags(Hashtable<String, ICCTag> tagTable, ArrayList<ICCTag> tagList) {
        if (!tagTable.containsKey("0x95")) {
            tagList.add(new ICCTag("0x95", "0000000000"));
        }

        if (!tagTable.containsKey("0x9f03")) {
            tagList.add(new ICCTag("0x9F03", "000000000000"));
        }

        return tagList;
    }

    /**
     * Takes one message if one is waiting. A response arriving here has no command waiting for it
     * and is dropped; unsolicited messages are processed. True means a message was taken, which
     * keeps CommandWriter draining messages before it sends.
     */
    private boolean waitForMessage() {
        Timber.d("waitForMessage");
        QueuedMessage message = messageSlot.take();

        if (message != null) {


            handleIntList(message.data, true);
            switch (message.type) {
                case MessageTypeResponse:
                    break;
                case MessageTypeUnsolicited:
                    processUnsolicitedMessage(message.data);
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * ***************************************************************************
     * Message handling
     * ***************************************************************************
     */
    /**
     * Process the response from the given message type.
     *
     * @param messageType Type of message
     * @param data        Data received in response to the message
     */
    private void processResponseMessage(MiuraCommand.MiuraCommandType messageType, ArrayList<Integer> data) {
        Timber.i("Process Response Message - %s", messageType);

        // length counts payload bytes. In the cases below a second-to-last byte of 0x9f is treated
        // as an error reply whose code is the last byte.
        int length = data.size();
        switch (messageType) {
            case UsbDisconnect: {
                if (connectionType == ConnectionType.Usb) {
                    // A disconnect started by closeConnection or cancelOperation is released
                    // first; otherwise the reply moves a file update or a USB close flow on.
                    if (usbDisconnectPending) {
                        synchronized (usbLock) {
                            usbDisconnectPending = false;
                            usbLock.notifyAll();
                        }
                    } else if (state == State.StateUpdatingConfigFiles) {
                        setState(State.StateConfigUpdateComplete);
                    } else if (state == State.StateUsbDiconnect) {
                        setState(State.StateUsbDiconnectComplete);
                    }
                }
                break;
            }

            case GetDeviceInfo:
                // An error reply only clears deviceInfoPending; either way the check continues in
                // StateDeviceInfoCheckCompleted.
                if (data.get(length - 2) == 0x9f) {
                    deviceInfoPending = false;
                } else {
                    parseDeviceCapabilities(data);
                }

                setState(State.StateDeviceInfoCheckCompleted);
                break;

            case GetConfiguration:
                handleConfigFile(data);
                break;

            case ResetDevice:
                // The reset reply carries the component list only during the version checks.
                // During a clock update it marks the reset after a date change as done, and in
                // other states it is ignored.
                if (state == State.StateGetSoftwareVersion || state == State.StateSoftwareValidationStart) {
                    handleSoftwareFile(data);
                } else if (state == State.StateSystemClockUpdate) {
                    setState(State.StateSystemClockUpdateComplete);
                }
                // else ignore device reset result
                break;

            case StartTransaction:
            case StartContactlessTransaction:
            case ContinueTransactionTRM:
            case ContinueTransaction:
                // Error replies carry a status code for handleTransactionResponseCode; any other
                // reply is a card result for handleCardResult.
                if (data.get(length - 2) == 0x9f) {
                    handleTransactionResponseCode(data.get(length - 1));
                } else {
                    handleCardResult(data);
                }
                break;

            case P2PEStatus:
                handleP2PEStatus(data);
                break;

            case P2PEInitialise:
                handleP2PEInitialise(data);
                break;

            case P2PEImport:
                handleP2PEImport(data);
                break;

            case GetSystemClock:
                updateSystemClock(data);
                break;

            case ReadBinary:
                storeFileData(data);
                break;

            case SelectFile:
                handleGetFileResponse(data);
                break;

            case GetNumericData:
                if (data.get(length - 2) == 0x9f) {
                    // Cancelling the gratuity entry leaves no gratuity and continues; cancelling
                    // the account choice terminates with PinPadUserCancelled.
                    if (state == State.StateRequestGratuity) {
                        amountMinor = 0L;
                        setState(State.StateGratuityComplete);
                    } else if (state == State.StateRequestCreditOrDebitSelection) {
                        errors.add(TransactionErrorCode.PinPadUserCancelled);
                        setState(State.StateTerminate);
                    }
                } else if (state == State.StateRequestGratuity) {
                    parseAmount(data);
                    setState(State.StateGratuityComplete);
                } else if (state == State.StateRequestCreditOrDebitSelection) {
                    // Answer "1" goes on as chosen, "2" sets alternateAccountSelected first, and
                    // any other answer asks again with a new numeric entry.
                    String selection = parseMessageText(data);
                    if (selection.equals("1")) {
                        setState(State.StateCreditOrDebitSelectionCompleted);
                    } else if (selection.equals("2")) {
                        checkList.alternateAccountSelected = true;
                        setState(State.StateCreditOrDebitSelectionCompleted);
                    } else {
                        actionQueue.add(MiuraCommandFactory.getNumericData());
                    }
                }
                break;

            case OnlinePin: {
                if (data.get(length - 2) == 0x9f) {
                    errors.add(TransactionErrorCode.PinPadTransactionTerminated);
                    setState(State.StateTerminate);
                } else {
                    // A three-byte reply carries an error code in its first byte; codes 8 to 11
                    // map to specific errors and every other code to PinPadTransactionTerminated.
                    if (length == 3) { // PIN Pad returned an error code

                        switch (data.get(0)) {
                            case 8:
                                errors.add(TransactionErrorCode.PinPadUserCancelled);
                                setState(State.StateTerminate);
                                break;

                            case 9:
                                errors.add(TransactionErrorCode.OnlinePINInternalError1);
                                setState(State.StateTerminate);
                                break;

                            case 10:
                                errors.add(TransactionErrorCode.OnlinePINInternalError2);
                                setState(State.StateTerminate);
                                break;

                            case 11:
                                errors.add(TransactionErrorCode.OnlinePINInternalError3);
                                setState(State.StateTerminate);
                                break;
                            default:
                                errors.add(TransactionErrorCode.PinPadTransactionTerminated);
                                setState(State.StateTerminate);
                                break;
                        }
                    } else {
                        // PIN entry succeeded: the PIN block and its key serial are taken from the
                        // reply before going online.
                        notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);

                        extractContactlessTags(data);

                        setState(State.StateOnlineAuthorisation);
                    }
                }
                break;
            }

            case GetSecureData:
            case GetStoredSecureData:
                // Each known code adds its error, an unknown code adds none, and the transaction
                // terminates in all these cases.
                if (data.get(length - 2) == 0x9f) {
                    switch (data.get(length - 1)) {
                        case 0x41:
                            errors.add(TransactionErrorCode.PinPadUserCancelled);
                            break;

                        case 0x0d:
                            errors.add(PaymentDeviceErrorCode.PinPadInternalModuleError);
                            break;

                        case 0xE0:
                            errors.add(PaymentDeviceErrorCode.PinPadIncorrectP2PEStatus);
                            break;

                        case 0x0f:
                            errors.add(PaymentDeviceErrorCode.UnsupportedCommand);
                            break;

                        case 0xe1:
                        case 0xe2:
                        case 0xe6:
                            errors.add(TransactionErrorCode.InvalidDataInCommandError);
                            break;

                        case 0xe3:
                        case 0xe4:
                            errors.add(TransactionErrorCode.PinpadDukptKeyFailure);
                            break;

                        case 0xe5:
                            errors.add(PaymentDeviceErrorCode.PinPadEncryptionError);
                            break;

                        default:
                            break;
                    }

                    setState(State.StateTerminate);
                } else if (messageType == MiuraCommand.MiuraCommandType.GetSecureData) {
                    setState(State.StateGetSecureDataContinue);
                } else {
                    processCardTags(data);

                    setState(State.StateOnlineAuthorisation);
                }

                break;

            case Abort:
                // An approved or partly approved online result is voided when voidOnAbort is set.
                // An abort in a fall-forward state with archived contactless tags completes from
                // that earlier read. In StateGetCardDetailsComplete it shows remove card and idles
                // only if details were requested. Anything else terminates.
                if (checkList.voidOnAbort && checkList.onlineAuthorised && authResponse != null && (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
                    setState(State.StateOnlineVoid);
                } else if ((state == State.StateICCOrSwipeRequestedByContactless || state == State.StateICCRequestedByContactless) && previousIccTags != null) {
                    finishTransaction();
                } else if (state == State.StateGetCardDetailsComplete) {
                    if (checkList.cardDetailsRequested) {
                        displayRemoveCard();
                        setState(State.StateIdle);
                    }
                } else {
                    setState(State.StateTerminate);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Maps a transaction error status to an error. Unless a case clears clTerminated, the
     * transaction ends afterwards: a void when the host already approved, otherwise
     * StateTerminate. For example 0x42 adds TimeOutErrorContactless and, with no approval,
     * terminates.
     */
    private void handleTransactionResponseCode(int SW2) {
        Timber.i("Process Command Response Code In Transaction - SW2=0x%02X", SW2);
        boolean clTerminated = true;
        switch (SW2) {
            case 0x21: // Invalid data in command
                errors.add(TransactionErrorCode.InvalidDataInCommandError);
                break;

            case 0x22: // Terminal not ready
                errors.add(TransactionErrorCode.TerminalNotReadyError);
                break;

            case 0x23: // No card in slot
                errors.add(TransactionErrorCode.NoSmartcardInSlotError);
                break;

            case 0x25: // Invalid card response
                errors.add(TransactionErrorCode.InvalidCardResponseError);
                break;

            case 0x26: // Transaction already in progress
                errors.add(TransactionErrorCode.TransactionAlreadyInProgressError);
                break;

            case 0x27: // Missing data in command
                errors.add(TransactionErrorCode.MissingDataInCommandError);
                break;

            case 0x2a: // Missing File
                errors.add(TransactionErrorCode.MissingFileError);
                break;

            case 0x28:
            case 0x30:
                // Fall back to the magnetic stripe where allowed
                if (!checkList.onlineAuthorised && properties.isCardDataContactlessCapable()) {
                    setState(State.StateEmvMsrFallback);
                    clTerminated = false;
                } else {
                    // With an SCA requirement in force there is no fallback, and the failed read
                    // is recorded as a chip read failure.
                    if (contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                        Timber.w("Terminal cannot fallback for an SCA transaction");
                        errors.add(TransactionErrorCode.ChipReadFailure);
                    } else {
                        errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    }
                }
                break;

            case 0xcf: // Contactless hardware error
                errors.add(TransactionErrorCode.ContactlessHardwareError);
                break;

            case 0x40: // Invalid Issuer Public Key Error
                errors.add(TransactionErrorCode.InvalidIssuerPublicKeyError);
                break;

            // 0x43 and 0x44 add no error and leave the transaction running.
            case 0x43:
            case 0x44:
                clTerminated = false;
                break;

            case 0x41: // User Cancel
                errors.add(TransactionErrorCode.PinPadUserCancelled);
                break;

            case 0x42: // Time Out
                errors.add(TransactionErrorCode.TimeOutErrorContactless);
                break;

            case 0xc1:
                // Without an SCA requirement the interface goes back to Unknown, so the next card
                // read decides it, before chip or swipe is prompted.
                if (contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    interfaceType = InterfaceType.Unknown;
                }
                setState(State.StateICCOrSwipeRequestedByContactless);
                clTerminated = false;
                break;

            case 0xc2: // Try Another Interface
                // The contactless error tone plays at most once per transaction, only when the
                // device does not play its own tones and the ringer is on; a SecurityException
                // clears the flag so a later attempt can still play it.
                if (!getDeviceCapabilities().deviceTonesEnabled && !checkList.contactlessErrorTonePlayed && AudioUtils.isRingerOn()) {
                    checkList.contactlessErrorTonePlayed = true;

                    try {
                        AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                    } catch (SecurityException e) {
                        Timber.wtf(e);
                        checkList.contactlessErrorTonePlayed = false;
                    }
                }

                checkList.tryAnotherInterface = true;

                // Without manual input capability the display says try another card and
                // contactless restarts; otherwise a prompt for the enabled interfaces is shown and
                // no new read is started here.
                if (!properties.isManualCardDataInputCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Try Another\nCard"));
                    setState(State.StateContactlessStart);
                } else if (properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                    actionQueue.add(PromptCommands.promptFor(PROMPTS_CONTACTLESS_ONLY));
                } else if (properties.isCardDataIccCapable()) {
                    actionQueue.add(PromptCommands.promptFor(PROMPT_INSERT_CARD_ANOTHER_FORMAT));
                } else if (properties.isCardDataContactlessCapable()) {
                    actionQueue.add(PromptCommands.promptFor(PROMPT_SWIPE_ANOTHER_FORMAT));
                } else {
                    actionQueue.add(PromptCommands.promptFor(PROMPT_PRESS_ANOTHER_FORMAT));
                }

                clTerminated = false;
                break;

            case 0xc3:
                setState(State.StateICCRequestedByContactless);
                clTerminated = false;
                break;


            default:
                errors.add(TransactionErrorCode.PinPadTransactionTerminated);
                break;
        }

        // clTerminated still set means the transaction ends here, so the card is marked no longer
        // active.
        if (clTerminated) {
            checkList.transactionActive = false;
            if (checkList.onlineAuthorised && authResponse != null && (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
                dispatchAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
            } else {
                setState(State.StateTerminate);
            }
        }
    }

    /**
     * Parses the stored secure data reply: key serial to dukptKsn, encrypted data to
     * pendingIssuerData and masked track 2 to maskedTrack2. An unsupported scheme records the
     * error and queues an abort, skipping the remaining tags; otherwise the card details are sent
     * once.
     */
    private void processCardTags(ArrayList<Integer> data) {
        // Offset 1 skips the template byte; the entries begin after the length field, whose own
        // size readLength reports.
        TlvCodec.TlvLengthResult lenFormat = TlvCodec.readLength(data, 1);
        int i = lenFormat.getSize() + 1;
        ArrayList<TlvCodec.TlvEntry> tlvList = TlvCodec.parseEntries(data, i, lenFormat.getLength());

        for (TlvCodec.TlvEntry entry : tlvList) {
            if (entry.getName().equalsIgnoreCase("dfae03")) {
                ArrayList<Integer> value = entry.getValue();
                dukptKsn = TlvCodec.toHexString(value, value.size()).toUpperCase(Locale.US);
            } else if (entry.getName().equalsIgnoreCase("dfae02")) {
                ArrayList<Integer> value = entry.getValue();
                pendingIssuerData = TlvCodec.toHexString(value, value.size()).toUpperCase(Locale.US);
            } else if (entry.getName().equalsIgnoreCase("dfa208")) {
                maskedTrack2 = TlvCodec.toAscii(entry.getValue());
                if (!CardDataUtils.isSchemeSupported(null, maskedTrack2, properties)) {
                    errors.add(TransactionErrorCode.CardSchemeNotSupported);
                    checkList.transactionActive = false;
                    actionQueue.add(MiuraCommandFactory.abort());
                    return;
                }
                if (!checkList.emvDataSent) {
                    sendEmvData();
                }
            }
        }
    }

    /**
     * Processes unsolicited pinpad messages.
     *
     * @param message - asynchronous message received from the pinpad
     */
    void processUnsolicitedMessage(ArrayList<Integer> message) {
        Timber.i("processUnsolicitedMessage");

        // The first byte is the template: 0xe1 carries card status in tag 48 or a key press in
        // DFA205, 0xe6 a status code in tag C3, and other templates are ignored.
        int tagMsgType = message.get(0);
        switch (tagMsgType) {
            case 0xe1:
                TlvCodec.TlvLengthResult lenFormat = TlvCodec.readLength(message, 1);
                int i = lenFormat.getSize() + 1;
                Hashtable<String, ArrayList<Integer>> tagsMap = TlvCodec.parseTagMap(message, i, lenFormat.getLength());
                if (tagsMap.size() != 0) {
                    // Card status takes precedence; a key press is read only when tag 48 is absent
                    // from the message.
                    if (tagsMap.get("48") != null) {
                        handleScriptResult(tagsMap);
                    } else {
                        ArrayList<Integer> tagSP = tagsMap.get("dfa205");
                        if (tagSP != null) {
                            handleUserKey(tagSP);
                        }
                    }
                }
                break;
            case 0xe6:
                lenFormat = TlvCodec.readLength(message, 1);
                i = lenFormat.getSize() + 1;
                tagsMap = TlvCodec.parseTagMap(message, i, lenFormat.getLength());
                if (tagsMap.size() != 0) {
                    ArrayList<Integer> tlvElement = tagsMap.get("c3");

                    if (tlvElement != null) {
                        // Codes without a case fall to default and change nothing.
                        switch (tlvElement.get(0)) {
                            case 0x01: // Device communications ready
                                // A "device communications ready" status sets readyForCommands,
                                // which lets MessageSlot.take() return when actions are waiting.
                                readyForCommands = true;
                                Timber.i("deviceCommsReady = true");
                                break;

                            case 0x02: // PIN notifications
                                tlvElement = tagsMap.get("dfa101");
                                if (tlvElement != null) {
                                    int dfa101 = tlvElement.get(0);
                                    if (dfa101 == 0xff) {
                                        notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);
                                    }
                                }

                                tlvElement = tagsMap.get("dfa102");
                                if (tlvElement != null) {
                                    switch (tlvElement.get(0)) {
                                        case 0x01:
                                            notifyTransactionUpdate(TransactionUpdate.LastPinEntry);
                                            break;

                                        case 0x03:
                                            notifyTransactionUpdate(TransactionUpdate.PinEntryIncorrect);
                                            break;

                                        case 0x05:
                                            notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);
                                            break;

                                        default:
                                            break;
                                    }
                                }

                                break;
                            case 0x03: // Application Selection Started
                                notifyTransactionUpdate(TransactionUpdate.ApplicationSelectionStarted);
                                break;

                            default:
                                break;

                            case 0xce: // Contactless Error
                                if (!getDeviceCapabilities().deviceTonesEnabled && !checkList.contactlessErrorTonePlayed && AudioUtils.isRingerOn()) {
                                    checkList.contactlessErrorTonePlayed = true;
                                    AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                                }
                                break;

                            case 0xcb: // Contactless Success
                                if (!getDeviceCapabilities().deviceTonesEnabled && !checkList.contactlessSuccessTonePlayed && AudioUtils.isRingerOn()) {
                                    checkList.contactlessSuccessTonePlayed = true;
                                    AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessSuccess);
                                }
                                break;

                            // Plays the error tone once and clears the success-tone flag, so a
                            // later contactless success can sound again.
                            case 0xc0:
                                if (!getDeviceCapabilities().deviceTonesEnabled && !checkList.contactlessAlertTonePlayed && AudioUtils.isRingerOn()) {
                                    checkList.contactlessAlertTonePlayed = true;
                                    checkList.contactlessSuccessTonePlayed = false;
                                    AudioUtils.playTone(AudioUtils.CardEaseMobileTones.ContactlessError);
                                }
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * previousState lets StateIdle tell a finished transaction from other entries. Each case
     * either queues device commands or MiuraAction steps for the writer, or moves straight on to
     * another state.
     */
    private void setState(State state) {
        State previousState = this.state;
        this.state = state;
        String acvDisplayMessage;
        switch (this.state) {
            case StateIncompatibleOS:
                // The close starts before the failure is reported; over USB it only queues the
                // disconnect command, so the report goes out first.
                setState(State.StateCloseConnection);
                notifyConfigurationResult(false, ConfigurationErrorCode.IncompatibleOSWithAppMode);
                break;
            case StateIncompatibleConfiguration:
                setState(State.StateCloseConnection);
                notifyConfigurationResult(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);
                break;
            case StateSoftwareValidationStart:
                Timber.i("Set state: Software Validation Start");
                // A fresh map for the versions read from the reset reply, which reaches
                // handleSoftwareFile because of this state.
                fileVersions = new HashMap<String, String>();
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                break;
            case StateGetSoftwareVersion:
                Timber.i("Set state: Get Software Version");
                // The ResetDevice reply lists component versions, which handleSoftwareFile
                // compares with the TMS file list.
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Checking\nConfiguration\n"));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                break;
            case StateSoftwareValidationComplete:
                Timber.i("Set state: Software Validation Complete");
                // A version outside the allowed list was already reported by checkFirmwareVersions
                // and ends configuration as incompatible.
                if (!checkFirmwareVersions()) {
                    setState(State.StateIncompatibleConfiguration);
                } else {
                    setState(State.StateP2PEStart);
                }
                break;
            case StateConfigUpdateRequired:
                Timber.i("Set state: Config Update Required");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, updatingMessage));
                // Software files come first: a reboot notice is raised, configUpdatePending makes
                // the flow wait for the reboot, and the kernel version from TMS is recorded and
                // saved after each file is queued.
                if (configFiles != null && configFiles.size() > 0) {
                    notifyFirmwareUpdate();
                    configUpdatePending = true;
                    Set<String> fileKeys = configFiles.keySet();
                    for (String key : fileKeys) {
                        byte[] data = configFiles.get(key).getFileData();

                        String fileName = configFiles.get(key).getFileName();
                        if (fileName != null) {
                            key = fileName;
                        }
                        writeFile(key, data);
                        properties.setKernelVersionOnPinpad(properties.getLastTmsKernelVersion());

                        try {
                            properties.saveAllSettings(false);
                        } catch (ChipDnaMobileException e) {
                        }
                    }
                } else if (configUpdateFiles != null && configUpdateFiles.size() > 0) {
                    actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.SetSystemClock));
                    notifyConfigurationUpdate();
                    configUpdatePending = false;
                    Set<String> fileKeys = configUpdateFiles.keySet();

                    for (String key : fileKeys) {
                        byte[] data = configUpdateFiles.get(key).getFileData();
                        String fileName = configUpdateFiles.get(key).getFileName();
                        if (fileName != null) {
                            key = fileName;
                        }
                        writeFile(key, data);

                        // Matches any file name whose first three characters are mpi in any letter
                        // case.
                        if (key.length() >= 3 && key.substring(0, 3).compareToIgnoreCase("mpi") == 0) {
                            configUpdatePending = true;
                        }
                    }
                }
                // All writes are queued before the display, reboot notice and reset added in
                // StateUpdatingConfigFiles.
                setState(State.StateUpdatingConfigFiles);
                break;
            case StateUpdatingConfigFiles:
                // Queued after the file writes, so the message, reboot notice and reset run only
                // after every write command has had its reply.
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, updateCompleteMessage));
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeNotifyRebootingDevice));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                // Both link types move straight on to StateConfigUpdateComplete.
                if (connectionType == ConnectionType.Usb) {
                    setState(State.StateConfigUpdateComplete);
                } else {
                    setState(State.StateConfigUpdateComplete);
                }
                break;
            case StateConfigUpdateComplete:
                Timber.i("Set state: Config Update Complete");
                // While a reboot is awaited nothing more is queued; when the link drops after the
                // reset, CommandWriter sees this state and ends without terminating anything.
                if (!configUpdatePending) {
                    if (properties.isPciP2PESupported()) {
                        setState(State.StateConfigValidationStart);
                    } else {
                        setState(State.StateP2PEStart);
                    }
                }
                break;
            case StateConfigValidationStart:
                Timber.i("Set state: Config Validation Start");
                // Firmware older than 1-42 skips the configuration list and goes to software
                // validation; newer firmware asks for it, and handleConfigFile routes the reply to
                // processing because of this state.
                if (properties.isPciP2PESupported()) {
                    commandList = new ArrayList<>();
                    if (isFirmwareNewerThan("1-42")) {
                        configFileIndex = 0;
                        actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.GetConfiguration));
                    } else {
                        setState(State.StateSoftwareValidationStart);
                    }
                }
                break;
            case StateConfigValidationProcessFiles:
                Timber.i("Set state: Config Validation Process Files");
                ArrayList<String> whitelistedFiles = properties.getPciP2PEConfiguration().filterFileNames(deviceStatus.getMake(),
                        deviceStatus.getModel(), HASH_ALGORITHM, commandList);
                ArrayList<ConfigFile2> toRemove = new ArrayList<>();
                // A null whitelist empties the list, so no hash is read or checked and
                // verifyComponentHashes then passes.
                if (whitelistedFiles != null) {
                    for (ConfigFile2 command : commandList) {
                        if (!whitelistedFiles.contains(command.getName())) {
                            toRemove.add(command);
                        }
                    }
                    commandList.removeAll(toRemove);
                } else {
                    commandList.clear();
                }
                setState(State.StateConfigValidationValidationGetFile);
                break;
            case StateConfigValidationValidationGetFile:
                Timber.i("Set state: Config Validation Get File");
                // One SelectFile per listed file; each reply stores the file's hash and queues the
                // step that bumps configFileIndex and returns here.
                if (configFileIndex < commandList.size()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.SelectFile, commandList.get(configFileIndex).getName()));
                } else {
                    setState(State.StateConfigValidationComplete);
                }
                break;
            case StateConfigValidationComplete:
                Timber.i("Set state: Config Validation Complete");
                // A hash mismatch was already reported and ends configuration as incompatible; a
                // match goes on to check software versions.
                if (!verifyComponentHashes()) {
                    setState(State.StateIncompatibleConfiguration);
                } else {
                    setState(State.StateSoftwareValidationStart);
                }
                break;
            case StateP2PEStart:
                // A key marked available triggers fresh initialisation and key import; otherwise
                // only the current key status is read.
                importErrorCode = null;
                if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
                    setState(State.StateP2PEInitialise);
                } else {
                    setState(State.StateP2PEStatusCheck);
                }
                break;
            case StateP2PEStatusCheck:
                Timber.i("Set state: P2PE Status Check");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, MSG_CHECKING_SECURITY));
                // The status reply is handled by handleP2PEStatus, which either fails
                // configuration or goes to StateP2PECheckComplete.
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.P2PEStatus));
                break;
            case StateP2PEInitialise:
                Timber.i("Set state: P2PE Initialise");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, MSG_INITIALISING_SECURITY));
                // The reply goes to handleP2PEInitialise, which continues with reading the key
                // files on success.
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.P2PEInitialise));
                break;
            case StateP2PEGetRKIFiles:
                Timber.i("Set state: P2PE Get RKI Files");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, MSG_UPDATING_SECURITY));
                fileIndex = 0;
                fileData = new HashMap<String, ArrayList<Integer>>();
                setState(State.StateP2PEGetFile);
                break;
            case StateP2PEGetFile:
                Timber.i("Set state: P2PE Get File");
                // Each SelectFile reply gives the file size, queues read-binary chunks and then
                // the step to the next name. After the last name all four files must hold data, or
                // configuration fails with P2PEFailedToReadRKIFiles.
                if (fileIndex < fileNames.length) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.SelectFile, fileNames[fileIndex]));
                } else {
                    if (fileData.size() == fileNames.length) {
                        setState(State.StateP2PETmsRequest);
                    } else {
                        setState(State.StateCloseConnection);
                        notifyConfigurationResult(false, ConfigurationErrorCode.P2PEFailedToReadRKIFiles);
                    }
                }
                break;
            case StateP2PETmsRequest:
                Timber.i("Set state: P2PE TMS Request");
                try {
                    // A retry after an unknown key status asks for update info rather than file
                    // info; either request's failure closes the link and reports the error code
                    // the exception carries.
                    if (!cancelRequested)
                        keyBundle = commandQueue.requestFileInfo(properties, fileData);
                    else
                        keyBundle = commandQueue.requestUpdateInfo(properties, fileData);
                } catch (TmsUpdateException e) {
                    setState(State.StateCloseConnection);
                    notifyConfigurationResult(false, e.getErrorCode());
                    break;
                }
                // With no binary returned there is nothing to import, so configuration fails with
                // P2PEFailedToGetHSMFiles.
                if (keyBundle.getBinaries().size() > 0) {
                    setState(State.StateP2PEImport);
                } else {
                    setState(State.StateCloseConnection);
                    notifyConfigurationResult(false, ConfigurationErrorCode.P2PEFailedToGetHSMFiles);
                }
                break;
            case StateP2PEImport:
                Timber.i("Set state: P2PE Import");
                // Every returned binary is written before the import command, so the device holds
                // them when it imports; the import reply leads back to a status check.
                for (String key : keyBundle.getBinaries().keySet()) {
                    writeFile(key, keyBundle.getBinaries().get(key));
                }
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.P2PEImport));
                break;
            case StateCloseConnection:
                Timber.i("Set state: Close Connection");
                // USB goes through a disconnect command exchange first; Bluetooth and TCP/IP close
                // at once.
                if (connectionType == ConnectionType.Usb) {
                    setState(State.StateUsbDiconnect);
                } else {
                    closeConnection();
                }
                break;
            case StateP2PECheckComplete:
                Timber.i("Set state: P2PE Status Check Complete");
                // Reached after each status reply without its error bit; handleRkiKeyStatus
                // decides between finishing, retrying initialisation and failing.
                handleRkiKeyStatus();
                break;
            case StateDeviceInfoCheck:
                Timber.i("Set state: Device Info Check");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Checking Device\nInformation\n"));
                // Firmware 1-31 or newer is asked for its device info; older firmware carries on
                // as though the device had reported no contactless component.
                if (isFirmwareNewerThan("1-31")) {
                    actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.GetDeviceInfo));
                } else {
                    deviceInfoPending = false;
                    setState(State.StateDeviceInfoCheckCompleted);
                }
                break;
            case StateDeviceInfoCheckCompleted:
                Timber.i("Set state: Device Info Check Completed");
                // While processing, this ends the pin pad info request here, Idle first so that a
                // transaction started as soon as the request returns finds the device idle.
                // Otherwise the flow goes on to read the device configuration.
                if (processing) {
                    setState(State.StateIdle);
                    notifyPinPadInfoResult(true, (PaymentDeviceErrorCode) null);
                } else {
                    setState(State.StateGetConfiguration);
                }
                break;
            case StateGetConfiguration:
                Timber.i("Set state: Get Configuration");
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.GetConfiguration));
                break;
            case StateSystemClockCheck:
                Timber.i("Set state: Get System Clock");
                // The clock reply goes to updateSystemClock, which captures both times and enters
                // StateSystemClockUpdate.
                actionQueue.addElement(buildCommandOfType(MiuraCommand.MiuraCommandType.GetSystemClock));
                break;
            case StateSystemClockUpdate:
                // The clock is set only when device and phone differ by more than 60000 ms:
                // 10:00:00 against 10:02:00 differs by 120000 ms and is set, while 30 seconds
                // apart is left alone. If the device time is not today, a reset follows and its
                // reply completes this step.
                if (deviceClockSync != null && deviceClockSync.first != null && deviceClockSync.second != null
                        && Math.abs(deviceClockSync.first.getTime() - deviceClockSync.second.getTime()) > 60000) {
                    Timber.i("Set state: Set System Clock");
                    actionQueue.addElement(buildCommandOfType(MiuraCommand.MiuraCommandType.SetSystemClock));
                    if (DateUtils.isToday(deviceClockSync.first.getTime())) {
                        setState(State.StateSystemClockUpdateComplete);
                    } else {
                        Timber.i("System Clock Date Change - Reset");
                        actionQueue.addElement(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                    }
                } else {
                    setState(State.StateSystemClockUpdateComplete);
                }
                break;
            case StateSystemClockUpdateComplete:
                deviceClockSync = null;
                Timber.i("Set state: Set System Clock Complete");
                setState(State.StateConfigUpdateCheck);
                break;
            case StateConfigUpdateCheck:
                Timber.i("Set state: Config Update Check");
                // Files left by prepareUpdateFiles mean an update is needed; otherwise validation
                // runs when P2PE support is on, and the key check runs directly when it is off.
                if ((configFiles != null && configFiles.size() > 0) || (configUpdateFiles != null && configUpdateFiles.size() > 0)) {
                    setState(State.StateConfigUpdateRequired);
                } else {
                    if (properties.isPciP2PESupported()) {
                        setState(State.StateConfigValidationStart);
                    } else {
                        setState(State.StateP2PEStart);
                    }
                }
                break;
            case StateStart:
                Timber.i("Set state: Start");
                notifyTransactionUpdate(TransactionUpdate.StartingTransaction);
                // Reset, keyboard status and card status are queued before any prompt, so the
                // prompts that follow are sent only after those three replies.
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.KeyboardStatus));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.CardStatus));
                // With an estimate required, the amount is confirmed and gratuity offered before
                // card entry starts.
                if (isEstimateRequired()) {
                    setState(State.StateAmountConfirmation);
                } else {
                    startCardEntry();
                }
                break;
            case StateGetCardDetails:
                Timber.i("Set state: Get Card Details");
                notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);
                checkList.getCardDetailsStarted = true;
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.KeyboardStatus));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.CardStatus));
                startCardEntry();
                break;
            case StateGetCardDetailsStart:
                Timber.i("Set state: Get Card Details Start");
                // Blanks the display before the chip read starts.
                clearDisplay();
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.StartTransaction));
                break;
            case StateGetCardDetailsContactlessStart:
                Timber.i("Set state: Get Card Contactless Start");
                startContactlessTransaction();
                break;
            case StateGetCardDetailsComplete:
                Timber.i("Set state: Get Card Details Complete");
                notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
                clearDisplay();
                // The abort reply, handled while still in this state, shows remove card and
                // returns to idle when details were requested.
                actionQueue.add(MiuraCommandFactory.abort());
                break;
            case StateCardInserted:
                Timber.i("Set state: Card Inserted");
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
                // Amount confirmation, when required, comes before the chip read starts.
                if (isAmountConfirmationRequired()) {
                    setState(State.StateAmountConfirmation);
                } else {
                    setState(State.StateEmvStart);
                }
                break;
            case StateCardSwiped:
                Timber.i("Set state: Card Swiped");
                notifyTransactionUpdate(TransactionUpdate.CardSwiped);
                interfaceType = InterfaceType.ContactMag;
                // A readable swipe without the whitelist tag is checked for scheme support and
                // cash-only use, its details are reported once, and then it goes to confirmation,
                // the account choice or online; any failed check terminates.
                if (parseOnlineTags() && !hasIssuerTag(pendingData)) {
                    // The scheme is judged from the PAN held in track 2.
                    if (!CardDataUtils.isSchemeSupported(null, CardDataUtils.extractPan(track2), properties)) {
                        errors.add(TransactionErrorCode.CardSchemeNotSupported);
                        checkList.approved = false;
                        setState(State.StateTerminate);
                        break;
                    }

                    if (hasValidCardTag(iccTags, track2)) {
                        errors.add(TransactionErrorCode.AtmCashOnlyCard);
                        checkList.approved = false;
                        setState(State.StateTerminate);
                        break;
                    }
                    if (checkList.getCardDetailsOnly) {
                        if (!checkList.emvDataSent) {
                            sendEmvData();
                        }
                        setState(State.StateGetCardDetailsComplete);
                    } else {
                        if (!checkList.emvDataSent) {
                            sendEmvData();
                        }
                        if (isAmountConfirmationRequired()) {
                            setState(State.StateAmountConfirmation);
                        } else {
                            if (properties.isCreditDebitSelectionEnabled()) {
                                setState(State.StateCreditOrDebitSelection);
                            } else {
                                setState(State.StateOnlineAuthorisation);
                            }
                        }
                    }
                } else {
                    // A whitelist swipe with whitelisting on makes its clear track 2 the card
                    // data; a details-only read then completes, and every other case terminates
                    // with WhitelistCardPresented.
                    if (hasIssuerTag(pendingData)) {
                        if (responseCode != null && responseCode.length() > 0 && properties.isBinRangeWhitelistSupported()) {
                            applyResponseCode(responseCode);

                            if (checkList.getCardDetailsOnly) {
                                setState(State.StateGetCardDetailsComplete);
                                break;
                            }
                        }

                        errors.add(TransactionErrorCode.WhitelistCardPresented);
                        setState(State.StateTerminate);
                    } else {
                        errors.add(TransactionErrorCode.CardDetailsUnavailable);
                        setState(State.StateTerminate);
                    }
                }
                break;
            case StateCreditOrDebitSelection:
                Timber.i("Set state: Credit or Debit Selection");
                routeCreditOrDebit();
                break;
            case StateRequestCreditOrDebitSelection:
                Timber.i("Set state: Credit or Debit Request");
                actionQueue.add(MiuraCommandFactory.getNumericData());
                break;
            case StateCreditOrDebitSelectionCompleted:
                Timber.i("Set state: Credit or Debit Selection Completed");
                // Marked selected whichever route led here; online PIN then comes before
                // authorisation when required.
                checkList.creditOrDebitSelected = true;
                if (checkList.onlinePinRequired) {
                    setState(State.StateOnlinePin);
                } else {
                    setState(State.StateOnlineAuthorisation);
                }
                break;
            case StateAmountConfirmation:
                Timber.i("Set state: AmountConfirmation");
                // Default puts the symbol before the amount; codes listed RIGHT swap the two, and
                // codes missing from the map use the character code and a space in place of the
                // symbol.
                String currency = properties.getCurrency().getSymbol();
                acvDisplayMessage = String.format("Please confirm amount\n%s%s\n\n" + MSG_PRESS_X_TO_CANCEL, currency, CardDataUtils.addAndFormatAmount(amount, properties.getCurrency().getExponent(), amountMinor));
                if (CURRENCY_SYMBOL_POSITIONS.containsKey(properties.getCurrency().getNumericCode())) {
                    if (CURRENCY_SYMBOL_POSITIONS.get(properties.getCurrency().getNumericCode()) == CurrencySymbolPosition.RIGHT) {
                        acvDisplayMessage = String.format("Please confirm amount\n%s%s\n\n" + MSG_PRESS_X_TO_CANCEL, CardDataUtils.addAndFormatAmount(amount, properties.getCurrency().getExponent(), amountMinor), currency);
                    }
                } else {
                    acvDisplayMessage = String.format("Please confirm amount\n%s%s\n\n" + MSG_PRESS_X_TO_CANCEL, properties.getCurrency().getCharCode() + " ", CardDataUtils.addAndFormatAmount(amount, properties.getCurrency().getExponent(), amountMinor));
                }
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, acvDisplayMessage));
                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);
                break;
            case StateAmountConfirmed:
                Timber.i("Set state: AmountConfirmed");
                checkList.amountConfirmed = true;
                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);
                // Keyed entry goes to secure data entry, an estimate to the gratuity prompt;
                // otherwise the interface type picks the next step, and an Unknown interface
                // starts contactless.
                if (panKeyEntry) {
                    setState(State.StateGetSecureData);
                } else if (isEstimateRequired()) {
                    setState(State.StateStartGratuity);
                } else {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                    if (interfaceType == InterfaceType.ContactEMV) {
                        setState(State.StateEmvStart);
                    } else if (interfaceType == InterfaceType.ContactMag) {
                        if (properties.isCreditDebitSelectionEnabled()) {
                            setState(State.StateCreditOrDebitSelection);
                        } else {
                            setState(State.StateOnlineAuthorisation);
                        }
                    } else if (interfaceType == InterfaceType.Unknown) {
                        setState(State.StateContactlessStart);
                    } else if (interfaceType.isContactless()) {
                        // Contactless reads have already made their card decision, so the check
                        // list chooses signature, deferred authorisation, offline notice, forced
                        // acceptance or online authorisation, in that order.
                        if (checkList.signatureRequired && !checkList.signatureVerified) {
                            setState(State.StateSignatureVerification);
                        } else if (checkList.offlineApproved) {
                            if (checkList.deferredAuthorisationRequired) {
                                setState(State.StateDeferredAuthorization);
                            } else {
                                setState(State.StateOfflineNotification);
                            }
                        } else if (checkList.forcedAcceptanceRequired) {
                            setState(State.StateForcedAcceptance);
                        } else {
                            setState(State.StateOnlineAuthorisation);
                        }
                    }
                }
                break;
            case StateOnlinePin:
                Timber.i("Online Pin");
                notifyTransactionUpdate(TransactionUpdate.PinEntryStarted);
                // Swipes pass the raw track 2 bytes from the swipe tags; other reads convert the
                // track2 hex text into bytes.
                if (interfaceType == InterfaceType.ContactMag) {
                    actionQueue.add(MiuraCommandFactory.onlinePin(interfaceType, pendingData.get("dfae22"), amount, amountMinor, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent()));
                } else {
                    actionQueue.add(MiuraCommandFactory.onlinePin(interfaceType, TlvCodec.hexToIntList(track2), amount, amountMinor, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent()));
                }
                break;
            case StateTerminalRiskManagement:
                Timber.i("Set state: Terminal Risk Management");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ContinueTransactionTRM));
                break;
            case StateOnlineAuthorisation:
                Timber.i("Set state: OnlineAuthorisation");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                // A swipe decides whether a signature is needed before the capture check below.
                if (interfaceType == InterfaceType.ContactMag) {
                    checkMagStripeSignature();
                }

                // A signature still to be captured is taken before going online;
                // StateSignatureCaptureComplete then queues the online step.
                if (checkList.signatureRequired && properties.isSignatureCaptureSupported() && signature == null) {
                    setState(State.StateSignatureCapture);
                } else {
                    actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineAuthorisation));
                }
                break;
            case StateOnlineAuthComplete:
                Timber.i("Set state: OnlineAuthComplete");
                checkList.onlineAuthCompleted = true;
                // Host errors are added to the error set before the result is routed.
                if (authResponse != null) {
                    errors.addAll(authResponse.getErrorCodes());
                }

                handleOnlineResult();
                if (authResponse == null) {
                    // A decline has completed the transaction, and with it reset its state.
                    break;
                }

                if (interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) {
                    CardSchemeID id = CardDataUtils.getCardScheme(iccTags, "0xdfae57");
                    if (authResponse == null || (authResponse.getOnlineResult() == OnlineResult.Empty && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION)) {
                        errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
                    }

                    // Contactless reads sent back for contact or online PIN get an SCA decision
                    // from the scheme, the tags and the terminal configuration; a decided SCA
                    // hands over to handleContactlessScaState and stops here.
                    if (interfaceType.isContactless() && (authResponse.isFallbackToContact() || authResponse.isOnlinePinRequired()) && contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                        String contactlessConfiguration = properties.getTerminalConfiguration().getApplicationValueForType(CardDataUtils.getAidValue(iccTags), "9f66", Config.InterfaceType.ContactlessEMV);
                        contactlessScaRequired =
                                CardDataUtils.getContactlessScaRequired(getCardSchemeId(), iccTags, properties, authResponse, contactlessConfiguration);

                        if (contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                            if (getCardSchemeId() == CardSchemeIdEnum.VISA) {
                                closeScheduled = true;
                            }
                            handleContactlessScaState();
                            break;
                        }
                    } else {
                        // Any other case, including an SCA value set earlier, resets the SCA
                        // requirement to Unknown.
                        contactlessScaRequired = ContactlessSCARequired.ContactlessSCARequiredUnknown;
                    }

                    if (interfaceType == InterfaceType.ContactlessEMV && processType == ProcessType.OfflineDecline
                            && (id == CardSchemeID.MasterCard || id == CardSchemeID.Maestro) && transactionType == TransactionTypeEnum.REFUND) {
                        checkAuthorisationResponseCode();
                    } else {
                        // An account verification the card approved offline is finished here
                        // without ContinueTransaction; every other chip or contactless case sends
                        // the host reply to the card with ContinueTransaction.
                        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && processType == ProcessType.OfflineApproval) {
                            if (authResponse.getOnlineResult() == OnlineResult.Approved) {
                                checkList.offlineApproved = false;
                                if (checkList.signatureRequired) {
                                    setState(State.StateSignatureVerification);
                                    break;
                                } else if (checkList.merchantTerminated) {
                                    errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                                    checkList.terminated = true;
                                } else {
                                    checkList.approved = true;
                                }
                            }
                            setState(State.StateComplete);
                        } else {
                            actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ContinueTransaction));
                        }
                    }
                } else if (interfaceType == InterfaceType.PanKeyEntry) {
                    handlePanKeyEntryResult();
                } else {
                    handleOnlineResponse();
                }
                break;
            case StateOnlineConfirmation:
                Timber.i("Set state: OnlineConfirmation");
                checkList.confirmationPending = false;
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineConfirmation));
                break;
            case StateOnlineVoid:
                Timber.i("Set state: OnlineVoid");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
                break;
            case StateOfflineNotification:
                Timber.i("Set state: OfflineNotification");
                checkList.approved = true;
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOfflineNotification));
                break;
            case StateDelayOnlineProcessingNotification:
                Timber.i("Set state: DelayOnlineProcessingNotification");
                checkList.approved = true;
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDelayOnlineProcessing));
                break;
            case StateComplete:
                Timber.i("Set state: Complete");
                // Dropping queued entries keeps leftover prompts or commands from running after
                // the result is shown.
                actionQueue.clear();
                String balance = null;
                // Contactless reads may report an offline spending balance, formatted with the
                // currency exponent and shown under the result.
                if (interfaceType.isContactless()) {
                    String balanceString = CardDataUtils.getOfflineSpendingAmount(iccTags);
                    if (balanceString != null) {
                        balance = CardDataUtils.addAndFormatAmount(balanceString, properties.getCurrency().getExponent(), 0L);
                    }
                }
                if (checkList.approved) {
                    String message = "";
                    int line = 0;
                    if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        // Partial approval - display amount
                        String approvedAmount = properties.getCurrency().getSymbol() + CardDataUtils.addAndFormatAmount(authResponse.getAmountOnlineApproved(), properties.getCurrency().getExponent(), 0L);
                        message = partialApprovalMessage +
                                "\n" +
                                approvedAmount;
                        line = 2;
                    } else {
                        message = transactionApprovedMessage;
                        line = 1;
                    }
                    if (balance != null) {
                        message += "\nBalance: " + properties.getCurrency().getCharCode() + balance;
                        line++;
                    }
                    // With a card still inserted the message is padded to three lines and remove
                    // card goes on the fourth: Transaction Approved, two blank lines, then Please
                    // Remove Card.
                    if (checkList.cardInserted) {
                        int lines2Next = 3;
                        while (line < lines2Next) {
                            message += "\n";
                            line++;
                        }
                        message += "\n" + MSG_REMOVE_CARD;
                    }
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, message));

                } else if (checkList.terminated) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Transaction\nTerminated"));
                } else {
                    String message = "Transaction Declined";
                    if (balance != null) {
                        message += "\nBalance: " + balance;
                    }
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, message));
                }

                if (transactionState.equals(TransactionStateEnum.UnCommitted)) {
                    Timber.i("State: Uncommitted");
                } else if (transactionState.equals(TransactionStateEnum.Committed)) {
                    Timber.i("State: Committed");
                } else if (transactionState.equals(TransactionStateEnum.UnCommittedVoid)) {
                    Timber.i("State: Uncommitted Void");
                } else if (transactionState.equals(TransactionStateEnum.Void)) {
                    Timber.i("State: Void");
                }
                if (checkList.approved) {
                    if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        transactionResult = TransactionResultEnum.PartialApproval;
                    } else {
                        transactionResult = TransactionResultEnum.Approved;
                    }
                } else {
                    transactionResult = TransactionResultEnum.Declined;
                }

                // Details are built and saved before StateIdle, and the device is idle before
                // registerTransaction, so a caller reacting to the result finds it ready for the
                // next start.
                TransactionDetails transactionDetails = buildTransactionDetails();
                try {
                    properties.setLastTransactionDetails(transactionDetails);
                } catch (ChipDnaMobileException e) {
                }
                try {
                    if (interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                        properties.setLastTransactionIccTags(transactionDetails.getIccTags());
                } catch (ChipDnaMobileException e) {
                }

                setState(State.StateIdle);

                // Build a Receipt
                ReceiptBuilder builder = ReceiptBuilder.create(transactionDetails);

                String receiptTrack2 = null;
                // The receipt card number comes from the host when it answered, otherwise from the
                // masked local track 2.
                if (authResponse != null && authResponse.getOnlineResult() != OnlineResult.Empty) {
                    receiptTrack2 = authResponse.getPan();
                } else if (track2 != null) {
                    receiptTrack2 = CardDataUtils.maskTrackData(track2);
                }


                // Create a Transaction Response Object

                TransactionResponse response = new TransactionResponse(
                        transactionResult,
                        transactionState,
                        getAuthCode(),
                        transactionType,
                        getCardEaseReference(),
                        getCardBin(),
                        getAuthCardReference(),
                        CardDataUtils.addToAmount(amount, amountMinor),
                        getAmountOnlineApproved(),
                        CardDataUtils.getResponseSchemeOrDefault(authResponse, reference),
                        CardDataUtils.formatResponseTime((RequestResponse) authResponse),
                        builder,
                        getCardHash(),
                        getCardToken(),
                        properties.getCurrency(),
                        receiptTrack2
                );

                response.setCardSchemeId(getCardSchemeId());
                response.setAcquirerReference(authResponse != null ? authResponse.getAcquirerReference() : null);
                response.setAccountType(reference);
                if (authResponse != null && authResponse.getCardHolderName() != null) {
                    response.setReceiptLines(authResponse.getCardHolderName().getFirstName(), authResponse.getCardHolderName().getLastName());
                } else {
                    response.setReceiptLines(cardHashKey, cardReference);
                }

                // Registers the response together with every error collected during the
                // transaction.
                registerTransaction(response, transactionDetails, errors);
                break;
            case StateTerminate:
                Timber.i("Set state: Terminate");
                actionQueue.clear();
                // With no current tags but archived contactless tags, the transaction completes
                // from that earlier read instead.
                if ((iccTags == null || iccTags.size() == 0) && previousIccTags != null && previousIccTags.size() > 0) {
                    finishTransaction();
                    break;
                } else if (panKeyEntry) {
                    // Keyed entry clears the stored secure data on the device before the
                    // terminated message is shown.
                    actionQueue.add(buildClearStoredSecureDataCommand());
                }

                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Transaction\nTerminated"));

                // A details-only read goes idle and reports failure through notifyCardDetails; a
                // read that gathered card data completes with a Declined result; anything else
                // goes idle and reports the errors.
                if (checkList.getCardDetailsOnly) {
                    Set<AbstractChipDnaMobileErrorCode> clone = errors;
                    setState(State.StateIdle);
                    notifyCardDetails(null, null, null, false, clone);
                } else if ((iccTags != null && iccTags.size() > 0)
                        || (pendingData != null && pendingData.size() > 0 && !hasIssuerTag(pendingData))
                        || (maskedTrack2 != null && panKeyEntry)) {
                    setState(State.StateComplete);
                } else if (this.state != State.StateIdle) {
                    setState(State.StateIdle);
                    notifyErrors(errors);
                }

                break;
            case StateEmvStart:
                Timber.i("Set state: Start");
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.StartTransaction));
                break;
            case StateContactlessStart:
                Timber.i("Set state: StartContactlessTransaction");
                startContactlessTransaction();
                break;
            case StateICCRequestedByContactless:
                Timber.i("Set state: StateICCRequestedByContactless");
                // Fall-forward to chip needs the chip interface; without it the transaction
                // terminates.
                if (properties.isCardDataIccCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                } else {
                    errors.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
                    setState(State.StateTerminate);
                }
                break;
            case StateICCOrSwipeRequestedByContactless:
                Timber.i("Set state: StateICCOrSwipeRequestedByContactless");
                notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                // With SCA in force only chip is offered, and the earlier contactless card data is
                // loaded first; otherwise prompts follow the enabled interfaces, and none enabled
                // terminates.
                if (contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    if (properties.isCardDataIccCapable()) {
                        applyCardTags();
                        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                    } else {
                        errors.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
                        setState(State.StateTerminate);
                    }
                } else {
                    if (properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                    } else if (properties.isCardDataIccCapable()) {
                        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                    } else if (properties.isCardDataContactlessCapable()) {
                        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, MSG_SWIPE_CARD));
                    } else {
                        errors.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                        setState(State.StateTerminate);
                    }
                }
                break;
            case StateEmvMsrFallback:
                Timber.i("Set state: EmvMsrFallback");
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove and\nSwipe Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                // msrFallback records that the card is being removed for a swipe.
                checkList.msrFallback = true;
                break;
            case StateSignatureVerification:
                Timber.i("Set state: StateSignatureVerification");
                // Before online authorisation, a setup able to capture signatures captures one
                // first; otherwise the verification prompt is shown and the operator callback
                // queued.
                if (!checkList.onlineAuthCompleted && properties.isSignatureCaptureSupported() && signature == null) {
                    setState(State.StateSignatureCapture);
                } else {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, MSG_SIGNATURE_REQUIRED));
                    actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSignatureVerificationCallback));
                }
                break;
            case StateSignatureVerificationComplete:
                Timber.i("Set state: StateSignatureVerificationComplete");
                checkList.signatureVerified = true;
                // The cached details kept for the signature prompt are no longer needed and are
                // cleared.
                properties.setCachedTransactionDetails((TransactionDetails) null);
                // Deferred authorisation, then forced acceptance, take precedence unless the
                // merchant terminated. After that transactionApproved splits approval routes from
                // void or completion routes, both checked in the same order: delayed online, chip
                // or contactless with no host answer, offline decision, voice referral.
                if (checkList.deferredAuthorisationRequired && !checkList.merchantTerminated) {
                    setState(State.StateDeferredAuthorization);
                } else if (checkList.forcedAcceptanceRequired && !checkList.merchantTerminated) {
                    setState(State.StateForcedAcceptance);
                } else {
                    OnlineResult authResult = OnlineResult.Empty;
                    if (authResponse != null) {
                        authResult = authResponse.getOnlineResult();
                    }
                    if (transactionApproved) {
                        if (checkList.delayOnlineProcessing) {
                            setState(State.StateDelayOnlineProcessingNotification);
                        } else if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                                && authResult == OnlineResult.Empty) {
                            setState(State.StateOfflineNotification);
                        } else if (checkList.offlineDecision) {
                            setState(State.StateOfflineNotification);
                        } else if (authResult == OnlineResult.VoiceReferralRequired) {
                            checkList.approved = true;
                            setState(State.StateVoiceReferralNotification);
                        } else if (checkList.idVerificationRequired) {
                            setState(State.StateIdVerification);
                        } else {
                            checkList.approved = true;
                            setState(State.StateOnlineConfirmation);
                        }
                    } else {
                        if (checkList.delayOnlineProcessing) {
                            if (checkList.merchantTerminated) {
                                errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                            }
                            setState(State.StateComplete);
                        } else if ((interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                                && authResult == OnlineResult.Empty) {
                            if (checkList.merchantTerminated) {
                                errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                            }
                            setState(State.StateComplete);
                        } else if (checkList.offlineDecision) {
                            if (checkList.merchantTerminated) {
                                errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                            }
                            setState(State.StateComplete);
                        } else if (authResult == OnlineResult.VoiceReferralRequired) {
                            setState(State.StateVoiceReferralNotification);
                        } else {
                            setState(State.StateOnlineVoid);
                        }
                    }
                }
                break;
            case StateVoiceReferral:
                Timber.i("Set state: StateVoiceReferral");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeVoiceReferralCallback));
                break;
            case StateVoiceReferralComplete:
                Timber.i("Set state: StateVoiceReferralComplete");
                if (checkList.voiceReferralApproved) {
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(State.StateVoiceReferralNotification);
                    }
                } else {
                    setState(State.StateVoiceReferralNotification);
                }
                break;
            case StateVoiceReferralNotification:
                Timber.i("Set state: StateVoiceReferralNotification");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeVoiceReferralNotification));
                break;
            case StateIdVerification:
                Timber.i("Set state: StateIdVerification");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeIdVerificationCallback));
                break;
            case StateIdVerificationComplete:
                Timber.i("Set state: StateIdVerificationComplete");
                if (checkList.idVerified) {
                    checkList.approved = true;
                    setState(State.StateOnlineConfirmation);
                } else {
                    setState(State.StateOnlineVoid);
                }
                break;
            case StateForcedAcceptance:
                Timber.i("Set state: ForcedAcceptance");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeForcedAcceptanceCallback));
                break;
            case StateForcedAcceptanceComplete:
                Timber.i("Set state: ForcedAcceptanceComplete");
                if (checkList.forcedAcceptanceAccepted) {
                    checkList.approved = true;
                    setState(State.StateOfflineNotification);
                } else {
                    setState(State.StateComplete);
                }
                break;
            case StateDeferredAuthorization:
                Timber.i("Set state: StateDeferredAuthorization");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDeferredAuthCallback));
                break;
            case StateDeferredAuthorizationNotification:
                Timber.i("Set state: StateDeferredAuthorizationNotification");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeDeferredAuthorizationNotification));
                break;
            case StateDeferredAuthorizationComplete:
                Timber.i("Set state: StateDeferredAuthorizationCompletion");
                // Completes through the private completeTransaction, which may still go to the
                // deferred notification first.
                completeTransaction();
                break;
            case StatePartialApprovalConfirmation:
                Timber.i("Set state: StatePartialApprovalConfirmation");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePartialApprovalCallback));
                break;
            case StatePartialApprovalConfirmationComplete:
                Timber.i("Set state: StatePartialApprovalConfirmationComplete");
                if (checkList.partialApprovalAccepted) {
                    if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(State.StateOnlineConfirmation);
                    }
                } else {
                    setState(State.StateOnlineVoid);
                }
                break;
            case StateStartGratuity:
                notifyTransactionUpdate(TransactionUpdate.GratuityStarted);
                // Enter moves to the amount entry and X ends gratuity with none, both in
                // handleUserKey.
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, GRATUITY_PROMPT));
                checkList.gratuityStarted = true;
                checkList.estimateDisabled = true;
                break;
            case StateRequestGratuity:
                // The numeric entry uses the currency exponent for its decimal places; parseAmount
                // reads the reply.
                actionQueue.add(MiuraCommandFactory.getNumericData(properties.getCurrency().getExponent()));
                break;
            case StateGratuityComplete:
                notifyTransactionUpdate(TransactionUpdate.GratuityCompleted);
                // A maximum of -1 means no limit; otherwise amount plus gratuity must not exceed
                // it: 10000 with amount 9000 and gratuity 1500 fails with AmountTooLarge. Within
                // the limit the card step restarts in StateStart.
                if (properties.getMaximumAmountInMinorUnits() == -1 || Long.parseLong(amount) + amountMinor <= properties.getMaximumAmountInMinorUnits()) {
                    setState(State.StateStart);
                } else {
                    errors.add(TransactionErrorCode.AmountTooLarge);
                    setState(State.StateTerminate);
                }
                break;
            case StateUsbDiconnect:
                Timber.i("StateUsbDisconnect");
                actionQueue.add(MiuraCommandFactory.usbDisconnect());
                break;
            case StateUsbDiconnectComplete:
                Timber.i("StateUsbDiconnectComplete");
                // closeConnection skips its USB wait in this state, because the disconnect reply
                // has already arrived.
                closeConnection();
                // An info read ends here, with success reported after the link closes.
                if (processing) {
                    notifyPinPadInfoResult(true, (PaymentDeviceErrorCode) null);
                }
                break;
            case StateGetSecureData:
                notifyTransactionUpdate(TransactionUpdate.PANKeyEntryStarted);
                // The first secure entry uses key id 4; the remaining ids follow from the PAN key
                // entry flags in StateGetSecureDataContinue.
                actionQueue.add(buildGetSecureDataCommand(4));
                break;
            case StateGetSecureDataContinue:
                // Clears one flag per pass and requests its key: flags 0x07 with both options
                // allowed give ids 0, then 2, then 1, then StateGetSecureDataComplete. Bits 2 and
                // 1 count only when their property allows them.
                if ((pendingMessages.flags & 4) == 4) {
                    pendingMessages.flags &= ~(0x04);
                    actionQueue.add(buildGetSecureDataCommand(0));
                } else if (properties.isPanKeyEntryManualAllowed() && (pendingMessages.flags & 2) == 2) {
                    pendingMessages.flags &= ~(0x02);
                    actionQueue.add(buildGetSecureDataCommand(2));
                } else if (properties.isPanKeyEntryKeyed() && (pendingMessages.flags & 1) == 1) {
                    pendingMessages.flags &= ~(0x01);
                    actionQueue.add(buildGetSecureDataCommand(1));
                } else {
                    setState(State.StateGetSecureDataComplete);
                }
                break;
            case StateGetSecureDataComplete:
                notifyTransactionUpdate(TransactionUpdate.PANKeyEntryCompleted);
                // The stored data reply goes to processCardTags and then online authorisation.
                actionQueue.add(buildGetStoredSecureDataCommand());
                break;
            case StateIdle:
                Timber.i("Set state: Idle");

                if (alarmManager == null) {
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }

                // && binds tighter than ||, so the chip condition applies only to
                // StateGetCardDetailsComplete. After a result, the message stays 30 s before the
                // merchant text returns; other entries show the merchant text at once.
                if (previousState == State.StateComplete || previousState == State.StateTerminate
                    || previousState == State.StateGetCardDetailsComplete && interfaceType == InterfaceType.ContactEMV) {
                    cancelIdleMessage();
                    scheduleIdleMessage(30000);
                } else {
                    if (properties.getMerchantNameAddress() != null) {
                        String text;
                        text = properties.getMerchantNameAddress();
                        actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, wrapText(text), true));
                    }
                }

                // Bluetooth and TCP/IP links close after the configured idle seconds; a
                // details-only read also resets its transaction state here.
                if (connectionType != ConnectionType.Usb && properties.isPinPadConnectionTimeoutEnabled()) {
                    cancelCloseAction();
                    scheduleCloseAction(properties.getPinPadConnectionTimeout() * 1000);
                    if (checkList.getCardDetailsOnly) {
                        resetTransactionState();
                    }
                }

                break;
            case StateSignatureCapture:
                Timber.i("Set state: SignatureCapture");
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSignatureCaptureCallback));
                break;
            case StateSignatureCaptureComplete:
                Timber.i("Set state: SignatureCaptureComplete");
                // No signature aborts through the abort reply. A signature after an authorisation
                // result goes to verification, except an offline approved account verification,
                // which goes online like a signature taken before authorisation.
                if (signature == null) {
                    actionQueue.add(MiuraCommandFactory.abort());
                } else if ((checkList.offlineApproved || checkList.onlineAuthCompleted) && !(processType == ProcessType.OfflineApproval && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION)) {
                    setState(State.StateSignatureVerification);
                } else {
                    actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineAuthorisation));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes when every reported file has no configured entries or matches one by name and hash,
     * ignoring case. The first mismatch is reported with the expected version and returns false;
     * an empty list passes.
     */
    boolean verifyComponentHashes() {
        for (ConfigFile2 configFile : commandList) {
            // a component with no configured entries is accepted
            boolean hashMatched = true;
            ArrayList<ConfigFile2> files = properties.getPciP2PEConfiguration().getFileEntries(
                    properties.getPoiInformation().getMake(),
                    properties.getPoiInformation().getModel(),
                    HASH_ALGORITHM, configFile.getName());
            if (files != null && files.size() > 0) {
                hashMatched = false;
                for (ConfigFile2 file : files) {
                    if (file.getName().equalsIgnoreCase(configFile.getName()) &&
                            file.getHash().equalsIgnoreCase(configFile.getHash())) {
                        hashMatched = true;
                        break;
                    }
                }
            }
            if (!hashMatched) {
                String version = properties.getPciP2PEConfiguration().getFileVersion(
                        properties.getPoiInformation().getMake(), properties.getPoiInformation().getModel(), configFile.getName());
                P2PEEventsManager.getInstance().reportSecurityFailure(configFile.getName(), configFile.getVersion(), version);
                return false;
            }
        }

        return true;
    }

    /**
     * The OS version comes from M000-OS, or M000-TESTOS when that is missing, and an empty allowed
     * list accepts any version. The payment application is checked first, so at most one mismatch
     * is reported per call.
     */
    boolean checkFirmwareVersions() {
        boolean osVersionCurrent = false;
        boolean paymentVersionCurrent = false;

        String osVersion = fileVersions.get("M000-OS");
        boolean checkTestOs = false;
        if (osVersion == null) {
            osVersion = fileVersions.get("M000-TESTOS");
            checkTestOs = true;
        }
        ArrayList<String> paymentVersions = properties.getPciP2PEConfiguration().getFirmwareVersions(
                properties.getPoiInformation().getMake(), properties.getPoiInformation().getModel());
        if (paymentVersions == null || paymentVersions.size() <= 0) {
            osVersionCurrent = true;
        } else {
            for (String version : paymentVersions) {
                if (version.equalsIgnoreCase(osVersion)) {
                    osVersionCurrent = true;
                    break;
                }
            }
        }

        String sredVersion = fileVersions.get("M000-MPI");
        paymentVersions = properties.getPciP2PEConfiguration().getPaymentVersions(
                properties.getPoiInformation().getMake(), properties.getPoiInformation().getModel());
        if (paymentVersions == null || paymentVersions.size() <= 0) {
            paymentVersionCurrent = true;
        } else {
            for (String version : paymentVersions) {
                if (version.equalsIgnoreCase(sredVersion)) {
                    paymentVersionCurrent = true;
                    break;
                }
            }
        }

        if (!paymentVersionCurrent) {
            String version = properties.getPciP2PEConfiguration().getPreferredPaymentVersion(
                    properties.getPoiInformation().getMake(), properties.getPoiInformation().getModel());
            P2PEEventsManager.getInstance().reportFirmwareChange("M000-MPI", sredVersion, version);
            return false;
        }

        if (!osVersionCurrent) {
            String version = properties.getPciP2PEConfiguration().getPreferredFirmwareVersion(
                    properties.getPoiInformation().getMake(), properties.getPoiInformation().getModel());
            P2PEEventsManager.getInstance().reportFirmwareChange(checkTestOs ? "M000-TESTOS" : "M000-OS", osVersion, version);
            return false;
        }
        return true;
    }

    /**
     * Merchant termination adds its error; a pending deferred authorisation is approved and
     * notified instead of completing at once.
     */
    private void completeTransaction() {
        if (checkList.merchantTerminated) {
            errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
        }
        if (checkList.deferredAuthorizationPending) {
            checkList.approved = true;
            setState(State.StateDeferredAuthorizationNotification);
        } else {
            setState(State.StateComplete);
        }
    }

    /**
     * Chooses how card entry starts: keyed entry outside a details read, a prompt for the enabled
     * interfaces, or termination with NoInterfacesEnabled when neither chip nor that second
     * interface is enabled and device info did not flag contactless.
     */
    private void startCardEntry() {
        if (panKeyEntry && state != State.StateGetCardDetails) {
            interfaceType = InterfaceType.PanKeyEntry;
            pendingMessages.flags = properties.getPanKeyEntry().flags;
            if (isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else {
                setState(State.StateGetSecureData);
            }
        } else if (properties.isCardDataIccCapable() ||
                properties.isCardDataContactlessCapable()||
                deviceInfoPending) {
            // After a chip failure only swipe is offered, which needs that interface enabled.
            if (checkList.magstripeFallback) {
                if (!properties.isCardDataContactlessCapable()) {
                    errors.add(TransactionErrorCode.NoInterfacesEnabled);
                    setState(State.StateTerminate);
                } else {
                    displayCardPrompt();
                    notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                }
            } else {
                // When device info flagged contactless and manual input is off, contactless starts
                // directly without a prompt.
                if (deviceInfoPending &&
                        !properties.isManualCardDataInputCapable() &&
                        !checkList.magstripeFallback) {
                    setState(State.StateContactlessStart);
                } else {
                    displayCardPrompt();
                }
                notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
            }
        } else {
            errors.add(TransactionErrorCode.NoInterfacesEnabled);
            setState(State.StateTerminate);
        }
    }

    /**
     * Clears the contactless result flags before each new read, so results of an earlier read are
     * not counted.
     */
    private void startContactlessTransaction() {
        checkList.contactlessCardDetected = false;
        checkList.contactlessResultReceived = false;
        checkList.contactlessRetryRequested = false;
        actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.StartContactlessTransaction));
    }

    /**
     * Derives track2 and maskedTrack2 from iccTags; the last track-2 tag in list order wins, and a
     * masked value still missing is derived from track2.
     */
    private void loadCardTags() {
        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0xdfae5a")) {
                    maskedTrack2 = CardDataUtils.maskDigits(tag.getValue(), 6);
                }
                if (tag.getID().equalsIgnoreCase("0xdfae57")) {
                    track2 = tag.getValue();
                }
                if (tag.getID().equalsIgnoreCase("0xdfae6b")) {
                    track2 = tag.getValue();
                }
            }
        }
        if (maskedTrack2 == null && track2 != null) {
            maskedTrack2 = CardDataUtils.maskPan(track2, 6);
        }
    }

    /**
     * Loads the card data of the contactless read, archived before the fall-forward to chip, so
     * that the contact read which follows keeps the card details already read.
     */
    private void applyCardTags() {
        // loadCardTags reads only iccTags, so the archived list is swapped in for the call and the
        // current list restored after it.
        ArrayList<ICCTag> currentTags = iccTags;
        iccTags = previousIccTags;
        loadCardTags();
        iccTags = currentTags;
    }

    /**
     * Reports masked card details once per transaction; the expiry comes from the last 5F24 tag,
     * or else from the track 2 digits.
     */
    private void sendEmvData() {
        if (!checkList.cardDetailsNotified) {
            String expiryDate = "";
            if (maskedTrack2 == null || track2 == null) {
                loadCardTags();
            }
            if (iccTags != null && iccTags.size() > 0) {
                for (ICCTag tag : iccTags) {
                    if (tag.getID().equalsIgnoreCase("0x5f24")) {
                        expiryDate = tag.getValue();
                    }
                }
            }

            // An empty or missing 5F24 value falls back to the expiry digits in track 2.
            if (expiryDate == null || expiryDate.length() < 1) {
                if (track2 != null) {
                    // no expiry tag - take the expiry date from the track2 data
                    expiryDate = ChipDnaMobileUtils.extractExpiryDigits(track2);
                }
            }


            notifyCardDetails(maskedTrack2, CardDataUtils.maskTrackData(track2),
                expiryDate, true, null);
            checkList.cardDetailsNotified = true;
        }
    }

    /**
     * Empty text blanks the display; on a six-line display buildCommand still prefixes a newline.
     */
    private void clearDisplay() {
        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, ""));
    }

    /**
     * Prompt choice: after a chip failure, swipe only; with device info flagging contactless, the
     * three-part prompt arrays; otherwise fixed texts for the enabled interfaces, and nothing when
     * none is enabled.
     */
    private void displayCardPrompt() {
        if (checkList.magstripeFallback && properties.isCardDataContactlessCapable()) {
            actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\n" + MSG_PRESS_X_TO_CANCEL));
        } else {
            if (deviceInfoPending) {
                if (properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                    actionQueue.add(PromptCommands.promptFor(PROMPTS_CONTACT_AND_SWIPE));
                } else if (properties.isCardDataIccCapable()) {
                    actionQueue.add(PromptCommands.promptFor(PROMPTS_CONTACT_ONLY));
                } else if (properties.isCardDataContactlessCapable()) {
                    actionQueue.add(PromptCommands.promptFor(PROMPTS_SWIPE_ONLY));
                } else {
                    actionQueue.add(PromptCommands.promptFor(PROMPTS_NONE));
                }
            } else {
                if (properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                } else if (properties.isCardDataIccCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                } else if (properties.isCardDataContactlessCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\n" + MSG_PRESS_X_TO_CANCEL));
                }
            }
        }
    }

    /**
     * Chip reads ask for the card to be removed, contactless reads go back to the merchant text,
     * and other interfaces show nothing.
     */
    private void displayRemoveCard() {
        if (interfaceType == InterfaceType.ContactEMV) {
            actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card"));
        } else if (interfaceType == InterfaceType.ContactlessEMV) {
            actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, wrapText(properties.getMerchantNameAddress()), true));
        }
    }

    /**
     * Routes the online result: a decline completes, an approval after merchant termination is
     * voided when voidIfApproved is set, a pending signature comes next, no host answer goes to
     * the offline notice, and anything else is confirmed.
     */
    private void handleOnlineResult() {
        Integer df28Value = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0xdf28")) {
                df28Value = Integer.parseInt(tag.getValue());
                break;
            }
        }

        // handle empty online result with no data in keyed/swiped transactions
        OnlineResult onlineResult = OnlineResult.Empty;
        if (authResponse != null) {
            onlineResult = authResponse.getOnlineResult();
        }

        if (onlineResult == OnlineResult.Declined) {
            checkList.approved = false;
            setState(State.StateComplete);
        } else if (checkList.merchantTerminated && checkList.voidIfApproved && authResponse != null &&
                (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
            setState(State.StateOnlineVoid);
        } else {
            if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else {
                if (onlineResult == OnlineResult.Empty) {
                    checkList.offline = true;
                    setState(State.StateOfflineNotification);
                } else {
                    checkList.approved = true;
                    setState(State.StateOnlineConfirmation);
                }
            }
        }
    }

    /**
     * Keyed entry; authResponse is non-null here, since StateOnlineAuthComplete stops earlier when
     * it is null. Offline is approved only for refunds, partial approval needs support and,
     * without auto-confirm, confirmation, and voice referral is refused.
     */
    private void handlePanKeyEntryResult() {

        if (authResponse.getOnlineResult() == OnlineResult.Empty) {
            checkList.offline = true;
            if (transactionType == TransactionTypeEnum.REFUND) {
                checkList.approved = true;
                setState(State.StateOfflineNotification);
            } else {
                checkList.approved = false;
                errors.add(TransactionErrorCode.PanKeyEntryOfflineNotAllowed);
                setState(State.StateComplete);
            }
            return;
        }

        if (authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
            if (properties.isPartialApprovalsSupported()) {
                if (!properties.isPartialApprovalsAutoconfirmSupported()) {
                    if (!checkList.partialApprovalConfirmed) {
                        setState(State.StatePartialApprovalConfirmation);
                        return;
                    } else {
                        checkList.approved = true;
                        setState(State.StateOnlineConfirmation);
                        return;
                    }
                } else {
                    checkList.approved = true;
                    setState(State.StateOnlineConfirmation);
                    return;
                }
            } else {
                setState(State.StateOnlineVoid);
                return;
            }
        }


        if (authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
            errors.add(TransactionErrorCode.VoiceReferralResponseNotExpected);
            checkList.approved = false;
            setState(State.StateComplete);
            return;
        }

        if (authResponse.getOnlineResult() == OnlineResult.Declined) {
            setState(State.StateComplete);
            return;
        } else {
            checkList.approved = true;
            setState(State.StateOnlineConfirmation);
        }
    }

    /**
     * Swipe route: no host answer goes to handleOfflineDecision, partial approval needs support
     * and confirmation, refunds never go to voice referral, and a pending signature is taken
     * before approval.
     */
    private void handleOnlineResponse() {

        checkMagStripeSignature();

        if (authResponse.getOnlineResult() == OnlineResult.Empty) {
            handleOfflineDecision();
            return;
        }

        if (authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
            if (!properties.isPartialApprovalsSupported()) {
                setState(State.StateOnlineVoid);
                return;
            }
            if (!properties.isPartialApprovalsAutoconfirmSupported() && !checkList.partialApprovalConfirmed) {
                setState(State.StatePartialApprovalConfirmation);
                return;
            }
            if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
                return;
            }
            checkList.approved = true;
            setState(State.StateOnlineConfirmation);
        }
        if (authResponse.getOnlineResult() == OnlineResult.Declined) {
            setState(State.StateComplete);
            return;
        }

        if (transactionType == TransactionTypeEnum.REFUND) {
            if (authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
                checkList.approved = false;
                setState(State.StateComplete);
                return;
            }
            if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
                return;
            } else {
                checkList.approved = true;
                setState(State.StateOnlineConfirmation);
                return;
            }
        }

        if (authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
            setState(State.StateVoiceReferral);
            return;
        }
        if (checkList.signatureRequired && !checkList.signatureVerified) {
            setState(State.StateSignatureVerification);
            return;
        }
        checkList.approved = true;
        setState(State.StateOnlineConfirmation);
    }

    /**
     * Swipe with no host answer, checked in order: account verification fails, a fallback swipe
     * goes to delayed online processing, sales without offline support and an invalid track 2
     * expiry decline, then floor limit, deferred authorisation and forced acceptance, else
     * decline.
     */
    private void handleOfflineDecision() {
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) {
            errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
            setState(State.StateComplete);
            return;
        }

        if (checkList.magstripeFallback) {
            if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else {
                setState(State.StateDelayOnlineProcessingNotification);
            }
            return;
        }

        if (!properties.isOfflineAuthsSupported() &&
                transactionType == TransactionTypeEnum.SALE) {
            checkList.approved = false;
            transactionState = TransactionStateEnum.UnCommitted;
            setState(State.StateComplete);
        } else if (!isTrack2ExpiryValid()) {
            checkList.approved = false;
            transactionState = TransactionStateEnum.UnCommitted;
            setState(State.StateComplete);
        } else {
            // perform floor limit check if offline processing is enabled
            String amountMajor = CardDataUtils.addToAmount(amount, amountMinor);
            // Below the magstripe floor limit with offline processing on, the swipe is approved
            // offline after any signature.
            if (properties.isOfflineProcessingSupported() && DateUtils2.isValueBelow(amountMajor, properties.getMagstripeFloorLimit())) {
                checkList.belowFloorLimit = true;
                if (checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(State.StateSignatureVerification);
                } else {
                    checkList.approved = true;
                    setState(State.StateOfflineNotification);
                }
            } else if (isOfflineApprovalAllowed()) {
                checkList.deferredAuthorization = true;
                checkList.offline = true;
                if (checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(State.StateSignatureVerification);
                } else {
                    setState(State.StateDeferredAuthorization);
                }
            } else if (properties.isForcedAcceptanceSupported()) {
                checkList.forcedAcceptance = true;
                checkList.offline = true;
                if (checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(State.StateSignatureVerification);
                } else {
                    setState(State.StateForcedAcceptance);
                }
            } else {
                checkList.approved = false;
                transactionState = TransactionStateEnum.UnCommitted;
                setState(State.StateComplete);
            }
        }

    }

    /**
     * For contact chip sales only: sets approvedWithIdentification when the first 8A tag from the
     * host equals the fixed value compared here.
     */
    private void checkAuthorisationResponseCode() {
        if (interfaceType == InterfaceType.ContactEMV && transactionType == TransactionTypeEnum.SALE) {
            List<ICCTag> tags = authResponse.getICCTags();
            if (tags == null) {
                return;
            }
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("0x8a")) {
                    if (tag.getValue().equals("3038")) {
                        checkList.approvedWithIdentification = true;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads the entered amount as major-unit text from DFA208 and converts it: "2.50" with
     * exponent 2 gives 250. Math.round absorbs binary fractions such as 0.29 × 100 =
     * 28.999999999999996, which becomes 29.
     */
    private void parseAmount(ArrayList<Integer> payload) {

        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        Hashtable<String, ArrayList<Integer>> tlvMap = TlvCodec.parseTagMap(payload, 1 + lengthResult.getSize(), lengthResult.getLength());

        ArrayList<Integer> amountBytes = tlvMap.get("dfa208");

        byte[] asciiAmount = new byte[amountBytes.size()];
        for (int i = 0; i < amountBytes.size(); i++) {
            asciiAmount[i] = (byte) (int) amountBytes.get(i);
        }

        String amountMajor = new String(asciiAmount);

        amountMinor = Math.round(Double.parseDouble(amountMajor) * CardDataUtils.powerOfTen(properties.getCurrency().getExponent()));
    }

    /**
     * Returns the DFA208 text of a numeric entry reply, such as the "1" or "2" of the account
     * choice.
     */
    private String parseMessageText(ArrayList<Integer> payload) {
        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        Hashtable<String, ArrayList<Integer>> tlvMap = TlvCodec.parseTagMap(payload, 1 + lengthResult.getSize(), lengthResult.getLength());

        ArrayList<Integer> messageBytes = tlvMap.get("dfa208");

        byte[] asciiAmount = new byte[messageBytes.size()];
        for (int i = 0; i < messageBytes.size(); i++) {
            asciiAmount[i] = (byte) (int) messageBytes.get(i);
        }

        return new String(asciiAmount);
    }

    /**
     * Builds "20YY-MM-DD HH:MM:SS" from the hex digits of tags 9A and 9F21: time bytes 0x13 0x45
     * 0x09 give 13:45:09. A parse failure leaves the device time null, which
     * StateSystemClockUpdate treats as no change.
     */
    private void updateSystemClock(ArrayList<Integer> payload) {
        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        Hashtable<String, ArrayList<Integer>> tlvMap = TlvCodec.parseTagMap(payload, 1 + lengthResult.getSize(), lengthResult.getLength());
        ArrayList<Integer> dateBytes = tlvMap.get("9a");
        ArrayList<Integer> timeBytes = tlvMap.get("9f21");

        String dateString = TlvCodec.toHexString(dateBytes, dateBytes.size());
        String timeString = TlvCodec.toHexString(timeBytes, timeBytes.size());

        StringBuffer builder = new StringBuffer(21);
        builder.append("20");
        //YYYY-MM-DD HH:MM:SS
        builder.append(dateString.substring(0, 2));
        builder.append("-");
        builder.append(dateString.substring(2, 4));
        builder.append("-");
        builder.append(dateString.substring(4, 6));
        builder.append(" ");

        builder.append(timeString.substring(0, 2));
        builder.append(":");
        builder.append(timeString.substring(2, 4));
        builder.append(":");
        builder.append(timeString.substring(4, 6));
        Date device = null;

        SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {
            device = simpleDateTimeFormat.parse(builder.toString());
            Timber.i("PED TIME: " + builder.toString() + " Parsed: " + simpleDateTimeFormat.format(device));
            Timber.i("MOBILE TIME: " + simpleDateTimeFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        deviceClockSync = new Pair<Date, Date>(device, new Date());
        setState(State.StateSystemClockUpdate);
    }

    /**
     * Collects component name and detail pairs from the ED entries. The Hardware detail up to its
     * first dash becomes the model and picks the display size, and a Contactless component with
     * manual card data allowed sets deviceInfoPending.
     */
    private void parseDeviceCapabilities(ArrayList<Integer> payload) {
        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        ArrayList<TlvCodec.TlvEntry> tlvMap = TlvCodec.parseEntries(payload, 1 + lengthResult.getSize(), lengthResult.getLength());

        HashMap<String, String> capabilities = new HashMap<String, String>();

        for (TlvCodec.TlvEntry e : tlvMap) {
            if (e.getName().equalsIgnoreCase("ed")) {
                Hashtable<String, ArrayList<Integer>> t = TlvCodec.parseTagMap(e.getValue(), 0, e.getValue().size());
                ArrayList<Integer> componentblocker = t.get("df0d");
                ArrayList<Integer> componentdetail = t.get("df7f");
                byte[] ascii = new byte[componentblocker.size()];
                for (int i = 0; i < componentblocker.size(); i++) {
                    ascii[i] = (byte) (int) componentblocker.get(i);
                }

                String detail = "";
                if (componentdetail != null) {
                    byte[] asciiDetail = new byte[componentdetail.size()];
                    for (int i = 0; i < componentdetail.size(); i++) {
                        asciiDetail[i] = (byte) (int) componentdetail.get(i);
                    }
                    detail = new String(asciiDetail);
                }
                capabilities.put(new String(ascii), detail);
            }
        }

        if (capabilities.keySet().contains("Hardware")) {
            String hardware = capabilities.get("Hardware");
            String[] d = hardware.split("-");
            String display = d[0];
            deviceStatus.setModel(display);
            displayLimits = getLengthRange(display);
        }
        if (capabilities.keySet().contains("Contactless") &&
                properties.isCardDataManualCapable()) {
            deviceInfoPending = true;
        } else {
            deviceInfoPending = false;
        }
    }

    /**
     * During validation moves on to the version check; otherwise, with no software files to write,
     * continues to device info, else to the update.
     */
    private void handleSoftwareFile(ArrayList<Integer> data) {
        prepareUpdateFiles(data, ChipDnaMobileProperties.FileCategory.Software);
        if (state == State.StateSoftwareValidationStart) {
            setState(State.StateSoftwareValidationComplete);
        } else {
            int numConfigFiles = 0;
            if (configFiles != null)
                numConfigFiles = configFiles.size();
            if (numConfigFiles <= 0) {
                setState(State.StateDeviceInfoCheck);
            } else {
                setState(State.StateConfigUpdateRequired);
            }
        }
    }

    /**
     * The configuration list goes to validation processing in StateConfigValidationStart, and to
     * the clock check in every other state.
     */
    private void handleConfigFile(ArrayList<Integer> data) {
        prepareUpdateFiles(data, ChipDnaMobileProperties.FileCategory.Configuration);
        if (state == State.StateConfigValidationStart) {
            setState(State.StateConfigValidationProcessFiles);
        } else {
            setState(State.StateSystemClockCheck);
        }
    }

    /**
     * Called for update file preparation during configuration/software update.
     * Compares the file versions reported by the device with the TMS file list.
     */
    private void prepareUpdateFiles(ArrayList<Integer> cmdArray,
                                   ChipDnaMobileProperties.FileCategory category) {
        // ED entries carry configuration files and EF entries software; each has its name in DF0D
        // and its version in DF7F.
        String tmArea = null;


        if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
            tmArea = "ed";// tag for
            // configuration
        } else if (category == ChipDnaMobileProperties.FileCategory.Software) {
            tmArea = "ef";
        }

        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(cmdArray, 1);

        ArrayList<TlvCodec.TlvEntry> tlvEntries = TlvCodec.parseEntries(
                cmdArray,
                lengthResult.getSize() + 1,
                lengthResult.getLength());

        Hashtable<String, ArrayList<Integer>> tagMap;

        HashMap<String, String> peFileVersions = new HashMap<String, String>();
        String serialNumber = null;
        for (TlvCodec.TlvEntry entry : tlvEntries) {
            if (entry.getName().equalsIgnoreCase(tmArea)) {
                tagMap = TlvCodec.parseTagMap(entry.getValue(), 0,
                        entry.getValue().size());

                ArrayList<Integer> name = tagMap.get("df0d");

                byte[] stringBytes = new byte[name.size()];
                for (int y = 0; y < name.size(); y++)
                    stringBytes[y] = name.get(y).byteValue();

                String fileName = new String(stringBytes);

                if (fileName.length() > 0) {
                    name = tagMap.get("df7f");

                    stringBytes = new byte[name.size()];
                    for (int y = 0; y < name.size(); y++)
                        stringBytes[y] = name.get(y).byteValue();

                    String fileVersion = new String(stringBytes);
                    peFileVersions.put(fileName, fileVersion);

                    // The validation states only collect versions here; the comparison below is
                    // skipped for them.
                    if (state == State.StateSoftwareValidationStart && category == ChipDnaMobileProperties.FileCategory.Software) {
                        fileVersions.put(fileName, fileVersion);
                    } else if (state == State.StateConfigValidationStart && category == ChipDnaMobileProperties.FileCategory.Configuration) {
                        ConfigFile2 configFile = new ConfigFile2(fileName, fileVersion);
                        commandList.add(configFile);
                    }
                }
            } else if (entry.getName().equalsIgnoreCase("9F1E")) {
                String sn = new String(entry.toBytes());
                serialNumber = sn;
            }
        }

        if (state != State.StateSoftwareValidationStart && state != State.StateConfigValidationStart) {
            deviceStatus.setMake("Miura");
            deviceStatus.setFirmwareName("MPI");

            if (category == ChipDnaMobileProperties.FileCategory.Software) {
                deviceStatus.setFirmwareVersion(peFileVersions.get(ApplicationIds.MPI_APP_ID));
                deviceStatus.setSerialNumber(serialNumber);
            }


            // An info read only records the payment application version and compares nothing.
            if (processing) {
                properties.setPinPadApplicationVersion(peFileVersions.get(ApplicationIds.MPI_APP_ID));
            } else {

                if (category == ChipDnaMobileProperties.FileCategory.Software) {

                    String osAppVersion = peFileVersions.get(ApplicationIds.OS_APP_ID);

                    // The OS application must be reported exactly when the properties require it;
                    // a mismatch ends with StateIncompatibleOS before any file is compared.
                    if (properties.isOsApplicationRequired()) {
                        if (osAppVersion == null) {
                            setState(State.StateIncompatibleOS); // Can't perform update
                            return; // OS application expected but not reported by the device
                        }
                    } else {
                        if (osAppVersion != null) {
                            setState(State.StateIncompatibleOS); // Can't perform update
                            return; // OS application reported by the device but not expected
                        }
                    }
                }

                HashMap<String, IMiuraFile> filesToUpdate = new HashMap<String, IMiuraFile>();
                ArrayList<String> signatureFiles = new ArrayList<String>();
                HashMap<String, String> hostFiles = properties.getFilesByCategory(category);
                boolean updatesAvailable = false;

                for (String tmsFile : hostFiles.keySet()) {
                    String peVersion = peFileVersions.get(tmsFile);
                    String hostValue = hostFiles.get(tmsFile);
                    String hostVersion = null;

                    String constraint = null;
                    if (hostValue != null) {
                        // Host values read "version,constraint": "2-5,1-40" gives version 2-5,
                        // listed only on firmware 1-40 or newer and only when the device reports
                        // no version or a different one.
                        String[] split = hostValue.split(",");
                        if (split.length >= 1) {
                            hostVersion = split[0];
                        }
                        if (split.length >= 2) {
                            constraint = split[1];
                        }
                    }

					/* Update files that are missing on the device or whose
					 * version differs from the TMS file version, provided
					 * the firmware constraint (if any) is met */

                    boolean constraintMet = true;
                    if (constraint != null) {
                        if (isFirmwareNewerThan(constraint) == false) {
                            constraintMet = false;
                        }
                    }

                    if (constraintMet) {
                        if (peVersion == null || (peVersion.equalsIgnoreCase(hostVersion) == false)) {
                            // A file with an empty host version is still listed, but does not
                            // count as an available update on its own.
                            if (hostVersion != null && hostVersion.length() > 0) {
                                updatesAvailable = true;
                            }

                            // The file text, when set, is the name under which the file is written
                            // on the device.
                            String targetFileName = properties.getFileText(tmsFile, category);
                            if (targetFileName == null) {
                                targetFileName = tmsFile;
                            }

                            MiuraFileEntry miuraFileEntry = new MiuraFileEntry(targetFileName,
                                    hostVersion, properties.getFileBytes(tmsFile, category, null));
                            filesToUpdate.put(tmsFile, miuraFileEntry);

                            if (tmsFile.endsWith(".sig")) {
                                signatureFiles.add(tmsFile);
                            }
                        }
                    }
                }

                HashMap<String, String> contactlessFiles = new HashMap<String, String>();
                // Contactless configuration files are compared the same way, only when manual card
                // data is allowed, and are written under their own names.
                if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
                    if (properties.isCardDataManualCapable()) {
                        contactlessFiles = properties
                                .getFilesByCategory(ChipDnaMobileProperties.FileCategory.ConfigurationContactless);

                        for (String tmsFile : contactlessFiles.keySet()) {
                            String peVersion = peFileVersions.get(tmsFile);
                            String hostValue = contactlessFiles.get(tmsFile);
                            String hostVersion = null;

                            String constraint = null;
                            if (hostValue != null) {
                                String[] split = hostValue.split(",");
                                if (split.length >= 1) {
                                    hostVersion = split[0];
                                }
                                if (split.length >= 2) {
                                    constraint = split[1];
                                }
                            }

                            boolean constraintMet = true;
                            if (constraint != null) {
                                if (isFirmwareNewerThan(constraint) == false) {
                                    constraintMet = false;
                                }
                            }

                            if (constraintMet) {
                                if (peVersion == null || (peVersion.equalsIgnoreCase(hostVersion) == false)) {
                                    if (hostVersion != null && hostVersion.length() > 0) {
                                        updatesAvailable = true;
                                    }

                                    MiuraFileEntry miuraFileEntry = new MiuraFileEntry(tmsFile,
                                            hostVersion,
                                            properties.getFileBytes(tmsFile, ChipDnaMobileProperties.FileCategory.ConfigurationContactless, null));
                                    filesToUpdate.put(tmsFile, miuraFileEntry);

                                    if (tmsFile.endsWith(".sig")) {
                                        signatureFiles.add(tmsFile);
                                    }
                                }
                            }
                        }
                    }
                }

                // Without any file that has a version there is nothing to update
                if (!updatesAvailable) {
                    filesToUpdate.clear();
                }

                // Signature files whose signed file is no longer listed are removed.
                filesToUpdate = removeOrphanSignatures(filesToUpdate, signatureFiles);

                // Add in any files to be generated
                if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
                    // Remove any generated files from the list before regeneration
                    for (String ignoreFile : configurationManager
                            .getFileNames()) {
                        filesToUpdate.remove(ignoreFile);
                    }

                    // Generated files are compared separately, so they can be listed even when no
                    // TMS file changed.
                    HashMap<String, IMiuraFile> generatedFiles = configurationManager
                            .getChangedFiles(peFileVersions);
                    filesToUpdate.putAll(generatedFiles);
                    Timber.i("Generated Files to update: %s", generatedFiles);
                }

                // The maps are replaced only when something is listed; an empty result leaves the
                // earlier map, which readPinPadInfo and startConfiguration clear beforehand.
                if (filesToUpdate.size() > 0) {
                    if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
                        configUpdateFiles = filesToUpdate;
                    } else if (category == ChipDnaMobileProperties.FileCategory.Software) {
                        configFiles = filesToUpdate;
                    }
                }

                Timber.i("TMS Files: %s - %s", category.toString(), hostFiles.toString());

                Timber.i("PED Files: %s - %s", category.toString(), peFileVersions.toString());

                Timber.i("Files To Update: %s", filesToUpdate.toString());

                if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
                    Timber.i("TMS Contactless Files: %s - %s", ChipDnaMobileProperties.FileCategory.ConfigurationContactless.toString(),
                            contactlessFiles.toString());
                    Timber.i("Configuration Files To Update: %s", filesToUpdate.toString());
                }
            }
        }
    }

    /**
     * This method strips any signature files from the 'filesToUpdate' if they
     * are not needed: if a signature file is present but the file it signs is
     * not in the 'filesToUpdate' then it is orphaned and is removed.
     */
    private HashMap<String, IMiuraFile> removeOrphanSignatures(HashMap<String, IMiuraFile> filesToUpdate,
                                                               ArrayList<String> signatureFiles) {
        // For a.cfg.sig the signed file is a.cfg; the signature stays only when a.cfg is also
        // listed.
        for (String sigFile : signatureFiles) {
            String orphanFile = sigFile.substring(0, sigFile.indexOf(".sig"));
            if (filesToUpdate.containsKey(sigFile) && !filesToUpdate.containsKey(orphanFile)) {
                filesToUpdate.remove(sigFile);
            }
        }

        return filesToUpdate;
    }

    /**
     * Reads status byte DFAE01. With bit 0x80 set, codes 0x81 to 0x85 map to specific errors and
     * others to P2PEStatus, and configuration fails. Otherwise the whole byte becomes pinFlags. A
     * reply without DFAE01 leaves the state unchanged.
     */
    void handleP2PEStatus(ArrayList<Integer> cmdArray) {
        Hashtable<String, ArrayList<Integer>> tagMap;

        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(cmdArray, 1);

        tagMap = TlvCodec.parseTagMap(cmdArray, lengthResult.getSize() + 1, lengthResult.getLength());

        ArrayList<Integer> status = tagMap.get("dfae01");

        if (status != null) {
            Integer statusValue = status.get(0);
            if ((statusValue.intValue() & 0b10000000) == 0b10000000) {
                ConfigurationErrorCode statusError = ConfigurationErrorCode.P2PEStatus;
                switch (statusValue) {
                    case 0x81:
                        statusError = ConfigurationErrorCode.P2PEStatusRootCertificate;
                        break;
                    case 0x82:
                        statusError = ConfigurationErrorCode.P2PEStatusProductCertificate;
                        break;
                    case 0x83:
                        statusError = ConfigurationErrorCode.P2PEStatusTerminalCertificate;
                        break;
                    case 0x84:
                        statusError = ConfigurationErrorCode.P2PEStatusKeySigningKey;
                        break;
                    case 0x85:
                        statusError = ConfigurationErrorCode.P2PEStatusInternalError;
                        break;
                }

                if (properties.isPciP2PESupported()) {
                    P2PEEventsManager.getInstance().reportEncryptionFailure(statusError.getErrorString());
                }
                setState(State.StateCloseConnection);
                notifyConfigurationResult(false, statusError);
            } else {
                pinFlags = new Flags(statusValue.intValue());
                setState(State.StateP2PECheckComplete);
            }
        }
    }

    /**
     * 159 is 0x9f, the error marker; the last byte then picks the error. Success goes on to read
     * the key files.
     */
    void handleP2PEInitialise(ArrayList<Integer> cmdArray) {
        int length = cmdArray.get(cmdArray.size() - 2).intValue();

        if (length == 159) {
            // Error
            int errorValue = cmdArray.get(cmdArray.size() - 1).intValue();

            ConfigurationErrorCode initialiseError = ConfigurationErrorCode.P2PEInitialise;
            switch (errorValue) {
                case 0xe0:
                    initialiseError = ConfigurationErrorCode.P2PEInitialiseSystemFileOrCertificateMissing;
                    break;
                case 0xe1:
                    initialiseError = ConfigurationErrorCode.P2PEInitialiseFailedToGenerateRSAKey;
                    break;
                case 0xe2:
                    initialiseError = ConfigurationErrorCode.P2PEInitialiseFailedToLoadRSAKey;
                    break;
                case 0xe3:
                    initialiseError = ConfigurationErrorCode.P2PEInitialiseFailedToCreateRSACertificate;
                    break;
                case 0xe4:
                    initialiseError = ConfigurationErrorCode.P2PEInitialiseFailedToPrepareOutputFiles;
                    break;
                case 0xe5:
                    initialiseError = ConfigurationErrorCode.P2PEInitialiseInternalError;
                    break;
            }

            if (properties.isPciP2PESupported()) {
                P2PEEventsManager.getInstance().reportEncryptionFailure(initialiseError.getErrorString());
            }

            setState(State.StateCloseConnection);
            notifyConfigurationResult(false, initialiseError);
            return;
        } else {
            setState(State.StateP2PEGetRKIFiles);
        }
    }

    /**
     * An import error is recorded, but the status check runs either way, and handleRkiKeyStatus
     * then reports importErrorCode.
     */
    void handleP2PEImport(ArrayList<Integer> cmdArray) {
        int length = cmdArray.get(cmdArray.size() - 2).intValue();

        if (length == 159) {
            // Error
            int errorValue = cmdArray.get(cmdArray.size() - 1).intValue();

            ConfigurationErrorCode importError = ConfigurationErrorCode.P2PEImport;
            switch (errorValue) {
                case 0xe0:
                    importError = ConfigurationErrorCode.P2PEImportHSMFileMissing;
                    break;
                case 0xe1:
                    importError = ConfigurationErrorCode.P2PEImportFailedToValidateHSMcrt;
                    break;
                case 0xe2:
                    importError = ConfigurationErrorCode.P2PEImportFailedToLoadRSAKey;
                    break;
                case 0xe3:
                    importError = ConfigurationErrorCode.P2PEImportFailedToValidateTransportKey;
                    break;
                case 0xe4:
                    importError = ConfigurationErrorCode.P2PEImportFailedToInstallDUKPTKey;
                    break;
                case 0xe5:
                    importError = ConfigurationErrorCode.P2PEImportFailedToInstallDUKPTInitialKSN;
                    break;
                case 0xe6:
                    importError = ConfigurationErrorCode.P2PEImportInternalError;
                    break;
            }

            importErrorCode = importError;

            if (properties.isPciP2PESupported()) {
                P2PEEventsManager.getInstance().reportEncryptionFailure(importError.getErrorString());
            }
        }

        setState(State.StateP2PEStatusCheck);
    }

    /**
     * Only the file-reading states use a SelectFile reply: key file reads take the size, queue
     * chunk reads and the next step, and validation reads take the MD5 hash and the next step.
     */
    private void handleGetFileResponse(ArrayList<Integer> cmdArray) {
        // Only handled in the states that requested a file
        if (state == State.StateP2PEGetFile
                || state == State.StateConfigValidationValidationGetFile) {
            TlvCodec.TlvLengthResult result = TlvCodec.readLength(cmdArray, 1);

            Hashtable<String, ArrayList<Integer>> tags = TlvCodec.parseTagMap(
                    cmdArray,
                    result.getSize() + 1,
                    result.getLength());

            if (state == State.StateP2PEGetFile) {
                ArrayList<Integer> offset = tags.get("80");
                if (offset != null) {
                    // Tag 80 is a big-endian size: bytes 0x01 0x2C give 300, read as 252 bytes and
                    // then 48.
                    int offsetValue = 0;
                    for (int x = 0; x < offset.size(); x++) {
                        offsetValue <<= 8;
                        offsetValue += offset.get(x).intValue();
                    }


                    queueChunkRequests(offsetValue);

                    actionQueue.add(new MiuraAction(
                            MiuraAction.MiuraActionType.ActionTypeGetNextP2PEFile));
                }
            } else if (state == State.StateConfigValidationValidationGetFile) {
                ArrayList<Integer> hash = tags.get("dfa304");
                if (hash != null) {
                    String hashValue = TlvCodec.toHexString(hash, hash.size());
                    commandList.get(configFileIndex).setHashInfo(hashValue, MD5);
                }

                actionQueue.add(new MiuraAction(
                        MiuraAction.MiuraActionType.ActionTypeGetNextConfigValidationFile));
            }
        }
    }


    /**
     * Appends a read-binary reply to the current key file, dropping the two trailing status bytes.
     */
    private void storeFileData(ArrayList<Integer> data) {
        String rkiFileName = fileNames[fileIndex];

        ArrayList<Integer> fileData = this.fileData.get(rkiFileName);
        if (fileData != null) {
            fileData.addAll(data.subList(0, data.size() - 2));
        } else {
            fileData = new ArrayList<Integer>(data.subList(0, data.size() - 2));
            this.fileData.put(rkiFileName, fileData);
        }
    }


    /**
     * Handles card result codes 0xE2 to 0xE5. When offline approval is allowed,
     * routeDeferredAuthorization takes over at once. For these codes the tags are parsed and
     * scheme, cash-only use and contact chip configuration checked, each failure aborting. Results
     * after the end abort contactless reads.
     */
    private void handleCardResult(ArrayList<Integer> cmdArray) {
        Hashtable<String, ArrayList<Integer>> tagMap = null;

        int resultCode = cmdArray.get(0);

        if (isOfflineApprovalAllowed()) {
            routeDeferredAuthorization(cmdArray);
            return;
        }

        CardSchemeID cardSchemeID = null;

        if (resultCode == 0xE2 || resultCode == 0xE3 || resultCode == 0xE4 ||
                resultCode == 0xE5) {
            tagMap = new Hashtable<String, ArrayList<Integer>>();

            iccTags = parseTlvTags(cmdArray, tagMap);

            cardSchemeID = CardDataUtils.getCardScheme(iccTags,
                    "0xdfae57");

            maskedPan = CardDataUtils.getCardholderName(iccTags);
            cardHashKey = CardDataUtils.getSecondField(maskedPan);
            cardReference = CardDataUtils.getFirstField(maskedPan);

            loadCardTags();

            // Check if card scheme is supported
            if (CardDataUtils.isSchemeSupported(
                    null,
                    maskedTrack2,
                    properties) == false) {

                errors.add(TransactionErrorCode.CardSchemeNotSupported);

                checkList.proceed = false;
                actionQueue.add(MiuraCommandFactory.abort());

                return;
            }

            if (!checkList.emvDataSent) {
                sendEmvData();
            }

            // Check if card is ATM Only
            if (cardSchemeID != CardSchemeID.MasterCard &&
                    cardSchemeID != CardSchemeID.Maestro &&
                    cardSchemeID != CardSchemeID.Amex) {
                // The cash-only check is skipped for the three schemes named above.
                if (hasValidCardTag(iccTags, (String) null)) {
                    errors.add(TransactionErrorCode.AtmCashOnlyCard);

                    checkList.proceed = false;
                    actionQueue.add(MiuraCommandFactory.abort());

                    return;
                }
            }


            if (!isContactEmvSupported()) {
                errors.add(TransactionErrorCode.TerminalConfigurationError);

                checkList.proceed = false;
                actionQueue.add(MiuraCommandFactory.abort());

                return;
            }
        }

        if (resultCode == 0xE3 || resultCode == 0xE5) {
            checkList.onlinePending = false;
        }

        // Results arriving after completion, termination or idle only abort a contactless read
        // still running.
        if (state == State.StateComplete || state == State.StateTerminate
                || state == State.StateIdle) {
            if ((interfaceType == InterfaceType.Unknown && (resultCode == 0xE3
                    || resultCode == 0xE4
                    || resultCode == 0xE5))
                    || interfaceType == InterfaceType.ContactlessMag
                    || interfaceType == InterfaceType.ContactlessEMV) {
                /*
                 * Cancel the transaction if a contactless card result
                 * arrives after the transaction has finished.
                 */
                actionQueue.add(MiuraCommandFactory.abort());
            }
            return;
        }

        // Act on the card result code
        switch (resultCode) {
            // 0xE2 continues the chip read with terminal risk management unless only card details
            // were asked for.
            case 0xE2: {
                if (checkList.cardDetailsOnly) {
                    setState(State.StateGetCardDetailsComplete);
                } else {
                    checkList.riskManagementRequested = true;
                    setState(State.StateTerminalRiskManagement);
                }
                break;
            }
            // 0xE3: the card approved offline unless online is forced; a tapped card's interface
            // is set from the tags first.
            case 0xE3: {
                if (interfaceType == InterfaceType.Unknown) {
                    notifyTransactionUpdate(TransactionUpdate.CardTapped);
                    interfaceType = getInterfaceTypeFromTags(iccTags);
                }

                if (!checkList.forceOnline) {
                    processType = ProcessType.OfflineApproval;
                }

                if (checkList.cardDetailsOnly) {
                    setState(State.StateGetCardDetailsComplete);
                } else {
                    routeTransactionResult(tagMap);
                }
                break;
            }
            // 0xE4: the card asks to go online, after any amount confirmation.
            case 0xE4: {
                if (interfaceType == InterfaceType.Unknown) {
                    notifyTransactionUpdate(TransactionUpdate.CardTapped);
                    interfaceType = getInterfaceTypeFromTags(iccTags);
                }

                processType = ProcessType.Online;

                updateFromIccTags(tagMap);

                if (checkList.cardDetailsOnly) {
                    setState(State.StateGetCardDetailsComplete);
                } else if (isAmountConfirmationRequired()) {
                    setState(State.StateAmountConfirmation);
                } else {
                    setState(State.StateOnlineAuthorisation);
                }
                break;
            }
            case 0xE5: {
                if (interfaceType == InterfaceType.Unknown) {
                    notifyTransactionUpdate(TransactionUpdate.CardTapped);
                    interfaceType = getInterfaceTypeFromTags(iccTags);
                }

                if (!checkList.forceOnline) {
                    processType = ProcessType.OfflineDecline;
                }

                // A contactless offline decline of a refund on the two schemes named goes online
                // unless already accepted; other declines go to routeOnlineResult.
                if (interfaceType == InterfaceType.ContactlessEMV &&
                        processType == ProcessType.OfflineDecline &&
                        (cardSchemeID == CardSchemeID.MasterCard || cardSchemeID == CardSchemeID.Maestro) &&
                        transactionType == TransactionTypeEnum.REFUND &&
                        !checkList.offlineDeclineAccepted) {
                    updateFromIccTags(tagMap);

                    if (isAmountConfirmationRequired()) {
                        setState(State.StateAmountConfirmation);
                    } else {
                        setState(State.StateOnlineAuthorisation);
                    }
                } else {
                    routeOnlineResult(cmdArray);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Routes a card decline after any host answer. Forced acceptance is possible only with no host
     * answer, offline support, passing card checks and a non-refund. Contactless sales the host
     * wants online, or SCA fall-forward, archive the tags and ask for chip.
     */
    private void routeOnlineResult(final ArrayList<Integer> data) {
        final Hashtable<String, ArrayList<Integer>> iccTables = new Hashtable<String, ArrayList<Integer>>();
        iccTags = parseTlvTags(data,iccTables);
        OnlineResult result = OnlineResult.Empty;
        if (authResponse != null) {
            result = authResponse.getOnlineResult();
        }
        boolean forcedAcceptance  = false;
        if (result == OnlineResult.Empty) {
            if (properties.isOfflineAuthsSupported()) {
                if (interfaceType == PinPad.InterfaceType.ContactEMV && hasContactCvm() || interfaceType.isContactless() && hasContactlessCvm()) {
                    if (properties.isForcedAcceptanceSupported() && transactionType != TransactionTypeEnum.REFUND) {
                        forcedAcceptance = true;
                    }
                }
            }
        }

        // && binds tighter than ||, so SCA fall-forward alone triggers this for any contactless
        // read.
        if (interfaceType.isContactless() && (CardDataUtils.shouldForceOnline(authResponse, iccTags) && !checkList.deferredAuthorization && transactionType == TransactionTypeEnum.SALE || contactlessScaRequired == PinPad.ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact)) {
            archiveIccTags();
            if( contactlessScaRequired == PinPad.ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact) {
                setState(State.StateICCRequestedByContactless);
            }else {
                setState(State.StateICCOrSwipeRequestedByContactless);
            }
            return;
        }
        updateFromIccTags(iccTables);
        if (isPinBlocked(iccTables)) {
            actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "PIN Blocked"));
            actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePause, new Integer(2000)));
        }
        if (result == OnlineResult.Empty) {
            checkList.offline = true;
        }

        // With forced acceptance, amount confirmation and signature come before the acceptance
        // prompt.
        if (forcedAcceptance) {
            if (forcedAcceptance) {
                checkList.forcedAcceptance = true;
            }

            if (isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if(checkList.forcedAcceptance) {
                setState(State.StateForcedAcceptance);
            }
        } else if (result == OnlineResult.Declined) {
            checkList.approved = false;
            setState(State.StateComplete);
        } else if (result == OnlineResult.VoiceReferralRequired){
            if (transactionType == TransactionTypeEnum.SALE) {
                setState(State.StateVoiceReferral);
            } else {
                checkList.approved = false;
                setState(State.StateComplete);
            }
        } else {
            // Refunds complete as approved after any confirmation and signature; an approved or
            // partly approved sale the card declined is voided.
            if (transactionType == TransactionTypeEnum.REFUND) {
                if (isAmountConfirmationRequired()) {
                    setState(State.StateAmountConfirmation);
                }else if (checkList.signatureRequired && !checkList.signatureVerified) {
                    setState(State.StateSignatureVerification);
                } else if (checkList.offline) {
                    setState(State.StateOfflineNotification);
                } else {
                    checkList.approved  = true;
                    setState(State.StateOnlineConfirmation);
                }
            } else if (result == OnlineResult.Approved || result == OnlineResult.PartialApproval) {
                setState(State.StateOnlineVoid);
            } else {
                setState(State.StateComplete);
            }
        }
    }

    private void routeTransactionResult(final Hashtable<String, ArrayList<Integer>> iccTables) {
        // Goes on only when the host answered, offline authorisations are supported or the
        // transaction is not a sale; otherwise the card approval is declined offline at the end.
        if (authResponse != null && authResponse.getOnlineResult() != OnlineResult.Empty || properties.isOfflineAuthsSupported() || transactionType != TransactionTypeEnum.SALE) {
            if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.Declined) {
                checkList.approved = false;
                setState(State.StateComplete);
                return;
            }
            updateFromIccTags(iccTables);
            if (isPinBlocked(iccTables)) {
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "PIN Blocked"));
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePause, new Integer(2000)));
            }
            if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                if (properties.isPartialApprovalsSupported()) {
                    if (!properties.isPartialApprovalsAutoconfirmSupported() && !checkList.partialApprovalConfirmed) {
                        setState(State.StatePartialApprovalConfirmation);
                    } else if (checkList.signatureRequired && !checkList.signatureVerified) {
                        setState(State.StateSignatureVerification);
                    } else {
                        checkList.approved = true;
                        setState(State.StateOnlineConfirmation);
                    }
                } else {
                    setState(State.StateOnlineVoid);
                }
                return;
            }
            // No host answer marks the result offline before routing.
            if (authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) {
                checkList.offline = true;
            }
            // An account verification the card approved offline is forced online; other offline
            // account verifications decline.
            if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && checkList.offline) {
                if (processType == PinPad.ProcessType.OfflineApproval) {
                    Timber.i("Forcing Online Authorisation for Account Verification");
                    setState(State.StateOnlineAuthorisation);
                } else {
                    checkList.approved = false;
                    checkList.offline = true;
                    setState(State.StateComplete);
                }
            } else if (isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else if (checkList.signatureRequired && !checkList.signatureVerified) {
                setState(State.StateSignatureVerification);
            } else if (checkList.idVerificationRequired && transactionType == TransactionTypeEnum.SALE) {
                setState(State.StateIdVerification);
            } else if (checkList.offline) {
                setState(State.StateOfflineNotification);
            } else {
                checkList.approved = true;
                setState(State.StateOnlineConfirmation);
            }
            return;
        }
        checkList.approved = false;
        checkList.offline = true;
        setState(State.StateComplete);
    }

    private void routeDeferredAuthorization(final ArrayList<Integer> data) {
        // Checked against iccTags from before this reply; a cash-only card is aborted.
        if (hasValidCardTag(iccTags, (String) null)) {
            errors.add(TransactionErrorCode.AtmCashOnlyCard);
            checkList.approved = false;
            actionQueue.add(MiuraCommandFactory.abort());
            return;
        }
        checkList.deferredAuthorization = true;
        checkList.offline = true;
        final Hashtable<String, ArrayList<Integer>> iccTables = new Hashtable<String, ArrayList<Integer>>();
        // Only the tag map from this reply is used; iccTags keeps its earlier contents.
        parseTlvTags(data, iccTables);
        updateFromIccTags(iccTables);
        if (isAmountConfirmationRequired()) {
            setState(State.StateAmountConfirmation);
        } else if (checkList.signatureRequired && !checkList.signatureVerified) {
            setState(State.StateSignatureVerification);
        } else if (checkList.deferredAuthorization) {
            setState(State.StateDeferredAuthorization);
        }
    }

    /**
     * Bit 0x20 of the third byte of tag 95: 00 00 20 00 00 reports a blocked PIN.
     */
    private boolean isPinBlocked(final Hashtable<String, ArrayList<Integer>> iccTables) {
		return iccTables != null && iccTables.containsKey("95") && (iccTables.get("95").get(2).intValue() & 0x20) == 32;
	}

    /**
     * DF28 decides whether a signature is needed: contactless values other than 2 or 3, and
     * contact values other than 1, 2 or 4, need one when no-CVM signature checks are on. Without
     * DF28 a signature is required and the base class is not called.
     */
    @Override
    protected void updateFromIccTags(final Hashtable<String, ArrayList<Integer>> iccTables) {
        final ArrayList<Integer> values = iccTables.get("df28");
        if (values != null) {
            final Integer tvr31 = values.get(0);
            if (interfaceType.isContactless()) {
                if (tvr31 == null || tvr31.intValue() != 2 && tvr31.intValue() != 3 && properties.isSignatureCheckRequiredWhenNoCvm()) {
                    checkList.signatureRequired = true;
                }
            } else if (tvr31 == null || tvr31.intValue() != 1 && tvr31.intValue() != 2 && tvr31.intValue() != 4 && properties.isSignatureCheckRequiredWhenNoCvm()) {
                checkList.signatureRequired = true;
            }
            super.updateFromIccTags(iccTables);
        } else {
            checkList.signatureRequired = true;
        }
    }


    /**
     * User has either entered data
     * pressed X or Enter, set/updated relevent state
     */
    private void handleUserKey(final ArrayList<Integer> data) {
        // 13 is Enter and 27 is Escape, the X key; other keys change nothing.
        final int userEntry = data.get(0);

        switch (userEntry) {
            case 13:
                // Enter starts contactless when device info flagged it, confirms the amount, opens
                // gratuity entry, or starts a contactless details read.
                if ((state == State.StateStart || state == State.StateContactlessStart) && deviceInfoPending) {
                    setState(State.StateContactlessStart);
                } else if (state == State.StateAmountConfirmation) {
                    setState(State.StateAmountConfirmed);
                } else if (state == State.StateStartGratuity){
                    setState(State.StateRequestGratuity);
                } else if (checkList.cardDetailsRequest && deviceInfoPending && checkList.contactlessAvailable && (state == State.StateGetCardDetails) || state == State.StateGetCardDetailsContactlessStart) {
                    checkList.contactlessAvailable = false;
                    setState(State.StateGetCardDetailsContactlessStart);
                }
                break;
            case 27:
                // A contactless read is aborted, so its abort reply ends it; other reads terminate
                // at once.
                if (state == State.StateAmountConfirmation) {
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    if (interfaceType.isContactless()) {
                        checkList.approved = false;
                        actionQueue.add(MiuraCommandFactory.abort());
                    } else {
                        setState(State.StateTerminate);
                    }
                } else if ((state == State.StateICCOrSwipeRequestedByContactless || state == State.StateICCRequestedByContactless) && previousIccTags != null) {
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    checkList.userCancelled = true;
                    finishTransaction();
                } else if ( state == State.StateStart ||state == State.StateContactlessStart || state == State.StateEmvMsrFallback ||
                        state == State.StateICCRequestedByContactless || state == State.StateICCOrSwipeRequestedByContactless ||
                        state == State.StateGetCardDetails || state == State.StateGetCardDetailsContactlessStart ) {
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    setState(State.StateTerminate);
                } else if (state == State.StateStartGratuity || state == State.StateRequestGratuity) {
                    setState(State.StateGratuityComplete);
                }
                break;
        }
    }


    private void handleScriptResult(final Hashtable<String, ArrayList<Integer>> data) {
        final ArrayList<Integer> valuesList =  data.get("48");
        final int chipInsertedSwipeDirection = valuesList.get(0);
        final int scrResult = valuesList.get(1);

        // cases are ordinals of State
        switch (state.ordinal()) {
            // By the current enum order these are StateStart, StateContactlessStart,
            // StateICCRequestedByContactless, StateICCOrSwipeRequestedByContactless,
            // StateGetCardDetails and StateGetCardDetailsContactlessStart; 52 below is
            // StateEmvMsrFallback. Reordering State changes which states match.
            case 31:
            case 53:
            case 54:
            case 55:
            case 73:
            case 75:
                // First byte 0 with result 0 is a removal and with bits 0x05 a swipe; 1 is a
                // removal prompt and 3 an insertion.
                if (chipInsertedSwipeDirection == 0) {
                    if (scrResult == 0) {
                        if (checkList.cardInserted) {
                            onCardRemoved();
                        }
                    } else if ((scrResult & 0x05) == 0x05) { //Swipe EMV Fallback
                        handleCardDetails(data);
                    }
                } else if (chipInsertedSwipeDirection == 1) { //Card Removal prompted
                    onCardRemovePrompt();
                } else if (chipInsertedSwipeDirection == 3) { //Card Inserted
                    onCardInserted();
                }
                break;
            case 52:
                // In fallback only removal and swipe matter; a swipe goes to handleSwipeOnly.
                if (chipInsertedSwipeDirection == 0) {
                    if (scrResult == 0) {
                        checkList.cardInserted = false;
                    } else if ((scrResult & 0x05) == 0x05) {
                        handleSwipeOnly(data);
                    }
                }
                break;
        }
    }

    /**
     * Insertion with chip usable goes to the chip read or the details read; otherwise the card
     * must be removed for a swipe, or the transaction terminates.
     */
    private void onCardInserted() {
        checkList.cardInserted = true;
        if (properties.isCardDataIccCapable() && !checkList.iccUnavailable) {
            interfaceType = PinPad.InterfaceType.ContactEMV;
            if (checkList.cardDetailsRequest) {
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
                setState(State.StateGetCardDetailsStart);
            } else {
                setState(State.StateCardInserted);
            }
        } else {
            if (properties.isCardDataContactlessCapable() && properties.isMagstripeAccountTypeAny()) {
                notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card\n\n\nPress X to cancel"));
            } else {
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(State.StateTerminate);
            }
        }
    }

    /**
     * Each removal prompt with chip usable counts one chip failure toward the swipe fallback at 3.
     */
    private void onCardRemovePrompt() {
        checkList.cardInserted = true;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
        if (!checkList.iccUnavailable) {
            errorCount++;
        }
        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card\n\n\nPress X to cancel"));
    }

    /**
     * After 3 failures: terminate under SCA, else ask for a swipe if allowed. Before that it
     * prompts again: insert only for fall-forward or SCA, swipe when chip is unavailable,
     * otherwise per the enabled interfaces.
     */
    private void onCardRemoved() {
        checkList.cardInserted = false;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
        if (errorCount >= 3) {
            if (contactlessScaRequired != PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                Timber.w("Terminal cannot fallback for an SCA transaction");
                errors.add(TransactionErrorCode.ChipReadFailure);
                setState(State.StateTerminate);
            } else if (properties.isCardDataContactlessCapable()) {
                notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
            } else {
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(State.StateTerminate);
            }
        } else {
            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
            if (state == State.StateICCRequestedByContactless || contactlessScaRequired != PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
            } else if(checkList.iccUnavailable) {
                if (properties.isCardDataContactlessCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
                } else {
                    errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                    setState(State.StateTerminate);
                }
            } else {
                if (properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, PROMPT_INSERT_OR_SWIPE));
                } else if (properties.isCardDataIccCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                } else if (properties.isCardDataContactlessCapable()) {
                    actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\nPress X to cancel"));
                }
            }
        }
    }

    /**
     * Handles a swipe during card entry, only with track 2 present and no SCA requirement. With
     * chip usable, fewer than 3 failures ask for insertion and 3 or more fall back to the swipe.
     */
    private void handleCardDetails(final Hashtable<String, ArrayList<Integer>> data) {
        maskedPan = CardDataUtils.intsToString(data.get("5f20"));
        cardHashKey = CardDataUtils.getSecondField(maskedPan);
        cardReference = CardDataUtils.getFirstField(maskedPan);
        final ArrayList<Integer> track2EquivList = data.get("dfae22");
        if ((track2EquivList != null) && (track2EquivList.size() > 0) && contactlessScaRequired == PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
            final String track2EquivStr = CardDataUtils.intsToString(track2EquivList);
            final String track2Data = CardDataUtils.extractTrack2Field(track2EquivStr);
            if (!TextUtils.isEmpty(track2Data) && !hasIssuerTag(data)) {
                if (properties.isCardDataIccCapable() && !checkList.iccUnavailable) {
                    if (errorCount < 3) {
                        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\nPress X to cancel"));
                    } else {
                        checkList.fallback = true;
                        if (!trySwipeFallback(data)) {
                            errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                            setState(State.StateTerminate);
                        }
                    }
                } else if (properties.isCardDataContactlessCapable() && properties.isMagstripeAccountTypeAny() && !trySwipeFallback(data)) {
                    errors.add(TransactionErrorCode.EMVInterfaceNotEnabled);
                    setState(State.StateTerminate);
                }
            } else {
                if (trySwipeFallback(data)) {
                    return;
                }
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(State.StateTerminate);
            }
        }
    }

    /**
     * Hands the swipe tags to StateCardSwiped when that interface is enabled; false leaves the
     * caller to report the failure.
     */
    private boolean trySwipeFallback(final Hashtable<String, ArrayList<Integer>> data) {
        if (properties.isCardDataContactlessCapable()) {
            pendingData = data;
            setState(State.StateCardSwiped);
            return true;
        }
        return false;
    }

    /**
     * A swipe after chip fallback: iccTags is reset to empty so only the swipe data is used.
     */
    private void handleSwipeOnly(final Hashtable<String, ArrayList<Integer>> data) {
        final ArrayList<Integer> track2EquivList = data.get("dfae22");

        if ((track2EquivList != null) && (track2EquivList.size() > 0)) {
            checkList.fallback = true;
            pendingData = data;
            iccTags = new ArrayList<ICCTag>();
            interfaceType = PinPad.InterfaceType.ContactMag;
            if (parseOnlineTags()) {
                setState(State.StateCardSwiped);
            } else {
                errors.add(TransactionErrorCode.CardDetailsUnavailable);
                setState(State.StateTerminate);
            }
        }
    }

    /**
     * Collects the PIN block, only with the online PIN bit set, and its key serial from the PIN
     * reply; with no host ICC data they are kept in fields, otherwise appended to iccTags.
     */
    private void extractContactlessTags(final ArrayList<Integer> tags) {
        TlvCodec.TlvLengthResult subResult = TlvCodec.readLength(tags, 1);

        ICCTag onlinePinBlock = null;
        ICCTag onlinePinKsn = null;

        final ArrayList<ICCTag> contactlessTags = TlvCodec.parseTags(tags, subResult.getSize()+1, subResult.getLength());
        for (ICCTag tag : contactlessTags) {
            if (tag.getID().equalsIgnoreCase("0xdfae04") &&
                    ((pinFlags.flags & Flags.FLAG_TWO) == Flags.FLAG_TWO)) {
                checkList.onlinePinEntered = true;
                onlinePinBlock = tag;

            } else if (tag.getID().equalsIgnoreCase("0xdfae05")) {
                onlinePinKsn = tag;
            }
        }
        if (authResponse == null || !authResponse.hasIccData()) {
            this.onlinePinBlock = (onlinePinBlock != null) ? onlinePinBlock.getValue() : null;
            this.onlinePinKsn = (onlinePinKsn != null) ? onlinePinKsn.getValue() : null;
        } else {
            if (onlinePinBlock != null) {
                this.iccTags.add(onlinePinBlock);
            }
            if (onlinePinKsn != null) {
                this.iccTags.add(onlinePinKsn);
            }
        }
    }


   /**
    * Builds the device command for a type. The switch uses ordinals of MiuraCommandType, so
    * reordering that enum changes the mapping; unlisted types return null.
    */
   private MiuraCommand buildCommand(final MiuraCommand.MiuraCommandType type,final String additionalData, final boolean showFront) {
        MiuraCommand command = null;
        // cases are ordinals of MiuraCommand.MiuraCommandType
        switch (type.ordinal()) {
            case 1:
                command = MiuraCommandFactory.getConfiguration();
                break;
            case 3:
                command = MiuraCommandFactory.keyboardStatus();
                break;
            case 5:
                String message = additionalData;
                // Short text on a display with more than three lines gets one leading newline: on
                // a 26 by 6 display, text under 78 characters with fewer than four lines starts on
                // the second line.
                if (!message.startsWith("\\n") && message.length() < displayLimits.start * 3) {
                    final String[] lines = message.split("\\n");
                    if (displayLimits.end > 3 && lines.length < 4) {
                        message = "\n" + message;
                    }
                }

                command = MiuraCommandFactory.displayText(message, true, showFront);
                break;
            case 4:
                command = MiuraCommandFactory.cardStatus();
                break;
            case 14:
                command = MiuraCommandFactory.getSystemClock();
                break;
            case 16:
                command = MiuraCommandFactory.setSystemClockNow();
                break;
            case 18:
                command = MiuraCommandFactory.p2peStatus();
                break;
            case 19:
                command = MiuraCommandFactory.p2peInitialise();
                break;
            case 20:
                command = MiuraCommandFactory.p2peImport();
                break;
            case 10:
                command = MiuraCommandFactory.selectFile(additionalData, state, this.properties.isPciP2PESupported());
                break;
            case 6:
                command = MiuraCommandFactory.startTransaction(amount, amountMinor, transactionType, this.properties.getCurrency().getNumericCode(), this.properties.getCurrency().getExponent(), getAidScheme());
                break;
            case 7:
                command = MiuraCommandFactory.startContactlessTransaction(amount, amountMinor, transactionType, this.properties.getCurrency().getNumericCode(), this.properties.getCurrency().getExponent());
                break;
            case 8:
                command = MiuraCommandFactory.continueTransactionTrm(shouldRequireOperatorPin(), getCardDataBytes());
                break;
            case 21:
                command = MiuraCommandFactory.getDeviceInfo();
                break;
            case 9:
                // With closeScheduled and SCA in force, ContinueTransaction carries one of two
                // fixed codes, chosen by whether online PIN is the requirement.
                if (closeScheduled && contactlessScaRequired != PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    if (contactlessScaRequired == PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN) {
                        command = MiuraCommandFactory.continueTransaction(state, authResponse, "3730");
                    }else {
                        command = MiuraCommandFactory.continueTransaction(state, authResponse, "3141");
                    }
                } else {
                    command = MiuraCommandFactory.continueTransaction(state, authResponse, null);
                }
                break;
            case 2:
                // Reset takes false during file updates and clock updates, and true in every other
                // state.
                command = state != State.StateUpdatingConfigFiles && state != State.StateSystemClockUpdate ? MiuraCommandFactory.resetDevice(Boolean.valueOf(true)) : MiuraCommandFactory.resetDevice(Boolean.valueOf(false));
                break;
            default:
                break;
        }
        return command;
    }

    private MiuraCommand buildCommandWithData(final MiuraCommand.MiuraCommandType type, final String additionalData) {
        return buildCommand(type, additionalData, false );
    }

    private MiuraCommand buildCommandOfType(final MiuraCommand.MiuraCommandType type) {
        return buildCommand(type, null, false);
    }

    private void writeFile(final String fileName, final byte[] data) {
        // Firmware 1-12 or newer streams the file; older firmware writes it in 248-byte slices.
        if (isFirmwareNewerThan("1-12")) {
            streamFile(fileName, data);
        } else {
            updateBinary(fileName, data);
        }
    }

    private void updateBinary(final String fileName, final byte[] data) {
        Timber.i("UpdateBinary");
        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.SelectFile, fileName));
        int offset = 0;
        int packetSize = MAX_COMMAND_LENGTH;
        int size = data.length;

        // Selects the file once, then queues update-binary slices; the last slice carries the
        // remainder.
        while (offset < size) {
            if ((offset + packetSize) > size) {
                packetSize = size - offset;
            }
            actionQueue.add(MiuraCommandFactory.updateBinary(data, offset, packetSize));
            offset += packetSize;
        }
    }

    private class AppIds {
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
    }

    /**
     * Selects the file, then queues a stream header followed by the raw chunk as the next entry;
     * CommandWriter writes that chunk right after the header, before waiting for the reply.
     */
    private void streamFile(String fileName, byte[] dataArray) {
        Timber.i("StreamBinary");
        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.SelectFile, fileName));

        int dataLength = dataArray.length;
        int offset = 0;
        while (offset < dataLength) {
            int newLength = 1048576;
            int newOffset = offset + 1048576;
            if (newOffset > dataLength) {
                newLength = dataLength - offset;
            }
            byte[] newArray = new byte[newLength];
            for (int i = 0; i < newLength; i++) {
                newArray[i] = dataArray[i + offset];
            }

            actionQueue.add(MiuraCommandFactory.streamBinary(offset, newArray.length));
            actionQueue.add(newArray);
            offset = newOffset;
        }
    }

    private void queueChunkRequests(int dataLength) {
        int offset = 0;
        int sliceSize = 252;

        // 300 bytes gives requests (0, 252) and (252, 48).
        while (offset < dataLength) {
            int newLength = sliceSize;
            int newOffset = offset + newLength;
            if (newOffset > dataLength) {
                newLength = dataLength - offset;
            }

            actionQueue.add(MiuraCommandFactory.readBinary(offset, newLength));
            offset = newOffset;
        }
    }         // list of data blocks to be sent to pin pad

    /**
     * Builds the stored transaction record: amounts, host results, card type, tipping, interface
     * and, per interface, process type, ICC tags, card number and operator id; some tags call
     * markCompleted or markReversed.
     */
    private TransactionDetails buildTransactionDetails() {
        TransactionDetails details = new TransactionDetails(amount, amountMinor, properties.getCurrency(), getAuthCode(), getCardEaseReference(),
                getCardBin(), getAuthCardReference(), getCardSchemeIdName(), ChipDnaMessageHelper.getResponseCode(authResponse), transactionResult, transactionState, null,
                transactionType, getAmountOnlineApproved());

        if (authResponse != null) {
            details.setCardholderName(authResponse.getCardholderName());
            details.setVerified(authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired);
        }
        details.setCardType(getAcquirerReference());
        details.setReferenceNumber(getResponseCustomerVaultId());
        details.setCardType(checkList.cardType);
        if (getCardHash() != null)
            details.setCardHashes(Arrays.asList(getCardHash()));
        if (getCardToken() != null)
            details.setCustomerReference(getCardToken());
        details.setTipping(ChipDnaMobileLocalProperties.INSTANCE.getTippingMode());
        details.setInterfaceType(interfaceType);
        details.setAmountType(amountType);
        details.setCurrency(checkList.currency);


        if (transactionApproved)
            details.markCancelled();

        if (purchaseLevel2Data != null)
            details.setPurchaseLevel2Data(purchaseLevel2Data);

        String operatorId = null;

        if (interfaceType == InterfaceType.ContactEMV) {
            details.setProcessType(ProcessTypeEnum.ICC);
            String formatTag = null, labelTag = null;
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0x50")) // application label
                    labelTag = tag.getValue();
                else if (tag.getID().equalsIgnoreCase("0x9f12")) // appPrefName
                    operatorId = tag.getValue();
                else if (tag.getID().equalsIgnoreCase("0x9f11")) // issuerCode
                    formatTag = tag.getValue();
                else if (tag.getID().equalsIgnoreCase("0xdfae5a")) { //pan
                    // The full PAN becomes the card number, and only its last four digits go into
                    // the 5A tag.
                    String pan = ChipDnaMobileUtils.stripTrailingFs(tag.getValue());
                    details.setCardNumber(pan);
                    int length = pan.length();
                    details.addIccTag(new ICCTag("0x5a", tag.getType(), pan.substring(length - 4, length)));
                    continue;
                }

                else if (tag.getID().equalsIgnoreCase("0x5f34")) // panSequenceNumber
                    details.setGatewayReference(tag.getValue());
                else if (tag.getID().equalsIgnoreCase("0x9f34")) { // CVMResults
                    byte[] tempResult = TlvCodec.hexToBytes(tag.getValue());
                    if (tempResult.length == 3) {
                        // Low six bits of the first CVM byte, with the third byte, decide
                        // markCompleted; code 2 needs an approved online result.
                        byte cvmCode = (byte)(tempResult[0] & (byte)0x3f);
                        if (((cvmCode == 1 || cvmCode == 4) && tempResult[2] == 2) || ((cvmCode == 3 || cvmCode == 5) && tempResult[2] != 1))
                            details.markCompleted();
                        if ((cvmCode == 2) && (authResponse != null) &&
                                ((authResponse.getOnlineResult() == OnlineResult.Approved) || (authResponse.getOnlineResult() == OnlineResult.PartialApproval)))
                            details.markCompleted();
                    }
                }
                else if (tag.getID().equalsIgnoreCase("0xdf28")) { // CVMResult
                    byte[] tempResult = TlvCodec.hexToBytes(tag.getValue());
                    if (tempResult.length == 1) {
                        byte cvmCode = tempResult[0];
                        if (cvmCode == 1 || cvmCode == 4)
                            details.markCompleted();
                        else if ((cvmCode == 2) && (authResponse != null) &&
                                ((authResponse.getOnlineResult() == OnlineResult.Approved) || (authResponse.getOnlineResult() == OnlineResult.PartialApproval)))
                            details.markCompleted();
                    }
                }
                else if (tag.getID().equalsIgnoreCase("EncryptedCardDetails"))
                    continue;

                else if (tag.getID().equalsIgnoreCase("0xDFAE04"))
                    continue;

                else if (tag.getID().equalsIgnoreCase("0x5f20"))
                    continue;

                else if (tag.getID().equalsIgnoreCase("0xdfae57"))
                    continue;

                else if (tag.getID().equalsIgnoreCase("0xff0d")) {
                    details.setTacDefault(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0e")) {
                    details.setTacDenial(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0f")) {
                    details.setTacOnline(tag.getValue());
                    continue;
                }

                details.addIccTag(tag);
            }

            // The preferred name is used when the issuer code table is 01, else the label; the hex
            // is decoded as text, such as 414243 to ABC.
            if ((formatTag != null) && (formatTag.equalsIgnoreCase("01")) && (operatorId != null) && (operatorId.length() > 0)) {
                byte[] appLabel = TlvCodec.hexToBytes(operatorId);
                details.setOperatorId(new String(appLabel));
            }
            else if ((labelTag != null) && (labelTag.length() > 0)) {
                byte[] appLabel = TlvCodec.hexToBytes(labelTag);
                details.setOperatorId(new String(appLabel));
            }

            details.setAmount(checkList.amount);
        }
        else if (interfaceType.isContactless()) {
            // Contactless: markCompleted needs contactless online PIN and an approval, and DF28
            // value 3 calls markReversed.
            details.setProcessType(ProcessTypeEnum.CONTACTLESS);

            if (checkList.contactlessOnlinePin &&
                    ((authResponse.getOnlineResult() == OnlineResult.Approved) || (authResponse.getOnlineResult() == OnlineResult.PartialApproval)))
                details.markCompleted();

            String formatTag = null, labelTag = null;
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0x50")) // application label
                    labelTag = tag.getValue();
                else if (tag.getID().equalsIgnoreCase("0x9f12")) // appPrefName
                    operatorId = tag.getValue();
                else if (tag.getID().equalsIgnoreCase("0x9f11")) // issuerCode
                    formatTag = tag.getValue();
                else if (tag.getID().equalsIgnoreCase("0xdfae5a")) { //pan
                    String pan = ChipDnaMobileUtils.stripTrailingFs(tag.getValue());
                    details.setCardNumber(pan);
                    int length = pan.length();
                    details.addIccTag(new ICCTag("0x5a", tag.getType(), pan.substring(length - 4, length)));
                    continue;
                }

                else if (tag.getID().equalsIgnoreCase("0x5f34")) // panSequenceNumber
                    details.setGatewayReference(tag.getValue());
                else if (tag.getID().equalsIgnoreCase("0x9f34")) { // CVMResults
                    byte[] tempResult = TlvCodec.hexToBytes(tag.getValue());
                    if (tempResult.length == 3) {
                        byte cvmCode = (byte)(tempResult[0] & (byte)0x3f);
                        if ((cvmCode == 2) && (authResponse != null) &&
                                ((authResponse.getOnlineResult() == OnlineResult.Approved) || (authResponse.getOnlineResult() == OnlineResult.PartialApproval)))
                            details.markCompleted();
                    }
                }
                else if (tag.getID().equalsIgnoreCase("0xdf28")) { // CVMResult
                    byte[] tempResult = TlvCodec.hexToBytes(tag.getValue());
                    if (tempResult.length == 1) {
                        byte cvmCode = tempResult[0];
                        if (cvmCode == 3)
                            details.markReversed();
                    }
                }
                else if (tag.getID().equalsIgnoreCase("EncryptedCardDetails"))
                    continue;

                else if (tag.getID().equalsIgnoreCase("0xDFAE04"))
                    continue;


                else if (tag.getID().equalsIgnoreCase("0x5f20"))
                    continue;


                else if (tag.getID().equalsIgnoreCase("0xff0d")) {
                    details.setTacDefault(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0e")) {
                    details.setTacDenial(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0f")) {
                    details.setTacOnline(tag.getValue());
                    continue;
                }

                details.addIccTag(tag);
            }

            if ((formatTag != null) && (formatTag.equalsIgnoreCase("01")) && (operatorId != null) && (operatorId.length() > 0)) {
                byte[] appLabel = TlvCodec.hexToBytes(operatorId);
                details.setOperatorId(new String(appLabel));
            }
            else if ((labelTag != null) && (labelTag.length() > 0)) {
                byte[] appLabel = TlvCodec.hexToBytes(labelTag);
                details.setOperatorId(new String(appLabel));
            }

            details.setAuthenticationData(CardDataUtils.getOfflineSpendingAmount(iccTags));
            details.setAmount(checkList.amount);
        }
        else if (interfaceType == InterfaceType.ContactMag) {
            // Swipe: markCompleted needs magstripe online PIN and an approval, and the merchant
            // reference is copied.
            details.setProcessType(ProcessTypeEnum.MAG);
            if (pendingData != null && pendingData.size() > 0) {
                ArrayList<Integer> tempData = pendingData.get("dfae22");
                if (tempData != null && tempData.size() > 0) {
                    CardDataUtils.intsToString(tempData);
                }
            }

            if (checkList.magOnlinePin &&
                    (authResponse != null) &&
                    ((authResponse.getOnlineResult() == OnlineResult.Approved) || (authResponse.getOnlineResult() == OnlineResult.PartialApproval)))
                details.markCompleted();

            details.setMerchantReference(checkList.merchantReference);
        }
        else if (interfaceType == InterfaceType.PanKeyEntry) {
            details.setProcessType(ProcessTypeEnum.KEYED);
        }

        details.setMerchantId(details.selectCardAid(iccTags));
        details.setResponseText(properties.getCardEaseTerminalId());
        return details;
    }

    /**
     * Skips the template byte and length field, fills the caller's map and returns the tag list.
     */
    private ArrayList<ICCTag> parseTlvTags(ArrayList<Integer> rawList, Hashtable<String, ArrayList<Integer>> pendingData) {
        TlvCodec.TlvLengthResult r = TlvCodec.readLength(rawList, 1);
        int start = r.getSize() + 1;
        int length = r.getLength();
        return TlvCodec.parseTagsInto(rawList, start, length, pendingData);
    }

    /**
     * Maps the US common debit mode to 1 for common AID and 2 for global AID, and 0 for any other
     * mode.
     */
    private int getAidScheme()
    {
        switch (properties.getUsCommonDebitMode())
        {
            case CommonAid:
                return 1;

            case GlobalAid:
                return 2;
        }

        return 0;
    }

    /**
     * Dynamic terminal capabilities as bytes, or null when no value applies.
     */
    private byte[] getCardDataBytes() {
        byte[] capabilities = null;
        String dynamicTerminalTag = CardDataUtils.getTerminalCapabilityValue(iccTags, properties);
        if (dynamicTerminalTag != null)
            capabilities = TlvCodec.hexToBytes(dynamicTerminalTag);

        return capabilities;
    }

    // Splits the text into centred lines that fit the display limits.
    private String wrapText(String source) {
        // At 21 characters, "alpha beta gamma delta epsilon" gives "  alpha beta gamma" and "
        // delta epsilon", each ending in a newline; words past the line limit are dropped.
        StringBuilder dest = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        String[] inserted = source.split(" ");
        int insertedLength = inserted.length;

        int currentLine = 0;
        for (int loop = 0; loop < insertedLength && currentLine < displayLimits.getEnd(); ++loop) {
            StringBuilder rest = new StringBuilder(inserted[loop]);
            while (rest.length() > 0 && currentLine < displayLimits.getEnd()) {
                if (temp.length() > 0) {
                    if ((temp.length() + 1 + rest.length()) <= displayLimits.getStart()) {
                        temp.append(" ");
                        temp.append(rest);
                        break;
                    }
                    else {
                        int startPos = 0;
                        if (temp.length() < displayLimits.getStart()) {
                            startPos = (displayLimits.getStart() - temp.length()) / 2;
                            for (int i = 0; i < startPos; i++)
                                temp.insert(0, " ");
                        }

                        dest.append(temp);
                        dest.append("\n");
                        currentLine += 1;
                        temp = new StringBuilder();
                    }
                }

                // Words longer than a line are cut into line-width pieces, each flushed once the
                // next piece does not fit.
                if (rest.length() > displayLimits.getStart()) {
                    temp.append(rest.substring(0, displayLimits.getStart()));
                    rest.delete(0, displayLimits.getStart());
                }
                else {
                    temp.append(rest);
                    break;
                }
            }
        }

        if (currentLine < displayLimits.getEnd() && temp.length() > 0) {
            int startPos = 0;
            if (temp.length() < displayLimits.getStart()) {
                startPos = (displayLimits.getStart() - temp.length()) / 2;
                for (int i = 0; i < startPos; i++)
                    temp.insert(0, " ");
            }

            dest.append(temp);
            dest.append("\n");
        }

        return dest.toString();
    }

    /**
     * Returns which DUKPT keys were delivered, with success flags; null when the bundle is missing
     * or incomplete.
     */
    private HashMap<String, Boolean> buildKeyUpdateMap() {
        if ((keyBundle == null) ||
                (keyBundle.getBinaries() == null) ||
                (keyBundle.getStrings() == null) ||
                (keyBundle.getStrings().size() <= 0) ||
                (keyBundle.getBinaries().size() < keyBundle.getStrings().size())) {
            return null;
        }

        HashMap<String, Boolean> keyUpdateMap = new HashMap<String, Boolean>();
        String pinKeyToUpdate = null;
        String dataKeyToUpdate = null;
        for (String key : keyBundle.getStrings().keySet()) {
            if (key.endsWith(".tr31")) {
                if (key.startsWith("dukpt-sred"))
                    dataKeyToUpdate = key;
                else if (key.startsWith("dukpt-pin"))
                    pinKeyToUpdate = key;
                else if (dataKeyToUpdate != null && pinKeyToUpdate != null)
                    break;
            }
        }

        // Both keys are marked true when the import succeeded and false otherwise.
        if (dataKeyToUpdate != null)
            keyUpdateMap.put(dataKeyToUpdate, importErrorCode == null ? true : false);
        if (pinKeyToUpdate != null)
            keyUpdateMap.put(pinKeyToUpdate, importErrorCode == null ? true : false);

        return keyUpdateMap;
    }

    private String getAmountOnlineApproved() {
        if (authResponse != null)
            return authResponse.getAmountOnlineApproved();
        return null;
    }

    private String getAcquirerReference() {
        return (authResponse != null) ? authResponse.getAcquirerReference() : null;
    }

    /**
     * Checks expiry and effective dates; a missing expiry or invalid dates add the error and
     * return false.
     */
    @Override
    protected boolean hasContactCvm() {
        String expiry = null;
        String effective = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x5f24"))
                expiry = tag.getValue();
            else if (tag.getID().equalsIgnoreCase("0x5f25"))
                effective = tag.getValue();

            if (effective != null && expiry != null)
                break;
        }

        if (expiry == null) {
            errors.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        }

        try {
            ChipDnaMobileUtils.validateCardExpiry(expiry, effective);
        }
        catch (TransactionException te) {
            errors.add(te.getErrorCode());
            return false;
        }

        return true;
    }

    /**
     * Validates dates from the tags and from track 2; with none of the three tags present it
     * returns true.
     */
    @Override
    protected boolean hasContactlessCvm() {
        String expiry = null;
        String effective = null;
        String pinStatus = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x5f24"))
                expiry = tag.getValue();
            else if (tag.getID().equalsIgnoreCase("0x5f25"))
                effective = tag.getValue();
            else if (tag.getID().equalsIgnoreCase("0xdfae57") || tag.getID().equalsIgnoreCase("0xdfae6b"))
                pinStatus = tag.getValue();


            if ((effective != null) && (expiry != null) && (pinStatus != null))
                break;
        }

        if ((effective == null) && (expiry == null) && (pinStatus == null))
            return true;

        if (expiry != null) {
            try {
                ChipDnaMobileUtils.validateCardExpiry(expiry, effective);
            }
            catch (TransactionException te) {
                errors.add(te.getErrorCode());
                return false;
            }

        }

        if (pinStatus != null) {
            String foundDate = ChipDnaMobileUtils.extractExpiryDigits(pinStatus);
            if (foundDate == null) {
                errors.add(TransactionErrorCode.ExpiryDateMissing);
                return false;
            }

            try {
                ChipDnaMobileUtils.validateCardExpiry(foundDate, null);
            }
            catch (TransactionException te) {
                errors.add(te.getErrorCode());
                return false;
            }
        }


        return true;
    }

    /**
     * 5F22 carries clear track 2 of a whitelisted card, as applyResponseCode uses it.
     */
    private boolean hasIssuerTag(Hashtable<String, ArrayList<Integer>> tagHash) {
        return (tagHash != null) && (tagHash.size() > 0) && (tagHash.containsKey("5f22"));
    }


    /**
     * Compares major-minor versions, with equal counting as newer: "1-45b" against "1-42" is true,
     * "1-10" against "1-12" false, and any other shape or non-number gives false.
     */
    private boolean isFirmwareNewerThan(String comparisonVersion) {
        String currentVersion = deviceStatus.getFirmwareVersion();
        String[] current = currentVersion.split("-");
        String[] baseline = comparisonVersion.split("-");
        if ((current.length == 2) && (baseline.length == 2)) {
            try {
                int currentMajor = Integer.parseInt(current[0]);
                int currentMinor = Integer.parseInt(current[1].replaceAll("[^0-9]", ""));
                int baselineMajor = Integer.parseInt(baseline[0]);
                int baselineMinor = Integer.parseInt(baseline[1]);

                if (currentMajor > baselineMajor) return true;

                if (currentMajor == baselineMajor && currentMinor >= baselineMinor) return true;
            }
            catch (NumberFormatException nfe) {}
        }

        return false;
    }

    /**
     * Also clears the swipe tags, key serial, chip failure count and closeScheduled.
     */
    @Override
    protected void resetTransactionState() {
        super.resetTransactionState();
        pendingData = null;
        dukptKsn = null;
        errorCount = 0;
        closeScheduled = false;
    }

    private InterfaceType getInterfaceTypeFromTags(ArrayList<ICCTag> iccTags) {
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0xdf30")) {
                byte[] tagValue = TlvCodec.hexToBytes(tag.getValue());
                // Bit 0 of DF30's second byte set means contactless EMV, else magstripe; no DF30
                // gives Unknown.
                if ((tagValue[1] & 0x01) == 1) return InterfaceType.ContactlessEMV;

                return InterfaceType.ContactlessMag;
            }
        }

        return InterfaceType.Unknown;
    }

    /**
     * Writes the dynamic value into 9F33, keeping the old value once as
     * DynamicTerminalCapabilities, or adds 9F33 when absent; returns false when there is no
     * dynamic value.
     */
    private boolean applyTerminalCapabilities(ArrayList<ICCTag> iccTags, ChipDnaMobileProperties properties) {
        String dynamicTerminalTag = CardDataUtils.getTerminalCapabilityValue(iccTags, properties);
        if (dynamicTerminalTag != null) {
            boolean replacedExisting = false;
            boolean addedNew = false;
            String previousValue = null;
            for (int i = 0; i < iccTags.size(); i++) {
                if (iccTags.get(i).getID().equalsIgnoreCase("0x9f33")) {
                    previousValue = iccTags.get(i).getValue();
                    iccTags.get(i).setValue(dynamicTerminalTag.toUpperCase());
                    replacedExisting = true;
                }
                else if (iccTags.get(i).getID().equalsIgnoreCase("DynamicTerminalCapabilities"))
                    addedNew = true;
            }

            if (!addedNew && replacedExisting)
                iccTags.add(new ICCTag("DynamicTerminalCapabilities", previousValue));

            if (!replacedExisting)
                iccTags.add(new ICCTag("0x9f33", dynamicTerminalTag));

            return true;
        }

        return false;
    }

    /**
     * Reports key install results to TMS, then: bit 0x04 without an import error finishes
     * configuration; unavailable, an import error or a second pass fails; unknown status retries
     * initialisation once. Available status with none of those queues nothing.
     */
    private void handleRkiKeyStatus() {
        if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
            HashMap<String, Boolean> keyUpdateMap = buildKeyUpdateMap();
            if (keyUpdateMap != null) {
                try {
                    commandQueue.reportFileStatus(properties, keyUpdateMap, keyBundle);
                }
                catch (TmsUpdateException te) {
                }
            }
        }

        if ((pinFlags.flags & Flags.FLAG_CLOSING) == Flags.FLAG_CLOSING && importErrorCode == null) {
            if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
                try {
                    // The stored key status is set to "N" and saved once the check succeeds, so
                    // the next StateP2PEStart only reads status.
                    properties.setRkiKeyAvailable("N");
                    properties.saveAllSettings(false);
                }
                catch (ChipDnaMobileException ce) {
                }
                catch (ConfigurationException cne) {
                    throw new RuntimeException("RKI invalid value set in properties.");
                }
            }

            setState(State.StateIdle);
            notifyConfigurationResult(true, (AbstractChipDnaMobileErrorCode) null);
        }
        else if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unavailable ||
                 importErrorCode != null ||
                 cancelRequested) {
            // Clearing cancelRequested lets a later run retry once again.
            cancelRequested = false;
            if (importErrorCode == null) {
                importErrorCode = ConfigurationErrorCode.SREDKeyRequired;
                if (properties.isPciP2PESupported()) {
                    P2PEEventsManager.getInstance().reportEncryptionFailure("SREDKeyRequired");
                }
            }

            setState(State.StateCloseConnection);

            notifyConfigurationResult(false, importErrorCode);
        }
        else {
            if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unknown) {
                cancelRequested = true;
                setState(State.StateP2PEInitialise);
            }
        }
    }

    /**
     * Caches details for the receipt, then holds stateLock while the operator verifies the
     * signature; the writer stays blocked until the answer.
     */
    private void processTransactionSignature() {
        TransactionDetails cachedTransactionDetails = buildTransactionDetails();
        properties.setCachedTransactionDetails(cachedTransactionDetails);

        synchronized (stateLock) {
            if (checkList.signatureVerificationDone == false) {

                notifyTransactionUpdate(TransactionUpdate.SignatureVerificationStarted);

                awaitingSignatureVerification = true;
                notifySignatureRequired(true, properties.isOperatorPinRequiredForVerification(),
                        new CemReceipt(cachedTransactionDetails));
                waitForSignatureVerification();
                notifyTransactionUpdate(TransactionUpdate.SignatureVerificationCompleted);
            }
        }
        setState(State.StateSignatureVerificationComplete);
    }

    /**
     * Empty is the reader's initial value before a frame begins.
     */
    enum MessageType {
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

    /**
     * Ordinals matter: handleScriptResult switches on them.
     */
    enum State {
        StateIdle,
        StateGetSoftwareVersion,
        StateIncompatibleOS,
        StateGetConfiguration,
        StateConfigUpdateCheck,
        StateConfigUpdateRequired,
        StateUpdatingConfigFiles,
        StateConfigUpdateComplete,
        StateSystemClockCheck,
        StateSystemClockUpdate,
        StateSystemClockUpdateComplete,
        StateUsbDiconnect,
        StateUsbDiconnectComplete,
        StateP2PEStart,
        StateP2PEStatusCheck,
        StateP2PEInitialise,
        StateP2PEGetRKIFiles,
        StateP2PEGetFile,
        StateP2PETmsRequest,
        StateP2PEImport,
        StateP2PECheckComplete,
        StateCloseConnection,
        StateDeviceInfoCheck,
        StateDeviceInfoCheckCompleted,
        StateConfigValidationStart,
        StateConfigValidationProcessFiles,
        StateConfigValidationValidationGetFile,
        StateConfigValidationComplete,
        StateSoftwareValidationStart,
        StateSoftwareValidationComplete,
        StateIncompatibleConfiguration,
        StateStart,
        StateCardInserted,
        StateStartGratuity,
        StateRequestGratuity,
        StateGratuityComplete,
        StateCreditOrDebitSelection,
        StateRequestCreditOrDebitSelection,
        StateCreditOrDebitSelectionCompleted,
        StateCardSwiped,
        StateAmountConfirmation,
        StateAmountConfirmed,
        StateOnlinePin,
        StateTerminalRiskManagement,
        StateOnlineAuthorisation,
        StateOnlineAuthComplete,
        StateOnlineConfirmation,
        StateOnlineVoid,
        StateOfflineNotification,
        StateComplete,
        StateTerminate,
        StateEmvStart,
        StateEmvMsrFallback,
        StateContactlessStart,
        StateICCRequestedByContactless,
        StateICCOrSwipeRequestedByContactless,
        StateSignatureVerification,
        StateSignatureVerificationComplete,
        StateSignatureCapture,
        StateSignatureCaptureComplete,
        StateVoiceReferral,
        StateVoiceReferralComplete,
        StateVoiceReferralNotification,
        StateIdVerification,
        StateIdVerificationComplete,
        StateForcedAcceptance,
        StateForcedAcceptanceComplete,
        StateDeferredAuthorization,
        StateDeferredAuthorizationComplete,
        StateDeferredAuthorizationNotification,
        StateDelayOnlineProcessingNotification,
        StatePartialApprovalConfirmation,
        StatePartialApprovalConfirmationComplete,
        StateGetCardDetails,
        StateGetCardDetailsStart,
        StateGetCardDetailsContactlessStart,
        StateGetCardDetailsComplete,
        StateGetSecureData,
        StateGetSecureDataContinue,
        StateGetSecureDataComplete
    }

    private class CommandWriter implements Runnable {
        @Override
        public void run() {
            try {
                boolean continueReading = true;
                while (continueReading) {
                    boolean messagePending = waitForMessage();
                    if (messagePending || actionQueue.size() > 0) {
                        while (messagePending || (!readyForCommands && isConnected()))
                            messagePending = waitForMessage();
                        if (actionQueue.size() > 0) {
                            Object action = actionQueue.remove(0);
                            if (action instanceof MiuraCommand) {
                                try {
                                    MiuraCommand command = (MiuraCommand) action;
                                    sendCommand(command);
                                    if (command.getType().equals(MiuraCommand.MiuraCommandType.StreamBinary) && actionQueue.get(0) instanceof byte[]) {
                                        byte[] binaryData = (byte[]) actionQueue.remove(0);
                                        port.write(binaryData);
                                    }
                                } catch (PortCommsIOException ex) {
                                    continueReading = false;
                                    break;
                                }
                                if (!waitForResponse(((MiuraCommand)action).getType())) {
                                    continueReading = false;
                                    break;
                                }
                            }
                            else if (action instanceof MiuraAction)
                                dispatchAction((MiuraAction)action);
                        }
                    } else {
                        continueReading = false;
                    }
                }
                if (state == null || state == State.StateIdle || state == State.StateConfigUpdateComplete || state == State.StateCloseConnection || state == State.StateDeviceInfoCheckCompleted) {
                    if (state == null) {
                        Timber.i("State found to be Null");
                        dispatchAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                    } // else let stream end normally
                } else if (state != State.StateUpdatingConfigFiles &&
                           state != State.StateSystemClockCheck &&
                           state != State.StateSystemClockUpdate &&
                           state != State.StateSystemClockUpdateComplete &&
                           state != State.StateGetSoftwareVersion &&
                           state != State.StateIncompatibleOS &&
                           state != State.StateGetConfiguration &&
                           state != State.StateConfigUpdateCheck &&
                           state != State.StateConfigUpdateRequired &&
                           state != State.StateUsbDiconnectComplete &&
                           state != State.StateP2PEStatusCheck &&
                           state != State.StateP2PEInitialise &&
                           state != State.StateP2PEGetRKIFiles &&
                           state != State.StateP2PEGetFile &&
                           state != State.StateP2PETmsRequest &&
                           state != State.StateP2PEImport &&
                           state != State.StateDeviceInfoCheck &&
                           state != State.StateP2PECheckComplete) {
                    if (state == State.StateICCOrSwipeRequestedByContactless) {
                        iccTags = previousIccTags;
                    }
                    if (!isConnected())
                        errors.add(TransactionErrorCode.PinpadConnectionClosed);
                    if (authResponse != null && (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
                        checkList.voidRequired = false;
                        dispatchAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
                    }
                    else
                        setState(State.StateTerminate);
                }
                Timber.i("EXITING WRITER");
            } catch (Exception ex) {
                Timber.wtf(ex);
                throw ex;
            }
        }
    }

    private class ResponseReader implements Runnable {
        @Override
        public void run() {
            try {
                ArrayList<Integer> buffer = new ArrayList<>();
                int dataLength = 0;
                ArrayList<Integer> messageData = null;
                MessageType messageType = MessageType.MessageTypeEmpty;
                while (isConnected()) {
                    ArrayList<Integer> portData;
                    try {
                        portData = port.readAll();
                    }
                    catch (PortCommsIOException ex) {
                        continue;
                    }
                    if (portData != null && buffer.addAll(portData)) {
                        while (buffer.size() > 0) {
                            if (buffer.get(0) == 0x01) {
                                int frameLength = getFrameLength(buffer);
                                if (frameLength == -1)
                                    break;
                                else {
                                    dataLength += frameLength;
                                    int status = buffer.get(1);
                                    if (messageData == null) {
                                        messageData = new ArrayList<>(buffer.subList(3, frameLength + 3));
                                        messageType = (status & 0x40) == 0x40 ? MessageType.MessageTypeUnsolicited : MessageType.MessageTypeResponse;
                                    }
                                    else
                                        messageData.addAll(buffer.subList(3, frameLength + 3));

                                    buffer.subList(0, frameLength + 4).clear();
                                    if ((status & 0x01) == 0) {
                                        if (isTruncated(dataLength, messageData)) {
                                            actionQueue.clear();
                                            if (getProcessState() == ProcessState.PinPadInfo || getProcessState() == ProcessState.Configuration || getProcessState() == ProcessState.Rebooting) {
                                                checkList.aborted = true;
                                                deviceStatus.setAvailabilityError(PaymentDeviceErrorCode.PinPadResponseInvalid.getErrorString());
                                                enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                                            }
                                            else if (!checkList.aborted) {
                                                checkList.aborted = true;
                                                errors.add(PaymentDeviceErrorCode.PinPadResponseInvalid);
                                                enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                                            }
                                        }
                                        else
                                            messageSlot.put(new QueuedMessage(messageData, messageType));
                                        messageData = null;
                                        dataLength = 0;
                                    }
                                }
                            } else {
                                while (buffer.size() > 0 && buffer.get(0) != 0x01)
                                    buffer.remove(0);
                            }
                        }
                    }
                }
                Timber.i("EXITING READER");
            } catch (Exception ex) {
                Timber.wtf(ex);
                throw ex;
            }
        }

        boolean isTruncated(int length, ArrayList<Integer> data) {
            if (data.size() != length) {
                return true;
            }
            else if (data.size() > 2 && (data.get(1) & 0x80) == 0x80) {
                int index = 2;
                for (int remaining = data.get(1) & 0x7f; remaining > 0; --remaining, ++index) {
                    if (index >= data.size()) {
                        return true;
                    }
                }
            }
            return false;
        }

        int getFrameLength(ArrayList<Integer> frame) {
            int frameLength = -1;

            int frameSize = frame.size();

            if (frameSize < 4)
                return frameLength;
            if (frame.get(0) != 0x01)
                return frameLength;
            if (frame.get(1) != 0x00 && frame.get(1) != 0x40 && frame.get(1) != 0x01 && frame.get(1) != 0x41)
                return frameLength;

            frameLength = frame.get(2);
            if (frameLength < 1 || frameLength >= 0xFF)
                return -1;
            if (frameSize < frameLength + 4)
                return -1;
            if (xorChecksum(frame, frameLength + 3) != frame.get(frameLength + 3))
                return -1;

            return frameLength;
        }

        int xorChecksum(ArrayList<Integer> data, int length) {
            int checksum = 0;
            for (int byteIndex = 0; byteIndex < length; byteIndex++) {
                checksum ^= data.get(byteIndex);
            }
            return checksum;
        }
    }

    private void runVoiceReferral() {
        synchronized (stateLock) {
            if (!checkList.aborted) {
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
                awaitingVoiceReferral = true;

                notifyVoiceReferral(true, authResponse.getVoiceReferralTelephoneNumber(), properties.isOperatorPinRequiredForVerification());
                waitForVoiceReferral();
                
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralCompleted);
            }
        }

        setState(State.StateVoiceReferralComplete);
    }

    private void runPartialApprovalConfirmation() {
        synchronized (stateLock) {
            if (!checkList.aborted) {
                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationStarted);
                awaitingPartialApproval = true;

                notifyPartialApproval(authResponse.getAmountOnlineApproved());
                waitForPartialApproval();

                notifyTransactionUpdate(TransactionUpdate.PartialApprovalConfirmationCompleted);
            }
        }

        setState(State.StatePartialApprovalConfirmationComplete);
    }

    private void runForcedAcceptance() {
        synchronized (stateLock) {
            if (!checkList.aborted) {
            	notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceStarted);
                awaitingForceAcceptance = true;
                operatorPinFailures = 0;

                notifyForcedAcceptance();
                waitForForceAcceptance();

                notifyTransactionUpdate(TransactionUpdate.ForcedAcceptanceCompleted);
            }
        }

        setState(State.StateForcedAcceptanceComplete);
    }

    private void runDeferredAuthorization() {
        synchronized (stateLock) {
            if (!checkList.aborted) {
            	notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationStarted);
                awaitingDeferredAuth = true;

                notifyDeferredAuthorization();
                waitForDeferredAuth();

                notifyTransactionUpdate(TransactionUpdate.DeferredAuthorizationCompleted);
            }
        }

        setState(State.StateDeferredAuthorizationComplete);
    }

    private void runIdVerification() {
        synchronized (stateLock) {
            if (!checkList.aborted) {
            	notifyTransactionUpdate(TransactionUpdate.IdVerificationStarted);
                awaitingIdVerification = true;
                operatorPinFailures = 0;

                notifyIdVerification();
                waitForIdVerification();

                notifyTransactionUpdate(TransactionUpdate.IdVerificationCompleted);
            }
        }

        setState(State.StateIdVerificationComplete);
    }

    private void runSignatureCapture() {
        synchronized (stateLock) {
            if (!checkList.aborted) {
                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureStarted);
                awaitingSignatureCapture = true;

                notifySignatureCapture();
                waitForSignatureCapture();

                notifyTransactionUpdate(TransactionUpdate.SignatureCaptureComplete);
            }
        }

        setState(State.StateSignatureCaptureComplete);
    }

    private void finishTransaction() {
        checkList.voidRequired = false;
        iccTags = previousIccTags;
        interfaceType = lastInterface;
        setState(State.StateComplete);
    }

    private DisplayLimits getLengthRange(String messageId) {
        if ("M020".equalsIgnoreCase(messageId) || "M021".equalsIgnoreCase(messageId)) {
            return new DisplayLimits(26, 6);
        }
        return new DisplayLimits(21, 3);
    }

    protected boolean hasValidCardTag(ArrayList<ICCTag> activeIccTags, String currentTrackData) {
        String track2Data = CardDataUtils.extractTrack2Field(currentTrackData);
        if (track2Data == null)
            track2Data = findTagValue(activeIccTags);
        return CardDataUtils.hasValidLastDigit(track2Data);
    }

    protected String findTagValue(ArrayList<ICCTag> iccTags) {
        String trackData = null;
        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0x5f30")) {
                    trackData = tag.getValue();
                }
                if (trackData == null && tag.getID().equalsIgnoreCase("0xdfae57")) {
                    trackData = CardDataUtils.extractTrack2Field(tag.getValue());
                }
                if (trackData == null && tag.getID().equalsIgnoreCase("0xdfae6b")) {
                    trackData = CardDataUtils.extractTrack2Field(tag.getValue());
                }
            }
        }
        return trackData;
    }

    private void handleContactlessScaState() {
        switch (contactlessScaRequired) {
            case ContactlessSCARequiredFallforwardToContact:
            {
                Timber.i("Contactless SCA Fallforward Required");
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ContinueTransaction));
                break;
            }
            case ContactlessSCARequiredOnlinePIN:
            {
                Timber.i("Contactless SCA Online PIN Required");
                // Online PIN needs bit FLAG_TWO in pinFlags; without it an OnlinePINKeyMissing
                // error is recorded and the transaction is terminated.
                if ((pinFlags.flags & Flags.FLAG_TWO) != Flags.FLAG_TWO) {
                    Timber.w("Terminal does not have a valid Online PIN key");
                    errors.add(TransactionErrorCode.OnlinePINKeyMissing);
                    actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                } else {
                    if (closeScheduled)
                        actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ContinueTransaction));
                    else
                        setState(State.StateOnlinePin);
                }
                break;
            }
            default:
            {
                Timber.i("Contactless SCA Failed");
                errors.add(TransactionErrorCode.ChipReadFailure);
                setState(State.StateTerminate);
                break;
            }
        }
    }

    private MiuraCommand buildGetSecureDataCommand(int secureKeyId) {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetSecureData);
        command.addByte(0xd2);
        command.addByte(0xe0);

        command.addByte(0x01);
        command.addByte(0x01);
        command.addByte(0x11);

        command.addByte(0xe0);

        command.addByte(0x0f);

        command.addByte(0xdf);
        command.addByte(0xa2);

        command.addByte(0x06);

        command.addByte(0x06);
        command.addByte(0x00);

        command.addByte(0x00);
        command.addByte(0x00);
        command.addByte(0x00);
        // last byte depends on the requested key
        switch (secureKeyId) {
            case 0:
                command.addByte(0x0b);
                break;
            case 1:
                command.addByte(0x0c);
                break;
            case 2:
                command.addByte(0x09);
                break;
            case 4:
                command.addByte(0x04);
                break;
        }

        command.addByte(0xdf);
        command.addByte(0xa2);

        command.addByte(0x10);

        command.addByte(0x01);

        // last byte depends on the requested key
        switch (secureKeyId) {
            case 0:
                command.addByte(0x05);
                break;
            case 1:
                command.addByte(0x06);
                break;
            case 2:
                command.addByte(0x03);
                break;
            case 4:
                command.addByte(0x01);
                break;
        }

        return command;
    }

    private MiuraCommand buildGetStoredSecureDataCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.GetStoredSecureData);
        command.addByte(0xd2);
        command.addByte(0xe0);
        command.addByte(0x02);
        command.addByte(0x00);
        return command;
    }

    private MiuraCommand buildClearStoredSecureDataCommand() {
        MiuraCommand command = new MiuraCommand(MiuraCommand.MiuraCommandType.ClearStoredSecureData);
        command.addByte(0xd2);
        command.addByte(0xe0);
        command.addByte(0x00);
        command.addByte(0x00);
        return command;
    }

    private boolean isContactEmvSupported() {
        String aid = CardDataUtils.getAidTagValue(iccTags);
        TerminalConfigurationApplication app = properties.getTerminalConfiguration().findApplication(aid, "9f33", Config.InterfaceType.ContactEMV, TerminalConfigurationApplication.TransactionType.SALE);
        return app != null;
    }

    static void handleIntList(ArrayList<Integer> data, boolean logData) {}

    static void handleByteArray(byte[] data, boolean logData) {}

    @Override
    void submitOperatorResponse(boolean confirm, String password) throws TransactionException {}

    @Override
    protected String getDukptProduct() {
        return "MI01";
    }

    @Override
    protected String getOnlinePinProduct() {
        return "MI01";
    }

    @Override
    protected String getOnlinePinType() {
        return "DUKPT";
    }
}
