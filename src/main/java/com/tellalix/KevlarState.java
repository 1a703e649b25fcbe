/*
 * The constants are declared in the order an exchange passes through them, so a later constant
 * means the exchange got further.
 */
package com.tellalix;

/**
 * How far a KEVLAR exchange (token HEAD, request POST, "OK" acknowledgement POST) got.
 * RecoveryAction reads it to decide between no action, a void and a retry.
 */
enum KevlarState {
	None,
	TokenRequestSent,
	TokenRequestComplete,
	TransactionRequestSent,
	TranasctionResponseReceived,
	ResponseNotificationSent,
	ResponseNotificationComplete
}
