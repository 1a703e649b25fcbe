package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import timber.log.Timber;

/**
 * Package internal class implementing Miura specific PinPad subclass.
 * 
 */
class MiuraPinPad extends PinPad {

    private static final String updateCompleteMessage = "Update Complete\n";
    private static final String PROMPT_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\nPress X to cancel";
    private static final String[] PROMPT_INSERT_CARD_ANOTHER_FORMAT;
    private static final String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";
    private static final String[] PROMPTS_SWIPE_ONLY;
    private static final String[] PROMPT_SWIPE_ANOTHER_FORMAT;
    private static final String[] PROMPT_PRESS_ANOTHER_FORMAT;
    private static final String transactionApprovedMessage = "Transaction Approved";
    private static final String updatingMessage = "Updating...\n";
	private DisplayLimits displayLimits = getLengthRange(null);
    private Flags pinFlags = new Flags();
    private ConfigurationManager configurationManager;
    private volatile Vector<Object> actionQueue;
    private int errorCount;
    private Hashtable<String, ArrayList<Integer>> pendingData;
    private volatile State state;
    private boolean deviceInfoPending;
    private boolean closeScheduled;
 
    private class DisplayLimits {
        private final int start;
        private final int end;

        public DisplayLimits(final int start,final int end) {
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

    private class QueuedMessage {
        private ArrayList<Integer> data;
        private MessageType type;

        QueuedMessage(final ArrayList<Integer> data, final MessageType type) {
            this.data = data;
            this.type = type;
        }

    }

    private class MessageSlot {
        private boolean ready = true;
        private QueuedMessage message;

        /**
         * Blocks until put() supplies a message, the link drops, or queued actions can run because
         * commands are paused. It returns null in the last two cases, so callers must handle a
         * null result.
         */
        synchronized QueuedMessage take() {
            //Keep sleeping while no message is set and the action queue cannot be processed
            while (ready && isConnected() && (actionQueue.size() == 0 || !commandsPaused)) {
                try {
                    wait();
                } catch (InterruptedException ignored) { }
            }
            // ready is false only after put(). Resetting it and calling notifyAll lets a producer
            // blocked in put() store the next message.
            if (!ready) {
                ready = true;
                notifyAll();
                return message;
            }
            return null;
        }

        /**
         * Holds a single message. A second put() blocks until take() has consumed the first, so
         * messages are handed over in order and none is overwritten.
         */
        synchronized void put(final QueuedMessage queued) {
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException ignored) { }
            }
            ready = false;
            message = queued;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        /**
         * Wakes take() without supplying a message, so it rechecks connection and queue state. It
         * returns null if there is still nothing to take.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    private class ApplicationIds {
        static final String MPI_APP_ID = "M000-MPI";
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
    }

    private class Flags {
        private static final int FLAG_NONE = 0;
        private static final int FLAG_ONE = 1;
        private static final int FLAG_TWO = 2;
        private static final int FLAG_FOUR = 4;

        int flags;

        Flags(final int flags) {
            this.flags = flags;
        }

        Flags() {
        }
    }

    private void routeOnlineResult(final ArrayList<Integer> data) {
        final Hashtable<String, ArrayList<Integer>> iccTables = new Hashtable<String, ArrayList<Integer>>();
        iccTags = parseTlvTags(data,iccTables);
        OnlineResult result = OnlineResult.Empty;
        if (authResponse != null) {
            result = authResponse.getOnlineResult();
        }
        boolean forcedAcceptance  = false;
        if (result == OnlineResult.Empty) {
            // Forced acceptance is considered only when there is no online result, offline auths
            // are supported, the interface's CVM was met, and the transaction is not a refund.
            if (properties.isOfflineAuthsSupported()) {
                if (interfaceType == PinPad.InterfaceType.ContactEMV && hasContactCvm() || interfaceType.isContactless() && hasContactlessCvm()) {
                    if (properties.isForcedAcceptanceSupported() && transactionType != TransactionTypeEnum.REFUND) {
                        forcedAcceptance = true;
                    }
                }
            }
        }

        // A contactless card that must go online for a sale without deferred authorisation, or
        // that needs fall-forward to contact, is moved to a contact read. Its current ICC tags are
        // archived first so they survive the retry, and the method returns before any result
        // routing.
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
            // The pause keeps the "PIN Blocked" text visible for 2000 ms before the next queued
            // action.
            actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypePause, new Integer(2000)));
        }
        if (result == OnlineResult.Empty) {
            checkList.offline = true;
        }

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
            // Refunds with an online result go through the confirmation chain. For other
            // transaction types, an approval or partial approval at this point is voided, and any
            // other result simply completes.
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
        // Routing continues only if an online result exists, offline auths are allowed, or the
        // transaction is not a sale. A sale with no online result and no offline support is
        // declined offline at the end.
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
            // A partial approval ends routing here. The partial-approval confirmation comes before
            // signature verification, and the approval is voided if partial approval is
            // unsupported.
            if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                if (properties.isPartialApprovalSupported()) {
                    if (!properties.isPartialApprovalAutoAccepted() && !checkList.partialApprovalConfirmed) {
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
            if (authResponse == null || authResponse.getOnlineResult() == OnlineResult.Empty) {
                checkList.offline = true;
            }
            // An account verification that ended offline is sent online when the process type is
            // OfflineApproval. Otherwise it is declined.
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
        // ATM cash-only cards are aborted before any deferred-authorisation flags are set.
        if (isAtmCashOnlyCard(iccTags, (String) null)) {
            errors.add(TransactionErrorCode.AtmCashOnlyCard);
            checkList.approved = false;
            actionQueue.add(commandFactory.abortTransaction());
            return;
        }
        checkList.deferredAuthorization = true;
        checkList.offline = true;
        final Hashtable<String, ArrayList<Integer>> iccTables = new Hashtable<String, ArrayList<Integer>>();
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

    private boolean isPinBlocked(final Hashtable<String, ArrayList<Integer>> iccTables) {
		// Tag 95 is the EMV TVR. This tests bit 0x20 of its third byte, so the value must hold at
		// least three bytes or get(2) throws.
		return iccTables != null && iccTables.containsKey("95") && (iccTables.get("95").get(2).intValue() & 0x20) == 32;
	}

    @Override
    protected void updateFromIccTags(final Hashtable<String, ArrayList<Integer>> iccTables) {
        // Tag df28 is absent when no CVM result is reported, and that case always requires a
        // signature. When it is present, the superclass update runs only after the signature
        // check.
        final ArrayList<Integer> values = iccTables.get("df28");
        if (values != null) {
            final Integer tvr31 = values.get(0);
            if (interfaceType.isContactless()) {
                // The && binds tighter than ||, so a null value always requires a signature. Any
                // other value requires one only when it is not an accepted code and the property
                // is enabled.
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
        final int userEntry = data.get(0);

        switch (userEntry) {
            // Key 13 is Enter and 27 is X/cancel. Other key codes are ignored.
            case 13:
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
                if (state == State.StateAmountConfirmation) {
                    errors.add(TransactionErrorCode.PinPadUserCancelled);
                    if (interfaceType.isContactless()) {
                        checkList.approved = false;
                        actionQueue.add(commandFactory.abortTransaction());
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
            case 31:
            case 53:
            case 54:
            case 55:
            case 73:
            case 75:
                // The first byte of tag 48 gives the card event and the second the status. Only
                // events 0, 1 and 3 are acted on here, and any other value is ignored.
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

    private void onCardRemovePrompt() {
        checkList.cardInserted = true;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
        if (!checkList.iccUnavailable) {
            // Each removal prompt while ICC is still usable counts as a chip read error. Three of
            // these switch onCardRemoved to swipe fallback.
            errorCount++;
        }
        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card\n\n\nPress X to cancel"));
    }

    private void onCardRemoved() {
        checkList.cardInserted = false;
        notifyTransactionUpdate(TransactionUpdate.SmartcardRemoved);
        // After three chip errors, fallback is refused for SCA transactions and offered as a swipe
        // only when the swipe capability is enabled.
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

    private void handleCardDetails(final Hashtable<String, ArrayList<Integer>> data) {
        maskedPan = CardDataUtils.intsToString(data.get("5f20"));
        cardHashKey = CardDataUtils.getSecondField(maskedPan);
        cardReference = CardDataUtils.getFirstField(maskedPan);
        final ArrayList<Integer> track2EquivList = data.get("dfae22");
        // Track 2 data is used only when no contactless SCA is pending. With ICC usable and fewer
        // than three chip errors, the card is asked to be inserted instead of being accepted as a
        // swipe.
        if ((track2EquivList != null) && (track2EquivList.size() > 0) && contactlessScaRequired == PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
            final String track2EquivStr = CardDataUtils.intsToString(track2EquivList);
            final String track2Data = CardDataUtils.extractTrack2Field(track2EquivStr);
            if (!ChipDnaMobileUtils.isNullOrEmpty(track2Data) && !hasIssuerTag(data)) {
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
                // This branch is reached when track 2 is empty or issuer tags are present. A swipe
                // is still attempted, and the transaction terminates if swipe is unavailable.
                if (trySwipeFallback(data)) {
                    return;
                }
                errors.add(TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible);
                setState(State.StateTerminate);
            }
        }
    }

    /**
     * This returns false without changing state when swipe is not supported, so the caller decides
     * the error.
     */
    private boolean trySwipeFallback(final Hashtable<String, ArrayList<Integer>> data) {
        if (properties.isCardDataContactlessCapable()) {
            pendingData = data;
            setState(State.StateCardSwiped);
            return true;
        }
        return false;
    }

    private void handleSwipeOnly(final Hashtable<String, ArrayList<Integer>> data) {
        final ArrayList<Integer> track2EquivList = data.get("dfae22");

        if ((track2EquivList != null) && (track2EquivList.size() > 0)) {
            checkList.fallback = true;
            pendingData = data;
            // A swipe carries no chip tags, so the tag list is reset before parsing. Otherwise,
            // parseOnlineTags could reuse tags from an earlier read.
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

    private void extractContactlessTags(final ArrayList<Integer> tags) {
        // The length is read from offset 1, after the tag byte. Parsing then starts after the
        // length field and covers the length it gives.
        TlvCodec.LengthResult subResult = TlvCodec.readLength(tags, 1);

        ICCTag onlinePinBlock = null;
        ICCTag onlinePinKsn = null;

        final ArrayList<ICCTag> contactlessTags = TlvCodec.parseTags(tags, subResult.getOffset()+1, subResult.getIntValue());
        for (ICCTag tag : contactlessTags) {
            // The PIN block is taken only when pinFlags has FLAG_TWO set. The KSN is taken in
            // every case.
            if (tag.getID().equalsIgnoreCase("0xdfae04") &&
                    ((pinFlags.flags & Flags.FLAG_TWO) == Flags.FLAG_TWO)) {
                checkList.onlinePinEntered = true;
                onlinePinBlock = tag;

            } else if (tag.getID().equalsIgnoreCase("0xdfae05")) {
                onlinePinKsn = tag;
            }
        }
        // Without ICC data in the auth response, the values are kept in fields. Otherwise the tags
        // are appended to iccTags.
        if (authResponse == null || !authResponse.hasIccData()) {
            this.onlinePinBlock = onlinePinBlock.getValue();
            this.onlinePinKsn = onlinePinBlock.getValue();
        } else {
            this.iccTags.add(onlinePinBlock);
            this.iccTags.add(onlinePinKsn);
        }
    }


   private MiuraCommand buildCommand(final MiuraCommand.MiuraCommandType type,final String additionalData, final boolean showFront) {
        MiuraCommand command = null;
        // cases are ordinals of MiuraCommand.MiuraCommandType
        switch (type.ordinal()) {
            case 1:
                command = commandFactory.connect();
                break;
            case 3:
                command = commandFactory.disconnect();
                break;
            case 5:
                String message = additionalData;
                // Short text gets a leading newline so it sits lower on displays with more than
                // three lines. Text of four or more lines, or text at least three times the start
                // limit long, is left unchanged.
                if (!message.startsWith("\\n") && message.length() < displayLimits.start * 3) {
                    final String[] lines = message.split("\\n");
                    if (displayLimits.end > 3 && lines.length < 4) {
                        message = "\n" + message;
                    }
                }

                command = commandFactory.displayText(message, true, showFront);
                break;
            case 4:
                command = commandFactory.displayLanguageCheck();
                break;
            case 14:
                command = commandFactory.logIn();
                break;
            case 16:
                command = commandFactory.listFiles();
                break;
            case 18:
                command = commandFactory.cardPresent();
                break;
            case 19:
                command = commandFactory.requestStatus();
                break;
            case 20:
                command = commandFactory.requestInfo();
                break;
            case 10:
                command = commandFactory.setPciTransMode(additionalData, state, this.properties.isPciP2PESupported());
                break;
            case 6:
                command = commandFactory.authRequest(amount, amountMinor, transactionType, this.properties.getCurrency().getCode(), this.properties.getCurrency().getExponent(), getAidScheme());
                break;
            case 7:
                command = commandFactory.paywaveAuthorise(amount, amountMinor, transactionType, this.properties.getCurrency().getCode(), this.properties.getCurrency().getExponent());
                break;
            case 8:
                command = commandFactory.startTransactionRequest(shouldRequireOperatorPin(), getCardDataBytes());
                break;
            case 21:
                command = commandFactory.clearReceiptBuffer();
                break;
            case 9:
                // The extra argument is chosen only when a close is scheduled and a contactless
                // SCA requirement is known. It differs for online PIN and for other SCA types, and
                // in every other case null is passed.
                if (closeScheduled && contactlessScaRequired != PinPad.ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    if (contactlessScaRequired == PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN) {
                        command = commandFactory.authResponse(state, authResponse, "3730");
                    }else {
                        command = commandFactory.authResponse(state, authResponse, "3141");
                    }
                } else {
                    command = commandFactory.authResponse(state, authResponse, null);
                }
                break;
            case 2:
                // Commands are disabled while config files or the system clock are being updated,
                // and enabled in every other state.
                command = state != State.StateUpdatingConfigFiles && state != State.StateSystemClockUpdate ? commandFactory.enableCommands(Boolean.valueOf(true)) : commandFactory.enableCommands(Boolean.valueOf(false));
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
        // Firmware newer than 1-12 streams the file. Older firmware needs the chunked
        // update-binary sequence.
        if (isFirmwareNewerThan("1-12")) {
            streamFile(fileName, data);
        } else {
            updateBinary(fileName, data);
        }
    }

    private void updateBinary(final String fileName, final byte[] data) {
        Timber.i("UpdateBinary");
        actionQueue.add(buildCommandWithData(MiuraCommand.MiuraCommandType.SelectFile, fileName));
        int display = 0;
        // Packets are at most 248 bytes, and the last one is shortened. For example, 600 bytes are
        // sent as 248, 248 and 104 at offsets 0, 248 and 496. Empty data queues only the file
        // selection.
        int packetSize = 248;
        int size = data.length;

        while (display < size) {
            if ((display + packetSize) > size) {
                packetSize = size - display;
            }
            actionQueue.add(commandFactory.updateBinary(data, display, packetSize));
            display += packetSize;
        }
    }
}
