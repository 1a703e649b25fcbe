/*
 * Holds the strings of one CA public key entry, fixed at construction. The description and expiry
 * are stored, but nothing shown here reads them back.
 */
package com.tellalix.chipdnamobile;

/**
 * One certification authority public key from the CA public keys file.
 */
class CapkEntry {
    private final String rid;
    private final String description;
    private final String index;
    private final String modulus;
    private final String exponent;
    private final String checksum;
    private final String expiry;

    CapkEntry(String rid, String description, String index, String modulus, String exponent, String checksum, String expiry) {
        this.rid = rid;
        this.description = description;
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
        this.expiry = expiry;
    }

    String getRid() {
        return rid;
    }

    String getIndex() {
        return index;
    }

    /**
     * Reads the same field as getIndex, so the two names always return the same value.
     */
    String getKeyIndex() {
        return index;
    }

    String getModulus() {
        return modulus;
    }

    String getExponent() {
        return exponent;
    }

    String getChecksum() {
        return checksum;
    }
}
