package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/** 
 * Base for requests held on the offline queue, ordered by timestamp.
 */
class OfflineRequestBase implements Comparable
{
	/** Retry counter of this offline request. */
	protected int retryCount;
	/** User reference. */
	protected String reference;
	/** Error codes recorded for this request. */
	protected List<ChipDnaMobileErrorCode> errorCodes;
	/** Message of this request. */
	protected String message;
	/** Priority of this request. */
	protected int priority;
	/** State of the offline request. */
	protected OfflineRequest.CEMOfflineRequestState state;
	/** Merchant reference of the transaction this request refers to. */
	protected String merchantRef;
	/** Timestamp of the request, included for orderability. */
	protected String timestamp;
	/**
	 * Not part of ordering or the persisted fields above. It is set only through setProcessed.
	 */
	private boolean processed;

	protected OfflineRequestBase()
	{

	}

	/**
	 * reference, retryCount and errorCodes are not set here, so they stay null or 0 until the
	 * setters are used.
	 */
	OfflineRequestBase(String merchantRef, String timestamp, String message, int priority, OfflineRequest.CEMOfflineRequestState state)
	{
		this.message = message;
		this.priority = priority;
		this.state = state;
		this.merchantRef = merchantRef;
		this.timestamp = timestamp;
	}

	int getRetryCount()
	{
		return this.retryCount;
	}

	void setRetryCount(int value)
	{
		this.retryCount = value;
	}

	String getMessage()
	{
		return this.message;
	}

	int getPriority()
	{
		return this.priority;
	}

	OfflineRequest.CEMOfflineRequestState getState()
	{
		return state;
	}

	String getMerchantRef()
	{
		return merchantRef;
	}

	String getTimestamp()
	{
		return this.timestamp;
	}

	String getReference()
	{
		return this.reference;
	}

	List<ChipDnaMobileErrorCode> getErrorCodes()
	{
		return errorCodes;
	}

	void setErrorCodes(List<ChipDnaMobileErrorCode> value)
	{
		this.errorCodes = value;
	}

	void setReference(String value)
	{
		this.reference = value;
	}

	String getErrorCodesText()
	{
		String errors = "";
		
		if (errorCodes == null || errorCodes.size() == 0)
			return errors;
		
		for (ChipDnaMobileErrorCode code : errorCodes)
		{
			// Each code is followed by a comma, so the text ends with a trailing comma, e.g.
			// "A,B,".
			errors += code.getErrorString() + ",";
		}
		
		return errors;
	}

	void parseErrorCodes(String errors)
	{
		if (errors == null || errors.length() == 0)
		{
			errorCodes = new ArrayList<ChipDnaMobileErrorCode>();
		}
		else
		{
			List<ChipDnaMobileErrorCode> codes = new ArrayList<ChipDnaMobileErrorCode>();
			for (String error : errors.split(","))
			{
				// Empty pieces are skipped, so the trailing comma from getErrorCodesText reads
				// back as the same codes, e.g. "A,B," gives [A, B].
				if (error.length() > 0)
				{
					codes.add(new ChipDnaMobileErrorCode(error));
				}
			}
			errorCodes = codes;
		}
	}

	@Override
	public int compareTo(Object another)
	{
		// Comparing with an object that is not an OfflineRequestBase throws ClassCastException.
		OfflineRequestBase item2 = (OfflineRequestBase)another;

		return compareByTimestamp(item2);
	}

	/** 
	 * Compare requests by timestamp.
	 * @param other the request to compare with
	 * @return first earlier, last later.
	 */
	public int compareByTimestamp(OfflineRequestBase other)
	{
		// The strings are compared character by character. This matches time order only when all
		// timestamps share one fixed-width format. A null timestamp throws NullPointerException.
		return this.timestamp.compareTo(other.timestamp);
	}
	
	void setProcessed(boolean value)
	{
		processed = value;
	}
	
	boolean isProcessed()
	{
		return processed;
	}
}
