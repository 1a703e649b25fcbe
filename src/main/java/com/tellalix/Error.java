/*
 * Immutable pair of an error code and a message; only this package or subclasses can create one
 * through the protected constructor.
 */
package com.tellalix;

// ============================================================================
// Class Error
// ============================================================================

public class Error {

	private ErrorCode m_code = ErrorCode.Empty;
	private String m_message = null;

	protected Error(ErrorCode code, String message) {

		m_code = code;
		m_message = message;
	}

	public ErrorCode getCode() {

		return m_code;
	}

	public String getMessage() {

		return m_message;
	}

	public String toString() {

		// ErrorCode.toString returns the numeric code text, so this prints something like
		// 1241:message.
		return  m_code + ":" + m_message;
	}
}
