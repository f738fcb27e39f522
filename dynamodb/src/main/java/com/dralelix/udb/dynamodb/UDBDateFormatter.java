package com.dralelix.udb.dynamodb;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats and parses the dates stored in UDB tables: UTC, milliseconds included, so a parsed date
 * formats back to the same text. One instance may be shared by all threads.
 */
public class UDBDateFormatter {

    /**
     * The literal 'Z' is only text. The zone comes from setTimeZone, so without that call local
     * time would be written under a Z suffix.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * SimpleDateFormat isn't thread-safe, so every thread gets its own.
     */
    private final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat format = new SimpleDateFormat(DATE_PATTERN);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    /**
     * @return the date's stored text, or null for a null date
     */
    public String formatDate(Date date) {
        return date != null ? dateFormat.get().format(date) : null;
    }

    /**
     * Text that doesn't match DATE_PATTERN raises ParseException rather than returning null.
     */
    public Date parseDate(String text) throws ParseException {
        return dateFormat.get().parse(text);
    }
}
