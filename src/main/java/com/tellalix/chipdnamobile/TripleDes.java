package com.tellalix.chipdnamobile;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
        try {
            Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(toKey24(key), "DESede");
            if ("ECB".equalsIgnoreCase(mode)) {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[BLOCK]));
            }
            return cipher.doFinal(pad(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * CBC-MAC: the last block of the CBC encryption of the data.
     */
    static byte[] mac(byte[] data, byte[] key) {
        byte[] encrypted = encrypt(data, key, "CBC");
        return Arrays.copyOfRange(encrypted, encrypted.length - BLOCK, encrypted.length);
    }

    private static byte[] pad(byte[] data) {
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
        return key;
    }
}
