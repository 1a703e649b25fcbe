package com.tellalix.chipdnamobile;

import android.app.AlarmManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Pair;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

/**
 * Pin pad driver built around a single recursive state machine. setState queues device commands or
 * actions on actionQueue and often chains straight into a further state. The field is always
 * written before the switch runs, so after a nested setState returns, this.state holds the
 * innermost state reached, not the one this call was given.
 */
class MiuraPinPad extends PinPad {

    private static final String MSG_UPDATING_SECURITY = "Updating Security\nConfiguration...\n";
    private static final String MSG_INITIALISING_SECURITY = "Initialising Security\nConfiguration\n";
    private static final String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";
    private static final String MSG_SIGNATURE_REQUIRED = "Signature Required";
    private static final String MSG_PRESS_X_TO_CANCEL = "Press X to cancel";
    private static final String MSG_SWIPE_CARD = "Please Swipe Card\n\n\n" + MSG_PRESS_X_TO_CANCEL;
    private static final String MSG_REMOVE_CARD = "Please Remove Card";
    private static final String GRATUITY_PROMPT = "Add Gratuity?\n\n\nX for no.";
    private static final String transactionApprovedMessage = "Transaction Approved";
    private static final String partialApprovalMessage = "Partial Approval";
    private static final String updateCompleteMessage = "Update Complete\n";
    private static final String updatingMessage = "Updating...\n";
    private static final String HASH_ALGORITHM = "md5";
    private static HashMap<String, CurrencySymbolPosition> CURRENCY_SYMBOL_POSITIONS = new HashMap<>();

    private static final String[] PROMPTS_CONTACT_ONLY;
    private static final String[] PROMPTS_CONTACT_AND_SWIPE;
    private static final String[] PROMPTS_NONE;
    /**
     * Read in index order by the P2PE Get File state. Reading only succeeds when fileData ends up
     * with one entry per name here, so adding a name also raises the count that has to be read
     * back.
     */
    private String[] fileNames = {"suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt"};
    private HashMap<String, String> fileVersions;
    private boolean deviceInfoPending;
    private Hashtable<String, ArrayList<Integer>> pendingData;
    private int fileIndex;
    private HashMap<String, ArrayList<Integer>> fileData;
    private FileSet keyBundle;
    private boolean configUpdatePending;
    private ArrayList<ConfigFile2> commandList;
    private int configFileIndex;
    private AbstractChipDnaMobileErrorCode importErrorCode;
    /**
     * Pair of clock readings compared in StateSystemClockUpdate. The first value is also checked
     * with DateUtils.isToday to decide whether a reset must follow the clock change.
     */
    private Pair<java.util.Date, java.util.Date> deviceClockSync;
    private HashMap<String, IMiuraFile> configFiles;
    private HashMap<String, IMiuraFile> configUpdateFiles;
    private boolean closeScheduled;
    private boolean cancelRequested = false;
    /**
     * Volatile because the state is read outside the thread that runs setState, for example by the
     * MessageSlot wait loop through the queue it guards.
     */
    private volatile State state;
    private volatile Vector<Object> actionQueue;

