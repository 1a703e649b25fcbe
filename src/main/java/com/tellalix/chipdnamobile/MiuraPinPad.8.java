package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {
    private Flags pinFlags = new Flags();

    private class Flags {
        private static final int FLAG_NONE = 0;
        private static final int FLAG_FALLBACK = 1;
        private static final int FLAG_CONNECTION_LOST = 2;
        private static final int FLAG_CLOSING = 4;

        int flags;

        Flags(int flags) {
            this.flags = flags;
        }

        Flags() {
            this(0);
        }
    }

    private class MessageSlot {
        private QueuedMessage message;
        private boolean ready = true;

        synchronized QueuedMessage take() {
            // Blocks while the slot is empty, the link is up and there is nothing queued to run
            // while commands are paused. It returns null on disconnect or after cancelWait with
            // nothing posted, so callers must treat null as no message.
            while (ready && isConnected() && (actionQueue.size() == 0 || commandsPaused == false)) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
            // ready is false only when put has posted a message. Setting it back to true and
            // notifying wakes any producer blocked in put.
            if (!ready) {
                ready = true;
                notifyAll();
                return message;
            }
            return null;
        }

        synchronized void put(QueuedMessage msg) {
            // One slot holds a single message: a second put blocks until take has consumed the
            // first, so producers are held back rather than overwriting.
            while (false == ready) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                }
            }
            ready = false;
            message = msg;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        /**
         * Wakes every waiter so take can re-check the connection and queue state. It posts
         * nothing, so a waiting take may return null.
         */
        synchronized void cancelWait() {
            Timber.d("Message:stopWait");
            notifyAll();
        }

    }

    private class AppIds {
        static final String OS_APP_ID = "M000-OS";
        static final String TEST_OS_APP_ID = "M000-TESTOS";
        static final String MPI_APP_ID = "M000-MPI";
    }

    private static final String PROMPT_INSERT_OR_SWIPE = "Please Insert or\nSwipe Card\n\nPress X to cancel";
    private static final String MSG_INSERT_CARD = "Please Insert Card\n\nPress X to cancel";
    private static final String MSG_SWIPE_CARD = "Please Swipe Card\n\n\nPress X to cancel";
    private static final String MSG_REMOVE_CARD = "Please Remove Card";
    private static final String MSG_REMOVE_CARD_CANCEL = "Please Remove Card\n\n\nPress X to cancel";
    private static final String updatingMessage = "Updating...\n";
    private static final String updateCompleteMessage = "Update Complete\n";
    private static final String MSG_CHECKING_SECURITY = "Checking Security\nConfiguration\n";
    private static final String[] PROMPTS_NONE;
    private static final String[] PROMPT_PRESS_ANOTHER_FORMAT;
    private Hashtable<String, ArrayList<Integer>> pendingData;
    private boolean closeScheduled;
    private int errorCount;
    private ConfigurationManager configurationManager;
    private ConfigDataHolder keyBundle;
    private AbstractChipDnaMobileErrorCode importErrorCode;
    /**
     * The limits are fixed when the object is built, from a null argument, and wrapText always
     * uses this pair.
     */
    private DisplayLimits displayLimits = getLengthRange((String) null);
    private boolean cancelRequested = false;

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
     * Queues a SelectFile command and then pairs of streamBinary header and raw bytes, in 1 MiB
     * (1048576-byte) slices. For example, 2.5 MiB of data gives slices at offsets 0, 1048576 and
     * 2097152, the last one 524288 bytes. Empty data queues only the SelectFile.
     */
    private void streamFile(String fileName, byte[] dataArray) {
        Timber.i("StreamBinary");
        actionQueue.add(buildCommand(MiuraCommand.MiuraCommandType.SelectFile, fileName));

        int dataLength = dataArray.length;
        int offset = 0;
        while (offset < dataLength) {
            int newLength = 1048576;
            // newOffset may pass dataLength on the last slice. The loop still ends because offset
            // then becomes at least dataLength.
            int newOffset = offset + 1048576;
            if (newOffset > dataLength) {
                newLength = dataLength - offset;
            }
            byte[] newArray = new byte[newLength];
            for (int i = 0; i < newLength; i++) {
                newArray[i] = dataArray[i + offset];
            }

            actionQueue.add(MiuraCommandBuilder.streamBinary(offset, newArray.length));
            // The payload has to follow its own header straight away, because the header announces
            // the offset and length of these bytes.
            actionQueue.add(newArray);
            offset = newOffset;
        }
    }

    /**
     * Queues readBinary requests of at most 252 bytes each. For example, 600 bytes give 0/252,
     * 252/252 and 504/96. A length of zero or less queues nothing.
     */
    private void queueChunkRequests(int dataLength) {
        int offset = 0;
        int sliceSize = 252;

        while (offset < dataLength) {
            int newLength = sliceSize;
            int newOffset = offset + newLength;
            if (newOffset > dataLength) {
                newLength = dataLength - offset;
            }

            actionQueue.add(MiuraCommandBuilder.readBinary(offset, newLength));
            offset = newOffset;
        }
    }

    private volatile Vector<Object> actionQueue;         // list of data blocks to be sent to pin pad

    private TransactionDetails buildTransactionDetails() {
        TransactionDetails details = new TransactionDetails(amount, amountMinor, properties.getCurrency(), getAuthCode(), getTransactionReference(),
                getCardBin(), getAuthCardReference(), getCardSchemeIdName(), CardDataUtils.getResponseCode(authResponse, responseData), transactionResult, transactionState, null,
                transactionType, getTransactionReference2());

        if (authResponse != null) {
            details.setCardholderName(authResponse.getCardholderName());
            details.setVerified(authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired);
        }
        details.setCardType(getAcquirerReference());
        details.setReferenceNumber(getCustomerVaultId());
        details.setCardType(checkList.cardType);
        if (getCardHash() != null)
            details.setCardHashes(Arrays.asList(getCardHash()));
        if (getCardToken() != null)
            details.setCustomerReference(getCardToken());
        details.setTipping(ChipDnaMobileLocalProperties.INSTANCE.getTippingMode());
        details.setInterfaceType(interfaceType);
        details.setAmountType(amountType);
        details.setCurrency(checkList.currency);


        // Marks the details cancelled when transactionApproved is true. The condition is kept
        // exactly as written.
        if (transactionApproved)
            details.markCancelled();

        if (purchaseLevel2Data != null)
            details.setPurchaseLevel2Data(purchaseLevel2Data);

        String operatorId = null;

        if (interfaceType == InterfaceType.ContactEMV) {
            details.setProcessType(ProcessTypeEnum.ICC);
            String formatTag = null, labelTag = null;
            // Each tag is either consumed into a details field and skipped with continue, or falls
            // through and is copied unchanged into the ICC tag list at the bottom of the loop.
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
                    // Only the last four PAN digits are stored under 0x5a. A PAN shorter than four
                    // characters would make substring throw.
                    int length = pan.length();
                    details.addIccTag(new ICCTag("0x5a", tag.getType(), pan.substring(length - 4, length)));
                    continue;
                }

                else if (tag.getID().equalsIgnoreCase("0x5f34")) // panSequenceNumber
                    details.setGatewayReference(tag.getValue());
                else if (tag.getID().equalsIgnoreCase("0x9f34")) { // CVMResults
                    byte[] tempResult = TlvCodec.hexToBytes(tag.getValue());
                    if (tempResult.length == 3) {
                        // The low six bits of the first byte hold the CVM code, which drops the
                        // two flag bits. The third byte is the result byte that is compared
                        // against 1 and 2.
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
                    // This value is a single CVM byte, unlike the three-byte 0x9f34. Any other
                    // length is ignored.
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
                    details.setSecondaryAuthCode(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0e")) {
                    details.setSecondaryAmount(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0f")) {
                    details.setExtraAmount(tag.getValue());
                    continue;
                }

                details.addIccTag(tag);
            }

            // The preferred name (0x9f12) is used only when the issuer code index 0x9f11 is "01".
            // Otherwise the application label 0x50 is used. Both are hex-encoded and decoded with
            // the platform default charset.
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
            details.setProcessType(ProcessTypeEnum.CONTACTLESS);

            // authResponse is read here without a null check, unlike the other branches. It must
            // therefore be set whenever contactlessOnlinePin is true.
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
                    details.setSecondaryAuthCode(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0e")) {
                    details.setSecondaryAmount(tag.getValue());
                    continue;
                }
                else if (tag.getID().equalsIgnoreCase("0xff0f")) {
                    details.setExtraAmount(tag.getValue());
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
            details.setProcessType(ProcessTypeEnum.MAG);
            // The result of intsToString is discarded, so this block changes nothing in details.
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

        // Set after all tag handling, so it sees the full iccTags list whatever the interface
        // branch.
        details.setMerchantId(details.selectCardAid(iccTags));
        details.setResponseText(properties.getCardEaseTerminalId());
        return details;
    }

    private ArrayList<ICCTag> parseTlvTags(ArrayList<Integer> rawList, Hashtable<String, ArrayList<Integer>> pendingData) {
        // The length field starts at index 1, which skips the leading template tag byte. Tags are
        // then parsed from the first byte after the length, for exactly that many bytes.
        TlvCodec.TlvLengthResult r = TlvCodec.readLength(rawList, 1);
        int start = r.getEndIndex() + 1;
        int length = r.getIntValue();
        ArrayList<ICCTag> iccTags = TlvCodec.parseTagsInto(rawList, start, length, pendingData);
        return iccTags;
    }

    private int getAidScheme()
    {
        // Maps the debit mode to a numeric scheme: CommonAid is 1, GlobalAid is 2, and any other
        // mode is 0.
        switch (properties.getUsCommonDebitMode())
        {
            case CommonAid:
                return 1;

            case GlobalAid:
                return 2;
        }

        return 0;
    }

    private byte[] getCardDataBytes() {
        byte[] capabilities = null;
        String dynamicTerminalTag = CardDataUtils.getTerminalCapabilityValue(iccTags, properties);
        if (dynamicTerminalTag != null)
            capabilities = TlvCodec.hexToBytes(dynamicTerminalTag);

        return capabilities;
    }

    // Splits the text into centred lines that fit the display limits.
    private String wrapText(String source) {
        StringBuilder dest = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        String[] inserted = source.split(" ");
        int insertedLength = inserted.length;

        int currentLine = 0;
        for (int loop = 0; loop < insertedLength && currentLine < displayLimits.getEnd(); ++loop) {
            StringBuilder rest = new StringBuilder(inserted[loop]);
            while (rest.length() > 0 && currentLine < displayLimits.getEnd()) {
                if (temp.length() > 0) {
                    // The +1 counts the separating space, so a joined line never exceeds getStart
                    // characters.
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

    private HashMap<String, Boolean> buildKeyUpdateMap() {
        // Returns null unless there is at least one string entry and no fewer binaries than
        // strings. The caller then skips the key report.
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
            // The last matching .tr31 names win. The break can only run for a key that matched
            // neither prefix, after both names are already known.
            if (key.endsWith(".tr31")) {
                if (key.startsWith("dukpt-sred"))
                    dataKeyToUpdate = key;
                else if (key.startsWith("dukpt-pin"))
                    pinKeyToUpdate = key;
                else if (dataKeyToUpdate != null && pinKeyToUpdate != null)
                    break;
            }
        }

        if (dataKeyToUpdate != null)
            keyUpdateMap.put(dataKeyToUpdate, importErrorCode == null ? true : false);
        if (pinKeyToUpdate != null)
            keyUpdateMap.put(pinKeyToUpdate, importErrorCode == null ? true : false);

        return keyUpdateMap;
    }

    private String getTransactionReference2() {
        if (authResponse != null)
            return authResponse.getReferenceData();
        return null;
    }

    @Override
    protected boolean hasContactCvm() {
        String expiry = null;
        String effective = null;
        for (ICCTag tag : iccTags) {
            if (tag.getID().equalsIgnoreCase("0x5f24"))
                expiry = tag.getValue();
            else if (tag.getID().equalsIgnoreCase("0x5f25"))
                effective = tag.getValue();

            // Stops scanning once both dates are found. The effective date is optional, but a
            // missing expiry is an error.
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

        // A card that gives no dates and no PIN status passes without any check.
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
            // The PIN status tag carries an expiry that is checked on its own, with no effective
            // date. If no date can be extracted, the check fails as a missing expiry.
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

    private boolean hasIssuerTag(Hashtable<String, ArrayList<Integer>> tagHash) {
        return (tagHash != null) && (tagHash.size() > 0) && (tagHash.containsKey("5f22"));
    }


    /**
     * Compares "major-minor" versions. Non-digits are stripped from the device minor only, and
     * equal versions count as newer. Any other shape, or a parse failure, returns false.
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
                // The second byte's low bit selects EMV over mag stripe. A value shorter than two
                // bytes would throw here.
                if ((tagValue[1] & 0x01) == 1) return InterfaceType.ContactlessEMV;

                return InterfaceType.ContactlessMag;
            }
        }

        return InterfaceType.Unknown;
    }

    /**
     * Overwrites every 0x9f33 with the dynamic value and keeps the earlier value once under
     * DynamicTerminalCapabilities. If no 0x9f33 was present, one is added. Returns false, leaving
     * the tags untouched, when there is no dynamic value.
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

            // The previous value is saved only on the first rewrite, so repeat calls do not add
            // duplicates.
            if (!addedNew && replacedExisting)
                iccTags.add(new ICCTag("DynamicTerminalCapabilities", previousValue));

            if (!replacedExisting)
                iccTags.add(new ICCTag("0x9f33", dynamicTerminalTag));

            return true;
        }

        return false;
    }

    private void handleRkiKeyStatus() {
        if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
            HashMap<String, Boolean> keyUpdateMap = buildKeyUpdateMap();
            if (keyUpdateMap != null) {
                try {
                    // A failed report is ignored and does not stop configuration from completing.
                    commandQueue.reportKeyUpdates(properties, keyUpdateMap, keyBundle);
                }
                catch (TmsUpdateException te) {
                }
            }
        }

        // The closing path succeeds only with no import error. It resets the RKI flag to "N" so
        // that a later start does not import again.
        if ((pinFlags.flags & Flags.FLAG_CLOSING) == Flags.FLAG_CLOSING && importErrorCode == null) {
            if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.available) {
                try {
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
            completeConfiguration(true, (AbstractChipDnaMobileErrorCode) null);
        }
        else if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unavailable ||
                 importErrorCode != null ||
                 cancelRequested) {
            cancelRequested = false;
            if (importErrorCode == null) {
                importErrorCode = ConfigurationErrorCode.SREDKeyRequired;
                if (properties.isPciP2PESupported()) {
                    P2PEEventsManager.getInstance().reportEncryptionFailure("SREDKeyRequired");
                }
            }

            setState(State.StateCloseConnection);

            completeConfiguration(false, importErrorCode);
        }
        else {
            if (properties.getRkiKeyAvailable() == ChipDnaMobileProperties.RKIKeyAvailableStatus.unknown) {
                // Sets cancelRequested so that, if the key status is still not settled on the next
                // pass, the flow ends with an error instead of repeating P2PE initialisation.
                cancelRequested = true;
                setState(State.StateP2PEInitialise);
            }
        }
    }

    private void processTransactionSignature() {
        // The details are built and cached before the prompt, so the receipt and any later reader
        // see the same snapshot.
        TransactionDetails cachedTransactionDetails = buildTransactionDetails();
        properties.setCachedTransactionDetails(cachedTransactionDetails);

        // The wait happens under stateLock, so other state changes queue behind the signature
        // check until it returns.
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
}
