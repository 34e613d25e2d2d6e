package edu.cmu.ml.rtw.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.SmallKb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** Small input for the jobs of users/mwgreave, msamadi and eplatani, and a way to run a main in its own JVM. */
public class UsersJobs {

    /**
     * SmallKb (closed afterwards), with what the ontology of a full KB also gives: a human format
     * for the token predicates, the antisymmetric/antireflexive flags and the number of values of
     * every concept relation.  bob lives in two cities though livesin has one value, knows himself
     * (knows is antireflexive) and pennsylvania is located in pittsburgh, located in pennsylvania.
     */
    public static String kb(File dir) {
        String path = new File(dir, "kb.tch").getPath();
        SmallKb.build(path);
        for (String p : new String[] {"everypromotedthing", "location", "city", "person", "athlete", "organization",
                                      "relatedto", "livesin", "worksin"}) {
            RTWListValue hf = new RTWArrayListValue();
            hf.add(new RTWStringValue(p));
            hf.add(new RTWStringValue(p + "s"));
            KbManipulation.addValue(KbManipulation.getLoc(p, "humanformat"), hf, true, false);
        }
        for (String r : new String[] {"relatedto", "livesin", "worksin", "knows", "locatedin"}) {
            for (String flag : new String[] {"antisymmetric", "antireflexive"})
                if (KbManipulation.getValue(flag, "concept:" + r).intoString() == null)
                    KbManipulation.putValue(KbManipulation.getLoc("concept:" + r, flag), new RTWStringValue("false"), false);
            KbManipulation.putValue(KbManipulation.getLoc("concept:" + r, "nrofvalues"),
                                    new RTWIntegerValue(r.equals("livesin") ? 1 : 10), false);
        }
        KbManipulation.addValue(KbManipulation.getLoc("concept:athlete:bob", "concept:livesin"),
                                new RTWStringValue("concept:city:boston"), true, true);
        KbManipulation.addValue(KbManipulation.getLoc("concept:athlete:bob", "concept:knows"),
                                new RTWStringValue("concept:athlete:bob"), true, true);
        KbManipulation.addValue(KbManipulation.getLoc("concept:location:pennsylvania", "concept:locatedin"),
                                new RTWStringValue("concept:city:pittsburgh"), true, true);
        KbManipulation.closeDBs();
        return path;
    }

    /** Writes lines gzipped (the all-pairs and contexts-plus files). */
    public static String gzip(File f, String... lines) throws Exception {
        f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), StandardCharsets.UTF_8)) {
            for (String l : lines) w.write(l + "\n");
        }
        return f.getPath();
    }

    /**
     * Runs a main in its own JVM in the directory dir (for mains that end with System.exit or
     * write to their working directory); checks its exit status and returns its output.
     */
    public static String runInJvm(File dir, int exitStatus, List<String> jvmOptions, Class<?> mainClass, String... args)
            throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(output, exitStatus, process.exitValue());
        return output;
    }
}
