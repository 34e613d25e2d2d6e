package edu.cmu.ml.rtw.micro.classify;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** An MBW model line as InstanceRecognizer loads it: feature indices first, then the weights. */
public class MBWClassifierTest {

    @Test
    public void loadsBothWeightBlocksOfAModelLine() {
        List<String> features = Arrays.asList("<default>", "a", "b");
        Map<String, Integer> indices = new HashMap<String, Integer>();
        for (int i = 0; i < features.size(); i++) indices.put(features.get(i), i);
        MBWClassifier c = new MBWClassifier();
        c.setFeatureIndices(indices, features);
        // positive weights 0.5 1 2, then negative weights 0.25 0.5 0.5
        c.loadFromString("city\t0.5 1 2 0.25 0.5 0.5");
        assertEquals(0.25f, c.getDefaultFeatureWeight(), 1e-6);
        double score = c.classify(c.createInstance(new String[] { "b" }, false)).getLabeling().value(1);
        assertEquals(1.75, score, 1e-6);
    }
}
