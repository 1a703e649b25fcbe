/*
 * Constant holder for the reader code: static byte arrays and tag strings, plus nested enums whose
 * getters map each constant to a message code, TLV tag, key, status code, delay, text or glyph.
 * The tag strings are lower-case hex, and HashSet lookups are case-sensitive, so "9F1B" is not
 * found in a set holding "9f1b". APPLICATION_CONFIG_TAGS holds every BBPOSConfigAppTag tag except
 * AID and the three contactless action codes. CONTACTLESS_ACTION_CODE_TAGS lists those three in
 * the enum's Default, Denial, Online order. A tag changed in one place has to change in the
 * others.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the BBPOS reader protocol: command codes, TLV tags, result codes and prompts.
 * <p>
 * Command codes: a host command is sent with its value in the high byte of the message type and a
 * zero low byte (value 0x12 gives 0x1200). The reader answers a host command with the same high
 * byte and 0x01 in the low byte; messages the reader starts itself carry an even low byte. The
 * host's reply to a reader message is found by BbposPacketUtils.commandTypeFromCode, whose code is
 * 0x8001 above the reader message's code.
 */
final class BBPOSConsts {

    /**
     * Private, so the holder is never instantiated; every member is reached statically.
     */
    private BBPOSConsts() {
    }

    /* OTA (firmware update) sub-commands, sent under tag DF2F. */
    static final byte[] OTA_SEND_COMMAND = {0x01};
    static final byte[] OTA_FIRMWARE_FILE = {0x02};
    static final byte[] OTA_DATA = {0x03};
    static final byte[] OTA_SEGMENT = {0x04};
    static final byte[] OTA_BLOCK = {0x05};

    /* Key slots the firmware session keys are loaded into. */
    static final byte[] SESSION_KEY_ID_1 = {0x06};
    static final byte[] SESSION_KEY_ID_2 = {0x07};

    /* Tag lists (hex) asked for when the device's terminal settings are read. */
    static final String GLOBAL_CONFIG_QUERY = "9f335f2a5f369f1a9f4e9f1c9f16";
    /**
     * GLOBAL_CONFIG_QUERY is TerminalCapabilities (9f33) followed by the six BBPOSGlobalConfigTag
     * tags in declaration order, run together with no separator. This one is TerminalFloorLimit
     * (9f1b) followed by 9f40, 9f35 and 9f1e, three of the TERMINAL_CONFIG_TAGS. A HashSet keeps
     * no order, so the order in which the config sets are listed carries no meaning.
     */
    static final String EXTENDED_CONFIG_QUERY = "9f1b9f409f359f1e";

    /* The contactless action codes, held at application level. */
    static final String[] CONTACTLESS_ACTION_CODE_TAGS = {"df8120", "df8121", "df8122"};

    /* Configuration tags that are copied into every application. */
    static final Set<String> APPLICATION_CONFIG_TAGS = new HashSet<>(Arrays.asList(
            "9f1b", "df13", "df14", "df15", "9f09", "df8123", "df8124", "df8126"));

    /* Configuration tags that are sent as terminal settings. */
    static final Set<String> TERMINAL_CONFIG_TAGS = new HashSet<>(Arrays.asList(
            "9f40", "9f35", "9f1e", "9f15", "9f39", "9f53", "df8117", "df8118", "df8119"));

