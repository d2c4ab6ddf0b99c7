package com.zalnoren.mbs.services.mime.utils;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Writes and reads RFC 822 dates, like <code>Sat, 12 Dec 2026 14:15:00 +0100</code>.
 */
public class MIMEDateParser {

    /**
     * Writes the date in the JVM's time zone.
     */
    public static String toString(long millis) {
        // The same millis give different strings in different JVM zones, but the offset is
        // written, so parsing gives back the same instant.
        ZonedDateTime date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(date);
    }

    /**
     * Reads a date; the day name is optional, and surrounding blanks and a
     * trailing comment are ignored.
     * @throws IllegalArgumentException if the value is not such a date
     */
    public static Date parseDate(String value) {
        // Only one trailing comment without nested parentheses is removed, as in "... +0100
        // (CET)".
        String date = value.replaceFirst("\\([^()]*\\)\\s*$", "").trim();
        try {
            // DateTimeParseException is a DateTimeException, so every parse failure becomes
            // IllegalArgumentException.
            return Date.from(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Not an RFC 822 date: " + value);
        }
    }
}
