/*
 * A checked exception for a setting value in the wrong format, optionally wrapping the underlying
 * cause.
 */
package com.tellalix.chipdnamobile;

/** A setting value that is not in the expected format. */
class ChipDnaMobileFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    ChipDnaMobileFormatException() {
    }

    ChipDnaMobileFormatException(Throwable cause) {
        super(cause);
    }
}