    /**
     * Each constant pairs a value, the group byte it belongs to, with its full message code. A
     * value repeats across many constants (every 0x81 reader message shares one), so only code
     * tells the constants apart, and a new constant needs a code that no other uses.
     */
    enum BBPOSCommandType {
        // host commands; the reader answers with the same high byte and low byte 0x01
        CommandInitSession(0x01, 0x0100),
        CommandInitBluetooth(0x02, 0x0200),
        CommandCancelProcess(0x03, 0x0300),
        /**
         * The values jump from 0x03 to 0x12, but the code still equals value << 8, e.g. 0x12 << 8
         * = 0x1200.
         */
        CommandRequestDeviceInfo(0x12, 0x1200),
        CommandRequestCAPKList(0x13, 0x1300),
        CommandSetAmount(0x14, 0x1400),
        CommandStartEMV(0x15, 0x1500),
        CommandRequestEnableAccountSelectMode(0x16, 0x1600),
        CommandDisplayPromptOnDevice(0x17, 0x1700),
        CommandRequestEMVCardData(0x18, 0x1800),
        CommandRequestEnableAmountEntryMode(0x19, 0x1900),
        CommandRequestEnableMSRPinEntryMode(0x1a, 0x1a00),
        CommandReturnFinalConfirmResult(0x1b, 0x1b00),
        CommandRequestEMVSetting(0x1c, 0x1c00),
        CommandRequestEMVReportList(0x1d, 0x1d00),
        CommandRequestEMVReport(0x1e, 0x1e00),
        CommandRequestSetEMVSetting(0x1f, 0x1f00),
        CommandRequestSetCAPK(0x20, 0x2000),
        CommandReturnOnlineProcessResult(0x21, 0x2100),
        CommandRequestEnableCheckCardMode(0x22, 0x2200),
        CommandRequestPrintReceipt(0x23, 0x2300),
        CommandReturnReceiptContent(0x24, 0x2400),
        CommandSelectApplicationResult(0x25, 0x2500),
        /**
         * Answered by CommandReturnOTACommand, code 0x2601.
         */
        OTACommandID(0x26, 0x2600),

        // the reader's answers to host commands
        ResponseInitSessionCommand(0x01, 0x0101),
        ResponseInitBluetoothCommand(0x02, 0x0201),
        ResponseCancelProcess(0x03, 0x0301),
        /**
         * Each answer's code is its command's code plus 1, e.g. 0x1200 + 1 = 0x1201 for
         * ResponseRequestDeviceInfo.
         */
        ResponseRequestDeviceInfo(0x12, 0x1201),
        /**
         * Named as a command, but its code ends in 0x01, making it the reader's answer to
         * CommandRequestCAPKList. The other Command-named entries in this block are answers in the
         * same way.
         */
        CommandReturnCAPKListResponse(0x13, 0x1301),
        ResponseSetAmount(0x14, 0x1401),
        ResponseRequestStartEMV(0x15, 0x1501),
        ResponseEnableAccountSelectMode(0x16, 0x1601),
        ResponseDisplayPromptOnDevice(0x17, 0x1701),
        ResponseEnableAmountEntryMode(0x19, 0x1901),
        ResponseRequestEnableMSRPin(0x1a, 0x1a01),
        ResponseReturnFinalConfirmResult(0x1b, 0x1b01),
        CommandReturnEMVSettingResponse(0x1c, 0x1c01),
        CommandReturnEMVReportList(0x1d, 0x1d01),
        CommandReturnSetEMVSetting(0x1f, 0x1f01),
        CommandReturnCAPKey(0x20, 0x2001),
        ResponseReturnOnlineProcessResult(0x21, 0x2101),
        ResponseRequestEnableCheckCardMode(0x22, 0x2201),
        ResponseRequestPrintReceipt(0x23, 0x2301),
        ResponseReturnReceiptContent(0x24, 0x2401),
        CommandReturnOTACommand(0x26, 0x2601),

        // messages the reader starts (even low byte)
        CommandRequestCard(0x81, 0x8100),
        /**
         * The reader messages step their low byte by two within the 0x81 group, e.g. 0x8100,
         * 0x8104, 0x8106. The last three use group 0x82.
         */
        CommandRequestPin(0x81, 0x8104),
        CommandReturnMSRPin(0x81, 0x8106),
        CommandRequestDisplayClear(0x81, 0x8110),
        CommandRequestDisplayMessage(0x81, 0x8112),
        CommandReturnCheckCardResult(0x81, 0x8114),
        CommandRequestDateTime(0x81, 0x8116),
        CommandReturnAmountConfirm(0x81, 0x8118),
        CommandReturnAmount(0x81, 0x811a),
        CommandRequestFinalConfirm(0x81, 0x811c),
        CommandRequestDataToServer(0x81, 0x811e),
        CommandRequestReceiptContent(0x81, 0x8120),
        CommandReceiptPrintResult(0x81, 0x8122),
        CommandEndPrintResult(0x81, 0x8124),
        UnsolicitedResponseRequestCard(0x81, 0x8126),
        CommandCheckCardResultReply(0x81, 0x8128),
        UnsolicitedReturnApplicationList(0x81, 0x812a),
        UnsolicitedPowerButtonPressed(0x81, 0x812c),
        CommandReturnAccountSelectResult(0x81, 0x8130),
        CommandReturnDisplayPromptResult(0x81, 0x8134),
        /**
         * The group changes to 0x82 here, with codes 0x8202, 0x8206 and 0x8226.
         */
        CommandRequestAmount(0x82, 0x8202),
        CommandDeviceReturnAmount(0x82, 0x8206),
        CommandTransactionResult(0x82, 0x8226),

