package com.tellalix;

/**
 * The recovery action.
 */
public enum RecoveryAction {
	/** No recovery action required. */
	None,
	/** Perform auto-void. */
	Void,
	/** Perform auto-retry. */
	Retry;

	
	/**
	 * Get the required recovery action.
	 * @param requestType The request type.
	 * @param response The response.
	 * @param kevlarState The KEVLAR state.
	 * @return The required recovery action.
	 */
	static RecoveryAction getRecoveryAction(RequestType requestType, Response response, KevlarState kevlarState) {
		// A null request type needs no recovery, whatever the state.
		if (null == requestType) {
			return None;
		}
		
		// A null kevlarState throws a NullPointerException here, because switching on an enum
		// dereferences it.
		switch (kevlarState) {
		case ResponseNotificationComplete:
			return None;
		case ResponseNotificationSent:
			switch (requestType) {
			case Auth:
			case DeferredAuth:
			case Offline:
			case Refund:
			case VoiceReferralNotification:
				// A missing response counts as possibly approved, so it is voided to be safe.
				if ((null == response)
						|| ((response.getResultCode() == ResultCode.Approved)
						|| (response.getResultCode() == ResultCode.PartialApproval))) {
					return Void;
				}
				return None;
			case Void:
			case Conf:
			case PartialConfirm:
			case Update:
				return Retry;
			default:
				return None;
			}
		// Before the notification is sent, only follow-up request types are retried.
		case TransactionRequestSent:
		case TranasctionResponseReceived:
		case TokenRequestSent:
		case TokenRequestComplete:
			switch (requestType) {
			case Void:
			case Conf:
			case PartialConfirm:
			case Update:
				return Retry;
			default:
				return None;
			}
		default:
			return None;
			
		}
	}
	
}
