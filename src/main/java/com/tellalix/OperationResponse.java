/*
 * Immutable pair returned by a token request. The constructor stores the reference and the token
 * as given, and the package-private getters return them; nothing checks for null or empty values.
 */
package com.tellalix;

/**
 * The answer to a KEVLAR token request: the reference the server gives the operation and the token
 * the following request and acknowledgement carry.
 */
class OperationResponse {

	private final String m_operationReference;
	private final String m_operationToken;

	OperationResponse(String operationReference, String operationToken) {
		m_operationReference = operationReference;
		m_operationToken = operationToken;
	}

	String getOperationReference() {
		return m_operationReference;
	}

	String getOperationToken() {
		return m_operationToken;
	}
}
