package edu.cmu.ml.rtw.time.cots.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns MediaWiki markup into plain text: templates, tables, references, comments, HTML tags and
 * file/category links are dropped; links keep their shown text; bold/italic quotes and heading
 * marks are removed.
 */
public class WikiToTextConverter {
    private static final Pattern kTemplate = Pattern.compile("\\{\\{[^{}]*\\}\\}");
    private static final Pattern kTable = Pattern.compile("\\{\\|[^{}]*?\\|\\}");
    private static final Pattern kFileLink =
            Pattern.compile("\\[\\[(?:File|Image|Category|[a-z]{2,3}):[^\\[\\]]*(?:\\[\\[[^\\[\\]]*\\]\\][^\\[\\]]*)*\\]\\]");
    private static final Pattern kLink = Pattern.compile("\\[\\[(?:[^\\[\\]|]*\\|)?([^\\[\\]|]*)\\]\\]");
    private static final Pattern kExtLink = Pattern.compile("\\[(?:https?|ftp)://[^\\s\\]]*\\s*([^\\]]*)\\]");

    public static String convert(String wikiMarkup) {
        String s = wikiMarkup.replaceAll("(?s)<!--.*?-->", " ");
        s = s.replaceAll("(?s)<ref[^>/]*/>", " ").replaceAll("(?s)<ref[^>]*>.*?</ref>", " ");
        s = removeAll(kTemplate, s);
        s = removeAll(kTable, s);
        s = removeAll(kFileLink, s);
        s = kLink.matcher(s).replaceAll("$1");
        s = kExtLink.matcher(s).replaceAll("$1");
        s = s.replaceAll("<[^>]+>", " ");
        s = s.replaceAll("'{2,}", "");
        s = s.replaceAll("={2,}\\s*([^=]+?)\\s*={2,}", " $1. ");
        s = s.replaceAll("(?m)^[*#:;]+", "");
        return s.replaceAll("\\s+", " ").trim();
    }

    /** Removes innermost matches until none is left, so nested constructs go as a whole. */
    private static String removeAll(Pattern p, String s) {
        Matcher m = p.matcher(s);
        while (m.find()) {
            s = m.replaceAll(" ");
            m = p.matcher(s);
        }
        return s;
    }
}
