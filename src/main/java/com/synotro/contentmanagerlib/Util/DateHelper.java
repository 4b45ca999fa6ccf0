package com.synotro.contentmanagerlib.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns dates into strings and back, keeping milliseconds, for saved instance state.
 */
public class DateHelper {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static String dateToString(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    public static Date stringToDate(String date) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
