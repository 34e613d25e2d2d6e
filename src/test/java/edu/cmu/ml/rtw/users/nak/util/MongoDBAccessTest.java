/*
 * Fills the yagoFacts collection with a name's meanings and their types. It then checks the types
 * returned, both directly and as printed by main.
 */
package edu.cmu.ml.rtw.users.nak.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import edu.cmu.ml.rtw.users.nak.NakJobs;

public class MongoDBAccessTest {

    /**
     * Builds a yago fact document with the three fields arg1, relation and arg2.
     */
    static BasicDBObject fact(String arg1, String relation, String arg2) {
        return new BasicDBObject("arg1", arg1).append("relation", relation).append("arg2", arg2);
    }

    /** A name's meanings, then each meaning's types, with generic ones (yago, whole, wikicategory) dropped; main prints them. */
    @Test
    public void typesComeFromMeaningsOfTheQuotedName() {
        NakJobs.mongo();
        MongoDBAccess db = new MongoDBAccess();
        DBCollection facts = db.getDB().getCollection("yagoFacts");
        facts.insert(fact("\"Pittsburgh\"", "means", "<Pittsburgh>"));
        // This meaning has no type facts, so it adds nothing to the result.
        facts.insert(fact("\"Pittsburgh\"", "means", "<yagoGeoEntity>"));
        facts.insert(fact("<Pittsburgh>", "type", "<wordnet_city_108524735>"));
        facts.insert(fact("<Pittsburgh>", "type", "<wordnet_whole_100003553>"));
        facts.insert(fact("<Pittsburgh>", "type", "<wikicategory_Cities_in_Pennsylvania>"));
        facts.insert(fact("<Pittsburgh>", "type", "<wordnet_county_seat_108547143>"));
        // The name is trimmed and quoted before lookup. Generic types are dropped, and the others
        // lose their wordnet_ prefix and trailing number. A name with no facts gives an empty set.
        assertEquals(new HashSet<String>(Arrays.asList("city", "county_seat")), db.getTypes(" Pittsburgh "));
        assertEquals(new HashSet<String>(), db.getTypes("Ulm"));
        // Closed before main runs.
        db.close();
        // main, as README runs it: a line per name
        java.io.PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Captures standard output; the finally block puts it back even if main throws.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            MongoDBAccess.main(new String[] { "Ulm", "Pittsburgh" });
        } finally {
            System.setOut(stdout);
        }
        // The set's print order is not fixed, so the pattern accepts both orders of the two types.
        assertEquals(true, out.toString().matches("Ulm\t\\[\\]\nPittsburgh\t\\[(city, county_seat|county_seat, city)\\]\n"));
    }
}
