/*
 * Trains and runs the temporal and multi-label KBP CRF taggers as child JVMs working from
 * data/KBP, and checks that each tags a date. It also feeds one relation belief through
 * PRAFeaturePipe with PRA answers pre-written to a serialized cache map, then inspects the feature
 * names and values the pipe adds.
 */
package edu.cmu.ml.rtw.micro.nary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.nary.pipes.RelationInstanceRecognizerPipes;
import edu.cmu.ml.rtw.pra.on_demand.PRARMI;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Trains and tags from data/KBP, where the word lists the pipes read are found. */
public class NaryCRFTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The child reuses this JVM's java binary and classpath. stderr is merged into stdout so the
     * assertions see all output, and the exit code is never checked.
     */
    static String run(Class<?> c, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = c.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(new File("data/KBP")).redirectErrorStream(true).start();
        // The output is drained before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    @Test
    public void trainedCrfsTagADate() throws Exception {
        // Four sentences with BIO time tags, one tag per token.
        String[][] data = {
            { "She joined the company in 1988 .", "O O O O O B-Time O" },
            { "The mayor resigned in June 2001 .", "O O O O B-Time I-Time O" },
            { "He was elected in November 2008 .", "O O O O B-Time I-Time O" },
            { "The firm was founded in 1976 .", "O O O O O B-Time O" } };
        StringBuilder temporal = new StringBuilder(), multi = new StringBuilder();
        for (String[] d : data) {
            temporal.append(d[0] + "\n" + d[1] + "\n");
            // The multi format is the sentence, one x per token, and the tags prefixed with
            // employee__. For example, "O O O O O B-Time O" becomes "O O O O O employee__B-Time
            // O", where $1 keeps the B or I.
            multi.append(d[0] + "\t" + d[0].replaceAll("\\S+", "x") + "\t" + d[1].replaceAll("(\\S)-Time", "employee__$1-Time") + "\n");
        }
        String model = tmp.getRoot() + "/temporal.crf";
        run(KBPTemporalTaggerTrainer.class, file("temporal.txt", temporal.toString()), model);
        assertTrue(run(KBPTemporalTagger.class, model).contains("1988\tB-Time"));

        File models = tmp.newFolder("models");
        // models plus "/m" is passed as an output prefix inside the models folder, which the
        // tagger later receives as a directory.
        run(KBPMultiCRFTrainer.class, file("multi.txt", multi.toString()), models + "/m");
        // The nine x placeholders match the nine tokens of the sentence.
        String in = file("in.txt", "Cook became chief executive officer in May 2015 .\tx x x x x x x x x\n");
        assertTrue(run(KBPMultiCRFTagger.class, models.getPath(), in, "0").contains("May\t[employee__B-Time]"));
    }

    /** PRA (answered from a cache file) finds Pennsylvania for pittsburgh; the roles are arg1 and arg2. */
    AugmentableFeatureVector praFeatures(double score, String... settings) throws Exception {
        Map<String, Object> cache = new HashMap<String, Object>();
        Map<String, List<PRARMI.Result>> results = new HashMap<String, List<PRARMI.Result>>();
        results.put("concept:city:pittsburgh", Arrays.asList(new PRARMI.Result("concept:city:pittsburgh",
            "concept:citylocatedinstate", "concept:stateorprovince:pennsylvania", score)));
        // The key fields mirror the settings below: lowercased pittsburgh (ignoreCase=true), the
        // relation, maxResults 5, method +PRA and model set m.
        cache.put("predictArg2s\tpittsburgh\tconcept:citylocatedinstate\t5\t+PRA\tm", new HashMap<String, List<PRARMI.Result>>(results));
        cache.put("getLiteralStrings\tconcept:stateorprovince:pennsylvania\tconcept:citylocatedinstate", Arrays.asList("Pennsylvania"));
        // The file name pra.m pairs the PRACacheFile prefix with modelSet m.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp.getRoot() + "/pra.m"));
        out.writeObject(cache);
        out.close();
        Properties p = new Properties();
        String c = "PRAFeaturePipe.";
        for (String kv : new String[] { "method=+PRA", "maxResults=5", "ignoreCase=true", "usePathFeats=false", "useBooleanFeats=false",
                "useSameFeatureName=false", "useRolesInFeatures=false", "modelSet=m", "PRACacheFile=" + tmp.getRoot() + "/pra",
                "nellRelationFileName=" + file("rels.txt", "concept:citylocatedinstate\n") }) {
            // split("=", 2) keeps any "=" inside a value, such as a path.
            p.setProperty(c + kv.split("=")[0], kv.split("=", 2)[1]);
        }
        // Overrides are split on every "=", so an override value must not contain one.
        for (String kv : settings) p.setProperty(c + kv.split("=")[0], kv.split("=")[1]);
        // Pittsburgh is token 0 and Pennsylvania token 2, with roles arg1 and arg2.
        Belief b = new Belief("citylocatedinstate", Arrays.asList(new Span(0, 0, "Pittsburgh"), new Span(2, 2, "Pennsylvania")),
            Arrays.asList("arg1", "arg2"), 1.0, null, null);
        AugmentableFeatureVector afv = new AugmentableFeatureVector(new Alphabet());
        // The pipe adds its features into afv in place, which is why afv is returned rather than
        // the Instance.
        new RelationInstanceRecognizerPipes.PRAFeaturePipe(p).pipe(new Instance(afv, new LabelAlphabet().lookupLabel("citylocatedinstate"), b, null));
        return afv;
    }

    @Test
    public void praFeaturePipeAddsTheRoleFeatureOfAForwardMatch() throws Exception {
        AugmentableFeatureVector afv = praFeatures(0.5, "useRolesInFeatures=true");
        // The roles and the relation are joined by "-#-" after the INFER_ROLE1_ROLE2_REL_+PRA
        // prefix.
        assertTrue(afv.toString(), afv.contains("INFER_ROLE1_ROLE2_REL_+PRA=arg1-#-arg2-#-concept:citylocatedinstate"));
    }

    @Test
    public void praFeatureWeightIsTheBestScoreEvenWhenNegative() throws Exception {
        // The feature value equals the cached score, here -0.5, within 1e-9.
        assertEquals(-0.5, praFeatures(-0.5).value("INFER_REL_+PRA=concept:citylocatedinstate"), 1e-9);
    }
}
