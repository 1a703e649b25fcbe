/*
 * Lists the signature image formats; MONO is the only one defined.
 */
package com.tellalix.chipdnamobile;

/** Image format of a captured signature. */
public enum SignatureFormatEnum {
    MONO
}
