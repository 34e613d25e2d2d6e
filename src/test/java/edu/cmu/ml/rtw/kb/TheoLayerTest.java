/*
 * The first two tests run TheoTest's "gojira" scenario into a fresh n4j store folder and inspect
 * t.kb. The other two load one small HFT text through HFTParser, into an n4j folder and into a tch
 * file. The tch test then reopens that file through KbManipulation to read the beliefs. Every test
 * closes its KB in a finally block.
 */
package edu.cmu.ml.rtw.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TheoTest and HFTParser on a Neo4j Theo store and on the Tokyo Cabinet KB. */
public class TheoLayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void theoTestGojiraBuildsBeliefsAboutBeliefs() throws Exception {
        TheoTest t = new TheoTest();
        // The arguments are the store format, write mode, the store folder and the scenario to
        // build.
        t.run(new String[] {"--kbformat=n4j", "--write", tmp.newFolder().getPath(), "gojira"});
        try {
            Entity japan = t.kb.getPrimitiveEntity("japan");
            assertTrue(japan.getSlots().contains(t.kb.getSlot("attackedby")));
            Query q = japan.getQuery("onfire");
            // dump prints a query's values as a bracketed list.
            assertEquals("[true]", q.getQuery("easilysolved").dump());
            Belief gaj = t.kb.getPrimitiveEntity("gojira").getBelief("attacks", japan);
            // The belief that gojira attacks japan must list the onfire query among the questions
            // it raises.
            assertTrue(gaj.getQuery("raisesquestion").contains(q));
        } finally {
            t.kb.close();
        }
    }

    @Test public void deletingOneValueOfAQuerysSlotKeepsTheOthers() throws Exception {
        TheoTest t = new TheoTest();
        t.run(new String[] {"--kbformat=n4j", "--write", tmp.newFolder().getPath(), "gojira"});
        try {
            Query q = t.kb.getPrimitiveEntity("japan").getQuery("onfire");
            q.getQuery("easilysolved").addValueAndGetBelief(Boolean.valueOf(false));
            // Only the false just added is deleted; the original true remains, so deleteValue
            // removes one value, not the whole slot.
            q.getQuery("easilysolved").deleteValue(Boolean.valueOf(false));
            assertEquals("[true]", q.getQuery("easilysolved").dump());
        } finally {
            t.kb.close();
        }
    }

    @Test public void hftParserLoadsPrimitivesBeliefsAndLists() throws Exception {
        hftParserLoads("n4j", tmp.newFolder().getPath());
    }

    @Test public void hftParserLoadsIntoTheTchKB() throws Exception {
        // tch takes a file path inside the temp root, while n4j takes a folder.
        hftParserLoads("tch", tmp.getRoot() + "/kb.tch");
        // the beliefs stand in the project's KB, each side of an inverse slot
        KbManipulation.setDbFilePath(tmp.getRoot() + "/kb.tch", true);
        try {
            // The parenthesized HFT line wrote "reportedly" into the source subslot of the
            // pittsburgh element of bob's livesin.
            assertEquals("[reportedly]", KbManipulation.getValue(KbManipulation.getLoc("bob", "livesin")
                .element(new RTWStringValue("pittsburgh")).subslot("source")).toString());
            // The generalization line for pittsburgh also fills city's inverse specializations
            // slot.
            assertTrue(KbManipulation.getValue(KbManipulation.getLoc("city", "specializations")).contains(new RTWStringValue("pittsburgh")));
        } finally {
            KbManipulation.closeDBs();
        }
    }

    void hftParserLoads(String format, String kb) throws Exception {
        File hft = tmp.newFile("small.hft");
        // The first line is plain text without a pv command. The parenthesized triple addresses a
        // belief, and the last line adds one list value holding an integer and a string.
        Files.write(hft.toPath(), ("A comment line\n"
            + "pv city generalizations everything\n"
            + "pv livesin generalizations slot\n"
            + "pv source generalizations slot\n"
            + "pv pittsburgh generalizations city\n"
            + "pv bob generalizations everything\n"
            + "pv bob livesin pittsburgh\n"
            + "pv (bob livesin pittsburgh) source 'reportedly'\n"
            + "pv bob livesin [i:1, 'two']\n").getBytes());
        HFTParser p = new HFTParser();
        p.init(format, kb, true);
        try {
            p.parse(hft.getPath());
            Entity bob = p.kb.getPrimitiveEntity("bob");
            // Pittsburgh plus the list from the last line make 2; the list counts as one value,
            // not as its two elements.
            assertEquals(2, bob.getNumValues("livesin"));
            Belief b = bob.getBelief("livesin", p.kb.getPrimitiveEntity("pittsburgh"));
            assertEquals("[reportedly]", b.getQuery("source").dump());
            assertTrue(p.kb.getPrimitiveEntity("pittsburgh").getQuery("generalizations")
                       .contains(p.kb.getPrimitiveEntity("city")));
        } finally {
            p.kb.close();
        }
    }
}
