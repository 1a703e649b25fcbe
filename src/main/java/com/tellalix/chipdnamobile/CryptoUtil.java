/*
 * Provides single-DES and triple-DES encryption and decryption without padding, plus an eight-byte
 * MAC built from up to three DES keys. computeMac chains the single-DES helpers. Every helper
 * reduces to one JCA Cipher call that logs any exception and returns null instead of throwing.
 */
package com.tellalix.chipdnamobile;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

class CryptoUtil
{
    /**
     * Encrypts all of data in CBC mode under key1 and keeps the final eight-byte block. It then
     * decrypts that block with key2 and encrypts the result with key3, so with an 8-byte key all
     * three steps use the same key. Because padding is off, data must be a multiple of eight
     * bytes; otherwise the first step returns null and so does this method.
     */
    static byte[] computeMac(byte[] data, byte[] key)
    {
        DesKeys desKeys = new DesKeys(key);
        byte[] firstEncrypt = encryptDes(data, desKeys.key1);
        if (firstEncrypt == null)
        {
            Timber.w("Failed to generate MAC");
            return null;
        }
        
        byte[] lastBlock = Arrays.copyOfRange(firstEncrypt, firstEncrypt.length-8, firstEncrypt.length);
        byte[] decrypted = decryptDes(lastBlock, desKeys.key2);
        if (decrypted == null)
        {
            Timber.w("Failed to generate MAC");
            return null;
        }
        
        byte[] mac = encryptDes(decrypted, desKeys.key3);
        if (mac == null)
        {
            Timber.w("Failed to generate MAC");
            return null;
        }

        return mac;
    }

    static byte[] encryptDes(byte[] data, byte[] key)
    {
        return encrypt(data, key, "DES", "CBC", "NoPadding");
    }
    
    static byte[] encryptTripleDes(byte[] data, byte[] key, String mode)
    {
        return encrypt(data, key, "DESede", mode, "NoPadding");
    }
    
    private static byte[] encrypt(byte[] data, byte[] key, String cipherName, String mode, String padding)
    {
        try
        {
            SecretKeySpec desKeySpec = new SecretKeySpec(key, cipherName);
            Cipher cipher = Cipher.getInstance(cipherName + "/" + mode + "/" + padding);
            
            // Only CBC and ECB initialise the cipher. Any other mode leaves it uninitialised, so
            // doFinal throws and the catch returns null. CBC starts from an IV of eight zero
            // bytes.
            if (mode.equalsIgnoreCase("CBC"))
            {
                cipher.init(Cipher.ENCRYPT_MODE, desKeySpec, new IvParameterSpec(new byte[8]));
            }
            else if (mode.equalsIgnoreCase("ECB"))
            {
                cipher.init(Cipher.ENCRYPT_MODE, desKeySpec);
            }
            
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            Timber.w(e, "Failed to encrypt data");
            return null;
        }
    }
    
    static byte[] decryptDes(byte[] data, byte[] key)
    {
        return decrypt(data, key, "DES", "CBC", "NoPadding");
    }
    
    static byte[] decryptTripleDes(byte[] data, byte[] key)
    {
        return decrypt(data, key, "DESede", "CBC", "NoPadding");
    }
    
    private static byte[] decrypt(byte[] data, byte[] key, String cipherName, String mode, String padding)
    {
        try
        {
            SecretKeySpec desKeySpec = new SecretKeySpec(key, cipherName);
            Cipher cipher = Cipher.getInstance(cipherName + "/" + mode + "/" + padding);
            // The cipher is always initialised with an IV, which suits the CBC mode that both
            // callers pass.
            cipher.init(Cipher.DECRYPT_MODE, desKeySpec, new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            Timber.w(e, "Failed to encrypt data");
            return null;
        }
    }
    
    static class DesKeys
    {
        byte[] key1;
        byte[] key2;
        byte[] key3;
        
        /**
         * Splits the key into three eight-byte DES keys. A 16-byte key gives its first half,
         * second half, then first half again; a 24-byte key gives its three thirds in order. Any
         * other non-null length leaves all three fields null.
         */
        DesKeys(byte[] key)
        {
            if (key == null)
            {
                throw new IllegalArgumentException("Key is not properly formatted");
            }
            else if (key.length == 8)
            {
                this.key1 = key;
                this.key2 = key;
                this.key3 = key;
            }
            else if (key.length == 16)
            {
                this.key1 = Arrays.copyOfRange(key, 0, 8);
                this.key2 = Arrays.copyOfRange(key, 8, 16);
                this.key3 = Arrays.copyOfRange(key, 0, 8);
            }
            else if (key.length == 24)
            {
                this.key1 = Arrays.copyOfRange(key, 0, 8);
                this.key2 = Arrays.copyOfRange(key, 8, 16);
                this.key3 = Arrays.copyOfRange(key, 16, 24);
            }
        }
        
    }
}
