/*
 * Resolves terminal display prompts, each an array of display lines keyed by prompt name, for a
 * selected language. It takes per-language tables in the shape
 * LanguageTableParser.parseLanguageTables produces and adds a built-in English table as a last
 * resort. Lookups try the current language, then the "en" table, then the built-in table, and can
 * substitute <$name$> placeholders in a copy of the result. getCodeTableName follows the same
 * order to report the Code_table value of whichever table holds a prompt.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

class DisplayPromptTable {
	/**
	 * Entry whose first value names a table's code table; the built-in table maps it to {"00"}.
	 */
	static final String codeTableKey = "Code_table";
	/**
	 * LanguageTableParser reads the first value of this entry to file each parsed section.
	 */
	static final String languageCodeKey = "Language_code";
	static final String pinPadPromptsKey = "PinPadDisplayPrompts";

	/**
	 * languageTables is dereferenced on every lookup, so it must not be null; a null languageCode
	 * selects "en".
	 */
	DisplayPromptTable(Hashtable<String, Hashtable<String, String[]>> languageTables, String languageCode) {
		this.languageTables = languageTables;
		defaultTable = new Hashtable<String, String[]>();

		defaultTable.put(PromptKeys.contactlessStartKey, PromptLines.contactlessStart);
		defaultTable.put(PromptKeys.insertOrSwipeCardKey, PromptLines.insertOrSwipeCard);
		defaultTable.put(PromptKeys.insertOrSwipeCardCntlKey, PromptLines.insertOrSwipeCardCntl);
		defaultTable.put(PromptKeys.insertCardKey, PromptLines.insertCard);
		defaultTable.put(PromptKeys.insertCardCntlKey, PromptLines.insertCardCntl);
		defaultTable.put(PromptKeys.swipeCardKey, PromptLines.swipeCard);
		defaultTable.put(PromptKeys.swipeCardCntlKey, PromptLines.swipeCardCntl);
		defaultTable.put(PromptKeys.enterGratuityKey, PromptLines.enterGratuity);
		defaultTable.put(PromptKeys.processingTransactionKey, PromptLines.processingTransaction);
		defaultTable.put(PromptKeys.removeCardKey, PromptLines.removeCard);
		defaultTable.put(PromptKeys.removeCardOneLineKey, PromptLines.removeCardOneLine);
		defaultTable.put(PromptKeys.removeAndSwipeCardKey, PromptLines.removeAndSwipeCard);
		defaultTable.put(PromptKeys.checkingSecurityKey, PromptLines.checkingSecurity);
		defaultTable.put(PromptKeys.updatingSecurityKey, PromptLines.updatingSecurity);
		defaultTable.put(PromptKeys.updatingKey, PromptLines.updating);
		defaultTable.put(PromptKeys.updateCompleteKey, PromptLines.updateComplete);
		defaultTable.put(PromptKeys.approvedKey, PromptLines.approved);
		defaultTable.put(PromptKeys.approvedAmountKey, PromptLines.approvedAmount);
		defaultTable.put(PromptKeys.declinedKey, PromptLines.declined);
		defaultTable.put(PromptKeys.declinedAmountKey, PromptLines.declinedAmount);
		defaultTable.put(PromptKeys.terminatedKey, PromptLines.terminated);
		defaultTable.put(PromptKeys.partialApprovalAmountKey, PromptLines.partialApprovalAmount);
		defaultTable.put(PromptKeys.partialApprovalCardKey, PromptLines.partialApprovalCard);
		defaultTable.put(PromptKeys.partialApprovalOfflineKey, PromptLines.partialApprovalOffline);
		defaultTable.put(PromptKeys.partialApprovalCardOfflineKey, PromptLines.partialApprovalCardOffline);
		defaultTable.put(PromptKeys.approvedRemoveCardKey, PromptLines.approvedRemoveCard);
		defaultTable.put(PromptKeys.approvedRemoveCardAmountKey, PromptLines.approvedRemoveCardAmount);
		defaultTable.put(PromptKeys.tryAgainEmvSwipeKey, PromptLines.tryAgainEmvSwipe);
		defaultTable.put(PromptKeys.tryAgainEmvKey, PromptLines.tryAgainEmv);
		defaultTable.put(PromptKeys.tryAgainSwipeKey, PromptLines.tryAgainSwipe);
		defaultTable.put(PromptKeys.tryAgainContactlessKey, PromptLines.tryAgainContactless);
		defaultTable.put(PromptKeys.checkingConfigKey, PromptLines.checkingConfig);
		defaultTable.put(PromptKeys.confirmAmountKey, PromptLines.confirmAmount);
		defaultTable.put(PromptKeys.pressCancelKey, PromptLines.pressCancel);
		// Stored like a prompt so getCodeTableName can read it from the built-in table as well.
		defaultTable.put(codeTableKey, PromptLines.codeTable);
		// Runs after defaultTable is filled, because selectLanguage falls back to defaultTable
		// when neither the requested language nor "en" exists.
		if (languageCode != null) {
			selectLanguage(languageCode);
		} else {
			selectLanguage("en");
		}
	}

	/**
	 * No substitution, so placeholders such as <$amount$> come back verbatim.
	 */
	String[] getLines(String promptKey) {
		return getFormattedLines(promptKey, null);
	}

	/**
	 * Example: with the current table lacking ENTER_GRATUITY, the "en" table is tried, and failing
	 * that the built-in {"", "Add Gratuity?", "", "Press C to cancel"} is returned.
	 */
	String[] getFormattedLines(String promptKey, HashMap<String, String> formatValues) {
		String[] lines = currentTable.get(promptKey);
		if (lines == null) {
			// Reads the "en" table directly, so an "en" entry must exist whenever the current
			// table lacks the key.
			lines = languageTables.get("en").get(promptKey);
		}
		if (lines == null) {
			lines = defaultTable.get(promptKey);
		}
		// With null or empty formatValues the table's own array is returned, so callers must not
		// modify it.
		if (formatValues != null && (!formatValues.isEmpty())) {

			// Placeholders have the form <$name$>; each value is substituted into a copy of the lines.
			String[] newLines = lines.clone();
			Set<String> formatValueKeys = formatValues.keySet();
			for (String formatValueKey : formatValueKeys) {
				// Example: key "amount" gives "<$amount$>"; with {"amount" -> "5.00"},
				// partialApprovalAmount becomes {"", "Partial Approval", "5.00"}.
				String formatLabel = "<$" + formatValueKey + "$>";
				for (int i = 0; i < newLines.length; i++) {
					if (newLines[i].toUpperCase().contains(formatLabel.toUpperCase())) {
						String newLine = newLines[i].replace(formatLabel, formatValues.get(formatValueKey));
						newLines[i] = newLine;
					}
				}
			}
			lines = newLines;
		}
		return lines;
	}

	/**
	 * Checks the same tables in the same order as getFormattedLines, so a prompt's lines and its
	 * code table come from one table. A prompt found in neither the current nor the "en" table
	 * gets the built-in "00". The chosen table must hold a Code_table entry.
	 */
	String getCodeTableName(String promptKey) {
		if (currentTable.containsKey(promptKey))
			return currentTable.get(codeTableKey)[0];
		if (languageTables.get("en").containsKey(promptKey))
			return languageTables.get("en").get(codeTableKey)[0];
		return defaultTable.get(codeTableKey)[0];
	}

	/**
	 * Unknown codes fall back to "en", and then to the built-in table, so currentTable is never
	 * left null once defaultTable exists.
	 */
	void selectLanguage(String languageCode) {
		currentTable = languageTables.get(languageCode);
		if (currentTable == null)
			currentTable = languageTables.get("en");
		if (currentTable == null)
			currentTable = defaultTable;
	}

	/**
	 * Built-in prompts, filled once in the constructor.
	 */
	private Hashtable<String, String[]> defaultTable;
	/**
	 * Consulted first on every lookup; replaced only by selectLanguage.
	 */
	private Hashtable<String, String[]> currentTable;
	/**
	 * Parsed tables keyed by language code, stored by reference as passed in.
	 */
	private Hashtable<String, Hashtable<String, String[]>> languageTables;

	/**
	 * Prompt names used as keys in both the language tables and the built-in table.
	 */
	static class PromptKeys {
		static final String tryAgainEmvSwipeKey = "CNTL_TRY_AGAIN_EMVSWIPE";
		static final String tryAgainSwipeKey = "CNTL_TRY_AGAIN_SWIPE";
		static final String tryAgainEmvKey = "CNTL_TRY_AGAIN_EMV";
		static final String tryAgainContactlessKey = "CTL_TRY_AGAIN";
		static final String checkingConfigKey = "CHECKING_CONFIGURATION";
		static final String confirmAmountKey = "PLEASE_CONFIRM_AMOUNT2";
		static final String pressCancelKey = "PRESS_C_TO_CANCEL";
		static final String contactlessStartKey = "CONTACTLESS_START";
		static final String insertOrSwipeCardKey = "PLEASE_INSERT_OR_SWIPE_CARD";
		static final String insertOrSwipeCardCntlKey = "PLEASE_INSERT_OR_SWIPE_CARD_CNTL";
		static final String insertCardKey = "PLEASE_INSERT_CARD";
		static final String insertCardCntlKey = "PLEASE_INSERT_CARD_CNTL";
		static final String swipeCardKey = "PLEASE_SWIPE_CARD";
		static final String swipeCardCntlKey = "PLEASE_SWIPE_CARD_CNTL";
		static final String enterGratuityKey = "ENTER_GRATUITY";
		static final String processingTransactionKey = "PROCESSING_TRANSACTION";
		static final String removeCardKey = "PLEASE_REMOVE_CARD";
		static final String removeCardOneLineKey = "PLEASE_REMOVE_CARD_ONE_LINE";
		static final String removeAndSwipeCardKey = "PLEASE_REMOVE_AND_SWIPE_CARD";
		static final String checkingSecurityKey = "CHECKING_SECURITY_CONFIGURATION";
		static final String updatingSecurityKey = "UPDATING_SECURITY_CONFIGURATION";
		static final String updatingKey = "UPDATING";
		static final String updateCompleteKey = "UPDATE_COMPLETE";
		static final String approvedKey = "TRANSACTION_APPROVED";
		static final String approvedAmountKey = "TRANSACTION_APPROVED_SPENDING_AMOUNT";
		static final String declinedKey = "TRANSACTION_DECLINED";
		static final String declinedAmountKey = "TRANSACTION_DECLINED_SPENDING_AMOUNT";
		static final String terminatedKey = "TRANSACTION_TERMINATED";
		static final String partialApprovalAmountKey = "PARTIAL_APPROVAL_AMOUNT";
		static final String partialApprovalCardKey = "PARTIAL_APPROVAL_AMOUNT_CARD";
		static final String partialApprovalOfflineKey = "PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT";
		static final String partialApprovalCardOfflineKey = "PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT";
		static final String approvedRemoveCardKey = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD";
		static final String approvedRemoveCardAmountKey = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT";
	}

	/**
	 * Built-in lines, one element per display row with up to four rows and "" for a blank row;
	 * <$amount$> and <$offlineamount$> are filled by getFormattedLines.
	 */
	private static class PromptLines {
		static final String[] contactlessStart = { "Press OK For", "Contactless", "", "Press C to cancel" };
		static final String[] insertOrSwipeCard = { "Please Insert or", "Swipe Card", "", "Press C to cancel" };
		static final String[] insertOrSwipeCardCntl = { "Insert or Swipe Card", "or Press OK", "for Contactless", "Press C to cancel" };
		static final String[] insertCard = { "", "Please Insert Card", "", "Press C to cancel" };
		static final String[] insertCardCntl = { "Please Insert Card", "or Press OK", "for Contactless", "Press C to cancel" };
		static final String[] swipeCard = { "", "Please Swipe Card", "", "Press C to cancel" };
		static final String[] swipeCardCntl = { "Please Swipe Card", "or Press OK", "for Contactless", "Press C to cancel" };
		static final String[] enterGratuity = { "", "Add Gratuity?", "", "Press C to cancel" };
		static final String[] processingTransaction = { "Processing", "Transaction", "", "Please wait..." };
		static final String[] removeCard = { "", "Please Remove Card", "", "Press C to cancel" };
		static final String[] removeCardOneLine = { "Please Remove Card" };
		static final String[] removeAndSwipeCard = { "Please Remove and", "Swipe Card", "", "Press C to cancel" };
		static final String[] checkingSecurity = { "", "Checking Security", "Configuration..." };
		static final String[] updatingSecurity = { "", "Updating Security", "Configuration..." };
		static final String[] updating = { "", "Updating...", "" };
		static final String[] updateComplete = { "", "Updating Complete" };
		static final String[] approved = { "", "Transaction", "Approved" };
		static final String[] approvedAmount = { "Transaction", "Approved", "", "Balance: <$offlineamount$>" };
		static final String[] declined = { "", "Transaction", "Declined" };
		static final String[] declinedAmount = { "Transaction", "Declined", "", "Balance: <$offlineamount$>" };
		static final String[] terminated = { "", "Transaction", "Terminated" };
		static final String[] partialApprovalAmount = { "", "Partial Approval", "<$amount$>" };
		static final String[] partialApprovalCard = { "Partial Approval", "<$amount$>", "", "Please Remove Card" };
		static final String[] partialApprovalOffline = { "Partial Approval", "<$amount$>", "Balance: <$offlineamount$>" };
		static final String[] partialApprovalCardOffline = { "Partial Approval", "<$amount$>", "Balance: <$offlineamount$>", "Please Remove Card" };
		static final String[] approvedRemoveCard = { "Transaction", "Approved", "", "Please Remove Card" };
		static final String[] approvedRemoveCardAmount = { "Transaction", "Approved", "Balance: <$offlineamount$>", "Please Remove Card" };
		static final String[] tryAgainEmvSwipe = { "Insert or Swipe Card", "or Press OK", "to Try Again", "Press C to cancel" };
		static final String[] tryAgainSwipe = { "Please Swipe Card", "or Press OK ", "to Try Again", "Press C to cancel" };
		static final String[] tryAgainEmv = { "Please Insert Card", "or Press OK", "to Try Again", "Press C to cancel" };
		static final String[] tryAgainContactless = { "Press OK", "to Try Again", "", "Press C to cancel" };
		static final String[] checkingConfig = { "", "Checking", "Configuration" };
		static final String[] confirmAmount = { "Please confirm amount", "<$amount$>", "", "Press C to cancel" };
		static final String[] pressCancel = { "Press C to cancel" };
		/**
		 * Code table reported for prompts found in no other table.
		 */
		static final String[] codeTable = { "00" };
	}
}
