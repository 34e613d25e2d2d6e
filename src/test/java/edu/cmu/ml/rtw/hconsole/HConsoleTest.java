/*
 * Calls HConsole directly, not as a TinkerToy, against a KB built from the clustering city_kb.tcf
 * resource. After each edit the KB is queried right away. After deinitializeTheo, the commands
 * file is searched for the records of those edits. The queued entity delete is checked both before
 * and after deleteQueue.
 */
package edu.cmu.ml.rtw.hconsole;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HConsoleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeKb()
    {
        KbManipulation.closeDBs();
    }

    /** Edits go into the KB at once and into the Theo commands file; queued deletes only on deleteQueue. */
    @Test
    public void editsTheKbAndRecordsThem() throws Exception
    {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(
            new File(getClass().getResource("/edu/cmu/ml/rtw/clustering/city_kb.tcf").toURI()).getPath());
        KbManipulation.closeDBs();
        String tcf = new File(tmp.getRoot(), "hconsole.tcf").getPath();

        HConsole hc = new HConsole();
        // The arguments are 5, the KB path, r1, the commands file and a user name; the KB was
        // closed after it was built, and the getValue calls below read it through this session.
        hc.useHConsole(5, kb, "r1", tcf, "alice");
        hc.addputValue("chicago citylocatedinstate", "illinois", 1.0, "edited by hand");
        // getValue returns the slot's list of values, so a single value prints as [illinois].
        assertEquals("[illinois]", KbManipulation.getValue(KbManipulation.getLoc("chicago", "citylocatedinstate")).toString());
        hc.removeFromSlot("boston citylocatedinstate", "massachusetts");
        assertTrue(KbManipulation.getValue(KbManipulation.getLoc("boston", "citylocatedinstate")).isEmpty());
        hc.qdeleteEntity("concept:city:ohio");
        assertTrue(KbManipulation.isEntity("concept:city:ohio"));
        hc.deleteQueue();
        assertFalse(KbManipulation.isEntity("concept:city:ohio"));
        try {
            // Any RuntimeException ends the check; fail raises AssertionError, an Error, so the
            // empty catch does not swallow it.
            hc.tinkerToyRun(null);
            fail("HConsole is not to be run as a TinkerToy");
        } catch (RuntimeException e) {
        }
        hc.deinitializeTheo();

        String out = FileUtility.readFileIntoString(tcf);
        assertTrue(out, out.contains("<entity>chicago</entity><slot>citylocatedinstate</slot><value>\"illinois\"</value>"));
        assertTrue(out, out.contains("<source>HConsole</source>"));
        assertTrue(out, out.contains("<comment>edited by hand</comment>"));
        // The removal is recorded as a slotvalue delete carrying the removed value and its
        // location, and the queued entity delete is recorded as an RTWDelete command inside a
        // batch.
        assertTrue(out, out.contains("<type>slotvalue</type><value>\"massachusetts\"</value><location>boston citylocatedinstate</location>"));
        assertTrue(out, out.contains("<batch><command><name>RTWDelete</name><type>entity</type><value>\"concept:city:ohio\"</value>"));
    }
}
