package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A change to the KB, as written one per line in a Theo commands file:
 * {@code <command><name>NAME</name><field>text</field>...</command>}.  Field text is XML-escaped,
 * so '<' only ever starts a tag; values are in their machine form (RTWValue.toMachineString) and
 * locations in their text form (RTWLocationBase).
 */
public abstract class TheoCommand {

    /** The command as one line of a Theo commands file (no line break). */
    public abstract String toXML();

    @Override public String toString() {
        return toXML();
    }

    // Writing -----------------------------------------------------------------------------------

    protected static StringBuilder start(String name) {
        return new StringBuilder("<command><name>").append(name).append("</name>");
    }

    protected static void field(StringBuilder sb, String tag, Object text) {
        if (text == null) return;
        sb.append('<').append(tag).append('>').append(escape(text.toString())).append("</").append(tag).append('>');
    }

    protected static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '\n': sb.append("&#10;"); break;
            case '\r': sb.append("&#13;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected static String unescape(String s) {
        if (s.indexOf('&') < 0) return s;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&#10;", "\n").replace("&#13;", "\r")
            .replace("&amp;", "&");
    }

    /** Path of a location as the names and elements (as strings) it is made of. */
    protected static List<String> pathOf(RTWLocation loc) {
        List<String> l = new ArrayList<String>();
        for (Object o : ((RTWLocationBase) loc).list)
            l.add(o instanceof RTWValue ? ((RTWValue) o).asString() : (String) o);
        return l;
    }

    /** Text form of a path of names. */
    protected static String pathText(List<String> path) {
        return new KbMLocation(path).toString();
    }

    /** A path from its text form. */
    protected static List<String> parsePath(String text) {
        List<String> l = new ArrayList<String>();
        for (Object o : RTWLocationBase.parseLocation(text))
            l.add(o instanceof RTWValue ? ((RTWValue) o).asString() : (String) o);
        return l;
    }

    // Reading -----------------------------------------------------------------------------------

    /**
     * The fields of a command line, in order, unescaped; "name" is the command name.  A field
     * holding nested commands (a batch) is returned as its raw inner text.
     */
    protected static Map<String, String> parseFields(String line) {
        String s = line.trim();
        if (!s.startsWith("<command>") || !s.endsWith("</command>"))
            throw new RuntimeException("Malformed Theo command (\"" + line + "\")");
        s = s.substring("<command>".length(), s.length() - "</command>".length());
        Map<String, String> fields = new LinkedHashMap<String, String>();
        int pos = 0;
        while (pos < s.length()) {
            if (s.charAt(pos) != '<') throw new RuntimeException("Malformed Theo command (\"" + line + "\")");
            int e = s.indexOf('>', pos);
            String tag = s.substring(pos + 1, e);
            String close = "</" + tag + ">";
            int end;
            if (tag.equals("batch")) {
                end = s.lastIndexOf(close);
                fields.put(tag, s.substring(e + 1, end));
            } else {
                end = s.indexOf(close, e + 1);
                if (end < 0) throw new RuntimeException("Unclosed <" + tag + "> in Theo command (\"" + line + "\")");
                fields.put(tag, unescape(s.substring(e + 1, end)));
            }
            pos = end + close.length();
        }
        return fields;
    }

    /** The command lines inside a batch field. */
    protected static List<String> splitBatch(String inner) {
        List<String> l = new ArrayList<String>();
        int depth = 0, start = 0, pos = 0;
        while (pos < inner.length()) {
            if (inner.startsWith("<command>", pos)) {
                if (depth++ == 0) start = pos;
                pos += "<command>".length();
            } else if (inner.startsWith("</command>", pos)) {
                pos += "</command>".length();
                if (--depth == 0) l.add(inner.substring(start, pos));
            } else pos++;
        }
        return l;
    }
}
