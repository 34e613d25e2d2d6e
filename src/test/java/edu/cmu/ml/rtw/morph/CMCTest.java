package edu.cmu.ml.rtw.morph;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CMC learns city and person names from their spelling on a small KB and proposes candidates. */
public class CMCTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The run folder's data/nlp/opennlp.models links to the models the build serves, as README says. */
    static final Path models = Paths.get("data/nlp/opennlp.models");
    boolean madeNlp;

    static void put(String entity, String slot, String value) {
        KbManipulation.addValue(KbManipulation.getLoc(entity, slot), new RTWStringValue(value), true, true);
    }

    /** A token of the category with its literal string, referring to a concept of the concept category. */
    static void instance(String token, String category, String literal) {
        String concept = "concept:" + category + ":" + token;
        put(concept, "generalizations", "concept:" + category);
        put(concept, "referredtobytoken", token);
        put(token, "referstoconcept", concept);
        put(token, "generalizations", category);
        put(token, "literalstring", literal);
    }

    @Before
    public void setUp() throws Exception {
        madeNlp = !Files.exists(models.getParent());
        Files.createDirectories(models.getParent());
        Files.deleteIfExists(models);
        Files.createSymbolicLink(models, Paths.get(getClass().getResource("/data/nlp/opennlp.models").toURI()));
    }

    @After
    public void tearDown() throws Exception {
        KbManipulation.closeDBs();
        Files.delete(models);
        if (madeNlp) FileUtility.deleteDirectory(models.getParent().toFile());
        FileUtility.deleteDirectory(new File(CMC.workingDir));
    }

    static final String[] cities = {"Greenville", "Brownsville", "Springfield", "Smithville", "Centerville", "Danville",
        "Riverton", "Youngstown", "Georgetown"};

    /** Writes a KB of cities and people (mutually exclusive), each with its name, at kb. */
    public static String smallKb(String kb) {
        KbManipulation.setDbFilePath(kb, false);
        for (String prefix : new String[] {"", "concept:"}) {
            put(prefix + "everycandidatething", "generalizations", "everything");
            put(prefix + "everypromotedthing", "generalizations", prefix + "everycandidatething");
            for (String c : new String[] {"city", "person"}) {
                put(prefix + c, "generalizations", prefix + "everypromotedthing");
                put(prefix + c, "populate", "true");
            }
            put(prefix + "city", "mutexpredicates", prefix + "person");
            put(prefix + "person", "mutexpredicates", prefix + "city");
        }
        for (String c : new String[] {"city", "person"}) {
            put(c, "conceptcategory", "concept:" + c);
            put("concept:" + c, "tokencategory", c);
        }
        String[] people = {"John Smith", "Mary Jones", "Bob Brown", "Ann Lee", "Tom Hanks", "Sue Park",
            "Peter Miller", "Linda Carter", "Mike Davis"};
        for (String c : cities) instance(c.toLowerCase(), "city", c);
        for (String p : people) instance(p.toLowerCase().replace(' ', '_'), "person", p);
        KbManipulation.closeDBs();
        return kb;
    }

    String run(edu.cmu.ml.rtw.tinkertoy.TinkerToy tt, String... minPositives) throws Exception {
        String tcf = new File(tmp.getRoot(), "cmc.tcf").getPath();
        TinkerToyServices.runTinkerToy(tt, new String[] {"-DminPositives=" + (minPositives.length > 0 ? minPositives[0] : "1"), "-DsupervisedPasses=2", "1", smallKb(new File(tmp.getRoot(), "kb.tch").getPath()), "CMC", "t1", tcf});
        return FileUtility.readFileIntoString(tcf);
    }

    @Test
    public void learnsCitiesFromTheirSpelling() throws Exception {
        // every city is proposed from the spelling it shares with the others, with the features the model found
        String out = run(new CMC());
        for (String c : cities)
            assertTrue(c, out.contains("<entity>" + c.toLowerCase() + " generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
        assertTrue(out.contains("<entity>city</entity><slot>cmcFeatures</slot><value>\"FULL_WORDSHAPE=Aa"));
        // a token is scored by its literal string, as the model was trained: "John Smith", not john_smith
        assertTrue(out, out.contains("<entity>john_smith generalizations</entity><slot>candidateValues</slot><value>\"person\"</value>"));
        assertFalse(out.contains("smith generalizations</entity><slot>candidateValues</slot><value>\"city\""));
    }

    @Test
    public void proposesATokenThatIsACandidateOnly() throws Exception {
        // as on a run's KB, where learners leave tokens as candidates of a category
        String kb = smallKb(new File(tmp.getRoot(), "kb.tch").getPath()), tcf = new File(tmp.getRoot(), "cmc.tcf").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KbManipulation.addValue(KbManipulation.getCandidateValues("pikeville", "generalizations"), new RTWStringValue("city"), false, true);
        put("pikeville", "literalstring", "Pikeville");
        KbManipulation.closeDBs();
        TinkerToyServices.runTinkerToy(new CMC(), new String[] {"-DminPositives=1", "1", kb, "CMC", "t1", tcf});
        assertTrue(FileUtility.readFileIntoString(tcf).contains("<entity>pikeville generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
    }

    @Test
    public void onlineTrainedVariantAgrees() throws Exception {
        // trained by stochastic gradient in random order: nearly every city
        String out = run(new CMC2());
        int proposed = 0;
        for (String c : cities)
            if (out.contains("<entity>" + c.toLowerCase() + " generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"))
                proposed++;
        assertTrue(out, proposed >= cities.length - 2);
        assertTrue(out, out.contains("<entity>john_smith generalizations</entity><slot>candidateValues</slot><value>\"person\"</value>"));
        assertFalse(out.contains("smith generalizations</entity><slot>candidateValues</slot><value>\"city\""));
    }

    @Test
    public void logisticRegressionFindsTheShapes() throws Exception {
        // LogRegCMC reads the tagger from its fixed place under the working directory
        String out = run(new LogRegCMC());
        assertTrue(out, out.contains("<entity>city</entity><slot>cmcFeatures</slot><value>\"FULL_WORDSHAPE=Aa"));
        assertTrue(out, out.matches("(?s).*<entity>person</entity><slot>cmcFeatures</slot><value>\"[^\"]*FULL_WORDSHAPE=Aa_Aa.*"));
        // all instances are promoted already, so there is nothing to propose
        assertFalse(out.contains("candidateValues"));
    }

    @Test
    public void featureVectorVariantTagsAndProposes() throws Exception {
        // CMC3 weighs the tags of the served POS model among its features
        String out = run(new CMC3());
        for (String c : cities)
            assertTrue(c, out.contains("<entity>" + c.toLowerCase() + " generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
        assertTrue(out, out.matches("(?s).*<entity>city</entity><slot>cmcFeatures</slot><value>\"[^\"]*FULL_POS=NN_NN.*"));
        assertFalse(out.contains("smith generalizations</entity><slot>candidateValues</slot><value>\"city\""));
    }

    @Test
    public void featureVectorVariantKeepsUntrainedModels() throws Exception {
        // with fewer positives than minPositives CMC3 keeps an untrained model, summarized as no features
        String out = run(new CMC3(), "100");
        assertTrue(out, out.contains("<entity>city</entity><slot>cmcFeatures</slot><value>\"\"</value>"));
    }

    @Test
    public void predictionOnlyRunWithoutSavedModelsFailsWithItsCause() throws Exception {
        // skipTrain in a working directory that holds no saved alphabet: there is nothing to predict with
        String kb = smallKb(new File(tmp.getRoot(), "kb.tch").getPath()), tcf = new File(tmp.getRoot(), "cmc.tcf").getPath();
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> TinkerToyServices.runTinkerToy(new CMC3(), new String[] {"-DskipTrain=true", "1", kb, "CMC", "t1", tcf}));
        assertTrue(String.valueOf(e.getCause()), e.getCause() != null && e.getCause().getMessage().startsWith("No saved model alphabet"));
    }
}
