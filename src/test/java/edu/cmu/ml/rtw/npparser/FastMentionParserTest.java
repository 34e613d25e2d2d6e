/*
 * Tests that mostLikelyNps keeps only the requested number of highest-weighted words for a
 * category. The anonymous CptParserWeights gives every category the same three-word map, so with a
 * limit of 2, "village" (0.5) is dropped.
 */
package edu.cmu.ml.rtw.npparser;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.junit.Test;

public class FastMentionParserTest
{
    @Test
    public void mostLikelyNpsTakesTheWordsOfGreatestWeight()
    {
        final Map<String, Double> weights = new HashMap<String, Double>();
        weights.put("city", 3.0);
        weights.put("town", 1.0);
        weights.put("village", 0.5);
        FastMentionParser parser = new FastMentionParser();
        parser.setFeatureWeights(new CptParserWeights(0.0)
        {
            @Override
            public Map<String, Double> wordWeights(LexicalCategory category)
            {
                return weights;
            }
        });
        LexicalCategory place = new LexicalCategory(null, "place");

        SortedMap<String, Double> nps = parser.mostLikelyNps(Arrays.asList(place), 2);

        assertEquals(2, nps.size());
        // Keys come back with a trailing space after the word, so the lookups must include it.
        assertEquals(3.0, nps.get("city "), 1e-9);
        assertEquals(1.0, nps.get("town "), 1e-9);
        // The map handed out by wordWeights must still hold all three entries, so mostLikelyNps
        // must not remove the words it leaves out.
        assertEquals(3, weights.size());
    }
}
