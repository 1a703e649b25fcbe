/*
 * Extends OfflineRequestBase with the fields of an offline transaction: transaction id, reference
 * number, auth code, internal request type, auth type, scope and details. The public constructor
 * passes five of its arguments to the base class and keeps the rest here. lastRetryDateAndTime and
 * liveMode are set only through their setters after construction.
 */
package com.tellalix.chipdnamobile;

class OfflineTransactionRecord extends OfflineRequestBase
{
	enum AuthType
	{
		EMPTY,
		OFFLINE,
		VOICE_REFERRAL,
		DEFERRED_AUTH,
	}

	enum Scope
	{
		PUBLIC,
		PRIVATE
	}

	private String transactionId;
	private String referenceNumber;
	private String authCode;
	private CCInternalOfflineRequestType internalRequestType;
	private AuthType authType;
	private Scope scope;
	private String details;
	/**
	 * Not set by either constructor, so it stays null until setLastRetryDateAndTime is called.
	 */
	private String lastRetryDateAndTime;
	/**
	 * Defaults to false until setLiveMode is called.
	 */
	private boolean liveMode;

	/**
	 * Leaves every field of this class at its default: null references and false.
	 */
	private OfflineTransactionRecord()
	{
	}

	OfflineTransactionRecord(String merchantRef, String transactionId, String referenceNumber, String authCode, String message, int retryCount, CCInternalOfflineRequestType internalRequestType, OfflineRequest.CEMOfflineRequestState state, String description, AuthType authType, Scope scope, String details)
	{
		// The base class takes its arguments in a different order from this constructor's
		// parameters: description first, then merchantRef, message, retryCount and state.
		super(description, merchantRef, message, retryCount, state);

		this.transactionId = transactionId;
		this.referenceNumber = referenceNumber;
		this.authCode = authCode;
		this.internalRequestType = internalRequestType;
		this.authType = authType;
		this.scope = scope;
		this.details = details;
	}

	String getTransactionId()
	{
		return transactionId;
	}

	String getReferenceNumber()
	{
		return referenceNumber;
	}

	String getAuthCode()
	{
		return authCode;
	}

	CCInternalOfflineRequestType getInternalRequestType()
	{
		return internalRequestType;
	}

	Scope getScope()
	{
		return scope;
	}

	AuthType getAuthType()
	{
		return authType;
	}

	String getDetails()
	{
		return details;
	}

	String getLastRetryDateAndTime()
	{
		return lastRetryDateAndTime;
	}

	void setLastRetryDateAndTime(String value)
	{
		this.lastRetryDateAndTime = value;
	}

	boolean isLiveMode()
	{
		return liveMode;
	}

	void setLiveMode(boolean value)
	{
		this.liveMode = value;
	}
}
