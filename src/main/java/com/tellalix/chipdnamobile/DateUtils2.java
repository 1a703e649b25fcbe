/*
 * Converts between local "dd/MM/yyyy HH:mm:ss" strings and UTC "yyyy-MM-dd-HH-mm-ss" stamps,
 * builds a numeric check code from a UTC stamp and a reference, and answers offline-queue
 * questions: whether an entry is too old, whether another request fits the configured count and
 * amount limits, and whether a response carries given error codes. Every method builds its own
 * SimpleDateFormat, so no formatter is shared between calls or threads. Parse failures surface as
 * IllegalArgumentException naming the expected pattern and the bad input.
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateUtils2 {

	static final String dateTimePattern = "dd/MM/yyyy HH:mm:ss";
	private final static String utcPattern = "yyyy-MM-dd-HH-mm-ss";
	private final static TimeZone utcZone = TimeZone.getTimeZone("UTC");

	private final static Locale locale = Locale.US;
	
	/**
	 * Formats in the device's default time zone; parseDateTime reads the same layout back.
	 */
	static String formatDateTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(dateTimePattern, locale);
		return format.format(date);
	}
	
	static String formatUtc(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(utcPattern, locale);
		format.setTimeZone(utcZone);
		return format.format(date);
	}
	
	/**
	 * Reads the text in the default time zone; a ParseException is rethrown as
	 * IllegalArgumentException.
	 */
	static Date parseDateTime(String date) {
		SimpleDateFormat format = new SimpleDateFormat(dateTimePattern, locale);
		Date result = null;
		try {
			result = format.parse(date);
		}
		catch (ParseException ex) {
			throw new IllegalArgumentException("Date string must be in " + 
					"\"" + dateTimePattern + "\" format, could not parse: " + date, ex);
		}
		return result;
	}
	
	/**
	 * Reads the stamp as UTC; the Date is an instant, so formatDateTime later shows it in local
	 * time.
	 */
	static Date parseUtc(String date) {

		Date result = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(utcPattern, locale);
			format.setTimeZone(utcZone);
			result = format.parse(date);
		}
		catch (ParseException ex) {
			throw new IllegalArgumentException("Date string must be in " + 
					"\"" + utcPattern + "\" format, could not parse: " + date, ex);
		}
		return result;
	}
	
	/**
	 * Local to UTC: the text is read as local time and rewritten as a UTC stamp, so the clock
	 * values move by the zone offset.
	 */
	static String toUtcString(String date) {
		return formatUtc(parseDateTime(date));
	}
	
	static String utcToDateTime(String date) {
		return formatDateTime(parseUtc(date));
	}

	/**
	 * Keeps the dd/MM/yyyy layout but renders the parsed local time in UTC, so only the clock
	 * values change, not the format.
	 */
	static String dateTimeToUtcString(String date) {
		Date dt = parseDateTime(date);
		SimpleDateFormat format = new SimpleDateFormat(dateTimePattern, locale);
		format.setTimeZone(utcZone);
		return format.format(dt);
	}
	
	// Four digits from the time's minutes and seconds plus the reference's last digits,
	// followed by a Luhn check digit
	static String buildCheckCode(String date, String acceptorRef, String pan) {

		// date must be a UTC stamp and acceptorRef all digits, or parsing throws. Example: minutes
		// 12 and seconds 34 give 1234, and reference 987654 adds its last four digits 7654, giving
		// 8888.
		String checkCode = "" + 
				(Integer.parseInt(timeDigits(date)) +
				 Integer.parseInt((acceptorRef.length() > 4 ? acceptorRef.substring(acceptorRef.length() - 4) 
																	 : acceptorRef))
				);
		// Short sums are left-padded with zeros, so 12 becomes 0012.
		if (checkCode.length() < 4) {
			while (checkCode.length() < 4)
				checkCode = "0" + checkCode;
		}
		else if (checkCode.length() > 4) {
			// Sums above 9999 keep only their last four digits: 5959 + 9999 = 15958 becomes 5958.
			checkCode = checkCode.substring(checkCode.length() - 4);
		}
		// For 8888 the Luhn digit is 0, so the usual result is 88880.
		String check = luhnCheckDigit(checkCode);
		// Card numbers starting 34 or 37 get a two-character code instead: the code's last digit
		// followed by the check digit, 80 in the example.
		if (pan != null && pan.length() > 0 && 
				(pan.startsWith("34") || pan.startsWith("37"))) {
			checkCode = checkCode.substring(checkCode.length() - 1) + check;
		}
		else {
			checkCode = checkCode + check;
		}
		return checkCode;
	}

	/**
	 * Doubles every second digit starting from the rightmost, adds the digits of each product plus
	 * the undoubled digits, then returns what tops the sum up to a multiple of ten. For 1234: 8 +
	 * 3 + 4 + 1 = 16, so the digit is 4.
	 */
	private static String luhnCheckDigit(String str) {

		int[] digits = toDigits(str);
		int sum = 0;
		int len = digits.length;
		for (int i = len - 1; i >= 0; i = i - 2) {
			int tmp = 2 * digits[i];
			int[] dgts = toDigits(tmp + "");
			for (int j : dgts) {
				sum += j;
			}
			if (i > 0) {
				sum += digits[i - 1];
			}
		}

		if (sum % 10 == 0) {
			str = "" + 0;
		}

		else {
			str = "" + ((sum / 10) * 10 + 10 - sum);
		}
		return str;
	}

	/**
	 * Any non-digit character throws NumberFormatException.
	 */
	private static int[] toDigits(String digits) {
		int[] result = new int[digits.length()];
		for (int i = 0; i < digits.length(); i++) {
			result[i] = Integer.parseInt("" + digits.charAt(i));
		}
		return result;
	}

	/**
	 * Returns the UTC minutes and seconds as mmss, always four characters, so 12 minutes 5 seconds
	 * gives 1205.
	 */
	private static String timeDigits(String utc) {
		String time = null;
		Date date = parseUtc(utc);
		Calendar cal = Calendar.getInstance(utcZone, locale);
		cal.setTime(date);
		SimpleDateFormat format = new SimpleDateFormat("mmss", locale);
		format.setTimeZone(utcZone);
		time = format.format(cal.getTime());
		return time;
	}

	/**
	 * Parses as long so values past int range still compare; non-numeric text throws
	 * NumberFormatException.
	 */
	static boolean isValueBelow(String value, int limit) {
		return (Long.parseLong(value) < limit);
	}
	
	/**
	 * Elapsed time since the entry's UTC stamp is cut to whole seconds and compared with the
	 * storage limit, or with the deferred-auth period for DeferredAuth entries; exactly equal
	 * counts as not expired.
	 */
	static boolean isOfflineEntryExpired(OfflineQueueEntry entry) {
		String date = entry.getDateAndTime();
		if (date == null)
			throw new IllegalArgumentException("dateAndTime should not be null");
		Date timestamp = parseUtc(date);
		Date currentTime = new Date();
		long diff = currentTime.getTime() - timestamp.getTime();
		long storageLimit = ChipDnaMobileProperties.getInstance().getOfflineStorageLimit();
		long period = storageLimit;
		if (entry.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
			period = ChipDnaMobileProperties.getInstance().getDeferredAuthRequestPeriod();
		}
		int subtractor = 1000;
		return ((diff / subtractor) > period);
	}

	static boolean isOfflineEntryRetryExpired(OfflineQueueEntry entry) {
		String date = entry.getAmount();
		if (date == null || date.length() == 0)
			return true;
		Date timestamp = parseUtc(date);
		Date currentTime = new Date();
		long diff = currentTime.getTime() - timestamp.getTime();
		long retryPeriod = ChipDnaMobileProperties.getInstance().getOfflineRequestRetryPeriod();
		long period = retryPeriod;
		if (entry.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
			period = ChipDnaMobileProperties.getInstance().getDeferredAuthDeclineRetryPeriod();
		}
		int subtractor = 1000;
		return ((diff / subtractor) > period);
	}
	
	/**
	 * A count limit of -1 skips the pending-count check. With limit 5 and 5 pending, 5 - 5 < 1
	 * refuses; with 4 pending the amount check decides.
	 */
	static boolean isOfflineAllowed(String amount) throws ChipDnaMobileException {
		ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
		PropertyStore store = PropertyStore.getInstance();
		int limit = properties.getOfflineStoredRequestsLimit();
		long requests = (limit != -1 ? store.getPendingCount() : 0);
		if (limit != -1 && limit - requests < 1l)
			return false;
		return isWithinLimit(amount);
	}

	/**
	 * An amount limit of -1 allows anything. Otherwise the amount must fit in what the pending
	 * total leaves: limit 10000 with 7500 pending accepts 2500 and refuses 2501.
	 */
	static boolean isWithinLimit(String amount) throws ChipDnaMobileException {
		ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
		PropertyStore store = PropertyStore.getInstance();
		int limit = properties.getOfflineAmountLimit();
		if (limit == -1)
			return true;
		long offlineTotal = store.getPendingTotal();
		long amt = Long.parseLong(amount);
		long available = limit - offlineTotal;
		return (available >= amt);
	}
	
	/**
	 * Returns false for a null response or one without error codes, and true on the first matching
	 * code.
	 */
	static boolean hasAlreadyVoided(RequestResponse response) {

		if (response == null || response.getErrorCodes().size() < 1)
			return false;
		for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
			if (errorCode.getErrorString() == TransactionErrorCode.TransactionAlreadyVoided.getErrorString()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as hasAlreadyVoided, matching the NotAllowed constant by identity.
	 */
	static boolean hasNotAllowed(RequestResponse response) {
		if (response == null || response.getErrorCodes().size() < 1)
			return false;
		for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
			if (errorCode == TransactionErrorCode.NotAllowed) {
				return true;
			}
		}
		return false;
	}

}