        // the host's replies to reader messages (code = 0x8001 + the reader message's code)
        ResponseRequestCard(0x81, 0x8001 + 0x8100),
        /**
         * Worked codes: 0x8001 + 0x8104 = 0x10105, and the entry above is 0x8001 + 0x8100 =
         * 0x10101. value keeps the reader message's group byte, 0x81 or 0x82, rather than being
         * taken from the sum.
         */
        ResponseRequestPin(0x81, 0x8001 + 0x8104),
        ResponseReturnMSRPin(0x81, 0x8001 + 0x8106),
        ResponseDisplayClear(0x81, 0x8001 + 0x8110),
        ResponseDisplayMessage(0x81, 0x8001 + 0x8112),
        ResponseCheckCardResult(0x81, 0x8001 + 0x8114),
        ResponseRequestDateTime(0x81, 0x8001 + 0x8116),
        ResponseReturnAmountConfirm(0x81, 0x8001 + 0x8118),
        ResponseRequestFinalConfirm(0x81, 0x8001 + 0x811c),
        ResponseRequestDataToServer(0x81, 0x8001 + 0x811e),
        ResponseReturnAccountSelectResult(0x81, 0x8001 + 0x8130),
        ResponseReturnDisplayPromptResult(0x81, 0x8001 + 0x8134),
        ResponseRequestAmount(0x82, 0x8001 + 0x8202),
        ResponseDeviceReturnAmount(0x82, 0x8001 + 0x8206),
        ResponseTransactionResult(0x82, 0x8001 + 0x8226);

        /**
         * The group byte; it is shared by many constants.
         */
        private final int value;
        /**
         * The whole message type, unique to each constant.
         */
        private final int code;

        BBPOSCommandType(int value, int code) {
            this.value = value;
            this.code = code;
        }

        int getValue() {
            return value;
        }

        int getCode() {
            return code;
        }
    }

    enum BBPOSPacketType {
        Normal, None
    }

    /**
     * The tags are two bytes (9f33, 9f22) or three bytes (df824a) of lower-case hex; getTag and
     * getValue return the same string.
     */
    enum BBPOSTag {
        /**
         * Also the first tag in GLOBAL_CONFIG_QUERY.
         */
        TerminalCapabilities("9f33"),
        CAPKeyLocation("df824a"),
        RID("df824b"),
        CAPKeyIndex("9f22"),
        CAPKeyExponent("df824d"),
        CAPKeySize("df8250"),
        CAPKeyModulus("df824e"),
        CAPKeyChecksum("df824f"),
        AppIndex("df837c");

        private final String tag;

        BBPOSTag(String tag) {
            this.tag = tag;
        }

        String getTag() {
            return tag;
        }

        String getValue() {
            return tag;
        }
    }

    /**
     * getTag, getValue and getAppTag all return the same tag string.
     */
    enum BBPOSConfigAppTag {
        /**
         * The only tag here that is in neither APPLICATION_CONFIG_TAGS nor
         * CONTACTLESS_ACTION_CODE_TAGS.
         */
        AID("9f06"),
        TACOnline("df15"),
        TACDefault("df13"),
        TACDenial("df14"),
        /**
         * 9f1b also appears in APPLICATION_CONFIG_TAGS and in EXTENDED_CONFIG_QUERY.
         */
        TerminalFloorLimit("9f1b"),
        ApplicationVersionNumber("9f09"),
        /**
         * The three action codes equal CONTACTLESS_ACTION_CODE_TAGS, in the same order: df8120,
         * df8121, df8122.
         */
        ContactlessActionCodeDefault("df8120"),
        ContactlessActionCodeDenial("df8121"),
        ContactlessActionCodeOnline("df8122"),
        ContactlessFloorLimit("df8123"),
        ContactlessTXNLimit("df8124"),
        ContactlessCVMRequiredLimit("df8126");

