/*
 * Fixed label text for receipt fields, gathered as package-visible constants so each field label
 * has a single spelling. The class holds only constants and no behaviour.
 */
package com.tellalix.chipdnamobile;

class ReceiptFieldNames {
	static final String totalLabel = "Total";
	static final String balanceLabel = "Balance";
	static final String partialAmountLabel = "Partial Amount Authorised";
	static final String gratuityLabel = "Gratuity";
	static final String authCodeLabel = "Auth Code";
	static final String panSeqNoLabel = "PAN Seq No";
	static final String tidLabel = "TID";
	static final String aidLabel = "AID";
	static final String cardLabel = "Card";
	static final String refLabel = "Ref";
	static final String merchantLabel = "Merchant";
	static final String modeLabel = "Mode";
	static final String tvrLabel = "TVR";
	static final String iadLabel = "IAD";
	static final String tsiLabel = "TSI";
	static final String arcLabel = "ARC";
	static final String atcLabel = "ATC";
	static final String acLabel = "AC";
	/**
	 * Like VAL CODE and TRN REF, this label is all upper case while most others use title case;
	 * the strings are used exactly as written.
	 */
	static final String descriptionLabel = "DESCRIPTION";
	static final String expiryDateLabel = "Expiry Date";
	static final String valCodeLabel = "VAL CODE";
	static final String trnRefLabel = "TRN REF";
	static final String itemNoLabel = "Item No";
	static final String batchNoLabel = "Batch No";
	static final String tacOnlineLabel = "TAC Online";
	static final String tacDefaultLabel = "TAC Default";
	static final String tacDenialLabel = "TAC Denial";
}
