/*
 * A checked exception that carries the TransactionErrorCode given at construction, read back
 * through getErrorCode; it sets no message or cause.
 */
package com.tellalix.chipdnamobile;

class TransactionException extends Exception {
    
	private static final long serialVersionUID = -6029113795640755434L;
	private final TransactionErrorCode errorCode;

    TransactionException(TransactionErrorCode transactionErrorCode) {
        this.errorCode = transactionErrorCode;
    }

    public TransactionErrorCode getErrorCode() {
        return errorCode;
    }
}
