/*
 * Translates error code strings into enum values and decides which of them justify a retry.
 */
package com.tellalix.chipdnamobile;

enum PpErrorCode {
	None(""),
	ConfigError("config_error"),

	HostConnectionError("host_connection_error"),
	HostConnectionTimeout("host_connection_timeout"),

	HostRequestRejected("host_request_rejected"),
	HostResponseTimeout("host_response_timeout"),
	HostResponseInvalid("host_response_invalid");

	private String code;

	PpErrorCode(final String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Scans every value in declaration order; an unmatched or null argument yields None, since
	 * equals(null) is false.
	 */
	static PpErrorCode fromCode(final String codeValue) {
		for (PpErrorCode code : PpErrorCode.values()) {
			if (code.getCode().equals(codeValue)) {
				return code;
			}
		}

		return PpErrorCode.None;
	}

	/**
	 * Only the four host-side failures below are retried; a null code throws NullPointerException
	 * in the switch.
	 */
	static boolean isRetryable(final PpErrorCode code) {
		switch (code) {
			case HostConnectionError:
			case HostConnectionTimeout:
			case HostResponseTimeout:
			case HostRequestRejected:
				return true;
			default:
				return false;
		}
	}
}
