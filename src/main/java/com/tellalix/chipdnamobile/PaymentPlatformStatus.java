package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * Data transfer object to store the current details of a payment platform
 */
public class PaymentPlatformStatus {

	/**
	 * Inner Enum representing state of a Payment Platform.
	 */
	public enum PaymentPlatformState {
		Unavailable,
		Available;
	}
	
	/**
	 * The current date time of a payment platform
	 */
	private String localDateTime;
	
	/**
	 * The format for the date time field
	 */
	private String localDateTimeFormat;

	/**
	 * The current state of a payment platform
	 */
	private PaymentPlatformState state;
	
	/**
	 * Any errors that a payment platform has reported.
	 */
	private List<String> errors;
	
	/**
	 * The date time that a payment platform status check was carried out
	 */
	private String paymentPlatformStatusCheckDateTime;
	
	/**
	 * Format string for the status check date time above, kept separately as with the local date
	 * time pair.
	 */
	private String paymentPlatformStatusCheckDateTimeFormat;
	
	/**
	 * Get payment platform state
	 * @return current state
	 */
	public PaymentPlatformState getState() {
		return state;
	}
	
	/**
	 * Setters are package-private so only code in this package fills the status; outside callers
	 * see a read-only object.
	 */
	void setState(PaymentPlatformState state) {
		this.state = state;
	}
	
	/**
	 * Get the format of the local date time field
	 * @return date time format
	 */
	public String getLocalDateTimeFormat() {
		return localDateTimeFormat;
	}

	void setLocalDateTimeFormat(String localDateTimeFormat) {
		this.localDateTimeFormat = localDateTimeFormat;
	}

	/**
	 * Get the local date time
	 * @return Local date time
	 */
	public String getLocalDateTime() {
		return localDateTime;
	}
	
	void setLocalDateTime(String localDateTime) {
		this.localDateTime = localDateTime;
	}
	
	/**
	 * The payment platform errors
	 * @return List of <code>String</code> based errors
	 */
	public List<String> getErrors() {
		// Returns the stored list itself, so changes by the caller show through this object; null
		// until set.
		return errors;
	}
	
	/**
	 * Stores the given reference, not a copy.
	 */
	void setErrors(List<String> errors) {
		this.errors = errors;
	}
	
	/**
	 * Status check date time
	 * @return status check date time
	 */
	public String getPaymentPlatformStatusCheckDateTime() {
		return paymentPlatformStatusCheckDateTime;
	}
	
	void setPaymentPlatformStatusCheckDateTime(
			String paymentPlatformStatusCheckDateTime) {
		
		this.paymentPlatformStatusCheckDateTime = paymentPlatformStatusCheckDateTime;
	}

	/**
	 * Format for paymentPlatformStatusCheckDateTime field
	 * @return date time format
	 */
	public String getPaymentPlatformStatusCheckDateTimeFormat() {
		return paymentPlatformStatusCheckDateTimeFormat;
	}
	
	void setPaymentPlatformStatusCheckDateTimeFormat(
			String paymentPlatformStatusCheckDateTimeFormat) {
		
		this.paymentPlatformStatusCheckDateTimeFormat = paymentPlatformStatusCheckDateTimeFormat;
	}
	
}
