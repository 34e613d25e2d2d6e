package edu.cmu.ml.rtw.clustering;

import com.google.common.base.Joiner;
import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.BasicStringWrapper;
import com.wcohen.ss.api.StringDistance;
import com.wcohen.ss.api.StringWrapper;

/** A simple per-word name matcher. Two names match (score 1) when one of them
 * can be formed from the other by keeping a prefix (possibly empty) of each of
 * its words, e.g. "j p losman" or "jpl" from "john peter losman". Spaces and
 * underscores are treated as word separators; otherwise the score is 0.
 */
public class NameEditDistance extends AbstractStringDistance implements StringDistance{


	private static final String SPACE_PATTERN = "[ _]+";

	
	@Override
	public double score(StringWrapper s, StringWrapper t) {
		// Runs of spaces or underscores collapse to one space, so "john_ peter" compares as "john
		// peter".
		StringWrapper preprocessedS = new BasicStringWrapper(
				Joiner.on(' ').join(s.unwrap().split(SPACE_PATTERN)));
		StringWrapper preprocessedT = new BasicStringWrapper(
				Joiner.on(' ').join(t.unwrap().split(SPACE_PATTERN)));

		// Match if either name is a shortening of the other.
		
		if (alignable(preprocessedS, preprocessedT) || alignable(preprocessedT, preprocessedS)) {
			// Scores are only 1 or 0, and the result is symmetric because both directions are
			// tried.
			return 1;
		}
		
		return 0;
	}

	/** Check if t is a shortening of s: every word of s is cut down to
	 * a prefix (possibly empty), and spaces of s may be dropped.
	 * 
	 * @param s the full string
	 * @param t the possibly shortened string
	 * @return whether t can be aligned to s
	 */
	private boolean alignable(StringWrapper s, StringWrapper t) {
		// alignable[i][j][0]: s[0..i) aligns with t[0..j), not inside a deleted word tail
		// alignable[i][j][1]: same, but currently deleting the rest of a word of s
		
		int sLength = s.length() + 1;
		int tLength = t.length() + 1;
		boolean[][][] alignable =
				new boolean[sLength][tLength][2];
		
		// The empty prefixes align. Cells the loop never sets keep Java's default of false.
		alignable[0][0][0] = true;
		alignable[0][0][1] = false;
		
		// Column j+1 = 0 stands for the empty prefix of t. For "jpl" against "john peter losman":
		// j matches, "ohn" is deleted in state 1, the space returns to state 0, p matches, and so
		// on.
		for (int i = 0; i < s.length(); i++) {
			// Note: could constrain these ranges more.
			for (int j = -1; j < Math.min(i + 1,  t.length()); j++) {
				alignable[i+1][j+1][0] = false;
				alignable[i+1][j+1][1] = false;
				
				/* Characters of s and t are equal, extend what we have so far. */
				if (j >= 0 && s.charAt(i) == t.charAt(j) && (alignable[i][j][0] || ((s.charAt(i) == ' ') && alignable[i][j][1]))) {
					// A non-space can match only from state 0, so a kept piece must start a word
					// and "ohn" fails. A space may end a deletion.
					alignable[i+1][j+1][0] = true;
				} else if (s.charAt(i) == ' '  && (alignable[i][j+1][0] || alignable[i][j+1][1])) {
					// Deletion of a space from s.
					alignable[i+1][j+1][0] = true;
				} 
				
				else if (alignable[i][j+1][0] || alignable[i][j+1][1]) {
					// Do a deletion of a non-space in s.
					alignable[i+1][j+1][1] = true;
				}
				
		
			}
		}
		
		// Both strings fully consumed in either state means they align.
		return (alignable[sLength -1][tLength - 1][0] || alignable[sLength - 1][tLength - 1][1]);
	}
	
	
	@Override
	public StringWrapper prepare(String s) {
		// Cleaning is done in score().
		return new BasicStringWrapper(s);
	}

	@Override
	public String explainScore(StringWrapper s, StringWrapper t) {
		// No explanation text is produced.
		return "";
	}

}
