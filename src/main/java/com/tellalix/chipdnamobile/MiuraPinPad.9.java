package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {

    private static final String MSG_REMOVE_AND_SWIPE_CARD         = "Please Remove and\nSwipe Card\n\nPress X to cancel";
    private static final String MSG_TRY_ANOTHER_CARD              = "Please Try Another\nCard";
    private static final String confirmAmountPrompt               = "Please confirm amount\n%s%s\n\nPress X to cancel";
    private static final String MSG_PROCESSING_TRANSACTION        = "Processing\ntransaction.\n\nPlease wait...";
    private static final String MSG_TRANSACTION_TERMINATED        = "Transaction\nTerminated";
    private static final String MSG_TRANSACTION_DECLINED          = "Transaction Declined";
    private static final String transactionApprovedMessage        = "Transaction Approved";
    private static final String partialApprovalMessage            = "Partial Approval";
    private static final String MSG_ADD_GRATUITY                  = "Add Gratuity?\n\n\nX for no.";

    private static final int    MAX_COMMAND_LENGTH                = 248;

    private static final String MSG_UPDATING                      = "Updating...\n";
    private static final String MSG_UPDATE_COMPLETE               = "Update Complete\n";
    private static final String MSG_CHECKING_SECURITY             = "Checking Security\nConfiguration\n";

    private AbstractPortChannel port;
    private volatile State state;

    private boolean closeScheduled;

    private Flags pinFlags = new Flags();
    private ConfigurationManager configurationManager;

    private volatile MessageSlot messageSlot;
    private volatile boolean commandsPaused;
    private volatile Vector<Object> actionQueue;

    enum MessageType {
        MessageTypeEmpty,
        MessageTypeResponse,
        MessageTypeUnsolicited
    }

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

    private class Flags {
        private static final int FLAG_NONE = 0;
        private static final int FLAG_ONE  = 1;
        private static final int FLAG_TWO  = 2;
        private static final int FLAG_FOUR = 4;

        int flags;

        Flags(int val) {
            flags = val;
        }

        Flags() {}
    }

    private class ApplicationIds {
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
    }

    private class MessageSlot {
        private QueuedMessage message;
        private boolean ready = true;

        /**
         * Blocks while no message is ready, the port is connected and there is no reason to stop:
         * either the action queue is empty or commands are not paused. Returns null when it wakes
         * up without a message, for example after cancelWait or a disconnect.
         */
        synchronized QueuedMessage take() {
            while (ready && isConnected() && (actionQueue.size() == 0 || !commandsPaused)) {
                try {
                    wait();
                } catch (InterruptedException ignored) {}
            }
            if (!ready) {
                // Marking the slot empty and notifying all waiters releases a reader blocked in
                // put, so at most one message is held at a time.
                ready = true;
                notifyAll();
                return message;
            }
            else
                return null;
        }

        /**
         * Waits until the previous message has been taken, so the reader thread cannot overwrite a
         * message the writer has not consumed.
         */
        synchronized void put(QueuedMessage newMessage) {
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException ignored) {}
            }
            ready = false;
            message = newMessage;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        /**
         * Wakes up waiters without changing the slot, so take() checks its conditions again and
         * returns null when nothing is ready.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    private class QueuedMessage {
        private ArrayList<Integer> data;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> newData, MessageType messageType) {
            data = newData;
            type = messageType;}
    }

    /**
     * Takes queued actions and commands one at a time. Each command is sent and its response
     * awaited before the next action is taken.
     */
    private class CommandWriter implements Runnable {
        @Override
        public void run() {
            try {
                boolean continueReading = true;
                while (continueReading) {
                    boolean messagePending = waitForMessage();
                    // The writer stops when waitForMessage reports nothing pending and the action
                    // queue is empty.
                    if (messagePending || actionQueue.size() > 0) {
                        // This loop keeps handling incoming messages until none is pending and
                        // commands are either paused or the port is disconnected; only then is a
                        // queued action sent.
                        while (messagePending || (!commandsPaused && isConnected()))
                            messagePending = waitForMessage();
                        if (actionQueue.size() > 0) {
                            Object action = actionQueue.remove(0);
                            if (action instanceof MiuraCommand) {
                                try {
                                    MiuraCommand command = (MiuraCommand) action;
                                    sendCommand(command);
                                    // For StreamBinary the byte[] queued right after the command
                                    // is written as the raw payload before the response is
                                    // awaited, so the command and its data must be enqueued next
                                    // to each other.
                                    if (command.getType().equals(MiuraCommand.MiuraCommandType.StreamBinary) && actionQueue.get(0) instanceof byte[]) {
                                        byte[] binaryData = (byte[]) actionQueue.remove(0);
                                        port.write(binaryData);
                                    }
                                } catch (PortCommsIOException ex) {
                                    // A write failure or a failed response wait ends the writer,
                                    // and the state-based cleanup below then runs.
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
                // These states count as a normal end with no transaction to undo; a null state
                // still queues a connection close.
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
                        // If the writer exits while contactless has asked for chip or swipe, the
                        // ICC tags from before that request are restored.
                        iccTags = previousIccTags;
                    }
                    if (!isConnected())
                        errors.add(TransactionErrorCode.PinpadConnectionClosed);
                    // When the host has already approved or partially approved, the online void is
                    // started instead of terminating. Clearing voidRequired first makes sure only
                    // this explicit void action is sent.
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

    private class DisplayLimits {
        private final int start;
        private final int end;

        public DisplayLimits(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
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
                        // A read failure is skipped and the loop carries on for as long as
                        // isConnected() reports true.
                        continue;
                    }
                    if (portData != null && buffer.addAll(portData)) {
                        while (buffer.size() > 0) {
                            // Frames start with 0x01, then a status byte, a length byte, that many
                            // data bytes and one XOR checksum byte, so a frame of length n takes n
                            // + 4 bytes from the buffer.
                            if (buffer.get(0) == 0x01) {
                                // A result of -1 means the frame is incomplete or malformed; the
                                // loop breaks and waits for more port data instead of discarding
                                // bytes.
                                int frameLength = getFrameLength(buffer);
                                if (frameLength == -1)
                                    break;
                                else {
                                    // The total of the frame lengths is kept so isTruncated can
                                    // compare it with the size of the assembled message.
                                    dataLength += frameLength;
                                    int status = buffer.get(1);
                                    if (messageData == null) {
                                        messageData = new ArrayList<>(buffer.subList(3, frameLength + 3));
                                        // Only the first frame of a message sets its type; status
                                        // bit 0x40 marks it as unsolicited, otherwise it is a
                                        // response.
                                        messageType = (status & 0x40) == 0x40 ? MessageType.MessageTypeUnsolicited : MessageType.MessageTypeResponse;
                                    }
                                    else
                                        messageData.addAll(buffer.subList(3, frameLength + 3));

                                    buffer.subList(0, frameLength + 4).clear();
                                    // Status bit 0x01 set means more frames follow, so the data
                                    // keeps accumulating in messageData; only a frame with the bit
                                    // clear completes the message.
                                    if ((status & 0x01) == 0) {
                                        if (isTruncated(dataLength, messageData)) {
                                            // A truncated message drops all pending commands and
                                            // actions before the abort is queued, so nothing more
                                            // is sent to the device.
                                            actionQueue.clear();
                                            // During info, configuration or reboot the connection
                                            // is closed instead of terminating a transaction; in
                                            // the other branch the abort flag stops a second
                                            // terminate being queued.
                                            if (getProcessState() == ProcessState.PinPadInfo || getProcessState() == ProcessState.Configuration || getProcessState() == ProcessState.Rebooting) {
                                                checkList.aborted = true;
                                                deviceStatus.setMessage(PaymentDeviceErrorCode.PinPadResponseInvalid.getErrorString());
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
                                        // The accumulator and length are reset whether the message
                                        // was delivered or rejected, so the next frame starts a
                                        // new message.
                                        messageData = null;
                                        dataLength = 0;
                                    }
                                }
                            } else {
                                // Bytes before the next 0x01 are dropped to resynchronise on a
                                // frame start; a stray 0x01 inside data is then checked by
                                // getFrameLength.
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

        /**
         * A message counts as truncated when its size differs from the summed frame lengths, or
         * when byte 1 has bit 0x80 set and its low seven bits count more bytes than follow index
         * 2. For example, data[1] = 0x83 needs three bytes from index 2, so the data must hold at
         * least five bytes.
         */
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
            // Only the status values 0x00, 0x01, 0x40 and 0x41 are accepted, meaning bits 0x01 and
            // 0x40 in any combination.
            if (frame.get(1) != 0x00 && frame.get(1) != 0x40 && frame.get(1) != 0x01 && frame.get(1) != 0x41)
                return frameLength;

            frameLength = frame.get(2);
            // The length byte must lie between 1 and 254; 0 and 0xFF make the frame invalid.
            if (frameLength < 1 || frameLength >= 0xFF)
                return -1;
            if (frameSize < frameLength + 4)
                return -1;
            // The checksum is the XOR of every byte from the leading 0x01 through the last data
            // byte, and it is compared with the byte after the data.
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

    enum CurrencySymbolPosition {
        LEFT,
        RIGHT
    }

    private void runVoiceReferral() {
        // Every operator prompt below follows one pattern. The prompt is skipped when the
        // transaction is already aborted, and the wait happens while holding stateLock. The
        // matching Complete state is always set after the lock is released, whether or not the
        // prompt ran.
        synchronized (stateLock) {
            if (!checkList.aborted) {
                notifyTransactionUpdate(TransactionUpdate.VoiceReferralStarted);
                awaitingVoiceReferral = true;

                notifyVoiceReferral(true, authResponse.getReferralMessage(), properties.isOperatorPinRequiredForVerification());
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

                notifyPartialApproval(authResponse.getPartialApprovalMessage());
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
                // The operator PIN failure count is reset at the start of each prompt that can ask
                // for an operator PIN.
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
        // Restores the tags and interface saved before any fallback, so that the values that
        // completed the transaction are reported.
        iccTags = previousIccTags;
        interfaceType = lastInterface;
        setState(State.StateComplete);
    }

    /**
     * Message IDs M020 and M021 get limits of 26 and 6; every other ID gets 21 and 3.
     */
    private DisplayLimits getLengthRange(String messageId) {
        if ("M020".equalsIgnoreCase(messageId) || "M021".equalsIgnoreCase(messageId)) {
            return new DisplayLimits(26, 6);
        }
        return new DisplayLimits(21, 3);
    }

    protected boolean hasValidCardTag(ArrayList<ICCTag> activeIccTags, String currentTrackData) {
        // Track 2 from the track data has priority; the ICC tags are used only when that
        // extraction gives null.
        String track2Data = db.extractTrack2Field(currentTrackData);
        if (track2Data == null)
            track2Data = findTagValue(activeIccTags);
        return db.hasValidLastDigit(track2Data);
    }

    /**
     * Tag 5F30 is taken whenever it appears; the two DFAE tags are used only while nothing has
     * been found yet. Returns null for a null or empty list.
     */
    protected String findTagValue(ArrayList<ICCTag> iccTags) {
        String trackData = null;
        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0x5f30")) {
                    trackData = tag.getValue();
                }
                if (trackData == null && tag.getID().equalsIgnoreCase("0xdfae57")) {
                    trackData = db.extractTrack2Field(tag.getValue());
                }
                if (trackData == null && tag.getID().equalsIgnoreCase("0xdfae6b")) {
                    trackData = db.extractTrack2Field(tag.getValue());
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
                // error is recorded and the online PIN action is queued anyway.
                if ((pinFlags.flags & Flags.FLAG_TWO) != Flags.FLAG_TWO) {
                    Timber.w("Terminal does not have a valid Online PIN key");
                    errors.add(TransactionErrorCode.OnlinePINKeyMissing);
                    actionQueue.add(onlinePinAction.createAction());
                } else {
                    // When a close is scheduled the transaction continues instead of entering the
                    // online PIN state.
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

    /**
     * Only key IDs 0, 1, 2 and 4 add the two key-dependent bytes; any other ID leaves them out, so
     * the command is two bytes shorter.
     */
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
        String aid = db.getAidTagValue(iccTags);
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
