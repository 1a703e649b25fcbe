/*
 * Turns CSV text responses into transaction objects. parseExtended reads only the first record.
 * parseTransactions and parseStatistics first replace every '|' with a newline so each
 * pipe-separated segment becomes its own record. Each record's fields are mapped by position into
 * the matching constructor, converting numbers, booleans and UTC date strings.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

class TransactionParser
{
	static SOAPExtendedTransaction parseExtended(final String response) throws IOException {
		CsvReader reader = new CsvReader(new StringReader(response));
		// Returns null when readNext yields no record.
		String[] record = reader.readNext();
		if(record != null)
			return toExtendedTransaction(record);
		return null;
	}
	
	static List<SOAPTransaction> parseTransactions(final String response) throws IOException {
		List<SOAPTransaction> transactions = new ArrayList<SOAPTransaction>();
		// Example: "a,b|c,d" becomes "a,b\nc,d", read as two records.
		String mangledResponse = response.replace("|", "\n");
		CsvReader reader = new CsvReader(new StringReader(mangledResponse));
		while (true) {
			final String[] record = reader.readNext();
			if (record == null)
				break;
			transactions.add(toTransaction(record));
		}
		return transactions;
	}
	
	static List<SOAPTransactionStatistics> parseStatistics(final String response) throws IOException {
		List<SOAPTransactionStatistics> statisticsList = new ArrayList<SOAPTransactionStatistics>();
		String mangledResponse = response.replace("|", "\n");
		CsvReader reader = new CsvReader(new StringReader(mangledResponse));

		while (true) {
			final String[] record = reader.readNext();
			if (record == null)
				break;
			statisticsList.add(toStatistics(record));
		}
		return statisticsList;
	}

	/**
	 * Fixed positions: 0–2 are ids, 3 a string, 4–5 integers and 6 a double. A short record or a
	 * non-numeric field throws an unchecked exception out of parseStatistics.
	 */
	private static SOAPTransactionStatistics toStatistics(final String[] record) {
		return new SOAPTransactionStatistics(
			new ResultID(Integer.parseInt(record[0])),
			new StateID(Integer.parseInt(record[1])),
			new TransactionTypeID(Integer.parseInt(record[2])),
			record[3],
			Integer.parseInt(record[4]),
			Integer.parseInt(record[5]),
			Double.parseDouble(record[6]));
	}
	
	/**
	 * Seven positional fields, with dates at 1 and 6 converted by DateUtils2.utcToDateTime.
	 */
	private static SOAPTransaction toTransaction(final String[] record) {
		return new SOAPTransaction(
			record[0],
			DateUtils2.utcToDateTime(record[1]),
			record[2],
			Integer.parseInt(record[3]),
			Float.parseFloat(record[4]),
			record[5],
			DateUtils2.utcToDateTime(record[6]));
	}

	/**
	 * Eighteen positional fields, with 0–5 laid out as in toTransaction. Ids follow at 6–12, where
	 * the card scheme comes from CardSchemeID.fromSchemeId rather than a constructor, then an int
	 * at 13. Booleans at 15–16 are false unless the text is "true" in any case, and a date sits at
	 * 17.
	 */
	private static SOAPExtendedTransaction toExtendedTransaction(final String[] record) {
		return new SOAPExtendedTransaction(
			record[0],
			DateUtils2.utcToDateTime(record[1]),
			record[2],
			Integer.parseInt(record[3]),
			Float.parseFloat(record[4]),
			record[5],
			new ResultID(Integer.parseInt(record[6])),
			new StateID(Integer.parseInt(record[7])),
			new SettlementStateID(Integer.parseInt(record[8])),
			record[9],
			CardSchemeID.fromSchemeId(Integer.parseInt(record[10])),
			new CardTypeID(Integer.parseInt(record[11])),
			new TransactionTypeID(Integer.parseInt(record[12])),
			Integer.parseInt(record[13]),
			record[14],
			Boolean.parseBoolean(record[15]),
			Boolean.parseBoolean(record[16]),
			DateUtils2.utcToDateTime(record[17])
		);
	}
}
