/*
 * Converts a byte blob of prompt definitions into per-language tables. Sections are split on '-',
 * and each line has the form NAME followed by a space and '|'-separated display rows. Each section
 * is filed under the first value of its Language_code entry.
 */
package com.tellalix.chipdnamobile;

import java.util.Hashtable;

class LanguageTableParser {
	static Hashtable<String, Hashtable<String, String[]>> parseLanguageTables(final byte[] promptLanguageCodesTableBytes) {
		// new String(byte[]) decodes with the platform default charset.
		String str = new String(promptLanguageCodesTableBytes);
		Hashtable<String, Hashtable<String, String[]>> promptsTable = new Hashtable<String, Hashtable<String, String[]>>();
		String[] languagesSplit = str.split("-");
		for (String languageSection : languagesSplit) {
			Hashtable<String, String[]> language = new Hashtable<String, String[]>();

			String[] linesSplit = languageSection.split("[\\r\\n]+");
			for (String line : linesSplit) {
				// Lines starting with '#' and lines shorter than three characters are skipped.
				if (line.startsWith("#") || line.length() < 3)
					continue;

				String promptName = line.substring(0, line.indexOf(' '));
				String promptLine = line.substring(line.indexOf(' ') + 1, line.length());
				// Example: "ENTER_GRATUITY |Add Gratuity?||Press C" gives {"", "Add Gratuity?",
				// "", "Press C"}; String.split drops trailing empty rows.
				String[] promptLines = promptLine.split("\\|");

				language.put(promptName, promptLines);
			}

			// The language code is the first value of the "Language_code" entry.
			promptsTable.put(language.get(DisplayPromptTable.languageCodeKey)[0], language);
		}
		return promptsTable;
	}

}
