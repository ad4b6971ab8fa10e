package com.mivorio.dev245803.app338311;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format the feed screens store and compare times in, in UTC.
 */
public final class DateFormats {

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String now() {
        return format().format(new Date());
    }

    /** The date the text gives, or null when it is not in the format. */
    public static Date parse(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
