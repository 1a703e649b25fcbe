package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import timber.log.Timber;

/**
 * Drives a Miura PIN pad as a state machine: responses and unsolicited device messages update
 * state, errors and the actionQueue, which holds the next commands.
 */
class MiuraPinPad extends PinPad {
    /* Constants */
    private static final String MSG_PIN_BLOCKED = "PIN Blocked";
    private static final String transactionApprovedMessage = "Transaction Approved";
    private static final String MSG_INITIALISING_SECURITY = "Initialising Security\nConfiguration\n";
    private static final String updatingMessage = "Updating...\n";
    private static final String updateCompleteMessage = "Update Complete\n";

    private static final String[] PROMPTS_CONTACTLESS_ONLY;

    private static final String[] PROMPT_INSERT_CARD_ANOTHER_FORMAT;
    private static final String[] PROMPT_SWIPE_ANOTHER_FORMAT;
    private static final String[] PROMPT_PRESS_ANOTHER_FORMAT;

    private final Object usbLock = new Object();
    private boolean deviceInfoPending;

    /* State data */
    private volatile Vector<Object> actionQueue;
    private volatile State state;
    private volatile boolean commandsPaused;

    /* USB disconnect flag */
    private boolean usbDisconnectPending;

    /**
     * Start and end positions.
     */
    private class DisplayLimits {
        private final int start;
        private final int end;

