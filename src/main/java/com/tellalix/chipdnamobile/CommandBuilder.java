/*
 * Turns high-level requests (session setup, device info, amounts, EMV start, prompts,
 * cancellation, EMV and CAPK configuration, online results, receipts and OTA firmware transfer)
 * into CommandPacket objects ready to send to the card reader. Nearly every builder creates a root
 * TlvNode whose tag is the command's value shifted left one byte, adds fixed-tag children, and
 * passes it to buildPacket. buildPacket encodes the tree, appends the data and then a crc8 of
 * those same bytes. The two handshake builders skip that path and append raw bytes. encodeTlv
 * flattens configuration elements into a hex string, and buildOtaPacket adds the common OTA header
 * element before per-message elements.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSCommandType;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSConfigAppTag;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSFirmwareFileTLV;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSPacketType;
import com.tellalix.chipdnamobile.BBPOSConsts.BBPOSTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Builds the command packets sent to the BBPOS device.
 */
class CommandBuilder {

    /**
     * Builds raw-bytes packets (for initial handshake stage)
     */
    static CommandPacket initSession() {
        // Packet type None plus verbatim bytes: unlike buildPacket, nothing is TLV-encoded and no
        // crc8 is appended here, so the byte string must already be complete.
        CommandPacket pk = new CommandPacket(BBPOSCommandType.CommandInitSession, BBPOSPacketType.None);
        pk.appendBytes(TlvCodec.hexToBytes("5507003F000003E801CE"));
        return pk;
    }

    static CommandPacket initBluetooth() {
        // Same raw, checksum-less construction as initSession, with its own fixed byte string and
        // command type.
        CommandPacket pk = new CommandPacket(BBPOSCommandType.CommandInitBluetooth, BBPOSPacketType.None);
        pk.appendBytes(TlvCodec.hexToBytes("AA508000031003E84BBB"));
        return pk;
    }

    /**
     * Builds the command packet requesting device info.
     */
    static CommandPacket requestDeviceInfo() {
        // The message tag is the command value in the high byte and zero in the low byte, e.g. a
        // value of 0x81 gives 0x8100; every TLV builder in this class derives its root tag this
        // way.
        int msgType = BBPOSCommandType.CommandRequestDeviceInfo.getValue() * 0x100 + 0;
        TlvNode tlvRequest = new TlvNode(msgType);
        // A fixed byte string is sent under 0xdf0a; requestEmvSetting uses the same tag but takes
        // its bytes from the caller.
        tlvRequest.addChild(0xdf0a, TlvCodec.hexToBytes("DF834FD3DF25D7DF12D5D6DF3ADF5EDF5DD8DF8239DADBDF3FDF40DF8227DF8228DF826EDF05DF06DF07"));
        return buildPacket(BBPOSCommandType.CommandRequestDeviceInfo, tlvRequest);
    }

    /**
     *  Builds a packet requesting the CAPK-list
     */
    static CommandPacket requestCapkList(String capkLocation) {
        int msgType = BBPOSCommandType.CommandRequestCAPKList.getValue() * 0x100 + 0;
        TlvNode tlvRoot = new TlvNode(msgType);

        // capkLocation must be an even-length hex string; setCapk sends the key location under
        // this same 0xdf824a tag.
        tlvRoot.addChild(0xdf824a, TlvCodec.hexToBytes(capkLocation));
        return buildPacket(BBPOSCommandType.CommandRequestCAPKList, tlvRoot);
    }


    /**
     * Wraps a TLV tree into a command packet followed by its checksum.
     *
     * @param cmd            The command type
     * @param packet         The TLV payload.
     */
    static CommandPacket buildPacket(BBPOSCommandType cmd, TlvNode packet) {
        // The CommandPacket created here starts the packet, and everything appended below follows
        // it in order.
        CommandPacket command = new CommandPacket(cmd);

        // Data is TLV-encoded
        byte[] data = TlvCodec2.encode(packet);

        // Data goes in first, then one crc8 byte computed over exactly these encoded TLV bytes;
        // the checksum does not cover whatever the CommandPacket itself adds around the data.
        command.appendDataBytes(data);

        // Calc and append crc
        command.appendIntByte(BbposPacketUtils.crc8(data));
        return command;
    }

