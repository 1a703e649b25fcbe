/*
 * Checked exception carrying a ChipDnaMobileErrorCode that is set once at construction and read
 * back through getErrorCode, with no message or cause.
 */
package com.tellalix.chipdnamobile;

class TmsUpdateException extends Exception {

    private static final long serialVersionUID = -1975756323481174984L;
    private final ChipDnaMobileErrorCode errorCode;

    TmsUpdateException(ChipDnaMobileErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    ChipDnaMobileErrorCode getErrorCode() {
        return errorCode;
    }
}
