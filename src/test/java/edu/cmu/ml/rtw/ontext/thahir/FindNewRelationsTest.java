package edu.cmu.ml.rtw.ontext.thahir;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWStringValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import opennlp.maxent.GIS;
import opennlp.maxent.io.SuffixSensitiveGISModelWriter;
import opennlp.model.Event;
import opennlp.model.ListEventStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 36 athletes, each seen with one of 6 teams in the all-pairs data through the patterns "arg1
 * plays for arg2", "arg1 joined arg2", "arg1 signed with arg2" and "arg1 and arg2"; a tiny POS
 * tagger made here.
 */
public class FindNewRelationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    boolean hadRelations = new File("relations.txt").exists(), hadDet = new File("relationsDet.txt").exists();

    @After
    public void cleanUp() {
        // findNewRelations writes these two into the working directory
        if (!hadRelations) new File("relations.txt").delete();
        if (!hadDet) new File("relationsDet.txt").delete();
    }

    static void put(String entity, String slot, String value) {
        KbManipulation.addValue(KbManipulation.getLoc(entity, slot), new RTWStringValue(value), true, true);
    }

    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    Writer gz(String name) throws Exception {
        return new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(path(name))), "UTF-8");
    }

    /** Writes the tiny POS tagger: its model tag.bin.gz and its dictionary tagdict. */
    void tagger() throws Exception {
        List<Event> ev = new ArrayList<Event>();
        String[][] tagged = {{"plays", "VBZ"}, {"for", "IN"}, {"joined", "VBD"}, {"signed", "VBD"}, {"with", "IN"}, {"and", "CC"}, {"arg1", "NN"}, {"arg2", "NN"}};
        for (int r = 0; r < 5; r++)
            for (String[] t : tagged) ev.add(new Event(t[1], new String[] {"default", "w=" + t[0]}));
        new SuffixSensitiveGISModelWriter(GIS.trainModel(new ListEventStream(ev), 50, 0), new File(path("tag.bin.gz"))).persist();
        PrintWriter dict = new PrintWriter(path("tagdict"));
        for (String[] t : tagged) dict.println(t[0] + " " + t[1]);
        dict.close();
    }

    /** Runs FindNewRelations on the data above (with teamFirst, every other pair team first) and returns relations.txt. */
    String findNewRelations(boolean teamFirst) throws Exception {
        String kb = path("kb.tch");
        KbManipulation.setDbFilePath(kb, false);
        put("concept:everypromotedthing", "generalizations", "concept:everycandidatething");
        for (String c : new String[] {"athlete", "team"}) {
            put("concept:" + c, "generalizations", "concept:everypromotedthing");
            put("concept:" + c, "populate", "true");
        }
        for (int i = 1; i <= 36; i++) {
            put("concept:athlete:a" + i, "generalizations", "concept:athlete");
            put("concept:athlete:a" + i, "referredtobytoken", "a" + i);
        }
        for (int j = 1; j <= 6; j++) {
            put("concept:team:t" + j, "generalizations", "concept:team");
            put("concept:team:t" + j, "referredtobytoken", "t" + j);
        }
        KbManipulation.closeDBs();

        new File(path("allpairs")).mkdir();
        Writer nps = gz("allpairs/rel_nps.txt.gz"), pats = gz("allpairs/rel_pairs_np-idx.txt.gz"), cats = gz("allpairs/cat_pairs_np-idx.txt.gz");
        for (int i = 1; i <= 36; i++) {
            String a = "a" + i, t = "t" + (1 + i % 6);
            nps.write((teamFirst && i % 2 == 1 ? t + "|" + a : a + "|" + t) + "\t3\n");
            pats.write(a + " || " + t + "\targ1 plays for arg2 -#- 3\targ1 joined arg2 -#- 2\targ1 signed with arg2 -#- 2\targ1 and arg2 -#- 1\n");
            cats.write(a + "\tathletes like _ -#- 2\n");
        }
        nps.close();
        pats.close();
        cats.close();

        tagger();

        new File(path("clusters")).mkdir();
        FindNewRelations.main(new String[] {kb, path("allpairs"), path("tagdict"), path("tag.bin.gz"),
            path("clusters") + "/", path("seeds.txt"), path("features.txt")});
        return new String(Files.readAllBytes(new File("relations.txt").toPath()), "UTF-8");
    }

    @Test
    public void findsTheAthleteTeamRelationAndItsPatterns() throws Exception {
        String rel = findNewRelations(false);
        // The category pair has 36 noun-phrase pairs, none dominated by one noun phrase; its
        // patterns with a verb and no conjunction are kept
        assertTrue(rel, rel.startsWith("RELATION:concept:athlete/concept:team = 36 map count = 36\n")
                || rel.startsWith("RELATION:concept:team/concept:athlete = 36 map count = 36\n"));
        assertTrue(rel, rel.contains("plays for : "));
        assertTrue(rel, rel.contains("joined : "));
        assertFalse(rel, rel.contains("and : "));
        // three such patterns are enough to cluster the relation's patterns
        assertTrue(new File(path("clusters/concept:athlete---concept:team.arff")).isFile());
    }

    @Test
    public void keepsThePairsAndPatternsOfBothOrders() throws Exception {
        // every other pair is written team first; each one still counts, and brings its patterns
        String rel = findNewRelations(true);
        assertTrue(rel, rel.startsWith("RELATION:concept:athlete/concept:team = 36 map count = 36\n")
                || rel.startsWith("RELATION:concept:team/concept:athlete = 36 map count = 36\n"));
        assertTrue(rel, rel.contains("plays for : "));
    }

    @Test
    public void utilitiesMainTagsWithTheGivenTagger() throws Exception {
        tagger();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Utilities.main(new String[] {path("tagdict"), path("tag.bin.gz")});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Returning true\n", out.toString("UTF-8"));
    }
}
