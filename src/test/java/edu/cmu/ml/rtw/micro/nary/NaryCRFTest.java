package edu.cmu.ml.rtw.micro.nary;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Trains and tags from data/KBP, where the word lists the pipes read are found. */
public class NaryCRFTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String run(Class<?> c, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = c.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(new File("data/KBP")).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    @Test
    public void trainedCrfsTagADate() throws Exception {
        String[][] data = {
            { "She joined the company in 1988 .", "O O O O O B-Time O" },
            { "The mayor resigned in June 2001 .", "O O O O B-Time I-Time O" },
            { "He was elected in November 2008 .", "O O O O B-Time I-Time O" },
            { "The firm was founded in 1976 .", "O O O O O B-Time O" } };
        StringBuilder temporal = new StringBuilder(), multi = new StringBuilder();
        for (String[] d : data) {
            temporal.append(d[0] + "\n" + d[1] + "\n");
            multi.append(d[0] + "\t" + d[0].replaceAll("\\S+", "x") + "\t" + d[1].replaceAll("(\\S)-Time", "employee__$1-Time") + "\n");
        }
        String model = tmp.getRoot() + "/temporal.crf";
        run(KBPTemporalTaggerTrainer.class, file("temporal.txt", temporal.toString()), model);
        assertTrue(run(KBPTemporalTagger.class, model).contains("1988\tB-Time"));

        File models = tmp.newFolder("models");
        run(KBPMultiCRFTrainer.class, file("multi.txt", multi.toString()), models + "/m");
        String in = file("in.txt", "Cook became chief executive officer in May 2015 .\tx x x x x x x x x\n");
        assertTrue(run(KBPMultiCRFTagger.class, models.getPath(), in, "0").contains("May\t[employee__B-Time]"));
    }
}
