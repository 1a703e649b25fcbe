/*
 * Plain package-private holder whose fields are read and written directly, with no getters. The
 * constructor stores all three values as given, nulls included.
 */
package com.tellalix;

/**
 * What the HTTP exchanges of one request need to know about it: the terminal and transaction
 * headers, and the request type that decides whether KEVLAR is used.
 */
class RequestInfo {

	String terminalId;
	String cardEaseReference;
	RequestType requestType;

	RequestInfo(String terminalId, String cardEaseReference, RequestType requestType) {
		this.terminalId = terminalId;
		this.cardEaseReference = cardEaseReference;
		this.requestType = requestType;
	}
}
