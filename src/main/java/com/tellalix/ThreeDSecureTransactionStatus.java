/*
 * 3-D Secure transaction statuses; Empty is the only constant.
 */
package com.tellalix;

public enum ThreeDSecureTransactionStatus {
	Empty
}