        private final String tag;

        BBPOSConfigAppTag(String tag) {
            this.tag = tag;
        }

        String getTag() {
            return tag;
        }

        String getValue() {
            return tag;
        }

        /* The tag as it is named in an application of the terminal configuration. */
        String getAppTag() {
            return tag;
        }
    }

    /**
     * Declared in the order their tags appear in GLOBAL_CONFIG_QUERY, after 9f33.
     */
    enum BBPOSGlobalConfigTag {
        TerminalCurrencyCode("5f2a"),
        TerminalCurrencyExponent("5f36"),
        TerminalCountryCode("9f1a"),
        TerminalMerchantNameAndLocation("9f4e"),
        TerminalIdentification("9f1c"),
        TerminalMerchantIdentifier("9f16");

        private final String tag;

        BBPOSGlobalConfigTag(String tag) {
            this.tag = tag;
        }

        String getTag() {
            return tag;
        }
    }

    /**
     * Three-byte df86 tags with consecutive last bytes, 01 to 04; getTag and getValue return the
     * same string.
     */
    enum BBPOSFirmwareFileTLV {
        DataType("df8601"),
        Blocks("df8602"),
        ModelPrefix("df8603"),
        LinearAddress("df8604");

        private final String tag;

        BBPOSFirmwareFileTLV(String tag) {
            this.tag = tag;
        }

        String getTag() {
            return tag;
        }

        String getValue() {
            return tag;
        }
    }

    /**
     * The value string equals the constant name.
     */
    enum BBPOSModel {
        CHB20("CHB20");

        private final String value;

