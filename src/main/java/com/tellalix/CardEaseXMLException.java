/*
 * Every constructor passes through the four-argument one. recoveryAction is None and
 * operationReference is null unless both are passed, which only the last two constructors do.
 */
package com.tellalix;

/**
 * Base of the CardEase XML exceptions. A communication failure also tells the reference of the
 * operation it hit and what the caller must do to recover.
 */
public class CardEaseXMLException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The reference the server gave the operation, or null if none was given. */
	public final String operationReference;

	/** What the caller must do to recover; None unless the client worked it out. */
	public final RecoveryAction recoveryAction;

	public CardEaseXMLException()
	{
		this(null, null, RecoveryAction.None, null);
	}

	public CardEaseXMLException(String message)
	{
		this(message, null, RecoveryAction.None, null);
	}

	public CardEaseXMLException(Throwable cause)
	{
		// The cause alone supplies the message through its toString. A null cause gives both a
		// null message and a null cause.
		this(cause == null ? null : cause.toString(), null, RecoveryAction.None, cause);
	}

	public CardEaseXMLException(String message, Throwable cause)
	{
		this(message, null, RecoveryAction.None, cause);
	}

	public CardEaseXMLException(String message, String operationReference, RecoveryAction recoveryAction)
	{
		this(message, operationReference, recoveryAction, null);
	}

	public CardEaseXMLException(String message, String operationReference, RecoveryAction recoveryAction, Throwable cause)
	{
		// The cause goes to Exception, so getCause and stack traces show the lower-level failure.
		super(message, cause);
		this.operationReference = operationReference;
		this.recoveryAction = recoveryAction;
	}
}
