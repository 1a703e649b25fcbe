/*
 * Static helpers that turn a raw reply message into values. parseIccTags skips the status and
 * length bytes, walks each top-level template with TlvCodec and flattens the TLVs inside them;
 * parseTable keys the same TLVs by tag name. parseDate, parseGratuityAmount and parseKeyStatus
 * each rebuild that table from the whole message and read one or two tags from it. So every call
 * reparses the reply, and nothing is cached between calls.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Reads the data of a Bluepad50 reply. A reply message (the frame without its start byte, control
 * byte and CRC) holds two status bytes and a two-byte data length, then the data: one constructed
 * template (E1 to E4) whose value is a list of TLVs.
 */
final class ResponseDecoder {
    /* First data byte: after the two status bytes and the two length bytes. */
    private static final int DATA_START = 4;

    private ResponseDecoder() {
    }

    /**
     * The TLVs inside the reply's templates, by lower-case tag name.
     */
    static Hashtable<String, ArrayList<Integer>> parseTable(ArrayList<Integer> message) {
        Hashtable<String, ArrayList<Integer>> table = new Hashtable<>();
        // The table is filled as a side effect of the walk, and the tag list that the walk returns
        // is dropped.
        parseIccTags(message, table);
        return table;
    }

    static ArrayList<ICCTag> parseIccTags(ArrayList<Integer> message) {
        return parseIccTags(message, null);
    }

    /**
     * The TLVs inside the reply's templates as ICC tags; also put into table when one is given.
     */
    static ArrayList<ICCTag> parseIccTags(ArrayList<Integer> message, Hashtable<String, ArrayList<Integer>> table) {
        ArrayList<ICCTag> tags = new ArrayList<>();
        // A message of four bytes or fewer holds status and length but no data, so an empty list
        // comes back instead of parsing past the end. A null message gets the same empty result.
        if (message == null || message.size() <= DATA_START) {
            return tags;
        }
        // The templates are read up to message.size(); the two length bytes are not consulted for
        // the end.
        for (TlvCodec.TlvEntry template : TlvCodec.parseEntries(message, DATA_START, message.size())) {
            ArrayList<Integer> value = template.getValue();
            // Tags from every template are appended to one list, in the order the templates appear
            // in the message.
            tags.addAll(TlvCodec.parseTagsInto(value, 0, value.size(), table));
        }
        return tags;
    }

    /**
     * The device clock from the date (9A, YYMMDD) and time (9F21, HHMMSS) tags, both BCD; null
     * when either is missing or not a valid date.
     */
    static Date parseDate(ArrayList<Integer> message) {
        Hashtable<String, ArrayList<Integer>> table = parseTable(message);
        ArrayList<Integer> date = table.get("9a");
        ArrayList<Integer> time = table.get("9f21");
        // Both tags must hold exactly three bytes, six BCD digits each, to fill the twelve-letter
        // pattern below.
        if (date == null || time == null || date.size() != 3 || time.size() != 3) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        // Strict parsing rejects an out-of-range field, such as a month byte of 0x13, instead of
        // rolling it into the next year. Such a reply yields null through the catch.
        format.setLenient(false);
        try {
            // In BCD a byte's hex form is its two decimal digits. A time of 0x13 0x05 0x09 becomes
            // "130509", which is appended after the six date digits to give the yyMMddHHmmss
            // string.
            return format.parse(TlvCodec.toHexString(date, 3) + TlvCodec.toHexString(time, 3));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The number the cardholder keyed in (tag C1, ASCII digits) in minor units; 0 when none was
     * entered.
     */
    static long parseGratuityAmount(ArrayList<Integer> message) {
        ArrayList<Integer> number = parseTable(message).get("c1");
        if (number == null) {
            return 0;
        }
        // The bytes are read as text and the surrounding spaces are trimmed, so "  1250" gives
        // 1250. A value made only of spaces counts as no entry.
        String digits = TlvCodec.toAscii(number).trim();
        // Anything other than digits after trimming makes Long.parseLong throw
        // NumberFormatException, and this method does not catch it.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * The key status flags (tag C1, first byte); 0 when the reply has none.
     */
    static Integer parseKeyStatus(ArrayList<Integer> message) {
        ArrayList<Integer> status = parseTable(message).get("c1");
        // Reads the same c1 tag as parseGratuityAmount, but only its first byte. An empty c1 value
        // also gives 0, so "no flags" and "no tag" look the same.
        return (status == null || status.isEmpty()) ? 0 : status.get(0);
    }
}
