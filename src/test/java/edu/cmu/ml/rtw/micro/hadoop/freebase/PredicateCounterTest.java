/*
 * Counts Freebase types ("cat") or properties ("rel") with PredicateCounter in local mode, and
 * compares the reducer output for both modes. It also checks the raw per-line mapper output
 * through the VisibleMap test-map harness, and the usage return code when an argument is missing.
 */
package edu.cmu.ml.rtw.micro.hadoop.freebase;

import static org.junit.Assert.assertEquals;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PredicateCounterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each object ends in a trailing ".", which the expected keys show is stripped. base.foo and
     * common.topic.alias never appear in any expected output.
     */
    static final String dump = "ns:m.01\tns:type.object.type\tns:people.person.\n"
            + "ns:m.02\tns:type.object.type\tns:people.person.\n"
            + "ns:m.02\tns:people.person.nationality\tns:m.03.\n"
            + "ns:m.03\tns:type.object.type\tns:location.country.\n"
            + "ns:m.04\tns:type.object.type\tns:base.foo.\n"
            + "ns:m.04\tns:common.topic.alias\t\"x\"@en.\n";

    /**
     * The output directory is named after the mode, so two runs in one test do not collide; Hadoop
     * refuses to write into an existing output directory.
     */
    String run(String catOrRel) throws Exception {
        File in = tmp.newFile();
        Files.write(in.toPath(), dump.getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out-" + catOrRel);
        Configuration conf = new Configuration();
        conf.set("mapred.job.tracker", "local");
        conf.set("fs.default.name", "file:///");
        assertEquals(0, ToolRunner.run(conf, new PredicateCounter(), new String[] { in.getPath(), out.getPath(), catOrRel }));
        return new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void countsTypesOrPropertiesLeavingOutTheBlacklist() throws Exception {
        // The reducer output is sorted by key and summed, so the two person lines become one line
        // with count 2.
        assertEquals("location.country\t1\npeople.person\t2\n", run("cat"));
        assertEquals("people.person.nationality\t1\n", run("rel"));
    }

    /** The test-map harness: stdin lines through the mapper, output on stdout (no context). */
    @Test
    public void mapHarnessWritesToStdout() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(dump.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            // The mapper emits one unsummed "key\t1" line per matching input line, in input order.
            VisibleMap.main(new String[] { "test-map" }, new PredicateCounter.MapClass());
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertEquals("people.person\t1\npeople.person\t1\nlocation.country\t1\n", buf.toString("UTF-8"));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception {
        // Two arguments instead of three make run return -1 without starting a job.
        assertEquals(-1, new PredicateCounter().run(new String[] { "in", "out" }));
    }
}
