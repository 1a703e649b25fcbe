/*
 * Turns configuration file text into raw bytes for the reader. toHex drops comment lines and white
 * space, TlvCodec turns the hex into a list of byte values, and nextBlockEnd walks the top-level
 * TLV blocks one after another. decodeFileBlock returns the first block whose tag matches, while
 * decodeTransactionTable keeps every matching block, keyed by the transaction type in its 9C tag.
 * Both treat every top-level tag as a single byte.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads the Bluepad50 configuration files. A file is hex text (white space and lines starting
 * with '#' are ignored) holding one or more TLV templates; each template is loaded into the reader
 * under its own tag.
 */
final class ConfigDecoder {

    private ConfigDecoder() {
    }

    /**
     * The encoded template with the given tag (two hex digits), or the whole file when it holds
     * no such template.
     */
    static byte[] decodeFileBlock(String fileText, String templateTag) {
        ArrayList<Integer> data = TlvCodec.hexToIntList(toHex(fileText));
        int index = 0;
        while (index < data.size()) {
            int end = nextBlockEnd(data, index);
            // The tag byte is formatted as two lowercase hex digits and compared ignoring case, so
            // a tag given as "E1" or "e1" matches the byte 0xE1.
            if (String.format("%02x", data.get(index)).equalsIgnoreCase(templateTag)) {
                return toBytes(data, index, end);
            }
            index = end;
        }
        // Reached when no top-level block has the tag; the whole decoded file is returned instead.
        return toBytes(data, 0, data.size());
    }

    /**
     * The contactless templates with the given tag by transaction type, read from their EMV
     * transaction type tag (9C: 00 sale, 20 refund).
     */
    static Hashtable<TransactionTypeEnum, byte[]> decodeTransactionTable(String fileText, String templateTag) {
        Hashtable<TransactionTypeEnum, byte[]> table = new Hashtable<>();
        ArrayList<Integer> data = TlvCodec.hexToIntList(toHex(fileText));
        int index = 0;
        while (index < data.size()) {
            int end = nextBlockEnd(data, index);
            if (String.format("%02x", data.get(index)).equalsIgnoreCase(templateTag)) {
                ArrayList<TlvCodec.TlvEntry> template = TlvCodec.parseEntries(data, index, end);
                // Only the first entry of the template is read, and the 9C tag is looked up among
                // the entries inside its value.
                ArrayList<Integer> value = template.get(0).getValue();
                ArrayList<Integer> type = TlvCodec.parseTagMap(value, 0, value.size()).get("9c");
                // A template without 9C, or with a type other than 00 or 20, is skipped. A later
                // template of the same type replaces an earlier one in the table.
                TransactionTypeEnum transactionType = type == null ? null : toTransactionType(type.get(0));
                if (transactionType != null) {
                    table.put(transactionType, toBytes(data, index, end));
                }
            }
            index = end;
        }
        return table;
    }

    private static TransactionTypeEnum toTransactionType(int emvType) {
        switch (emvType) {
            case 0x00:
                return TransactionTypeEnum.SALE;
            case 0x20:
                return TransactionTypeEnum.REFUND;
            default:
                return null;
        }
    }

    /* End (exclusive) of the one-byte-tag TLV starting at index. */
    private static int nextBlockEnd(ArrayList<Integer> data, int index) {
        TlvCodec.TlvLengthResult length = TlvCodec.readLength(data, index + 1);
        // For example, a block at index 0 with a one-byte length field of 0x10 ends at 0 + 1 + 1 +
        // 16 = 18.
        return index + 1 + length.getSize() + length.getLength();
    }

    private static String toHex(String fileText) {
        StringBuilder hex = new StringBuilder();
        for (String line : fileText.split("\\r?\\n")) {
            // Only lines whose first non-blank character is '#' are dropped; a '#' later on a line
            // is not treated as a comment.
            if (!line.trim().startsWith("#")) {
                hex.append(line.replaceAll("\\s", ""));
            }
        }
        return hex.toString();
    }

    private static byte[] toBytes(ArrayList<Integer> data, int from, int to) {
        byte[] bytes = new byte[to - from];
        for (int i = from; i < to; i++) {
            // Each value is narrowed to a byte, so 0xFF is stored as -1.
            bytes[i - from] = (byte) data.get(i).intValue();
        }
        return bytes;
    }
}
