/*
 * Holds the three parts of a parsed image exactly as they were passed in. The constructor keeps
 * the given arrays and table by reference, and each getter hands back that same object, so a
 * change made through any holder is seen by all of them.
 */
package com.tellalix.chipdnamobile;

import java.util.Hashtable;

/**
 * A parsed firmware image (see IntelHexParser): the digest from the start-address record, the
 * image bytes, and the header tags carried in the image.
 */
class ResponseData {
    private final byte[] digest;
    private final byte[] data;
    private final Hashtable<String, byte[]> tags;

    ResponseData(byte[] digest, byte[] data, Hashtable<String, byte[]> tags) {
        this.digest = digest;
        this.data = data;
        this.tags = tags;
    }

    byte[] getDigest() {
        return digest;
    }

    byte[] getData() {
        return data;
    }

    Hashtable<String, byte[]> getTags() {
        return tags;
    }
}