    /**
     * Sends the amounts and currency details only, with a fixed timeout; startEmv repeats the same
     * amount and currency elements along with the transaction fields.
     */
    static CommandPacket setAmount(long authAmount, long otherAmount, Currency currency) {
        int msgType = BBPOSCommandType.CommandSetAmount.getValue() * 0x100 + 0;

        //  Format amounts zero-padded into 12-digit fields
        TlvNode request = new TlvNode(msgType);
        // Amounts are zero-padded to twelve decimal digits and handed to hexToBytes as digit
        // pairs, e.g. 1234 becomes "000000001234" and so six bytes; values above 999999999999
        // produce a longer string.
        String authAmountStr = String.format(Locale.US, "%012d", authAmount);
        request.addChild(0x9F02, TlvCodec.hexToBytes(authAmountStr));
        authAmountStr = String.format(Locale.US, "%012d", otherAmount);
        request.addChild(0x9F03, TlvCodec.hexToBytes(authAmountStr));
        // A leading "0" is put in front of the numeric code, e.g. "826" becomes "0826", an
        // even-length string of two bytes.
        String currencyCode = String.format("0%s", currency.getNumericCode());
        request.addChild(0x5F2A, TlvCodec.hexToBytes(currencyCode));
        // The exponent is written as two decimal digits, e.g. 2 gives "02".
        String exponent = String.format(Locale.US, "%02d", currency.getExponent());
        request.addChild(0x5F36, TlvCodec.hexToBytes(exponent));
        // The character code is mapped through translateCurrencyCode, and the result is used both
        // as a format pattern and as hex input for 0xDF32.
        String currencyName = String.format(BbposPacketUtils.translateCurrencyCode(currency.getCharCode()));
        request.addChild(0xDF32, TlvCodec.hexToBytes(currencyName));
        // "0060" is the fixed timeout value sent with this command.
        String defaultTimeout = "0060";
        request.addChild(0xDF65, TlvCodec.hexToBytes(defaultTimeout));

        return buildPacket(BBPOSCommandType.CommandSetAmount, request);
    }

    /**
     * All arguments are encoded into one StartEMV request; transactionTime must be a hex string of
     * at least four characters, because the test-card branch slices it.
     */
    static CommandPacket startEmv(boolean forceOnline,
                                  long authAmount,
                                  long otherAmount,
                                  Currency currency,
                                  int cardTypeViaRequest,
                                  int transactionType,
                                  String transactionTime,
                                  boolean useTestCards,
                                  Date requestTime) {
        int msgType = BBPOSCommandType.CommandStartEMV.getValue() * 0x100 + 0;

        // With test cards the second byte is replaced by 0x28
        if (useTestCards) {
            // Characters 2 and 3 form the second byte, e.g. "E0F8C8" becomes "E028C8"; the result,
            // changed or not, is sent under tag 0x9F33 further down.
            transactionTime = transactionTime.substring(0, 2) + "28" + transactionTime.substring(4);
        }

        TlvNode request = new TlvNode(msgType);
        // transactionType is written with %02x, so 32 becomes "20", whereas enableAccountSelect's
        // %02d would turn 32 into "32".
        String tranType = String.format("%02x", transactionType);
        request.addChild(0xdf0e, TlvCodec.hexToBytes(tranType));
        // forceOnline is sent as a single byte, 01 when set and 00 otherwise.
        request.addChild(0xdf20, (forceOnline ? TlvCodec.hexToBytes("01") : TlvCodec.hexToBytes("00")));
        // Required
        tranType = String.format("%02x", cardTypeViaRequest);
        // cardTypeViaRequest is also hex-formatted and goes under tag 0x9C.
        request.addChild(0x9C, TlvCodec.hexToBytes(tranType));
        // Format the transaction's date ..
        String date = BbposPacketUtils.formatDateAsBcd(requestTime);
        // formatDateAsBcd renders requestTime as a string that is then passed through hexToBytes.
        request.addChild(0xDF04, TlvCodec.hexToBytes(date));
        // Required
        request.addChild(0x9F33, TlvCodec.hexToBytes(transactionTime));
        // Default timeouts
        String defaultTimeout = "0060";
        // The same "0060" value is sent for three timeout tags, while 0xdf67 gets the fixed bytes
        // 0x99 0x99.
        request.addChild(0xdf60, TlvCodec.hexToBytes(defaultTimeout));
        request.addChild(0xdf61, TlvCodec.hexToBytes(defaultTimeout));
        request.addChild(0xdf64, TlvCodec.hexToBytes(defaultTimeout));
        request.addChild(0xdf67, new byte[]{(byte) 0x99, (byte) 0x99});
        // AMOUNT_AUTHORISED (numeric)
        String authAmountStr = String.format(Locale.US, "%012d", authAmount);
        // Both amounts use the same twelve-digit zero padding as setAmount.
        String otherAmountStr = String.format(Locale.US, "%012d", otherAmount);
        request.addChild(0x9F02, TlvCodec.hexToBytes(authAmountStr));
        // Amount other
        request.addChild(0x9F03, TlvCodec.hexToBytes(otherAmountStr));
        //  TRANSACTION_CURRENCY_CODE
        String currencyCode = String.format("0%s", currency.getNumericCode());
        // Currency code, exponent and name are encoded exactly as in setAmount and
        // enableAmountEntry.
        request.addChild(0x5F2A, TlvCodec.hexToBytes(currencyCode));
        String exponent = String.format(Locale.US, "%02d", currency.getExponent());
        request.addChild(0x5F36, TlvCodec.hexToBytes(exponent));
        String currencyName = String.format(BbposPacketUtils.translateCurrencyCode(currency.getCharCode()));
        request.addChild(0xDF32, TlvCodec.hexToBytes(currencyName));

        return buildPacket(BBPOSCommandType.CommandStartEMV, request);
    }

