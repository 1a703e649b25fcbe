package com.tellalix.chipdnamobile;

import java.util.List;

/**
 * An offline request and any errors that have caused it to fail.
 */
public class OfflineRequest
{

	/**
	 * Only the Pending and Failed states are available to this class.
	 */
	enum CEMOfflineRequestState
	{
		Pending,
		Failed,
	}

	/**
	 * Public view of the internal request types; only these six are exposed to callers.
	 */
	public enum CEMOfflineRequestType
	{
		Sale(CCInternalOfflineRequestType.Sale),
		SaleConf(CCInternalOfflineRequestType.SaleConf),
		SaleVoid(CCInternalOfflineRequestType.SaleVoid),
		Refund(CCInternalOfflineRequestType.Refund),
		RefundConf(CCInternalOfflineRequestType.RefundConf),
		RefundVoid(CCInternalOfflineRequestType.RefundVoid);

		/**
		 * Maps each internal type to the public constant of the same name; any internal value
		 * outside these six throws a RuntimeException.
		 */
		static CEMOfflineRequestType fromInternalType(CCInternalOfflineRequestType type)
		{
			switch (type)
			{
				case Sale:
					return Sale;
				case SaleConf:
					return SaleConf;
				case SaleVoid:
					return SaleVoid;
				case Refund:
					return Refund;
				case RefundConf:
					return RefundConf;
				case RefundVoid:
					return RefundVoid;
				default:
					throw new RuntimeException("Attempted to convert package private enum to public enum");
			}
		}

		/**
		 * Links each public type back to the internal type it mirrors, so conversion in both
		 * directions stays paired.
		 */
		final CCInternalOfflineRequestType internalType;

		CEMOfflineRequestType(CCInternalOfflineRequestType inernalType)
		{
			this.internalType = inernalType;
		}
	}

	/**
	 * Categories of queued offline work, distinct from the public CEMOfflineRequestType.
	 */
	enum OfflineRequestType
	{
		Unknown,
		Offline,
		Refund,
		Void,
		Conf,
		VoiceReferral,
		DeferredAuth,
		RecoveryVoid,
		DeviceEvent
	}

	/**
	 * Private so an instance can only be made with every field supplied.
	 */
	private OfflineRequest()
	{
		// Disallow empty constructor
	}

	private CEMOfflineRequestState state;
	private int id;
	private String dateAndTime;
	private String amount;
	private String userReference;
	private CEMOfflineRequestType type;
	private List<ChipDnaMobileErrorCode> errorCodes;

	/**
	 * @param id            Unique identifier for offline request.
	 * @param dateAndTime   Date and time the offline request was taken
	 * @param amount        The full amount taken by the offline request.
	 * @param userReference The user reference supplied with the offline request
	 * @param type          The type of offline request
	 * @param state         The state of the offline request. One of 'Pending' and 'Failed'
	 * @param errorCodes    Any error codes which have caused the offline request to fail
	 */
	OfflineRequest(int id, String dateAndTime, String amount, String userReference, CEMOfflineRequestType type, CEMOfflineRequestState state, List<ChipDnaMobileErrorCode> errorCodes)
	{
		this.id = id;
		this.dateAndTime = dateAndTime;
		this.amount = amount;
		this.userReference = userReference;
		this.type = type;
		this.state = state;
		this.errorCodes = errorCodes;
	}

	int getId()
	{
		return id;
	}

	/**
	 * Gets the date and time the offline request was taken.
	 *
	 * @return The date and time
	 */
	public String dateAndTime()
	{
		return dateAndTime;
	}

	/**
	 * Gets the full amount taken by the offline request.
	 *
	 * @return The amount
	 */
	public String amount()
	{
		return amount;
	}

	/**
	 * Gets the user reference supplied with the offline request.
	 *
	 * @return The user reference
	 */
	public String userReference()
	{
		return userReference;
	}

	/**
	 * Gets the type of the offline request.
	 *
	 * @return The type of the request
	 */
	public CEMOfflineRequestType type()
	{
		return type;
	}

	CEMOfflineRequestState getState()
	{
		return state;
	}

	/**
	 * Error codes which have caused the offline request to fail
	 *
	 * @return list of errors
	 */
	public List<ChipDnaMobileErrorCode> errorCodes()
	{
		// Returns the list held by this request, not a copy.
		return errorCodes;
	}
}
