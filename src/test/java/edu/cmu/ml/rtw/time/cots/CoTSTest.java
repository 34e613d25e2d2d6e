package edu.cmu.ml.rtw.time.cots;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.time.cots.data.Fact;
import edu.cmu.ml.rtw.time.cots.data.FactGraph;
import edu.cmu.ml.rtw.time.cots.data.LoadTemporalGraph;
import edu.cmu.ml.rtw.time.cots.data.TemporalGraph;
import edu.cmu.ml.rtw.time.cots.query.LoadQueryOutput;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Three facts: obama was a senator, then president; bush's presidency 2001-2008 is known. The
 * temporal graph says senatorof comes before presidentof.
 */
public class CoTSTest {

    private static String res(String name) {
        return CoTSTest.class.getResource(name).getPath();
    }

    private static String[] args(String mode, boolean withScopedFacts) {
        ArrayList<String> a = new ArrayList<String>();
        String[] kv = { "run_id=test", "mode=" + mode, "count_source_type=GOOG_SCORES", "date_format=yyyy",
                "start_date=2000", "end_date=2010", "initial_score_file=" + res("scores.tsv"), "date_field_num=1",
                "score_field_num=2", "score_thresh=0", "temporal_order_file=" + res("order.tsv"),
                "anchor_entity_file=" + res("anchors.tsv"), "slack_term_lambda=1.0", "set_unit_stack_coeff=false",
                "eval_fact_file=" + res("eval.tsv") };
        for (String s : kv) a.add(s);
        if (withScopedFacts) a.add("fact_file=" + res("facts.tsv"));
        return a.toArray(new String[0]);
    }

    /** Years of the active x variables of one fact, as returned by the inference. */
    private static TreeSet<Integer> years(ArrayList<Pair<String, Date>> scoped, String fact) {
        TreeSet<Integer> ys = new TreeSet<Integer>();
        for (Pair<String, Date> p : scoped)
            if (p.getLeft().equals(fact)) ys.add(p.getRight().getYear() + 1900);
        return ys;
    }

    private static ArrayList<Pair<String, Date>> infer(String mode, boolean withScopedFacts) {
        Hashtable<String, String> config = ConfigReader.read_config(args(mode, withScopedFacts));
        FactGraph fg = LoadQueryOutput.LoadData(config);
        for (Fact f : fg.getEdges())
            f.properties.put("COMBO_SCORES", f.properties.get("GOOG_SCORES"));
        TemporalGraph tg = LoadTemporalGraph.Load(config);
        return CoTS.RunInference(config, "test", mode, fg, tg);
    }

    @Test
    public void mainScopesFactsAndEvaluatesThem() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            CoTS.main(args("SINGLE_SPAN,INTER_REL", true));
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        // bush's eval row has no end date ("null") and is left out
        // senator 2004-2009 (2005-2008 right), president 2006-2010 (2009-2010 right)
        assertTrue(out, out.contains("TOTAL_PREDICTED:\t11\tCORRECT:\t6\tPRECISION:\t0.5454545454545454\tRECALL:\t1.0"));
    }

    @Test
    public void singleSpanHoldsAndBeforeIsSoft() {
        ArrayList<Pair<String, Date>> scoped = infer("SINGLE_SPAN,INTER_REL", true);
        // Each fact is on for one contiguous span. Ending senatorof before presidentof starts
        // (2004-2008, 2008-2010) scores 35; overlapping them scores 39 less the BEFORE slack's
        // penalty 1.0, so the slack is paid.
        assertEquals("[2004, 2005, 2006, 2007, 2008, 2009]", years(scoped, "obama-##-senatorof-##-illinois").toString());
        assertEquals("[2006, 2007, 2008, 2009, 2010]", years(scoped, "obama-##-presidentof-##-usa").toString());
        // The already scoped fact is fixed, not predicted.
        assertTrue(years(scoped, "bush-##-presidentof-##-usa").isEmpty());
    }

    @Test
    public void pointConstraintKeepsOneYearPerFact() {
        ArrayList<Pair<String, Date>> scoped = infer("POINT", false);
        assertEquals("[2007]", years(scoped, "obama-##-senatorof-##-illinois").toString());
        assertEquals("[2010]", years(scoped, "obama-##-presidentof-##-usa").toString());
        assertEquals(1, years(scoped, "bush-##-presidentof-##-usa").size());
    }
}
