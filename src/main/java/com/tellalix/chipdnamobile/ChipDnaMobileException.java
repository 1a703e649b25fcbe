/*
 * Checked throwable that carries a ChipDnaMobileErrorCode with an optional cause; because it
 * extends Throwable directly, callers must catch or declare it.
 */
package com.tellalix.chipdnamobile;

public class ChipDnaMobileException extends Throwable {

    private static final long serialVersionUID = -5609937592873141700L;
    protected final ChipDnaMobileErrorCode chipDnaMobileErrorCode;

    ChipDnaMobileException(ChipDnaMobileErrorCode aChipDnaMobileErrorCode) {

	this.chipDnaMobileErrorCode = aChipDnaMobileErrorCode;
    }

    public ChipDnaMobileErrorCode getChipDnaMobileErrorCode() {

	return this.chipDnaMobileErrorCode;
    }

    ChipDnaMobileException(ChipDnaMobileErrorCode aChipDnaMobileErrorCode,
				  Throwable aThrowable) {

	// Per Throwable, a non-null cause also supplies this throwable's message through the cause's
	// toString.
	super(aThrowable);
	this.chipDnaMobileErrorCode = aChipDnaMobileErrorCode;
    }
}
