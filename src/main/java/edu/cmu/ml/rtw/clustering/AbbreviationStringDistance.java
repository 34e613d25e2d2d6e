package edu.cmu.ml.rtw.clustering;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.api.StringWrapper;

/**
 * Scores 1 when one string is the abbreviation of the other: its letters are the first letters of
 * the other's words (split at the delimiter), e.g. "ibm" and "international_business_machines";
 * otherwise 0.
 */
public class AbbreviationStringDistance extends AbstractStringDistance {
    private String delimiter;

    public AbbreviationStringDistance(String delimiter) {
        this.delimiter = delimiter;
    }

    public double score(StringWrapper s, StringWrapper t) {
        return isAbbreviation(s.unwrap(), t.unwrap()) || isAbbreviation(t.unwrap(), s.unwrap()) ? 1 : 0;
    }

    private boolean isAbbreviation(String abbreviation, String full) {
        String a = abbreviation.replace(delimiter, "").toLowerCase();
        String[] words = full.toLowerCase().split(java.util.regex.Pattern.quote(delimiter));
        if (words.length < 2 || a.length() != words.length) {
            return false;
        }
        for (int i = 0; i < words.length; i++) {
            if (words[i].isEmpty() || words[i].charAt(0) != a.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public String explainScore(StringWrapper s, StringWrapper t) {
        return "abbreviation(" + s.unwrap() + ", " + t.unwrap() + ") = " + score(s, t);
    }
}
