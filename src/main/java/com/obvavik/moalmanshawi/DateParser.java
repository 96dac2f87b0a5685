package com.obvavik.moalmanshawi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the date strings of items and feeds. */
public class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", // RFC 822, as in RSS pubDate
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss",      // ISO 8601
            "yyyy-MM-dd",
            "yyyy",                       // a bare year
    };

    /** The date, or null when the text matches no known form. */
    public static Date parse(String text) {
        if (text == null) return null;
        text = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && (position.getIndex() == text.length() || pattern.contains("'T'"))) {
                return date;
            }
        }
        return null;
    }
}
