/*
 * Turns lists of TLV entries, already split by TlvCodec, into the values the client receives:
 * string dictionaries, typed status enums, raw byte lists, application records and plain ints.
 * Every method is static and stateless and scans its whole input list once, picking out only the
 * tags it knows, so the caller picks the parser that fits each reader response and may run several
 * over one list. Tag names are matched case-sensitively against lowercase names, except in
 * parseApplicationList and in the inner key tests of parseTerminalApplication. Single-byte codes
 * are read from the first value element and mapped through switch tables to BBPOSConsts enums or
 * message names. Multi-byte values become hex or ASCII text, and nested containers are parsed
 * again with TlvCodec before their inner tags are read.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import timber.log.Timber;

/**
 * Translates TLV responses from the card reader into the structures passed back to the client
 */
class TlvResponseParser {

    /**
     * Converts a list of entries to the dictionary that client uses to receive responses
     */
    static Hashtable<String, String> toTagStringMap(ArrayList<TlvCodec.TlvEntry> entries) {

        final Hashtable<String, String> dictionary = new Hashtable<>();

        // Every entry produces one key, so the map holds every tag of the response; a tag that
        // repeats keeps only the value of its last occurrence.
        for (final TlvCodec.TlvEntry entry : entries) {
            // The nine listed tags are decoded as ASCII text, and every other tag falls to the
            // default and is stored as hex text of its whole value. A new textual tag therefore
            // needs its own case here or it arrives as hex.
            switch (entry.getName()) {
                case "df8239":
                    dictionary.put("df8239", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "d3":
                    dictionary.put("d3", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "d6":
                    dictionary.put("d6", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "d7":
                    dictionary.put("d7", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "d5":
                    dictionary.put("d5", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "df5d":
                    dictionary.put("df5d", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "df12":
                    dictionary.put("df12", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "df5e":
                    dictionary.put("df5e", TlvCodec.toAscii(entry.getValue()));
                    break;
                case "df826e":
                    dictionary.put("df826e", TlvCodec.toAscii(entry.getValue()));
                    break;
                default:
                    dictionary.put(entry.getName(), TlvCodec.toHexString(entry.getValue(), entry.getValue().size()));
                    break;
            }
        }
        return dictionary;
    }

    /**
     * Returns a map with up to two keys: "Reserved", holding the first byte of df8221 as decimal
     * text, and the CardStatus key, holding an enum built from df50. Other tags are ignored, and
     * the map is empty when neither tag is present. Both reads take element 0, so a matching entry
     * with an empty value throws IndexOutOfBoundsException.
     */
    static Hashtable<String, Object> parseCardStatusMap(ArrayList<TlvCodec.TlvEntry> entries) {
        Hashtable<String, Object> dictionary = new Hashtable<>();
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("df8221")) {
                dictionary.put("Reserved", String.valueOf(entry.getValue().get(0)));
            } else if (entry.getName().equals("df50")) {
                //convert integer value to card status enum
                BBPOSConsts.BBPOSCardStatus cardStatus;
                // Codes are compared as unsigned byte values, as the labels from 249 to 255 show.
                // Any code without a case, such as 4 or 251, becomes UNKNOWN_ERROR, so cardStatus
                // is always set before it is stored.
                switch (entry.getValue().get(0)) {
                    case 0:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.NO_CARD;
                        break;
                    case 1:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.INSERTED_CARD;
                        break;
                    case 2:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.SWIPED_CARD;
                        break;
                    case 3:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.TAPPED_CARD;
                        break;
                    case 249:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.KEY_ERROR;
                        break;
                    case 250:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.HOST_INPUT_DATA_INVALID;
                        break;
                    case 252:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.MAGHEAD_ERROR;
                        break;
                    case 254:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.BAD_SWIPE;
                        break;
                    case 255:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.NOT_ICC_CARD_INSERTED;
                        break;
                    default:
                        cardStatus = BBPOSConsts.BBPOSCardStatus.UNKNOWN_ERROR;
                }

                // A second df50 entry replaces the first under the same key, and each one is
                // logged by its code.
                dictionary.put(BBPOSConsts.BBPOSCardData.CardStatus.getKey(), cardStatus);
                Timber.i(String.format("Card status %s", cardStatus.getCode()));
            }
        }

        return dictionary;
    }

    /**
     * Logs the card mode of each df0e entry and returns nothing. The value works as a bit set: 1
     * is magstripe, 2 insert and 4 contactless, so 5 = 4 + 1 logs contactless plus magstripe. A
     * value of 0 or above 7 logs nothing.
     */
    static void logCardMode(ArrayList<TlvCodec.TlvEntry> entries) {
        for (TlvCodec.TlvEntry entry : entries) {
            if (!entry.getName().equals("df0e")) {
                continue;
            }
            switch (entry.getValue().get(0)) {
                case 1:
                    Timber.i("Card Mode: Magstripe");
                    break;
                case 2:
                    Timber.i("Card Mode: Insert");
                    break;
                case 3:
                    Timber.i("Card Mode: Magstripe + Insert");
                    break;
                case 4:
                    Timber.i("Card Mode: Contactless");
                    break;
                case 5:
                    Timber.i("Card Mode: Contactless + Magstripe");
                    break;
                case 6:
                    Timber.i("Card Mode: Contactless + Insert");
                    break;
                case 7:
                    Timber.i("Card Mode:  Contactless + Insert + Magstripe");
                    break;
            }
        }

    }

    /**
     * Returns the status of the first df8524 or df860e entry whose code has a case, or null when
     * no entry has one. An unlisted code falls out of its switch and the scan moves on to later
     * entries. The two tags use different codes: 1 means Cancel under df8524 but Timeout under
     * df860e, 2 means the reverse, and invalid input is 255 under one tag and 3 under the other.
     */
    static BBPOSConsts.BBPOSPromptStatus parsePromptStatus(ArrayList<TlvCodec.TlvEntry> entries) {
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("df8524")) {
                switch (entry.getValue().get(0)) {
                    case 0:
                        return BBPOSConsts.BBPOSPromptStatus.Confirmed;
                    case 1:
                        return BBPOSConsts.BBPOSPromptStatus.Cancel;
                    case 2:
                        return BBPOSConsts.BBPOSPromptStatus.Timeout;

                    case 255:
                        return BBPOSConsts.BBPOSPromptStatus.InvalidInput;
                }
            } else if (entry.getName().equals("df860e")) {
                switch (entry.getValue().get(0)) {
                    case 0:
                        return BBPOSConsts.BBPOSPromptStatus.Confirmed;
                    case 1:
                        return BBPOSConsts.BBPOSPromptStatus.Timeout;
                    case 2:
                        return BBPOSConsts.BBPOSPromptStatus.Cancel;
                    case 3:
                        return BBPOSConsts.BBPOSPromptStatus.InvalidInput;
                }
            }
        }
        return null;
    }

    /**
     * Collects gratuity, currency code, amount, currency exponent, transaction type and amount
     * status under their BBPOSDictKey keys, each only when its tag is present. Each value goes
     * through toHexString and then Integer.valueOf, which reads that text as a decimal number: hex
     * text "000000001250" is stored as 1250. Text containing a to f, or too large for an int,
     * makes Integer.valueOf throw NumberFormatException, and the whole parse fails. A repeated tag
     * keeps its last value.
     */
    static Hashtable<String, Integer> parseAmounts(ArrayList<TlvCodec.TlvEntry> entries) {
        Hashtable<String, Integer> amounts = new Hashtable<>();
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("9f03")) {
                String gratuity = TlvCodec.toHexString(entry.getValue(), entry.getValue().size());
                amounts.put(BBPOSConsts.BBPOSDictKey.Gratuity.getKey(), Integer.valueOf(gratuity));
            } else if (entry.getName().equals("5f2a")) {
                String currencyCode = TlvCodec.toHexString(entry.getValue(), entry.getValue().size());
                amounts.put(BBPOSConsts.BBPOSDictKey.CurrencyCode.getKey(), Integer.valueOf(currencyCode));
            } else if (entry.getName().equals("9f02")) {
                String amount = TlvCodec.toHexString(entry.getValue(), entry.getValue().size());
                amounts.put(BBPOSConsts.BBPOSDictKey.Amount.getKey(), Integer.valueOf(amount));
            } else if (entry.getName().equals("5f36")) {
                String currencyExponent = TlvCodec.toHexString(entry.getValue(), entry.getValue().size());
                amounts.put(BBPOSConsts.BBPOSDictKey.CurrencyExponent.getKey(), Integer.valueOf(currencyExponent));
            } else if (entry.getName().equals("9c")) {
                String transactionType = TlvCodec.toHexString(entry.getValue(), entry.getValue().size());
                amounts.put(BBPOSConsts.BBPOSDictKey.TransactionType.getKey(), Integer.valueOf(transactionType));
            } else if (entry.getName().equals("df53")) {
                String status = TlvCodec.toHexString(entry.getValue(), entry.getValue().size());
                amounts.put(BBPOSConsts.BBPOSDictKey.AmountStatus.getKey(), Integer.valueOf(status));
            }
        }
        return amounts;
    }

    /**
     * Returns the first byte of the first df860c entry, or 0 when there is no such entry, so a
     * missing tag cannot be told apart from a value of 0.
     */
    static int parseFirstInt(ArrayList<TlvCodec.TlvEntry> entries) {
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("df860c")) {
                return entry.getValue().get(0);
            }
        }
        return 0;
    }

    /**
     * Maps PIN block, PIN KSN, encrypted key and random number to the value lists of tags ce,
     * df05, df5c and ca, stored undecoded just as getValue returns them; absent tags leave their
     * keys out and a repeated tag keeps its last value.
     */
    static Hashtable<String, ArrayList<Integer>> parsePinData(ArrayList<TlvCodec.TlvEntry> entries) {
        Hashtable<String, ArrayList<Integer>> pinData = new Hashtable<>();
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("ce")) {
                pinData.put(BBPOSConsts.BBPOSDictKey.PinBlock.getKey(), entry.getValue());
            } else if (entry.getName().equals("df05")) {
                pinData.put(BBPOSConsts.BBPOSDictKey.PinKSN.getKey(), entry.getValue());
            } else if (entry.getName().equals("df5c")) {
                pinData.put(BBPOSConsts.BBPOSDictKey.EncryptedKey.getKey(), entry.getValue());
            } else if (entry.getName().equals("ca")) {
                pinData.put(BBPOSConsts.BBPOSDictKey.RandomNumber.getKey(), entry.getValue());
            }
        }
        return pinData;
    }

    /**
     * Stops at the first df51 entry whatever its code: codes 0 to 7 map to named statuses and any
     * other code maps to UnknownError. Null comes back only when no df51 entry exists.
     */
    static BBPOSConsts.BBPOSPinEntryStatus parsePinEntryStatus(ArrayList<TlvCodec.TlvEntry> entries) {
        for (TlvCodec.TlvEntry entry : entries) {
            if (!entry.getName().equals("df51")) {
                continue;
            }
            switch (entry.getValue().get(0)) {
                case 0:
                    return BBPOSConsts.BBPOSPinEntryStatus.Success;
                case 1:
                    return BBPOSConsts.BBPOSPinEntryStatus.Cancel;
                case 2:
                    return BBPOSConsts.BBPOSPinEntryStatus.Timeout;
                case 3:
                    return BBPOSConsts.BBPOSPinEntryStatus.KeyError;
                case 4:
                    return BBPOSConsts.BBPOSPinEntryStatus.ByPass;
                case 5:
                    return BBPOSConsts.BBPOSPinEntryStatus.PinWrongLength;
                case 6:
                    return BBPOSConsts.BBPOSPinEntryStatus.PinIncorrect;
                case 7:
                    return BBPOSConsts.BBPOSPinEntryStatus.InvalidInput;
                default:
                    return BBPOSConsts.BBPOSPinEntryStatus.UnknownError;
            }
        }
        return null;
    }

    /**
     * Keeps scanning after a match, unlike the prompt and PIN entry parsers, so when several df2a
     * entries exist the last one decides the result.
     */
    static BBPOSConsts.BBPOSTransactionResult parseTransactionResult(ArrayList<TlvCodec.TlvEntry> entries) {
        BBPOSConsts.BBPOSTransactionResult result = null;
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("df2a")) {
                if(entries.size() <= 0) return result;

                // Codes 3 and 24 both give Timeout. Codes missing from the table, such as 16 to
                // 19, 21 and 22, give Unknown, so any df2a entry yields a non-null result; null is
                // returned only when there is no df2a entry.
                switch (entry.getValue().get(0)) {
                    case 0:
                        result = BBPOSConsts.BBPOSTransactionResult.Approved;
                        break;
                    case 1:
                        result = BBPOSConsts.BBPOSTransactionResult.Terminated;
                        break;
                    case 2:
                        result = BBPOSConsts.BBPOSTransactionResult.Declined;
                        break;
                    case 3:
                        result = BBPOSConsts.BBPOSTransactionResult.Timeout;
                        break;

                    case 4:
                        result = BBPOSConsts.BBPOSTransactionResult.CAPKFail;
                        break;
                    case 5:
                        result = BBPOSConsts.BBPOSTransactionResult.ICCPowerupFail;
                        break;
                    case 6:
                        result = BBPOSConsts.BBPOSTransactionResult.ICCCardBlock;
                        break;
                    case 7:
                        result = BBPOSConsts.BBPOSTransactionResult.ICCCommFail;
                        break;
                    case 8:
                        result = BBPOSConsts.BBPOSTransactionResult.CardNotSupported;
                        break;
                    case 9:
                        result = BBPOSConsts.BBPOSTransactionResult.MissingMandatoryData;
                        break;
                    case 10:
                        result = BBPOSConsts.BBPOSTransactionResult.NoEmvApps;
                        break;
                    case 11:
                        result = BBPOSConsts.BBPOSTransactionResult.InvalidIccData;
                        break;
                    case 12:
                        result = BBPOSConsts.BBPOSTransactionResult.ConditionNotSatisfied;
                        break;
                    case 13:
                        result = BBPOSConsts.BBPOSTransactionResult.AppBlock;
                        break;

                    case 20:
                        result = BBPOSConsts.BBPOSTransactionResult.IccUnexpectedRemove;
                        break;
                    case 23:
                        result = BBPOSConsts.BBPOSTransactionResult.ApplicationSelectionTerminated;
                        break;
                    case 24:
                        result = BBPOSConsts.BBPOSTransactionResult.Timeout;
                        break;

                    case 14:
                        result = BBPOSConsts.BBPOSTransactionResult.NotAccepted;
                        break;
                    case 15:
                        result = BBPOSConsts.BBPOSTransactionResult.MSRCardSwiped;
                        break;
                    default: // unknown error
                        result = BBPOSConsts.BBPOSTransactionResult.Unknown;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Gathers the online, batch and reversal data blocks and the transaction-end value as raw
     * lists from tags df3b, df3c, df3d and df8221. parseCardStatusMap also reads df8221 but keeps
     * only its first byte.
     */
    static Hashtable<String, ArrayList<Integer>> parseDataBlocks(ArrayList<TlvCodec.TlvEntry> entries) {
        Hashtable<String, ArrayList<Integer>> dataBlocks = new Hashtable<>();
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("df3b")) {
                dataBlocks.put(BBPOSConsts.BBPOSDictKey.OnlineData.getKey(), entry.getValue());
            } else if (entry.getName().equals("df3c")) {
                dataBlocks.put(BBPOSConsts.BBPOSDictKey.BatchData.getKey(), entry.getValue());
            } else if (entry.getName().equals("df3d")) {
                dataBlocks.put(BBPOSConsts.BBPOSDictKey.ReversalData.getKey(), entry.getValue());
            } else if (entry.getName().equals("df8221")) {
                dataBlocks.put(BBPOSConsts.BBPOSDictKey.TransactionEnd.getKey(), entry.getValue());
            }
        }
        return dataBlocks;
    }

    /**
     * Returns the message name of the last df0d entry whose code has a case, or null when there is
     * none. A code with no case, such as 28 to 30 or anything above 0x34, leaves any earlier
     * message in place.
     */
    static String parseDisplayMessage(ArrayList<TlvCodec.TlvEntry> entries) {
        String msg = null;
        for (TlvCodec.TlvEntry entry : entries) {
            if (!entry.getName().equals("df0d")) {
                continue;
            }
            switch (entry.getValue().get(0)) {
                case 1:
                    msg = "AMOUNT";
                    break;
                case 2:
                    msg = "AMOUNT_OK";
                    break;
                case 3:
                    msg = "APPROVED";
                    break;
                case 4:
                    msg = "CALL_YOUR_BANK";
                    break;
                case 5:
                    msg = "CANCEL_OR_ENTER";
                    break;
                case 6:
                    msg = "CARD_ERROR";
                    break;
                case 7:
                    msg = "DECLINED";
                    break;
                case 8:
                    msg = "ENTER_AMOUNT";
                    break;
                case 9:
                    msg = "ENTER_PIN";
                    break;
                case 10:
                    msg = "INCORRECT_PIN";
                    break;
                case 11:
                    msg = "INSERT_CARD";
                    break;
                case 12:
                    msg = "NOT_ACCEPTED";
                    break;
                case 13:
                    msg = "PIN_OK";
                    break;
                case 14:
                    msg = "PLEASE_WAIT";
                    break;
                case 15:
                    msg = "PROCESSING_ERROR";
                    break;
                case 16:
                    msg = "REMOVE_CARD";
                    break;
                case 17:
                    msg = "USE_CHIP_READER";
                    break;
                case 18:
                    msg = "USE_MAG_STRIPE";
                    break;
                case 19:
                    msg = "TRY_AGAIN";
                    break;
                case 20:
                    msg = "REFER_TO_DEVICE";
                    break;
                case 21:
                    msg = "TRANS_ERROR";
                    break;
                case 22:
                    msg = "TRY_ANOTHER_INTERFACE";
                    break;
                case 23:
                    msg = "ONLINE_REQUIRED";
                    break;
                case 24:
                    msg = "PROCESSING";
                    break;
                case 25:
                    msg = "WELCOME";
                    break;
                case 26:
                    msg = "COLLISION_DETECTION";
                    break;
                case 27:
                    msg = "CAPK_LOADING_FAILED";
                    break;
                case 31:
                    msg = "LAST_PIN_TRY";
                    break;
                case 32:
                    msg = "PRESENT_CARD";
                    break;
                case 33:
                    msg = "SELECT_ACCOUNT";
                    break;
                case 34:
                    msg = "APPROVED_AND_SIGN";
                    break;
                case 35:
                    msg = "PRESENT_CARD_AGAIN";
                    break;
                case 36:
                    msg = "CARD_READ_OK";
                    break;
                case 37:
                    msg = "AUTHORISING";
                    break;
                case 38:
                    msg = "INSERT_SWIPE_TRY_CARD";
                    break;
                case 39:
                    msg = "INSERT_SWIPE_CARD";
                    break;
                case 40:
                    msg = "PRESENT_ONE_CARD_ONLY";
                    break;
                case 41:
                    msg = "NO_OF_PIN_DIGITS";
                    break;
                case 42:
                    msg = "CLEAR_DISPLAY";
                    break;

                // From here the codes are written in hex, so 0x2B, which is 43, continues the
                // table straight after 42.
                case 0x2B:
                    msg = "TIMEOUT";
                    break;
                case 0x2C:
                    msg = "APPLICATION_EXPIRED";
                    break;
                case 0x2D:
                    msg = "FINAL_CONFIRM";
                    break;
                case 0x2E:
                    msg = "SHOW_THANK_YOU";
                    break;
                case 0x2F:
                    msg = "PLZ_REMOVE_CARD";
                    break;
                case 0x30:
                    msg = "PIN_TRY_LIMIT_EXCEEDED";
                    break;
                case 0x31:
                    msg = "NOT_ICC_CARD";
                    break;
                case 0x32:
                    msg = "CARD_INSERTED";
                    break;

                case 0x33:
                    msg = "CARD_REMOVED";
                    break;
                case 0x34:
                    msg = "NO_APP";
                    break;

            }
        }
        // The chosen name, or null when none was chosen, is logged before it is returned.
        Timber.i(msg);
        return msg;

    }

    /**
     * Splits a raw buffer into at most 25 records. Each record has a four-byte header whose fourth
     * byte, at index 3, gives the length of the TLV body after it; the first three header bytes
     * are never read. With data 1,2,3,5 followed by seven more bytes, the first body is the five
     * bytes at indices 4 to 8 and the next header would start at index 9. Only two bytes are left
     * there, too few for a header, so the loop ends. Each body is parsed with TlvCodec into a map
     * from tag name to hex text.
     */
    static ArrayList<Hashtable<String, String>> splitRecords(ArrayList<Integer> data) {
        ArrayList<Hashtable<String, String>> records = new ArrayList<>();
        while (data.size() > 3 && records.size() < 25) {
            int recLen = data.get(3);
            // A declared length longer than the bytes left after the header ends the split and
            // drops the tail, so a truncated buffer yields only its complete records and never
            // reaches subList with an out-of-range end.
            if (recLen < 0 || recLen > data.size() - 4) {
                break;
            }
            // The body is copied out of the subList view. The caller's list is only read, never
            // changed.
            ArrayList<Integer> tagList = new ArrayList<>(data.subList(4, 4 + recLen));
            ArrayList<TlvCodec.TlvEntry> entries = TlvCodec.parseEntries(tagList,
                    0, tagList.size());
            Hashtable<String, String> dict = new Hashtable<>();
            for (TlvCodec.TlvEntry e : entries) {
                String v = TlvCodec.toHexString(e.getValue(), e.getValue().size());
                dict.put(e.getName(), v);
            }
            records.add(dict);
            // Rebinding data to a copy of the rest of the buffer moves the loop forward. The loop
            // test then needs more than three bytes for the next header.
            data = new ArrayList<>(data.subList(4 + recLen, data.size()));
        }
        return records;
    }

    /**
     * Parses the value of every e1 entry as a nested tag map and merges all inner tags into one
     * map as hex text. An inner tag found in a later e1 entry overwrites the earlier one, and a
     * response without e1 gives an empty map.
     */
    static HashMap<String, String> parseNestedMap(ArrayList<TlvCodec.TlvEntry> entries) {
        HashMap<String, String> result = new HashMap<>();
        for (TlvCodec.TlvEntry entry:entries) {
            if (!entry.getName().equals("e1")) continue;
            
            HashMap<String, ArrayList<Integer>> nestedEntity =
                    new HashMap<>(TlvCodec.parseTagMap(entry.getValue(), 0, entry.getValue().size()));
            for (String key:nestedEntity.keySet()) {
                result.put(key,
                        TlvCodec.toHexString(nestedEntity.get(key), nestedEntity.get(key).size()));
            }
        }
        return result;
    }

    /**
     * Logs where the PIN was entered for each df8205 entry: a first byte of 1 is logged as the PIN
     * pad, and any other value, including 0, is logged as entry on the app.
     */
    static void logPinEntrySource(ArrayList<TlvCodec.TlvEntry> entries) {
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("df8205")) {
                if (entry.getValue().get(0) == 0x01) {
                    Timber.i("Pin Entry on PIN pad");
                } else {
                    Timber.i("Pin Entry on App");
                }
            }
        }
    }

    /**
     * Treats every entry not named de as a container and parses its value as nested TLV, reading
     * the label from df24 and the AID from 9f06, both as hex text. Only containers whose AID
     * passes the isBlankOrPadded test are kept, keyed by label. Two containers with the same label
     * leave only the last one, and a container without df24 goes under the null key of the
     * HashMap.
     */
    static HashMap<String, TerminalConfigurationApplication> parseApplicationMap(ArrayList<TlvCodec.TlvEntry> entries) {
        HashMap<String, TerminalConfigurationApplication> result = new HashMap<>();
        String label;
        String aid;
        for (TlvCodec.TlvEntry entry:entries) {
            // Both are reset for every container, so a label or AID found in an earlier entry
            // never carries over to one that lacks those tags.
            aid = label = null;
            if (entry.getName().equals("de")) continue;

            ArrayList<TlvCodec.TlvEntry> nestedEntities =
                    TlvCodec.parseEntries(entry.getValue(), 0, entry.getValue().size());
            for (TlvCodec.TlvEntry nestedEntry:nestedEntities) {
                if (nestedEntry.getName().equals("df24")) {
                    label = TlvCodec.toHexString(nestedEntry.getValue(), nestedEntry.getValue().size());
                } else if (nestedEntry.getName().equals("9f06")) {
                    aid = TlvCodec.toHexString(nestedEntry.getValue(), nestedEntry.getValue().size());
                }
            }
            if (!BbposPacketUtils.isBlankOrPadded(aid)) {
                result.put(label, new TerminalConfigurationApplication(aid, ""));
            }
        }
        return result;
    }

    /**
     * Builds one application record from ff8240 containers, looking up the AID inside each by its
     * BBPOSConfigAppTag tag. If a container's AID is blank by isBlankOrPadded, the method returns
     * null at once and discards any record built from an earlier container. Otherwise a later
     * ff8240 replaces the earlier record, and null is returned when there is no ff8240 at all.
     */
    static TerminalConfigurationApplication parseTerminalApplication(ArrayList<TlvCodec.TlvEntry> entries) {
        TerminalConfigurationApplication result = null;
        for (TlvCodec.TlvEntry entry:entries) {
            if (!entry.getName().equals("ff8240")) continue;

            Hashtable<String, ArrayList<Integer>> nestedEntities =
                    TlvCodec.parseTagMap(entry.getValue(), 0, entry.getValue().size());
            String aid = TlvCodec.toHexString(nestedEntities.get(BBPOSConsts.BBPOSConfigAppTag.AID.getTag()),
                    nestedEntities.get(BBPOSConsts.BBPOSConfigAppTag.AID.getTag()).size());

            if (BbposPacketUtils.isBlankOrPadded(aid)) {
                return null;
            }
            // The record starts with "name" as its second argument, while parseApplicationMap
            // passes an empty string.
            result = new TerminalConfigurationApplication(aid, "name");

            // Of the inner tags, the three TAC tags are always copied, even when blank. Terminal
            // floor limit and application version number are copied only when not blank, and all
            // other tags are dropped. Keys are compared ignoring case.
            for (String key:nestedEntities.keySet()) {
                String value = TlvCodec.toHexString(nestedEntities.get(key),
                        nestedEntities.get(key).size());
                if (key.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TACOnline.getTag()) ||
                        key.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TACDefault.getTag()) ||
                        key.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TACDenial.getTag())) {

                    result.putValue(key, value);
                } else if (!BbposPacketUtils.isBlankOrPadded(value)) {
                    if (key.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.TerminalFloorLimit.getTag()) ||
                            key.equalsIgnoreCase(BBPOSConsts.BBPOSConfigAppTag.ApplicationVersionNumber.getTag())) {
                        result.putValue(key, value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Flattens the inner tags of every df46 container into one table of raw values keyed by inner
     * tag name. An inner tag that appears again, in the same container or a later one, overwrites
     * the earlier value.
     */
    static Hashtable<String, ArrayList<Integer>> parseTagGroup(ArrayList<TlvCodec.TlvEntry> entries) {
        Hashtable<String, ArrayList<Integer>> fourBagData = new Hashtable<>();
        ArrayList<TlvCodec.TlvEntry> nestedEntities;

        for (TlvCodec.TlvEntry entry:entries) {
            if (!entry.getName().equals("df46")) continue;

            nestedEntities = TlvCodec.parseEntries(entry.getValue(), 0, entry.getValue().size());
            for (TlvCodec.TlvEntry nestedEntry:nestedEntities) {
                fourBagData.put(nestedEntry.getName(), nestedEntry.getValue());
            }
        }
        return fourBagData;
    }

    /**
     * Splits each df27 value into slots and decodes each slot as ASCII, numbering the applications
     * from 0 in slot order. A 40-byte value gives slots of 18, 18 and 4 bytes with indices 0, 1
     * and 2, so the last slot may be short. The index restarts at 0 for every df27 entry, so two
     * such entries produce repeated indices. df27 is matched ignoring case.
     */
    static ArrayList<Application> parseApplicationList(ArrayList<TlvCodec.TlvEntry> entries) {
        ArrayList<Application> appList = new ArrayList<>();
        for(TlvCodec.TlvEntry entry:entries) {
            if (entry.getName().equalsIgnoreCase("df27")) {
                ArrayList<Integer> values = entry.getValue();
                int index = 0;
                // each application name occupies a fixed 18-byte slot
                while (values.size() > 0) {
                    int slotLen = Math.min(18, values.size());
                    String aid = TlvCodec.toAscii(
                            new ArrayList<>(values.subList(0, slotLen)));
                    appList.add(new Application(aid, index));
                    // Dropping the used slot by copying the rest makes progress certain: slotLen
                    // is at least 1 while values is non-empty, so the loop always ends.
                    values = new ArrayList<>(values.subList(slotLen, values.size()));
                    index++;
                }
            }
        }
        return appList;
    }

    /**
     * The account type the cardholder chose (tag DF860D, as sent by enableAccountSelect), or -1.
     */
    static int parseAccountType(ArrayList<TlvCodec.TlvEntry> entries) {
        // Returns the first byte of the first df860d entry that has one. Entries with an empty
        // value are skipped instead of throwing, and -1 marks that no such byte was found.
        for (TlvCodec.TlvEntry entry : entries) {
            if (entry.getName().equals("df860d") && entry.getValue().size() > 0) {
                return entry.getValue().get(0);
            }
        }
        return -1;
    }
}
