/*
 * Multinomial that keeps log probabilities in its values array, converting in place after the
 * superclass constructor unless the input is already logged, and answers probability() by
 * exponentiating. A probability of 0.5 is stored as about -0.693 and comes back as 0.5, while a
 * zero becomes negative infinity.
 */
package edu.cmu.ml.rtw.util;

import cc.mallet.types.Alphabet;
import cc.mallet.types.Multinomial;

/**
 * A Multinomial probability distribution stored in log space.
 */
public class LoggedMultinomial extends Multinomial {
    public LoggedMultinomial(double[] probabilities, Alphabet dictionary, int size, boolean areLoggedAlready) {
        super(probabilities, dictionary, size, true, false);
        assert dictionary == null || dictionary.size() == size;
        if (!areLoggedAlready) {
            for (int i = 0; i < size; i++) {
                values[i] = Math.log(values[i]);
            }
        }
    }

    public LoggedMultinomial(double[] probabilities, Alphabet dictionary, boolean areLoggedAlready) {
        // A null dictionary takes the size from the array length; the two-argument constructor
        // below instead needs a non-null dictionary.
        this(probabilities, dictionary, dictionary == null ? probabilities.length : dictionary.size(), areLoggedAlready);
    }

    public LoggedMultinomial(double[] probabilities, Alphabet dictionary, int size) {
        this(probabilities, dictionary, size, false);
    }

    public LoggedMultinomial(double[] probabilities, Alphabet dictionary) {
        this(probabilities, dictionary, dictionary.size(), false);
    }

    public LoggedMultinomial(Multinomial m) {
        this(m.getValues(), m.getAlphabet(), false);
    }

    public LoggedMultinomial(Multinomial m, boolean areLoggedAlready) {
        this(m.getValues(), m.getAlphabet(), areLoggedAlready);
    }

    public LoggedMultinomial(double[] probabilities) {
        this(probabilities, null, false);
    }

    @Override
    public double probability(int featureIndex) {
        return Math.exp(values[featureIndex]);
    }

    public double logProbability(int featureIndex) {
        return values[featureIndex];
    }

    /**
     * The lengths must match, but this is checked only when assertions are enabled.
     */
    public void addProbabilities(double[] vector) {
        assert vector.length == values.length;
        for (int fi = 0; fi < vector.length; fi++) {
            vector[fi] += Math.exp(values[fi]);
        }
    }

    public void addLogProbabilities(double[] vector) {
        for (int i = 0; i < values.length; i++)
            vector[i] += values[i];
        // Slots past this distribution's size are set to negative infinity, not summed: with 3
        // values and a vector of length 5, slots 3 and 4 become -Infinity.
        for (int i = values.length; i < vector.length; i++)
            vector[i] = Double.NEGATIVE_INFINITY;
    }
}
