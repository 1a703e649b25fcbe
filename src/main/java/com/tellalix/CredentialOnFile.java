/*
 * Immutable value object: the constructor stores the four values as given, with no checks, and the
 * getters return them unchanged. Either enum value and the reference may therefore be null.
 * debtRepayment is a primitive, so it is always true or false.
 */
package com.tellalix;

/**
 * Credential-on-file data, written as the CredentialOnFile element of a request.
 */
public class CredentialOnFile {

	private final TransactionInitiatedBy m_transactionInitiatedBy;
	private final MerchantTransactionReason m_merchantTransactionReason;
	private final boolean m_debtRepayment;
	/**
	 * Kept exactly as passed; nothing here checks its form or length.
	 */
	private final String m_cardEaseReference;

	public CredentialOnFile(TransactionInitiatedBy transactionInitiatedBy, MerchantTransactionReason merchantTransactionReason, boolean debtRepayment, String cardEaseReference) {
		m_transactionInitiatedBy = transactionInitiatedBy;
		m_merchantTransactionReason = merchantTransactionReason;
		m_debtRepayment = debtRepayment;
		m_cardEaseReference = cardEaseReference;
	}

	public TransactionInitiatedBy getTransactionInitiatedBy() {
		return m_transactionInitiatedBy;
	}

	public MerchantTransactionReason getMerchantTransactionReason() {
		return m_merchantTransactionReason;
	}

	public boolean isDebtRepayment() {
		return m_debtRepayment;
	}

	public String getCardEaseReference() {
		return m_cardEaseReference;
	}
}
