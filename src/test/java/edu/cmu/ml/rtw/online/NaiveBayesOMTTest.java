/*
 * Checks that NaiveBayesOMT's bias counts each labeled update once, however many features the
 * instance has. Column 3 of the logistic row comes after the three feature columns, and it is the
 * column read as the bias.
 */
package edu.cmu.ml.rtw.online;

import static org.junit.Assert.*;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import org.junit.Test;

public class NaiveBayesOMTTest {

    @Test
    public void eachUpdatedInstanceCountsOnceInTheBias() throws Exception {
        Alphabet labels = new Alphabet(new Object[] {"city"});
        Alphabet features = new Alphabet(new Object[] {"mayor of _", "_ is a city", "streets of _"});
        NaiveBayesOMT nb = new NaiveBayesOMT(labels, features);
        // smoothing 1 on both sides; one positive instance with three features, one empty negative
        nb.labeledUpdate(new FeatureVector(features, new int[] {0, 1, 2}, new double[] {1, 1, 1}),
                         new int[] {0}, new int[0]);
        // An instance with no features, negative for label 0, adds to the negative count only
        // through the bias.
        nb.labeledUpdate(new FeatureVector(features, new int[0], new double[0]),
                         new int[0], new int[] {0});
        // positive 1 + 1, negative 1 + 0.5
        assertEquals(Math.log(2 / 1.5), nb.toLogistic()[0][3], 1e-9);
    }
}
