/*
 * Checks and reshapes the string inputs of payment requests and converts a few encodings. The
 * inputs include phone numbers, email addresses, passwords, minor-unit amounts, references, IDs,
 * keys, PINs, auth codes, card dates and timeouts, and the encodings are hex text, track-2 data
 * and XML entities. Validators come in two styles: boolean checks that return false, and validate
 * methods that throw TransactionException or IllegalArgumentException with a specific code.
 * isValidAmount and isValidReference wrap the throwing form. The class keeps no state of its own;
 * amount limits are read from ChipDnaMobileProperties.getInstance() on every call, and reuse of a
 * user reference is decided by the transaction register in PropertyStore.
 */
package com.tellalix.chipdnamobile;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ChipDnaMobileUtils is a class of static helper methods.
 *
 * Most helper methods are package-private for use within ChipDnaMobile; a few validators are public.
 */
public class ChipDnaMobileUtils {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ChipDnaMobileUtils() {
    }


    /**
     * Accepts an optional leading '+' followed by one or more ASCII digits and nothing else, so
     * "+12345" passes while "0123 456" and a lone "+" fail; null and empty are rejected before the
     * regex runs.
     */
    public static boolean isValidPhoneNumber(String phoneNumber){
        boolean isGoodPhoneNumber = true;
        if(phoneNumber == null) {
            isGoodPhoneNumber = false;
        } else if (phoneNumber.length() == 0) {
            isGoodPhoneNumber = false;
        } else if(!phoneNumber.matches("^\\+?\\d+$")){
            isGoodPhoneNumber = false;
        }
        return isGoodPhoneNumber;
    }

