/*
 * Adjusts the US receipt layout for Chase: it adds a card scheme name line and a cardholder
 * agreement, drops the auth mode, CVM and auth code fields, and relabels entry methods.
 * populateFields reads the AGREEMENT and FSWIPE entries from labels, so it relies on the entries
 * defaultLabels supplies already being in place. getReceiptText then edits the finished base text,
 * inserting the signature block straight after the agreement wording.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashMap;

class ChaseReceiptData extends UsReceiptData {
    static String primaryAppId = "<PRIMARY_APP_ID>";
    static String secondaryAppId = "<SECONDARY_APP_ID>";
    static String primaryAppIdAlt = "<PRIMARY_APP_ID>";
    static String secondaryAppIdAlt = "<SECONDARY_APP_ID>";
    private static final long serialVersionUID = -6094704399926619257L;

	@Override
	protected void populateFields(TransactionDetails transactionDetails) {
		super.populateFields(transactionDetails);
		// The scheme comes from the partially masked card number, so it is found only when its
		// first six characters are digits; otherwise fromCardNumber returns null, and the scheme
		// line is added only if findCardScheme still returns a scheme.
		MerchantCardScheme merchantScheme = transactionDetails.getMerchantAccount().findCardScheme(CardSchemeID.fromCardNumber(transactionDetails.getPartiallyMaskedCardNumber()));
		
		if (merchantScheme != null)
			addFieldAfter("cem.receipt.card.scheme",new ReceiptField(null, merchantScheme.getSchemeName(), ReceiptFieldInclusion.Mandatory), "cem.receipt.nameandaddress");

		// Merchant agreement section
		if (transactionDetails.getTransactionResult() != TransactionResultEnum.Declined)	
			addFieldAfter("cem.receipt.agreement", new ReceiptField(null, labels.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory), "cem.receipt.datetime");

		// Fields not shown on Chase receipts.
		removeField("cem.receipt.authmode");
		removeField("cem.receipt.cvm");
		removeField("cem.receipt.authcode");
		
		// A magnetic-stripe transaction keyed in by hand overwrites the transaction source with
		// the FSWIPE label, CHIP/MAG by default.
		if (transactionDetails.getProcessType() == ProcessTypeEnum.MAG && 
			transactionDetails.isManualEntry())
			fields.put("cem.receipt.transactionsource", new ReceiptField(null, labels.get("FSWIPE"), ReceiptFieldInclusion.Mandatory));
	}

	ChaseReceiptData(TransactionDetails transactionDetails) {
		super(transactionDetails);
	}

	@Override
	protected HashMap<String, String> defaultLabels() {
		HashMap<String,String> merchantDefaultLabels = super.defaultLabels();

		// Entry-method labels replace the base wording; FSWIPE is shown only for a manually
		// entered MAG transaction.
		merchantDefaultLabels.put("FSWIPE", "CHIP/MAG");
		merchantDefaultLabels.put("ICC", "CHIP");
		merchantDefaultLabels.put("SWIPE", "MAG");
		
		// A completed transaction gets the PIN agreement wording; any other gets the signature
		// wording, which getSignatureBlock pairs with a signature line on the customer copy.
		if (transactionDetails.isCompleted())
			merchantDefaultLabels.put("AGREEMENT", "BY ENTERING A VERIFIED PIN, CARDHOLDER AGREES TO PAY ISSUER SUCH TOTAL IN ACCORDANCE WITH ISSUER'S AGREEMENT WITH CARDHOLDER");
		else
			merchantDefaultLabels.put("AGREEMENT", "\tI AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");
		merchantDefaultLabels.put("Please sign below", "CARDHOLDER NAME");

		// Approved
		if (transactionDetails.getTransactionType() != TransactionTypeEnum.REFUND) {
			// The account type is appended in brackets when known, so an account type whose text
			// is X gives APPROVED [X]; refunds keep the base label.
			if (transactionDetails.getAccountType() != null)
				merchantDefaultLabels.put("APPROVED", "APPROVED [" + transactionDetails.getAccountType() + "]");
			else
				merchantDefaultLabels.put("APPROVED", "APPROVED");
		}
		if (transactionDetails.getTransactionResult() == TransactionResultEnum.Declined && transactionDetails.getAccountType() != null) {
			merchantDefaultLabels.put("SALE", "\nVOID SALE\n");
			merchantDefaultLabels.put("DECLINED", "APPROVED [" + transactionDetails.getAccountType() 
				+ "]");
		}
		
		return merchantDefaultLabels;
	}

	@Override
	protected ArrayList<String> assignPositions() {
		// Label texts rather than keys are appended, so the positions follow whatever wording
		// defaultLabels chose.
		ArrayList<String> positions = super.assignPositions();
		positions.add(labels.get("FSWIPE"));
		positions.add(labels.get("ICC"));

		positions.add(labels.get("Please sign below"));
		positions.add(labels.get("AGREEMENT"));
		positions.add(labels.get("APPROVED"));
		// Uses the same test as defaultLabels, so SALE and DECLINED are positioned only in the
		// case where this class sets them.
		if (transactionDetails.getTransactionResult() == TransactionResultEnum.Declined && transactionDetails.getAccountType() != null) {
			positions.add(labels.get("SALE"));
			positions.add(labels.get("DECLINED"));
		}

		return positions;
	}

	@Override
	protected ArrayList<String> buildKnownValues() {
		// Starts from an empty list instead of calling super, so these three values are the only
		// known values for this receipt.
		ArrayList<String> knownValues = new ArrayList<String>();

		knownValues.add("0X95");
		knownValues.add("0X9B");
		knownValues.add("0X5F24");

		return knownValues;
	}

	@Override
	protected String getSignatureBlock(ReceiptInfo rr, boolean customerCopy) {
		// The blank lines and dotted rule appear only on the customer copy of a transaction that
		// is not completed, the case that uses the signature agreement wording; otherwise the
		// block is empty.
		if (!transactionDetails.isCompleted() && customerCopy)
			return String.format("\n\n\n\n\n" +
				".............................\n%s",labels.get("Please sign below"));
		else
			return "";
	}

	@Override
	public String getReceiptText(ReceiptInfo rr, boolean customerCopy) {
		String receiptText = super.getReceiptText(rr, customerCopy);

		// Replaces every occurrence of the agreement text with itself followed by the signature
		// block and a newline; declined transactions and merchant copies keep the text exactly as
		// the base produced it.
		if (transactionDetails.getTransactionResult() != TransactionResultEnum.Declined && customerCopy)
		{
			String agreementSection = String.format("%s%s\n", labels.get("AGREEMENT"), getSignatureBlock(rr, customerCopy));
			receiptText = receiptText.replace(labels.get("AGREEMENT"), agreementSection);
		}

		return receiptText;
	}
}
