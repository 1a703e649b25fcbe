/*
 * Assembles a byte image from records written at offsets relative to a base address, together with
 * a table of named TLV entries, and packages them as ResponseData through build(). setOffset16 or
 * setOffset4 sets the base, which writeBytesAt adds to each record offset. Gaps before a record
 * are filled with 0xFF, and earlier bytes can be overwritten in place. setLengthBytes keeps the
 * raw length bytes that build() passes on.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Hashtable;

class TlvBuilder {

    private byte[] lengthBytes = new byte[4];
    private int length;
    private ArrayList<Byte> data = new ArrayList<>();
    private Hashtable<String, byte[]> entries = new Hashtable<>();
    private int offset;

    ResponseData build() {
        return new ResponseData(getLengthBytes(), toByteArray(), entries);
    }

    void writeBytesAt(byte[] bytes, int offsetTo) {
        // The base offset is added to the record offset. setOffset16 clears the base's low
        // 16 bits and setOffset4 the low 4.
        int offset = offsetTo + this.offset;

        // Example: with 4 bytes held and a target offset of 6, two 0xFF bytes are added before the
        // record.
        if (offset > data.size()) {
            // pad with 0xFF up to the target offset before appending
            while (data.size() < offset) {
                data.add((byte) 0xFF);
            }

            for (byte b : bytes) {
                data.add(b);
            }
        } else if (offset == data.size()) {
            for (byte b : bytes) {
                data.add(b);
            }
        } else {
            // An in-place write must end within the current data, because ArrayList.set throws
            // IndexOutOfBoundsException past the end instead of growing the list.
            for (int i = 0; i < bytes.length; i++) {
                data.set(offset + i, bytes[i]);
            }
        }
    }

    /**
     * Entries are keyed by name, so a later entry with the same name replaces the earlier one.
     */
    void addEntries(byte[] data) {
        for (TlvCodec.TlvEntry entry : TlvCodec.parseEntryBytes(data, 0, data.length)) {
            this.entries.put(entry.getName(), entry.toBytes());
        }
    }

    // big-endian 16-bit value shifted into the upper address bits
    void setOffset16(byte[] bytes) {
        // Example: {0x00, 0x01} gives 0x10000 (65,536).
        offset = (((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF)) << 16;
    }

    void setOffset4(byte[] bytes) {
        // Example: {0x12, 0x34} gives 0x1234 << 4 = 0x12340 (74,560).
        offset = (((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF)) << 4;
    }

    /**
     * length is not reset here, so it keeps accumulating on top of any earlier value.
     */
    void setLengthBytes(byte[] bytes) {
        lengthBytes = bytes;
        for (byte b : bytes) {
            length = ((length << 8) | (b & 0xFF));
        }
    }

    /**
     * Example: from length 0, {0x01, 0x02} gives 0x0102 = 258.
     */
    void appendLength(byte[] bytes) {
        for (byte b : bytes) {
            length = ((length << 8) | (b & 0xFF));
        }
    }

    byte[] toByteArray() {
        byte[] result = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            result[i] = data.get(i);
        }

        return result;
    }

    byte[] getLengthBytes() {
        return lengthBytes;
    }
}
