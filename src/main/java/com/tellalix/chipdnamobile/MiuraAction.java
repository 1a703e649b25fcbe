/*
 * Pairs an action type from the nested enum with an optional payload object. The one-argument
 * constructor delegates with a null payload. Both fields are set only at construction, and getData
 * returns a plain Object that callers must cast themselves.
 */
package com.tellalix.chipdnamobile;

class MiuraAction
{
	enum MiuraActionType
	{
		ActionTypeEmpty,
		ActionTypeMerchantTerminate,
		ActionTypeOnlineAuthorisation,
		ActionTypeOnlineConfirmation,
		ActionTypeOnlineVoid,
		ActionTypeOfflineNotification,
		ActionTypeNotifyRebootingDevice,
		ActionTypeCheckConfiguration,
		ActionTypeSetIdle,
		ActionTypeStartTransaction,
		ActionTypeCloseConnection,
		ActionTypeGetNextP2PEFile,
		ActionTypeGetNextConfigValidationFile,
		ActionTypeVoiceReferralNotification,
		ActionTypeGetCardDetails,
		ActionTypeDeferredAuthorizationNotification,
		ActionTypeDelayOnlineProcessing,
		ActionTypeSignatureVerificationCallback,
		ActionTypeVoiceReferralCallback,
		ActionTypePartialApprovalCallback,
		ActionTypeForcedAcceptanceCallback,
		ActionTypeDeferredAuthCallback,
		ActionTypeIdVerificationCallback,
		ActionTypePause,
		ActionTypeTerminate,
		ActionTypeSignatureCaptureCallback,
	}

	private MiuraActionType type;
	/**
	 * Null when the instance was built with the one-argument constructor.
	 */
	private Object data;

	MiuraAction(MiuraActionType type)
	{
		this(type, null);
	}

	MiuraAction(MiuraActionType type, Object data)
	{
		this.type = type;
		this.data = data;
	}

	MiuraActionType getType()
	{
		return type;
	}

	Object getData()
	{
		return data;
	}
}