        public DisplayLimits(int startPos, int endPos) {
            start = startPos;
            end = endPos;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * Single-item hand-off between a producer and a consumer thread, guarded by this object's
     * monitor.
     */
    private class MessageSlot {
        private QueuedMessage message;
        private boolean ready = true;

        synchronized QueuedMessage take() {
            // Blocks while the slot is empty and the device is still connected, unless commands
            // are paused with actions queued; a null return means the wait ended without a
            // message, so callers must check for it.
            while (ready && isConnected() && (actionQueue.size() == 0 || !commandsPaused)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // ready false means put() stored a message; resetting it and notifying frees a
            // producer blocked in put().
            if (!ready) {
                ready = true;
                notifyAll();
                return message;
            }
            return null;
        }

        synchronized void put(QueuedMessage queued) {
            // Only one message is held at a time, so a second put() waits until take() consumes
            // the first.
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            ready = false;
            message = queued;

            Timber.d("Message:setMessage");
            notifyAll();
        }

        /**
         * Wakes any thread blocked in take() so it re-checks the connection and queue state, for
         * example after a disconnect.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    private class QueuedMessage {
        private ArrayList<Integer> data;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> dataIn, MessageType typeIn) {
            data = dataIn;
            type = typeIn;
        }
    }

    private class ApplicationIds {
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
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

        int length = data.size();
        // Many cases test data.get(length - 2) == 0x9f, which treats the last two bytes as a
        // status word whose first byte 0x9f marks an error; data must hold at least two bytes.
        switch (messageType) {
            // The wait on usbLock for a disconnect takes priority; otherwise the disconnect
            // completes either a config update or a requested USB disconnect, depending on state.
            case UsbDisconnect: {
                if (connectionType == ConnectionType.Usb) {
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
                // An error status clears deviceInfoPending, but the state still moves to
                // StateDeviceInfoCheckCompleted, so the flow continues either way.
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
                // A reset response means different things by state: it carries software file data
                // during version checks and confirms a clock update, and is ignored otherwise.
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
                // An error status passes only the second status byte on for mapping to an error or
                // interface change; any other response is card result data.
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
                // A cancelled gratuity prompt counts as a zero gratuity and lets the transaction
                // carry on, while a cancelled account selection ends it.
                if (data.get(length - 2) == 0x9f) {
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
                    String selection = parseMessageText(data);
                    // "1" keeps the default account and "2" picks the alternate one; any other
                    // input queues the selection prompt again.
                    if (selection.equals("1")) {
                        setState(State.StateCreditOrDebitSelectionCompleted);
                    } else if (selection.equals("2")) {
                        checkList.alternateAccountSelected = true;
                        setState(State.StateCreditOrDebitSelectionCompleted);
                    } else {
                        actionQueue.add(PinPadActions.requestAccountSelection());
                    }
                }
                break;

            case OnlinePin: {
                if (data.get(length - 2) == 0x9f) {
                    errors.add(TransactionErrorCode.PinPadTransactionTerminated);
                    setState(State.StateTerminate);
                } else {
                    // A three-byte reply is treated as one error byte followed by the two status
                    // bytes.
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
                        notifyTransactionUpdate(TransactionUpdate.PinEntryCompleted);

                        extractContactlessTags(data);

                        setState(State.StateOnlineAuthorisation);
                    }
                }
                break;
            }

            case GetSecureData:
            case GetStoredSecureData:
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
                // An abort after an approved or partially approved online authorisation must void
                // that authorisation, not just terminate.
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
     * Maps the second status byte of a failed transaction command to an error or an interface
     * change; clTerminated stays true only for cases that end the transaction.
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

            // Magstripe fallback is allowed only before online authorisation and when contactless
            // card data is enabled; SCA transactions report a chip read failure instead.
            case 0x28:
            case 0x30:
                // Fall back to the magnetic stripe where allowed
                if (!checkList.onlineAuthorised && properties.isCardDataContactlessCapable()) {
                    setState(State.StateEmvMsrFallback);
                    clTerminated = false;
                } else {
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

            // These codes need no error and do not end the transaction.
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

            // The card asked for chip or swipe; the interface type is reset only when SCA is
            // unknown, so an SCA request keeps the interface in use.
            case 0xc1:
                if (contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    interfaceType = InterfaceType.Unknown;
                }
                setState(State.StateICCOrSwipeRequestedByContactless);
                clTerminated = false;
                break;

            case 0xc2: // Try Another Interface
                // The tone plays once per transaction and only when the device has no tones of its
                // own; a SecurityException clears the flag so a later attempt can try again.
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

                // Without manual entry capability the pad asks for another card and restarts
                // contactless; otherwise the prompt lists the interfaces other than the one that
                // failed.
                if (!properties.isManualCardDataInputCapable()) {
                    actionQueue.add(createCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Try Another\nCard"));
                    setState(State.StateContactlessStart);
                } else if (properties.isCardDataIccCapable() && properties.isCardDataContactlessCapable()) {
                    actionQueue.add(PinPadActions.displayPrompt(PROMPTS_CONTACTLESS_ONLY));
                } else if (properties.isCardDataIccCapable()) {
                    actionQueue.add(PinPadActions.displayPrompt(PROMPT_INSERT_CARD_ANOTHER_FORMAT));
                } else if (properties.isCardDataContactlessCapable()) {
                    actionQueue.add(PinPadActions.displayPrompt(PROMPT_SWIPE_ANOTHER_FORMAT));
                } else {
                    actionQueue.add(PinPadActions.displayPrompt(PROMPT_PRESS_ANOTHER_FORMAT));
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

        // An approved online authorisation is voided on the device before termination, so no
        // approved authorisation is left standing.
        if (clTerminated) {
            checkList.transactionActive = false;
            if (checkList.onlineAuthorised && authResponse != null && (authResponse.getOnlineResult() == OnlineResult.Approved || authResponse.getOnlineResult() == OnlineResult.PartialApproval)) {
                dispatchAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
            } else {
                setState(State.StateTerminate);
            }
        }
    }

    private void processCardTags(ArrayList<Integer> data) {
        // The data starts with a one-byte template tag, then a variable-length BER length, so
        // entries begin after 1 + byteCount bytes.
        TlvCodec.TlvLengthResult lenFormat = TlvCodec.readLength(data, 1);
        int i = lenFormat.getByteCount() + 1;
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
                // An unsupported scheme stops parsing straight away and queues an abort; later
                // tags in the list are not read.
                if (!CardDataUtils.isSchemeSupported(null, maskedTrack2, properties)) {
                    errors.add(TransactionErrorCode.CardSchemeNotSupported);
                    checkList.transactionActive = false;
                    actionQueue.add(PinPadActions.abortTransaction());
                    return;
                }
                // EMV data is sent only once per transaction, even if track 2 shows up in several
                // responses.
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

        // The first byte is the message template tag: 0xe1 carries script results or user key
        // data, and 0xe6 carries status notifications in tag c3.
        int tagMsgType = message.get(0);
        switch (tagMsgType) {
            case 0xe1:
                TlvCodec.TlvLengthResult lenFormat = TlvCodec.readLength(message, 1);
                int i = lenFormat.getByteCount() + 1;
                Hashtable<String, ArrayList<Integer>> tagsMap = TlvCodec.parseTagMap(message, i, lenFormat.getLength());
                if (tagsMap.size() != 0) {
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
                i = lenFormat.getByteCount() + 1;
                tagsMap = TlvCodec.parseTagMap(message, i, lenFormat.getLength());
                if (tagsMap.size() != 0) {
                    ArrayList<Integer> tlvElement = tagsMap.get("c3");

                    if (tlvElement != null) {
                        switch (tlvElement.get(0)) {
                            case 0x01: // Device communications ready
                                // A "device communications ready" status sets commandsPaused,
                                // which lets MessageSlot.take() return when actions are waiting.
                                commandsPaused = true;
                                Timber.i("deviceCommsReady = true");
                                break;

                            case 0x02: // PIN notifications
                                tlvElement = tagsMap.get("dfa101");
                                if (tlvElement != null) {
                                    int dfa101 = tlvElement.get(0);
                                    // dfa101 equal to 0xff marks the start of PIN entry; the
                                    // dfa102 value then reports last try, incorrect PIN or
                                    // completion.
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

                            case 0xc0:
                                if (!getDeviceCapabilities().deviceTonesEnabled && !checkList.contactlessAlertTonePlayed && AudioUtils.isRingerOn()) {
                                    checkList.contactlessAlertTonePlayed = true;
                                    // The alert tone clears the success flag so a later successful
                                    // tap can play its tone again.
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
}
