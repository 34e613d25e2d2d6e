package edu.cmu.ml.rtw.util;

import java.util.Collection;

/**
 * Static collection helpers.
 */
public class CollectionUtil {
    /** The elements' toString()s in iteration order, separated by sep. */
    public static String join(Collection<?> c, String sep) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : c) {
            if (!first) sb.append(sep);
            sb.append(o);
            first = false;
        }
        return sb.toString();
    }
}
