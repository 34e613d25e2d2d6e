package edu.cmu.ml.rtw.mapred;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/** Runs a job of this tree in Hadoop's local mode and reads what it wrote. */
public class LocalJob {

    /**
     * A local-mode configuration whose edu.cmu.ml.rtw.mapred.libDir holds the named jars. Local
     * mode has their classes on the class path already, so the files only need to exist.
     */
    public static Configuration conf(File libDir, String... jars) throws Exception {
        libDir.mkdirs();
        for (String jar : jars) new File(libDir, jar).createNewFile();
        Configuration conf = new Configuration();
        conf.set("mapred.job.tracker", "local");
        conf.set("fs.default.name", "file:///");
        conf.set("edu.cmu.ml.rtw.mapred.libDir", libDir.getPath());
        return conf;
    }

    public static void run(Configuration conf, Tool tool, String... args) throws Exception {
        assertEquals(0, ToolRunner.run(conf, tool, args));
    }

    public static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The part files of an output directory, in name order, one after the other. */
    public static String output(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] parts = dir.listFiles((d, n) -> n.startsWith("part-"));
        Arrays.sort(parts);
        for (File p : parts) sb.append(new String(Files.readAllBytes(p.toPath()), StandardCharsets.UTF_8));
        return sb.toString();
    }
}
