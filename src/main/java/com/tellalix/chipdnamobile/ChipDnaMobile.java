/*
 * Keeps one process-wide instance that owns the connected reader and the callback listeners.
 * initialize must run first: it opens the property store and settings, and getInstance throws
 * until it has. Settings flow through setProperties into ChipDnaMobileProperties, and
 * connectAndConfigure reads them there to build the reader link. startTransaction and
 * signatureVerification then act only on a reader that reports itself connected, while
 * linkedRefundTransaction goes straight to the gateway. Reader callbacks enter through
 * dispatchCallback and reach listeners on one daemon thread, and methods that change the reader
 * are synchronized on the instance, so a connect cannot overlap a disconnect.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the library. It opens the property store and the settings, lists and connects
 * readers, starts transactions on the connected reader, answers its prompts, sends linked refunds,
 * and hands every callback of the reader to the registered listeners on a thread of its own.
 * Every call answers with Parameters: RESULT "True" or "False", and ERRORS on failure.
 */
public class ChipDnaMobile {

    /** Gateway URL setting for setProperties. */
    public static final String ServerUrl = "SERVER_URL";
    /** Merchant account list (the terminal's account XML) for setProperties. */
    public static final String MerchantAccounts = "MERCHANT_ACCOUNTS";
    /** Terminal configuration (the terminal's EMV configuration XML) for setProperties. */
    public static final String TerminalConfiguration = "TERMINAL_CONFIGURATION";

    /**
     * This is the longest time, in milliseconds, that waitForConnection watches a new link before
     * it fails with TimeOut: 30000 ms is 30 seconds.
     */
    private static final long connectTimeout = 30000;

    /**
     * Receives every callback of the reader: the kind (ProcessUpdate, SignatureVerification,
     * TransactionResult, DeviceUpdate...) and its parameters.
     */
    public interface Listener {
        void onCallback(String callbackType, Parameters parameters);
    }

    /**
     * Set by initialize and cleared by dispose. Every read and write happens in a static
     * synchronized method, so all of them lock the class.
     */
    private static ChipDnaMobile instance;

    private Context context;
    /**
     * Copy-on-write, so the dispatcher thread can iterate while addListener adds. Each loop sees
     * the list as it was when that loop started.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The thread is a daemon, so a pending or idle dispatcher never keeps the process alive.
     */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ChipDnaMobile-callbacks");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set only once connectAndConfigure has seen an active reader, and null after disconnect.
     * pinPadName keeps the name it was connected under.
     */
    private PinPad pinPad;
    private String pinPadName;

    private ChipDnaMobile(Context context) {
        this.context = context;
    }

    /**
     * Opens the property store with PASSWORD, loads the settings and the session configuration.
     * A later call opens them again and keeps the listeners and the connected reader.
     */
    public static synchronized Parameters initialize(Context context, Parameters parameters) {
        // The store of an earlier call is closed unless a connected reader still writes to it
        if (instance == null || instance.pinPad == null) {
            PropertyStore.closeDatabase();
        }
        try {
            // A failure returns here, before the settings or session load and before the instance
            // is created or updated.
            PropertyStore.initialise(parameters.getValue(ParameterKeys.Password), context);
        } catch (ChipDnaMobileException e) {
            return failure(e.getChipDnaMobileErrorCode());
        }
        ChipDnaMobileProperties.initialise();
        SessionConfig.init();

        if (instance == null) {
            // The application context is kept rather than the caller's, so an activity passed in
            // is not held past its lifetime.
            instance = new ChipDnaMobile(context.getApplicationContext());
        } else {
            instance.context = context.getApplicationContext();
        }
        return success();
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized ChipDnaMobile getInstance() {
        if (instance == null) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }
        return instance;
    }

    /**
     * Closes the reader and the store; isInitialized is false until initialize runs again.
     */
    static synchronized void dispose() {
        if (instance != null && instance.pinPad != null) {
            // The reader is closed before the store, so it is not left running against a closed
            // database.
            instance.pinPad.closeConnection();
        }
        instance = null;
        ChipDnaMobileProperties.dispose();
        PropertyStore.closeDatabase();
    }

