/*
 * Holds a fixed set of card type constants, each wrapping an integer code, and finds the shared
 * constant for a given code. Equality is by code through getCardTypeID, and fromTypeId returns one
 * of the constants declared here or null.
 */
package com.tellalix.chipdnamobile;

public class CardTypeID {
	public static final CardTypeID Unknown = new CardTypeID(0);
	public static final CardTypeID Credit = new CardTypeID(1);
	public static final CardTypeID CreditRestricted = new CardTypeID(2);
	public static final CardTypeID Debit = new CardTypeID(10);
	public static final CardTypeID DebitRestricted = new CardTypeID(11);
	public static final CardTypeID Purchasing = new CardTypeID(100);
	public static final CardTypeID Corporate = new CardTypeID(110);
	public static final CardTypeID CorporatePurchasing = new CardTypeID(111);
	public static final CardTypeID Fleet = new CardTypeID(120);
	public static final CardTypeID Commercial = new CardTypeID(130);
	public static final CardTypeID Consumer = new CardTypeID(140);
	public static final CardTypeID BusinessCredit = new CardTypeID(150);
	public static final CardTypeID BusinessDebit = new CardTypeID(151);
	public static final CardTypeID Electronic = new CardTypeID(200);
	public static final CardTypeID ElectronicBusinessCard = new CardTypeID(201);
	public static final CardTypeID StoredValue = new CardTypeID(300);

	private int typeId;
	
	/**
	 * Package-private, so code in this package can create further instances; fromTypeId never
	 * returns them, only the static constants above.
	 */
	CardTypeID(int typeId) {
		this.typeId = typeId;
	}
	
	/**
	 * Tests each constant's code in turn and returns the first match; Unknown is tested last but
	 * its code 0 is unique, so fromTypeId(0) gives Unknown, while an unlisted code such as 5 gives
	 * null rather than Unknown, so callers must handle null.
	 */
	static CardTypeID fromTypeId(int typeId) {
		if (typeId == Credit.getCardTypeID())
			return Credit;
		if (typeId == CreditRestricted.getCardTypeID())
			return CreditRestricted;
		if (typeId == Debit.getCardTypeID())
			return Debit;
		if (typeId == DebitRestricted.getCardTypeID())
			return DebitRestricted;
		if (typeId == Purchasing.getCardTypeID())
			return Purchasing;
		if (typeId == Corporate.getCardTypeID())
			return Corporate;
		if (typeId == CorporatePurchasing.getCardTypeID())
			return CorporatePurchasing;
		if (typeId == Fleet.getCardTypeID())
			return Fleet;
		if (typeId == Commercial.getCardTypeID())
			return Commercial;
		if (typeId == Consumer.getCardTypeID())
			return Consumer;
		if (typeId == BusinessCredit.getCardTypeID())
			return BusinessCredit;
		if (typeId == BusinessDebit.getCardTypeID())
			return BusinessDebit;
		if (typeId == Electronic.getCardTypeID())
			return Electronic;
		if (typeId == ElectronicBusinessCard.getCardTypeID())
			return ElectronicBusinessCard;
		if (typeId == StoredValue.getCardTypeID())
			return StoredValue;
		if (typeId == Unknown.getCardTypeID())
			return Unknown;

		return null;
	}

	public int getCardTypeID() {
		return typeId;
	}
}
