package com.tellalix.chipdnamobile;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Pair;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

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
    private static HashMap<String, String> MESSAGE_TEXTS;
    private static HashMap<String, Boolean> FLAG_MAP;
    private static final boolean DEBUG_ENABLED = false;
    private static final String BALANCE_PREFIX = "Balance: ";

    private static final String GRATUITY_PROMPT = "Add Gratuity?\n\n\nX for no.";
    private static final int MAX_COMMAND_LENGTH = 248;
    private static final int MAX_TAG_SIZE = 252;
    private static final int MAX_FILE_SIZE = 1048576;

    private static final String HASH_ALGORITHM = "md5";

    private static PinPad.DeviceCapabilities deviceCapabilities;

    private static final String MSG_UPDATING = "Updating...\n";
    private static final String MSG_UPDATE_COMPLETE = "Update Complete\n";
    private static final String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";

    private static HashMap<String, CurrencySymbolPosition> CURRENCY_SYMBOL_POSITIONS = new HashMap<>();

    private static final String[] PROMPTS_CONTACT_AND_SWIPE;
    private static final String[] PROMPT_INSERT_OR_SWIPE_ANOTHER_FORMAT;
    private static final String[] PROMPTS_CONTACT_ONLY;
    private static final String[] PROMPT_INSERT_CARD_ANOTHER_FORMAT;
    private static final String[] PROMPTS_SWIPE_ONLY;
    private static final String[] PROMPT_SWIPE_ANOTHER_FORMAT;
    private static final String[] PROMPTS_NONE;
    private static final String[] PROMPT_PRESS_ANOTHER_FORMAT;

    enum CurrencySymbolPosition {
        LEFT,
        RIGHT,
    }

    static {
        // The keys are ISO 4217 numeric currency codes. Each one is mapped to the side of the
        // amount on which its symbol is printed.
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
        // Each prompt array holds three fragments. A key label goes between the first and second,
        // and an option name goes between the second and third.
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
    }

    private class ApplicationIds {
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
    }

    private int counter;
    private ArrayList<FileEntry> fileEntries;
    private HashMap<String, String> valueMap;
    private boolean checkPending;
    private boolean updatePending;
    private boolean resetPending;
    private Pair<Date, Date> dateRange;
    private PortConnection port;
    private Hashtable<String, ArrayList<Integer>> pendingData;
    private int errorCount;

    private HashMap<String, IMiuraFile> configFiles;
    private HashMap<String, IMiuraFile> configUpdateFiles;
    private ConfigurationManager configurationManager;
    private int fileIndex;
    private HashMap<String, ArrayList<Integer>> fileData;
    private KeyBundle keyBundle;
    private AbstractChipDnaMobileErrorCode importErrorCode;
    /**
     * The limits come from getLengthRange(null) when the object is created, and nothing shown here
     * updates them.
     */
    private DisplayLimits displayLimits = getLengthRange((String)null);
    private boolean cancelRequested = false;
    private String[] fileNames = { "suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt" };

    private class Flags {
        private static final int FLAG_NONE = 0x0000;
        private static final int FLAG_ONE = 0x0001;
        private static final int FLAG_TWO = 0x0002;
        private static final int FLAG_FOUR = 0x0004;
        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {
        }
    }

    private Flags pinFlags = new Flags();

    // Set once the link may carry queued actions
    private volatile boolean readyForCommands;

    private BroadcastReceiver idleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("setIdleMessage awake");

            // When the broadcast arrives, the merchant text is shown only if the alarm is still
            // marked as set and the pin pad is idle and connected. Otherwise it is ignored.
            if (isIdleAlarmSet()) {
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

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("close connection awake");

            // The close action is queued only when the pin pad is idle and connected. Once queued,
            // the receiver unregisters itself so that the close fires at most once for this alarm.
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

    private UsbDevice usbDevice;
    private volatile Vector<Object> actionQueue;
    private final Object usbLock = new Object();
    private boolean usbDisconnectPending;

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

    private volatile MessageSlot messageSlot;
    private volatile State state;

    private class MessageSlot {
        private QueuedMessage message;
        private boolean ready = true;

        /**
         * Blocks while the slot is still holding an undelivered message, the link is open, and
         * there is either nothing queued or the link is not yet accepting commands. A cancelWait()
         * wakes the loop only to re-test this condition; an interrupt is swallowed and the wait
         * resumes.
         */
        synchronized QueuedMessage take() {
            while (ready && isConnected() && ((actionQueue.size() == 0) || !readyForCommands)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // noop
                }
            }

            // The flag is inverted: ready == false means a message has been put and not yet taken.
            // Taking it resets the flag and wakes any producer blocked in put(). A null return
            // means the slot was woken with no message, for example after the link closed.
            if (!ready) {
                ready = true;
                notifyAll();

                return (message);
            } else {
                return (null);
            }
        }

        /**
         * Only one message can be in the slot at a time, so a second put() blocks until the first
         * has been taken.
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
         * This does not change the slot's state. It wakes every waiter so that take() re-checks
         * the connection, the action queue and readyForCommands.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    private class DisplayLimits {
        private final int start;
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

    MiuraPinPad(UsbDevice usbDevice, String deviceId, Context context) throws PaymentDeviceException {
        super(deviceId, context, PinPad.ConnectionType.Usb);

        // The USB constructor rejects a null device, or one that DeviceIdentifier does not accept,
        // before any queues are created.
        if ((usbDevice == null) || !DeviceIdentifier.isChipDnaUsb(usbDevice)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        this.usbDevice = usbDevice;
        deviceStatus.setDeviceIdentifier(deviceId);
        actionQueue = new Vector<>();
        errors = new HashSet<>();
        commandQueue = new TmsConfigClient();
    }

    MiuraPinPad(String deviceId, Context context) throws PaymentDeviceException {
        super(deviceId, context, PinPad.ConnectionType.Bluetooth);

        if (!DeviceIdentifier.isMiura(deviceId)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        deviceStatus.setDeviceIdentifier(deviceId);
        actionQueue = new Vector<>();
        errors = new HashSet<>();
        commandQueue = new TmsConfigClient();
    }

    MiuraPinPad(String deviceId, String serialNumber, int timeout, Context context) throws PaymentDeviceException {
        super(deviceId, context, PinPad.ConnectionType.TcpIp);
        this.serialNumber = serialNumber;
        connectTimeout = timeout;

        if (!DeviceIdentifier.isMiura(deviceId)) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
        }

        deviceStatus.setDeviceIdentifier(deviceId);
        actionQueue = new Vector<>();
        errors = new HashSet<>();
        commandQueue = new TmsConfigClient();
    }

    @Override
    protected PinPad.DeviceCapabilities getDeviceCapabilities() {
        // The capabilities are cached in a static field, so the model check runs only for the
        // first instance that asks. Every later instance shares that result, even if its model is
        // different.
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

    @Override
    protected void openConnection() throws PaymentDeviceException {
        // USB is the only transport marked ready here, before the port exists. TCP and Bluetooth
        // leave the flag false, so take() keeps workers parked for those links until something
        // else sets it.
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

    @Override
    protected void startConfiguration() throws ConfigurationException {
        processing = false;

        if (configFiles != null) {
            configFiles.clear();
        }

        if (configUpdateFiles != null) {
            configUpdateFiles.clear();
        }

        configurationManager = new ConfigurationManager(properties);
        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
    }

    private void handleConnectResult(boolean success) {
        if (success) {
            processing = true;
            startWorkers();
            enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCheckConfiguration));
        } else {
            completePinPadInfo(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    private void handleStartupResult(boolean success) {
        if (success) {
            checkList = new PinPad.TransactionCheckList();
            startWorkers();
            updateDeviceStatusAsync(true, (PaymentDeviceErrorCode)null);
        } else {
            updateDeviceStatusAsync(false, PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    private void handleDisconnect() {
        // For USB, readyForCommands is left as it was when the link drops; only the other
        // transports are marked not ready.
        if (connectionType != PinPad.ConnectionType.Usb) {
            readyForCommands = false;
        }

        resetWaitFlags();
        onConnectionClosed();
    }

    private void handleConnectionLost() {
        if (connectionType != PinPad.ConnectionType.Usb) {
            readyForCommands = false;
        }

        resetWaitFlags();
        onConnectionClosed();
    }

    @Override
    void closeConnection() {
        Timber.i("close");

        // Over USB a close command is queued first, and this thread blocks until
        // usbDisconnectPending is cleared. The transport is closed only after that, so the device
        // gets the command before the port goes away. This call must not run on a thread that the
        // clearing depends on.
        if ((connectionType == PinPad.ConnectionType.Usb) && (state != State.StateUsbDiconnectComplete) && isConnected()) {
            enqueueAction(MiuraCommandBuilder.closeConnectionCommand());
            awaitUsbDisconnect();
        }

        stopTransport();
        onConnectionClosed();
    }

    /**
     * Waits on usbLock until something else sets usbDisconnectPending back to false. Interrupts
     * are ignored, so the only way out is that reset.
     */
    private void awaitUsbDisconnect() {
        synchronized (usbLock) {
            usbDisconnectPending = true;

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
        // Unlike closeConnection(), this does not call onConnectionClosed() itself.
        if ((connectionType == PinPad.ConnectionType.Usb) && (state != State.StateUsbDiconnectComplete) && isConnected() &&
                (actionQueue != null)) {
            enqueueAction(MiuraCommandBuilder.closeConnectionCommand());
            awaitUsbDisconnect();
        }

        stopTransport();
    }

    private void stopTransport() {
        if (port != null) {
            port.close();
        }

        resetWaitFlags();
    }

    /**
     * Cancels pending idle and close alarms and unregisters their receivers. An
     * IllegalArgumentException from unregistering is ignored so that repeated resets do not fail.
     * It also wakes any worker blocked on the slot.
     */
    @Override
    protected void resetWaitFlags() {
        if (messageSlot != null) {
            messageSlot.cancelWait();
        }

        if ((alarmManager != null) && isIdleAlarmSet()) {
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

        super.resetWaitFlags();
    }

    @Override
    boolean isConnected() {
        return (port != null) && port.isOpen();
    }

    @Override
    protected void startTransactionRequest(String amount, ChipDnaMobileAmountTypeEnum amountTypeEnum,
            String reference, TransactionTypeEnum transactionType, ChipDnaMobileProperties properties)
        throws ConfigurationException {
        if (state != State.StateIdle) {
            notifyError(TransactionErrorCode.UnableToStartPinpadTransaction);
            return;
        }

        try {
            this.properties = properties;
            this.properties.setLastTransactionIccTags((Vector)null);
        } catch (ChipDnaMobileException ex) {
        }

        requestBuilder = new CardEaseXmlProcessor(this.properties);

        // When the transaction type is account verification, or online processing is delayed, the
        // requested amount is ignored. It is replaced by 10 raised to the currency exponent. For
        // an exponent of 2 that gives "100", one whole unit in minor units.
        if ((transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION) || checkList.delayOnlineProcessing) {
            this.amount = String.valueOf((long)CardDataUtils.powerOfTen(this.properties.getCurrency().getExponent()));
        } else {
            this.amount = amount;
        }

        this.amountType = amountTypeEnum;
        this.reference = reference;
        this.transactionType = transactionType;

        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeStartTransaction));
    }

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

        // For this card-details request the amount is "1" when manual card data is possible and
        // "0" otherwise.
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

        String[] lines = commandString.split("\\r?\\n");

        // The text must fit both limits: its total characters may not exceed start × end, and its
        // line count may not exceed end. With limits of 20 and 4, at most 80 characters and 4
        // lines are allowed. Both CRLF and LF count as line breaks.
        if ((commandString.length() > (displayLimits.getEnd() * displayLimits.getStart()))
                || (lines.length > displayLimits.getEnd())) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
        }

        // Any pending idle or close alarm is cancelled before new text is shown, so an earlier
        // timer cannot overwrite this text or close the link early.
        cancelIdleMessage();
        cancelCloseAction();

        enqueueAction(MiuraCommandBuilder.displayText(commandString, true, false));

        // When resetTimeout is positive, the idle message is rescheduled after that many
        // milliseconds. The link is then closed after resetTimeout plus the connection timeout,
        // unless that timeout is -1, which disables the close.
        if (resetTimeout > 0) {
            scheduleIdleMessage(resetTimeout);

            if (properties.getPinPadConnectionTimeout() != -1) {
                scheduleCloseAction(resetTimeout + properties.getPinPadConnectionTimeout());
            }
        }
    }

    @Override
    void restartPinPad() throws PaymentDeviceException {
        if (state != State.StateIdle) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
        }

        enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSetIdle));
    }

    @Override
    void startFirmwareUpdate() throws PaymentDeviceException {
        synchronized (stateLock) {
            // A merchant terminate is rejected when the pin pad is idle. It is also rejected when
            // the check-list condition holds and the state is not one of the listed
            // operator-interaction states. The check runs under stateLock, so the state cannot
            // change between the test and the enqueue.
            if ((state == State.StateIdle)
                    || ((!checkList.reservedFlagIVolatile || checkList.offlineStored
                            || checkList.operatorPinBypassed)
                            && (state != State.StateSignatureVerification) && (state != State.StateVoiceReferral)
                            && (state != State.StateForcedAcceptance) && (state != State.StateDeferredAuthorization)
                            && (state != State.StateIdVerification) && (state != State.StatePartialApprovalConfirmation)
                            && (state != State.StateSignatureCapture))) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
            }

            // This flag is set before the terminate is enqueued, so a second call fails the check
            // above.
            checkList.operatorPinBypassed = true;

            resetWaitFlags();
            enqueueAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeMerchantTerminate));
        }
    }

    /**
     * A fresh slot and an empty action queue are set up on every successful connect before the
     * worker threads start. Any actions left over from an earlier link are dropped.
     */
    private void startWorkers() {
        messageSlot = new MessageSlot();
        actionQueue.removeAllElements();
        new Thread(new MessageWorker()).start();
        new Thread(new ActionWorker()).start();
    }

    /**
     * The alarm uses ELAPSED_REALTIME_WAKEUP, so it fires after timeout milliseconds of uptime
     * even if the device is asleep. Registering the receiver again while it is already registered
     * would stack duplicates, so scheduling is paired with cancelIdleMessage().
     */
    private void scheduleIdleMessage(int timeout) {
        messageIntent = PendingIntent.getBroadcast(context, 0,
                                                   new Intent("com.tellalix.chipdnamobile.gui.idleMessage"), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                         SystemClock.elapsedRealtime() + timeout, messageIntent);
        context.registerReceiver(idleMessageReceiver,
                                 new IntentFilter("com.tellalix.chipdnamobile.gui.idleMessage"));
    }

    private void cancelIdleMessage() {
        if (isIdleAlarmSet()) {
            alarmManager.cancel(messageIntent);

            try {
                context.unregisterReceiver(idleMessageReceiver);
            } catch (IllegalArgumentException ex) {
                // Receiver was already unregistered
            }
        }
    }

    private void scheduleCloseAction(int timeout) {
        closeIntent = PendingIntent.getBroadcast(context, 0,
                                                 new Intent("com.tellalix.chipdnamobile.gui.idleClose"), 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                         SystemClock.elapsedRealtime() + timeout, closeIntent);
        context.registerReceiver(closeReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleClose"));
    }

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
     * Adding to the queue alone would not wake a worker parked in take(), so the slot is poked
     * after every add. This needs startWorkers() to have created messageSlot, otherwise it throws
     * NullPointerException.
     */
    private void enqueueAction(Object action) {
        actionQueue.add(action);
        messageSlot.cancelWait();
    }

    void sendCommand(MiuraCommand command) throws PortCommsIOException {
        Timber.d("sendCommand");

        byte[] commandBytes = command.build();
        StringBuffer debugStr = new StringBuffer();

        for (byte b : commandBytes) {
            debugStr.append(String.format("%02x", b));
        }

        // The bytes are built twice: once for the local handler and once for the port write. Both
        // calls must produce the same output.
        handleByteArray(commandBytes, false);
        port.write(command.build());
    }

    private class QueuedMessage {
        private ArrayList<Integer> data;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> data, MessageType type) {
            this.data = data;
            this.type = type;
        }
    }
}
