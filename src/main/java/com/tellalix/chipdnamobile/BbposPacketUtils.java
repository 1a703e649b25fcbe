/*
 * Static helpers for talking to a card reader over a framed byte protocol, where each byte is held
 * as an Integer in an ArrayList. Incoming bytes collect in a caller-owned buffer until
 * isFrameComplete accepts it. isResponseInvalid then checks the outer checksum, the inner command
 * checksum and the status byte, using fixed offsets: a 4-byte header, the command id at indexes 4
 * and 5, status at 6, and a final CRC-8 byte. The other helpers parse card and EMV tag data,
 * prepare terminal configuration (CAPK tables, action codes, validation, filtering and merging of
 * applications) and give commands names for logging. The class keeps no state of its own, but
 * isFrameComplete and mergeDuplicateApplications change the lists passed to them.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSCardData;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSCommandType;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSConfigAppTag;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import timber.log.Timber;

class BbposPacketUtils {

    /**
     * Decides whether the buffer holds a whole frame, working through the cases in order: short
     * header-only frames, fixed 10-byte frames starting 0x66, frames starting 0xff, fixed-size
     * command 0x50 frames, and then frames whose size comes from the length field. For the last
     * case the buffer may be trimmed in place.
     */
    static boolean isFrameComplete(ArrayList<Integer> data) {
        if (data.size() < 5) {
            return false;
        }

        // Bytes 2 and 3 hold the payload length, high byte first. For example 0x00 0x1A gives 26,
        // so the full frame needs 26 + 5 = 31 elements.
        int frameLength = (data.get(2) << 8) + data.get(3);
        // A 5-element buffer with a nonzero second byte and a zero length is a frame with no
        // payload, which is the shape buildHeader produces.
        if (data.size() == 5
                && ((data.get(1) != 0x00)
                && (frameLength == 0x00))) {
            return true;
        }

        // Apart from that header-only case, nothing under 10 elements is treated as complete. This
        // also keeps index 4 in range for the 0x50 check below.
        if (data.size() < 10) {
            return false;
        }
        else if (((data.get(0) == 0x66) && (data.size() == 10))
                || data.get(0) == 0xff) {
            return true;
        }

        //Command 0x50 frames are only complete at one of these fixed sizes
        else if (data.get(4) == 0x50) {
            return data.size() == 40 || data.size() == 41 || data.size() == 38;
        }

        // Keep waiting while fewer elements have arrived than the declared length plus 5.
        if (data.size() < frameLength + 5) {
            return false;
        }

        //Trailing bytes are kept apart from the frame only when they start a new 0x40 frame, otherwise the buffer is dropped
        if (data.size() > frameLength + 5) {
            if (data.get(frameLength + 5) == 0x40) {
                // subList(...).clear() removes the elements from the caller's own list, so the
                // caller sees the buffer cut back to this frame.
                data.subList(frameLength + 5, data.size()).clear();
            }
            else {
                data.subList(0, data.size()).clear();
            }
        }

        return true;
    }

    /**
     * Removes the 4-byte header and the final outer checksum byte. The result still ends with the
     * inner command checksum, which is how isResponseInvalid checks it with verifyChecksum.
     */
    static ArrayList<Integer> getCommandData(ArrayList<Integer> data) {
        return new ArrayList<>(data.subList(4, data.size() - 1));
    }

    /**
     * Takes everything from index 6 to the end. This starts with the status byte and includes the
     * trailing checksum bytes.
     */
    static ArrayList<Integer> getPayload(ArrayList<Integer> data) {
        return new ArrayList<>(data.subList(6, data.size()));
    }

    /**
     * Index 6 is the first byte after the two-byte command id. intValue() followed by the byte
     * cast keeps the low 8 bits, so 0x8B becomes the negative byte -117.
     */
    static Byte getStatusByte(ArrayList<Integer> data) {
        return (byte) data.get(6).intValue();
    }

    /**
     * Compute the crc-8 of the data
     *
     * @param data The data to compute the crc for
     * @return The input data crc-8 checksum
     */
    static int crc8(byte[] data) {
        // Bitwise CRC-8 with polynomial x^8 + x^2 + x + 1 (0x07) and a zero starting value, taking
        // each byte's bits from the most significant down. Example: for the single byte 0x01 the
        // first seven bits leave crc at 0; the last bit is 1, so crc is shifted to 0 and XORed
        // with 0x07, giving 0x07.
        int crc = 0;
        for (byte b : data) {
            for (int bit = 0; bit < 8; bit++) {
                int dataBit = (b >> (7 - bit)) & 1;
                int crcMsb = (crc >> 7) & 1;
                // The shift is not masked, so bits above bit 7 build up. They never reach the low
                // 8 bits or the bit-7 test, so the final mask is all the cleanup that is needed.
                crc <<= 1;
                if ((dataBit ^ crcMsb) != 0) {
                    crc ^= 0x07;
                }
            }
        }
        return crc & 0xff;
    }

    /**
     * Treats the last element as the CRC-8 of every element before it. Each Integer is cut to a
     * byte first, so only the low 8 bits of each element count.
     */
    static boolean verifyChecksum(ArrayList<Integer> responseData) {
        try {
            byte[] data = new byte[responseData.size()];
            for (int i = 0; i < responseData.size(); i++) {
                data[i] = (byte) responseData.get(i).intValue();
            }
            // crc8 returns a value from 0 to 255, so a last element outside that range never
            // matches.
            return (BbposPacketUtils.crc8(Arrays.copyOfRange(data, 0, responseData.size() - 1)) == responseData.get(responseData.size() - 1));
        } catch (Exception e) {
            // Any failure here, such as an empty list (copyOfRange then gets an end index of -1),
            // is thrown again unchecked rather than reported as a bad checksum.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the status byte in two parts. The top two bits report the battery and are only logged.
     * The low four bits are the command result: 0x0 (success) and 0x0B (device busy) return true,
     * and every other value, listed or not, returns false.
     */
    private static boolean checkStatusByte(Byte statusByte) {
        // The byte is widened to int with its sign before the mask, but the 0xC0 mask keeps only
        // bits 7 and 6. So 0x80 (critically low) and 0x40 (low) are matched, and 0xC0 logs
        // nothing.
        if ((statusByte & 0xc0) == 0x80) {
            Timber.i("Device Battery Critically Low");
        }
        else if ((statusByte & 0xc0) == 0x40) {
            Timber.i("Device Battery Low");
        }

        if ((statusByte & 0x0f) == 0x00) {
            return true;
        }
        else if ((statusByte & 0x0f) == 0x0f) {
            Timber.w("Command Status Error: CRC Error");
        }
        else if ((statusByte & 0x0f) == 0x0e) {
            Timber.w("Command Status Error: Timeout");
        }
        else if ((statusByte & 0x0f) == 0x0d) {
            Timber.w("Command Status Error: Command Not Supported");
        }
        else if ((statusByte & 0x0f) == 0x0c) {
            Timber.w("Command Status Error: Data Value Not Supported");
        }
        else if ((statusByte & 0x0f) == 0x0b) {
            Timber.w("Command Status Error: Device Busy");
            // Busy is logged as a warning but still counts as an accepted status.
            return true;
        }
        else if ((statusByte & 0x0f) == 0x0a) {
            Timber.w("Command Status Error: Invalid Session");
        }
        return false;
    }

    /**
     * Runs three checks and stops at the first failure: the checksum of the whole frame, the
     * checksum of the command section (see getCommandData), and then the status byte. It returns
     * true when the response should be rejected.
     */
    static boolean isResponseInvalid(ArrayList<Integer> data) {
        if (!BbposPacketUtils.verifyChecksum(data)) {
            Timber.i("Packet Checksum is Incorrect");
            return true;
        }

        // The inner check uses the same rule, with the last byte of the command section being the
        // CRC of the bytes from index 4 up to it.
        if (!BbposPacketUtils.verifyChecksum(BbposPacketUtils.getCommandData(data))) {
            Timber.i("Command Checksum is Incorrect");
            return true;
        }

        if (!BbposPacketUtils.checkStatusByte(BbposPacketUtils.getStatusByte(data))) {
            Timber.i("Status byte is not Successful");
            return true;
        }

        return false;
    }

    /**
     * Builds the bitmap definition string
     * of a currency code.
     *
     * @param currencyCode The currency code;
     *                     only the letters A to Z
     *                     are drawn, other
     *                     characters are skipped
     * @return Returns binary string
     * with symbol definitions (0,1)
     * of each letter's bitmap.
     */
    static String translateCurrencyCode(String currencyCode) {

        // Matching is case-sensitive. Lowercase letters, digits and spaces add nothing, so "usd"
        // gives an empty string. The bitmaps of the matched letters are joined in input order with
        // no separators.
        StringBuilder mbuilder = new StringBuilder();

        char[] nameChars = currencyCode.toCharArray();
        for (char nameChar : nameChars) {

            switch (nameChar) {

                case 'A':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.a.getBitmap());
                    break;
                case 'B':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.b.getBitmap());
                    break;
                case 'C':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.C.getBitmap());
                    break;
                case 'D':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.D.getBitmap());
                    break;
                case 'E':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.E.getBitmap());
                    break;
                case 'F':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.F.getBitmap());
                    break;
                case 'G':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.G.getBitmap());
                    break;
                case 'H':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.H.getBitmap());
                    break;
                case 'I':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.I.getBitmap());
                    break;
                case 'J':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.J.getBitmap());
                    break;
                case 'K':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.K.getBitmap());
                    break;
                case 'L':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.L.getBitmap());
                    break;
                case 'M':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.M.getBitmap());
                    break;
                case 'N':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.N.getBitmap());
                    break;
                case 'O':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.O.getBitmap());
                    break;
                case 'P':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.P.getBitmap());
                    break;
                case 'Q':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.Q.getBitmap());
                    break;
                case 'R':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.R.getBitmap());
                    break;
                case 'S':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.S.getBitmap());
                    break;
                case 'T':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.T.getBitmap());
                    break;
                case 'U':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.U.getBitmap());
                    break;
                case 'V':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.V.getBitmap());
                    break;
                case 'W':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.W.getBitmap());
                    break;
                case 'X':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.X.getBitmap());
                    break;
                case 'Y':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.Y.getBitmap());
                    break;
                case 'Z':
                    mbuilder.append(BBPOSConsts.CurrencyBitmaps.Z.getBitmap());
                    break;
            }
        }
        return String.valueOf(mbuilder);
    }

    /**
     * Only the first two elements of commandData are read, and there must be at least two. The
     * header gets a zero length field, so the result is always 5 elements: two command bytes,
     * 0x00, 0x00 and a CRC-8 of those four.
     */
    static ArrayList<Integer> buildHeader(ArrayList<Integer> commandData) {
        ArrayList<Integer> headerData = new ArrayList<>();

        //length of data
        int commandLength = 0;
        //hex command
        headerData.add(commandData.get(0));
        headerData.add(commandData.get(1));
        // With commandLength at 0, both length bytes come out as 0. This is the shape
        // isFrameComplete accepts at exactly 5 elements.
        headerData.add(commandLength >> 8);
        headerData.add(commandLength);

        byte[] data = new byte[headerData.size()];
        for (int i = 0; i < headerData.size(); i++) {
            data[i] = (byte) headerData.get(i).intValue();
        }

        // The checksum covers only the four header bytes, because it is computed before being
        // added to the list.
        int checksum = BbposPacketUtils.crc8(data);
        headerData.add(checksum);
        return headerData;
    }

    /**
     * Reads fixed-layout card data from the first TLV entry named "df41". It returns a table from
     * each field marked present in the info byte to that field's bytes, or null if reading a field
     * runs past the data.
     */
    static Hashtable<BBPOSConsts.BBPOSCardData, ArrayList<Integer>> parseCardData(ArrayList<TlvCodec.TlvEntry> tlvList) {
        Hashtable<BBPOSConsts.BBPOSCardData, ArrayList<Integer>> dataOut = new Hashtable<>();
        ArrayList<Integer> tlvData = new ArrayList<>();

        for (TlvCodec.TlvEntry entry : tlvList) {
            if (entry.getName().equals("df41")) {
                tlvData = entry.getValue();
                break;
            }
        }

        // The info byte is byte 5 of the df41 value. If no df41 entry exists, tlvData stays empty
        // and this subList throws; it is outside the try, so the exception reaches the caller
        // instead of null being returned.
        ArrayList<Integer> infoData = new ArrayList<>(tlvData.subList(5, 6));

        int infoByte = infoData.get(0);

        //Each set bit of the info byte, from the highest, marks a field present in the data
        String bstr = String.format("%8s", Integer.toBinaryString(infoByte & 0xFF)).replace(' ', '0');

        // Field data starts at byte 7. Each present field moves offset forward by its length, so
        // fields must appear in bit order. Example: an info byte of 0x44 ("01000100") reads
        // MaskedPAN from bytes 7 to 12, and then a KSN whose size byte is at 13.
        int offset = 7;
        int length = 0;
        try {
            for (int i = 0; i < bstr.length(); i++) {
                BBPOSConsts.BBPOSCardData emvVal = null;

                if (bstr.charAt(i) == '1') {
                    // Reset for each set bit, so a length from an earlier field never carries
                    // over.
                    length = 0;

                    switch (i) {
                        case 0:
                            emvVal = BBPOSConsts.BBPOSCardData.EncryptionMethod;
                            length = 2;
                            break;
                        case 1:
                            emvVal = BBPOSConsts.BBPOSCardData.MaskedPAN;
                            length = 6;
                            break;
                        case 2:
                            emvVal = BBPOSConsts.BBPOSCardData.ExpiryDate;
                            length = 2;
                            break;
                        case 3:
                            emvVal = BBPOSConsts.BBPOSCardData.CardholderName;
                            length = 26;
                            break;
                        case 4:
                            emvVal = BBPOSConsts.BBPOSCardData.ServiceCode;
                            length = 2;
                            break;
                        case 5:
                            emvVal = BBPOSConsts.BBPOSCardData.KSN;
                            //The byte before the KSN holds its size, half of which is taken as the KSN length
                            length = (tlvData.get(offset) / 2);
                            // Moves past the size byte so the KSN itself starts on the next byte.
                            // For example, a size byte of 20 gives a 10-byte KSN.
                            offset++;
                            break;
                        case 6:
                            emvVal = BBPOSConsts.BBPOSCardData.Track1;
                            length = 80;
                            // Track 1 and Track 2 each have one byte in front of them that is
                            // skipped and not returned.
                            offset++;
                            break;
                        case 7:
                            emvVal = BBPOSConsts.BBPOSCardData.Track2;
                            length = 40;
                            offset++;
                            break;
                    }

                    if (emvVal != null) {
                        // subList throws if offset + length goes past the end of the data. The
                        // catch below turns that into a null result instead of a partial table.
                        ArrayList<Integer> data = new ArrayList<>(tlvData.subList(offset, offset + length));
                        data.addAll(new ArrayList<>(Collections.nCopies(length - data.size(), 0)));

                        dataOut.put(emvVal, data);
                    }
                    // Moves to the next field. Example: MaskedPAN at offset 7 with length 6 leaves
                    // offset at 13.
                    offset = offset + length;

                }

            }
        } catch (Exception e) {
            return null;
        }

        return dataOut;
    }

    /**
     * Pulls the text between the first 'B' and the first 'F' of a tag 57 hex string and turns the
     * 'D' separator into '='. Example: "B1234D5678F" gives "1234=5678".
     */
    static String extractTrack2Data(String tag57) {
        if (tag57 != null && !tag57.isEmpty()) {
            String upperTag57 = tag57.toUpperCase(Locale.US);
            int startSentinel = upperTag57.indexOf("B");
            int endSentinel = upperTag57.indexOf("F");
            // If either letter is missing, the input is returned unchanged and not uppercased.
            // Null and empty input are also returned as they are.
            if (startSentinel != -1 && endSentinel != -1) {
                tag57 = upperTag57.substring(startSentinel + 1, endSentinel);
                if (tag57.contains("D")) {
                    tag57 = tag57.replace('D', '=');
                }

            }
        }
        return tag57;
    }

    /**
     * Hex-encodes the data and drops the first two hex digits, which is the first byte. It then
     * replaces each character from index MaskPanMax up to the end with a '*'.
     */
    static String maskPan(ArrayList<Integer> terminalData, int MaskPanMax) {
        // Example, assuming two hex digits per element: "9F123456" becomes "123456" after the
        // delete, and with MaskPanMax 2 it becomes "12****". If MaskPanMax is at least the length,
        // nothing is masked.
        StringBuilder maskedPan = new StringBuilder(TlvCodec.toHexString(terminalData, terminalData.size()));
        maskedPan.delete(0, 2);

        int panLength = maskedPan.length();
        for (int i = MaskPanMax; i < panLength; i++) {
            maskedPan.setCharAt(i, '*');
        }

        return maskedPan.toString();
    }

    /**
     * Builds one tag-to-value table for each CAPK. A table is kept only when the identifier of at
     * least one application contains the CAPK's RID, ignoring case. The break stops the same key
     * from being added twice when several applications match.
     */
    static ArrayList<Hashtable<String, String>> buildCapkList(ArrayList<CapkEntry> capks, ArrayList<TerminalConfigurationApplication> applications) {
        ArrayList<Hashtable<String, String>> capkList = new ArrayList<>();
        for (CapkEntry entry : capks) {
            Hashtable<String, String> capkTable = new Hashtable<>();
            capkTable.put(BBPOSTag.RID.getTag(), entry.getRid());
            capkTable.put(BBPOSTag.CAPKeyIndex.getTag(), entry.getKeyIndex());
            capkTable.put(BBPOSTag.CAPKeyModulus.getTag(), entry.getModulus());
            capkTable.put(BBPOSTag.CAPKeyExponent.getTag(), entry.getExponent());
            // The key size is derived from the modulus hex string instead of being stored. For
            // example, a 256-character modulus gives 1024 bits, written as "0400".
            capkTable.put(BBPOSTag.CAPKeySize.getTag(), toLengthHex(entry.getModulus()));
            capkTable.put(BBPOSTag.CAPKeyChecksum.getTag(), entry.getChecksum());

            for (TerminalConfigurationApplication application : applications) {
                if (application.getIdentifier().toLowerCase().contains(entry.getRid().toLowerCase())) {
                    capkList.add(capkTable);
                    break;
                }
            }
        }

        return capkList;
    }

    /**
     * Counts 4 bits for each hex character and writes the total as four lowercase hex digits.
     * Example: 32 characters give 128, written as "0080".
     */
    static String toLengthHex(String val) {
        return String.format("%04x", val.length() * 4);
    }

    /**
     * Copies the attributes of the parser's current tag into a map. A later attribute with the
     * same name replaces an earlier one. If the parser is not on a start tag, getAttributeCount
     * returns -1 and the map comes back empty.
     */
    static HashMap<String, String> getAttributes(XmlPullParser parser) {
        HashMap<String, String> attributesDictionary = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeKey = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            attributesDictionary.put(attributeKey, attributeValue);
        }
        return attributesDictionary;
    }

    /**
     * Maps a command type to the name used in logs. Types without a case here, including every
     * type only handled by getResponseName, fall through to "CommandUnknown".
     */
    static String getCommandName(BBPOSCommandType type) {

        String retVal;

        switch (type) {
            case CommandInitSession:
                retVal = "InitSession";
                break;
            case CommandInitBluetooth:
                retVal = "InitBluetooth";
                break;
            case CommandRequestEMVReportList:
                retVal = "GetEMVReportList";
                break;
            case CommandRequestSetEMVSetting:
                retVal = "SetEMVSetting";
                break;
            case CommandRequestSetCAPK:
                retVal = "SetCAPKey";
                break;
            case CommandRequestDeviceInfo:
                retVal = "RequestDeviceInfo";
                break;
            case CommandStartEMV:
                retVal = "RequestStartEMV";
                break;
            case CommandSetAmount:
                retVal = "SetAmount";
                break;
            case CommandReturnFinalConfirmResult:
                retVal = "ReturningFinalConfirmResult";
                break;
            case CommandCancelProcess:
                retVal = "CancelProcess";
                break;
            case CommandRequestEnableAmountEntryMode:
                retVal = "RequestEnableAmountEntryOnDevice";
                break;
            case CommandRequestEnableMSRPinEntryMode:
                retVal = "RequestEnableMSRPinEntry";
                break;
            case CommandRequestEnableAccountSelectMode:
                retVal = "EnableAccountSelectMode";
                break;
            case CommandDisplayPromptOnDevice:
                retVal = "DisplayPromptOnDevice";
                break;
            case CommandRequestCAPKList:
                retVal = "RequestCAPKList";
                break;
            case CommandRequestPrintReceipt:
                retVal = "RequestPrintReceipt";
                break;
            case CommandReturnReceiptContent:
                retVal = "ReturnReceiptContent";
                break;
            case ResponseDisplayClear:
                retVal = "ResponseRequestDisplayClear";
                break;
            case ResponseDisplayMessage:
                retVal = "ResponseRequestDisplayMessage";
                break;
            case ResponseCheckCardResult:
                retVal = "ReturningCheckCardResult";
                break;
            case ResponseRequestCard:
                retVal = "ResponseRequestCard";
                break;
            case ResponseRequestDateTime:
                retVal = "ResponseRequestDateTime";
                break;
            case ResponseRequestAmount:
                retVal = "ResponseRequestAmount";
                break;
            case ResponseTransactionResult:
                retVal = "ReturningTransactionResult";
                break;
            case ResponseReturnAmountConfirm:
                retVal = "ReturningAmountConfirm";
                break;
            case ResponseDeviceReturnAmount:
                retVal = "ReturningAmount";
                break;
            case ResponseRequestFinalConfirm:
                retVal = "ResponseRequestFinalConfirm";
                break;
            case ResponseRequestPin:
                retVal = "ResponseRequestPin";
                break;
            case ResponseReturnMSRPin:
                retVal = "ReturningMSRPin";
                break;
            case ResponseRequestDataToServer:
                retVal = "ResponseRequestDataToServer";
                break;
            case ResponseReturnAccountSelectResult:
                retVal = "ResponseReturnAcountSelectResult";
                break;
            case ResponseReturnDisplayPromptResult:
                retVal = "ResponseReturnDisplayPromptResult";
                break;

            default:
                retVal = "CommandUnknown";
                break;
        }
        return retVal;
    }

    /**
     * Joins the given bytes as two-digit hex and compares the number with the codes of known
     * command types. It is meant for the two-byte id from getCommandId.
     */
    static String getResponseName(ArrayList<Integer> response) {
        String retVal;

        StringBuffer commandHex = new StringBuffer();

        // Example: [0x80, 0x41] becomes "8041", which parses to 0x8041. An empty list produces an
        // empty string, and Long.parseLong throws on it.
        for (int i : response) {
            commandHex.append(String.format("%02x", i));
        }

        // The value is parsed as a long and then cast to int. With more than four bytes the high
        // bits are lost and the result cannot match the intended code.
        int commandNum = (int) Long.parseLong(commandHex.toString(), 16);

        if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseRequestDeviceInfo.getCode()) {
            retVal = "ReturningDeviceInfo";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseInitSessionCommand.getCode()) {
            retVal = "ResponseInitSession";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseInitBluetoothCommand.getCode()) {
            retVal = "ResponseInitBluetooth";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseRequestEnableCheckCardMode.getCode()) {
            retVal = "ResponseRequestEnableCheckCardMode";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseRequestStartEMV.getCode()) {
            retVal = "ResponseRequestStartEMV";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseSetAmount.getCode()) {
            retVal = "ResponseSetAmount";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseReturnFinalConfirmResult.getCode()) {
            retVal = "ResponseReturnFinalConfirmResult";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseCancelProcess.getCode()) {
            retVal = "ResponseCancelProcess";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseRequestEnableMSRPin.getCode()) {
            retVal = "ResponseRequestEnableMSRPin";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseReturnOnlineProcessResult.getCode()) {
            retVal = "ResponseReturnOnlineProcessResult";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseEnableAccountSelectMode.getCode()) {
            retVal = "ResponseEnableAccountSelectMode";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseDisplayPromptOnDevice.getCode()) {
            retVal = "ResponseDisplayPromptOnDevice";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseEnableAmountEntryMode.getCode()) {
            retVal = "ResponseEnableAmountEntryMode";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseRequestPrintReceipt.getCode()) {
            retVal = "ResponseRequestPrintReceipt";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.ResponseReturnReceiptContent.getCode()) {
            retVal = "ResponseReturnReceiptContent";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestDisplayClear.getCode()) {
            retVal = "RequestDisplayClear";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestDisplayMessage.getCode()) {
            retVal = "RequestDisplayMessage";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnCheckCardResult.getCode()) {
            retVal = "ReturnCheckCardResult";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestCard.getCode()) {
            retVal = "RequestCard";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestDateTime.getCode()) {
            retVal = "RequestDateTime";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestAmount.getCode()) {
            retVal = "RequestAmount";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandTransactionResult.getCode()) {
            retVal = "TransactionResult";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnAmountConfirm.getCode()) {
            retVal = "ReturnAmountConfirm";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnAmount.getCode()) {
            retVal = "ReturnAmount";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestFinalConfirm.getCode()) {
            retVal = "RequestFinalConfirm";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestPin.getCode()) {
            retVal = "RequestPin";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnMSRPin.getCode()) {
            retVal = "ReturnMSRPin";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestDataToServer.getCode()) {
            retVal = "RequestDataToServer";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnSetEMVSetting.getCode()) {
            retVal = "ReturnSetEMVSetting";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnEMVReportList.getCode()) {
            retVal = "ReturnEMVReportList";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnCAPKey.getCode()) {
            retVal = "ReturnSetCAPKey";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnOTACommand.getCode()) {
            retVal = "ReturnOTDCommand";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnAccountSelectResult.getCode()) {
            retVal = "ReturningAccountSelectResult";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnDisplayPromptResult.getCode()) {
            retVal = "ReturningDisplayPromptResult";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnCAPKListResponse.getCode()) {
            retVal = "ReturnCAPKListResponse";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReturnEMVSettingResponse.getCode()) {
            retVal = "ReturnEMVSettingResponse";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandRequestReceiptContent.getCode()) {
            retVal = "RequestReceiptContent";

        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandReceiptPrintResult.getCode()) {
            retVal = "ReceiptPrintResult";
        } else if (commandNum == BBPOSConsts.BBPOSCommandType.CommandEndPrintResult.getCode()) {
            retVal = "EndPrintResult";
        } else {
            retVal = "UnknownID";
        }
        return retVal;
    }

    /**
     * Writes the date as 12 decimal digits in the order yy MM dd HH mm ss, in the device's default
     * time zone, ready to send as six BCD bytes.
     */
    static String formatDateAsBcd(Date date) {
        // The formatter uses the default locale and time zone. Each field is parsed back to an
        // integer so that it can be padded again with Locale.US digits.
        String[] dateComps = new SimpleDateFormat("yy:MM:dd:HH:mm:ss").format(date).split(":");
        StringBuilder builder = new StringBuilder();
        for (String s : dateComps) {
            // Each decimal field is written as two decimal digits, giving one BCD byte. Example: a
            // day of 15 is written "15", and a year of 24 is written "24".
            builder.append(String.format(Locale.US, "%02d", Integer.valueOf(s)));
        }
        return builder.toString();
    }

    /**
     * Combines the contactless action codes of the two identifiers below into one value per tag.
     * The first value's digits come first and the second value's digits follow in place of the two
     * trailing zeros. Only applications that have a ContactlessActionCodeDefault entry are used,
     * and a later matching application overwrites keys from an earlier one.
     */
    static Hashtable<String, String> buildActionCodes(ArrayList<TerminalConfigurationApplication> applications) {
        //Builds the action codes based on the A0000000041010 and A0000000043060

        Hashtable<String, String> actionCodes = new Hashtable<>();

        HashMap<String, String> mastercardValues = new HashMap<>();
        HashMap<String, String> maestroValues = new HashMap<>();
        for (TerminalConfigurationApplication a : applications) {
            if (a.getIdentifier().equalsIgnoreCase("A0000000041010") && a.getIdValues().containsKey(BBPOSConfigAppTag.ContactlessActionCodeDefault.getAppTag())) {
                mastercardValues.putAll(a.getIdValues());
            } else if (a.getIdentifier().equalsIgnoreCase("A0000000043060") && a.getIdValues().containsKey(BBPOSConfigAppTag.ContactlessActionCodeDefault.getAppTag())) {
                maestroValues.putAll(a.getIdValues());
            }
        }

        // Each tag starts at "0000". Example: first value "AB" and second "CD" give "AB00" and
        // then "ABCD". With only the second value "CD", "0000" is cut to "00" and becomes "00CD".
        // With neither, the tag stays "0000".
        for (String key : BBPOSConsts.CONTACTLESS_ACTION_CODE_TAGS) {
            String defaultVal = "0000";

            //Apply Mastercard Values
            if (mastercardValues.containsKey(key)) {
                defaultVal = mastercardValues.get(key);
                defaultVal += "00";
            }

            //Apply Maestro Values
            if (maestroValues.containsKey(key)) {
                // Drops the last two characters: either the "00" added above or half of the "0000"
                // default.
                defaultVal = defaultVal.substring(0, defaultVal.length() - 2);
                defaultVal += maestroValues.get(key);
            }

            actionCodes.put(key, defaultVal);
        }

        return actionCodes;
    }

    /**
     * Null or empty counts as blank, and so does a string made only of F/f or only of 9. A mix
     * such as "9F" does not.
     */
    static boolean isBlankOrPadded(final String VALUE) {
        //Either blank or pattern of several 9's or f's or F's
        return VALUE == null || VALUE.isEmpty() || VALUE.matches("[Ff]+") || VALUE.matches("[9]+");
    }

    /**
     * Hex-encodes the data and applies isBlankOrPadded. For example, [0xFF, 0xFF] gives "FFFF" or
     * "ffff", and both count as blank.
     */
    static boolean isBlankData(ArrayList<Integer> data) {
        boolean retVal = false;
        if (data.size() == 0) {
            retVal = true;

        } else {
            String dataString = TlvCodec.toHexString(data, data.size());
            if (BbposPacketUtils.isBlankOrPadded(dataString)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Lays text out as rows 16 characters wide for the device display. Lines are split at a
     * literal "[EOL]" or at a newline with or without a carriage return, and each one is centred
     * by padding with spaces.
     */
    static String centerText(String inputString) {

        StringBuilder stringBuilder = new StringBuilder();


        String[] lines = inputString.split("\\[EOL]" + "|" + "\\r?\\n");

        //Each line is centred within 16 characters
        for (String line : lines) {
            int lineLength = line.length();
            int spaceLength = 16;
            // Half of the spare width goes on the left, rounded down. Example: "ABCD" has 4
            // characters, so jumpList is 6 and nextIndx is 10, giving six spaces and "ABCD". The
            // next format adds six trailing spaces to make 16.
            int jumpList = (spaceLength - lineLength) / 2;
            int nextIndx = jumpList + lineLength;

            // A line longer than 16 characters gives nextIndx no larger than its length, so
            // neither format changes it and that row is wider than 16.
            line = String.format("%" + nextIndx + "s", line);

            line = String.format("%1$-" + spaceLength + "s", line);

            // Rows are joined with no separator, so the display depends on the fixed 16-character
            // width to split them again.
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    /**
     * Gives the expected total size of the frame: the 4 header bytes, the payload length from
     * bytes 2 and 3, and one checksum byte. It returns -1 until the header and one more byte have
     * arrived. Example: length bytes 0x00 0x10 give 21.
     */
    static int getPacketLength(ArrayList<Integer> data) {
        if (data.size() < 5) {
            return -1;
        } else {
            int lengthOfData = (data.get(2) << 8) + data.get(3);
            return lengthOfData + 5;
        }
    }

    /**
     * Returns true only when the terminal values have both required tags and every application of
     * every config passes its checks. These are TAC tags for contact applications, limits (plus
     * action codes for three schemes) for contactless applications, no TerminalCapabilities tag,
     * and even-length values.
     */
    static boolean isConfigValid(TerminalConfigParser parser) {
        //Validate all config required information to build a config
        boolean isConfigValid = false;

        Hashtable<String, String> terminalValues = parser.terminalValues;

        // Terminal value keys are compared in lowercase. The application tag lookups below use the
        // tags as they are.
        if (terminalValues.containsKey(BBPOSTag.TerminalCapabilities.getTag().toLowerCase(Locale.US))
                && terminalValues.containsKey(BBPOSConfigAppTag.TerminalFloorLimit.getAppTag().toLowerCase(Locale.US))) {

            for (Config config : parser.configs) {
                for (TerminalConfigurationApplication application : config.getApplications()) {
                    HashMap<String, String> appConfigTags;
                    appConfigTags = application.getIdValues();

                    // The checks depend on the interface type. Applications of any other interface
                    // type only go through the two general checks that follow.
                    if (config.getInterfaceType() == Config.InterfaceType.ContactEMV) {
                        //Check the user has enter the TAC values
                        if (!appConfigTags.containsKey(BBPOSConfigAppTag.TACDefault.getAppTag())
                                || !appConfigTags.containsKey(BBPOSConfigAppTag.TACDenial.getAppTag())
                                || !appConfigTags.containsKey(BBPOSConfigAppTag.TACOnline.getAppTag())) {
                            return false;
                        }

                    } else if (config.getInterfaceType() == Config.InterfaceType.ContactlessEMV) {
                        //Mastercard, Maestro and Amex require action codes
                        if ((application.getIdentifier().toUpperCase().contains(CardSchemeID.MasterCard.getRid()) || application.getIdentifier().toUpperCase().contains(CardSchemeID.Maestro.getRid()) || application.getIdentifier().toUpperCase().contains(CardSchemeID.Amex.getRid()))
                                && (!appConfigTags.containsKey(BBPOSConfigAppTag.ContactlessActionCodeDefault.getAppTag())
                                || !appConfigTags.containsKey(BBPOSConfigAppTag.ContactlessActionCodeDenial.getAppTag())
                                || !appConfigTags.containsKey(BBPOSConfigAppTag.ContactlessActionCodeOnline.getAppTag()))) {
                            return false;
                        }
                        //Require Contactless Floor Limit, TXN Limit, and CVM Limit
                        if (!appConfigTags.containsKey(BBPOSConfigAppTag.ContactlessFloorLimit.getAppTag())
                                || !appConfigTags.containsKey(BBPOSConfigAppTag.ContactlessTXNLimit.getAppTag())
                                || !appConfigTags.containsKey(BBPOSConfigAppTag.ContactlessCVMRequiredLimit.getAppTag())) {
                            return false;
                        }
                    }

                    //Check that Terminal Configuration is not contained
                    if (appConfigTags.containsKey(BBPOSTag.TerminalCapabilities.getTag())) {
                        return false;     //Exit out of this method if there is a terminal configuration tag contained.
                    }

                    //Check that the tag in even length
                    for (String key : appConfigTags.keySet()) {
                        String value = appConfigTags.get(key);
                        if (value.length() % 2 != 0) {
                            return false;
                        }
                    }
                }
            }
            // This is also reached when there are no configs or applications at all, as long as
            // the two terminal tags are present.
            isConfigValid = true;
        }
        return isConfigValid;
    }

    /**
     * Keeps the applications whose identifier resolves to a card scheme accepted by the merchant
     * account for card payments in the configured currency. Input order is kept.
     */
    static ArrayList<TerminalConfigurationApplication> filterByCardSchemes(ArrayList<TerminalConfigurationApplication> applications, ChipDnaMobileProperties properties, Hashtable<String, String> orderTags) {
        //Get the Payment Schemes
        ArrayList<MerchantCardScheme> mechSchemes = properties.getMerchantAccounts().findAccountByMethod(PaymentMethod.Card, properties.getCurrency()).cardSchemes;

        //Loop through to find matching applications to payment schemes
        ArrayList<TerminalConfigurationApplication> filteredApplications = new ArrayList<>();
        for (TerminalConfigurationApplication app : applications) {
            for (MerchantCardScheme scheme : mechSchemes) {

                // The application is checked against each merchant scheme in turn and added once
                // for every scheme that matches, so repeated schemes add it more than once.
                CardSchemeID cardSchemeFromRid = CardSchemeID.fromRid(app.getIdentifier().toUpperCase());
                if (cardSchemeFromRid != null && cardSchemeFromRid.isSameScheme(scheme.getCardScheme())) {
                    //Add Application to our new Application List
                    filteredApplications.add(app);
                }
            }
        }
        return filteredApplications;
    }

    /**
     * Removes repeated application identifiers (ignoring case) from the list passed in, merges
     * their values, and returns the remaining applications. The action code tags are then removed
     * from the two identifiers whose codes buildActionCodes combines.
     */
    static ArrayList<TerminalConfigurationApplication> mergeDuplicateApplications(ArrayList<TerminalConfigurationApplication> configApplications) {
        ArrayList<TerminalConfigurationApplication> filteredApplications = new ArrayList<>();

        for (int i = 0; i < configApplications.size(); i++) {
            TerminalConfigurationApplication sourceApp = configApplications.get(i);
            for (int j = i + 1; j < configApplications.size(); j++) {
                TerminalConfigurationApplication compApp = configApplications.get(j);

                // For each i, the inner loop handles only the first later entry with the same
                // identifier. It removes that entry and stops, so removing from the list does not
                // shift an index that is still in use.
                if (sourceApp.getIdentifier().equalsIgnoreCase(compApp.getIdentifier())) {
                    if (sourceApp.equals(compApp)) {
                        configApplications.remove(j);
                        break;     //Loop through again with the remaining applications

                    } else {
                        // The values of the later entry replace matching keys in the earlier one,
                        // so the later entry wins for any tag the two share.
                        for (Map.Entry<String, String> entry : compApp.getIdValues().entrySet()) {
                            sourceApp.putValue(entry.getKey(), entry.getValue());
                        }
                        configApplications.remove(j);
                        break;     //Loop through again with the remaining applications
                    }
                }
            }

            // The removal goes through the map that getIdValues returns for the kept application.
            for (String actionCodeTag : BBPOSConsts.CONTACTLESS_ACTION_CODE_TAGS) {
                //Remove the action codes
                if (sourceApp.getIdentifier().equalsIgnoreCase("A0000000041010") || sourceApp.getIdentifier().equalsIgnoreCase("A0000000043060")) {
                    if (sourceApp.getIdValues().containsKey(actionCodeTag)) {
                        sourceApp.getIdValues().remove(actionCodeTag);
                    }

                }
            }
            filteredApplications.add(sourceApp);
        }

        return filteredApplications;
    }

    /**
     * Offline processing is refused when any "de" entry has a nonzero first byte. It is allowed
     * when there is no such entry. An empty "de" value throws on get(0).
     */
    static boolean isOfflineAllowed(ArrayList<TlvCodec.TlvEntry> tlvList) {
        for (TlvCodec.TlvEntry entry : tlvList) {
            if (entry.getName().equals("de")) {
                int value = entry.getValue().get(0);
                if (value != 0) return false;
            }
        }
        return true;
    }

    /**
     * Response codes are given relative to 0x8001 (32769). Example: 0x40 maps to the type whose
     * code is 0x8041. The first matching enum constant is returned, or null if none matches.
     */
    static BBPOSCommandType commandTypeFromCode(int responseCode) {
        BBPOSCommandType retVal = null;
        for (BBPOSCommandType type : BBPOSCommandType.values()) {
            if (type.getCode() == 32769 + responseCode) {
                retVal = type;
                break;
            }
        }
        return retVal;
    }

    /**
     * The service code from the card data takes priority. Chip tag 5F30 is used only when the card
     * data gives none.
     */
    static String getServiceCode(ArrayList<ICCTag> emvTags, Hashtable<BBPOSCardData, ArrayList<Integer>> responseCardData) {
        String serviceCode = getServiceCodeFromCardData(responseCardData);

        if (serviceCode == null) {
            serviceCode = getServiceCodeFromTags(emvTags);
        }
        return serviceCode;
    }

    /**
     * Needs at least two bytes. It formats them as four hex digits and keeps the first three.
     * Example: [0x20, 0x1F] gives "201f" and then "201".
     */
    private static String getServiceCodeFromCardData(Hashtable<BBPOSCardData, ArrayList<Integer>> responseCardData) {
        String serviceCode = null;
        if (responseCardData != null) {
            if (responseCardData.containsKey(BBPOSCardData.ServiceCode)) {
                ArrayList<Integer> serviceCodeVal = responseCardData.get(BBPOSCardData.ServiceCode);

                if (serviceCodeVal != null && serviceCodeVal.size() > 1) {
                    StringBuffer stringBuffer = new StringBuffer();
                    for (int i = 0; i < serviceCodeVal.size(); i++) {
                        if (i < 2) stringBuffer.append(String.format("%02x", serviceCodeVal.get(i)));
                    }

                    serviceCode = stringBuffer.toString().substring(0, 3);
                }
            }
        }
        return serviceCode;
    }

    private static String getServiceCodeFromTags(ArrayList<ICCTag> emvTags) {
        String serviceCode = null;
        if (emvTags != null && emvTags.size() > 0) {
            for (ICCTag iccTag : emvTags) {
                // Tag IDs are compared as strings with a "0x" prefix, ignoring case. If several
                // match, the last one wins.
                if (iccTag.getID().equalsIgnoreCase("0x5f30")) {
                    serviceCode = iccTag.getValue();
                }
            }
        }
        return serviceCode;
    }

    /**
     * Unlike getServiceCodeFromTags, this reads emvTags without a null check, so the list must not
     * be null. If several tags match, the last 0xC4 tag wins.
     */
    static String getTagC4Value(ArrayList<ICCTag> emvTags) {
        String c4Value = null;
        for (ICCTag iccTag : emvTags) {
            if (iccTag.getID().equalsIgnoreCase("0xc4")) {
                c4Value = iccTag.getValue();
            }
        }
        return c4Value;
    }

    /**
     * Keys are joined with no separator, in HashMap iteration order, which is not insertion order.
     * Only the app index tag is skipped, compared without regard to case.
     */
    static String joinKeysExceptAppIndex(HashMap<String, String> idValues) {
        StringBuilder builder = new StringBuilder();
        for (String key : idValues.keySet()) {
            if (!key.equalsIgnoreCase(BBPOSTag.AppIndex.getTag())) {
                builder.append(key);
            }
        }
        return builder.toString();
    }

    static void validateSessionKeys(HashMap<String, String> xmlKeys) throws ConfigurationException {
        // There must be exactly four entries, and with all four required names present no other
        // key can be in the map.
        if(xmlKeys == null || xmlKeys.size() != 4){
            throw new ConfigurationException(ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
        }

        if(xmlKeys.get("SessionKeyEncrypted01") == null || xmlKeys.get("SessionKey01") == null
                || xmlKeys.get("SessionKeyEncrypted02") == null || xmlKeys.get("SessionKey02") == null){
            throw new ConfigurationException(ConfigurationErrorCode.FailedToRetrieveFirmwareUpdateSessionKeys);
        }

        for(String key : xmlKeys.keySet()){
            String val = xmlKeys.get(key);
            // Each value must be at least 48 characters of hex as TlvCodec.isHexString judges it.
            // The error code here is different from the one for missing keys, so callers can tell
            // the two cases apart.
            if(val.length() < 48 || ! TlvCodec.isHexString(val)){
                throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateSessionKeyInvalid);
            }
        }

    }

    /**
     * The command code of a frame: bytes 4 and 5, after the 4-byte header.
     */
    static ArrayList<Integer> getCommandId(ArrayList<Integer> data) {
        return new ArrayList<>(data.subList(4, 6));
    }

    /**
     * A check-card result is usable only when it reports the card status (DF50).
     */
    static boolean isCheckCardResultValid(ArrayList<TlvCodec.TlvEntry> tlvList) {
        // A df50 entry with an empty value is skipped, but a later df50 entry with data still
        // counts. An empty list returns false.
        for (TlvCodec.TlvEntry entry : tlvList) {
            if (entry.getName().equals("df50") && entry.getValue().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Track 2 as text: from the swiped card data when given, otherwise from the chip's track 2
     * equivalent data (tag 57), with the 'D' separator as '='. Null when neither has it.
     */
    static String getTrack2Equivalent(ArrayList<ICCTag> emvTags, Hashtable<BBPOSCardData, ArrayList<Integer>> cardData) {
        // Swiped Track2 data is used whenever its key is present, even if parsing leaves an empty
        // string.
        if (cardData != null && cardData.containsKey(BBPOSCardData.Track2)) {
            ArrayList<Integer> track2 = cardData.get(BBPOSCardData.Track2);
            return parseTrack2(TlvCodec.toHexString(track2, track2.size()));
        }
        if (emvTags != null) {
            for (ICCTag tag : emvTags) {
                if (tag.getID().equalsIgnoreCase("0x57")) {
                    String value = tag.getValue().toUpperCase(Locale.US);
                    // Only the first tag 57 is used. It is cut at the first 'F' padding digit.
                    // Example: "1234D5678F" gives "1234=5678".
                    int end = value.indexOf('F');
                    return (end != -1 ? value.substring(0, end) : value).replace('D', '=');
                }
            }
        }
        return null;
    }

    /**
     * The PAN from the chip (tag 5A) with all but the first six and last four digits masked.
     */
    static String getMaskedPan(ArrayList<ICCTag> emvTags) {
        if (emvTags != null) {
            for (ICCTag tag : emvTags) {
                // The first 5A tag found is the one masked.
                if (tag.getID().equalsIgnoreCase("0x5a")) {
                    return CardDataUtils.maskDigits(tag.getValue(), 6);
                }
            }
        }
        return null;
    }

    /**
     * Swiped track 2 arrives as ASCII in hex; the text is returned without its start and end
     * sentinels (';' and '?') and without padding.
     */
    static String parseTrack2(String hex) {
        StringBuilder track = new StringBuilder();
        // Reads two hex digits at a time, so an odd final digit is ignored and a non-hex pair
        // throws NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int ch = Integer.parseInt(hex.substring(i, i + 2), 16);
            // Zero bytes are dropped together with the sentinels. Example: "3B313233" is ';', '1',
            // '2', '3', which gives "123".
            if (ch == 0 || ch == ';' || ch == '?') {
                continue;
            }
            track.append((char) ch);
        }
        return track.toString();
    }
}
