/*
 * Who started a transaction; Merchant is the only constant here.
 */
package com.tellalix;

public enum TransactionInitiatedBy {
	Merchant
}