    static CommandPacket checkCardResult(boolean accepted) {
        int msgType = BBPOSCommandType.ResponseCheckCardResult.getValue() * 0x100 + 0;
        TlvNode tlvResult = new TlvNode(msgType);
        //  Success or user-cancel-code

        String result = accepted ? "00" : "01";
        // Tag 0xde carries a single byte, 00 when accepted and 01 otherwise; returnMsrPin writes
        // the same tag as decimal 222.
        tlvResult.addChild(0xde, TlvCodec.hexToBytes(result));
        CommandPacket request = buildPacket(BBPOSCommandType.ResponseCheckCardResult, tlvResult);
        // The result is sent without waiting for a device reply.
        request.setExpectsResponse(false);
        return request;
    }

    static CommandPacket enableAccountSelect(int accountType) {
        int msgType = BBPOSCommandType.CommandRequestEnableAccountSelectMode.getValue() * 0x100 + 0;
        TlvNode tlvRequest = new TlvNode(msgType);
        // accountType uses decimal %02d, so 3 becomes "03" and 12 becomes "12"; values above 99
        // yield more than one byte.
        String acctType = String.format(Locale.US, "%02d", accountType);
        tlvRequest.addChild(0xdf860d, TlvCodec.hexToBytes(acctType));
        return buildPacket(BBPOSCommandType.CommandRequestEnableAccountSelectMode, tlvRequest);
    }

    /**
     * @param messageText: ASCII message text.
     * @param messageDisplayType: The display type
     * @param timeout: The timeout
     */
    static CommandPacket displayPrompt(String messageText, BBPOSConsts.BBPOSDisplayType messageDisplayType, int timeout) {
        //  Send the prompt text
        int msgType = BBPOSCommandType.CommandDisplayPromptOnDevice.getValue() * 0x100 + 0;
        TlvNode tlv = new TlvNode(msgType);
        // The timeout becomes four decimal digits, e.g. 30 gives "0030".
        String messageTimeout = String.format(Locale.US, "%04d", timeout);
        tlv.addChild(0xdf8521, TlvCodec.hexToBytes(messageTimeout));
        // The text goes through stringToBytes rather than hexToBytes, so it is sent as characters,
        // not parsed as hex.
        tlv.addChild(0xdf8522, TlvCodec.stringToBytes(messageText));
        // The display type's value is written as two decimal digits.
        String messageId = String.format(Locale.US, "%02d", messageDisplayType.getValue());
        tlv.addChild(0xdf8523, TlvCodec.hexToBytes(messageId));
        return buildPacket(BBPOSCommandType.CommandDisplayPromptOnDevice, tlv);
    }

    /**
     * Builds a CancelProcess command for a prior command.
     *
     * @param priorCommand Command to cancel.
     */
    static CommandPacket cancelProcess(BBPOSCommandType priorCommand) {
        String cmdId;
        // The 0xdf59 payload names the command to stop; the switch below maps some commands to a
        // fixed code instead of their own tag.
        int msgType = BBPOSCommandType.CommandCancelProcess.getValue() * 0x100 + 0;
        TlvNode tlv = new TlvNode(msgType);
        // Some commands are cancelled with a different code
        switch (priorCommand) {
            // Card request and EMV card data share one cancel code, and both account-select
            // commands share another.
            case ResponseRequestCard:
            case CommandRequestEMVCardData:
                cmdId = "8100";
                break;

            case CommandSetAmount:
                cmdId = "8206";
                break;

            case CommandRequestEnableAmountEntryMode:
                cmdId = "8202";
                break;

            case CommandRequestEnableMSRPinEntryMode:
                cmdId = "8104";
                break;

            case CommandDisplayPromptOnDevice:
                cmdId = "8134";
                break;

            case ResponseTransactionResult:
                cmdId = "8227";
                break;

            case CommandRequestEnableAccountSelectMode:
            case ResponseReturnAccountSelectResult:
                cmdId = "8130";
                break;

            // Other commands use their own root tag as four hex digits, e.g. a value of 0x12 gives
            // "1200"; values above 0xFF give more digits.
            default:
                // General case
                cmdId = String.format("%04x", priorCommand.getValue() * 0x100 + 0);
                break;
        }

        // Specify the command to be cancelled
        tlv.addChild(0xdf59, TlvCodec.hexToBytes(cmdId));
        return buildPacket(BBPOSCommandType.CommandCancelProcess, tlv);
    }

