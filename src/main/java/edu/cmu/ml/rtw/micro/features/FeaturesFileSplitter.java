package edu.cmu.ml.rtw.micro.features;

import java.util.Random;

/** Picks a random bin (train/dev/test, ...) with the probabilities given as "p0:p1:...". */
public class FeaturesFileSplitter {
    static double[] cumulative = { 1.0 };
    static Random rand = new Random();

    public static void init(String colonSeparatedProbs) {
        String[] parts = colonSeparatedProbs.split(":");
        cumulative = new double[parts.length];
        double sum = 0;
        for (int i = 0; i < parts.length; i++) {
            sum += Double.parseDouble(parts[i]);
            cumulative[i] = sum;
        }
    }

    /** A draw past the last bound (probabilities summing below 1) lands in the last bin. */
    public static int getBinInd() {
        double r = rand.nextDouble() * cumulative[cumulative.length - 1];
        for (int i = 0; i < cumulative.length; i++) {
            if (r < cumulative[i]) return i;
        }
        return cumulative.length - 1;
    }
}
