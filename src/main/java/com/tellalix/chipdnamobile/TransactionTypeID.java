/*
 * A fixed set of transaction type codes held as shared instances, with fromId mapping a number
 * back to its instance.
 */
package com.tellalix.chipdnamobile;

public class TransactionTypeID {

	/**
	 * The codes are 0, 1, 3, 4, 5, 6 and 30. No constant uses 2, so fromId(2) returns null.
	 */
	public static final TransactionTypeID Auth = new TransactionTypeID(0);
	public static final TransactionTypeID LinkedRefund = new TransactionTypeID(1);
	public static final TransactionTypeID AccountVerification = new TransactionTypeID(3);
	public static final TransactionTypeID OfflineAuth = new TransactionTypeID(4);
	public static final TransactionTypeID VoiceReferral = new TransactionTypeID(5);
	public static final TransactionTypeID StandaloneRefund = new TransactionTypeID(6);
	public static final TransactionTypeID DeferredAuth = new TransactionTypeID(30);
	
	private int typeId = 0;
	
	/**
	 * Package-private, so this package can create further instances. With no equals defined, such
	 * an instance is never == to a constant with the same code.
	 */
	TransactionTypeID(int id) {
		this.typeId = id;
	}
	
	public int getTransactionTypeID() {
		return this.typeId;
	}
	
	/**
	 * Checks each constant in turn and returns the shared instance, or null for an unlisted code
	 * such as 7.
	 */
	static TransactionTypeID fromId(int typeId) {
		if (typeId == Auth.getTransactionTypeID()) return Auth;
		if (typeId == LinkedRefund.getTransactionTypeID()) return LinkedRefund;
		if (typeId == AccountVerification.getTransactionTypeID()) return AccountVerification;
		if (typeId == OfflineAuth.getTransactionTypeID()) return OfflineAuth;
		if (typeId == VoiceReferral.getTransactionTypeID()) return VoiceReferral;
		if (typeId == StandaloneRefund.getTransactionTypeID()) return StandaloneRefund;
		if (typeId == DeferredAuth.getTransactionTypeID()) return DeferredAuth;
		
		return null;
    }
}
