/*
 * Builds a small logistic regression model over seven features and one category, then checks it
 * three ways. The first test compares `computeGradient` with a central-difference estimate of
 * `computeObjective`. The second drives `riso.LBFGS` in its call-and-return loop and checks the
 * fitted classifications. The third checks that `initialize` drops a zero-count feature.
 * `objective` always calls `classifyAllExamples` before `computeObjective`, and the gradient is
 * only taken after `objective` has run at the same weights. `cleanUp` deletes
 * `approved_feature_ids.txt` only if that file did not exist before the test.
 */
package edu.cmu.ml.rtw.logisticregression;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

import riso.LBFGS;

/** The model LogisticRegressionModelTrainer fits with L-BFGS: its objective, gradient and fit. */
public class LogisticRegressionTest
{
    /**
     * JUnit builds a new instance for each test, so this records whether the file existed before
     * that test ran.
     */
    boolean hadIds = new File("approved_feature_ids.txt").exists();

    @After
    public void cleanUp()
    {
        if (!hadIds)
            new File("approved_feature_ids.txt").delete();
    }

    /** Examples 0-3 of category 0 (features 0-4 plus 5 or 6), label 1 iff feature 5 is there; example 4 unlabeled. */
    static LogisticRegression model()
    {
        LogisticRegression m = new LogisticRegression(1, 7, 0.1);
        for (int e = 0; e < 5; e++) {
            m.initializeExampleFeatureList(e, 6);
            for (int f = 0; f < 5; f++)
                m.addExampleFeaturePair(e, f, 1 + (e + f) % 3);
            // Even examples get feature 5 and label 1, odd ones get feature 6 and label 0, so
            // feature 5 alone separates the labels. Example 4 is even but unlabeled, and the fit
            // test expects it above 0.5 too.
            m.addExampleFeaturePair(e, e % 2 == 0 ? 5 : 6, 2);
            if (e < 4)
                m.addLabel(0, e, e % 2 == 0 ? 1 : 0);
        }
        m.initialize(new HashSet<Integer>(), null);
        return m;
    }

    static double objective(LogisticRegression m, double[] w)
    {
        m.classifyAllExamples(false, w);
        return m.computeObjective(w);
    }

    @Test
    public void gradientIsThatOfTheObjective()
    {
        LogisticRegression m = model();
        double[] w = { 0.3, -0.2, 0.1, 0.5, -0.4, 0.7, -0.6 };
        double[] g = new double[w.length];
        objective(m, w);
        m.computeGradient(g, w);
        for (int i = 0; i < w.length; i++) {
            double[] up = w.clone(), down = w.clone();
            up[i] += 1e-5;
            down[i] -= 1e-5;
            // The central difference (f(w+h) − f(w−h)) / 2h uses h = 1e-5; it must agree with the
            // analytic gradient within 1e-4.
            assertEquals(g[i], (objective(m, up) - objective(m, down)) / 2e-5, 1e-4);
        }
    }

    @Test
    public void lbfgsFitSeparatesTheLabels() throws Exception
    {
        LogisticRegression m = model();
        double[] w = new double[7], diag = new double[7];
        int[] iflag = { 0 };
        // The first pass always runs. After that, the loop continues while lbfgs leaves `iflag[0]`
        // nonzero, which asks for the objective and gradient at the updated `w`, and it stops
        // after at most 100 passes.
        for (int iter = 0; iter < 100 && (iter == 0 || iflag[0] != 0); iter++) {
            double f = objective(m, w);
            double[] g = new double[7];
            m.computeGradient(g, w);
            // The arguments are: 7 variables, 5 stored corrections, no caller-supplied diagonal,
            // and print flags {-1, 0} for no progress output. Then come a gradient tolerance of
            // 1e-5 and a machine tolerance of 1e-16.
            LBFGS.lbfgs(7, 5, w, f, g, false, diag, new int[]{ -1, 0 }, 1e-5, 1e-16, iflag);
        }
        m.classifyAllExamples(true, w);
        double[][] p = m.getClassifications();
        assertTrue(p[0][0] > 0.5 && p[2][0] > 0.5 && p[4][0] > 0.5);
        assertTrue(p[1][0] < 0.5 && p[3][0] < 0.5);
    }

    /** A feature added with a count of zero is dropped by initialize. */
    @Test(timeout = 10000)
    public void zeroCountFeatureIsDropped()
    {
        LogisticRegression m = new LogisticRegression(1, 7, 0.1);
        m.initializeExampleFeatureList(0, 2);
        m.addExampleFeaturePair(0, 0, 2);
        m.addExampleFeaturePair(0, 1, 0);
        m.addLabel(0, 0, 1);
        m.initialize(new HashSet<Integer>(), null);
        // Of example 0's two features, only feature 0 has a nonzero count, so one entry is
        // expected to remain.
        assertEquals(1, m.getExampleFeatures().get(0).size());
    }
}
