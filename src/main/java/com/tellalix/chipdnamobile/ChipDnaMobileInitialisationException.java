package com.tellalix.chipdnamobile;

/** This exception indicates that ChipDnaMobile has not been initialised or
    has been incorrectly initialised. */
public class ChipDnaMobileInitialisationException extends IllegalStateException {

	/**
	 * Unchecked, as an IllegalStateException, so calls made before initialisation need no throws
	 * clause.
	 */
	private static final long serialVersionUID = -6118936694354389266L;
	
	public ChipDnaMobileInitialisationException(String string) {
        super(string);
	}

}
