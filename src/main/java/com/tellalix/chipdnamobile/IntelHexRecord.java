/*
 * Parses and checks one line of the form ':' followed by hex digit pairs: a byte count, a 16-bit
 * big-endian address, a record type, the data bytes and a checksum byte. Malformed lines are
 * logged and throw ConfigurationException with FirmwareFileParsingFailed, so a constructed record
 * has always passed the length, start-code, even-length, byte-count and checksum checks. The
 * parser then reads its address, type and data.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

class IntelHexRecord {
    static final int TYPE_DATA = 0x00;
    static final int TYPE_END_OF_FILE = 0x01;
    static final int TYPE_EXTENDED_SEGMENT_ADDRESS = 0x02;
    static final int TYPE_START_SEGMENT_ADDRESS = 0x03;
    static final int TYPE_EXTENDED_LINEAR_ADDRESS = 0x04;
    static final int TYPE_START_LINEAR_ADDRESS = 0x05;
    static final int TYPE_RESERVED_6 = 0x06;
    static final int TYPE_EXTENDED_7 = 0x07;

    private int byteCount;
    private int address;
    private int recordType;
    private byte[] data;
    private int recordChecksum;

    IntelHexRecord(String line) throws ConfigurationException {
        // Short lines, including empty ones, are rejected before anything is decoded.
        if (line.length() < 10) {
            Timber.w("Intel Hex Record Format Invalid - Record Length is less than minimum (6 bytes).");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }
        if (!line.startsWith(":")) {
            Timber.w("Intel Hex Record Format Invalid - Start Code absent from record.");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }

        String record = line.substring(1);
        if (record.length() % 2 != 0) {
            Timber.w("Intel Hex Record Format Invalid - Record length not even.");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }
        byte[] rawRecord = TlvCodec.hexToBytes(record);
        int checksum = 0;
        for (int i = 0; i < rawRecord.length; i++) {
            switch (i) {
                case 0:
                    // Masking with 0xFF turns Java's signed byte into 0..255.
                    byteCount = rawRecord[i] & 0xFF;
                    data = new byte[byteCount];
                    break;
                case 1:
                    // The address is big-endian: bytes 0x12 then 0x34 give 0x1234.
                    address += (rawRecord[i] & 0xFF) << 8;
                    break;
                case 2:
                    address += (rawRecord[i] & 0xFF);
                    break;
                case 3:
                    recordType = (rawRecord[i] & 0xFF);
                    break;
                case 4:
                    // A record holds 4 header bytes, the data and 1 checksum byte, so 3 data bytes
                    // need 8 decoded bytes (8 - 5 = 3).
                    if (byteCount != rawRecord.length - 5) {
                        Timber.w("Intel Hex Record Format Invalid - Byte Count is not equal to Data Length");
                        throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
                    }
                    // i advances together with j, so after the loop i indexes the checksum byte.
                    for (int j = 0; j < byteCount; j++, i++) {
                        checksum += (rawRecord[i]) & 0xFF;
                        data[j] = rawRecord[i];
                    }
                    // The trailing checksum byte is not part of the summed bytes
                    recordChecksum = rawRecord[i] & 0xFF;
                    // Skips the shared summing below; the outer i++ then moves past the last byte
                    // and ends the loop.
                    continue;
            }
            // Only the four header bytes reach this line.
            checksum += (rawRecord[i] & 0xFF);
        }

        if (data.length != byteCount) {
            Timber.w("Intel Hex Record Format Invalid - Byte Count is not equal to Data Length");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }
        if (!isChecksumValid(checksum, recordChecksum)) {
            Timber.w("Intel Hex Record Format Invalid - Cannot validate Checksum.");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }
    }

    public int getAddress() {
        return address;
    }

    public int getRecordType() {
        return recordType;
    }

    public byte[] getData() {
        return data;
    }

    private boolean isChecksumValid(int checksum, int validationChecksum) {
        // Two's complement of the low byte of the sum. A sum of 0x1F4 has low byte 0xF4, which
        // gives 0x0C.
        int invertedChecksum = (~checksum + 0x01) & 0xFF;
        if (invertedChecksum != validationChecksum) {
            return false;
        }

        // The sum plus the checksum must be 0 modulo 256: 0x1F4 + 0x0C = 0x200, and its low byte
        // is 0.
        checksum += validationChecksum;
        return (checksum & 0xFF) == 0;
    }
}
