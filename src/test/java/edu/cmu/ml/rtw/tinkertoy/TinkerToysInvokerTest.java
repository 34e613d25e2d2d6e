/*
 * Runs TinkerToys as separate JVMs through TinkerToysInvoker and TinkerToyManager against a
 * temporary KB, then checks which outputs reach the KB. Proposer and Failer each have a main that
 * passes an instance of itself to runTinkerToy. Both write a candidate city through the shared
 * write helper, and Failer then throws. Per-file property overrides supply the short-name registry
 * and the manager's KB path, and close clears them after each test.
 */
package edu.cmu.ml.rtw.tinkertoy;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TinkerToysInvokerTest
{
    /**
     * This is the properties file that maps short toy names to class names; the batch test
     * overrides it to register "P2".
     */
    static final String REGISTRY = "edu.cmu.ml.rtw.tinkertoy.TinkerToyInvoker.properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Proposes the entity named by its "entity" setting as a candidate city; one KB user per process (TheoKB). */
    public static class Proposer implements TinkerToy
    {
        public void tinkerToyRun(TinkerToyServices tts)
        {
            new TheoKB().initializeTheo();
            write(tts.getTheoCommandOutputStream(), tts.getProperties().getProperty("entity"), tts);
        }

        public static void main(String[] args)
        {
            TinkerToyServices.runTinkerToy(new Proposer(), args);
            System.exit(0);
        }
    }

    /** Writes a candidate, then fails. */
    public static class Failer implements TinkerToy
    {
        public void tinkerToyRun(TinkerToyServices tts)
        {
            write(tts.getTheoCommandOutputStream(), "lyon", tts);
            throw new RuntimeException("failing on purpose");
        }

        public static void main(String[] args)
        {
            // If tinkerToyRun throws, the exception leaves main before System.exit(0), so the JVM
            // exits with status 1, which the manager test expects.
            TinkerToyServices.runTinkerToy(new Failer(), args);
            System.exit(0);
        }
    }

    static void write(TheoCommandOutputStream out, String entity, TinkerToyServices tts)
    {
        // Proposes "city" as a candidate value of the entity's generalizations with probability
        // 0.9, credited to the toy's name, date and iteration. This is how the KB later records
        // that agent at that iteration.
        RTWPutValueCommand cmd = new RTWPutValueCommand("candidateValues", KbManipulation.getLoc(entity, "generalizations"),
                new RTWStringValue("city"), 0.9, tts.getTTName(), SourceProb.AgentType.LEARNER, tts.getDateString(),
                tts.getIteration(), "");
        // Marks "city" as an entity reference, not a literal string.
        cmd.setValueIsLiteral(false);
        out.write(cmd);
    }

    @After
    public void close()
    {
        // Closes the KB and removes both per-file overrides, so the next test starts from the
        // plain settings.
        KbManipulation.closeDBs();
        Properties.setPerFileOverride("edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties", null);
        Properties.setPerFileOverride(REGISTRY, null);
    }

    @Test
    public void batchAppliesTheOutputOfTheToysThatSucceeded()
    {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        // Points KbManipulation at the temporary KB file and closes it at once, so this JVM holds
        // no open handle while the child processes use the file.
        KbManipulation.setDbFilePath(kb, false);
        KbManipulation.closeDBs();
        Properties overrides = new Properties();
        overrides.setProperty("entity", "marseille");
        // Two KB users side by side, each in its own JVM, and one that fails
        Properties names = new Properties();
        names.setProperty("P2", Proposer.class.getName());
        Properties.setPerFileOverride(REGISTRY, names);
        // The toys run at iteration 4, which is the iteration the agent asserts below read back.
        TinkerToysInvoker tti = new TinkerToysInvoker(kb, 4, "t", -1);
        // The empty name yields no invoker, so four entries give three, and index 1 is Failer.
        List<TinkerToyInvoker> toys = tti.run(Arrays.asList(Proposer.class.getName(), "", Failer.class.getName(), "P2"),
                "batch", overrides);
        for (TinkerToyInvoker toy : toys)
            new File(toy.getTheoCommandsOutputFile()).delete();

        assertEquals(3, toys.size());
        assertNull(toys.get(0).getException());
        assertNotNull(toys.get(1).getException());
        assertNull(toys.get(2).getException());
        assertFalse(KbManipulation.isDbOpen());
        // The invoker leaves the KB closed, so the test reopens it to read the applied commands.
        KbManipulation.setDbFilePath(kb, true);
        assertTrue(KbManipulation.getCandidateValues("marseille", "generalizations").contains(new RTWStringValue("city")));
        // Failer's candidate is not applied, and Failer has no recorded iteration, shown as -1.
        assertFalse(KbManipulation.isEntity("lyon"));
        assertEquals(Integer.valueOf(4), KbUtility.getGreatestIterationForAgent(Proposer.class.getName()));
        assertEquals(Integer.valueOf(4), KbUtility.getGreatestIterationForAgent("P2"));
        assertEquals(Integer.valueOf(-1), KbUtility.getGreatestIterationForAgent(Failer.class.getName()));
    }

    @Test
    public void componentNamesMapToClasses()
    {
        // Short component names resolve to classes in the mbl package, while a dotted name is
        // returned unchanged.
        assertEquals("edu.cmu.ml.rtw.mbl.MBLCore", TinkerToyInvoker.getClassName("MBL"));
        assertEquals("edu.cmu.ml.rtw.mbl.NELLLearn", TinkerToyInvoker.getClassName("NELLLearn"));
        assertEquals("a.b.C", TinkerToyInvoker.getClassName("a.b.C"));
    }

    @Test
    public void managerReportsFailureUnlessTold()
    {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KbManipulation.closeDBs();
        Properties settings = new Properties();
        settings.setProperty("workingKbFilePath", kb);
        Properties.setPerFileOverride("edu.cmu.ml.rtw.mbl.MBLExecutionManager.properties", settings);
        TinkerToyManager m = new TinkerToyManager("t");
        // Failer runs at iteration 5 and the failure passes because waitForAll is given true. The
        // iteration-6 run is then awaited with false, which must throw a RuntimeException whose
        // cause carries the exit status.
        m.invokeAsync(Failer.class.getName(), 5);
        m.waitForAll(true);
        m.invokeAsync(Failer.class.getName(), 6);
        try
        {
            m.waitForAll(false);
            fail("a failed toy must be reported");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getCause().getMessage().endsWith("exited with status 1"));
        }
        finally
        {
            // The manager leaves each toy's commands in the working folder as
            // NELL.<run>.<three-digit iteration>.<class>.tcf, and both files are removed even when
            // the test fails.
            new File(String.format("NELL.t.005.%s.tcf", Failer.class.getName())).delete();
            new File(String.format("NELL.t.006.%s.tcf", Failer.class.getName())).delete();
        }
    }
}
