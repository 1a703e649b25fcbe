/*
 * Pairs a frame's bytes with the error code found in them, and can parse the frame's payload into
 * TLV entries.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class TransportResult {
    private ArrayList<Integer> data;
    private PaymentDeviceErrorCode errorCode;

    TransportResult(ArrayList<Integer> data, final PaymentDeviceErrorCode errorCode) {
        this.data = data;
        this.errorCode = errorCode;
    }

    ArrayList<TlvCodec.TlvEntry> getPayloadBlocks() {
        final int dataStart = 9;
        final int checksumLength = 2;

        ArrayList<Integer> payload = new ArrayList<>(data);
        // Works on a copy, so the stored data keeps its last two bytes; parsing then starts at
        // index 9.
        payload.subList(payload.size() - checksumLength, payload.size()).clear();

        return TlvCodec.parseEntries(payload, dataStart, payload.size());
    }

    ArrayList<Integer> getData() {
        return data;
    }

    PaymentDeviceErrorCode getErrorCode() {
        return errorCode;
    }
}
