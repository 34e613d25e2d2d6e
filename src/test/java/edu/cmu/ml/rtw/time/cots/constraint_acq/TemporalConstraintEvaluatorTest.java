package edu.cmu.ml.rtw.time.cots.constraint_acq;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TemporalConstraintEvaluatorTest {

    @Test
    public void scoresEdgesAgainstRuleGraphs() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            TemporalConstraintEvaluator.main(new String[] {
                    getClass().getResource("rules.txt").getPath(), getClass().getResource("eval.txt").getPath() });
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out, out.contains("1\tDAG_EDGE\tsenatorof\tBEFORE\tpresidentof"));
        // the reverse order contradicts "senatorof > presidentof"
        assertTrue(out, out.contains("-1\tDAG_EDGE\tpresidentof\tBEFORE\tsenatorof"));
        // "=" puts edges both ways, so during holds
        assertTrue(out, out.contains("1\tDAG_EDGE\tsenatorof\tDURING\tlegislatorof"));
        // a path only one way is not during
        assertTrue(out, out.contains("-1\tDAG_EDGE\tsenatorof\tDURING\tpresidentof"));
        // no rule knows ceoof; dummy edges are not counted
        assertTrue(out, out.contains("0\tDAG_EDGE\tceoof"));
        assertFalse(out, out.contains("__DUMMY__"));
        assertTrue(out, out.contains("CORRECT: 2 INCORRECT: 2 UNK: 1 PRECISION: 0.5"));
    }
}