    /**
     * Builds a simple packet only containing the command type.
     *
     * @param cmd Command to encode.
     * @return The packet, not expecting a response.
     */
    static CommandPacket buildTypeOnly(BBPOSCommandType cmd) {
        // The root has no children, so the packet holds just the empty command TLV and its crc8.
        int msgType = cmd.getValue() * 0x100 + 0;
        TlvNode root = new TlvNode(msgType);
        CommandPacket rslt = buildPacket(cmd, root);
        // The packet is marked as not expecting a reply, and its command type is set again after
        // buildPacket.
        rslt.setExpectsResponse(false);
        rslt.setCommandType(cmd);
        return rslt;
    }

    /**
     * Sets the EnableAmountEntry mode
     *
     * @param currency The currency instance
     * @return The encoded packet
     */
    static CommandPacket enableAmountEntry(Currency currency) {
        //  Build the TLV-encoded payload for this mode
        int msgType = BBPOSCommandType.CommandRequestEnableAmountEntryMode.getValue() * 0x100 + 0;
        // Only the currency elements are sent, encoded the same way as in setAmount, with no
        // amounts.
        TlvNode tlv = new TlvNode(msgType);
        // The numeric code is prefixed with "0" to make an even-length hex string.
        String currencyCode = String.format("0%s", currency.getNumericCode());
        tlv.addChild(0x5F2A, TlvCodec.hexToBytes(currencyCode));
        String exponent = String.format(Locale.US, "%02d", currency.getExponent());
        tlv.addChild(0x5F36, TlvCodec.hexToBytes(exponent));
        String currencyName = String.format(BbposPacketUtils.translateCurrencyCode(currency.getCharCode()));
        tlv.addChild(0xDF32, TlvCodec.hexToBytes(currencyName));
        return buildPacket(BBPOSCommandType.CommandRequestEnableAmountEntryMode, tlv);
    }

    static CommandPacket enableMsrPinEntry() {
        int msgType = BBPOSCommandType.CommandRequestEnableMSRPinEntryMode.getValue() * 0x100 + 0;
        TlvNode tlv = new TlvNode(msgType);
        // A timeout of 10 is written as "0010".
        String timeout = String.format(Locale.US, "%04d", 10);
        // Timeout
        tlv.addChild(0xdf61, TlvCodec.hexToBytes(timeout));
        return buildPacket(BBPOSCommandType.CommandRequestEnableMSRPinEntryMode, tlv);
    }

    static CommandPacket returnMsrPin(boolean accepted) {
        int msgType = BBPOSCommandType.ResponseReturnMSRPin.getValue() * 0x100 + 0;
        TlvNode rslt = new TlvNode(msgType);
        String rsp = (accepted ? "00" : "01");
        // 222 is 0xde, the same result tag that checkCardResult uses.
        rslt.addChild(222, TlvCodec.hexToBytes(rsp));
        CommandPacket response = buildPacket(BBPOSCommandType.ResponseReturnMSRPin, rslt);
        // Like checkCardResult, this reply is sent without awaiting a device response.
        response.setExpectsResponse(false);
        return response;
    }

    static CommandPacket returnFinalConfirm(boolean accept) {
        int msgType = BBPOSCommandType.CommandReturnFinalConfirmResult.getValue() * 0x100 + 0;
        TlvNode tlv = new TlvNode(msgType);
        String cmd = accept ? "00" : "01";
        // Same 00/01 encoding under 0xde, but this packet is left expecting a response.
        tlv.addChild(0xde, TlvCodec.hexToBytes(cmd));
        return buildPacket(BBPOSCommandType.CommandReturnFinalConfirmResult, tlv);
    }

    static CommandPacket requestEmvSetting(String seq, String tag) {
        int msgType = BBPOSCommandType.CommandRequestEMVSetting.getValue() * 0x100 + 0;
        TlvNode tlvRequest = new TlvNode(msgType);
        // tag must be an even-length hex string.
        tlvRequest.addChild(0xdf0a, TlvCodec.hexToBytes(tag));

        if (seq != null) {
            // seq is parsed as hex, incremented and zero-padded to eight hex digits, e.g.
            // "0000000f" gives "00000010"; input that is not hex, or exceeds Integer.MAX_VALUE,
            // makes parseInt throw.
            String s = String.format("%1$8s", Integer.toHexString(Integer.parseInt(seq, 16) + 1)).replace(' ', '0');
            tlvRequest.addChild(0x00df837c, TlvCodec.hexToBytes(s));
        }

        return buildPacket(BBPOSCommandType.CommandRequestEMVSetting, tlvRequest);
    }

    static CommandPacket requestEmvReportList() {
        int msgType = BBPOSCommandType.CommandRequestEMVReportList.getValue() * 0x100 + 0;
        // Sends an empty request: just the command tag, with no children.
        TlvNode tlvRequest = new TlvNode(msgType);
        return buildPacket(BBPOSCommandType.CommandRequestEMVReportList, tlvRequest);
    }

