// Stand-in for edu.cmu.minorthird.text.RegexTokenizer (MinorThird; no registry serves it): each
// match of the pattern is one token, its first group being the token text.
package edu.cmu.minorthird.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexTokenizer {
    private final Pattern pattern;

    /** Words, numbers and single punctuation characters. */
    public RegexTokenizer() {
        this("\\s*([0-9]+|[a-zA-Z]+|\\S)\\s*");
    }

    public RegexTokenizer(String regex) {
        pattern = Pattern.compile(regex);
    }

    /** Start and end offsets of each token in text. */
    int[][] tokenOffsets(String text) {
        List<int[]> out = new ArrayList<int[]>();
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            if (m.end() == m.start()) continue;
            out.add(new int[] {m.start(1), m.end(1)});
        }
        return out.toArray(new int[0][]);
    }

    public String[] splitIntoTokens(String text) {
        int[][] offsets = tokenOffsets(text);
        String[] tokens = new String[offsets.length];
        for (int i = 0; i < offsets.length; i++) tokens[i] = text.substring(offsets[i][0], offsets[i][1]);
        return tokens;
    }
}
