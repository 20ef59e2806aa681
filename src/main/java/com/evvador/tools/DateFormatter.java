package com.evvador.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads dates of the API.
 */
public final class DateFormatter {

    /** A date and an hour of the API joined with a space: "2024-03-05 12:30:00". */
    public static final String DATETIME = Tools.DEFAULT_DATE_PATTERN;

    private DateFormatter() {
    }

    public static Date parse(String pattern, String value) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.getDefault()).parse(value);
    }
}
