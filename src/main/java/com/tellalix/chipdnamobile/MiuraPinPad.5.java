package com.tellalix.chipdnamobile;
import android.util.Pair;
import com.tellalix.ICCTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {

    private final static String MSG_INITIALISING_SECURITY = "Initialising Security\nConfiguration\n";
    private final static String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";
    private final static String MSG_UPDATING_SECURITY = "Updating Security\nConfiguration...\n";
    private final static String MSG_CHECKING_DEVICE = "Checking Device\nInformation\n";
    private final static String MSG_PRESS_X_TO_CANCEL = "Press X to cancel";
    private final static String MSG_PIN_BLOCKED = "PIN Blocked";
    private final static String MSG_SIGNATURE_REQUIRED = "Signature Required";

    private final static String HASH_ALGORITHM = "md5";

    private final static String[] PROMPTS_CONTACT_AND_SWIPE;

    private final static String[] PROMPTS_CONTACT_ONLY;

    private final static String[] PROMPTS_CONTACTLESS_ONLY;

    private final static String[] PROMPTS_SWIPE_ONLY;

    private final static String[] PROMPTS_NONE;

    private volatile State state;

    private volatile Vector<Object> actionQueue;

    private Pair<Date, Date> deviceClockSync;

    private HashMap<String, String> fileVersions;

    private ArrayList<ConfigFile2> commandList;

    private HashMap<String, IMiuraFile> configFiles;

    private DisplayLimits displayLimits = getLengthRange((String) null);

    private ConfigurationManager configurationManager;

    private boolean deviceInfoPending;

    private class QueuedMessage {
        private ArrayList<Integer> data;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> data, MessageType type) {
            this.data = data;
            this.type = type;
        }
    }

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
            this(FLAG_NONE);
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
                String version = properties.getPciP2PEConfiguration().getPreferredFileVersion(
                        properties.getPoiInformation().getMake(), properties.getPoiInformation().getModel(), configFile.getName());
                P2PEEventsManager.getInstance().reportSecurityFailure(configFile.getName(), configFile.getVersion(), version);
                return false;
            }
        }

        return true;
    }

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

    private void startCardEntry() {
        if (panKeyEntry && state != State.StateGetCardDetails) {
            interfaceType = InterfaceType.PanKeyEntry;
            pendingMessages.entryOptions = properties.getPanKeyEntry().options;
            if (isAmountConfirmationRequired()) {
                setState(State.StateAmountConfirmation);
            } else {
                setState(State.StateGetSecureData);
            }
        } else if (properties.isCardDataIccCapable() ||
                properties.isCardDataContactlessCapable()||
                deviceInfoPending) {
            if (checkList.magstripeFallback) {
                if (!properties.isCardDataContactlessCapable()) {
                    errors.add(TransactionErrorCode.NoInterfacesEnabled);
                    setState(State.StateTerminate);
                } else {
                    displayCardPrompt();
                    notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                }
            } else {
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

    private void startContactlessTransaction() {
        checkList.contactlessCardDetected = false;
        checkList.contactlessResultReceived = false;
        checkList.contactlessRetryRequested = false;
        actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.StartContactlessTransaction));
    }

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

    private void clearDisplay() {
        actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, ""));
    }

    private void displayCardPrompt() {
        if (checkList.magstripeFallback && properties.isCardDataContactlessCapable()) {
            actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\n" + MSG_PRESS_X_TO_CANCEL));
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
                    actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                } else if (properties.isCardDataIccCapable()) {
                    actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                } else if (properties.isCardDataContactlessCapable()) {
                    actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Swipe Card\n\n\n" + MSG_PRESS_X_TO_CANCEL));
                }
            }
        }
    }

    private void displayRemoveCard() {
        if (interfaceType == InterfaceType.ContactEMV) {
            actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove Card"));
        } else if (interfaceType == InterfaceType.ContactlessEMV) {
            actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, wrapText(properties.getMerchantNameAddress()), true));
        }
    }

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

    private void handleOnlineResponse() {

        updateFallbackFlag();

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

    private void checkAuthorisationResponseCode() {
        if (interfaceType == InterfaceType.ContactEMV && transactionType == TransactionTypeEnum.SALE) {
            List<ICCTag> tags = authResponse.getIccTags();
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

    private void parseAmount(ArrayList<Integer> payload) {

        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        Hashtable<String, ArrayList<Integer>> tlvMap = TlvCodec.parseTagMap(payload, 1 + lengthResult.getLengthSize(), lengthResult.getLength());

        ArrayList<Integer> amountBytes = tlvMap.get("dfa208");

        byte[] asciiAmount = new byte[amountBytes.size()];
        for (int i = 0; i < amountBytes.size(); i++) {
            asciiAmount[i] = (byte) (int) amountBytes.get(i);
        }

        String amountMajor = new String(asciiAmount);

        amountMinor = Math.round(Double.parseDouble(amountMajor) * CardDataUtils.powerOfTen(properties.getCurrency().getExponent()));
    }

    private String parseMessageText(ArrayList<Integer> payload) {
        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        Hashtable<String, ArrayList<Integer>> tlvMap = TlvCodec.parseTagMap(payload, 1 + lengthResult.getLengthSize(), lengthResult.getLength());

        ArrayList<Integer> messageBytes = tlvMap.get("dfa208");

        byte[] asciiAmount = new byte[messageBytes.size()];
        for (int i = 0; i < messageBytes.size(); i++) {
            asciiAmount[i] = (byte) (int) messageBytes.get(i);
        }

        return new String(asciiAmount);
    }

    private void updateSystemClock(ArrayList<Integer> payload) {
        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        Hashtable<String, ArrayList<Integer>> tlvMap = TlvCodec.parseTagMap(payload, 1 + lengthResult.getLengthSize(), lengthResult.getLength());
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

    private void parseDeviceCapabilities(ArrayList<Integer> payload) {
        // read the payload length
        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(payload, 1);

        // read the tag list (all nested tags without its length)
        ArrayList<TlvCodec.TlvEntry> tlvMap = TlvCodec.parseEntries(payload, 1 + lengthResult.getLengthSize(), lengthResult.getLength());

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
            Bluepad50Constants.setHardwareType(display);
            displayLimits = getLengthRange(display);
        }
        if (capabilities.keySet().contains("Contactless") &&
                properties.isCardDataManualCapable()) {
            deviceInfoPending = true;
        } else {
            deviceInfoPending = false;
        }
    }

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

    private void handleConfigFile(ArrayList<Integer> data) {
        prepareUpdateFiles(data, ChipDnaMobileProperties.FileCategory.Configuration);
        if (state == State.StateConfigValidationStart) {
            setState(State.StateConfigValidationProcessFiles);
        } else {
            setState(State.StateSystemClockCheck);
        }
    }
}