    public void addListener(Listener listener) {
        // Duplicates, judged by equals, are ignored, so each listener receives a given callback
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Called by the reader's threads, some of which hold the reader's locks, so the callback is
     * only queued here; the listeners run on the dispatcher thread, in the order of the calls.
     */
    void dispatchCallback(final ListenerCallback callback) {
        // Each callback is one task on the single thread, so a slow listener delays every later
        // callback, not just its own.
        dispatcher.execute(() -> {
            for (Listener listener : listeners) {
                listener.onCallback(callback.getCallbackType().name(), callback.getParameters());
            }
        });
    }

    /**
     * Applies the gateway and reader settings that are present: TERMINAL_ID, TRANSACTION_KEY,
     * SERVER_URL, ENVIRONMENT (LIVE or TEST), MERCHANT_ACCOUNTS, TERMINAL_CONFIGURATION, CURRENCY (a
     * character code of the accounts), LINKED_REFUNDS_SUPPORTED and OPERATOR_PIN_REQUIRED ("True"/"False"), and the TCP
     * reader PINPAD_NAME, PINPAD_IP_ADDRESS, PINPAD_IP_PORT. All are saved together or none.
     */
    public synchronized Parameters setProperties(Parameters parameters) {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        try {
            if (parameters.containsKey(ParameterKeys.TerminalId)) {
                properties.setCardEaseTerminalId(parameters.getValue(ParameterKeys.TerminalId));
            }
            if (parameters.containsKey(ParameterKeys.TransactionKey)) {
                properties.setTransactionKey(parameters.getValue(ParameterKeys.TransactionKey));
            }
            if (parameters.containsKey(ServerUrl)) {
                properties.setServerUrl(parameters.getValue(ServerUrl));
            }
            if (parameters.containsKey(ParameterKeys.Environment)) {
                // Any value other than LIVE, in any letter case, selects test mode.
                properties.setLiveMode("LIVE".equalsIgnoreCase(parameters.getValue(ParameterKeys.Environment)));
            }
            if (parameters.containsKey(MerchantAccounts)) {
                properties.setMerchantAccounts(parameters.getValue(MerchantAccounts));
            }
            if (parameters.containsKey(TerminalConfiguration)) {
                properties.setTerminalConfigurationString(parameters.getValue(TerminalConfiguration));
            }
            if (parameters.containsKey(ParameterKeys.Currency)) {
                // Only the code from CURRENCY is passed; the other Currency arguments are null,
                // null and 0.
                properties.setCurrency(new Currency(null, null, parameters.getValue(ParameterKeys.Currency), 0));
            }
            if (parameters.containsKey(ParameterKeys.LinkedRefundsSupported)) {
                // Stored as "Y" or "N". Only the exact string "True" counts, so "true" gives "N".
                properties.setLinkedRefundsSupported("True".equals(parameters.getValue(ParameterKeys.LinkedRefundsSupported)) ? "Y" : "N");
            }
            if (parameters.containsKey(ParameterKeys.OperatorPinRequired)) {
                // When required, the value is "Y," followed by the current retry count. For
                // example, if getOperatorPinRetries returns 3, it is "Y,3".
                properties.setOperatorPinRequiredForVerification("True".equals(parameters.getValue(ParameterKeys.OperatorPinRequired))
                        ? "Y," + properties.getOperatorPinRetries() : "N");
            }
            if (parameters.containsKey(ParameterKeys.PinPadName)) {
                // PINPAD_NAME alone switches the saved reader to TCP. The address and port are
                // read whether or not they were supplied.
                properties.setPinPadConnection(parameters.getValue(ParameterKeys.PinPadName), ParameterValues.TcpIpConnectionType,
                        parameters.getValue(ParameterKeys.PinPadIpAddress), parameters.getValue(ParameterKeys.PinPadPort));
            }
            properties.saveAllSettings(true);
        } catch (ChipDnaMobileException e) {
            return failure(e.getChipDnaMobileErrorCode());
        } catch (ConfigurationException e) {
            return failure(e.getErrorCode());
        }
        return success();
    }

    /**
     * AVAILABLE_PINPADS: bonded Bluetooth readers and attached USB readers that DeviceIdentifier
     * knows, and the TCP reader of the settings, serialised by ChipDnaMobileSerializer.
     */
    public Parameters getAvailablePinPads(Parameters parameters) {
        // Maps a connection type to reader names. A type with no readers is absent from the map
        // rather than mapped to an empty list.
        HashMap<String, ArrayList<String>> pinPads = new HashMap<>();

        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetooth != null ? bluetooth.getAdapter() : null;
        // Searching is on unless the flag is exactly "False", so a missing flag still searches.
        if (!"False".equals(parameters.getValue(ParameterKeys.SearchConnectionTypeBluetooth))
                && adapter != null && adapter.isEnabled()) {
            // Only paired devices are listed; no discovery scan runs.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (DeviceIdentifier.isKnownDevice(device.getName())) {
                    addPinPad(pinPads, ParameterValues.BluetoothConnectionType, device.getName());
                }
            }
        }

