/*
 * Checks two naive Bayes classifiers on a small two-class set built by data(). Each must score the
 * right class higher for a point inside each cloud. The Gaussian one must also return a boolean
 * label, and the discretized one's main must print fifteen lines. Both must reject examples they
 * cannot score. Scores from classifyExample are read by class key: index 0 is the negative class
 * and 1 the positive.
 */
package edu.cmu.ml.rtw.classify;

import static org.junit.Assert.*;

import gnu.trove.TDoubleArrayList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class NaiveBayesClassifierTest
{
    /**
     * Wraps the values, in order, as the feature list of one Example.
     */
    static Example ex(double... values)
    {
        TDoubleArrayList x = new TDoubleArrayList();
        x.add(values);
        return new Example(x);
    }

    /** Negatives near (0, 5), positives near (10, 5): only the first feature tells them apart. */
    static Map<Integer, Vector<Example>> data()
    {
        Map<Integer, Vector<Example>> m = new HashMap<Integer, Vector<Example>>();
        m.put(0, new Vector<Example>());
        m.put(1, new Vector<Example>());
        // Six examples per class. Negatives have a first feature of 0, 0.2, ..., 1.0 and a second
        // that alternates 5, 6. Positives have a first feature from 10 to 11 and a second that
        // cycles 5, 6, 7.
        for (int i = 0; i < 6; i++) {
            m.get(0).add(ex(i * 0.2, 5 + (i % 2)));
            m.get(1).add(ex(10 + i * 0.2, 5 + (i % 3)));
        }
        return m;
    }

    static void separates(Classifier c)
    {
        c.train(data());
        // 10.5 falls inside the positives' 10 to 11 range and 0.3 inside the negatives' 0 to 1.
        // Both second features lie within the shared 5 to 7 span.
        List<Double> pos = c.classifyExample(ex(10.5, 5)), neg = c.classifyExample(ex(0.3, 5.5));
        assertTrue(pos.get(1) > pos.get(0));
        assertTrue(neg.get(0) > neg.get(1));
    }

    @Test
    public void discretizedSelfTestsRun()
    {
        // Swaps System.out so that main's printing lands in buf, and restores it in finally even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DiscretizedNaiveBayesClassifier.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Counts the printed lines after trimming the whole output, so lines[6] is the seventh
        // line main printed.
        String[] lines = buf.toString().trim().split("\n");
        assertEquals(15, lines.length);
        // All training values equal: one bin, so both classes score log(3/3)
        assertEquals("[0.0, 0.0]", lines[6].trim());
    }

    @Test
    public void bothClassifiersSeparateTwoClasses()
    {
        separates(new DiscretizedNaiveBayesClassifier());
        separates(new GaussianNaiveBayesClassifier());
    }

    /** The label is the class with the higher log probability. */
    @Test
    public void gaussianPredictsTheMoreLikelyLabel()
    {
        GaussianNaiveBayesClassifier g = new GaussianNaiveBayesClassifier();
        g.train(data());
        assertTrue(g.predictLabel(ex(10.5, 5)));
        assertFalse(g.predictLabel(ex(0.3, 5.5)));
    }

    @Test
    public void examplesMustMatchTheTraining()
    {
        try {
            // An untrained discretized classifier throws IllegalStateException. fail() is reached
            // only if no exception comes, and its AssertionError is not caught here.
            new DiscretizedNaiveBayesClassifier().classifyExample(ex(1, 2));
            fail();
        } catch (IllegalStateException e) {
        }
        Classifier g = new GaussianNaiveBayesClassifier();
        g.train(data());
        try {
            // The classifier was trained on two features, so a one-feature example must raise
            // IllegalArgumentException.
            g.classifyExample(ex(1));
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
