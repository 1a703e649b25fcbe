package com.tellalix.chipdnamobile;

/**
 * Exception thrown on uncaught payment device error.
 */
class PaymentDeviceException extends Throwable {

	/**
	 * Set once in the constructor and never reassigned; may be null if the caller passes null.
	 */
	protected final PaymentDeviceErrorCode errorCode;

	public PaymentDeviceErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Extends Throwable rather than Exception, so a catch of Exception will not trap it.
	 */
	PaymentDeviceException(final PaymentDeviceErrorCode code) {
		super();		
		
		this.errorCode = code;
	}

}
