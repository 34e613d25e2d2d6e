/*
 * Checks that QuickProcessExecutor.exec runs a command, returns its exit status and copies the
 * child's standard output and error into the given streams. It also checks that exec throws a
 * RuntimeException when the program cannot start or when its output cannot be written.
 */
package edu.cmu.ml.rtw.util.processexec;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.junit.Test;

public class QuickProcessExecutorTest {
    @Test
    public void returnsExitStatusAndCopiesOutput() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // sh -c runs the whole script in one child, so one line reaches each stream before the
        // exit with status 3; null goes where the last call passes a Logger.
        int status = QuickProcessExecutor.exec(Arrays.asList("sh", "-c", "echo out; echo err >&2; exit 3"),
                null, out, err);
        assertEquals(3, status);
        assertEquals("out\n", out.toString());
        assertEquals("err\n", err.toString());
        // This is the two-argument form, with a Logger and no streams; "true" exits with 0.
        assertEquals(0, QuickProcessExecutor.exec(Arrays.asList("true"), Logger.getLogger(getClass())));
    }

    @Test(expected = RuntimeException.class)
    public void aCommandThatCannotStartThrows() {
        QuickProcessExecutor.exec(Arrays.asList("/no/such/program"), null);
    }

    @Test(expected = RuntimeException.class)
    public void outputThatCannotBeCopiedThrows() {
        // Every write fails, so copying the child's "out" line fails, and exec must report that as
        // a RuntimeException.
        OutputStream full = new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("No space left on device"); }
        };
        QuickProcessExecutor.exec(Arrays.asList("echo", "out"), null, full, new ByteArrayOutputStream());
    }
}
