package edu.cmu.ml.rtw.micro.nps;

import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The NP finder on a sentence parsed with the Stanford labels the micro jobs read
 * (TreeBasedNpFinderTest in src/main/java needs data files that are not in the tree).
 */
public class TreeBasedNpFinderCoordinationTest {
    @Test
    public void aCoordinatedNpGivesItsBaseNpAndStaysWhole() {
        Sentence s = Sentence.fromString("Pittsburgh/NNP/5/nsubj and/CC/1/cc Boston/NNP/1/conj are/VBP/5/cop cities/NNS/0/root ././5/punct");
        List<String> nps = new ArrayList<String>();
        for (NounPhrase np : new TreeBasedNpFinder().findNps(s)) nps.add(np.toString());
        assertTrue(nps.toString(), nps.contains("NAME:Pittsburgh and Boston (base:Pittsburgh) + <0,2>"));
        assertTrue(nps.toString(), nps.contains("NAME:Pittsburgh (base:Pittsburgh) + <0,0>"));
    }
}
