/*
 * Static helpers for card transactions: masking PANs and track data for display, reading the PAN,
 * cardholder name, AID and other values from track strings and ICC tag lists, reformatting
 * minor-unit amounts and compact date strings, and making scheme-specific decisions such as
 * whether a result goes online and which contactless SCA path applies. Many methods build on each
 * other: getAidTagValue feeds the scheme and terminal-configuration lookups, extractPan feeds
 * maskPan and getCardScheme, and the track-2 helpers combine in isAtmCashOnly. The class holds no
 * mutable state of its own, but the partial-approval helpers change the objects passed to them.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import com.tellalix.MerchantDefinedFieldsKeys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

class CardDataUtils {

    /**
     * Fallback result of getKernelVersion when no tag gives a recognised version byte.
     */
    final static String UNKNOWN = "Unknown";

    /**
     * Possible results of getKernelVersion, chosen from the fourth byte of the 0x9f6e tag value.
     */
    final static String VERSION_3_0 = "3.0";
    final static String VERSION_3_1 = "3.1";
    final static String VERSION_4_0_X = "4.0.x";

    static String maskDigits(String pan, int skipFirstDigits) {

        // Null and empty input both give null, so callers such as maskPan pass on a missing PAN as
        // null.
        if (pan == null || pan != null && pan.length() == 0) {
            return null;
        }

        // remove any padding
        int remove_padding = pan.length();
        Pattern pattern = Pattern.compile("[fF]");
        // Trailing F/f padding characters are stripped from the end, but never below four
        // characters, so the last four stay visible.
        while (remove_padding > 4 && pattern.matcher(pan.subSequence(remove_padding - 1, remove_padding)).matches()) {
            remove_padding--;
        }
        StringBuffer buffer = new StringBuffer(pan.substring(0, remove_padding));
        int maskEnd = buffer.length() - 4;
        // Masks from index skipFirstDigits up to the last four characters. For example,
        // "1234567890123456F" with skip 6 loses the F and becomes "123456******3456". If
        // skipFirstDigits is at or past length minus four, nothing is masked.
        for (int i = skipFirstDigits; i < maskEnd; i++) {
            buffer.setCharAt(i, '*');
        }
        return buffer.toString();

    }

    static String maskTrackData(String Track) {
        if (Track != null) {

            // Lowercasing first lets the single 'd' search below also match an upper-case 'D'
            // separator.
            Track = Track.toLowerCase(Locale.ENGLISH);
            int equal = Track.indexOf('=');
            if (equal == -1) equal = Track.indexOf('d');
            // The PAN is taken from the first digit, which skips a leading start sentinel such as
            // ';'.
            int start = CardDataUtils.indexOfAny(Track, "0123456789");
            StringBuilder builder = new StringBuilder();
            int i = 0;
            // Only a separator after index 11 keeps a masked PAN. For
            // ";4111111111111111=25121010000?" the separator is at 17, the PAN becomes
            // "411111******1111", then "=2512" is kept and the remaining 8 characters become
            // stars.
            if (equal > 11) {
                // Whatever separator was found, the output always uses '=' before the kept
                // characters.
                builder.append(maskDigits(Track.substring(start, equal), 6));
                if (Track.length() - equal > 4) {
                    builder.append("=" + Track.substring(equal + 1, equal + 5));
                    if (Track.length() - equal > 7) {
                        for (i = 0; i < Track.length() - (equal + 5); i++) {
                            builder.append("*");
                        }
                    }
                } else {
                    for (i = 0; i < (Track.length() - equal); i++) {
                        builder.append("*");
                    }
                }
            } else {
                // With the separator at or before index 11, none of the PAN is kept, and the
                // output is only stars.
                for (i = 0; i < Track.length() - equal; i++) {
                    builder.append("*");
                }
            }

            return builder.toString();
        }
        return null;
    }

    // Index of the first character in original that occurs in compareTo, or -1
    static int indexOfAny(String original, String compareTo) {

        if (original == null || compareTo == null) {
            return -1;
        }

        if (original.isEmpty() || compareTo.isEmpty()) {
            return -1;
        }

        int originalLength = original.length();
        int compareLength = compareTo.length();

        // The outer loop runs over original, so the earliest position in original wins. For
        // example, indexOfAny("ab12", "21") returns 2, not 3.
        for (int i = 0; i < originalLength; i++) {
            char origChar = original.charAt(i);

            for (int j = 0; j < compareLength; j++) {
                char compareChar = compareTo.charAt(j);

                if (compareChar == origChar) {
                    return i;
                }
            }
        }
        return -1;
    }

    static String maskPan(String cardnumber, int digits) {

        if (cardnumber == null) return null;

        // maskDigits turns the null from extractPan into null, so input with no separator yields
        // null rather than an unmasked value.
        String pan = extractPan(cardnumber);

        return maskDigits(pan, digits);
    }

    static String extractPan(String cardnumber) {
        String pan = null;

        int panStart = 0;
        int panEnd = -1;

        // With '=' present, the PAN runs from just after ';' to '='. If there is no ';', indexOf
        // gives -1 and the start becomes 0. For ";4111=99" this gives "4111".
        if (cardnumber != null && !cardnumber.isEmpty()) {
            if (cardnumber.contains("=")) {
                panStart = cardnumber.indexOf(";") + 1;
                panEnd = cardnumber.indexOf("=");
            } else if (cardnumber.toUpperCase(Locale.getDefault()).contains("D")) {
                panEnd = cardnumber.toUpperCase(Locale.getDefault()).indexOf("D");
            }

            // An empty PAN, for example "=1234" where the separator is at index 0, gives null
            // rather than "".
            if (panEnd != -1 && panStart < panEnd) {
                pan = cardnumber.substring(panStart, panEnd);
            }
        }

        return pan;
    }


    static String longToString(long number) {
        return Long.toString(number);
    }

    static double powerOfTen(int power) {
        return Math.pow(10, power);
    }

    /**
     * originalAmount is a whole number of minor units as text, and non-numeric text throws
     * NumberFormatException. For example, "1250" with 2 places plus 100 gives 1350 / 100,
     * formatted as "13.50". String.format uses the default locale, so the decimal separator can
     * differ.
     */
    static String addAndFormatAmount(String originalAmount, int decimalPlaces, long amountToAdd) {
        return String.format("%." + decimalPlaces + "f",
                (Long.parseLong(originalAmount) + amountToAdd) / powerOfTen(decimalPlaces));
    }

    /**
     * Stays in minor units with no scaling. For example, "1250" plus 100 gives "1350".
     */
    static String addToAmount(String originalAmount, long amountToAdd) {
        return longToString(Long.parseLong(originalAmount) + amountToAdd);
    }

    /**
     * For example, 12345 with 2 places gives "123.45", and 0 places gives "12345" with no decimal
     * point.
     */
    static String formatAmount(int decimalPlace, long amountToBeFormatted) {
        return String.format("%." + decimalPlace + "f", (amountToBeFormatted / powerOfTen(decimalPlace)));
    }

    static String formatDateTime(String dateTime) {

        if (dateTime == null || dateTime != null && dateTime.length() <= 0) {
            return null;
        }

        char[] origDateTime = dateTime.toCharArray();

        char[] toCharArray;

        // Only a 14-character value in the layout YYYYMMDDhhmmss is rearranged into DD/MM/YYYY
        // hh:mm:ss. Input of any other length is returned unchanged.
        if (origDateTime.length == 14) {
            toCharArray = new char[]{
                    origDateTime[6],
                    origDateTime[7],
                    '/',
                    origDateTime[4],
                    origDateTime[5],
                    '/',
                    origDateTime[0],
                    origDateTime[1],
                    origDateTime[2],
                    origDateTime[3],
                    ' ',

                    origDateTime[8],
                    origDateTime[9],
                    ':',
                    origDateTime[10],
                    origDateTime[11],
                    ':',
                    origDateTime[12],
                    origDateTime[13]};

            return new String(toCharArray);
        }
        return dateTime;
    }

    static String formatDate(Date date) {
        // Produces the same layout as formatDateTime, with a fixed locale so that digits and
        // separators do not depend on the device.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Prefers the response's own local date-time. The local Date is used when the response is null
     * or carries no date-time, so the result is non-null whenever localDate is.
     */
    static String formatResponseDate(RequestResponse response, Date localDate) {
        String formattedDate = null;
        if (response != null) {
            formattedDate = formatDateTime(response.getLocalDateTime());
            if (formattedDate != null) return formattedDate;
        }

        return formatDate(localDate);
    }

    /**
     * Unlike formatResponseDate, there is no fallback: a null response or a missing UTC value
     * gives null.
     */
    static String formatResponseTime(RequestResponse response) {
        String formattedResponseTime = null;
        if (response != null) {
            formattedResponseTime = formatDateTime(response.getUtc());
            if (formattedResponseTime != null) {
                return formattedResponseTime;
            }
        }

        return formattedResponseTime;
    }

    static boolean shouldForceOnline(AuthResponse response, ArrayList<ICCTag> tags) {
        boolean forceOnline = false;
        // A null response counts as an empty online result, so the || below short-circuits before
        // response is dereferenced.
        OnlineResult onlineResult = OnlineResult.Empty;

        if (response != null) {
            onlineResult = response.getOnlineResult();
        }

        if (onlineResult == OnlineResult.Empty || response.getOnlineResult() == OnlineResult.Declined) {
            CardSchemeID schemeID = getCardScheme(tags, null);
            if (schemeID == CardSchemeID.Maestro && CardDataUtils.isContactlessEntry(tags)) {
                // Maestro contactless transactions are not forced online
                return false;
            }

            // Amex is forced online only when declined with acquirer code "65". An empty result
            // for Amex, and every scheme other than MasterCard and Maestro, leaves the result at
            // false.
            if (schemeID == CardSchemeID.Amex && onlineResult == OnlineResult.Declined) {
                if (response != null && "65".equalsIgnoreCase(response.getAcquirerResponseCode())) {
                    forceOnline = true;
                }
            } else if (schemeID == CardSchemeID.MasterCard || schemeID == CardSchemeID.Maestro) {
                forceOnline = true;
            }
        }

        return forceOnline;
    }

    static String getAidValue(ArrayList<ICCTag> tags) {
        if (tags == null) {
            return null;
        }

        return getAidTagValue(tags);
    }

    /**
     * cardScheme is not a scheme name but a tag ID, whose value is read as track data to get a PAN
     * when no AID tag gives a scheme.
     */
    static CardSchemeID getCardScheme(ArrayList<ICCTag> tags, String cardScheme) {
        CardSchemeID schemeID = null;
        if (tags == null) {
            return null;
        }

        // Tags are checked in list order, and the first one that resolves to a scheme wins. A tag
        // that resolves to null lets the scan go on.
        for (ICCTag tag : tags) {
            if (tag.getID().equalsIgnoreCase("0x9f06") || tag.getID().equalsIgnoreCase("0x4f") || tag.getID().equalsIgnoreCase("0x84")) {
                schemeID = CardSchemeID.fromRid(tag.getValue().toUpperCase(Locale.getDefault()));
            } else if (cardScheme != null && tag.getID().equalsIgnoreCase(cardScheme)) {
                // Masking with skip 6 leaves the first six digits readable, so the substring below
                // is the unmasked prefix used for the BIN lookup.
                String pan = maskDigits(extractPan(tag.getValue()), 6);
                if (pan != null && pan.length() > 5) {
                    schemeID = CardSchemeID.fromCardNumber(pan.substring(0, 6));
                }
            }
            if (schemeID != null) {
                break;
            }
        }

        return schemeID;
    }

    public static String getFirstField(String cardName) {
        if (cardName != null) {
            // split drops trailing empty parts, so "AAA/" gives only "AAA", and "/BBB" gives a
            // blank first part and so null.
            String[] names = cardName.split("/");
            if (names != null && names.length > 0 && !names[0].trim().equals("")) {
                return names[0].trim();
            }
        }
        return null;
    }

    public static String getSecondField(String cardName) {
        if (cardName != null) {
            // For "AAA/BBB" this returns "BBB". With no '/', or a blank second part, it returns
            // null.
            String[] names = cardName.split("/");

            if (names.length > 1) {
                if (!names[1].trim().equals("")) {
                    return names[1].trim();
                }
            }
        }
        return null;
    }

    public static String getCardholderName(ArrayList<ICCTag> tags) {
        String cardholderName = null;

        if (tags == null) return cardholderName;

        for (ICCTag tag : tags) {
            // Whichever of the two tags comes first in the list is used. Its hex value is decoded
            // one byte per character.
            if (tag.getID().equalsIgnoreCase("0x9f0B") || tag.getID().equalsIgnoreCase("0x5f20")) {
                cardholderName = hexToString(tag.getValue());
                break;
            }
        }

        return cardholderName;
    }

    public static String intsToString(ArrayList<Integer> intsArrayList) {
        String result = null;

        if (intsArrayList != null) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < intsArrayList.size(); i++) {
                // Each integer becomes one char code. For example, [65, 66, 32] gives "AB" after
                // the trim.
                sb.append((char) (int) intsArrayList.get(i));
            }

            return sb.toString().trim();
        }

        return result;
    }

    static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        if (hex == null) return null;

        // Reads two hex digits per character. For example, "4142" gives "AB". An empty string
        // gives "", and any pair that does not parse as hex makes the whole result null.
        for (int i = 0; i < hex.length(); i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal;
            try {
                decimal = Integer.parseInt(output, 16);
            } catch (Exception e) {
                return null;
            }

            sb.append((char) decimal);
        }

        return sb.toString();
    }

    static String getOfflineSpendingAmount(ArrayList<ICCTag> tags) {

        if (tags == null) return null;

        // The 0x9f5d value is returned as raw hex, and only when the AID tags resolve to Visa. For
        // any other or unknown scheme the result is null.
        CardSchemeID schemeID = getCardScheme(tags, null);
        if (schemeID == CardSchemeID.Visa) {
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("0x9f5d")) {
                    return tag.getValue();
                }
            }
        }

        return null;
    }

    static boolean isContactlessEntry(ArrayList<ICCTag> tags) {
        for (ICCTag tag : tags) {
            // Tags with an empty 0x9f39 value are skipped, and only the first byte of a value is
            // tested.
            if (tag.getID().equalsIgnoreCase("0x9f39") && tag.getValue() != null && tag.getValue().length() > 0) {
                byte[] posEntryMode = TlvCodec.hexToBytes(tag.getValue());
                // check for contactless
                if (posEntryMode[0] == (byte) 0x81 || posEntryMode[0] == (byte) 0x91) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the card's AID and asks the terminal configuration for that application's 0x9f33
     * value. The result is null if properties, the configuration or the AID is missing.
     */
    static String getTerminalCapabilityValue(ArrayList<ICCTag> tags, ChipDnaMobileProperties properties) {
        if (properties != null && properties.getTerminalConfiguration() != null) {
            String aid = getAidTagValue(tags);
            if (aid != null) {
                return properties.getTerminalConfiguration().getApplicationValue(aid, "0x9f33");
            }
        }

        return null;
    }

    static String getAidTagValue(ArrayList<ICCTag> tags) {
        if (tags != null) {
            for (ICCTag tag : tags) {
                // Checks the same three tag IDs as getCardScheme, and returns the first match in
                // list order.
                if (tag.getID().equalsIgnoreCase("0x9f06") || tag.getID().equalsIgnoreCase("0x84") || tag.getID().equalsIgnoreCase("0x4f")) {
                    return tag.getValue();
                }
            }
        }

        return null;
    }

    static Config.InterfaceType toConfigInterfaceType(PinPad.InterfaceType interfaceType) {
        // Maps each listed constant to the one of the same name. Any other constant falls through
        // to Unknown.
        switch (interfaceType) {
            case ContactEMV:
                return Config.InterfaceType.ContactEMV;
            case ContactlessEMV:
                return Config.InterfaceType.ContactlessEMV;
            case ContactMag:
                return Config.InterfaceType.ContactMag;
            case ContactlessMag:
                return Config.InterfaceType.ContactlessMag;
        }

        return Config.InterfaceType.Unknown;
    }

    static TransactionRegisterEntry applyPartialApproval(TransactionRegisterEntry entry) {
        long remainingBalance, minSpendAmount, amount;
        // Entries with any other result are returned untouched. Otherwise the details' amount is
        // read as the floor, the minor-unit amount as the remaining balance, and the original
        // amount as the requested total.
        if (entry.getResult() == TransactionRegisterEntry.TransactionResult.PartialApproval) {
            minSpendAmount = Long.parseLong(entry.getDetails().getAmount());
            remainingBalance = entry.getDetails().getAmountMinorUnits();
            amount = Long.parseLong(entry.getDetails().getOriginalAmount());
            PartialApprovalAmounts amounts = adjustPartialAmounts(new PartialApprovalAmounts(minSpendAmount, remainingBalance, amount));

            // The adjusted remainder is written to both the gratuity and the details' minor-unit
            // amount, and the floor to both amount fields. The same entry object is changed and
            // returned.
            entry.setGratuity(String.valueOf(amounts.getRemaining()));
            entry.getDetails().setAmountMinorUnits(amounts.getRemaining());
            entry.setAmount(String.valueOf(amounts.getFloor()));
            entry.getDetails().setAmount(String.valueOf(amounts.getFloor()));
        }

        return entry;
    }

    static PartialApprovalAmounts adjustPartialAmounts(PartialApprovalAmounts amounts) {
        long adjustedAmount;
        long minSpendAmount = amounts.getFloor();
        long remainingBalance = amounts.getRemaining();
        long amount = amounts.getAmount();

        // With floor 1000 and remaining 500: an amount of 800 is below the floor, so remaining
        // becomes 0 and floor becomes 800. An amount of 1200 is below 1500, so remaining becomes
        // 200. An amount of 2000 leaves both unchanged.
        if (amount < minSpendAmount) {
            amounts.setRemaining(0);
            amounts.setFloor(amount);
        } else if (amount < (remainingBalance + minSpendAmount)) {
            adjustedAmount = amount - minSpendAmount;
            amounts.setRemaining(adjustedAmount);
        }

        return amounts;
    }

    /**
     * Mutable holder that adjustPartialAmounts changes in place. The amount field is set only by
     * the constructor.
     */
    static class PartialApprovalAmounts {
        private long floor;
        private long remaining;
        private long amount;

        public PartialApprovalAmounts(long floor, long remaining, long amount) {
            this.floor = floor;
            this.remaining = remaining;
            this.amount = amount;
        }

        public long getFloor() {
            return floor;
        }

        public long getRemaining() {
            return remaining;
        }

        public void setFloor(long newFloor) {
            this.floor = newFloor;
        }

        public void setRemaining(long newRemaining) {
            this.remaining = newRemaining;
        }

        public long getAmount() {
            return this.amount;
        }
    }

    // remap merchant defined fields
    static HashMap<String, String> remapMerchantDefinedFields(HashMap<String, String> merchantDefinedFields) {
        if (merchantDefinedFields == null) {
            return null;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        // Builds a new map and leaves the input unchanged. Keys are first filtered by a
        // case-sensitive contains, then matched to a ParameterKeys constant ignoring case.
        // Unmatched keys are dropped, and two input keys differing only in case land on the same
        // output key.
        for (String key : merchantDefinedFields.keySet()) {
            if (key.contains("MERCHANT_DEFINED_FIELD")) {
                if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField01)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField01, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField02)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField02, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField03)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField03, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField04)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField04, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField05)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField05, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField06)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField06, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField07)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField07, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField08)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField08, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField09)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField09, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField10)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField10, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField11)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField11, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField12)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField12, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField13)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField13, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField14)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField14, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField15)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField15, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField16)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField16, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField17)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField17, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField18)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField18, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField19)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField19, merchantDefinedFields.get(key));
                } else if (key.equalsIgnoreCase(ParameterKeys.MerchantDefinedField20)) {
                    params.put(MerchantDefinedFieldsKeys.MerchantDefinedField20, merchantDefinedFields.get(key));
                }
            }
        }

        return params;
    }

    static boolean hasValidLastDigit(String track2Data) {
        // Values of two characters or fewer give false, so only a full three-character field from
        // extractTrack2Field can pass.
        if (track2Data == null || (track2Data != null && track2Data.length() <= 2)) {
            return false;
        }

        if (track2Data.charAt(track2Data.length() - 1) == '3' || track2Data.charAt(track2Data.length() - 1) == '4') {
            return true;
        }

        return false;
    }

    static String extractTrack2Field(String track2Data) {


        if (track2Data == null || (track2Data != null && track2Data.length() <= 0)) {
            return null;
        }

        int start = track2Data.indexOf("=");
        // Skips the four characters after the separator and returns the next three. For
        // "4111=99992030", the '=' is at 4 and the result is "203". The check start + 7 < length
        // ensures index start + 7 exists.
        if (start == -1) start = track2Data.toLowerCase().indexOf("d");
        if (start > -1 && start + 7 < track2Data.length()) {
            return track2Data.substring(start + 5, start + 8);
        }

        return null;
    }

    static String normalizeTrack2(String originalTrack2) {

        if (originalTrack2 == null || (originalTrack2 != null && originalTrack2.length() <= 0)) {
            return originalTrack2;
        }

        // Any text before the first ';' is dropped, and if there is no ';' one is added, so the
        // result always starts with ';'.
        int startPos = originalTrack2.indexOf(';');

        if (startPos < 0) {
            originalTrack2 = ";" + originalTrack2;
        } else if (startPos > 0) {
            originalTrack2 = originalTrack2.substring(startPos);
        }

        // Anything after the last '?' is dropped, and if there is no '?' one is added. For
        // example, "4111=99?XY" becomes ";4111=99?".
        int endPos = originalTrack2.lastIndexOf('?');
        if (endPos < 0) {
            originalTrack2 += "?";
        } else if (endPos > 0 && endPos != originalTrack2.length() - 1) {
            originalTrack2 = originalTrack2.substring(0, endPos + 1);
        }

        return originalTrack2;
    }

    static boolean isSchemeSupported(ArrayList<ICCTag> tags, String pan, ChipDnaMobileProperties properties) {
        CardSchemeID cardSchemeID = null;
        // The scheme from the PAN's first six characters is used only when the tag list is null or
        // empty. A non-empty tag list always decides the scheme through its AID tags.
        if (pan != null && pan.length() > 5) {
            cardSchemeID = CardSchemeID.fromCardNumber(pan.substring(0, 6));
        }
        if (tags != null && tags.size() > 0) {
            cardSchemeID = CardDataUtils.getCardScheme(tags, null);
        }
        if (properties.getMerchantAccounts().getCardScheme((cardSchemeID)) != null)
            return true;
        return false;
    }

    static String getCardSchemeName(String pan) {
        String cardSchemeName = null;

        if (pan != null) {
            // The first six characters select the scheme, and the scheme's ID is then mapped
            // through CardSchemeIdEnum to its name. An unrecognised prefix gives null.
            CardSchemeID cardSchemeID = CardSchemeID.fromCardNumber(pan.substring(0, 6));
            if (cardSchemeID != null) {
                cardSchemeName = CardSchemeIdEnum.fromValue(cardSchemeID.getCardSchemeID()).toString();
            }
        }
        return cardSchemeName;
    }

    static boolean hasOnlinePinFlag(String ttq) {

        byte[] ttqBytes = TlvCodec.hexToBytes(ttq);

        // Only a 3-byte value is tested, and the test is bit 0x40 of the second byte. For example,
        // "E0F0C8" gives true and "E0B0C8" gives false.
        if (ttqBytes.length == 3) {
            if (((ttqBytes[1] >> 6) & 0x01) != 0) {
                return true;
            }
        }
        return false;
    }

    static String getKernelVersion(ArrayList<ICCTag> tags) {
        for (ICCTag tag : tags) {
            if (tag.getID().equalsIgnoreCase("0x9f6e")) {

                byte[] kernelVersion = TlvCodec.hexToBytes(tag.getValue());

                // Only a 4-byte value is read, with the fourth byte 1, 2 or 3 choosing the
                // version. Other values keep the scan going, and the method ends with UNKNOWN.
                if (kernelVersion.length == 4) {
                    if (kernelVersion[3] == 1) {
                        return VERSION_3_0;
                    } else if (kernelVersion[3] == 2) {
                        return VERSION_3_1;
                    } else if (kernelVersion[3] == 3) {
                        return VERSION_4_0_X;
                    }
                }
            }
        }

        return UNKNOWN;
    }

    static PinPad.ContactlessSCARequired getContactlessScaRequired(CardSchemeIdEnum cardSchemeType,
                                                                   ArrayList<ICCTag> tags,
                                                                   ChipDnaMobileProperties properties,
                                                                   AuthResponse response,
                                                                   String visaTtq) {

        // Amex needs the response's online-PIN request, the bit tested by hasOnlinePinFlag in the
        // configured 0x9f33 value, and kernel 4.0.x. Visa instead tests bit 0x04 of the first byte
        // of visaTtq. Other schemes need only the first two of Amex's three conditions.
        if (cardSchemeType == CardSchemeIdEnum.AMEX) {
            String ttq = CardDataUtils.getTerminalCapabilityValue(tags, properties);
            if (response.onlinePinRequired && CardDataUtils.hasOnlinePinFlag(ttq) && CardDataUtils.getKernelVersion(tags).equalsIgnoreCase(VERSION_4_0_X)) {
                return PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN;
            }
        } else if (cardSchemeType == CardSchemeIdEnum.VISA) {
            if (response.onlinePinRequired && visaTtq != null && visaTtq.length() > 0
                    && CardDataUtils.hasBit2Set(TlvCodec.hexToBytes(visaTtq))) {
                return PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN;
            }
        } else { // other card schemes
            if (response.isOnlinePinRequired() && CardDataUtils.hasOnlinePinFlag(CardDataUtils.getTerminalCapabilityValue(tags, properties))) {
                return PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN;
            }
        }

        // Without an online-PIN outcome, the result depends only on whether card data is ICC
        // capable: fall forward to contact if so, otherwise not possible.
        if (properties.isCardDataIccCapable()) {
            return PinPad.ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact;
        } else {
            return PinPad.ContactlessSCARequired.ContactlessSCARequiredNotPossible;
        }
    }

    static boolean hasBit2Set(byte[] visaTtq) {
        if (visaTtq.length == 4) {
            // Tests bit 0x04 of the first byte, and only for a 4-byte value. For example, a first
            // byte of 0x24 gives true and 0x20 gives false.
            if (((visaTtq[0] >> 2) & 0x01) != 0) {
                return true;
            }
        }
        return false;
    }

    static String getResponseSchemeName(AuthResponse response) {
        String schemeName = null;
        if (response != null)
            schemeName = response.getCardScheme();
        // The scheme reported in the response takes precedence. The PAN-prefix lookup is used only
        // when the response gives none.
        if (schemeName == null && response != null)
            schemeName = CardDataUtils.getCardSchemeName(response.getPan());
        return schemeName;
    }

    static String getResponseSchemeOrDefault(AuthResponse response, String defaultScheme) {
        String schemeName = CardDataUtils.getResponseSchemeName(response);
        // The fallback passes defaultScheme through the same first-six-character lookup as a PAN,
        // so it resolves only if it starts with a recognised prefix.
        return schemeName == null ? CardDataUtils.getCardSchemeName(defaultScheme) : schemeName;
    }

    /**
     * A track whose service code ends in 3 (ATM only) or 4 (cash only) cannot pay a sale.
     */
    static boolean isAtmCashOnly(String track2Data) {
        // For ";4111=99992030?" the field is "203", ending in 3, so the result is true. A track
        // with no separator, or one too short to hold the field, gives false.
        return hasValidLastDigit(extractTrack2Field(track2Data));
    }
}
