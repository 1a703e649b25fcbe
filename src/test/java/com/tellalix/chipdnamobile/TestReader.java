/*
 * A PinPad with no device behind it, so the session's transaction code can run in unit tests.
 * startTransactionRequest records the transaction's properties and amount type and sets up a fixed
 * contact or magnetic read. createRequestPayload turns that state, with the amount and reference
 * fields PinPad holds, into the authorisation request. Every device operation does nothing. The
 * capability and configuration queries answer with false, empty maps or null, and isConnected
 * always answers true.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A reader without a device for the tests: the card read is set up by the test (a swiped card),
 * and the session's own PinPad code does the rest.
 */
class TestReader extends PinPad {

    TestReader(Context context, ChipDnaMobileProperties properties) {
        super("TEST", context, ConnectionType.TcpIp);
        // Stored after super, because the PinPad constructor must run first.
        this.properties = properties;
    }

    @Override
    protected void startTransactionRequest(String amount, ChipDnaMobileAmountTypeEnum amountType, String reference,
                                           TransactionTypeEnum transactionType, ChipDnaMobileProperties properties) {
        // Amount, reference and transaction type are not stored here; createRequestPayload reads
        // the fields of those names as PinPad holds them.
        this.properties = properties;
        this.amountType = amountType;
        // A new processor for each transaction, built from that transaction's properties.
        this.requestBuilder = new CardEaseXmlProcessor(properties);
        this.interfaceType = InterfaceType.ContactMag;
        // The tag list is replaced on each start, so tags from an earlier transaction never carry
        // over.
        this.iccTags = new ArrayList<>();
        this.iccTags.add(new ICCTag("0x9F39", "90"));
    }

    @Override
    protected RequestPayload createRequestPayload() {
        // The Auth online data supplies the ICC tags and extended properties passed into the
        // payload below.
        OnlineData onlineData = buildOnlineData(OnlineDataType.Auth);
        // The total passed is CardDataUtils.addToAmount(amount, amountMinor), and the minor amount
        // is also passed on its own as a string.
        return new RequestPayload(transactionType, CardDataUtils.addToAmount(amount, amountMinor), amountType,
                CardDataUtils.longToString(amountMinor), reference, null, null, null, null, interfaceType,
                onlineData.getIccTags(), onlineData.getExtendedProperties(), merchantDefinedFields, false, null, false,
                billingInformation, purchaseLevel2Data);
    }

    @Override
    protected void openConnection() {
    }

    @Override
    void applyProperties(ChipDnaMobileProperties properties) {
    }

    @Override
    void sendPinPadCommand(String command, int timeout) {
    }

    @Override
    void submitOperatorResponse(boolean approved, String operatorPin) {
    }

    @Override
    protected void readPinPadInfo() {
    }

    @Override
    void cancelOperation() {
    }

    @Override
    void closeConnection() {
    }

    @Override
    boolean isConnected() {
        // Always true, so no connection is ever needed.
        return true;
    }

    @Override
    protected void startConfiguration() {
    }

    @Override
    void restartPinPad() {
    }

    @Override
    protected boolean hasContactCvm() {
        return false;
    }

    @Override
    protected boolean hasContactlessCvm() {
        return false;
    }

    @Override
    protected DeviceCapabilities getDeviceCapabilities() {
        return new DeviceCapabilities();
    }

    @Override
    void startFirmwareUpdate() {
    }

    @Override
    protected HashMap<String, String> getEmvTagMap() {
        return new HashMap<>();
    }

    @Override
    protected HashMap<String, Boolean> getIgnoredTagMap() {
        return new HashMap<>();
    }

    @Override
    protected String getDukptProduct() {
        // No DUKPT or online PIN product, type or support, matching hasOnlinePin returning false.
        return null;
    }

    @Override
    protected String getOnlinePinProduct() {
        return null;
    }

    @Override
    protected String getOnlinePinType() {
        return null;
    }

    @Override
    protected boolean hasOnlinePin() {
        return false;
    }
}
