package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/** Runs a brain job in Hadoop's local mode on files made in a folder and reads what it wrote. */
class BrainJob {

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs the tool with the given arguments and returns its part files, one after the other. */
    static String run(Tool tool, File out, String... args) throws Exception {
        Configuration conf = new Configuration();
        conf.set("mapred.job.tracker", "local");
        conf.set("fs.default.name", "file:///");
        conf.set("hadoop.tmp.dir", new File(out.getParentFile(), "hadoop-tmp").getPath());
        assertEquals(0, ToolRunner.run(conf, tool, args));
        return parts(out);
    }

    /** The part files of a job's output folder, one after the other. */
    static String parts(File out) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] parts = out.listFiles((d, n) -> n.startsWith("part-"));
        Arrays.sort(parts);
        for (File p : parts) sb.append(new String(Files.readAllBytes(p.toPath()), StandardCharsets.UTF_8));
        return sb.toString();
    }
}
