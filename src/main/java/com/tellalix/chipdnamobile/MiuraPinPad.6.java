package com.tellalix.chipdnamobile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {
    private static final int MAX_COMMAND_LENGTH = 248;

    private static final String MSG_INITIALISING_SECURITY = "Initialising Security\nConfiguration\n";
    private static final String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";

    private static final String updatingMessage = "Updating...\n";
    private static final String updateCompleteMessage = "Update Complete\n";

    private static final String MD5 = "md5";

    private ConfigurationManager configurationManager;

    private volatile State state;

    private ArrayList<ConfigFile2> commandList;

    private HashMap<String, IMiuraFile> configFiles;

    private HashMap<String, IMiuraFile> configUpdateFiles;

    private int configFileIndex;

    private HashMap<String, String> fileVersions;

    private int fileIndex;

    private String[] fileNames = new String[] { "suggested-iksn.txt",
            "prod-sign.crt", "terminal.crt", "temp-keyload.crt" };

    private HashMap<String, ArrayList<Integer>> fileData;

    private AbstractChipDnaMobileErrorCode importErrorCode;

    private Flags pinFlags = new Flags();

    private volatile Vector<Object> actionQueue;

    private class ApplicationIds {

        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
    }

    private class Flags {

        private static final int FLAG_NONE = 0;

        private static final int FLAG_ONE = 1;

        private static final int FLAG_TWO = 2;

        private static final int FLAG_FOUR = 4;

        Flags(int flagValue) {
            this.flags = flagValue;
        }

        Flags() {
        }

        int flags;
    }

    private class MessageSlot {

        private QueuedMessage message;
        private boolean ready = true;

        synchronized void put3(QueuedMessage message) {
            while (ready == false) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
            ready = false;
            this.message = message;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        synchronized QueuedMessage take() {
            while (ready == true && isConnected()
                    && (actionQueue.size() == 0 || !commandsEnabled)) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
            if (!ready) {
                ready = true;
                notifyAll();
                return message;
            } else {
                return null;
            }
        }

        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    private class QueuedMessage {

        private MessageType type;
        private ArrayList<Integer> data;

        QueuedMessage(ArrayList<Integer> data, MessageType type) {
            this.data = data;
            this.type = type;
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

    /**
     * Called for update file preparation during configuration/software update.
     * Compares the file versions reported by the device with the TMS file list.
     */
    private void prepareUpdateFiles(ArrayList<Integer> cmdArray,
                                   ChipDnaMobileProperties.FileCategory category) {
        // For any category other than Configuration or Software this stays null.
        // equalsIgnoreCase(null) is false, so no file entries are matched, only the serial number.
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
                lengthResult.getLengthOffset() + 1,
                lengthResult.getLength());

        Hashtable<String, ArrayList<Integer>> tagMap;

        HashMap<String, String> peFileVersions = new HashMap<String, String>();
        String serialNumber = null;
        for (TlvCodec.TlvEntry entry : tlvEntries) {
            if (entry.getTag().equalsIgnoreCase(tmArea)) {
                tagMap = TlvCodec.parseTagMap(entry.getValue(), 0,
                        entry.getValue().size());

                // Each matched entry must carry df0d, and df7f when the name is non-empty. A
                // missing tag gives null here and the size() call throws.
                ArrayList<Integer> name = tagMap.get("df0d");

                byte[] stringBytes = new byte[name.size()];
                for (int y = 0; y < name.size(); y++)
                    stringBytes[y] = name.get(y).byteValue();

                // The bytes are decoded with the platform default charset.
                String fileName = new String(stringBytes);

                // Entries with an empty name are skipped, so they never reach peFileVersions.
                if (fileName.length() > 0) {
                    name = tagMap.get("df7f");

                    stringBytes = new byte[name.size()];
                    for (int y = 0; y < name.size(); y++)
                        stringBytes[y] = name.get(y).byteValue();

                    String fileVersion = new String(stringBytes);
                    peFileVersions.put(fileName, fileVersion);

                    if (state == State.StateSoftwareValidationStart && category == ChipDnaMobileProperties.FileCategory.Software) {
                        fileVersions.put(fileName, fileVersion);
                    } else if (state == State.StateConfigValidationStart && category == ChipDnaMobileProperties.FileCategory.Configuration) {
                        ConfigFile2 configFile = new ConfigFile2(fileName, fileVersion);
                        commandList.add(configFile);
                    }
                }
            } else if (entry.getTag().equalsIgnoreCase("9F1E")) {
                String sn = new String(entry.getValueBytes());
                serialNumber = sn;
            }
        }

        // The validation states stop after collecting versions. Device info and update selection
        // run only in the other states.
        if (state != State.StateSoftwareValidationStart && state != State.StateConfigValidationStart) {
            DeviceInfo.setManufacturer("Miura");
            DeviceInfo.setApplicationName("MPI");

            if (category == ChipDnaMobileProperties.FileCategory.Software) {
                DeviceInfo.setApplicationVersion(peFileVersions.get(ApplicationIds.MPI_APP_ID));
                DeviceInfo.setSerialNumber(serialNumber);
            }


            // While a transaction is processing, only the application version is refreshed and no
            // update set is built.
            if (processing) {
                properties.setPinPadApplicationVersion(peFileVersions.get(ApplicationIds.MPI_APP_ID));
            } else {

                if (category == ChipDnaMobileProperties.FileCategory.Software) {

                    String osAppVersion = peFileVersions.get(ApplicationIds.OS_APP_ID);

                    // The OS application must be reported exactly when the properties require it.
                    // A mismatch either way ends with StateIncompatibleOS before any file is
                    // compared.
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
                HashMap<String, String> hostFiles = properties.getFiles(category);
                boolean updatesAvailable = false;

                for (String tmsFile : hostFiles.keySet()) {
                    String peVersion = peFileVersions.get(tmsFile);
                    String hostValue = hostFiles.get(tmsFile);
                    String hostVersion = null;

                    String constraint = null;
                    if (hostValue != null) {
                        // A host value of "1.2,3.0" gives hostVersion "1.2" and constraint "3.0".
                        // A value of "1.2" gives no constraint, and any fields after the second
                        // are ignored.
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
                    // A file whose constraint is not met by isFirmwareNewerThan is left out
                    // completely, even if it is missing from the device.
                    if (constraint != null) {
                        if (isFirmwareNewerThan(constraint) == false) {
                            constraintMet = false;
                        }
                    }

                    if (constraintMet) {
                        // A file is queued when the device lacks it or reports a different
                        // version, compared case-insensitively.
                        if (peVersion == null || (peVersion.equalsIgnoreCase(hostVersion) == false)) {
                            // A file with an empty or missing host version is still queued. It
                            // does not count as an available update, so on its own it is dropped
                            // by the clear below.
                            if (hostVersion != null && hostVersion.length() > 0) {
                                updatesAvailable = true;
                            }

                            // Configuration and Software entries are sent under their target name
                            // when one is set. Contactless entries below always keep the TMS name.
                            String targetFileName = properties.getTargetFileName(tmsFile, category);
                            if (targetFileName == null) {
                                targetFileName = tmsFile;
                            }

                            MiuraFileEntry miuraFileEntry = new MiuraFileEntry(targetFileName,
                                    hostVersion, properties.getFileContents(tmsFile, category, null));
                            filesToUpdate.put(tmsFile, miuraFileEntry);

                            if (tmsFile.endsWith(".sig")) {
                                signatureFiles.add(tmsFile);
                            }
                        }
                    }
                }

                HashMap<String, String> contactlessFiles = new HashMap<String, String>();
                if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
                    if (properties.isContactlessConfigurationEnabled()) {
                        contactlessFiles = properties
                                .getFiles(ChipDnaMobileProperties.FileCategory.ConfigurationContactless);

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
                                            properties.getFileContents(tmsFile, ChipDnaMobileProperties.FileCategory.ConfigurationContactless, null));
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
                    // If no queued file has a version, the whole set is dropped, including
                    // signatures and versionless files.
                    filesToUpdate.clear();
                }

                // This runs after the clear so that a signature is kept only when the file it
                // signs is still queued.
                filesToUpdate = removeOrphanSignatures(filesToUpdate, signatureFiles);

                // Add in any files to be generated
                if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
                    // Remove any generated files from the list before regeneration
                    for (String ignoreFile : configurationManager
                            .getGeneratedFileNames()) {
                        // Generated names are removed before regeneration so a host copy of a
                        // generated file is never sent alongside the generated one.
                        filesToUpdate.remove(ignoreFile);
                    }

                    HashMap<String, IMiuraFile> generatedFiles = configurationManager
                            .generateFiles(peFileVersions);
                    // Generated files are added after the clear, so they can be sent even when no
                    // host file needs updating.
                    filesToUpdate.putAll(generatedFiles);
                    Timber.i("Generated Files to update: %s", generatedFiles);
                }

                // An empty result leaves configUpdateFiles or configFiles unchanged rather than
                // clearing them.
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
        for (String sigFile : signatureFiles) {
            String orphanFile = sigFile.substring(0, sigFile.indexOf(".sig"));
            if (filesToUpdate.containsKey(sigFile) && !filesToUpdate.containsKey(orphanFile)) {
                filesToUpdate.remove(sigFile);
            }
        }

        return filesToUpdate;
    }

    /**
     * Reads the P2PE status tag. With the high bit set, the value is an error. Otherwise the whole
     * value is kept as pinFlags and the check completes. If the tag is absent, no state change
     * happens.
     */
    void handleP2PEStatus(ArrayList<Integer> cmdArray) {
        Hashtable<String, ArrayList<Integer>> tagMap;

        TlvCodec.TlvLengthResult lengthResult = TlvCodec.readLength(cmdArray, 1);

        tagMap = TlvCodec.parseTagMap(cmdArray, lengthResult.getLengthOffset() + 1, lengthResult.getLength());

        ArrayList<Integer> status = tagMap.get("dfae01");

        if (status != null) {
            // Only the first value of the tag is examined.
            Integer statusValue = status.get(0);
            if ((statusValue.intValue() & 0b10000000) == 0b10000000) {
                ConfigurationErrorCode statusError = ConfigurationErrorCode.P2PEStatus;
                // A value with the high bit set but no listed code keeps the generic P2PEStatus
                // error.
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

                if (properties.isP2PEEventReportingEnabled()) {
                    P2PEEventsManager.getInstance().reportEncryptionFailure(statusError.getErrorString());
                }
                setState(State.StateCloseConnection);
                completeConfiguration(false, statusError);
            } else {
                pinFlags = new Flags(statusValue.intValue());
                setState(State.StateP2PECheckComplete);
            }
        }
    }

    /**
     * The response needs at least two values. The second to last is compared with 159, and the
     * last then selects the error.
     */
    void handleP2PEInitialise(ArrayList<Integer> cmdArray) {
        int length = cmdArray.get(cmdArray.size() - 2).intValue();

        if (length == 159) {
            // Error
            int errorValue = cmdArray.get(cmdArray.size() - 1).intValue();

            ConfigurationErrorCode initialiseError = ConfigurationErrorCode.P2PEInitialise;
            // Codes not listed fall back to the generic P2PEInitialise error.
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

            if (properties.isP2PEEventReportingEnabled()) {
                P2PEEventsManager.getInstance().reportEncryptionFailure(initialiseError.getErrorString());
            }

            setState(State.StateCloseConnection);
            completeConfiguration(false, initialiseError);
            return;
        } else {
            setState(State.StateP2PEGetRKIFiles);
        }
    }

    /**
     * The response needs at least two values, read as in handleP2PEInitialise.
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

            // An import error does not stop the flow here. It is stored in importErrorCode, and
            // the state still moves on to the status check.
            importErrorCode = importError;

            if (properties.isP2PEEventReportingEnabled()) {
                P2PEEventsManager.getInstance().reportEncryptionFailure(importError.getErrorString());
            }
        }

        // This is reached after both success and failure.
        setState(State.StateP2PEStatusCheck);
    }

    /**
     * File responses arriving in any other state are ignored.
     */
    private void handleGetFileResponse(ArrayList<Integer> cmdArray) {
        // Only handled in the states that requested a file
        if (state == State.StateP2PEGetFile
                || state == State.StateConfigValidationValidationGetFile) {
            TlvCodec.TlvLengthResult result = TlvCodec.readLength(cmdArray, 1);

            Hashtable<String, ArrayList<Integer>> tags = TlvCodec.parseTagMap(
                    cmdArray,
                    result.getLengthOffset() + 1,
                    result.getLength());

            if (state == State.StateP2PEGetFile) {
                ArrayList<Integer> offset = tags.get("80");
                if (offset != null) {
                    // The offset bytes are read big-endian. For example, 0x01, 0x2C gives 300.
                    // More than four bytes overflow the int.
                    int offsetValue = 0;
                    for (int x = 0; x < offset.size(); x++) {
                        offsetValue <<= 8;
                        offsetValue += offset.get(x).intValue();
                    }


                    // The chunk requests are queued before the next-file action, so every chunk of
                    // this file is handled first.
                    queueChunkRequests(offsetValue);

                    actionQueue.add(new MiuraAction(
                            MiuraAction.MiuraActionType.ActionTypeGetNextP2PEFile));
                }
            } else if (state == State.StateConfigValidationValidationGetFile) {
                ArrayList<Integer> hash = tags.get("dfa304");
                if (hash != null) {
                    String hashValue = TlvCodec.toHexString(hash, hash.size());
                    // configFileIndex must point at the ConfigFile2 whose file was requested. If
                    // the hash tag is absent, the entry keeps no hash, but the next file is still
                    // requested.
                    commandList.get(configFileIndex).setHashInfo(hashValue, MD5);
                }

                actionQueue.add(new MiuraAction(
                        MiuraAction.MiuraActionType.ActionTypeGetNextConfigValidationFile));
            }
        }
    }


    /**
     * Appends one chunk to the buffer of the file named by fileIndex. The final two values of
     * every chunk are not stored. A chunk with fewer than two values makes subList throw.
     */
    private void storeFileData(ArrayList<Integer> data) {
        String rkiFileName = fileNames[fileIndex];

        ArrayList<Integer> fileData = this.fileData.get(rkiFileName);
        // The first chunk creates the buffer, and later chunks append in arrival order.
        if (fileData != null) {
            fileData.addAll(data.subList(0, data.size() - 2));
        } else {
            fileData = new ArrayList<Integer>(data.subList(0, data.size() - 2));
            this.fileData.put(rkiFileName, fileData);
        }
    }


    /**
     * Acts on a card result code taken from the first value. Tags are parsed only for 0xE2 to
     * 0xE5. Any other code skips parsing and, in an active state, falls to the default case.
     */
    private void handleCardResult(ArrayList<Integer> cmdArray) {
        Hashtable<String, ArrayList<Integer>> tagMap = null;

        int resultCode = cmdArray.get(0);

        // When offline approval is allowed, deferred authorisation takes over before any
        // code-specific handling.
        if (isOfflineApprovalAllowed()) {
            processDeferredAuth(cmdArray);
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
                actionQueue.add(actionFactory.createCancelAction());

                return;
            }

            // The EMV data is sent at most once per transaction, guarded by the checklist flag.
            if (!checkList.emvDataSent) {
                sendEmvData();
            }

            // Check if card is ATM Only
            if (cardSchemeID != CardSchemeID.MasterCard &&
                    cardSchemeID != CardSchemeID.Maestro &&
                    cardSchemeID != CardSchemeID.Amex) {
                if (hasValidCardTag(iccTags, (String) null)) {
                    errors.add(TransactionErrorCode.AtmCashOnlyCard);

                    checkList.proceed = false;
                    actionQueue.add(actionFactory.createCancelAction());

                    return;
                }
            }


            if (!isContactEmvSupported()) {
                errors.add(TransactionErrorCode.TerminalConfigurationError);

                checkList.proceed = false;
                actionQueue.add(actionFactory.createCancelAction());

                return;
            }
        }

        // This is cleared before the state test below, so a late 0xE3 or 0xE5 still clears the
        // pending online flag.
        if (resultCode == 0xE3 || resultCode == 0xE5) {
            checkList.onlinePending = false;
        }

        // A result arriving after the transaction has ended starts no new step. Only contactless
        // or undetermined-interface results trigger a cancel.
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
                actionQueue.add(actionFactory.createCancelAction());
            }
            return;
        }

        // Act on the card result code
        switch (resultCode) {
            case 0xE2: {
                if (checkList.cardDetailsOnly) {
                    setState(State.StateGetCardDetailsComplete);
                } else {
                    checkList.riskManagementRequested = true;
                    setState(State.StateTerminalRiskManagement);
                }
                break;
            }
            case 0xE3: {
                // The interface is resolved from the tags on the first result, and CardTapped is
                // reported only then.
                if (interfaceType == InterfaceType.Unknown) {
                    notifyTransactionUpdate(TransactionUpdate.CardTapped);
                    interfaceType = getInterfaceTypeFromTags(iccTags);
                }

                // When online is forced, processType is left as it was.
                if (!checkList.forceOnline) {
                    processType = ProcessType.OfflineApproval;
                }

                if (checkList.cardDetailsOnly) {
                    setState(State.StateGetCardDetailsComplete);
                } else {
                    processOnlineResponse(tagMap);
                }
                break;
            }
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

                // A contactless Mastercard or Maestro refund that declines offline goes on to
                // online authorisation unless an offline decline was already accepted.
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
}
