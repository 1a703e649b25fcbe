package com.tellalix.chipdnamobile;

import android.util.Pair;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {
    private static final String MSG_REMOVE_CARD_CANCEL =
            "Please Remove Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_AND_SWIPE_CARD =
            "Please Remove and\nSwipe Card\n\nPress X to cancel";
    private static final String confirmAmountPrompt =
            "Please confirm amount\n%s%s\n\nPress X to cancel";

    private static final String MSG_TRY_ANOTHER_CARD =
            "Please Try Another\nCard";

    private static final String MSG_PROCESSING =
            "Processing\ntransaction.\n\nPlease wait...";

    private static final String MSG_TERMINATED =
            "Transaction\nTerminated";

    private static final String MSG_DECLINED =
            "Transaction Declined";

    private static HashMap<String, String> MESSAGE_TEXTS = null;
    private static HashMap<String, Boolean> FLAG_MAP = null;

    private static final int MAX_COMMAND_LENGTH = 248;
    private static final String updatingMessage = "Updating...\n";

    private static final String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";

    private int fileIndex;
    private int configFileIndex;
    private boolean configUpdatePending;
    private Flags pinFlags = new Flags();
    private Hashtable<String, ArrayList<Integer>> pendingData;
    private volatile MessageSlot messageSlot;
    private volatile Vector<Object> actionQueue;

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

    /**
     * One-message handoff between the thread that receives device data and the thread waiting on a
     * command.
     */
    private class MessageSlot {
        private QueuedMessage message;
        private boolean ready = true;

        synchronized QueuedMessage take() {
            // Blocks while a message is still pending pickup and the link is up, unless commands
            // are paused with actions queued. Returns null when woken by cancelWait, disconnection
            // or a pause with queued actions, so callers must treat null as "no message" rather
            // than an error.
            while (ready && isConnected() && (actionQueue.size() == 0 || !commandsPaused)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // ready false means put() stored a message not yet taken; flipping it back lets a
            // blocked put() proceed with the next one.
            if (!ready) {
                ready = true;
                notifyAll();
                return message;
            }

            return null;

        }

        synchronized void put(QueuedMessage message) {
            // Single-slot handoff: a producer waits here until the previous message has been
            // taken, so messages are never overwritten and arrive in order.
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            ready = false;
            this.message = message;
            Timber.d("Message:setMessage");

            notifyAll();
        }

        /**
         * Wakes any waiter so it re-checks connection state and the action queue; no message is
         * delivered, so take() returns null if nothing is pending.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }


    }

    /**
     * Raw device bytes, one int per byte, plus whether they answer a command or arrived
     * unsolicited.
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
     * Bit set held in an int; bits are tested with a mask, so several can be set at once.
     */
    private class Flags {
        private static final int FLAG_NONE = 0;
        private static final int FLAG_ONE = 1;
        private static final int FLAG_TWO = 2;
        private static final int FLAG_FOUR = 4;

        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {

        }

    }

    /**
     * Loops until a response to the command arrives or the link drops. Unsolicited messages are
     * processed as they come and do not end the wait, except during a card status request, when an
     * E1 template whose first tag byte is 'H' counts as the answer. A null from take() ends the
     * wait only when offline is allowed; otherwise it loops again. Returns true only if the wait
     * ended normally.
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
                        if (commandType == MiuraCommand.MiuraCommandType.CardStatus) {
                            if (message.data.get(0) == 0xe1) {
                                // The length field after the E1 byte can be several bytes long, so
                                // the tag is found at lengthResult.getSize() + 1 instead of a
                                // fixed offset.
                                TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(message.data, 1);
                                if (message.data.get(lengthResult.getSize() + 1) == 'H') {
                                    wait = false;
                                }
                            }
                        } else if (commandType == MiuraCommand.MiuraCommandType.Abort) {
                            Timber.i("Unexpected unsolicited message received during abort.");
                            // During abort, stray unsolicited messages are logged and skipped
                            // without being processed, and the wait continues.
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
     * Chooses the magstripe path from the supported card kinds. With both supported, the FLAG_TWO
     * bit decides whether the user is asked. With debit only, FLAG_TWO is required, and without it
     * the transaction ends with OnlinePINKeyMissing. If neither is supported, no state is set.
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

    @Override
    protected boolean hasOnlinePin() {
        return (pinFlags.flags & Flags.FLAG_TWO) == Flags.FLAG_TWO;
    }

    /**
     * Runs one queued action on the caller's thread. Action types with no case are ignored.
     */
    private void dispatchAction(MiuraAction action) {
        switch (action.getType()) {
            case ActionTypeOnlineAuthorisation:
                Timber.i("Action: OnlineAuthorisation");
                // The state moves to StateOnlineAuthComplete only after requestOnlineAuthorisation
                // returns.
                requestOnlineAuthorisation();
                setState(State.StateOnlineAuthComplete);
                break;

            case ActionTypeNotifyRebootingDevice:
                Timber.i("Action: NotifyRebootingDevice [full = %s]",
                        Boolean.toString(configUpdatePending));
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
                // The index is bumped before the state change so the next state reads the
                // following file.
                fileIndex++;
                setState(State.StateP2PEGetFile);
                break;

            case ActionTypeGetNextConfigValidationFile:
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
                if (checkList.merchantTerminate) {
                    errors.add(TransactionErrorCode.MerchantTerminatedTransaction);
                    checkList.terminated = true;
                    // Only when a termination is pending is the queue replaced by a single cancel
                    // command, dropping all other queued actions.
                    if (checkList.terminationPending) {
                        actionQueue.clear();
                        actionQueue.add(cancelCommand.create());
                    }
                }
                break;

            case ActionTypeTerminate:
                Timber.i("Action: ActionTypeTerminate");
                checkList.terminated = true;
                if (checkList.terminationPending) {
                    actionQueue.clear();
                    actionQueue.add(cancelCommand.create());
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
                // The pause is only done for Integer data, taken as milliseconds; an interrupt
                // ends it early without restoring the interrupt flag.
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
     * Merchant termination is cleared first so it cannot act once completion has begun. An offline
     * notification with offline allowed only clears offlineRecorded; it does not complete the
     * transaction or change state.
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
     * Returns null for any OnlineDataType without a case, such as Auth. A check code is built from
     * the current UTC time, the full amount and the card BIN when confirmation or a check code is
     * needed.
     */
    private CompletionDetails buildCompletionDetails(OnlineDataType completionType) {
        CompletionDetails transactionDetails = new CompletionDetails();

        OnlineData onlineData = buildOnlineData(completionType);
        String amount = null;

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
        // Extended properties are set only when there is at least one, so an empty list is never
        // stored.
        if (onlineData.getExtendedProperties().size() > 0) {
            transactionDetails.setExtendedProperties(onlineData.getExtendedProperties());
        }

        return transactionDetails;
    }

    /**
     * Returns true when a response code is present, and that takes priority. Otherwise it needs
     * the encrypted card details, and succeeds only if the card mask, KSN and track2 fields are
     * all non-null afterwards. KSN and track2 keep any value from earlier if their tags are
     * missing here. Keys are lowercase hex tags with no 0x prefix.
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
     * Splits the ICC tags into plain tags and extended properties. Device-private tags are
     * renamed, turned into properties, stored in fields or dropped. Default tags and terminal
     * capabilities are added only for non-magstripe interfaces. Returns empty lists when there are
     * no tags.
     */
    Pair<List<ICCTag>, List<ExtendedProperty>> isLocalAmountChecked() {
        ArrayList<ICCTag> tagList = new ArrayList<>();
        ArrayList<ExtendedProperty> propertyList = new ArrayList<>();
        Hashtable<String, ICCTag> tagTable = new Hashtable<>();

        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag iccTag : iccTags) {
                if (iccTag.getID().equalsIgnoreCase("0xdfae02")) {
                    // Renamed in place, so the tag object in iccTags itself is changed.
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


                // Keys are lowercased so the lookup in addDefaultIccTags finds the "0x95" and
                // "0x9f03" tags whatever case the device used.
                tagTable.put(iccTag.getID().toLowerCase(Locale.getDefault()), iccTag);
                tagList.add(normalizeTag(iccTag));
            }

            if (interfaceType != PinPad.InterfaceType.ContactMag) {
                tagList = addDefaultIccTags(tagTable, tagList);
                applyTerminalCapabilities(tagList, properties);
            }
        }

        return new Pair<>(tagList, propertyList);
    }

    /**
     * Adds all-zero 95 and 9F03 only when the card data lacks them; existing values are kept.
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
     * Waits for one message, processes it if unsolicited, and returns false when take() gave none.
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
}
