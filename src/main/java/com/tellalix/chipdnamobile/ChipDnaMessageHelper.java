/*
 * Static helpers that sit between raw pin pad messages and the SDK's transaction objects. They
 * check a frame's header, length and CRC-16 (validateFrame through crc16Prefix) and turn version
 * and tag tables into text. They pick and wrap display prompts, map status and error codes to SDK
 * enums, and assemble a TransactionDetails from an auth response plus the pin pad's ICC tags.
 * Every method is static and works only on its arguments, so no call order is required. The
 * version checks chain versionToString with the two first-comma-part indexing helpers to find
 * files whose expected version differs from what the pin pad reports.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import timber.log.Timber;

class ChipDnaMessageHelper {
    private static final boolean DEBUG = false;

    /**
     * Computes a 16-bit CRC bit by bit, most significant bit of each byte first, with polynomial
     * 0x1021, initial value 0 and no final XOR. Bits above 15 pile up in crc but never feed back,
     * because only bit 15 is tested and the result is masked at the end. Example: the single byte
     * 0x01 leaves crc at 0 for seven bits; on the last bit the input bit 1 differs from bit 15
     * (0), so crc becomes 0x1021. An empty array gives 0.
     */
    static int crc16(byte[] buffer) {
        int crc = 0;
        for (byte b : buffer) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= 0x1021;
            }
        }
        return crc & 0xffff;
    }

    /**
     * Same CRC as crc16, but over only the first index entries of a list of Integers, each cut to
     * its low 8 bits by the byte cast; validateFrame uses it to checksum a frame without its two
     * trailing CRC bytes. index must not exceed buffer.size(), or get throws
     * IndexOutOfBoundsException; index 0 gives 0.
     */
    static int crc16Prefix(ArrayList<Integer> buffer, int index) {
        int crc = 0;
        for (int j = 0; j < index; j++) {
            byte b = (byte) buffer.get(j).intValue();
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= 0x1021;
            }
        }
        return crc & 0xffff;
    }

    /**
     * Keeps the low 8 bits of each Integer and decodes the bytes with the platform default
     * charset, so values above 255 lose their high bits and non-ASCII bytes read according to that
     * charset.
     */
    static String bytesToString(ArrayList<Integer> bytes) {
        byte[] bytesArray = new byte[bytes.size()];
        int i = 0;
        for (Integer b : bytes) {
            bytesArray[i++] = b.byteValue();
        }
        return new String(bytesArray);
    }

    /**
     * Renders each tag as "[key: value]" with the value bytes run together as two-digit lowercase
     * hex, e.g. key "9f02" holding [0x00, 0x12] gives "[9f02: 0012]". Entries follow Hashtable key
     * order, not insertion order, and a value above 0xff prints with more than two digits.
     */
    static String describeTagMap(Hashtable<String, ArrayList<Integer>> tagMap) {
        StringBuffer buffer = new StringBuffer();
        for (String key : tagMap.keySet()) {
            buffer.append("[");
            buffer.append(key + ": ");
            Iterator<Integer> valueBytes = tagMap.get(key).iterator();
            while (valueBytes.hasNext()) {
                buffer.append(String.format("%02x", valueBytes.next()));
            }
            buffer.append("]");
        }
        return buffer.toString();
    }

    // wraps the message into at most 4 lines of at most 21 characters
    static String[] wrapLines(String msg) {
        ArrayList<String> wrapped = new ArrayList();
        StringBuilder currentLine = new StringBuilder();
        // Splitting on single spaces turns runs of spaces into empty words, which the inner loop
        // skips because their length is 0.
        String[] words = msg.split(" ");
        int lineCount = 0;
        StringBuilder word;
        for (String w : words) {
            word = new StringBuilder(w);
            // Each pass does one of three things: it places the whole word, places a 21-character
            // slice of it, or flushes the current line. The loop also stops once four lines are
            // flushed, dropping the rest of the word.
            while (word.length() > 0 && lineCount < 4) {
                if (currentLine.length() > 0) {
                    // The +1 counts the joining space, so a 15-character line can take a word of
                    // at most 5 characters.
                    if (currentLine.length() + 1 + word.length() <= 21) {
                        currentLine.append(" ");
                        currentLine.append(word);
                        word.delete(0, word.length());
                    } else {
                        // A word that does not fit ends the current line; the next pass starts a
                        // fresh line with that same word.
                        wrapped.add(currentLine.toString());
                        lineCount++;
                        currentLine = new StringBuilder();
                    }
                }
                else {
                    // Only an over-long word at the start of a line is cut, so a 30-character word
                    // yields a 21-character line and its 9-character remainder starts the next
                    // line.
                    if (word.length() > 21) {
                        currentLine.append(word.substring(0, 21));
                        word.delete(0, 21);
                    }
                    else {
                        currentLine.append(word);
                        word.delete(0, word.length());
                    }
                }

            }

            // Once four lines are flushed, the remaining words are discarded.
            if (lineCount == 4) {
                break;
            }
        }

        // Flushes the partly filled last line; when four lines are already out, currentLine is
        // empty at this point anyway.
        if (lineCount < 4 && currentLine.length() > 0) {
            wrapped.add(currentLine.toString());
        }

        // When the text fits on one or two lines an empty line is put first; three or four lines
        // get nothing added. Example: "PLEASE INSERT CARD" is 18 characters and stays on one line,
        // giving ["", "PLEASE INSERT CARD"]; an empty msg gives [""].
        if ((4 - wrapped.size()) >= 2) {
            wrapped.add(0, (""));
        }

        return (String[])wrapped.toArray(new String[wrapped.size()]);
    }

    /**
     * Checks whether buffer starts with one complete frame. It returns the frame's total length,
     * or -1 when the header is wrong, the frame is still incomplete or the CRC does not match.
     * Bytes 2 and 3 are not checked and bytes after the frame are never read, so the return value
     * marks where this frame ends in a longer buffer. The single -1 covers both too-short and
     * corrupt input.
     */
    static int validateFrame(ArrayList<Integer> buffer) {
        int bufferSize = buffer.size();
        // need minimum 8 bytes
        if (bufferSize < 8)
            return -1;

        // start of header byte
        if (buffer.get(0).intValue() != 0x01)
            return -1;

        // frame flag must be 0x00 or 0x80
        if (buffer.get(1).intValue() != 0x00 && buffer.get(1).intValue() != 0x80)
            return -1;

        // data length plus 6 header bytes and 2 CRC bytes
        int messageLen = (buffer.get(4).intValue() << 8) + buffer.get(5).intValue() + 8;
        // Example: bytes 4 and 5 of 0x00 0x03 give 3 + 8 = 11, so at least 11 bytes must be
        // present; the CRC then covers bytes 0 to 8 and is read from bytes 9 and 10.
        if (bufferSize < messageLen) {
            return -1;
        }

        // The CRC is stored high byte first. Both sides are cast to byte, so only the low 8 bits
        // of each stored value take part in the comparison.
        int crc1 = buffer.get(messageLen - 2).intValue();
        int crc2 = buffer.get(messageLen - 1).intValue();
        int crc = ChipDnaMessageHelper.crc16Prefix(buffer, messageLen - 2);

        if ((byte) crc1 != (byte) ((crc >> 8) & 0xff) || (byte) crc2 != (byte) (crc & 0xff)) {
            return -1;
        }

        return messageLen;
    }

    /**
     * Uses the card scheme from the auth response as the message. When there is no response, or it
     * carries no scheme, it falls back to the scheme name that CardDataUtils derives from the card
     * number. Reassigning cardNumber here does not change the caller's value.
     */
    static String getResponseMessage(AuthResponse authResponse, String cardNumber) {
        String responseMessage = getResponseText(authResponse);
        if (responseMessage == null) {
            cardNumber = CardDataUtils.getCardSchemeName(cardNumber);
            responseMessage = cardNumber;
        }
        return responseMessage;
    }

    /**
     * Builds the transaction result. Chip or contactless transactions copy and interpret the pin
     * pad's ICC tags, while everything else is marked as magnetic stripe. pinPadIccTags and
     * pinPadProperties are dereferenced without null checks.
     */
    static TransactionDetails buildTransactionDetails(AuthResponse authResponse, String operatorID, String merchantReference, long amountMinor, ChipDnaMobileAmountTypeEnum chipDnaMobileAmountType, Currency currencyCode, Date refundStartDate, TransactionResultEnum transactionResult, TransactionStateEnum transactionState, TransactionTypeEnum transactionType, boolean simulated, boolean isPinAccepted, ChipDnaMobileProperties pinPadProperties, ArrayList<ICCTag> pinPadIccTags, String cardNumber, String cardHolder, String cardExpiryDate, boolean isContactlessTransaction, boolean isContactlessSwipe, boolean isSignatureNeeded, CardHash cardHash, String swipeData, PinPad.InterfaceType interfaceType, String appNumber) {
        // A null authResponse is accepted here: getResponseMessage then falls back to the card
        // number's scheme name, and getResponseData yields null.
        TransactionDetails transactionDetails = new TransactionDetails(
                merchantReference,
                amountMinor,
                currencyCode,
                appNumber, operatorID,
                cardNumber,
                cardHolder,
                getResponseMessage(authResponse, cardNumber),
                CardDataUtils.formatResponseDate(authResponse, refundStartDate), transactionResult, transactionState, null, transactionType,
                getResponseData(authResponse)
        );

        transactionDetails.setAmountType(chipDnaMobileAmountType);

        // Verified is true only when the online result is VoiceReferralRequired; without an auth
        // response neither setVerified nor setAdditionalData is called.
        if (authResponse != null) {
            transactionDetails.setVerified(authResponse.getOnlineResult() == OnlineResult.VoiceReferralRequired);
            transactionDetails.setAdditionalData(authResponse.getReceiptData() != null ? authResponse.getReceiptData() : null);
        }
        if (cardHash != null) {
            // Arrays.asList wraps the single hash in a fixed-size one-element list.
            transactionDetails.setCardHashes(Arrays.asList(cardHash));
        }

        if (swipeData != null) {
            transactionDetails.setSwipeData(swipeData);
        }

        transactionDetails.setApplicationInfo(ChipDnaMobileProperties.getApplicationName());
        transactionDetails.setSignatureRequired(isSignatureNeeded);

        if (simulated) {
            transactionDetails.markSimulated();
        }

        // Filled by the tag loop and read afterwards to choose the operator ID.
        String codeTableIndex = null;
        // A transaction counts as chip or contactless when the PIN was accepted or it was
        // contactless. Contactless wins when both hold, so only a non-contactless transaction with
        // an accepted PIN gets ProcessTypeEnum.ICC.
        if (isPinAccepted || isContactlessTransaction) {
            if (isContactlessTransaction) {
                transactionDetails.setProcessType(ProcessTypeEnum.CONTACTLESS);

                if (isContactlessSwipe) {
                    transactionDetails.markContactlessSwipe();
                }
            } else {
                transactionDetails.setProcessType(ProcessTypeEnum.ICC);
            }

            String preferredName = null;
            String applicationLabel = null;

            // Tags are copied to the result in list order. Only the last branch skips a tag; every
            // other recognised tag, including those whose values are read into locals, still falls
            // through to addIccTag. When a tag ID repeats, the later value wins for the label,
            // preferred name and code table index.
            for (ICCTag tag : pinPadIccTags) {
                if (tag.getID().equalsIgnoreCase("0x50")) {
                    applicationLabel = tag.getValue();

                } else if (tag.getID().equalsIgnoreCase("0x9f12")) {
                    preferredName = tag.getValue();

                } else if (tag.getID().equalsIgnoreCase("0x9f11")) {
                    codeTableIndex = tag.getValue();

                } else if (tag.getID().equalsIgnoreCase("0xc6")) {
                    // The tag value is hex text whose decoded bytes, read in the platform default
                    // charset, form the card number string. That string is masked by
                    // CardDataUtils.maskDigits with 6 and stored as the card number.
                    String panValue = new String(TlvCodec.hexToBytes(tag.getValue()));
                    String maskedValue = CardDataUtils.maskDigits(panValue, 6);
                    // Set cardNumber to masked PAN
                    transactionDetails.setCardNumber(maskedValue);

                    // add MASKEDPAN (5A) from masked PAN
                    int len = maskedValue.length();
                    // The 0xc6 tag itself is not copied: tag is replaced by a 0x5a tag of the same
                    // type holding the last four characters of the masked value. A masked value
                    // shorter than four characters makes substring throw
                    // StringIndexOutOfBoundsException.
                    tag = new ICCTag("0x5a", tag.getType(), maskedValue.substring(len - 4, len));
                } else if (tag.getID().equalsIgnoreCase("0x5f34")) {
                    // The value becomes the gateway reference and the tag is still copied below.
                    transactionDetails.setGatewayReference(tag.getValue());
                } else if (tag.getID().equalsIgnoreCase("0x9f34")) {
                    // Any length other than 3 skips the CVM checks, and the tag is only copied.
                    byte[] cvmResultBytes = TlvCodec.hexToBytes(tag.getValue());
                    // check length of the cvmResultBytes; it needs to be 3
                    if (cvmResultBytes.length == 3) {
                        // Masking with 0x3F keeps the low six bits of the first byte, so 0x41 and
                        // 0x01 both give method 0x01. Example: bytes 41 03 02 on a contact
                        // transaction give method 0x01 and result 0x02, which marks the
                        // transaction completed; bytes 1E 03 00 give method 0x1E and mark nothing.
                        byte bMethod = (byte) (cvmResultBytes[0] & 0x3F);
                        byte bResult = cvmResultBytes[2];
                        // For contact transactions, an offline PIN method (0x01 or 0x04) with
                        // result 0x02, or an offline PIN and signature method (0x03 or 0x05) with
                        // any result other than 0x01, marks the PIN as verified.
                        if (!isContactlessTransaction &&
                                (((bMethod == 0x01 || bMethod == 0x04) && bResult == 0x02) ||
                                 ((bMethod == 0x03 || bMethod == 0x05) && bResult != 0x01))) {
                            // PIN verified by the CVM result
                            transactionDetails.markCompleted();
                        }
                        // online PIN CVM on an approved transaction
                        if (bMethod == 0x02 && authResponse != null && authResponse.getOnlineResult() == OnlineResult.Approved) {
                            // Unlike the offline check, this one does not exclude contactless:
                            // bytes 42 00 00 with an Approved online result mark completion for
                            // either kind of transaction.
                            transactionDetails.markCompleted();
                        }
                    }
                } else if (tag.getID().equalsIgnoreCase("EncryptedCardDetails")
                        || tag.getID().equalsIgnoreCase("0xc6")
                        || tag.getID().equalsIgnoreCase("0x5f20")) {
                    // Tags with ID EncryptedCardDetails or 0x5f20 stop here and never reach
                    // addIccTag.
                    continue;
                }

                // For an 0xc6 input, the tag added here is the replacement 0x5a built above,
                // because the loop variable was reassigned.
                transactionDetails.addIccTag(tag);
            }

            // The preferred name is used only when the code table index is "01" (case-insensitive)
            // and the name is non-empty. Otherwise a non-empty application label is used; with
            // neither, setOperatorId is not called. Both values are hex text, decoded to bytes and
            // then to a string in the platform default charset.
            if (codeTableIndex != null && codeTableIndex.equalsIgnoreCase("01") && preferredName != null && preferredName.length() > 0) {
                byte[] encodedName = TlvCodec.hexToBytes(preferredName);
                transactionDetails.setOperatorId(new String(encodedName));
            } else if (applicationLabel != null && applicationLabel.length() > 0) {
                byte[] encodedLabel = TlvCodec.hexToBytes(applicationLabel);
                transactionDetails.setOperatorId(new String(encodedLabel));
            }

            if (isContactlessTransaction) {
                // The kernel version is read from the pin pad's original tag list, not from the
                // tags copied above.
                transactionDetails.setContactlessData(CardDataUtils.getKernelVersion(pinPadIccTags));
            }
        } else {
            // When isPinAccepted and isContactlessTransaction are both false, the result is marked
            // magnetic stripe and takes no tags, operator ID, CVM completion or card number from
            // pinPadIccTags.
            transactionDetails.setProcessType(ProcessTypeEnum.MAG);
        }

        transactionDetails.setInterfaceType(interfaceType);
        // Tag validity is judged on the raw pinPadIccTags list, including 0xc6 and the skipped
        // tags, on every path including magnetic stripe.
        transactionDetails.setTagsValid(transactionDetails.validateTags(pinPadIccTags));
        // The terminal ID from the properties is stored as the response text on every path.
        transactionDetails.setResponseText(pinPadProperties.getCardEaseTerminalId());

        return transactionDetails;
    }

    /**
     * Supplies the card scheme to getResponseMessage, or null when there is no auth response.
     */
    private static String getResponseText(AuthResponse authResponse) {
        String responseText = null;
        if (authResponse != null) {
            responseText = authResponse.getCardScheme();
        }
        return responseText;
    }

    /**
     * Returns the acquirer response code, or null when there is no auth response.
     */
    static String getResponseCode(AuthResponse authResponse) {
        String responseCode = null;
        if (authResponse != null) {
            responseCode = authResponse.getAcquirerResponseCode();
        }
        return responseCode;
    }

    /**
     * The online approved amount serves as the transaction's response data; the result is null
     * without an auth response.
     */
    static String getResponseData(AuthResponse authResponse) {
        String responseData = null;
        if (authResponse != null) {
            responseData = authResponse.getAmountOnlineApproved();
        }
        return responseData;
    }

    /**
     * Builds a multi-line summary with one "\n    [label: value]" entry per key, in Hashtable
     * enumeration order. Keys are matched case-insensitively; a recognised key gets a readable
     * label and a decoded value. Any other key, such as "d2", keeps its raw name and the list's
     * toString, e.g. "[1, 0]".
     */
    static String describeVersions(Hashtable<String, ArrayList<Integer>> versions) {
        StringBuffer buffer = new StringBuffer();
        Enumeration<String> keys = versions.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            ArrayList<Integer> values = versions.get(key);
            // This default stays for unrecognised keys and for "cb" and "cd", which are relabelled
            // but not decoded.
            String value = values.toString();

            if (key.equalsIgnoreCase("c1")) {
                key = "Firmware Version";
                // Version keys render as dotted decimals through versionToString, e.g. [2, 1, 7]
                // becomes "2.1.7".
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("c2")) {
                key = "Payment Application Version";
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("c3")) {
                key = "Terminal Configuration Version";
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("c4")) {
                key = "Application Configuration Version";
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("c5")) {
                key = "CAPK Configuration Version";
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("c6")) {
                key = "Tag Lists Configuration Version";
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("c7")) {
                key = "Prompts Configuration Version";
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("cf")) {
                key = "Logo Version";
                value = ChipDnaMessageHelper.versionToString(values);
            } else if (key.equalsIgnoreCase("c8")) {
                key = "Terminal/Application Name";
                value = ChipDnaMessageHelper.bytesToAscii(values);
            } else if (key.equalsIgnoreCase("c9")) {
                key = "Terminal Serial Number";
                // Serial number and battery capacity are read as one big-endian number through
                // bytesToDecimal.
                value = ChipDnaMessageHelper.bytesToDecimal(values);
            } else if (key.equalsIgnoreCase("ca")) {
                key = "Battery Capacity (in %)";
                value = ChipDnaMessageHelper.bytesToDecimal(values);
            } else if (key.equalsIgnoreCase("cb")) {
                key = "KEK KCV";
            } else if (key.equalsIgnoreCase("cc")) {
                key = "LanguageCode";
                value = ChipDnaMessageHelper.bytesToAscii(values);
            } else if (key.equalsIgnoreCase("cd")) {
                key = "CPU Serial Number";
            } else if (key.equalsIgnoreCase("ce")) {
                key = "Environment";
                // Only a first value of 0x01 reads as Live, and any other value reads as Test; an
                // empty list throws IndexOutOfBoundsException.
                value = (values.get(0) == 0x01) ? "Live" : "Test";
            }

            buffer.append("\n    [" + key + ": " + value + "]");
        }
        return buffer.toString();
    }

    /**
     * Joins the values as two-digit hex and parses the whole string as one base-16 int, so the
     * bytes are read big-endian. Example: [0x01, 0x2c] gives "012c", which is 300. An empty list,
     * or a total above 0x7fffffff, makes Integer.parseInt throw NumberFormatException.
     */
    static String bytesToDecimal(ArrayList<Integer> values) {
        Iterator<Integer> value = values.iterator();

        String valueString = "";
        while (value.hasNext()) {
            valueString += String.format("%02x", value.next());
        }
        return "" + Integer.parseInt(valueString, 16);
    }

    /**
     * Casts each value straight to a char with no charset decoding, so 0x41 becomes 'A' and 0xe9
     * becomes U+00E9.
     */
    static String bytesToAscii(ArrayList<Integer> values) {
        Iterator<Integer> ascii = values.iterator();

        String asciiString = "";
        while (ascii.hasNext()) {
            asciiString += (char) ascii.next().intValue();
        }
        return asciiString;
    }

    /**
     * Joins the values in decimal with dots, e.g. [1, 4, 12] gives "1.4.12". An empty list throws
     * StringIndexOutOfBoundsException from substring(0, -1), and a null list throws
     * NullPointerException.
     */
    static String versionToString(ArrayList<Integer> values) {
        StringBuffer value = new StringBuffer();
        for (Integer i : values) {
            value.append(i);
            value.append(".");
        }
        // Drops the trailing dot that the last value appended.
        return value.toString().substring(0, value.length() - 1);
    }

    /**
     * Maps each TLV entry's name to its value bytes decoded with the platform default charset. A
     * later entry with the same name replaces an earlier one, and a null name throws
     * NullPointerException because Hashtable rejects null keys.
     */
    static Hashtable<String, String> toFileMap(ArrayList<TlvCodec.TlvEntry> files) {
        Hashtable<String, String> fileMap = new Hashtable();
        for (TlvCodec.TlvEntry file : files) {
            byte[] bytes = new byte[file.getValue().size()];
            for (int n = 0; n < file.getValue().size(); n++) {
                bytes[n] = file.getValue().get(n).byteValue();
            }
            String value = new String(bytes);
            fileMap.put(file.getName(), value);
        }
        return fileMap;
    }

    /**
     * Picks a result prompt key and formats it with tokens: "offlineamount" whenever
     * amountSpendingStr is given, and for a partial approval "amount", built from the currency's
     * char code and the approved amount formatted with the currency exponent. The branches test
     * approved, then partial approval, then the spending flag together with whether a spending
     * amount is present. Declines ignore spending and authResponse. currency is only used on the
     * partial-approval path, while promptTable is used on every path.
     */
    static Bluepad50Operation getApprovalOperation(boolean approved, boolean spending, DisplayPromptTable promptTable, AuthResponse authResponse, String amountSpendingStr, Currency currency) {
        String promptKeyName = null;
        HashMap<String, String> token = new HashMap();
        if (amountSpendingStr != null) {
            token.put("offlineamount", amountSpendingStr);
        }
        if (approved) {
            if (authResponse != null && authResponse.getOnlineResult() == OnlineResult.PartialApproval) {
                token.put("amount", currency.getCharCode() + CardDataUtils.addAndFormatAmount(authResponse.getAmountOnlineApproved(), currency.getExponent(), 0L));
                if (spending && amountSpendingStr != null) {
                    promptKeyName = "PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT";
                } else if (spending) {
                    promptKeyName = "PARTIAL_APPROVAL_AMOUNT_CARD";
                } else if (amountSpendingStr != null) {
                    promptKeyName = "PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT";
                } else {
                    promptKeyName = "PARTIAL_APPROVAL_AMOUNT";
                }
            } else if (spending && amountSpendingStr != null) {
                // Example: approved without partial approval, spending true and amountSpendingStr
                // "5.00" selects this key; the same input with spending false selects
                // TRANSACTION_APPROVED_SPENDING_AMOUNT.
                promptKeyName = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT";
            } else if (spending) {
                promptKeyName = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD";
            } else if (amountSpendingStr != null) {
                promptKeyName = "TRANSACTION_APPROVED_SPENDING_AMOUNT";
            } else {
                promptKeyName = "TRANSACTION_APPROVED";
            }
        } else if (amountSpendingStr != null) {
            promptKeyName = "TRANSACTION_DECLINED_SPENDING_AMOUNT";
        } else {
            promptKeyName = "TRANSACTION_DECLINED";
        }
        // The lines come from the table, filled in with the token map, and the command uses the
        // code table that the table gives for the same key.
        String[] cards = promptTable.getFormattedLines(promptKeyName, token);
        return CommandBuilder2.displayTextCommand(cards, promptTable.getCodeTableName(promptKeyName));
    }

    /**
     * Maps the status value at position 0 to a transaction update. Codes 5 and 6, and any unknown
     * code, are only logged and return null, so only 0 to 4 give a non-null result. An empty list
     * throws IndexOutOfBoundsException.
     */
    static TransactionUpdate mapTerminalStatus(ArrayList<Integer> response) {
        TransactionUpdate update = null;
        switch (response.get(0)) {
            case 0:
                Timber.i("Application Selection Started");
                update = TransactionUpdate.ApplicationSelectionStarted;
                break;
            case 1:
                Timber.i("PIN Entry Started");
                update = TransactionUpdate.PinEntryStarted;
                break;
            case 2:
                Timber.i("PIN Entry Incorrect");
                update = TransactionUpdate.PinEntryIncorrect;
                break;
            case 3:
                Timber.i("Last PIN Try");
                update = TransactionUpdate.LastPinEntry;
                break;
            case 4:
                Timber.i("PIN Entry Completed");
                update = TransactionUpdate.PinEntryCompleted;
                break;
            case 5:
                Timber.i("Terminal Turning Off");
                break;
            case 6:
                Timber.i("Terminal Restarting");
                break;
            default:
                Timber.i("Default: unmapped terminal status");
                break;
        }

        return update;
    }

    /**
     * Splits a comma-separated status and returns the first byte that TlvCodec.hexToBytes gives
     * for the second field, or 0 when there is no second field. A trailing empty field counts as
     * none, since String.split drops trailing empty strings: "A," yields 0. A result of 0 can
     * therefore mean a missing field or a parsed zero.
     */
    static byte parseByteParam(String status) {
        String[] params = status.split(",");
        byte b = 0;
        if (params.length > 1) {
            b = TlvCodec.hexToBytes(params[1])[0];
        }
        return b;
    }

    /**
     * Lists software files whose expected version differs from the pin pad's current one. Each
     * file name's prefix must match a key in currentVersions, and the expected version is compared
     * case-insensitively with that key's bytes rendered by versionToString. Example: a file "c1,x"
     * expecting "1.2.3" while c1 holds [1, 2, 4] compares against "1.2.4", so "c1,x" is added.
     */
    static ArrayList<String> getChangedSoftwareFiles(Hashtable<String, ArrayList<Integer>> currentVersions, ChipDnaMobileProperties pinPadProperties) {
        ArrayList<String> softwareFilesToUpdate = new ArrayList();
        HashMap<String, String> expectedVersions = pinPadProperties.getFilesByCategory(ChipDnaMobileProperties.FileCategory.Software);
        // keyed by the first comma-separated part of each file name
        HashMap<String, String> expectedVersionsMap = indexByFirstPart(expectedVersions);
        HashMap<String, String> expectedVersionToFileName = indexKeysByFirstPart(expectedVersions.keySet());
        for (String key : expectedVersionsMap.keySet()) {
            String expectedVersion = expectedVersionsMap.get(key);
            // A prefix missing from currentVersions passes null to versionToString, which throws
            // NullPointerException.
            String currentVersion = versionToString(currentVersions.get(key));
            if (!currentVersion.equalsIgnoreCase(expectedVersion)) {
                softwareFilesToUpdate.add(expectedVersionToFileName.get(key));
            }
        }
        return softwareFilesToUpdate;
    }

    /**
     * Returns changed files per category. Configuration is always checked;
     * ConfigurationContactless is checked only when isContactlessEnabled holds. A category with no
     * changed files is left out, so an empty map means no configuration file differs.
     */
    static HashMap<ChipDnaMobileProperties.FileCategory, ArrayList<String>> getChangedConfigFiles(Hashtable<String, ArrayList<Integer>> currentVersions, ChipDnaMobileProperties pinPadProperties) {
        HashMap<ChipDnaMobileProperties.FileCategory, ArrayList<String>> configFilesToUpdate = new HashMap();

        ChipDnaMobileProperties.FileCategory key = ChipDnaMobileProperties.FileCategory.Configuration;
        HashMap<String, String> expectedVersions = pinPadProperties.getFilesByCategory(key);
        HashMap<String,String> expectedVersionsMap = ChipDnaMessageHelper.indexByFirstPart(expectedVersions);
        HashMap<String, String> expectedVersionToFileName = ChipDnaMessageHelper.indexKeysByFirstPart(expectedVersions.keySet());
        ArrayList<String> configFilesList = ChipDnaMessageHelper.getChangedFiles(currentVersions, expectedVersionsMap, expectedVersionToFileName);
        if (configFilesList.size() > 0) {
            configFilesToUpdate.put(key, configFilesList);
        }

        // The contactless files go through the same indexing and comparison; the two index maps
        // are built from the same expectedVersions, so the order of the two calls does not matter.
        if (ChipDnaMessageHelper.isContactlessEnabled(currentVersions)) {
            key = ChipDnaMobileProperties.FileCategory.ConfigurationContactless;
            expectedVersions = pinPadProperties.getFilesByCategory(key);
            expectedVersionToFileName = ChipDnaMessageHelper.indexKeysByFirstPart(expectedVersions.keySet());
            expectedVersionsMap = ChipDnaMessageHelper.indexByFirstPart(expectedVersions);
            configFilesList = ChipDnaMessageHelper.getChangedFiles(currentVersions, expectedVersionsMap, expectedVersionToFileName);
            if (configFilesList.size() > 0) {
                configFilesToUpdate.put(key, configFilesList);
            }
        }

        return configFilesToUpdate;
    }

    /**
     * For each prefix, a case-insensitive mismatch between the expected version and the dotted
     * current version adds the full file name found under that prefix. A prefix absent from
     * currentVersions throws NullPointerException in versionToString.
     */
    private static ArrayList<String> getChangedFiles(Hashtable<String, ArrayList<Integer>> currentVersions, HashMap<String, String> expectedVersionsMap, HashMap<String, String> expectedVersionToFileName) {
        ArrayList<String> configFilesList = new ArrayList<>();
        for (String key : expectedVersionsMap.keySet()) {
            String expectedVersion = expectedVersionsMap.get(key);
            String currentVersion = versionToString(currentVersions.get(key));
            if (!currentVersion.equalsIgnoreCase(expectedVersion)) {
                configFilesList.add(expectedVersionToFileName.get(key));
            }
        }
        return configFilesList;
    }

    /**
     * Contactless counts as enabled only when key "d2" is present and its first value is 0x01. The
     * Hashtable lookup is case-sensitive, unlike the key matching in describeVersions, and a
     * present but empty "d2" list throws IndexOutOfBoundsException.
     */
    static boolean isContactlessEnabled(Hashtable<String, ArrayList<Integer>> currentVersions) {
        return currentVersions.containsKey("d2") && currentVersions.get("d2").get(0) == 0x01;
    }

    /**
     * Re-keys the map by the part of each key before the first comma, e.g. "c4,b" becomes "c4",
     * keeping the value; a key without a comma stays whole. Null keys are skipped. When two keys
     * share a first part only one survives, and a key made only of commas, for which split returns
     * an empty array, maps to null.
     */
    private static HashMap<String, String> indexByFirstPart(HashMap<String, String> input) {
        HashMap<String, String> output = new HashMap<>();
        for (String key : input.keySet()) {
            if (key == null) continue;
            String[] parts = key.split(",");
            output.put(parts.length > 0 ? parts[0] : null, input.get(key));
        }
        return output;
    }

    /**
     * Uses the same prefixes as indexByFirstPart but stores the full original key, so a prefix can
     * be turned back into the file name it came from.
     */
    private static HashMap<String, String> indexKeysByFirstPart(Set<String> keys) {
        HashMap<String, String> indexedKeys = new HashMap<>();
        for (String key : keys) {
            if (key == null) continue;
            String[] parts = key.split(",");
            indexedKeys.put(parts.length > 0 ? parts[0] : null, key);
        }
        return indexedKeys;
    }

    /**
     * Translates a numeric pin pad error code into a PaymentDeviceErrorCode or
     * TransactionErrorCode constant and logs it. Any unlisted code, such as 13, 42 or 208, falls
     * to PaymentDeviceErrorCode.Unmapped, so the result is never null. A null errorCode throws
     * NullPointerException when the switch unboxes it.
     */
    static AbstractChipDnaMobileErrorCode mapErrorCode(Integer errorCode) {
        AbstractChipDnaMobileErrorCode mappedError = null;
        switch (errorCode) {
            case 1:
                mappedError = PaymentDeviceErrorCode.General;
                Timber.w("Error: " + mappedError.getErrorString() + " General Error");
                break;
            case 2:
                mappedError = PaymentDeviceErrorCode.InvalidCommandOrMode;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Command or Mode");
                break;
            case 3:
                mappedError = PaymentDeviceErrorCode.InvalidParameter;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Parameter Error");
                break;
            case 4:
                mappedError = PaymentDeviceErrorCode.InvalidAddress;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Address Error");
                break;
            case 5:
                mappedError = PaymentDeviceErrorCode.InvalidValue;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Value Error");
                break;
            case 6:
                mappedError = PaymentDeviceErrorCode.InvalidLength;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Length Error");
                break;
            case 7:
                mappedError = PaymentDeviceErrorCode.UnauthorisedCommandOrMode;
                Timber.w("Error: " + mappedError.getErrorString() + " Unauthorised Command or Mode");
                break;
            case 8:
                mappedError = PaymentDeviceErrorCode.DataMissing;
                Timber.w("Error: " + mappedError.getErrorString() + " Data Missing Error");
                break;
            case 9:
                mappedError = PaymentDeviceErrorCode.TimeOut;
                // Time-outs, cancellations, the OK button and most codes from 193 up log at info
                // level; the rest log as warnings.
                Timber.i("Error: " + mappedError.getErrorString() + " Time Out Error");
                break;
            case 10:
                mappedError = PaymentDeviceErrorCode.InvalidKeyID;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Key ID");
                break;
            case 11:
                mappedError = PaymentDeviceErrorCode.InvalidKeyAttribute;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Key Attribute");
                break;
            case 12:
                mappedError = PaymentDeviceErrorCode.InvalidDevice;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Device");
                break;
            case 14:
                mappedError = PaymentDeviceErrorCode.PinLimit;
                Timber.w("Error: " + mappedError.getErrorString() + " Pin Limit");
                break;
            case 15:
                mappedError = PaymentDeviceErrorCode.FlashError;
                Timber.w("Error: " + mappedError.getErrorString() + " Internal Flash Error");
                break;
            case 16:
                mappedError = PaymentDeviceErrorCode.HardwareError;
                Timber.w("Error: " + mappedError.getErrorString() + " Hardware Error");
                break;
            case 17:
                mappedError = PaymentDeviceErrorCode.InvalidChecksum;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid CRC");
                break;
            case 18:
                mappedError = PaymentDeviceErrorCode.ActionCancelled;
                Timber.i("Error: " + mappedError.getErrorString() + " Action Cancelled");
                break;
            case 19:
                mappedError = PaymentDeviceErrorCode.InvalidSignature;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Signature");
                break;
            case 20:
                mappedError = PaymentDeviceErrorCode.InvalidHeader;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Header Data");
                break;
            case 21:
                mappedError = PaymentDeviceErrorCode.InvalidPassword;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Password");
                break;
            case 22:
                mappedError = PaymentDeviceErrorCode.InvalidKeyFormat;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Key Format");
                break;
            case 23:
                mappedError = PaymentDeviceErrorCode.SCRHardwareError;
                Timber.w("Error: " + mappedError.getErrorString() + " SCR Hardware Error");
                break;
            case 24:
                mappedError = PaymentDeviceErrorCode.HALHardwareError;
                Timber.w("Error: " + mappedError.getErrorString() + " HAL Hardware Error");
                break;
            case 25:
                mappedError = PaymentDeviceErrorCode.InvalidKeyData;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Key Data");
                break;
            case 26:
                mappedError = PaymentDeviceErrorCode.InvalidPinData;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Pin data in the internal buffer " +
                        "(the length of the PIN data is not between 4 and 12 digits)");
                break;
            case 27:
                mappedError = PaymentDeviceErrorCode.InvalidReminderData;
                Timber.w("Error: " + mappedError.getErrorString() + " The Reminder data are not provided during the process of import of the EMV ICC or ISSUER Keys");
                break;
            case 28:
                mappedError = PaymentDeviceErrorCode.InitError;
                Timber.w("Error: " + mappedError.getErrorString() + " No Init error 1c");
                break;
            case 29:
                mappedError = PaymentDeviceErrorCode.LimitError;
                Timber.w("Error: " + mappedError.getErrorString() + " Limit error 1d");
                break;
            case 30:
                mappedError = PaymentDeviceErrorCode.InvalidCommandSequence;
                Timber.w("Error: " + mappedError.getErrorString() + " Invalid Command Sequence");
                break;
            case 31:
                mappedError = PaymentDeviceErrorCode.ActionNotPermitted;
                Timber.w("Error: " + mappedError.getErrorString() + " The action is not permitted");
                break;
            case 32:
                mappedError = PaymentDeviceErrorCode.TMKNotLoaded;
                Timber.w("Error: " + mappedError.getErrorString() + " TMK is no loaded. The action cannot be executed");
                break;
            case 33:
                mappedError = PaymentDeviceErrorCode.InvalidKEK;
                Timber.w("Error: " + mappedError.getErrorString() + " Wrong KEK format");
                break;
            case 34:
                mappedError = PaymentDeviceErrorCode.DuplicatedKey;
                Timber.w("Error: " + mappedError.getErrorString() + " Duplicated key");
                break;
            case 35:
                mappedError = PaymentDeviceErrorCode.GeneralKeyboardError;
                Timber.w("Error: " + mappedError.getErrorString() + " General Keyboard Error");
                break;
            case 36:
                mappedError = PaymentDeviceErrorCode.KeyboardNotCalibrated;
                Timber.w("Error: " + mappedError.getErrorString() + " The keyboard is not calibrated (for capacitive keyboard models only)");
                break;
            case 37:
                mappedError = PaymentDeviceErrorCode.KeyboardBugDetected;
                Timber.w("Error: " + mappedError.getErrorString() + " Keyboard bug detected");
                break;
            case 38:
                mappedError = PaymentDeviceErrorCode.DeviceBusy;
                Timber.w("Error: " + mappedError.getErrorString() + " The device is busy, try again");
                break;
            case 39:
                mappedError = PaymentDeviceErrorCode.TamperedModeActive;
                Timber.w("Error: " + mappedError.getErrorString() + " The device is in a security tampered mode");
                break;
            case 40:
                mappedError = PaymentDeviceErrorCode.EncryptedHeaderError;
                Timber.w("Error: " + mappedError.getErrorString() + " Error in encrypted head");
                break;
            case 41:
                mappedError = PaymentDeviceErrorCode.AcceptedButtonPressed;
                Timber.i("Error: " + mappedError.getErrorString() + " The button \"OK\" was pressed");
                break;
            case 43:
                mappedError = PaymentDeviceErrorCode.PINPadOutOfMemory;
                Timber.w("Error: " + mappedError.getErrorString() + " pinpad out of memeory");
                break;
            // From 192 on, entries log with an "EMV error" prefix except 203, and 195 and 203 to
            // 207 still map to PaymentDeviceErrorCode constants.
            case 192:
                mappedError = TransactionErrorCode.GeneralEMVError;
                Timber.w("EMV error: " + mappedError.getErrorString() + " General EMV Error");
                break;
            case 193:
                mappedError = TransactionErrorCode.PinPadUserCancelled;
                Timber.i("EMV error: " + mappedError.getErrorString() + " Cancel button pressed");
                break;
            case 194:
                mappedError = TransactionErrorCode.CardBlockedError;
                Timber.i("EMV error: " + mappedError.getErrorString() + " Card Blocked");
                break;
            case 195:
                mappedError = PaymentDeviceErrorCode.EMVFallback;
                Timber.i("EMV error: " + mappedError.getErrorString() + " ICC error, MSR fallback");
                break;
            case 196:
                mappedError = TransactionErrorCode.NoSmartcardInSlotError;
                Timber.i("EMV error: " + mappedError.getErrorString() + " No card in slot");
                break;
            case 197:
                mappedError = TransactionErrorCode.TimeOutError;
                Timber.i("EMV error: " + mappedError.getErrorString() + " Action timed out");
                break;
            case 198:
                mappedError = TransactionErrorCode.TransactionAbortedError;
                Timber.i("EMV error: " + mappedError.getErrorString() + " Transaction Aborted");
                break;
            case 199:
                mappedError = TransactionErrorCode.ConfigurationError;
                Timber.w("EMV error: " + mappedError.getErrorString() + " Configuration error");
                break;
            case 200:
                mappedError = TransactionErrorCode.InvalidApplicationError;
                Timber.i("EMV error: " + mappedError.getErrorString() + " Invalid Application Error");
                break;
            case 201:
                mappedError = TransactionErrorCode.PINError;
                Timber.i("EMV error: " + mappedError.getErrorString() + " PIN error");
                break;
            case 202:
                mappedError = TransactionErrorCode.InvalidDataInCommandError;
                Timber.w("EMV error: " + mappedError.getErrorString() + " Invalid data in command");
                break;
            case 203:
                mappedError = PaymentDeviceErrorCode.ContactlessTryAnotherCard;
                Timber.i("Error: " + mappedError.getErrorString() + " Contactless try another card");
                break;
            case 204:
                mappedError = PaymentDeviceErrorCode.ContactlessTryAgain;
                Timber.i("EMV error: " + mappedError.getErrorString() + "Contactless try again");
                break;
            case 205:
                mappedError = PaymentDeviceErrorCode.ContactlessTryAnotherInterface;
                Timber.i("EMV error: " + mappedError.getErrorString() + "Contactless try another interface");
                break;
            case 206:
                mappedError = PaymentDeviceErrorCode.ContactlessCardSwipped;
                Timber.i("EMV error: " + mappedError.getErrorString() + "Contactless interrupted by card swipped");
                break;
            case 207:
                mappedError = PaymentDeviceErrorCode.ContactlessCardInserted;
                Timber.i("EMV error: " + mappedError.getErrorString() + "Contactless interrupted by card inserted");
                break;
            default:
                // The raw code survives only in the log message, not in the returned constant.
                mappedError = PaymentDeviceErrorCode.Unmapped;
                Timber.w("Error: " + mappedError.getErrorString() + " Unmapped Error Occurred: " + errorCode);
        }
        return mappedError;
    }

    /**
     * Chooses the card prompt from the pin pad's ICC and contactless capabilities. tryAnotherCard
     * has an effect only together with afterReset, which selects the CNTL_TRY_AGAIN keys or
     * CTL_TRY_AGAIN. Without afterReset, a pin pad with neither capability gets no key and null is
     * returned. Example: afterReset true, tryAnotherCard false and ICC capability only give
     * PLEASE_INSERT_CARD_CNTL.
     */
    static Bluepad50Operation.Bluepad50Command getPromptCommand(DisplayPromptTable promptTable, ChipDnaMobileProperties pinPadProperties, boolean afterReset, boolean tryAnotherCard) {
        String promptKeyName = null;
        if (tryAnotherCard && afterReset) {
            if (pinPadProperties.isCardDataIccCapable() && pinPadProperties.isCardDataContactlessCapable()) {
                promptKeyName = "CNTL_TRY_AGAIN_EMVSWIPE";
            } else if (pinPadProperties.isCardDataIccCapable()) {
                promptKeyName = "CNTL_TRY_AGAIN_EMV";
            } else if (pinPadProperties.isCardDataContactlessCapable()) {
                promptKeyName = "CNTL_TRY_AGAIN_SWIPE";
            } else {
                promptKeyName = "CTL_TRY_AGAIN";
            }
        } else if (afterReset) {
            if (pinPadProperties.isCardDataIccCapable() && pinPadProperties.isCardDataContactlessCapable()) {
                promptKeyName = "PLEASE_INSERT_OR_SWIPE_CARD_CNTL";
            } else if (pinPadProperties.isCardDataIccCapable()) {
                promptKeyName = "PLEASE_INSERT_CARD_CNTL";
            } else if (pinPadProperties.isCardDataContactlessCapable()) {
                promptKeyName = "PLEASE_SWIPE_CARD_CNTL";
            } else {
                promptKeyName = "CONTACTLESS_START";
            }
        } else if (pinPadProperties.isCardDataIccCapable() && pinPadProperties.isCardDataContactlessCapable()) {
            promptKeyName = "PLEASE_INSERT_OR_SWIPE_CARD";
        } else if (pinPadProperties.isCardDataIccCapable()) {
            promptKeyName = "PLEASE_INSERT_CARD";
        } else if (pinPadProperties.isCardDataContactlessCapable()) {
            promptKeyName = "PLEASE_SWIPE_CARD";
        }

        if (promptKeyName != null) {
            // Lines come from getLines, so unlike getApprovalOperation no tokens are filled in.
            String[] cards = promptTable.getLines(promptKeyName);
            return CommandBuilder2.displayTextCommand(cards, promptTable.getCodeTableName(promptKeyName));
        } else {
            return null;
        }
    }

    /**
     * Takes the service code from cardType through CardDataUtils.extractTrack2Field. Only when
     * that yields null does it fall back to the 0x5f30 ICC tag, and the code may still be null
     * when neither source has one. The result is whatever CardDataUtils.hasValidLastDigit returns
     * for that code.
     */
    static boolean isCardTypeMatch(ArrayList<ICCTag> iccTags, String cardType) {
        String serviceCode = CardDataUtils.extractTrack2Field(cardType);
        if (serviceCode == null) {
            serviceCode = getServiceCode(iccTags);
        }

        return CardDataUtils.hasValidLastDigit(serviceCode);
    }

    // returns the value of the last service code tag in the list
    static String getServiceCode(ArrayList<ICCTag> iccTags) {
        // A null or empty list returns null, and IDs are compared case-insensitively, so "0x5F30"
        // also matches.
        String serviceCode = null;
        if (iccTags != null && iccTags.size() > 0) {
            for (ICCTag tag : iccTags) {
                if (tag.getID().equalsIgnoreCase("0x5f30")) {
                    serviceCode = tag.getValue();
                }
            }
        }

        return serviceCode;
    }

    @SuppressWarnings("all")
    static void ignoreByteArray(byte[] data, boolean truecon) {
    }

    @SuppressWarnings("all")
    static void ignoreIntList(ArrayList<Integer> dataInts, boolean truecon) {
    }
}
