package edu.cmu.ml.rtw.kb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds a KB from small.tcf (a few categories and a relation, learner candidates, promotions and
 * a delete) the way KBfromTextFile's main does, and reads it back through KbManipulation.
 */
public class KBfromTextFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void close() {
        KbManipulation.closeDBs();
    }

    @Test public void buildsKbFromCommandsFile() throws Exception {
        String kb = new File(tmp.getRoot(), "small.kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(getClass().getResource("small.tcf").getPath());
        KbManipulation.closeDBs();

        // everything survives closing; read it back read-only
        KbManipulation.setDbFilePath(kb, true);
        RTWValue city = KbManipulation.gpe("city");
        RTWLocation gens = KbManipulation.getLoc("pittsburgh", "generalizations");
        // the literal entity was normalized; its default generalization gave way to city
        assertEquals("[city]", KbManipulation.getValue(gens).toString());
        assertEquals("Pittsburgh", KbManipulation.getValue("literalString", "pittsburgh").needString());
        assertTrue(KbManipulation.getValue("specializations", "city").contains(KbManipulation.gpe("pittsburgh")));
        assertTrue(KbManipulation.getCandidateValues(gens).contains(city));

        SourceProb promoter = KbManipulation.getPromoterSourceProb(gens, city);
        assertEquals("MBL", promoter.getAgent());
        assertEquals(0.95, promoter.getProb(), 0);
        SourceProb cpl = KbManipulation.getAgentSourceProb(KbManipulation.getCandidateValues(gens), city, "CPL");
        assertEquals("cities such as _", cpl.getComment());
        assertTrue(KbManipulation.hasSourceProb(KbManipulation.getCandidateValues(gens), city, SourceProb.AgentType.EVIDENCE));

        // the relation value was entified: pennsylvania exists with its literal string
        assertEquals("pennsylvania", KbManipulation.getValue("citylocatedinstate", "pittsburgh").needString());
        assertEquals("Pennsylvania", KbManipulation.getValue("literalstring", "pennsylvania").intoString());
        assertTrue(KbManipulation.isAncestor("everycandidatething", "pittsburgh"));
        assertFalse(KbManipulation.isAncestor("state", "pittsburgh"));

        // the decandidateCat delete took boston's candidacy and the inverse link with it
        assertTrue(KbManipulation.getCandidateValues("boston", "generalizations").isEmpty());
        assertFalse(KbManipulation.getCandidateValues("city", "specializations").contains(KbManipulation.gpe("boston")));
        assertTrue(KbManipulation.isEntity("boston"));
        assertFalse(KbManipulation.isEntity("nosuchthing"));

        // names are not case-sensitive, and an empty slot gives NO_THEO_VALUE
        assertTrue(KbManipulation.getValue("nrOfValues", "generalizations").intoScalar().equals("any"));
        assertTrue(KbManipulation.getValue("nrOfValues", "generalizations").isString());
        assertTrue(KbManipulation.getValue("NELLStatic", "pittsburgh").intoScalar().isNull());
    }

    static String put(String entity, String slot, String value) {
        return "\t<command><name>RTWPutValue</name><entity>" + entity + "</entity><slot>" + slot + "</slot><value>\"" + value
            + "\"</value><entityIsLiteral>false</entityIsLiteral><valueIsLiteral>false</valueIsLiteral><source>MBL</source>"
            + "<agentType>PROMOTER</agentType><date>2026/12/17 02:00:00</date><iteration>1</iteration><probability>0.9</probability><comment></comment></command>\n";
    }

    /** A relation put on a concept goes through only if its value has candidate generalizations too. */
    @Test public void conceptRelationValueNeedsCandidateGeneralizations() throws Exception {
        KbManipulation.setDbFilePath(new File(tmp.getRoot(), "small.kb.tch").getPath(), false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(getClass().getResource("small.tcf").getPath());
        File tcf = tmp.newFile("concepts.tcf");
        Files.write(tcf.toPath(), ("<commands>\n"
            + put("concept:city:pittsburgh generalizations", "candidateValues", "city")
            + put("concept:state:ohio generalizations", "candidateValues", "state")
            + put("concept:city:pittsburgh", "citylocatedinstate", "concept:state:ohio")
            + put("concept:city:pittsburgh", "citylocatedinstate", "concept:state:nowhere")
            + "</commands>\n").getBytes("UTF-8"));
        KBfromTextFile.kbFromRTWPutValueTheoCommands(tcf.getPath());
        assertEquals("[concept:state:ohio]",
            KbManipulation.getValue(KbManipulation.getLoc("concept:city:pittsburgh", "citylocatedinstate")).toString());
    }
}
