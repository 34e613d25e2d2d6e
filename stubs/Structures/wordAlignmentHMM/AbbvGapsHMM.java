// Stand-in for Structures.wordAlignmentHMM.AbbvGapsHMM (outside geocoding program no registry
// serves; its trained parameters are not available). Plain stand-in: aligns the query, as an
// abbreviation, to the name's characters in order; each name character is either matched by the
// next query character (probability MATCH) or skipped (1 - MATCH). No alignment: -Infinity.
package Structures.wordAlignmentHMM;

public class AbbvGapsHMM {
    private static final double MATCH = 0.9;

    public HmmAlignment viterbi(LocationPair pair) {
        String q = pair.getQuery().toLowerCase(), n = pair.getName().toLowerCase();
        double[] best = new double[q.length() + 1]; // best[j]: first j query chars aligned
        java.util.Arrays.fill(best, Double.NEGATIVE_INFINITY);
        best[0] = 0;
        for (int i = 0; i < n.length(); i++) {
            for (int j = q.length(); j >= 0; j--) {
                double skip = best[j] + Math.log(1 - MATCH);
                double match = j > 0 && q.charAt(j - 1) == n.charAt(i) ? best[j - 1] + Math.log(MATCH) : Double.NEGATIVE_INFINITY;
                best[j] = Math.max(skip, match);
            }
        }
        return new HmmAlignment(best[q.length()]);
    }
}