        if (!"False".equals(parameters.getValue(ParameterKeys.SearchConnectionTypeUsb))) {
            for (UsbDevice device : getUsbDevices()) {
                addPinPad(pinPads, ParameterValues.UsbConnectionType, device.getDeviceName());
            }
        }

        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        // The saved TCP reader is listed only when the saved type is TCP and its name is also a
        // known device name.
        if (ParameterValues.TcpIpConnectionType.equalsIgnoreCase(properties.getConnectionType())
                && DeviceIdentifier.isKnownDevice(properties.getPinpadName())) {
            addPinPad(pinPads, ParameterValues.TcpIpConnectionType, properties.getPinpadName());
        }

        Parameters result = success();
        result.add(ParameterKeys.AvailablePinPads, ChipDnaMobileSerializer.serializeAvailablePinPads(pinPads));
        return result;
    }

    private static void addPinPad(HashMap<String, ArrayList<String>> pinPads, String connectionType, String name) {
        if (!pinPads.containsKey(connectionType)) {
            pinPads.put(connectionType, new ArrayList<String>());
        }
        pinPads.get(connectionType).add(name);
    }

    private List<UsbDevice> getUsbDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // USB readers are listed under their system device name from getDeviceName, which
                // connectAndConfigure later matches against PINPAD_NAME.
                if (DeviceIdentifier.isChipDnaUsb(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Connects the reader named PINPAD_NAME (an earlier one is closed first) and reads its
     * information. The TCP reader of the settings is reached over TCP, a USB reader by its device,
     * any other name over Bluetooth.
     */
    public synchronized Parameters connectAndConfigure(Parameters parameters) {
        String name = parameters.getValue(ParameterKeys.PinPadName);
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();

        UsbDevice usbDevice = null;
        // Comparing the name with every attached USB device lets a name select USB before TCP or
        // Bluetooth are considered.
        for (UsbDevice device : getUsbDevices()) {
            if (device.getDeviceName().equals(name)) {
                usbDevice = device;
            }
        }

        // The old reader is closed before the new one is tried, so a failed attempt leaves no
        // reader connected. The not-connected result that disconnect gives when nothing was open
        // is ignored.
        disconnect();

        try {
            if (usbDevice == null) {
                // TCP is chosen only when the name equals the saved TCP reader name. For example,
                // if R1 is saved as TCP, then R1 connects over TCP, and any other name is saved as
                // Bluetooth, replacing the saved connection type.
                String connectionType = name != null && name.equals(properties.getPinpadName())
                        && ParameterValues.TcpIpConnectionType.equalsIgnoreCase(properties.getConnectionType())
                        ? ParameterValues.TcpIpConnectionType : ParameterValues.BluetoothConnectionType;
                // The saved address and port are written back unchanged, so only the name and the
                // type change.
                properties.setPinPadConnection(name, connectionType, properties.getPinPadIpAddress(),
                        String.valueOf(properties.getPinPadPort()));
                properties.saveSettings();
            }

            // A USB reader gets null properties and its device; any other reader gets the settings
            // and a null device.
            PinPad newPinPad = PinPad.createPinPad(usbDevice == null ? properties : null, context, usbDevice);
            waitForConnection(newPinPad);

            // An inactive reader reports its own message as the error, and a null answer is
            // reported as ConnectionFailed.
            DeviceStatusHolder info = newPinPad.requestPinPadInfo(properties);
            if (info == null || !info.isActive()) {
                newPinPad.closeConnection();
                Parameters result = failure();
                result.addError(info == null ? PaymentDeviceErrorCode.ConnectionFailed.getErrorString() : info.getMessage());
                return result;
            }
            // Assigned only after the reader is active, so a failed attempt leaves pinPad null.
            pinPad = newPinPad;
            pinPadName = name;
        } catch (ChipDnaMobileException e) {
            return failure(e.getChipDnaMobileErrorCode());
        } catch (PaymentDeviceException e) {
            return failure(e.getErrorCode());
        }

        Parameters result = success();
        result.add(ParameterKeys.PinPadName, name);
        return result;
    }

    /**
     * PinPad.waitForConnection opens the link and then waits, with no time limit, for the status
     * report, which some readers (Bluepad50) never send. So it runs on a thread of its own, the status is
     * watched here, and a waiter still waiting once the status is known is interrupted, which ends its wait.
     */
    private static void waitForConnection(final PinPad newPinPad) throws PaymentDeviceException {
        // A one-element array lets the lambda pass its exception out. It is read only after the
        // waiter thread has ended.
        final PaymentDeviceException[] failure = new PaymentDeviceException[1];
        Thread waiter = new Thread(() -> {
            try {
                newPinPad.waitForConnection();
            } catch (PaymentDeviceException e) {
                failure[0] = e;
            }
        }, "ChipDnaMobile-connect");
        waiter.start();

        long deadline = System.currentTimeMillis() + connectTimeout;
        long settled = 0;
        try {
            // Polls every 100 ms until the waiter ends or the 30-second deadline passes.
            while (waiter.isAlive() && System.currentTimeMillis() < deadline) {
                waiter.join(100);
                DeviceStatus status = newPinPad.getDeviceStatus();
                // The status counts as known once it leaves Disconnected or carries an error code.
                if (status.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected || status.getErrorCode() != null) {
                    // The waiter gets about half a second after the status is first known, then is
                    // interrupted on each later poll. For example, if the status is first seen at
                    // 1200 ms, the interrupt comes at the first poll after 1700 ms.
                    if (settled == 0) {
                        settled = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - settled > 500) {
                        waiter.interrupt();
                    }
                }
            }
            // If the waiter is still alive at the deadline, the link is closed and TimeOut is
            // thrown.
            if (waiter.isAlive()) {
                waiter.interrupt();
                newPinPad.closeConnection();
                throw new PaymentDeviceException(PaymentDeviceErrorCode.TimeOut);
            }
        } catch (InterruptedException e) {
            newPinPad.closeConnection();
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }

        // An exception from the waiter is rethrown unchanged after the link is closed.
        if (failure[0] != null) {
            newPinPad.closeConnection();
            throw failure[0];
        }
        // An interrupted waiter ends without an exception, so the reader's own connected flag
        // makes the final decision.
        if (!newPinPad.isConnected()) {
            newPinPad.closeConnection();
            throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
        }
    }

    public synchronized Parameters disconnect() {
        // With no reader this gives PinPadNotConnected; connectAndConfigure ignores that result.
        if (pinPad == null) {
            return failure(ConfigurationErrorCode.PinPadNotConnected);
        }
        pinPad.closeConnection();
        pinPad = null;
        return success();
    }

    /**
     * PINPAD_NAME of the connected reader, if there is one.
     */
    public synchronized Parameters getStatus() {
        Parameters result = success();
        // A reader whose link has dropped gives no name, even though pinPad is still set.
        if (connectedPinPad() != null) {
            result.add(ParameterKeys.PinPadName, pinPadName);
        }
        return result;
    }

    /**
     * Starts a transaction on the connected reader with AMOUNT (minor units), USER_REFERENCE,
     * TRANSACTION_TYPE and AUTO_CONFIRM. Its progress, prompts and result come to the listeners.
     */
    public Parameters startTransaction(Parameters parameters) {
        // The reader is taken once under the lock and used after the lock is released, so the
        // transaction call itself does not hold the instance lock.
        PinPad current = connectedPinPad();
        if (current == null) {
            return failure(ConfigurationErrorCode.PinPadNotConnected);
        }
        try {
            current.startTransaction(parameters, ChipDnaMobileProperties.getInstance());
        } catch (ConfigurationException e) {
            return failure(e.getErrorCode());
        } catch (TransactionException e) {
            return failure(e.getErrorCode());
        }
        return success();
    }

    /**
     * Answers a SignatureVerification prompt with RESULT ("True" accepts the signature) and
     * OPERATOR_PIN, or a SignatureCapture prompt with SIGNATURE_DATA (a Base64 image).
     */
    public Parameters signatureVerification(Parameters parameters) {
        PinPad current = connectedPinPad();
        if (current == null) {
            return failure(ConfigurationErrorCode.PinPadNotConnected);
        }
        try {
            // The reader's awaitingSignatureCapture flag decides which prompt is answered. RESULT
            // is ignored during capture, and SIGNATURE_DATA is ignored otherwise.
            if (current.awaitingSignatureCapture) {
                current.submitSignature(new Signature(parameters.getValue(ParameterKeys.SignatureData)));
            } else {
                // Only the exact string "True" accepts; any other or missing RESULT rejects the
                // signature.
                current.submitSignatureResult("True".equals(parameters.getValue(ParameterKeys.Result)),
                        parameters.getValue(ParameterKeys.OperatorPin));
            }
        } catch (ChipDnaMobileException e) {
            return failure(e.getChipDnaMobileErrorCode());
        } catch (TransactionException e) {
            return failure(e.getErrorCode());
        }
        return success();
    }

    private synchronized PinPad connectedPinPad() {
        // Returns null both when nothing was connected and when the link has dropped.
        return pinPad != null && pinPad.isConnected() ? pinPad : null;
    }

    /**
     * Refunds AMOUNT (minor units) of the earlier sale SALE_REFERENCE (its CARD_EASE_REFERENCE)
     * at the gateway, with USER_REFERENCE and TRANSACTION_ID. The answer carries TRANSACTION_RESULT
     * and the refund's CARD_EASE_REFERENCE and AUTH_CODE. No reader is needed.
     */
    public Parameters linkedRefundTransaction(Parameters parameters) {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        // The setting is checked before any gateway request is built.
        if (!properties.isLinkedRefundsSupported()) {
            return failure(ConfigurationErrorCode.LinkedRefundNotSupported);
        }

        String userReference = parameters.getValue(ParameterKeys.UserReference);
        // A missing USER_REFERENCE is sent as an empty string but left out of the answer.
        AuthResponse response = new CardEaseXmlProcessor(properties).refundTransaction(
                parameters.getValue(ParameterKeys.SaleReference), parameters.getValue(ParameterKeys.Amount),
                userReference != null ? userReference : "", parameters.getValue(ParameterKeys.TransactionId));

        // Any online result other than Approved is reported as DECLINED with RESULT False.
        boolean approved = response.getOnlineResult() == OnlineResult.Approved;
        Parameters result = approved ? success() : failure();
        result.add(ParameterKeys.TransactionType, "REFUND");
        result.add(ParameterKeys.TransactionResult, approved ? "APPROVED" : "DECLINED");
        result.add(ParameterKeys.Amount, parameters.getValue(ParameterKeys.Amount));
        if (userReference != null) {
            result.add(ParameterKeys.UserReference, userReference);
        }
        if (response.getCardEaseReference() != null) {
            result.add(ParameterKeys.CardEaseReference, response.getCardEaseReference());
        }
        if (response.getAuthCode() != null) {
            result.add(ParameterKeys.AuthCode, response.getAuthCode());
        }
        // Each code is added as an error string, and addErrorDescription then adds its
        // description. Its return value replaces result.
        if (response.getErrorCodes() != null && response.getErrorCodes().size() > 0) {
            for (AbstractChipDnaMobileErrorCode error : response.getErrorCodes()) {
                result.addError(error.getErrorString());
            }
            result = ChipDnaMobileUtils.addErrorDescription(result, response.getErrorCodes());
        }
        return result;
    }

    private static Parameters success() {
        Parameters result = new Parameters();
        result.add(ParameterKeys.Result, "True");
        return result;
    }

    /**
     * With no codes this gives RESULT False and no ERRORS, as a declined refund does.
     */
    private static Parameters failure(AbstractChipDnaMobileErrorCode... errors) {
        Parameters result = new Parameters();
        result.add(ParameterKeys.Result, "False");
        for (AbstractChipDnaMobileErrorCode error : errors) {
            result.addError(error.getErrorString());
        }
        return result;
    }
}
