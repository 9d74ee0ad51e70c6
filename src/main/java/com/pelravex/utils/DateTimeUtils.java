package com.pelravex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateTimeUtils {

    /**
     * Parses text with the given SimpleDateFormat pattern.
     */
    public static Date getDate(String pattern, String text) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