    static CommandPacket requestEmvReport(String tag) {
        int msgType = BBPOSCommandType.CommandRequestEMVReport.getValue() * 0x100 + 0;
        TlvNode tlvRequest = new TlvNode(msgType);
        // The caller's hex tag goes under 0xdf24, which selectApplicationResult also uses.
        tlvRequest.addChild(0xdf24, TlvCodec.hexToBytes(tag));
        return buildPacket(BBPOSCommandType.CommandRequestEMVReport, tlvRequest);
    }

    /**
     * Values in configurationParams must be even-length hex strings keyed by their hex tag; a null
     * value would fail in encodeTlv.
     */
    static CommandPacket setEmvSettings(Hashtable<String, String> configurationParams) {
        int msgType = BBPOSCommandType.CommandRequestSetEMVSetting.getValue() * 0x100 + 0;
        //  Build the tlv-encoded payload
        TlvNode tlvRequest = new TlvNode(msgType);
        StringBuilder builder = new StringBuilder();

        // Add each configuration data element to the payload
        Iterator<String> itr = configurationParams.keySet().iterator();
        // Hashtable iteration order is unspecified, so the order of elements in the payload can
        // vary between runs.
        while (itr.hasNext()) {
            String tag = itr.next();
            // Entries keyed by the TerminalCapabilities tag are left out of the payload.
            if (!tag.equals(BBPOSTag.TerminalCapabilities.getValue())) {
                String value = configurationParams.get(tag);
                builder.append(encodeTlv(tag, value));
            }
        }

        // Add the encoded payload to the packet
        String s = builder.toString();
        // The concatenated tag-length-value hex is converted once and nested as the value of tag
        // 0xE1.
        tlvRequest.addChild(0x000000E1, TlvCodec.hexToBytes(s));
        return buildPacket(BBPOSCommandType.CommandRequestSetEMVSetting, tlvRequest);
    }

    static CommandPacket setEmvApplication(TerminalConfigurationApplication appSetting) {
        int msgType = BBPOSCommandType.CommandRequestSetEMVSetting.getValue() * 0x100 + 0;
        //  Build the tlv-encoded payload
        TlvNode tlvRequest = new TlvNode(msgType);

        StringBuilder builder = new StringBuilder();
        // The AID element is always written first, before any of the id values.
        HashMap<String, String> values = appSetting.getIdValues();
        // Add the AID
        builder.append(encodeTlv(BBPOSConfigAppTag.AID.getValue(), appSetting.getIdentifier()));

        // Add each configuration data element to the payload
        Iterator<String> itr = values.keySet().iterator();

        // HashMap order is unspecified, so only the AID's leading position is fixed; the
        // TerminalCapabilities tag is skipped as in setEmvSettings.
        while (itr.hasNext()) {
            String tag = itr.next();
            if (!tag.equals(BBPOSTag.TerminalCapabilities.getValue())) {
                String value = values.get(tag);
                builder.append(encodeTlv(tag, value));
            }
        }

        // Add the encoded payload
        tlvRequest.addChild(0x000000E1, TlvCodec.hexToBytes(builder.toString()));
        //  Builds the message
        return buildPacket(BBPOSCommandType.CommandRequestSetEMVSetting, tlvRequest);
    }

    // Like setEmvApplication, but also appends an AID of all f's
    static CommandPacket setEmvApplicationWithDefault(TerminalConfigurationApplication appSetting) {
        int msgType = BBPOSCommandType.CommandRequestSetEMVSetting.getValue() * 0x100 + 0;
        //  Build the tlv-encoded payload
        TlvNode tlvRequest = new TlvNode(msgType);
        StringBuilder builder = new StringBuilder();
        HashMap<String, String> values = appSetting.getIdValues();

        // Add the AID
        builder.append(encodeTlv(BBPOSConfigAppTag.AID.getValue(), appSetting.getIdentifier()));

        // Add each configuration data element to the payload
        Iterator<String> itr = values.keySet().iterator();

        while (itr.hasNext()) {
            String tag = itr.next();
            if (!tag.equals(BBPOSTag.TerminalCapabilities.getValue())) {
                String value = values.get(tag);
                builder.append(encodeTlv(tag, value));
            }
        }

        // Add the default AID
        String s = "ffffffffffffffff";
        // A second AID element of eight 0xff bytes is appended after all other elements, giving
        // the AID tag followed by "08ffffffffffffffff".
        builder.append(encodeTlv(BBPOSConfigAppTag.AID.getValue(), s));
        String rslt = builder.toString();
        // Add the encoded payload
        tlvRequest.addChild(0x000000E1, TlvCodec.hexToBytes(rslt));

        //  Builds the message
        return buildPacket(BBPOSCommandType.CommandRequestSetEMVSetting, tlvRequest);
    }

    /**
     * Builds one element as a hex string: tag, a one-byte length, then value; e.g. ("8a", "3030")
     * gives "8a023030", and an empty value gives "8a00".
     */
    private static String encodeTlv(String tag, String value) {
        // The length is the value's hex length halved, so an odd-length value drops its last half
        // byte from the count.
        int len = value.length() / 2;
        // The count is left-padded with '0' to two hex digits; a length of 256 bytes or more
        // produces three or more digits rather than one byte.
        String lenStr = String.format("%1$2s", Integer.toHexString(len)).replace(' ', '0');
        return tag + lenStr + value;
    }

