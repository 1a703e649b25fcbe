/*
 * Reasons for a void: Empty, plus TransactionFailure.
 */
package com.tellalix;

public enum VoidReason {
	Empty,
	TransactionFailure
}
