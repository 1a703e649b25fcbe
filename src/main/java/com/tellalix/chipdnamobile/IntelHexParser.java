/*
 * Parses text in the Intel HEX record layout into a ResponseData. Each line is parsed and checked
 * as an IntelHexRecord, then passed to a TlvBuilder based on its record type. Data records are
 * written at their address, and other types set offsets or lengths, append length bytes or add
 * entries. The first end-of-file record returns the built result. An unknown type, a malformed
 * line or text with no end-of-file record throws ConfigurationException with
 * FirmwareFileParsingFailed.
 */
package com.tellalix.chipdnamobile;

import java.util.Scanner;

import timber.log.Timber;

class IntelHexParser {
    private String hexText;

    IntelHexParser(String hexText) {
        this.hexText = hexText;
    }

    IntelHexParser(byte[] hexBytes) {
        // new String(byte[]) decodes with the platform default charset.
        this.hexText = new String(hexBytes);
    }

    ResponseData parse() throws ConfigurationException {
        Timber.i("Intel Hex File Parsing Starting");

        TlvBuilder tlvBuilder = new TlvBuilder();

        Scanner scanner = new Scanner(hexText);
        while (scanner.hasNextLine()) {
            // The record constructor throws on a malformed line, including a blank one, so one bad
            // line aborts the whole parse.
            IntelHexRecord record = new IntelHexRecord(scanner.nextLine());
            switch (record.getRecordType()) {
                case IntelHexRecord.TYPE_DATA:
                    tlvBuilder.writeBytesAt(record.getData(), record.getAddress());
                    break;
                case IntelHexRecord.TYPE_END_OF_FILE:
                    Timber.i("Intel Hex File Parsing Complete Successfully");
                    // Any lines after the end-of-file record are never read.
                    return tlvBuilder.build();
                case IntelHexRecord.TYPE_EXTENDED_SEGMENT_ADDRESS:
                    // Type 2 data goes to setOffset4 and then, through the fallthrough, to
                    // appendLength, as a type 3 record would.
                    tlvBuilder.setOffset4(record.getData());
                    // Intentional fallthrough
                case IntelHexRecord.TYPE_START_SEGMENT_ADDRESS:
                    tlvBuilder.appendLength(record.getData());
                    break;
                case IntelHexRecord.TYPE_EXTENDED_LINEAR_ADDRESS:
                    tlvBuilder.setOffset16(record.getData());
                    break;
                case IntelHexRecord.TYPE_START_LINEAR_ADDRESS:
                    tlvBuilder.setLengthBytes(record.getData());
                    break;
                case IntelHexRecord.TYPE_RESERVED_6:
                    // Type 6 records are accepted and change nothing.
                    break;
                case IntelHexRecord.TYPE_EXTENDED_7:
                    tlvBuilder.addEntries(record.getData());
                    break;
                default:
                    Timber.i("Intel Hex File contains unknown record type %d", record.getRecordType());
                    throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
            }
        }

        Timber.i("Intel Hex File Parsing Complete Unsuccessfully");
        // Reached when the text runs out before an end-of-file record, for example on empty text.
        throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
    }
}
