/*
 * Exercises one shared NounAttributeModel: attribute extraction from text, cosine ranking of
 * vectors, summing training counts stored in MongoDB, and the shallow head-word rule.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import edu.cmu.ml.rtw.users.nak.NakJobs;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;

public class NounAttributeModelTest {

    /**
     * Built once for the whole class, so any test that changes its state, such as mapPCArrays,
     * affects later tests.
     */
    static NounAttributeModel model;

    @BeforeClass
    public static void load() throws Exception {
        model = new NounAttributeModel();
    }

    /** Noun phrases become single tokens; possessors, adjectives and subjects of verbs are their attributes. */
    @Test
    public void attributesOfNounPhrases() {
        // Two sentences, each expected to add its own dependency-style lines of noun, attribute
        // and relation.
        List<String> found = model.findNounAttributes("Obama 's wife visited the school . The city has many bridges .");
        assertTrue(found.toString(), found.contains("Obama\twife\tposs"));
        assertTrue(found.toString(), found.contains("wife\tvisited\tnsubj"));
        assertTrue(found.toString(), found.contains("bridges\tmany\tamod"));
    }

    @Test
    public void adverbialModifiersOfNounPhrases() {
        List<String> found = model.findNounAttributes("Only the students passed .");
        assertTrue(found.toString(), found.contains("students\tOnly\tadvmod"));
    }

    /** The main's ranking: nouns by cosine similarity of their principal-component vectors, best first. */
    @Test
    public void similarNounsByCosineOfVectors() {
        // The map is shared with the loaded model, so it is emptied before the three test vectors
        // are put in.
        model.mapPCArrays.clear();
        model.mapPCArrays.put(1, new double[] { 1, 0 });
        model.mapPCArrays.put(2, new double[] { 0.9, 0.1 });
        model.mapPCArrays.put(3, new double[] { 0, 1 });
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        names.put(1, "dog");
        names.put(2, "cat");
        names.put(3, "physics");
        // The cosine of noun 1 with itself is 1. With cat it is 0.9/√0.82 ≈ 0.994, and with
        // physics it is 0, which gives the order dog, cat, physics. The query noun is ranked along
        // with the others.
        PriorityQueue<Hit> hits = model.getNounVectorSimilarity(1, names, new PriorityQueue<Hit>());
        assertEquals("dog", hits.remove().seedHit);
        assertEquals("cat", hits.remove().seedHit);
        assertEquals("physics", hits.remove().seedHit);
    }

    /** Training counts in MongoDB: the F fields of the instances that match every query term, added up. */
    @Test
    public void trainingFrequencySumsMatchingInstances() {
        // Must run before MongoDBAccess is created here.
        NakJobs.mongo();
        DBCollection coll = new MongoDBAccess().getDB().getCollection("ppa_training_data_wiki");
        // F is stored as a string but is added up as a number.
        coll.insert(new BasicDBObject("VN", "ate").append("P", "with").append("N2", "fork").append("F", "5"));
        coll.insert(new BasicDBObject("VN", "ate").append("P", "with").append("N2", "cheese").append("F", "2"));
        coll.insert(new BasicDBObject("VN", "pizza").append("P", "with").append("N2", "cheese").append("F", "40"));
        BasicDBObject query = new BasicDBObject("VN", "stale");
        // The instances with VN ate and P with have F values 5 and 2, giving 7. VN ate with N2
        // fork matches only 5. Nothing has VN pizza with N2 fork, so the sum is 0. The "stale"
        // entry in the passed query does not narrow these sums.
        assertEquals(7, model.retrieveTrainingFrequency(Arrays.asList("VN\tate", "P\twith"), coll, query));
        assertEquals(5, model.retrieveTrainingFrequency(Arrays.asList("VN\tate", "N2\tfork"), coll, query));
        assertEquals(0, model.retrieveTrainingFrequency(Arrays.asList("VN\tpizza", "N2\tfork"), coll, query));
    }

    @Test
    public void headWordIsTheLastWordUnlessANameOrALink() {
        // A plain phrase gives its last word. Surrounding spaces are trimmed, and a capitalised
        // run is kept whole. A phrase holding a URL gives null.
        assertEquals("car", NounAttributeModel.getHeadWordShallow("the red car"));
        assertEquals("New York", NounAttributeModel.getHeadWordShallow(" New York "));
        assertEquals(null, NounAttributeModel.getHeadWordShallow("see http://x.org"));
    }

    @Test
    public void headWordOfPercentJoinedPhrase() {
        // With percent signs as separators, the last piece is the head.
        assertEquals("apple", NounAttributeModel.getHeadWordShallow("%red%apple"));
    }
}
