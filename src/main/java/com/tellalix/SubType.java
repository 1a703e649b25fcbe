package com.tellalix;

/**
 * Contains the constant string values for sub types.
 */
public class SubType {
	/** Cash. */
	public static final String Cash = "Cash";

	/** Cheque. */
	public static final String Cheque = "Cheque";
	
	/** Query fraud state. */
	public static final String QueryFraudState = "FraudState";

	/** Query settlement state. */
	public static final String QuerySettlementState = "SettlementState";

	/** Query supported card scheme. */
	public static final String QuerySupportedCardScheme = "SupportedCardScheme";

	/** Query card scheme. */
	public static final String QueryCardScheme = "CardScheme";
	
	/** Recurring setup. */
	public static final String RecurringSetup = "Setup";
	
	/** Recurring ad hoc. */
	public static final String RecurringAdHoc = "AdHoc";
	
	/** Recurring cancel. */
	public static final String RecurringCancel = "Cancel";
	
	/** ICC Management public key update. */
	public static final String ICCManagementPublicKeyUpdate = "PublicKeyUpdate";
	
	/** Update fraud state. */
	public static final String UpdateFraud = "Fraud";
	
	/** AndroidPay Get Public Key. */
	public static final String QueryAndroidPayPublicKey = "androidpay-public-key";
	
	/** Register action. */
	public static final String Register = "Gw-Register";
}