    /**
     * All seven keys read below must be present in capk as hex strings; each is sent under its
     * fixed tag in this order.
     */
    static CommandPacket setCapk(Hashtable<String, String> capk) {
        int msgType = BBPOSCommandType.CommandRequestSetCAPK.getValue() * 0x100 + 0;
        // Build the tlv
        TlvNode tlvRequest = new TlvNode(msgType);

        // Add the file location tag
        tlvRequest.addChild(0xdf824a, TlvCodec.hexToBytes(capk.get(BBPOSTag.CAPKeyLocation.getValue())));

        // Add the key values
        tlvRequest.addChild(0xdf824b, TlvCodec.hexToBytes(capk.get(BBPOSTag.RID.getValue())));

        // The key index goes under 0x9f22, the key size under 0xdf8250 and the checksum under
        // 0xdf824f.
        tlvRequest.addChild(0x9f22, TlvCodec.hexToBytes(capk.get(BBPOSTag.CAPKeyIndex.getValue())));

        tlvRequest.addChild(0xdf824d, TlvCodec.hexToBytes(capk.get(BBPOSTag.CAPKeyExponent.getValue())));

        tlvRequest.addChild(0xdf8250, TlvCodec.hexToBytes(capk.get(BBPOSTag.CAPKeySize.getValue())));

        tlvRequest.addChild(0xdf824e, TlvCodec.hexToBytes(capk.get(BBPOSTag.CAPKeyModulus.getValue())));

        tlvRequest.addChild(0xdf824f, TlvCodec.hexToBytes(capk.get(BBPOSTag.CAPKeyChecksum.getValue())));

        return buildPacket(BBPOSCommandType.CommandRequestSetCAPK, tlvRequest);
    }

    /**
     * Build a response to the host, passing along the payment network's (server-supplied) AC response
     *
     * @param onlineResult: Encoding the reported server response
     * @return An encoded packet ready for sending
     */
    static CommandPacket returnOnlineResult(AuthResponse onlineResult) {
        // There are three outcomes: no usable result sends 0xdf3b holding "8a00", an empty tag
        // list sends an empty 0xdf3b, and otherwise the selected ICC tags are re-encoded into
        // 0xdf3b.
        int msgType = BBPOSCommandType.CommandReturnOnlineProcessResult.getValue() * 0x100 + 0;
        TlvNode root = new TlvNode(msgType);

        // Add the auth data
        if ((onlineResult != null) && (onlineResult.getOnlineResult() != OnlineResult.Empty)) {
            // IDs are matched ignoring case, so "0X91" also matches; any other tag ID is dropped.
            List<ICCTag> tags = onlineResult.getICCTags();
            if ((tags != null) && (tags.size() > 0)) {
                StringBuilder builder = new StringBuilder();
                boolean iccTagPresent = false;
                for (ICCTag tag : tags) {
                    if ("0x91".compareToIgnoreCase(tag.getID()) == 0) {
                        builder.append(encodeTlv("91", tag.getValue()));
                    } else if ("0x8a".compareToIgnoreCase(tag.getID()) == 0) {
                        // A supplied 0x8a tag is copied as is and suppresses the fallback value
                        // added below.
                        builder.append(encodeTlv("8a", tag.getValue()));
                        iccTagPresent = true;
                    } else if ("IssuerScriptData".compareToIgnoreCase(tag.getID()) == 0) {
                        // The script value is taken to begin with its own tag byte and one length
                        // byte, which substring(4) removes before re-wrapping, e.g.
                        // "7105AABBCCDDEE" becomes "7105AABBCCDDEE" again.
                        String value = tag.getValue();
                        // Anything not starting with "71" is sent under tag 72.
                        if (value.startsWith("71")) {
                            builder.append(encodeTlv("71", value.substring(4)));
                        } else {
                            builder.append(encodeTlv("72", value.substring(4)));
                        }
                    }
                }

                // Add tag 0x8A from the result if it was not supplied
                if (!iccTagPresent) {
                    // Only Approved, PartialApproval and VoiceReferralRequired choose the first
                    // value; every other outcome gets the second.
                    boolean approved = onlineResult.getOnlineResult() == OnlineResult.Approved
                            || onlineResult.getOnlineResult() == OnlineResult.PartialApproval
                            || onlineResult.getOnlineResult() == OnlineResult.VoiceReferralRequired;

                    String s = approved ? "3030" : "3035";
                    builder.append(encodeTlv("8a", s));
                }

                // The whole hex string is converted once and sent as the value of 0xdf3b.
                root.addChild(0xdf3b, TlvCodec.hexToBytes(builder.toString()));
            } else {
                // A result with no tags still sends 0xdf3b, with empty content.
                root.addChild(0xdf3b, TlvCodec.hexToBytes(""));
            }
            return buildPacket(BBPOSCommandType.CommandReturnOnlineProcessResult, root);
        } else {
            // When onlineResult is null or Empty, the payload is an empty 8a element, i.e. "8a00".
            root.addChild(0xdf3b, TlvCodec.hexToBytes(encodeTlv("8a", "")));
            return buildPacket(BBPOSCommandType.CommandReturnOnlineProcessResult, root);
        }
    }