    /**
     * Keeps the state seen on entry so the Idle case can tell how it was reached, after a
     * completed or terminated transaction or not.
     */
    private void setState(State state) {
        State previousState = this.state;
        this.state = state;
        String acvDisplayMessage;
        switch (this.state) {
            case StateIncompatibleOS:
                // The connection close is started before the configuration result is reported, so
                // listeners only hear of the failure once teardown is under way. The same order is
                // used in every failure branch below.
                setState(State.StateCloseConnection);
                completeConfiguration(false, ConfigurationErrorCode.IncompatibleOSWithAppMode);
                break;
            case StateIncompatibleConfiguration:
                setState(State.StateCloseConnection);
                completeConfiguration(false, ConfigurationErrorCode.IncompatibleDeviceConfiguration);
                break;
            case StateSoftwareValidationStart:
                Timber.i("Set state: Software Validation Start");
                fileVersions = new HashMap<String, String>();
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                break;
            case StateGetSoftwareVersion:
                Timber.i("Set state: Get Software Version");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Checking\nConfiguration\n"));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                break;
            case StateSoftwareValidationComplete:
                Timber.i("Set state: Software Validation Complete");
                // A firmware mismatch ends configuration as an incompatible configuration. Only a
                // match moves on to P2PE key handling.
                if (!checkFirmwareVersions()) {
                    setState(State.StateIncompatibleConfiguration);
                } else {
                    setState(State.StateP2PEStart);
                }
                break;
            case StateConfigUpdateRequired:
                Timber.i("Set state: Config Update Required");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, updatingMessage));
                // Full config files take priority over update files. When both maps hold entries,
                // only configFiles are written on this pass.
                if (configFiles != null && configFiles.size() > 0) {
                    startConfigUpdate();
                    // Set before any write, so StateConfigUpdateComplete holds off the next
                    // validation step. A full config update always waits for the device to come
                    // back after its reset.
                    configUpdatePending = true;
                    Set<String> fileKeys = configFiles.keySet();
                    for (String key : fileKeys) {
                        byte[] data = configFiles.get(key).getFileData();

                        String fileName = configFiles.get(key).getFileName();
                        if (fileName != null) {
                            // The file's own name, when present, replaces the map key as the name
                            // written to the device.
                            key = fileName;
                        }
                        writeFile(key, data);
                        // The recorded kernel version is updated after every file, not once per
                        // batch. A save failure is ignored, so the stored version can lag the
                        // files actually written.
                        properties.setKernelVersionOnPinpad(properties.getLastTmsKernelVersion());

                        try {
                            properties.saveAllSettings(false);
                        } catch (ChipDnaMobileException e) {
                        }
                    }
                } else if (configUpdateFiles != null && configUpdateFiles.size() > 0) {
                    // The clock is set before update files are written. Only an update-only pass
                    // does this, not a full config pass.
                    actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.SetSystemClock));
                    startFileUpdate();
                    configUpdatePending = false;
                    Set<String> fileKeys = configUpdateFiles.keySet();

                    for (String key : fileKeys) {
                        byte[] data = configUpdateFiles.get(key).getFileData();
                        String fileName = configUpdateFiles.get(key).getFileName();
                        if (fileName != null) {
                            key = fileName;
                        }
                        writeFile(key, data);

                        // Any update file whose name starts with "mpi", in any case, makes the
                        // pass wait like a full config update. Names shorter than three characters
                        // never match.
                        if (key.length() >= 3 && key.substring(0, 3).compareToIgnoreCase("mpi") == 0) {
                            configUpdatePending = true;
                        }
                    }
                }
                // Both branches, and the case with nothing to write, fall through to the same
                // display, notify and reset sequence.
                setState(State.StateUpdatingConfigFiles);
                break;
            case StateUpdatingConfigFiles:
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, updateCompleteMessage));
                actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeNotifyRebootingDevice));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                // Both connection types take the same branch today, so USB gets no separate
                // handling here.
                if (connectionType == ConnectionType.Usb) {
                    setState(State.StateConfigUpdateComplete);
                } else {
                    setState(State.StateConfigUpdateComplete);
                }
                break;
            case StateConfigUpdateComplete:
                Timber.i("Set state: Config Update Complete");
                // While an update is pending, this state does nothing. The next step is expected
                // to come from the device response that follows the reset queued above.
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
                if (properties.isPciP2PESupported()) {
                    commandList = new ArrayList<>();
                    // Validation by file hash runs only on firmware newer than "1-42". Older
                    // firmware skips straight to software validation, so its files are never
                    // hash-checked.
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
                // Keeps only the listed files that the P2PE configuration allows for this make,
                // model and md5. A null result empties the list, so nothing is fetched and the
                // hash check then runs against an empty list.
                ArrayList<String> whitelistedFiles = properties.getPciP2PEConfiguration().filterFileNames(deviceStatus.getMake(),
                        deviceStatus.getModel(), HASH_ALGORITHM, commandList);
                ArrayList<ConfigFile2> toRemove = new ArrayList<>();
                if (whitelistedFiles != null) {
                    for (ConfigFile2 command : commandList) {
                        if (!whitelistedFiles.contains(command.getFileName())) {
                            toRemove.add(command);
                        }
                    }
                    // Matching entries are gathered first and removed afterwards, because removing
                    // inside the for-each would throw ConcurrentModificationException.
                    commandList.removeAll(toRemove);
                } else {
                    commandList.clear();
                }
                setState(State.StateConfigValidationValidationGetFile);
                break;
            case StateConfigValidationValidationGetFile:
                Timber.i("Set state: Config Validation Get File");
                // configFileIndex walks commandList one SelectFile at a time. A device response is
                // expected to bump the index and re-enter this state until the end is reached.
                if (configFileIndex < commandList.size()) {
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.SelectFile, commandList.get(configFileIndex).getFileName()));
                } else {
                    setState(State.StateConfigValidationComplete);
                }
                break;
            case StateConfigValidationComplete:
                Timber.i("Set state: Config Validation Complete");
                if (!verifyComponentHashes()) {
                    setState(State.StateIncompatibleConfiguration);
                } else {
                    setState(State.StateSoftwareValidationStart);
                }
                break;
            case StateP2PEStart:
                // Clears any error kept from an earlier import so a new P2PE run starts clean.
                importErrorCode = null;
                // If an RKI key is already known to be available, initialisation is started
                // directly and the status check is skipped.
                if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
                    setState(State.StateP2PEInitialise);
                } else {
                    setState(State.StateP2PEStatusCheck);
                }
                break;
            case StateP2PEStatusCheck:
                Timber.i("Set state: P2PE Status Check");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, MSG_CHECKING_SECURITY));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.P2PEStatus));
                break;
            case StateP2PEInitialise:
                Timber.i("Set state: P2PE Initialise");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, MSG_INITIALISING_SECURITY));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.P2PEInitialise));
                break;
            case StateP2PEGetRKIFiles:
                Timber.i("Set state: P2PE Get RKI Files");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, MSG_UPDATING_SECURITY));
                // The index and the collected data are reset together. A retry must not keep files
                // read in an earlier attempt, or the size check would count them.
                fileIndex = 0;
                fileData = new HashMap<String, ArrayList<Integer>>();
                setState(State.StateP2PEGetFile);
                break;
            case StateP2PEGetFile:
                Timber.i("Set state: P2PE Get File");
                if (fileIndex < fileNames.length) {
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.SelectFile, fileNames[fileIndex]));
                } else {
                    // Every file in fileNames must have been read. A single missing file fails
                    // configuration rather than sending a partial set to the key service.
                    if (fileData.size() == fileNames.length) {
                        setState(State.StateP2PETmsRequest);
                    } else {
                        setState(State.StateCloseConnection);
                        completeConfiguration(false, ConfigurationErrorCode.P2PEFailedToReadRKIFiles);
                    }
                }
                break;
            case StateP2PETmsRequest:
                Timber.i("Set state: P2PE TMS Request");
                try {
                    // cancelRequested only picks which key service request is made. It does not
                    // stop the request.
                    if (!cancelRequested)
                        keyBundle = TmsKeyService.requestRkiFiles(properties, fileData);
                    else
                        keyBundle = TmsKeyService.requestRkiFilesAlternative(properties, fileData);
                } catch (TmsUpdateException e) {
                    setState(State.StateCloseConnection);
                    completeConfiguration(false, e.getErrorCode());
                    // Leaves the switch so keyBundle, which may be null or stale after the
                    // exception, is not read below.
                    break;
                }
                // An empty bundle from the key service is treated as a failure, the same as an
                // exception.
                if (keyBundle.getBinaries().size() > 0) {
                    setState(State.StateP2PEImport);
                } else {
                    setState(State.StateCloseConnection);
                    completeConfiguration(false, ConfigurationErrorCode.P2PEFailedToGetHSMFiles);
                }
                break;
            case StateP2PEImport:
                Timber.i("Set state: P2PE Import");
                // Every returned binary is written before the import command is queued, so the
                // device sees all key files at import time.
                for (String key : keyBundle.getBinaries().keySet()) {
                    writeFile(key, keyBundle.getBinaries().get(key));
                }
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.P2PEImport));
                break;
            case StateCloseConnection:
                Timber.i("Set state: Close Connection");
                // USB first sends an explicit disconnect command. StateUsbDiconnectComplete closes
                // the link once that finishes.
                if (connectionType == ConnectionType.Usb) {
                    setState(State.StateUsbDiconnect);
                } else {
                    closeConnection();
                }
                break;
            case StateP2PECheckComplete:
                Timber.i("Set state: P2PE Status Check Complete");
                handleRkiKeyStatus();
                break;
            case StateDeviceInfoCheck:
                Timber.i("Set state: Device Info Check");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Checking Device\nInformation\n"));
                // Device info is only queried on firmware newer than "1-31". Older firmware
                // reports the check as done with nothing pending.
                if (isFirmwareNewerThan("1-31")) {
                    actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.GetDeviceInfo));
                } else {
                    deviceInfoPending = false;
                    setState(State.StateDeviceInfoCheckCompleted);
                }
                break;
            case StateDeviceInfoCheckCompleted:
                Timber.i("Set state: Device Info Check Completed");
                // While processing, this ends the pin pad info request here. Otherwise the flow
                // goes on to read the device configuration.
                if (processing) {
                    completePinPadInfo(true, (PaymentDeviceErrorCode) null);
                    setState(State.StateIdle);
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
                actionQueue.addElement(buildCommandOfType(MiuraCommand.MiuraCommandType.GetSystemClock));
                break;
            case StateSystemClockUpdate:
                if (deviceClockSync != null && deviceClockSync.first != null && deviceClockSync.second != null
                        && Math.abs(deviceClockSync.first.getTime() - deviceClockSync.second.getTime()) > 60000) {
                    Timber.i("Set state: Set System Clock");
                    actionQueue.addElement(buildCommandOfType(MiuraCommand.MiuraCommandType.SetSystemClock));
                    // If the first reading falls on today, the clock change is finished here.
                    // Otherwise a device reset is queued after the clock command and this state is
                    // left as it is, so completion comes from the reset response.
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
                // Cleared so a later check cannot act on readings from this pass.
                deviceClockSync = null;
                Timber.i("Set state: Set System Clock Complete");
                setState(State.StateConfigUpdateCheck);
                break;
            case StateConfigUpdateCheck:
                Timber.i("Set state: Config Update Check");
                // The same test as StateConfigUpdateRequired uses. Either map holding entries is
                // enough to start an update.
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
                // The device is reset and keyboard and card status are queried before card entry.
                // Card entry then starts from a known device state.
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ResetDevice));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.KeyboardStatus));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.CardStatus));
                // With an estimate required, the amount is confirmed first. StateAmountConfirmed
                // then leads to the gratuity flow instead of straight to card entry.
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
                // After card details are read, the transaction on the device is aborted, because
                // no payment follows a details-only read.
                actionQueue.add(requestBuilder.buildAbortCommand());
                break;
            case StateCardInserted:
                Timber.i("Set state: Card Inserted");
                notifyTransactionUpdate(TransactionUpdate.SmartcardInserted);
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
                // Card data is only processed when routing passes and the issuer tag does not
                // apply. Otherwise the branch below decides between whitelist handling and missing
                // card details.
                if (routeCreditOrDebitCheck() && !handleIssuerTag(pendingData)) {
                    // The scheme check is run on the PAN taken from track2 before any EMV data is
                    // sent.
                    if (!CardDataUtils.isSchemeSupported(null, CardDataUtils.extractPan(track2), properties)) {
                        errors.add(TransactionErrorCode.CardSchemeNotSupported);
                        checkList.approved = false;
                        setState(State.StateTerminate);
                        break;
                    }

                    // A card for which hasValidCardTag is true is rejected as ATM cash-only. The
                    // name reads the other way, so go by this branch.
                    if (hasValidCardTag(iccTags, track2)) {
                        errors.add(TransactionErrorCode.AtmCashOnlyCard);
                        checkList.approved = false;
                        setState(State.StateTerminate);
                        break;
                    }
                    // EMV data is sent at most once whichever path follows, and emvDataSent guards
                    // a repeat.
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
                    if (handleIssuerTag(pendingData)) {
                        // With a response code and BIN-range whitelisting on, the code is applied.
                        // A details-only request then completes normally, while every other path
                        // terminates as a whitelist card.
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
                actionQueue.add(requestBuilder.buildCreditDebitSelectionCommand());
                break;
            case StateCreditOrDebitSelectionCompleted:
                Timber.i("Set state: Credit or Debit Selection Completed");
                checkList.creditOrDebitSelected = true;
                if (checkList.onlinePinRequired) {
                    setState(State.StateOnlinePin);
                } else {
                    setState(State.StateOnlineAuthorisation);
                }
                break;
            case StateAmountConfirmation:
                Timber.i("Set state: AmountConfirmation");
                String currency = properties.getCurrency().getSymbol();
                // Default layout is symbol then amount, for example "Please confirm
                // amount\n£12.34". A RIGHT entry swaps this to "12.34£". A currency missing from
                // CURRENCY_SYMBOL_POSITIONS shows its character code and a space instead, for
                // example "GBP 12.34".
                acvDisplayMessage = String.format("Please confirm amount\n%s%s\n\n" + MSG_PRESS_X_TO_CANCEL, currency, CardDataUtils.addAndFormatAmount(amount, properties.getCurrency().getExponent(), amountMinor));
                if (CURRENCY_SYMBOL_POSITIONS.containsKey(properties.getCurrency().getNumericCode())) {
                    if (CURRENCY_SYMBOL_POSITIONS.get(properties.getCurrency().getNumericCode()) == CurrencySymbolPosition.RIGHT) {
                        acvDisplayMessage = String.format("Please confirm amount\n%s%s\n\n" + MSG_PRESS_X_TO_CANCEL, CardDataUtils.addAndFormatAmount(amount, properties.getCurrency().getExponent(), amountMinor), currency);
                    }
                } else {
                    acvDisplayMessage = String.format("Please confirm amount\n%s%s\n\n" + MSG_PRESS_X_TO_CANCEL, properties.getCurrency().getCharCode() + " ", CardDataUtils.addAndFormatAmount(amount, properties.getCurrency().getExponent(), amountMinor));
                }
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, acvDisplayMessage));
                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationStarted);
                break;
            case StateAmountConfirmed:
                Timber.i("Set state: AmountConfirmed");
                checkList.amountConfirmed = true;
                notifyTransactionUpdate(TransactionUpdate.AmountConfirmationCompleted);
                // PAN key entry goes on to secure data capture. An estimate goes to gratuity.
                // Anything else continues by interface type.
                if (panKeyEntry) {
                    setState(State.StateGetSecureData);
                } else if (isEstimateRequired()) {
                    setState(State.StateStartGratuity);
                } else {
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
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
                        // For contactless, an outstanding signature comes first. Next an offline
                        // approval, deferred when required, then forced acceptance, and otherwise
                        // online authorisation.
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
                // The PIN block is built on the dfae22 data from pendingData for swiped cards and
                // on track2 for other interfaces.
                if (interfaceType == InterfaceType.ContactMag) {
                    actionQueue.add(requestBuilder.buildOnlinePinCommand(interfaceType, pendingData.get("dfae22"), amount, amountMinor, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent()));
                } else {
                    actionQueue.add(requestBuilder.buildOnlinePinCommand(interfaceType, TlvCodec.hexToIntList(track2), amount, amountMinor, properties.getCurrency().getNumericCode(), properties.getCurrency().getExponent()));
                }
                break;
            case StateTerminalRiskManagement:
                Timber.i("Set state: Terminal Risk Management");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                actionQueue.add(buildCommandOfType(MiuraCommand.MiuraCommandType.ContinueTransactionTRM));
                break;
            case StateOnlineAuthorisation:
                Timber.i("Set state: OnlineAuthorisation");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Processing\ntransaction.\n\nPlease wait..."));
                if (interfaceType == InterfaceType.ContactMag) {
                    // The fallback flag is only updated for magstripe before going online.
                    updateFallbackFlag();
                }

                // With signature capture supported and no signature yet, the signature is taken
                // before the online request is queued. StateSignatureCaptureComplete later queues
                // that request.
                if (checkList.signatureRequired && properties.isSignatureCaptureSupported() && signature == null) {
                    setState(State.StateSignatureCapture);
                } else {
                    actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineAuthorisation));
                }
                break;
            case StateOnlineAuthComplete:
                Timber.i("Set state: OnlineAuthComplete");
                checkList.onlineAuthCompleted = true;
                handleOnlineResult();

                errors.addAll(authResponse.getErrors());

                if (interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless()) {
                    CardSchemeID id = CardDataUtils.getCardScheme(iccTags, "0xdfae57");
                    // An account verification that came back with an empty online result is
                    // recorded as offline not allowed.
                    if (authResponse == null || (authResponse.getOnlineResult() == OnlineResult.Empty && transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION)) {
                        errors.add(TransactionErrorCode.AccountVerificationOfflineNotAllowed);
                    }

                    // The SCA requirement is worked out only once per transaction, while it is
                    // still unknown. Any other contactless outcome resets it to unknown.
                    if (interfaceType.isContactless() && (authResponse.scaRequired || authResponse.onlinePinRequested) && contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                        String contactlessConfiguration = properties.getTerminalConfiguration().getTagValue(CardDataUtils.getAidValue(iccTags), "9f66", Config.InterfaceType.ContactlessEMV);
                        contactlessScaRequired =
                                CardDataUtils.getContactlessScaRequired(getCardSchemeId(), iccTags, properties, authResponse, contactlessConfiguration);

                        if (contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                            if (getCardSchemeId() == CardSchemeIdEnum.VISA) {
                                // For Visa, a connection close is flagged before SCA handling goes
                                // on.
                                closeScheduled = true;
                            }
                            handleContactlessScaState();
                            // Once SCA is required, handleContactlessScaState takes over and the
                            // normal continue below is skipped.
                            break;
                        }
                    } else {
                        contactlessScaRequired = ContactlessSCARequired.ContactlessSCARequiredUnknown;
                    }

                    // Mastercard or Maestro contactless refunds that were declined offline check
                    // the response code instead of continuing on the device.
                    if (interfaceType == InterfaceType.ContactlessEMV && processType == ProcessType.OfflineDecline
                            && (id == CardSchemeID.MasterCard || id == CardSchemeID.Maestro) && transactionType == TransactionTypeEnum.REFUND) {
                        checkAuthorisationResponseCode();
                    } else {
                        // An offline-approved account verification is settled here, without
                        // sending ContinueTransaction to the device. An online approval overrides
                        // the offline flag, and signature and merchant termination are still
                        // honoured.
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
                // Cleared before queuing so the confirmation is not sent twice.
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
                // Queued commands from the transaction are dropped, so only the result display
                // below is sent.
                actionQueue.clear();
                String balance = null;
                if (interfaceType.isContactless()) {
                    String balanceString = CardDataUtils.getOfflineSpendingAmount(iccTags);
                    if (balanceString != null) {
                        // The offline spending balance is formatted with the currency exponent and
                        // no minor part. It is only shown for contactless.
                        balance = CardDataUtils.addAndFormatAmount(balanceString, properties.getCurrency().getExponent(), 0L);
                    }
                }
                if (checkList.approved) {
                    String message = "";
                    // Counts the display lines used so far, so "Please Remove Card" always lands
                    // after at least three lines. For example, approved with a balance uses 2
                    // lines, one blank line is added, and the prompt takes the fourth. A partial
                    // approval with a balance uses 3 lines and adds none.
                    int line = 0;
                    if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        // Partial approval - display amount
                        String approvedAmount = properties.getCurrency().getSymbol() + CardDataUtils.addAndFormatAmount(authResponse.getApprovedAmount(), properties.getCurrency().getExponent(), 0L);
                        message = partialApprovalMessage +
                                "\n" +
                                approvedAmount;
                        line = 2;
                    } else {
                        message = transactionApprovedMessage;
                        line = 1;
                    }
                    if (balance != null) {
                        // The approved balance line carries the currency character code, while the
                        // declined line below shows the bare amount.
                        message += "\nBalance: " + properties.getCurrency().getCharCode() + balance;
                        line++;
                    }
                    if (checkList.cardInserted) {
                        int lines2Next = 3;
                        while (line < lines2Next) {
                            message += "\n";
                            line++;
                        }
                        message += "\n" + MSG_REMOVE_CARD;
                    }
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, message));

                } else if (checkList.terminated) {
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Transaction\nTerminated"));
                } else {
                    String message = "Transaction Declined";
                    if (balance != null) {
                        message += "\nBalance: " + balance;
                    }
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, message));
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
                // Partial approval only counts when the online result says so. Any other approval
                // is a full approval.
                if (checkList.approved) {
                    if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                        transactionResult = TransactionResultEnum.PartialApproval;
                    } else {
                        transactionResult = TransactionResultEnum.Approved;
                    }
                } else {
                    transactionResult = TransactionResultEnum.Declined;
                }

                TransactionDetails transactionDetails = buildTransactionDetails();
                try {
                    // Save failures are ignored, so a storage error never stops the response being
                    // registered.
                    properties.saveTransactionDetails(transactionDetails);
                } catch (ChipDnaMobileException e) {
                }
                try {
                    // Raw transaction data is only stored for EMV and contactless.
                    if (interfaceType == InterfaceType.ContactEMV || interfaceType.isContactless())
                        properties.saveTransactionData(transactionDetails.getTransactionData());
                } catch (ChipDnaMobileException e) {
                }

                // Moves to Idle before the response is built and registered. The Idle case uses
                // StateComplete as the previous state to schedule the 30-second idle message.
                setState(State.StateIdle);

                // Build a Receipt
                ReceiptBuilder builder = ReceiptBuilder.create(transactionDetails);

                String receiptTrack2 = null;
                // A masked PAN from a non-empty online response is used first, then track2 masked
                // locally. With neither, the receipt track2 stays null.
                if (authResponse != null && authResponse.getOnlineResult() != OnlineResult.Empty) {
                    receiptTrack2 = authResponse.getMaskedPan();
                } else if (track2 != null) {
                    receiptTrack2 = ChipDnaMobileUtils.maskTrack2(track2);
                }


                // Create a Transaction Response Object

                TransactionResponse response = new TransactionResponse(
                        transactionResult,
                        transactionState,
                        getAuthCode(),
                        transactionType,
                        getTransactionReference(),
                        getCardBin(),
                        getAuthCardReference(),
                        CardDataUtils.addToAmount(amount, amountMinor),
                        getTransactionReference2(),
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
                response.setAccountType(accountType);
                // Cardholder names from the response are used as receipt lines when present.
                // Otherwise cardHashKey and cardReference are passed in their place.
                if (authResponse != null && authResponse.getCardholder() != null) {
                    response.setReceiptLines(authResponse.getCardholder().getFirstName(), authResponse.getCardholder().getLastName());
                } else {
                    response.setReceiptLines(cardHashKey, cardReference);
                }

                registerTransaction(response, transactionDetails, errors);
                break;
            case StateTerminate:
                Timber.i("Set state: Terminate");
                actionQueue.clear();
                // With no tags from this card but tags kept from an earlier one, the transaction
                // is finished directly, and no termination message or result is produced here.
                if ((iccTags == null || iccTags.size() == 0) && previousIccTags != null && previousIccTags.size() > 0) {
                    finishTransaction();
                    break;
                } else if (panKeyEntry) {
                    actionQueue.add(buildClearStoredSecureDataCommand());
                }

                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Transaction\nTerminated"));

                // Details-only requests report termination through the card details callback,
                // after moving to Idle.
                if (checkList.getCardDetailsOnly) {
                    Set<AbstractChipDnaMobileErrorCode> clone = errors;
                    setState(State.StateIdle);
                    notifyCardDetails(null, null, null, false, clone);
                } else if ((iccTags != null && iccTags.size() > 0)
                        || (pendingData != null && pendingData.size() > 0 && !handleIssuerTag(pendingData))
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
                if (properties.isEmvEnabled()) {
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                } else {
                    errors.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
                    setState(State.StateTerminate);
                }
                break;
            case StateICCOrSwipeRequestedByContactless:
                Timber.i("Set state: StateICCOrSwipeRequestedByContactless");
                notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
                // Once SCA is known, only chip insertion can satisfy it. Magstripe is not offered,
                // and card tags are applied before the prompt.
                if (contactlessScaRequired != ContactlessSCARequired.ContactlessSCARequiredUnknown) {
                    if (properties.isEmvEnabled()) {
                        applyCardTags();
                        actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                    } else {
                        errors.add(TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible);
                        setState(State.StateTerminate);
                    }
                } else {
                    // The prompt offers only the interfaces that are enabled. With neither enabled
                    // the transaction ends with an error.
                    if (properties.isEmvEnabled() && properties.isMagstripeEnabled()) {
                        actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert or\nSwipe Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                    } else if (properties.isEmvEnabled()) {
                        actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Please Insert Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                    } else if (properties.isMagstripeEnabled()) {
                        actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, MSG_SWIPE_CARD));
                    } else {
                        errors.add(TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible);
                        setState(State.StateTerminate);
                    }
                }
                break;
            case StateEmvMsrFallback:
                Timber.i("Set state: EmvMsrFallback");
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, "Please Remove and\nSwipe Card\n\n" + MSG_PRESS_X_TO_CANCEL));
                // Marks the swipe that follows as a fallback from a failed chip read.
                checkList.msrFallback = true;
                break;
            case StateSignatureVerification:
                Timber.i("Set state: StateSignatureVerification");
                // A signature not yet captured before online auth is taken first. Otherwise the
                // merchant is asked to verify the signature shown.
                if (!checkList.onlineAuthCompleted && properties.isSignatureCaptureSupported() && signature == null) {
                    setState(State.StateSignatureCapture);
                } else {
                    actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, MSG_SIGNATURE_REQUIRED));
                    actionQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSignatureVerificationCallback));
                }
                break;
            case StateSignatureVerificationComplete:
                Timber.i("Set state: StateSignatureVerificationComplete");
                checkList.signatureVerified = true;
                // Once a signature is verified, the pending transaction details stored for
                // recovery are dropped.
                properties.setPendingTransactionDetails((TransactionDetails) null);
                if (checkList.deferredAuthorisationRequired && !checkList.merchantTerminated) {
                    setState(State.StateDeferredAuthorization);
                } else if (checkList.forcedAcceptanceRequired && !checkList.merchantTerminated) {
                    setState(State.StateForcedAcceptance);
                } else {
                    OnlineResult authResult = OnlineResult.Empty;
                    if (authResponse != null) {
                        authResult = authResponse.getOnlineResult();
                    }
                    // An approved result chooses which notification ends it. A declined one
                    // completes or voids, with merchant termination recorded as an error on the
                    // complete paths.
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
                actionQueue.add(buildCommandWithText(MiuraCommand.MiuraCommandType.DisplayText, GRATUITY_PROMPT));
                checkList.gratuityStarted = true;
                break;
            case StateRequestGratuity:
                actionQueue.add(requestBuilder.buildGratuityCommand(properties.getCurrency().getExponent()));
                break;
            case StateGratuityComplete:
                notifyTransactionUpdate(TransactionUpdate.GratuityCompleted);
                // A maximum of -1 means no limit. Otherwise the major and minor parts are added
                // before comparing, for example amount "100" plus amountMinor 50 gives 150 against
                // the maximum. Long.parseLong throws on a non-numeric amount.
                if (properties.getMaximumAmount() == -1 || Long.parseLong(amount) + amountMinor <= properties.getMaximumAmount()) {
                    // After the gratuity, the transaction restarts from StateStart with the new
                    // amount.
                    setState(State.StateStart);
                } else {
                    errors.add(TransactionErrorCode.AmountTooLarge);
                    setState(State.StateTerminate);
                }
                break;
            case StateUsbDiconnect:
                Timber.i("StateUsbDisconnect");
                actionQueue.add(requestBuilder.buildUsbDisconnectCommand());
                break;
            case StateUsbDiconnectComplete:
                Timber.i("StateUsbDiconnectComplete");
                closeConnection();
                if (processing) {
                    completePinPadInfo(true, (PaymentDeviceErrorCode) null);
                }
                break;
            case StateGetSecureData:
                notifyTransactionUpdate(TransactionUpdate.PANKeyEntryStarted);
                // Flag value 4 starts secure PAN entry. StateGetSecureDataContinue then works
                // through the remaining flag bits.
                actionQueue.add(buildGetSecureDataCommand(4));
                break;
            case StateGetSecureDataContinue:
                // Bits are served in the order 4, 2, 1, and each bit is cleared before its request
                // is queued, so every bit is asked for at most once. Bits 2 and 1 are also gated
                // by their properties. When none remain, the stored data is fetched.
                if ((pendingMessages.secureDataFlags & 4) == 4) {
                    pendingMessages.secureDataFlags &= ~(0x04);
                    actionQueue.add(buildGetSecureDataCommand(0));
                } else if (properties.isSecureDataType2Enabled() && (pendingMessages.secureDataFlags & 2) == 2) {
                    pendingMessages.secureDataFlags &= ~(0x02);
                    actionQueue.add(buildGetSecureDataCommand(2));
                } else if (properties.isSecureDataType1Enabled() && (pendingMessages.secureDataFlags & 1) == 1) {
                    pendingMessages.secureDataFlags &= ~(0x01);
                    actionQueue.add(buildGetSecureDataCommand(1));
                } else {
                    setState(State.StateGetSecureDataComplete);
                }
                break;
            case StateGetSecureDataComplete:
                notifyTransactionUpdate(TransactionUpdate.PANKeyEntryCompleted);
                actionQueue.add(buildGetStoredSecureDataCommand());
                break;
            case StateIdle:
                Timber.i("Set state: Idle");

                if (alarmManager == null) {
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }

                // && binds tighter than ||, so the ContactEMV test only applies to the
                // details-complete case. After a complete or terminate, the result stays on screen
                // for 30000 ms (30 s) before the idle message.
                if (previousState == State.StateComplete || previousState == State.StateTerminate
                    || previousState == State.StateGetCardDetailsComplete && interfaceType == InterfaceType.ContactEMV) {
                    cancelIdleMessage();
                    scheduleIdleMessage(30000);
                } else {
                    if (properties.getIdleDisplayText() != null) {
                        String text;
                        text = properties.getIdleDisplayText();
                        // The idle text is shown at once only when Idle was not reached from a
                        // result screen.
                        actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.DisplayText, wrapText(text), true));
                    }
                }

                if (connectionType != ConnectionType.Usb && properties.isIdleDisconnectEnabled()) {
                    cancelCloseAction();
                    // The timeout is held in seconds and converted to milliseconds. Any earlier
                    // close is cancelled first so only one is pending.
                    scheduleCloseAction(properties.getIdleDisconnectTimeout() * 1000);
                    if (checkList.getCardDetailsOnly) {
                        // Details-only state is reset here, but only when the idle disconnect is
                        // scheduled.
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
                // With no signature captured, the transaction is aborted on the device.
                if (signature == null) {
                    actionQueue.add(requestBuilder.buildAbortCommand());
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

    private class QueuedMessage {
        private ArrayList<Integer> data;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> data, MessageType type) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * Single-message hand-off between threads. ready == true means the slot is empty. put blocks
     * until the slot is free. take returns the stored message, or null when woken with the slot
     * still empty.
     */
    private class MessageSlot {
        private QueuedMessage message;
        private boolean ready = true;

        synchronized QueuedMessage take() {

            // take also wakes when the connection drops, or when an action is queued while
            // commands are enabled. Either way the slot is still empty and null is returned, so
            // callers must handle null. An interrupt only re-runs the loop test.
            while (ready && isConnected()
                    && (actionQueue.size() == 0 || !commandsEnabled)) {
                try {
                    wait();
                } catch (InterruptedException e) {

                }
            }
            // A message was stored by put(); hand it over and free the slot
            if (!ready) {
                ready = true;
                // Wakes a put blocked on the full slot.
                notifyAll();
                return message;
            }
            return null;
        }

        synchronized void put(QueuedMessage message) {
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
         * Wakes waiters so they re-check the connection and the queue. It does not change the
         * slot.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    private class ApplicationIds {
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
    }

    /**
     * Bit values for combining flag options. FLAG_NONE is 0, meaning no bit is set.
     */
    private class Flags {
        private static final int FLAG_NONE = 0; // 000
        private static final int FLAG_ONE = 1; // 001
        private static final int FLAG_TWO = 2; // 010
        private static final int FLAG_FOUR = 4; // 100
        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {
        }
    }

    /**
     * A start and end pair that is fixed once the object is built.
     */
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
     * Placement of the currency symbol against the amount in the confirmation prompt. Currencies
     * without an entry use their character code on the left.
     */
    enum CurrencySymbolPosition {
        LEFT,
        RIGHT
    }
}
