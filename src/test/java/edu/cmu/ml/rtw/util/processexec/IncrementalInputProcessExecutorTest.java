/*
 * Runs cat through IncrementalInputProcessExecutor to show that lines given to feedInput wait
 * until sendInput, after which each echoed line reaches processStdOut.
 */
package edu.cmu.ml.rtw.util.processexec;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IncrementalInputProcessExecutorTest {
    static class Echo extends IncrementalInputProcessExecutor {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        Echo() { setConfig(new ProcessConfig("cat", Arrays.asList("cat"), "", "")); }
        protected void processStdOut(String line) { lines.add(line); }
        protected void processStdErr(String line) { }
    }

    @Test
    public void feedsQueuedLinesOnlyOnSendAndReadsTheReplies() throws Exception {
        Echo e = new Echo();
        e.kickOff();
        e.feedInput("a\tb");
        e.feedInput("c");
        // The 200 ms pause shows that feedInput alone sends nothing to cat.
        Thread.sleep(200);
        assertTrue(e.lines.isEmpty());
        e.sendInput();
        // Polls up to 100 times, every 20 ms, until both echoed lines arrive.
        for (int i = 0; i < 100 && e.lines.size() < 2; i++) Thread.sleep(20);
        assertEquals(Arrays.asList("a\tb", "c"), e.lines);
        assertEquals(0, e.terminate());
    }
}