    /**
     * Creates a packet that when sent to a device, instructs it to perform a check for present card
     *
     * @param transactionType The transaction type
     * @return An encoded packet ready for sending to the device
     */
    static CommandPacket enableCheckCard(int transactionType) {
        int msgType = BBPOSCommandType.CommandRequestEnableCheckCardMode.getValue() * 0x100 + 0;
        //  Build the payload
        TlvNode tlv = new TlvNode(msgType);
        // transactionType is hex-formatted, as in startEmv, and sent with a "0060" timeout under
        // 0xdf60.
        String rslt = String.format("%02x", transactionType);
        tlv.addChild(0xdf0e, TlvCodec.hexToBytes(rslt));
        //  Default timeout
        String defaultTimeout = "0060";
        tlv.addChild(0xdf60, TlvCodec.hexToBytes(defaultTimeout));
        return buildPacket(BBPOSCommandType.CommandRequestEnableCheckCardMode, tlv);
    }

    /**
     * Creates a packet that when sent to a device, instructs it to start a transaction for a present EMV card
     *
     * @return An encoded packet ready for sending to the device
     */
    static CommandPacket requestEmvCardData() {
        int msgType = BBPOSCommandType.CommandRequestEMVCardData.getValue() * 0x100 + 0;
        //  Build the payload
        TlvNode tlv = new TlvNode(msgType);
        // A fixed byte 00 is sent under 0xdf23.
        String rslt = String.format("00");
        tlv.addChild(0xdf23, TlvCodec.hexToBytes(rslt));
        //  Default timeout
        String defaultTimeout = "0120";
        // The same "0120" value is used for both timeout tags, in place of the "0060" used
        // elsewhere.
        tlv.addChild(0xdf64, TlvCodec.hexToBytes(defaultTimeout));
        tlv.addChild(0xdf60, TlvCodec.hexToBytes(defaultTimeout));
        return buildPacket(BBPOSCommandType.CommandRequestEMVCardData, tlv);
    }

    /**
     * Requests printing of the given number of copies with a fixed "0060" timeout.
     */
    static CommandPacket printReceipt(int copies) {
        int msgType = BBPOSCommandType.CommandRequestPrintReceipt.getValue() * 0x100 + 0;
        //  Build the payload
        TlvNode tlv = new TlvNode(msgType);

        //format copies
        String rslt = String.format(Locale.US, "%02d", copies);
        // copies is written as two decimal digits, e.g. 2 gives "02"; values above 99 give more
        // digits.
        tlv.addChild(0xdf19, TlvCodec.hexToBytes(rslt));

        //  Default timeout
        String defaultTimeout = "0060";
        tlv.addChild(0xdf62, TlvCodec.hexToBytes(defaultTimeout));
        return buildPacket(BBPOSCommandType.CommandRequestPrintReceipt, tlv);
    }

    /**
     * Returns the host response to a RequestPrint command, passing receipt content for printing
     * @param builder: The receipt content
     * @return The sendable CommandPacket
     */
    static CommandPacket returnReceiptContent(ByteBuilder builder) {
        int msgType = BBPOSCommandType.CommandReturnReceiptContent.getValue() * 0x100 + 0;
        //  Build the payload
        TlvNode tlv = new TlvNode(msgType);

        // Two fixed 00 bytes come before the receipt content.
        tlv.addChild(0xdf8222, TlvCodec.hexToBytes("00"));
        tlv.addChild(0xdf8223, TlvCodec.hexToBytes("00"));
        // The receipt bytes are passed unchanged under 0xdf1c.
        tlv.addChild(0xdf1c, builder.toByteArray());

        return buildPacket(BBPOSCommandType.CommandReturnReceiptContent, tlv);
    }

    static CommandPacket selectApplicationResult(int applicationId) {
        int msgType = BBPOSCommandType.CommandSelectApplicationResult.getValue() * 0x100 + 0;
        //  Build the payload
        TlvNode tlv = new TlvNode(msgType);
        //format application id
        String rslt = String.format("%02x", applicationId);
        // applicationId is hex-formatted, e.g. 10 becomes "0a".
        tlv.addChild(0xdf24, TlvCodec.hexToBytes(rslt));
        return buildPacket(BBPOSCommandType.CommandSelectApplicationResult, tlv);
    }

