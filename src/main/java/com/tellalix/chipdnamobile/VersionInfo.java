/*
 * Holds constants for a build: a version name, codes, a checksum string and two timestamps that
 * are parsed at class load.
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Information about a build.
 */
class VersionInfo {
    static boolean debugMode;
    static String VERSION_NAME = "3772.6359";
    static String PRIMARY_CODE = "37726359";
    static String CHECKSUM = "9f978aef";

    public static Date buildDate = parseUtcDate("2020-08-11 13:29:05");
    public static Date expiryDate = parseUtcDate("2020-08-07 15:32:39");

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string in UTC with Locale.US; a malformed string is logged and
     * yields null, so buildDate or expiryDate can be null.
     */
    private static Date parseUtcDate(String dateStr) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = dateFormatter.parse(dateStr);
        } catch (ParseException e) {
            Timber.wtf(e);
        }
        return date;
    }
}
