/*
 * Runs the multi-word-unit extractor with a verb-form file and a unit list, and checks the edges
 * whose ends are whole units.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiWordUnitDependencyExtractorMRTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Edges leaving a listed unit ("ice cream", also at the end of a sentence) and an adjective-noun run ("cold drink"). */
    @Test
    public void extractsEdgesCrossingMultiWordUnits() throws Exception {
        File dir = tmp.getRoot();
        File mwus = BrainJob.write(dir, "mwu.txt", "ice cream\n");
        // Each line holds the forms of one verb, separated by spaces.
        File verbs = BrainJob.write(dir, "verbs.txt", "eat ate eats\n");
        File in = BrainJob.write(dir, "in/s.txt",
                "kids/NNS/2/nsubj ate/VBD/0/root ice/NN/4/nn cream/NN/2/dobj and/CC/4/cc cold/JJ/7/amod drink/NN/4/conj ././2/punct\t2\n"
                + "I/PRP/2/nsubj love/VBP/0/root ice/NN/4/nn cream/NN/2/dobj\t1\n");
        File out = new File(dir, "out");
        String result = BrainJob.run(new MultiWordUnitDependencyExtractorMR(), out, verbs.getPath(), mwus.getPath(),
                in.getParent(), out.getPath());
        // Units are written as their word/tag tokens joined by a space, and the sentence count 2
        // is carried over.
        assertTrue(result, result.contains("4\t2\tate/VBD\tice/NN cream/NN\tdobj\t2\n"));
        // a unit that ends its sentence
        assertTrue(result, result.contains("4\t2\tlove/VBP\tice/NN cream/NN\tdobj\t1\n"));
        assertTrue(result, result.contains("3\t2\tice/NN cream/NN\tand/CC\tcc\t2\n"));
        // "cold drink" is not in the unit list. It is still written as one unit, formed from the
        // adjective-noun run.
        assertTrue(result, result.contains("4\t2\tcream/NN\tcold/JJ drink/NN\tconj\t2\n"));
    }
}