    /**
     * Every OTA message starts with tag 0xDD holding four zero bytes, then the given nodes in list
     * order; only each node's tag and value are copied, not any children it has.
     */
    private static TlvNode buildOtaPacket(ArrayList<TlvNode> values) {
        int msgType = BBPOSCommandType.OTACommandID.getValue() * 0x100 + 0;

        TlvNode tlvNode = new TlvNode(msgType);

        byte[] time = {0x00, 0x00, 0x00, 0x00};
        tlvNode.addChild(0xDD, time);

        for (TlvNode tlvNode1 : values) {
            tlvNode.addChild(tlvNode1.tag, tlvNode1.value);
        }
        return tlvNode;
    }

    static CommandPacket sendOtaCommand(int commandType) {
        ArrayList<TlvNode> list = new ArrayList<TlvNode>();
        list.add(new TlvNode(0xdf2f, BBPOSConsts.OTA_SEND_COMMAND));
        // The cast keeps only the low 8 bits of commandType, e.g. 0x1FF is sent as 0xFF.
        list.add(new TlvNode(0xdf73, new byte[]{(byte) commandType}));
        return buildPacket(BBPOSCommandType.OTACommandID, buildOtaPacket(list));
    }

    /**
     * Each key is parsed as a hex tag number, so keys must be valid hex; element order follows the
     * Hashtable's unspecified iteration order.
     */
    static CommandPacket otaFirmwareFile(Hashtable<String, byte[]> firmwareFile) {

        byte[] b = BBPOSConsts.OTA_FIRMWARE_FILE;

        ArrayList<TlvNode> list = new ArrayList<TlvNode>();
        list.add(new TlvNode(0xdf2f, b));

        // Each key is the hex tag of its value
        for (Iterator<String> iterator = firmwareFile.keySet().iterator(); iterator.hasNext(); ) {
            String str = iterator.next();
            // The DataType entry is added under 0xdf6b as well as under its own tag, which is
            // added just below.
            if (str.equalsIgnoreCase(BBPOSFirmwareFileTLV.DataType.getValue())) {
                list.add(new TlvNode(0xdf6b, firmwareFile.get(str)));
            }
            list.add(new TlvNode(Integer.parseInt(str, 16), firmwareFile.get(str)));
        }
        return buildPacket(BBPOSCommandType.OTACommandID, buildOtaPacket(list));
    }

    /**
     * Sends one data segment under 0xdf6b after the OTA_DATA marker.
     */
    static CommandPacket otaData(byte[] dataSegment) {
        ArrayList<TlvNode> list = new ArrayList<TlvNode>();
        list.add(new TlvNode(0xdf2f, BBPOSConsts.OTA_DATA));
        list.add(new TlvNode(0xdf6b, dataSegment));
        return buildPacket(BBPOSCommandType.OTACommandID, buildOtaPacket(list));
    }

    /**
     * Arguments go out in a fixed tag order: digest 0xdf6b, then 0xdf69, 0xdf6c and 0xdf6d.
     */
    static CommandPacket otaSegment(byte[] encryptedDigest, byte[] iSegment, byte[] dSegment, byte[] ivParam) {
        ArrayList<TlvNode> list = new ArrayList<TlvNode>();
        list.add(new TlvNode(0xdf2f, BBPOSConsts.OTA_SEGMENT));
        list.add(new TlvNode(0xdf6b, encryptedDigest));
        list.add(new TlvNode(0xdf69, iSegment));
        list.add(new TlvNode(0xdf6c, dSegment));
        list.add(new TlvNode(0xdf6d, ivParam));
        return buildPacket(BBPOSCommandType.OTACommandID, buildOtaPacket(list));
    }

    static CommandPacket otaResponse(byte[] ea, byte[] iData, byte[] commandType) {
        ArrayList<TlvNode> list = new ArrayList<TlvNode>();
        // The caller's commandType bytes are used as the 0xdf2f marker here, rather than a
        // BBPOSConsts constant.
        list.add(new TlvNode(0xdf2f, commandType));
        list.add(new TlvNode(0xdf6f, ea));
        list.add(new TlvNode(0xdf71, iData));
        return buildPacket(BBPOSCommandType.OTACommandID, buildOtaPacket(list));
    }

    /**
     * Block data, its checksum, the more-blocks flag and the block checksum are sent under 0xdf6b,
     * 0xdf6e, 0xdf72 and 0xdf8600.
     */
    static CommandPacket otaBlock(byte[] data, byte[] dataChecksum, byte[] isMoreBlocksToSend, byte[] blockChecksum) {
        ArrayList<TlvNode> list = new ArrayList<TlvNode>();
        list.add(new TlvNode(0xdf2f, BBPOSConsts.OTA_BLOCK));
        list.add(new TlvNode(0xdf6b, data));
        list.add(new TlvNode(0xdf6e, dataChecksum));
        list.add(new TlvNode(0xdf72, isMoreBlocksToSend));
        list.add(new TlvNode(0xdf8600, blockChecksum));
        return buildPacket(BBPOSCommandType.OTACommandID, buildOtaPacket(list));
    }

}
