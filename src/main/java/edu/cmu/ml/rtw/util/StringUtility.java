package edu.cmu.ml.rtw.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static string helpers.
 */
public class StringUtility {
    /** Date forms parseDate accepts, tried in this order. */
    protected static final String[] DATE_FORMATS = {
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
        "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    /** Parses a date in one of DATE_FORMATS, all of the string; null if none fits. */
    public static Date parseDate(String s) {
        if (s == null) return null;
        s = s.trim();
        for (String f : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(f, java.util.Locale.US);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d;
        }
        return null;
    }

    /**
     * Parses the decimal integer (optionally negative) held as ASCII in buf[offset, offset+length).
     */
    public static int parseInt(byte[] buf, int offset, int length) {
        if (length <= 0) throw new NumberFormatException("Empty number");
        int i = offset, end = offset + length, value = 0;
        boolean negative = buf[i] == '-';
        if (negative) i++;
        if (i >= end) throw new NumberFormatException("No digits");
        for (; i < end; i++) {
            int d = buf[i] - '0';
            if (d < 0 || d > 9)
                throw new NumberFormatException("Bad digit '" + (char) buf[i] + "' in "
                        + new String(buf, offset, length));
            value = value * 10 + d;
        }
        return negative ? -value : value;
    }

    /**
     * s followed by tabs (8-column stops) to reach column width; at least one tab.
     */
    public static String padTabAlign(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        int col = s.length();
        do {
            sb.append('\t');
            col = (col / 8 + 1) * 8;
        } while (col < width);
        return sb.toString();
    }
}
