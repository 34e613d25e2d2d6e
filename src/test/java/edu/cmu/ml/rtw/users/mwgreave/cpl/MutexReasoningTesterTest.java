/*
 * Runs MutexReasoning_tester's main in a child JVM built from the current java.home and class
 * path, with its stdout and stderr merged into one temporary log. The test then checks that the
 * tester exits with status 0 within 60 seconds and prints the expected best mutex-free score and
 * prediction.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MutexReasoningTesterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The tester, in a JVM of its own, logs the best mutex-free sets and then ends by itself. */
    @Test public void endsWithItsMutexFreeSets() throws Exception {
        File log = tmp.newFile("out.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                       System.getProperty("java.class.path"), MutexReasoning_tester.class.getName())
            .redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // waitFor with a timeout returns false while the process is still alive; destroying it and
        // waiting again keeps a hung tester from outliving the test.
        if (!ended) p.destroyForcibly().waitFor();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log is read before this assertion, so a timeout failure still shows what the tester
        // printed.
        assertTrue("still running after 60 s:\n" + out, ended);
        assertEquals(out, 0, p.exitValue());
        assertTrue(out, out.contains("MAXIMUM MUTEX-FREE FOUND:\t(0.8682926829268294)"));
        assertTrue(out, out.matches("(?s).*mutex free prediction returned is:\n\\[\\(0.868\\d*\\)\t\\[\\(\\w+=0.89\\), \\(\\w+=0.89\\)\\].*"));
    }
}
