/*
 * Cardholder 3-D Secure enrolment states; only Empty is declared.
 */
package com.tellalix;

public enum ThreeDSecureCardHolderEnrolled {
	Empty
}
