/*
 * Collects appended bytes in an array that starts at 64 bytes and grows as needed, and toByteArray
 * returns a copy trimmed to the bytes written, so later appends never change an array already
 * handed out.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;

/**
 * A growable byte buffer: bytes are appended at the end and read back as one array.
 */
class ByteBuilder {
    private byte[] data = new byte[64];
    private int count;

    ByteBuilder append(byte b) {
        ensure(count + 1);
        data[count++] = b;
        return this;
    }

    ByteBuilder append(byte[] bytes, int offset, int length) {
        ensure(count + length);
        System.arraycopy(bytes, offset, data, count, length);
        count += length;
        return this;
    }

    ByteBuilder appendByte(byte b) {
        return append(b);
    }

    ByteBuilder appendBytes(byte[] bytes, int offset, int length) {
        return append(bytes, offset, length);
    }

    int length() {
        return count;
    }

    int size() {
        return count;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(data, count);
    }

    private void ensure(int capacity) {
        if (capacity > data.length) {
            // The new size is the larger of what is needed and double the old size. For example,
            // with 64 bytes full, a 100-byte append needs 164, which beats 128.
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
    }
}
