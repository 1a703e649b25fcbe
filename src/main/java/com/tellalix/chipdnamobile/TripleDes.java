/*
 * Wraps CryptoUtil.encryptTripleDes so callers can pass data of any length and a 16- or 24-byte
 * key. The data is zero-padded to whole blocks and a 16-byte key is widened to 24 bytes before
 * encryption. mac builds on encrypt in CBC mode and keeps only the final block.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;

/**
 * Triple-DES over 16- or 24-byte keys, with a zero IV and zero padding to whole 8-byte blocks.
 */
final class TripleDes {
    private static final int BLOCK = 8;

    private TripleDes() {
    }

    /**
     * @param mode "CBC" or "ECB"
     */
    static byte[] encrypt(byte[] data, byte[] key, String mode) {
        return CryptoUtil.encryptTripleDes(pad(data), toKey24(key), mode);
    }

    /**
     * CBC-MAC: the last block of the CBC encryption of the data.
     */
    static byte[] mac(byte[] data, byte[] key) {
        byte[] encrypted = encrypt(data, key, "CBC");
        // In CBC each block depends on every block before it, so these last 8 bytes depend on the
        // whole input.
        return Arrays.copyOfRange(encrypted, encrypted.length - BLOCK, encrypted.length);
    }

    private static byte[] pad(byte[] data) {
        // An empty input still yields one block of zeros; otherwise the length rounds up to a
        // multiple of 8, so 13 bytes become 16 and 16 stay 16.
        int length = data.length == 0 ? BLOCK : ((data.length + BLOCK - 1) / BLOCK) * BLOCK;
        return Arrays.copyOf(data, length);
    }

    /* A double-length key K1K2 is used as K1K2K1. */
    private static byte[] toKey24(byte[] key) {
        if (key.length == 16) {
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            return k;
        }
        // Keys of any other length are passed through unchanged.
        return key;
    }
}
