/*
 * Turns the five XML special characters into their entities and back, leaving every other
 * character as it is.
 */
package edu.cmu.ml.rtw.util;

/**
 * Escaping of the five XML special characters.
 */
public class XmlUtility {
    public static String escapeXmlString(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Undoes escapeXmlString; other entities are left as they are. */
    public static String unescapeXmlString(String s) {
        // A string with no '&' holds no entity, so it is returned unchanged.
        if (s == null || s.indexOf('&') < 0) return s;
        // "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" and not "<". Replacing it
        // first would unescape the text twice.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