        BBPOSModel(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * Each key is spelled exactly like its constant name. Renaming a constant changes name() but
     * leaves getKey() as it was.
     */
    enum BBPOSCardData {
        CardStatus("CardStatus"),
        EncryptionMethod("EncryptionMethod"),
        MaskedPAN("MaskedPAN"),
        ExpiryDate("ExpiryDate"),
        CardholderName("CardholderName"),
        ServiceCode("ServiceCode"),
        KSN("KSN"),
        Track1("Track1"),
        Track2("Track2");

        private final String key;

        BBPOSCardData(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }
    }

    /* Card interfaces as the bits of the check-card mode (see TlvResponseParser.logCardMode). */
    enum BBPOSCardMode {
        MSR(1),
        ICC(2),
        /**
         * 3 is MSR | ICC (1 | 2), and NFC takes the next bit, 4.
         */
        MSR_ICC(3),
        NFC(4);

        private final int value;

        BBPOSCardMode(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /* Codes as the reader reports them in tag DF50. */
    enum BBPOSCardStatus {
        NO_CARD(0),
        INSERTED_CARD(1),
        SWIPED_CARD(2),
        TAPPED_CARD(3),
        /**
         * The error codes sit near the top of the unsigned byte range, from 249 to 255.
         */
        KEY_ERROR(249),
        HOST_INPUT_DATA_INVALID(250),
        MAGHEAD_ERROR(252),
        BAD_SWIPE(254),
        NOT_ICC_CARD_INSERTED(255),
        /**
         * -1 lies outside 0 to 255, so no code the reader reports as one unsigned byte equals it.
         */
        UNKNOWN_ERROR(-1);

        private final int code;

        BBPOSCardStatus(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * The keys equal the constant names, as in BBPOSCardData.
     */
    enum BBPOSDictKey {
        Gratuity("Gratuity"),
        CurrencyCode("CurrencyCode"),
        Amount("Amount"),
        CurrencyExponent("CurrencyExponent"),
        TransactionType("TransactionType"),
        AmountStatus("AmountStatus"),
        PinBlock("PinBlock"),
        PinKSN("PinKSN"),
        EncryptedKey("EncryptedKey"),
        RandomNumber("RandomNumber"),
        OnlineData("OnlineData"),
        BatchData("BatchData"),
        ReversalData("ReversalData"),
        TransactionEnd("TransactionEnd");

        private final String key;

        BBPOSDictKey(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }
    }

    /* Display modes of the prompt command (tag DF8523). */
    enum BBPOSDisplayType {
        /**
         * The values run 0 to 2 in declaration order, so here getValue equals ordinal().
         */
        Normal(0),
        Parallel(1),
        Selection(2);

        private final int value;

        BBPOSDisplayType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /* Pause, in ms, before the card interface is started again. */
    enum BBPOSInterfaceInterval {
        /**
         * SwitchInterface and ApplicationNotSupported share 2000 ms. TryCardAgain, at 1500 ms, is
         * the shortest and ReferToDevice, at 3000 ms, the longest.
         */
        SwitchInterface(2000),
        ReferToDevice(3000),
        TryCardAgain(1500),
        ApplicationNotSupported(2000);

        private final int delay;

        BBPOSInterfaceInterval(int delay) {
            this.delay = delay;
        }

        int getDelay() {
            return delay;
        }
    }

    /**
     * These constants carry no code, so inserting one changes ordinal() of every constant after
     * it; the same holds for the status, process and result enums below.
     */
    enum BBPOSPinEntryStatus {
        Success, Cancel, Timeout, KeyError, ByPass, PinWrongLength, PinIncorrect, InvalidInput, UnknownError
    }

    /**
     * A \n in a text splits the prompt into two lines, e.g. "Checking" and "configuration".
     */
    enum BBPOSPrompt {
        CheckingConfiguration("Checking\nconfiguration"),
        ConfigureFailed("Configuration\nfailed"),
        UpdatingConfiguration("Updating\nconfiguration"),
        ConfigureComplete("Configuration\ncomplete"),
        AmountConfirm("Confirm amount"),
        AddGratuity("Add gratuity?"),
        ResultPartialApproval("Partially\napproved"),
        ResultApproved("Approved"),
        Terminated("Terminated"),
        ResultDeclined("Declined"),
        AvailableOfflineSpendingAmountText("Available offline\nspending amount");

        private final String text;

        BBPOSPrompt(String text) {
            this.text = text;
        }

        String getText() {
            return text;
        }
    }

    enum BBPOSPromptStatus {
        Confirmed, Cancel, Timeout, InvalidInput
    }

    enum BBPOSTransactionProcessType {
        DelayOnline, DeferredAuth, Offline, OnlineConf, OnlineVoid, VoiceReferral
    }

    enum BBPOSTransactionResult {
        Approved, Terminated, Declined, Timeout, CAPKFail, ICCPowerupFail, ICCCardBlock, ICCCommFail,
        CardNotSupported, MissingMandatoryData, NoEmvApps, InvalidIccData, ConditionNotSatisfied, AppBlock,
        IccUnexpectedRemove, ApplicationSelectionTerminated, NotAccepted, MSRCardSwiped, Unknown
    }

    /* 5x7 display glyphs of the currency letters, five column bytes each, as hex. */
    enum CurrencyBitmaps {
        /**
         * Enum valueOf matches names case-sensitively, so a glyph has to be looked up with its
         * letter in the case declared here: a and b lower case, the rest upper case.
         */
        a("7c1211127c"), b("7f49494936"), C("3e41414122"), D("7f4141221c"), E("7f49494941"),
        F("7f09090901"), G("3e4149497a"), H("7f0808087f"), I("00417f4100"), J("2040413f01"),
        K("7f08142241"), L("7f40404040"), M("7f020c027f"), N("7f0408107f"), O("3e4141413e"),
        P("7f09090906"), Q("3e4151215e"), R("7f09192946"), S("4649494931"), T("01017f0101"),
        U("3f4040403f"), V("1f2040201f"), W("3f4038403f"), X("6314081463"), Y("0708700807"),
        Z("6151494543");

        private final String bitmap;

        CurrencyBitmaps(String bitmap) {
            this.bitmap = bitmap;
        }

        String getBitmap() {
            return bitmap;
        }
    }
}
