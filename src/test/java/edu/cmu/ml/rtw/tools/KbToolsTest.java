/*
 * Exercises the KB and cabinet tools on small inputs. Tests that need a KB call kb(), which builds
 * SmallKb's KB inside that test's temporary folder. tearDown closes KbManipulation's databases
 * after every test, so the next test can build its own KB. The cabinet tests open TCHStoreMap
 * directly: they write after open(path, false) and only read after open(path, true).
 */
package edu.cmu.ml.rtw.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.SmallKb;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.kb.TheoCommandCollectionWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The KB tools run on the small KB of SmallKb. */
public class KbToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void tearDown() {
        KbManipulation.closeDBs();
    }

    /**
     * Builds a fresh KB at kb.tch and returns its path; tests that use KbManipulation alone ignore
     * the returned path.
     */
    protected String kb() throws Exception {
        String path = tmp.getRoot() + "/kb.tch";
        SmallKb.build(path);
        return path;
    }

    @Test public void dumpKBWritesPromotedOrCandidateValues() throws Exception {
        kb();
        DumpKB dkb = new DumpKB();
        dkb.recursiveDump = true;
        String esv = tmp.getRoot() + "/esv.csv", cesv = tmp.getRoot() + "/cesv.csv";
        // Both dumps start at concept:everycandidatething and recurse. The last argument chooses
        // candidate values instead of promoted ones. Bob's livesin is promoted (iteration 4,
        // probability 1.0), while mary's exists only as a candidate.
        dkb.DumpKBAsESVTSV(esv, KbManipulation.gpe("concept:everycandidatething"), null, null, null, false);
        dkb.DumpKBAsESVTSV(cesv, KbManipulation.gpe("concept:everycandidatething"), null, null, null, true);
        List<String> promoted = Files.readAllLines(new File(esv).toPath());
        List<String> candidates = Files.readAllLines(new File(cesv).toPath());
        assertTrue(promoted.stream().anyMatch(l -> l.startsWith("concept:athlete:bob\tconcept:livesin\tconcept:city:pittsburgh\t4\t1.0\t")));
        assertFalse(promoted.stream().anyMatch(l -> l.startsWith("concept:person:mary\tconcept:livesin\t")));
        assertTrue(candidates.stream().anyMatch(l -> l.startsWith("concept:person:mary\tconcept:livesin\tconcept:city:boston\t")));
        assertFalse(candidates.stream().anyMatch(l -> l.startsWith("concept:athlete:bob\tconcept:livesin\t")));
    }

    @Test public void doNFoldCVScoresALearnersOutputAgainstTheKB() throws Exception {
        String kb = kb();
        // The KB is closed here because DoNFoldCV takes the KB path as its first argument.
        KbManipulation.closeDBs();
        String dir = tmp.getRoot() + "/cv";
        new File(dir).mkdirs();
        // Each of the two fold files, Toy.0.tcf and Toy.1.tcf, proposes pittsburgh (0.9) and mary
        // (0.8) as candidate cities, with the entity and value both non-literal.
        for (int fold = 0; fold < 2; fold++) {
            edu.cmu.ml.rtw.kb.TheoCommandsFileWriter w = new edu.cmu.ml.rtw.kb.TheoCommandsFileWriter(dir + "/Toy." + fold + ".tcf");
            for (String[] p : new String[][] {{"concept:city:pittsburgh", "0.9"}, {"concept:person:mary", "0.8"}}) {
                RTWPutValueCommand c = new RTWPutValueCommand("candidateValues", KbManipulation.getLoc(p[0], "generalizations"),
                        new RTWStringValue("concept:city"), Double.parseDouble(p[1]), "Toy", SourceProb.AgentType.LEARNER, "d", 1, "");
                c.setEntityIsLiteral(false);
                c.setValueIsLiteral(false);
                w.write(c);
            }
            w.close();
        }
        // --reuseOutputs makes DoNFoldCV score the fold files already in --dir for learner "Toy"
        // over 2 folds, and the aggregate goes to Toy.agg.eval.csv.
        new DoNFoldCV().run(new String[] {kb, "Toy", "2", "--reuseOutputs", "--dir=" + dir});
        String agg = new String(Files.readAllBytes(new File(dir + "/Toy.agg.eval.csv").toPath()));
        assertTrue(agg, agg.matches("(?s).*concept:city\t1\t1\t0\t0\t.*"));
    }

    @Test public void featureSelectionKeepsTheMostFrequentFeatures() throws Exception {
        String oc = tmp.getRoot() + "/old.tch", nc = tmp.getRoot() + "/new.tch";
        TCHStoreMap cab = new TCHStoreMap();
        cab.open(oc, false);
        RTWArrayListValue alphabet = new RTWArrayListValue();
        for (String f : new String[] {"mayor of _", "city of _", "_ steelers", "_ red sox"}) alphabet.add(new RTWStringValue(f));
        cab.put("##ALPHABET##", alphabet);
        // Rows alternate feature index and count. Pittsburgh has 5 for feature 0, 3 for feature 1
        // and 2 for feature 2; boston has 4 for feature 0 and 1 for feature 3.
        cab.put("pittsburgh", ints(0, 5, 1, 3, 2, 2));
        cab.put("boston", ints(0, 4, 3, 1));
        cab.close();
        // The feature totals are 9, 3, 2 and 1, so keeping 2 features leaves mayor of _ and city
        // of _, and boston loses its feature-3 pair.
        FeatureSelectionByFrequency.main(new String[] {"-oc", oc, "-nc", nc, "-nf", "2", "-snpf", tmp.getRoot() + "/sparse.txt"});
        cab.open(nc, true);
        assertEquals("[mayor of _, city of _]", cab.get("##ALPHABET##").toString());
        assertEquals("[0, 4]", cab.get("boston").toString());
        cab.close();
    }

    static RTWArrayListValue ints(int... v) {
        RTWArrayListValue l = new RTWArrayListValue();
        for (int x : v) l.add(new RTWIntegerValue(x));
        return l;
    }

    @Test public void tableTriplesReadBackAsSimilarityMatrixFeatures() throws Exception {
        String table = tmp.getRoot() + "/table.txt", tch = tmp.getRoot() + "/table.tch", sm = tmp.getRoot() + "/sm.tch";
        // Each line is a noun phrase followed by tab-separated "id x count" entries.
        Files.write(new File(table).toPath(), ("pittsburgh\tcw-en0000-00-00001::t1:c1 x 3\tcw-en0000-00-00002::t1:c2 x 1\n"
                + "boston\tcw-en0000-00-00001::t1:c1 x 2\tcw-en0001-00-00002::t2:c1 x 5\n").getBytes());
        TableToTCHConverter.convert(table, tch);
        TableToSimilarityMatrix.main(new String[] {"-tch", tch, "-sm", sm});
        TCHStoreMap cab = new TCHStoreMap();
        cab.open(tch, true);
        assertEquals("[1,1,1:1:1, 2, 2,1,2:2:1, 5]", cab.get("boston").toString());
        cab.close();
        cab.open(sm, true);
        // Boston shares only cw-en0000-00-00001::t1:c1 with pittsburgh, out of three distinct ids
        // across both rows, which gives the 1/3 below.
        assertTrue(cab.get("boston").get(1).asDouble() > 0);
        // one triple shared out of three distinct ones
        assertEquals(1.0 / 3, cab.get("boston").get(1).asDouble(), 1e-9);
        cab.close();
    }

    @Test public void ontologyModifierRejectsEditsNamingUnknownPredicates() throws Exception {
        kb();
        OntologyModifier om = new OntologyModifier();
        // Loads the ontology from the small KB so that edits can be checked against it.
        om.initializeFromKB();
        TheoCommandCollectionWriter in = new TheoCommandCollectionWriter();
        in.write(put("concept:town", "generalizations", "concept:location"));
        in.write(put("concept:mayorof", "generalizations", "concept:relatedto"));
        in.write(put("concept:mayorof", "range", "concept:town"));
        // The three edits add concept:town under concept:location, plus a relation concept:mayorof
        // whose range is the new town, so commit emits exactly those three commands.
        om.process(in.getInputStream());
        TheoCommandCollectionWriter out = new TheoCommandCollectionWriter();
        om.commit(out);
        int n = 0;
        for (java.util.Iterator<?> it = out.getInputStream(); it.hasNext(); it.next()) n++;
        assertEquals(3, n);
        in = new TheoCommandCollectionWriter();
        // concept:politician is not a category in the loaded ontology, so process throws, and the
        // empty catch is the expected path.
        in.write(put("concept:mayorof", "domain", "concept:politician"));
        try {
            om.process(in.getInputStream());
            fail("accepted a domain that is no category");
        } catch (RuntimeException e) {
        }
    }

    static RTWPutValueCommand put(String entity, String slot, String value) {
        // getLoc(entity) names the entity alone, the slot goes to the command, and both the entity
        // and the value are marked non-literal.
        RTWPutValueCommand c = new RTWPutValueCommand(slot, KbManipulation.getLoc(entity), new RTWStringValue(value));
        c.setEntityIsLiteral(false);
        c.setValueIsLiteral(false);
        return c;
    }
}
