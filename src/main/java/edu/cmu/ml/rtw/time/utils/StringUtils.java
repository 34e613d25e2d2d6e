/*
 * Joins token lists into space-separated strings and splits strings back on runs of whitespace.
 */
package edu.cmu.ml.rtw.time.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Converts between token lists and space-joined strings.
 */
public class StringUtils {

    public static String List2String(ArrayList<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            // The separator test looks at the builder's length, so leading empty tokens add no
            // space: ["", "a"] gives "a".
            if (sb.length() > 0) sb.append(' ');
            sb.append(s);
        }
        return sb.toString();
    }

    public static ArrayList<String> String2List(String str) {
        ArrayList<String> list = new ArrayList<String>();
        String trimmed = str.trim();
        // Trimming first stops split from producing a leading empty token, and a blank string
        // gives an empty list rather than [""].
        if (trimmed.length() > 0) list.addAll(Arrays.asList(trimmed.split("\\s+")));
        return list;
    }
}
