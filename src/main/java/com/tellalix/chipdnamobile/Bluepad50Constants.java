/*
 * Gathers constants shared by the Bluepad50 code: ten slot indexes 0 to 9, eighteen two-character
 * tag codes (c1 to c9, then ca to cf, then d2 to d4), a device name, two message prefixes, a
 * buffer length, a retry count and a timeout. The only mutable state is deviceAddress, a static
 * field written through initForDevice and read by any code that uses this class.
 */
package com.tellalix.chipdnamobile;

class Bluepad50Constants {
    static class SlotIndexes {
        static final int slot0 = 0;
        static final int slot1 = 1;
        static final int slot2 = 2;
        static final int slot3 = 3;
        static final int slot4 = 4;
        static final int slot5 = 5;
        static final int slot6 = 6;
        static final int slot7 = 7;
        static final int slot8 = 8;
        static final int slot9 = 9;
    }

    static class TagCodes {
        static final String tagCode1 = "c1";
        static final String tagCode2 = "c2";
        static final String tagCode3 = "c3";
        static final String tagCode4 = "c4";
        static final String tagCode5 = "c5";
        static final String tagCode6 = "c6";
        static final String tagCode7 = "c7";
        static final String tagCode8 = "c8";
        static final String tagCode9 = "c9";
        static final String tagCode10 = "ca";
        static final String tagCode11 = "cb";
        static final String tagCode12 = "cc";
        static final String tagCode13 = "cd";
        static final String tagCode14 = "ce";
        static final String tagCode15 = "cf";
        static final String tagCode16 = "d2";
        static final String tagCode17 = "d3";
        static final String tagCode18 = "d4";
    }

    static final String deviceName = "Bluepad50PinPad";
    static final String errorPrefix = "Error: ";
    static final String emvErrorPrefix = "EMV error: ";
    static final int bufferLength = 21;
    static final int maxRetries = 4;
    /**
     * Two seconds in milliseconds: 2 * 1000 = 2000.
     */
    static final int timeoutMillis = 2 * 1000;

    /**
     * The reader these constants were last set up for; ChipDnaDevice sets it on construction.
     */
    static volatile String deviceAddress;

    /**
     * Overwrites the shared address with whatever is passed, null included; because the field is
     * volatile, other threads see the new value without locking.
     */
    static void initForDevice(String address) {
        deviceAddress = address;
    }
}