    /**
     * Check that <code>emailAddress</code> is a syntactically valid email address
     *
     * @param emailAddress The string containing the email address to validate
     * @return <code>true</code> if the email address is syntactically valid; <code>false</code>
     * otherwise
     */
    public static boolean isValidEmailAddress(String emailAddress) {
        // The flag starts true and each failed check clears it, so the single return at the end
        // reports whether any rule was broken.
        boolean isGoodEmailAddress = true;

        // Check for null or empty email address
        if (emailAddress == null) {
            isGoodEmailAddress = false;
        } else if (emailAddress.length() == 0) {
            isGoodEmailAddress = false;
        } else if (emailAddress.matches("[\\x00-\\x1F\\x7F-\\xFF]")) {
            isGoodEmailAddress = false;
        } else {
            // Check for a single '@' with at most 64 characters before it and at most 255 after it
            if (Pattern.compile("^[^@]{1,64}@[^@]{1,255}$").matcher(emailAddress).matches()) {
                // The pattern above admits exactly one '@' with non-empty text on both sides, so
                // the split always yields two elements and index 1 exists.
                String[] splitEmail = emailAddress.split("@");

                // Check the user/source part (the bit before the '@' symbol)
                String sourcePart = splitEmail[0];
                String addressPart = splitEmail[1];

                // The local part is checked piece by piece between dots; an empty piece, as in
                // "a..b", fails because the piece pattern needs at least one character.
                String[] sourceParts = sourcePart.split("\\.");

                for (String sourcePiece : sourceParts) {
                    // Each piece must be either a run of letters, digits and the listed symbols,
                    // or a double-quoted string with no inner quote; "john.doe" passes as two
                    // pieces, "jo hn" fails on the space.
                    if (!sourcePiece.matches("^(([A-Za-z0-9!#$%&'*+\\/=?^_`{|}~-]+)|(\"[^\"]+\"))$")) {
                        isGoodEmailAddress = false;
                        break;
                    }
                }

                // Check the domain part (the bit after the '@' symbol)
                if (isGoodEmailAddress) {
                    if (!addressPart.matches("^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$") && // IPv4 address
                            !addressPart.matches("^\\[(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}\\]$")) { // IPv4 address in []
                        String[] addressParts = addressPart.split("\\.");

                        // A domain needs at least two labels, so "user@localhost" is rejected.
                        if (addressParts.length < 2) {
                            isGoodEmailAddress = false;
                        } else {
                            for (String addressPiece : addressParts) {
                                // Each label is 1 to 63 characters of letters, digits and hyphens,
                                // beginning and ending with a letter or digit; "my-host" passes,
                                // "-host" and "host-" fail.
                                if (!addressPiece.matches("^(([A-Za-z0-9][A-Za-z0-9-]{0,61}[A-Za-z0-9])|([A-Za-z0-9]))$")) {
                                    isGoodEmailAddress = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                isGoodEmailAddress = false;
            }
        }

        return isGoodEmailAddress;
    }

    /**
     * A compliant password is 8 to 255 characters long and contains at least three of:
     * upper case letters, lower case letters, symbols and digits.
     * @param password The password to check for compliance.
     * @return True if password is compliant, false otherwise.
     */
    public static boolean isValidPassword(String password) {
        // Expects a non-null password: length() is called on it directly, so null raises
        // NullPointerException.
        boolean isValid = true;

        if(password.length() < 8) {
            isValid = false;
        } else if(password.length() > 255) {
            isValid = false;
        }
        else {
            // Each group is tested with find(), which succeeds on one occurrence anywhere;
            // "Password1" scores upper, lower and digit for 3 and passes, while "password1" scores
            // 2 and fails.
            Pattern upperPattern = Pattern.compile("[A-Z]");
            Matcher hasUpper = upperPattern.matcher(password);

            Pattern lowerPattern = Pattern.compile("[a-z]");
            Matcher hasLower = lowerPattern.matcher(password);

            // Only the characters in this class count as symbols; any character outside it and
            // outside A-Z, a-z and 0-9, such as '@' or an accented letter, adds to no group.
            String symbolPatternString = "[-!$£%^&*()_+| ~=`{}:\";'<>?,./\\¬#]";
            Pattern symbolPattern = Pattern.compile(symbolPatternString);
            Matcher hasSymbol = symbolPattern.matcher(password);

            Pattern digitPattern = Pattern.compile("[0-9]");
            Matcher hasDigit = digitPattern.matcher(password);

            int num_requirements_met = 0;
            if (hasUpper.find()) {
                num_requirements_met = num_requirements_met + 1;
            }
            if (hasLower.find()) {
                num_requirements_met = num_requirements_met + 1;
            }
            if (hasSymbol.find()) {
                num_requirements_met = num_requirements_met +1;
            }
            if (hasDigit.find()) {
                num_requirements_met = num_requirements_met + 1;
            }
            if(num_requirements_met < 3) {
                isValid = false;
            }
        }
        return isValid;
    }


    /**
     * Decodes two characters per byte, so "4A1F" becomes {0x4A, 0x1F}; the input must have even
     * length, since with an odd length the last pair reads hexChars[i + 1] past the end of the
     * array.
     */
    static byte[] hexStringToBytes(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        char[] hexChars = hexString.toCharArray();
        int byteIndex = 0;
        for (int i = 0; i < len; i += 2) {
            // A non-hex character does not throw: combineNibbles returns 1 for such a pair, stored
            // as byte 0x01.
            int value = hexPairToInt(hexChars[i], hexChars[i + 1]);
            bytes[byteIndex++] = (byte) value;
        }

        return bytes;
    }

    /**
     * Each char is narrowed to its low 8 bits and read unsigned, giving the ASCII code of an
     * ordinary hex digit, e.g. 'A' becomes 0x41.
     */
    private static int hexPairToInt(char upper, char lower) {
        int upperNibble = unsignedByte((byte) upper);
        int lowerNibble = unsignedByte((byte) lower);
        return combineNibbles(upperNibble, lowerNibble);
    }

    /**
     * Each byte becomes one char by a plain cast; Java bytes are signed, so only 0x00-0x7F keep
     * their value, while 0x80-0xFF sign-extend to U+FF80-U+FFFF.
     */
    private static String bytesToString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            buffer.append((char) bytes[i]);
        }
        return buffer.toString();
    }

    static String hexToString(String hexString) {
        // "414243" becomes bytes 0x41 0x42 0x43 and then "ABC".
        return bytesToString(hexStringToBytes(hexString));
    }

    /**
     * Inserts padChar at the front until toLength is reached; a value already that long or longer
     * comes back unchanged, never truncated. padLeft("42", '0', 5) gives "00042".
     */
    static String padLeft(String value, char padChar, int toLength) {
        StringBuffer field = new StringBuffer(value);
        while (field.length() < toLength) {
            field.insert(0, padChar);
        }
        return field.toString();
    }

    public static boolean isValidAmount(String amount) {
        // Only IllegalArgumentException and TransactionException become false; the limits are
        // those validateAmount reads from ChipDnaMobileProperties.getInstance().
        boolean isValid = true;

        try {
            validateAmount(amount);
        } catch (IllegalArgumentException e) {
            isValid = false;
        } catch (TransactionException e) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Applies both the configured minimum and maximum; validateAmountWithDefaults lets a caller
     * skip either.
     */
    static void validateAmount(String amount) throws TransactionException {
        validateAmountWithDefaults(amount, true, true);
    }

    static void validateAmountWithProperties(String amount, boolean checkMinimum, boolean checkMaximum, ChipDnaMobileProperties appProperties) throws TransactionException {
        // Null and empty both map to AmountMissing rather than AmountInvalid.
        if (amount == null) {
            throw new TransactionException(TransactionErrorCode.AmountMissing);
        } else if (amount.length() == 0) {
            throw new TransactionException(TransactionErrorCode.AmountMissing);
        } else {
            long amountValue = 0;
            // The amount is a whole number of minor units: "1250" parses, while "12.50" or "abc"
            // fail and become AmountInvalid; a leading sign is accepted, so "+100" and "-5" parse.
            try {
                amountValue = Long.parseLong(amount);
            } catch (NumberFormatException exception) {
                throw new TransactionException(TransactionErrorCode.AmountInvalid);
            }

            // With checkMinimum set, zero, negatives and anything under the configured minimum are
            // rejected; with a minimum of 100, "50" gives AmountTooSmall. With it clear, zero and
            // negative values go on to the cap test.
            if(checkMinimum && (amountValue <= 0 || amountValue < appProperties.getMinimumAmountInMinorUnits())) {
                throw new TransactionException(TransactionErrorCode.AmountTooSmall);
            }
            else if(amountValue > 9999999) {
                // The 9999999 cap applies whatever the flags, so "10000000" is AmountInvalid
                // rather than AmountTooLarge; as an else-if it runs only after the minimum test
                // passed or was skipped.
                throw new TransactionException(TransactionErrorCode.AmountInvalid);
            } else if (checkMaximum && appProperties.getMaximumAmountInMinorUnits() > 0) {
                if (amountValue > appProperties.getMaximumAmountInMinorUnits()) {
                    throw new TransactionException(TransactionErrorCode.AmountTooLarge);
                }
            }

        }
    }

    //Check if minimum or maximum values should be bypassed
    static void validateAmountWithDefaults(String amount, boolean checkMinimum, boolean checkMaximum) throws TransactionException {
        // Limits come from ChipDnaMobileProperties.getInstance(), fetched on every call rather
        // than held by this class.
        ChipDnaMobileProperties appProperties = ChipDnaMobileProperties.getInstance();
        validateAmountWithProperties(amount, checkMinimum, checkMaximum, appProperties);
    }

    static void validateTaxAmount(String taxAmount) throws TransactionException {

        // Every failure, null and empty included, maps to TaxAmountInvalid, and there is no
        // minimum, so "0" and "-5" are accepted; only whole-number parsing and the 9999999 cap
        // apply.
        if ((taxAmount == null) || (taxAmount.length() == 0)) {
            throw new TransactionException(TransactionErrorCode.TaxAmountInvalid);
        } else {
            long amountValue = 0;
            try {
                amountValue = Long.parseLong(taxAmount);
            } catch (NumberFormatException exception) {
                throw new TransactionException(TransactionErrorCode.TaxAmountInvalid);
            }

            if (amountValue > 9999999) {
                throw new TransactionException(TransactionErrorCode.TaxAmountInvalid);
            }
        }
    }

    public static boolean isValidReference(String reference) {
        boolean isValid = true;

        // Null returns true before the length check; non-null values are valid up to 50
        // characters, so a 51-character string returns false.
        if(reference == null) {
            return true;
        }
        try {
            // The empty name only fills the exception message, which is discarded here.
            validateReferenceLength(reference, "");
        } catch(IllegalArgumentException e) {
            isValid = false;
        }

        return isValid;
    }

    static void validateUserReference(String purchaseReference) throws TransactionException, ChipDnaMobileException {
        // Checks stop at the first failure, in order: missing, over 50 characters, surrounding
        // whitespace, non-printable characters. " ABC" fails because trim() changes it, and
        // "AB\tC" passes trim but fails the printable test.
        if (purchaseReference == null || purchaseReference.length() == 0) {
            throw new TransactionException(TransactionErrorCode.UserReferenceMissing);
        } else if (purchaseReference.length() > 50) {
            throw new TransactionException(TransactionErrorCode.UserReferenceInvalid);
        } else if (!purchaseReference.equals(purchaseReference.trim())) {
            throw new TransactionException(TransactionErrorCode.UserReferenceInvalid);
        } else if (!isPrintableAscii(purchaseReference)) {
            throw new TransactionException(TransactionErrorCode.UserReferenceInvalid);
        }

        // A user reference may only be reused if the earlier transaction was declined
        TransactionRegisterEntry entry = PropertyStore.getInstance().getTransactionRegisterEntry(purchaseReference);
        if (entry != null && entry.getResult() != TransactionRegisterEntry.TransactionResult.Declined) {
            throw new TransactionException(TransactionErrorCode.UserReferenceDuplicate);
        }
    }

    static void validatePONumber(String purchaseOrderReference) throws TransactionException {
        // The same checks as validateUserReference, but each failure maps to PONumberInvalid and
        // there is no duplicate lookup in the transaction register.
        if (purchaseOrderReference == null || purchaseOrderReference.length() == 0) {
            throw new TransactionException(TransactionErrorCode.PONumberInvalid);
        } else if (purchaseOrderReference.length() > 50) {
            throw new TransactionException(TransactionErrorCode.PONumberInvalid);
        } else if (!purchaseOrderReference.equals(purchaseOrderReference.trim())) {
            throw new TransactionException(TransactionErrorCode.PONumberInvalid);
        } else if (!isPrintableAscii(purchaseOrderReference)) {
            throw new TransactionException(TransactionErrorCode.PONumberInvalid);
        }
    }

    /**
     * Throws IllegalArgumentException rather than a TransactionException; referenceName only
     * appears in the message, e.g. "ChipDnaMobile::purchase reference must be a maximum of 50
     * characters."
     */
    @Deprecated
    static void validateReferenceLength(String value, String referenceName) {
        if (value.length() > 50) {
            throw new IllegalArgumentException("ChipDnaMobile::" + referenceName +
                    " reference must be a maximum of 50 characters.");
        }
    }

    /**
     * terminalID must not be null. Exactly eight ASCII digits are required, e.g. "12345678";
     * testing length first keeps the empty string away from isDigits, which returns true for it.
     */
    public static boolean isValidTerminalID(String terminalID) {
        // Validate terminal ID length
        if (terminalID.length() != 8) {
            return false;
        }

        // Validate that terminal ID is digits only
        if(!isDigits(terminalID)) {
            return false;
        } else {
            return true;
        }
    }

    /*
     * Check for card number format, but letters are acceptable
     */
    public static boolean isValidTransactionKey(String transactionKey) {
        // Keys of 1 to 20 characters go on to the content checks. Any key that is not all digits
        // only needs to be printable ASCII, so "ABC-123" passes, while "79927398713" passes Luhn
        // and "79927398710" fails it.
        if (transactionKey.length() < 1 || transactionKey.length() > 20) {
            return false;
        } else {
            if (isDigits(transactionKey)) {
                // Digits only, so check luhn unless the key is 16 characters long
                if (transactionKey.length() != 16) {
                    if(!isValidLuhn(transactionKey)) {
                        return false;
                    }
                }
            } else if (!isPrintableAscii(transactionKey)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isValidApiKey(String apiKey) {
        // Exactly 32 characters, all printable ASCII; a 32-character key holding a tab or a
        // non-ASCII letter fails.
        if (apiKey.length() != 32) {
            return false;
        } else {
            if (!isPrintableAscii(apiKey)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isUsbMiuraDevice(UsbDevice device) {
        // The whole decision is delegated to DeviceIdentifier.isChipDnaUsb.
        return DeviceIdentifier.isChipDnaUsb(device);
    }

    //Range 0x20 to 0x7E
    static boolean isPrintableAscii(String data) {
        // Null and empty both return true, so callers that need a value must test for it first, as
        // validateUserReference does.
        if (data != null)
            for (int i = 0, length = data.length(); i < length; i++) {
                char c = data.charAt(i);
                if (c < '\u0020' || c > '\u007E') {
                    return false;
                }
            }
        return true;
    }

    //Range 0x61 to 0x7A
    static boolean isLowercaseLetters(String data) {
        // Only 'a' to 'z' qualify; null and empty return true.
        if (data != null) {
            for (int i = 0, length = data.length(); i < length; i++) {
                char c = data.charAt(i);
                if (c < '\u0061' || c > '\u007A') {
                    return false;
                }
            }
        }

        return true;
    }

    //Range 0x30 to 0x39
    static boolean isDigits(String data) {
        // Only '0' to '9' qualify, so signs, spaces and non-ASCII digits fail; null and empty
        // return true.
        if (data != null) {
            for (int i = 0, length = data.length(); i < length; i++) {
                char c = data.charAt(i);
                if (c < '\u0030' || c > '\u0039') {
                    return false;
                }
            }
        }

        return true;
    }

    //Digits and decimal point
    static boolean isDigitsAndDots(String data) {
        // Dots may appear any number of times anywhere, so "1.2.3" and "." pass; only the
        // characters are checked, not the number format. Null and empty return true.
        if (data != null) {
            for (int i = 0, length = data.length(); i < length; i++) {
                char c = data.charAt(i);
                if (!((c >= '\u0030' && c <= '\u0039') || (c == '\u002e'))) {
                    return false;
                }
            }
        }

        return true;
    }


    /*
     * Check Luhn
     */
    static boolean isValidLuhn(String number) {
        // The empty string returns true, since the loop never runs and a total of 0 is divisible
        // by 10.
        boolean isValid = false;
        // A non-digit makes parseInt throw and a null number fails on length(); both land in the
        // empty catch below, leaving isValid false.
        try {
            int total = 0;
            int multiplier = 0;
            int checkDigit;

            for (int i = number.length() - 1; i >= 0; i--) {
                // Walking from the rightmost digit, (multiplier + 1) alternates 1, 2, 1, ... via
                // the XOR toggle, and a doubled digit above 9 loses 9. For "79927398713" the
                // weighted digits sum to 70, so it passes.
                checkDigit = Integer.parseInt(number.substring(i, i + 1)) * (multiplier + 1);
                if (checkDigit > 9) {
                    checkDigit -= 9;
                }

                total += checkDigit;
                multiplier ^= 1;
            }

            if (total % 10 == 0) {
                isValid = true;
            }
        } catch(Exception e) {
        }

        return isValid;
    }


    static boolean isHexString(String data) {
        // Null and empty return true; otherwise the length must be even and every character
        // '0'-'9' or uppercase 'A'-'F', so "0A1B" passes and "0a1b" or "ABC" fail.
        if (data != null) {
            if (data.length() % 2 != 0) {
                return false;
            }
            for (int i = 0, length = data.length(); i < length; i++) {
                char c = data.charAt(i);
                if(!((c >= '\u0030' && c <= '\u0039') || (c >= '\u0041' && c <= '\u0046'))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Strip any trailing 'F' characters, always keeping at least the first four characters.
     *
     * @param input The input string that might contain trailing 'F' characters
     * @return String with trailing 'F' characters removed
     */
    static String stripTrailingFs(String input) {
        // Input of four characters or fewer comes back unchanged, since the loop needs endPosition
        // above 4. "1234FFFF" becomes "1234" and "FFFFFF" becomes "FFFF". "12F3F" becomes "12F3",
        // because stripping stops at the first non-F from the right; lowercase 'f' is stripped
        // too.
        int endPosition = input.length();
        int startPosition = 4;
        Pattern fPattern = Pattern.compile("[fF]");

        while (endPosition > startPosition) {
            if(fPattern.matcher(input.subSequence(endPosition - 1 , endPosition)).matches()) {
                endPosition--;
            } else {
                break;
            }
        }

        return input.substring(0, endPosition);
    }


    static void validateOperatorPin(String operatorPin, String methodName) {
        // The checks are ordered so each failure gets its own message: null, empty, length other
        // than 4, then non-digits; "123" fails the third check and "12a4" the last.
        if (operatorPin == null) {
            throw new IllegalArgumentException("ChipDnaMobile::" + methodName +
                    " operator PIN cannot be null.");
        } else if (operatorPin.length() == 0) {
            throw new IllegalArgumentException("ChipDnaMobile::" + methodName +
                    " operator PIN cannot be empty.");
        } else if (operatorPin.length() != 4) {
            throw new IllegalArgumentException("ChipDnaMobile::" + methodName +
                    " operator PIN must be 4 characters long.");
        } else if (!isDigits(operatorPin)) {
            throw new IllegalArgumentException("ChipDnaMobile::" + methodName +
                    " operator PIN contains illegal characters");
        }
    }

    static void verifyOperatorPin(String enteredOperatorPin, String actualOperatorPin) throws TransactionException {
        // enteredOperatorPin must not be null. A mismatch waits three seconds before throwing
        // OperatorPinIncorrect, so each wrong entry costs the caller that delay; an interrupt cuts
        // the wait short but the exception still follows.
        if (enteredOperatorPin.equals(actualOperatorPin) == false) {
            try {
                TimeUnit.SECONDS.sleep(3);
            } catch(InterruptedException e) {
            }
            throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
        }
    }

    static void validateVoiceReferralAuthCode(String authCode) {
        // The code must be 1 to 6 characters, each passing Character.isLetterOrDigit, which also
        // admits non-ASCII letters and digits; "AB12C" passes, "AB-12" fails.
        if (authCode == null) {
            throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode cannot be null.");
        } else if (authCode.length() == 0) {
            throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode cannot be empty.");
        } else if (authCode.length() > 6) {
            throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode cannot be longer than 6 characters.");
        } else if (!isLetterOrDigitsOnly(authCode)) {
            throw new IllegalArgumentException("ChipDnaMobile::voiceReferral approved voice referral authCode contains illegal characters");
        }
    }

    private static boolean isLetterOrDigitsOnly(String str) {
        // The empty string returns true; validateVoiceReferralAuthCode rejects empty input before
        // calling this.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isLetterOrDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static int toMinorUnitAmount(String purchaseAmount, int decimalPlaces) {
        // new BigDecimal throws NumberFormatException for text that is not a decimal number.
        BigDecimal purchaseAmountBigDecimal = new BigDecimal(purchaseAmount);
        BigDecimal decimalPlacesBigDecimal = new BigDecimal(CardDataUtils.powerOfTen(decimalPlaces));
        // The amount is scaled by the factor from CardDataUtils.powerOfTen(decimalPlaces); with a
        // factor of 100, "12.34" becomes 1234, and intValue drops any leftover fraction, so
        // "12.345" also gives 1234.
        BigDecimal purchaseAmountInMinorUnits = purchaseAmountBigDecimal.multiply(decimalPlacesBigDecimal);
        return purchaseAmountInMinorUnits.intValue();
    }

    static void validateCardExpiry(String cardExpiry, String validFrom) throws TransactionException {
        // cardExpiry is YYMM or YYMMDD and must parse, since a null Date would fail in setTime
        // below.
        Date expiryDate = parseCardDate(cardExpiry);
        Calendar today = Calendar.getInstance(Locale.getDefault());
        Date currentDate = today.getTime();
        Date calculatedExpiryDate = null;
        Calendar expiryDateCal = Calendar.getInstance();
        expiryDateCal.setTime(expiryDate);
        // A YYMM expiry starts at midnight on the first of the month, moves forward one month and
        // back one day, and so ends at 00:00:00 on the month's last day. A YYMMDD expiry moves
        // forward one day and back one second, giving 23:59:59 on that day.
        if (cardExpiry.length() == 4) {
            expiryDateCal.add(Calendar.MONTH, 1);
            expiryDateCal.add(Calendar.DATE, -1);
        } else {
            expiryDateCal.add(Calendar.DATE, 1);
            expiryDateCal.add(Calendar.SECOND, -1);
        }

        calculatedExpiryDate = expiryDateCal.getTime();

        // The card counts as expired when now is past the computed end, and also when the expiry
        // year is more than 50 years after the current year.
        if (currentDate.compareTo(calculatedExpiryDate) > 0 || (expiryDateCal.get(Calendar.YEAR)-Calendar.getInstance().get(Calendar.YEAR) > 50)) {
            throw new TransactionException(TransactionErrorCode.ExpiredCard);
        } else {
            // Check card valid from
            if(validFrom != null) {
                // A start date that does not parse gives StartDateInvalid, and a start later than
                // now gives PreValidCard; a YYMM start is midnight on the first of its month. A
                // null validFrom skips this block.
                Date validFromDate = parseCardDate(validFrom);

                if (validFromDate == null) {
                    throw new TransactionException(TransactionErrorCode.StartDateInvalid);
                } else if (currentDate.compareTo(validFromDate) < 0) {
                    throw new TransactionException(TransactionErrorCode.PreValidCard);
                }
            }
        }
    }

    static Date parseCardDate(String cardDate) {
        // A new formatter is built on every call; the default pattern yyMMdd switches to yyMM for
        // four-character input.
        SimpleDateFormat cardDateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());

        // Two-digit years are interpreted relative to a start date in the year 2000.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Under the Calendar's default lenient handling, day 0 rolls back to the last day of the
        // previous month, so the start falls just before the current month in 2000, or at the end
        // of 1999 in January. Milliseconds are not cleared.
        cal.set(2000, cal.get(Calendar.MONTH), 0, 0, 0, 0);
        if (cardDate.length() == 4) {
            cardDateFormat.applyPattern("yyMM");
        }
        // SimpleDateFormat places each yy value in the 100 years that begin at this date, so
        // two-digit years read from 2000 onward rather than relative to today.
        cardDateFormat.set2DigitYearStart(cal.getTime());

        Date date = null;
        try {
            // A parse failure is reported as null instead of an exception; validateCardExpiry
            // turns a null valid-from into StartDateInvalid.
            date = cardDateFormat.parse(cardDate);
        } catch (ParseException e) {
            date = null;
        }

        return date;
    }

    static String extractExpiryDigits(String track2Data) {
        String expiryDigits = null;

        if(track2Data == null) {
            return null;
        }

        // '=' is preferred as the separator; only without it is the first 'D' or 'd' used. The
        // four characters after the separator are the YYMM expiry, so "1234=2512101" yields
        // "2512". Fewer than four characters after the separator make substring throw
        // StringIndexOutOfBoundsException.
        int trackSeperatorIndex = track2Data.indexOf("=");

        if(trackSeperatorIndex == -1) {
            trackSeperatorIndex = track2Data.toUpperCase().indexOf("D");
        }

        if(trackSeperatorIndex == -1) {
            return null;
        }

        expiryDigits = track2Data.substring(trackSeperatorIndex + 1, trackSeperatorIndex + 5);

        return expiryDigits;
    }

    static Date extractTrackExpiryDate(String track2Data) {
        // Null comes back both when the track has no separator and when the four characters do not
        // parse as yyMM.
        String expiryDigitsString = extractExpiryDigits(track2Data);
        Date expiryDate = null;

        if(expiryDigitsString == null) {
            return null;
        }

        expiryDate = parseCardDate(expiryDigitsString);

        return expiryDate;
    }

    static boolean isUnsupportedCardPrefix(String cardNumber) {
        // Returns false for a number longer than two characters that starts with '2' or '6', and
        // true otherwise, null and short input included; "6011" gives false, while "4111" and "62"
        // give true.
        boolean supportedCardNumber = true;

        if (cardNumber != null &&
                (cardNumber.length() > 2 &&
                        ((cardNumber.charAt(0) == '2') || (cardNumber.charAt(0) == '6')))) {
            supportedCardNumber = false;
        }

        return supportedCardNumber;
    }

    /**
     * Only the five predefined XML entities are decoded, and only in a single pass. An
     * unrecognised '&' is kept as-is, and "&amp;lt;" becomes "&lt;", not "<".
     */
    static String unescapeXmlEntities(String s) {
        final String AMP = "&amp;", APOS = "&apos;", QUOT = "&quot;", LT = "&lt;", GT = "&gt;";
        final char AMP_C = '&', APOS_C = '\'', QUOT_C = '"', LT_C = '<', GT_C = '>';

        // The capacity is the input length, because decoding only ever shortens the text; s must
        // not be null.
        StringBuilder unescaped = new StringBuilder(s.length());

        for (int i = 0, length = s.length(); i < length; i++) {

            char ch = s.charAt(i);

            if (ch == AMP_C) {

                // On a match the character is replaced and i jumps to the entity's ';', so the
                // loop's i++ resumes after it, e.g. "a&lt;b" becomes "a<b". An '&' matching none
                // of the entities stays as '&' and advances one character.
                if (s.startsWith(AMP, i)) {
                    ch = AMP_C;
                    i += AMP.length() - 1;
                } else if (s.startsWith(APOS, i)) {
                    ch = APOS_C;
                    i += APOS.length() - 1;
                } else if (s.startsWith(GT, i)) {
                    ch = GT_C;
                    i += GT.length() - 1;
                } else if (s.startsWith(LT, i)) {
                    ch = LT_C;
                    i += LT.length() - 1;
                } else if (s.startsWith(QUOT, i)) {
                    ch = QUOT_C;
                    i += QUOT.length() - 1;
                }
            }

            unescaped.append(ch);
        }

        return unescaped.toString();
    }

    static Currency findCurrencyByCode(String currencyCode, ArrayList<Currency> currencies) {
        // Returns the first currency whose char code matches ignoring case, so "usd" finds "USD".
        // A null or empty code, or a null or empty list, gives null.
        Currency cur = null;

        if(currencyCode != null && currencyCode.length() > 0 && currencies != null && currencies.size() > 0) {
            for(Currency c : currencies) {
                if(c.getCharCode().equalsIgnoreCase(currencyCode)) {
                    cur = c;
                    break;
                }
            }
        }

        return cur;
    }

    /**
     * Timeout can be provided with a unit. Options are in seconds, minutes, hours and days.
     *
     * Formats:
     *  5s
     *  1m
     *  1h
     *  1d
     *
     * @param timeout Timeout value, optionally followed by a unit; without a unit it is in seconds
     * @return Timeout in seconds
     */
    static int parseTimeoutToSeconds(String timeout) throws ChipDnaMobileFormatException {
        // "90" is 90 seconds, "2m" is 120, "1h" is 3600 and "1d" is 86400. Any failure, null or
        // non-numeric input included, surfaces as ChipDnaMobileFormatException through the catch
        // below.
        int value = 0;

        try {

            // A single non-digit character such as "m" is rejected here, while a single digit such
            // as "5" goes on to the plain-number branch.
            if(timeout == null || (timeout.length() < 2 && !ChipDnaMobileUtils.isDigits(timeout))) {
                throw new ChipDnaMobileFormatException();
            }

            // The unit comes from a lower-cased copy but the number is cut from the original
            // string, so "5M" yields 300.
            char unit = timeout.toLowerCase(Locale.US).charAt(timeout.length() - 1);

            if (unit == 'm' || unit == 'h' || unit == 'd' || unit == 's') {
                // Integer.parseInt accepts a sign, so "-5s" returns -5; the result is a plain int
                // product, e.g. "90m" gives 5400.
                int timeoutValue = Integer.parseInt(timeout.substring(0, timeout.length() - 1));

                switch (unit) {
                    case 's': {
                        value = timeoutValue;
                        break;
                    }
                    case 'm': {
                        value = timeoutValue * 60;
                        break;
                    }
                    case 'h': {
                        value = timeoutValue * 60 * 60;
                        break;
                    }
                    case 'd': {
                        value = timeoutValue * 60 * 60 * 24;
                        break;
                    }
                }
            } else {
                int timeoutValue = Integer.parseInt(timeout.substring(0, timeout.length()));
                value = timeoutValue;
            }

        } catch (Exception e) {
            throw new ChipDnaMobileFormatException(e);
        }

        return value;

    }

    public static String getErrorsString(ArrayList<AbstractChipDnaMobileErrorCode> messages) {
        // Every error string is followed by a comma, the last included, so two codes give "A,B,";
        // a null or empty list gives "".
        String str = "";
        if (messages != null && messages.size() > 0) {
            for (AbstractChipDnaMobileErrorCode message : messages) {
                str += message.getErrorString() + ",";
            }
        }

        return str;
    }

    /**
     * Take a {@link Bitmap} of the signature, encode it as PNG, and return the
     * Base64 representation as a {@link String}.
     *
     * @param signImageBitmap Signature image
     * @return the Base64 string of the encoded PNG
     */
    public static String getSignaturePngStringFromBitmap(Bitmap signImageBitmap) throws ChipDnaMobileException {
        // The encoding is done entirely by Signature, and its exceptions propagate unchanged.
        return new Signature(signImageBitmap).toBase64();
    }

    public static Bitmap processSignatureImage(Bitmap signImageBitmap) throws ChipDnaMobileException {
        // An IllegalArgumentException from Signature is rethrown as ChipDnaMobileException with
        // ProvidedSignatureInvalidFormat, keeping the cause.
        try {
            return new Signature(signImageBitmap).toBitmap();
        } catch (IllegalArgumentException e) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ProvidedSignatureInvalidFormat, e);
        }
    }

    public static Bitmap getBitmapFromPngString(String pngString) throws ChipDnaMobileException {
        // Decoding is delegated to Signature.decodeImage.
        return Signature.decodeImage(pngString);
    }

    static ArrayList<String> merchantDefinedFieldErrors(Parameters requestParams) {
        // Collects one error string for each merchant-defined field whose value is null or longer
        // than 255 characters, in parameter order.
        ArrayList<String> errors = new ArrayList<String>();

        ArrayList<Parameter> paramList = requestParams.toList();
        for(Parameter param : paramList) {
            // Any key containing this text qualifies; the number is read from the fourth
            // '_'-separated token, so "MERCHANT_DEFINED_FIELD_07" yields 7.
            if(param.getKey().contains("MERCHANT_DEFINED_FIELD_")) {

                //Check if value length is valid (maximum 255 characters)
                if(param.getValue() == null || param.getValue().length() > 255) {
                    try {
                        // A key whose fourth token is not a number, such as
                        // "X_MERCHANT_DEFINED_FIELD_3" with "FIELD" in that position, throws here
                        // and is skipped by the catch below.
                        int fieldNumber = Integer.parseInt(param.getKey().split("_")[3].trim());
                        TransactionErrorCode code = null;

                        // Only numbers 1 to 20 map to error codes; any other number leaves code
                        // null and adds nothing.
                        switch (fieldNumber) {
                            case 1: {
                                code = TransactionErrorCode.MerchantDefinedField01Invalid;
                                break;
                            }
                            case 2: {
                                code = TransactionErrorCode.MerchantDefinedField02Invalid;
                                break;
                            }
                            case 3: {
                                code = TransactionErrorCode.MerchantDefinedField03Invalid;
                                break;
                            }
                            case 4: {
                                code = TransactionErrorCode.MerchantDefinedField04Invalid;
                                break;
                            }
                            case 5: {
                                code = TransactionErrorCode.MerchantDefinedField05Invalid;
                                break;
                            }
                            case 6: {
                                code = TransactionErrorCode.MerchantDefinedField06Invalid;
                                break;
                            }
                            case 7: {
                                code = TransactionErrorCode.MerchantDefinedField07Invalid;
                                break;
                            }
                            case 8: {
                                code = TransactionErrorCode.MerchantDefinedField08Invalid;
                                break;
                            }
                            case 9: {
                                code = TransactionErrorCode.MerchantDefinedField09Invalid;
                                break;
                            }
                            case 10: {
                                code = TransactionErrorCode.MerchantDefinedField10Invalid;
                                break;
                            }
                            case 11: {
                                code = TransactionErrorCode.MerchantDefinedField11Invalid;
                                break;
                            }
                            case 12: {
                                code = TransactionErrorCode.MerchantDefinedField12Invalid;
                                break;
                            }
                            case 13: {
                                code = TransactionErrorCode.MerchantDefinedField13Invalid;
                                break;
                            }
                            case 14: {
                                code = TransactionErrorCode.MerchantDefinedField14Invalid;
                                break;
                            }
                            case 15: {
                                code = TransactionErrorCode.MerchantDefinedField15Invalid;
                                break;
                            }
                            case 16: {
                                code = TransactionErrorCode.MerchantDefinedField16Invalid;
                                break;
                            }
                            case 17: {
                                code = TransactionErrorCode.MerchantDefinedField17Invalid;
                                break;
                            }
                            case 18: {
                                code = TransactionErrorCode.MerchantDefinedField18Invalid;
                                break;
                            }
                            case 19: {
                                code = TransactionErrorCode.MerchantDefinedField19Invalid;
                                break;
                            }
                            case 20: {
                                code = TransactionErrorCode.MerchantDefinedField20Invalid;
                                break;
                            }
                        }

                        if(code != null) {
                            errors.add(code.getErrorString());
                        }
                    } catch (Exception e) {
                         /*ignore - this might be here if the MERCHANT_DEFINED field is not in the format:
                            MERCHANT_DEFINED_FIELD_NN where 'NN' is a number */
                    }
                }
            }
        }

        return errors;
    }

    static Parameters addErrorDescription(Parameters params, Collection<AbstractChipDnaMobileErrorCode> codes) {
        // Null or empty codes return params untouched; otherwise the same object is modified and
        // returned.
        if(codes == null || codes.size() <= 0) {
            return params;
        }

        //Error description is only supported for certain error codes.
        //The last matching error sets the error description.

        String errorDescription = null;
        // Codes are matched by error string, ignoring case, against this fixed list of 15; an
        // unlisted code leaves the description as it was.
        for(AbstractChipDnaMobileErrorCode code: codes) {

            if(TransactionErrorCode.GatewayRejectedTransaction.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.GatewayProcessError.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.GatewayGeneralError.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ConfigurationErrorCode.DeviceRegistrationFailed.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.MerchantConfigurationError.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.MissingField.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.InvalidField.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.InvalidHTTPMethod.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.AccessDenied.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.DeviceConfiguration.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.UnexpectedField.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.DataTypeError.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.ParseError.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.ServerError.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            } else if(ChipDnaMobileErrorCode.GeneralError.getErrorString().equalsIgnoreCase(code.getErrorString())) {
                errorDescription = code.getErrorDescription();
            }
        }

        if(errorDescription != null) {
            //If there is anything in error description then add.
            params.add("ERROR_DESCRIPTION", errorDescription);
        }

        return params;
    }

    static boolean isWithinValidityWindow(Date transactionDate, Date startDate, Date stopDate, Date pauseStartDate, Date pauseStopDate) {
        boolean isValid = true;

        // A missing transaction, start or stop date makes the result false.
        if(startDate == null || stopDate == null || transactionDate == null) {
            isValid = false;
        } else {
            boolean isOutsideWindow = false;
            boolean hasPauseWindow = pauseStartDate != null && pauseStopDate != null;
            boolean isProvisioningWindowValid = transactionDate.getTime() >= startDate.getTime() && transactionDate.getTime() <= stopDate.getTime();
            // Both bounds of the start-stop window are inclusive. A result of true needs the
            // transaction inside that window and either no pause dates at all, or a time strictly
            // before pauseStart or after pauseStop. With only one pause date given, neither case
            // holds and the result is false.
            boolean isExactEqualityCheck = pauseStartDate == null && pauseStopDate == null && isProvisioningWindowValid;
            boolean isOutsidePauseWindow = hasPauseWindow && isProvisioningWindowValid && (transactionDate.getTime() < pauseStartDate.getTime() || transactionDate.getTime() > pauseStopDate.getTime());

            // With start 10, stop 20 and a pause from 12 to 14, a time of 15 gives true, while 13
            // and 12 give false, as does 25 for falling outside the window.
            if(isExactEqualityCheck || isOutsidePauseWindow) {
                isOutsideWindow = true;
            }

            isValid = isOutsideWindow;
        }

        return isValid;
    }

    static String insertSubdomain(String currentUrl, String subdomain) {
        String splitString = "\\.";
        // The list is copied into an ArrayList because Arrays.asList is fixed-size and the add
        // below would throw on it. The subdomain goes before the last dot-separated part, or at
        // the end when there is no dot: "a.b.c" with "x" gives "a.b.x.c", and "a" gives "a.x".
        ArrayList<String> urlParts = new ArrayList<String>(Arrays.asList(currentUrl.split(splitString)));

        if(urlParts.size() == 1) {
            urlParts.add(subdomain);
        } else {
            int insertIndex = urlParts.size() - 1;
            urlParts.add(insertIndex, subdomain);
        }

        StringBuilder urlBuilder = new StringBuilder();
        for(int i = 0; i < urlParts.size(); i++){
            // The parts are joined with single dots and no leading dot.
            if(i == 0) {
                urlBuilder.append(urlParts.get(i));
            } else {
                urlBuilder.append(String.format(".%s", urlParts.get(i)));
            }
        }

        return urlBuilder.toString();
    }


    static ArrayList<String> billingFieldErrors(Parameters requestParam) {
        ArrayList<String> errors = new ArrayList<String>();

        ArrayList<Parameter> paramList = requestParam.toList();
        for(Parameter param : paramList) {
            // Only keys containing "BILLING_" reach the comparisons. A null value, or one over 255
            // characters, takes the error code of the known billing key the parameter key equals,
            // ignoring case; an unrecognised key adds nothing.
            if(param.getKey().contains("BILLING_")) {

                //Check if value length is valid (maximum 255 characters)
                TransactionErrorCode code = null;
                if(param.getValue() == null || param.getValue().length() > 255) {
                    if(ParameterKeys.BillingAddress1.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingAddress1Invalid;
                    }

                    if(ParameterKeys.BillingAddress2.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingAddress2Invalid;
                    }

                    if(ParameterKeys.BillingCity.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingCityInvalid;
                    }

                    if(ParameterKeys.BillingState.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingStateInvalid;
                    }

                    if(ParameterKeys.BillingZipCode.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingZipCodeInvalid;
                    }

                    if(ParameterKeys.BillingPostalCode.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingPostalCodeInvalid;
                    }

                    if(ParameterKeys.BillingCountry.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingCountryInvalid;
                    }

                    if(ParameterKeys.BillingEmailAddress.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingEmailIAddressInvalid;
                    }

                    if(ParameterKeys.BillingPhoneNumber.equalsIgnoreCase(param.getKey())) {
                        code = TransactionErrorCode.BillingPhoneNumberInvalid;
                    }
                }
                if(code != null) {
                    errors.add(code.getErrorString());
                }
            }
        }

        // When both zip code and postal code are supplied they must match ignoring case, otherwise
        // AmbiguousBillingInformation is added; this runs regardless of any length errors above.
        if(requestParam.containsKey(ParameterKeys.BillingZipCode)) {
            if(requestParam.containsKey(ParameterKeys.BillingPostalCode)) {

                if(!requestParam.getValue(ParameterKeys.BillingZipCode).equalsIgnoreCase(requestParam.getValue(ParameterKeys.BillingPostalCode))) {
                    errors.add(TransactionErrorCode.AmbiguousBillingInformation.getErrorString());
                }
            }
        }

        return errors;
    }

    static boolean matchesApplicationConfig(ArrayList<TerminalConfigurationApplication> existingTerminalApplications, TerminalConfigurationApplication newTerminalApplication) {
        // Only the first existing application with the same identifier, ignoring case, is
        // compared. The result is true when its getIdValues equals the new one's, and false when
        // they differ or no identifier matches.
        boolean fullyMatching = false;
        for(TerminalConfigurationApplication existingTerminalApplication : existingTerminalApplications) {
            if(newTerminalApplication.getIdentifier().equalsIgnoreCase(existingTerminalApplication.getIdentifier())) {
                if(!newTerminalApplication.getIdValues().equals(existingTerminalApplication.getIdValues())) {
                    fullyMatching = false;
                    break;
                } else {
                    fullyMatching = true;
                    break;
                }
            }
        }

        return fullyMatching;
    }

    static boolean containsApplicationId(ArrayList<TerminalConfigurationApplication> existingTerminalApplications, String newApplicationId) {
        // Searches identifiers ignoring case and stops at the first match; an empty list gives
        // false.
        boolean containsApplicationId = false;
        for(TerminalConfigurationApplication existingTerminalApplication : existingTerminalApplications) {
            if(newApplicationId.equalsIgnoreCase(existingTerminalApplication.getIdentifier())){
                containsApplicationId = true;
                break;
            }
        }

        return containsApplicationId;
    }


    //
    // Helper methods
    //
    private static int unsignedByte(byte b) {
        // Masking yields 0-255, so a negative byte reads as its unsigned value.
        return b & 0xFF;
    }

    private static int combineNibbles(int upperNibble, int lowerNibble) {
        // Values above 0x10 are taken as ASCII characters and mapped to nibbles: '0'-'9' lose
        // 0x30, 'A'-'F' lose 0x37 ('A' 0x41 becomes 10), and 'a'-'f' lose 0x57 ('a' 0x61 becomes
        // 10). When both values are 0x10 or below they are used as given.
        if ((upperNibble > 0x10) || (lowerNibble > 0x10)) {
            if ((upperNibble > 0x2f) && (upperNibble < 0x3a)) {
                upperNibble -= 0x30;
            } else if ((upperNibble > 0x40) && (upperNibble < 0x47)) {
                upperNibble -= 0x37;
            } else if ((upperNibble > 0x60) && (upperNibble < 0x67)) {
                upperNibble -= 0x57;
            }

            if ((lowerNibble > 0x2f) && (lowerNibble < 0x3a)) {
                lowerNibble -= 0x30;
            } else if ((lowerNibble > 0x40) && (lowerNibble < 0x47)) {
                lowerNibble -= 0x37;
            } else if ((lowerNibble > 0x60) && (lowerNibble < 0x67)) {
                lowerNibble -= 0x57;
            }
        }

        // A value still above 0x10 means the character was not a hex digit, and the whole pair
        // becomes 1. Otherwise the nibbles combine, so '4' and 'A' give 4 and 10, which make 0x4A.
        if ((upperNibble > 0x10) || (lowerNibble > 0x10)) {
            return 1;
        } else {
            return (upperNibble << 4) | lowerNibble;
        }
    }
}
