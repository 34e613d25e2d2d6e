/*
 * Runs MiscHadoopJob in local mode on a three-triple dump, both with and without the optional
 * cache-file argument, and expects the sorted distinct ns:m. identifiers. It also feeds the job's
 * reducer through the VisibleReduce test-reduce harness by swapping System.in and System.out.
 */
package edu.cmu.ml.rtw.micro.hadoop;

import static org.junit.Assert.assertEquals;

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

public class MiscHadoopJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsDistinctMidsInLocalMode() throws Exception {
        File in = tmp.newFile();
        // ns:m.02 appears as both a subject and an object, and ns:m.01 likewise; "x" and the
        // quoted literal are not identifiers. The expected output is therefore exactly two sorted
        // lines.
        Files.write(in.toPath(), ("ns:m.02\tns:p\tns:m.01\nns:m.01\tns:q\t\"lit\"\nx\tns:r\tns:m.02\n")
                .getBytes(StandardCharsets.UTF_8));
        File cached = tmp.newFile();
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("mapred.job.tracker", "local");
        conf.set("fs.default.name", "file:///");
        // The arguments are input, output, the number 5 passed as given, and an empty cache file.
        assertEquals(0, ToolRunner.run(conf, new MiscHadoopJob(),
                new String[] { in.getPath(), out.getPath(), "5", cached.getPath() }));
        assertEquals("ns:m.01\nns:m.02\n",
                new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8));
        // The cache file is optional.
        File out3 = new File(tmp.getRoot(), "out3");
        assertEquals(0, ToolRunner.run(conf, new MiscHadoopJob(), new String[] { in.getPath(), out3.getPath(), "5" }));
        assertEquals("ns:m.01\nns:m.02\n",
                new String(Files.readAllBytes(new File(out3, "part-r-00000").toPath()), StandardCharsets.UTF_8));
    }

    /** The test-reduce harness: sorted "key\tvalue" stdin lines, grouped by key, with a null context. */
    @Test
    public void reduceHarnessGroupsStdinByKey() throws Exception {
        // Only consecutive equal keys form a group, so the input a,a,b,a yields three groups, a,
        // b, a, each printed once; empty stdin prints nothing.
        assertEquals("a\nb\na\n", harness("a\t1\na\t1\nb\t1\na\t1\n"));
        assertEquals("", harness(""));
    }

    /**
     * Restoring the real streams in finally keeps a failing harness from leaving later tests
     * reading or writing the buffers.
     */
    String harness(String stdin) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            // Autoflush and UTF-8 make sure buf holds every byte the reducer printed, decoded the
            // same way it was encoded.
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            VisibleReduce.main(new String[] { "test-reduce" }, new MiscHadoopJob.ReduceClass());
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }
}
