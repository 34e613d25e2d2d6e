/*
 * Runs the tf-idf scoping steps end to end on resource files copied into a temporary folder, then
 * captures the scope that TfidfLMTimeScoping prints. A second test gives an entity with no yearly
 * data and an empty language model.
 */
package edu.cmu.ml.rtw.time.ngram;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tf-idf family in its order: yearly 5-gram files -> per-year tf-idf vectors, a unigram
 * language model, then start and end years from both.
 */
public class TfidfLMTimeScopingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String res(String name) {
        return getClass().getResource(name).getPath();
    }

    @Test
    public void scopesAnEntityFromItsYearlyGrams() throws Exception {
        File out = tmp.getRoot();
        // GrepNGramTfidf receives only the people file and the output folder, so the yearly gram
        // files have to sit in that output folder.
        for (File f : new File(res("tfidf/people.txt_2000_5gram")).getParentFile().listFiles())
            Files.copy(f.toPath(), new File(out, f.getName()).toPath());
        String outDir = out.getPath() + "/";
        GrepNGramTfidf.main(new String[] { "2000", "2012", res("people.txt"), outDir, "true", res("stop.txt") });
        List<String> tfidf = Files.readAllLines(new File(out, "people.txt_barack_obama.tfidf").toPath());
        // The years 2000 through 2012 inclusive make 13 lines, one per year, and each line starts
        // with its year.
        assertEquals(13, tfidf.size());
        assertTrue(tfidf.get(0).startsWith("2000 "));

        String lm = new File(out, "lm.unigrams").getPath();
        buildLanguageModel.main(new String[] { res("patterns.txt"), lm, "true", res("stop.txt") });
        // word, count, fraction of all counted words; stop words are left out
        List<String> lmLines = Files.readAllLines(new File(lm).toPath());
        // 0.2916666666666667 is 14/48, so the model counted 48 non-stop words in all.
        assertTrue(lmLines.toString(), lmLines.contains("president\t14\t0.2916666666666667"));
        assertFalse(lmLines.toString().contains("the\t"));

        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            TfidfLMTimeScoping.main(new String[] { res("people.txt"), lm, "3", outDir });
        } finally {
            System.setOut(old);
        }
        // The captured output is a single line: the entity, a tab, then the start and end year.
        assertEquals("barack obama\t2009 2012", buf.toString().trim());
    }

    @Test
    public void anEntityWithoutYearlyGramsGetsNoScope() throws Exception {
        File people = tmp.newFile("people.txt");
        Files.write(people.toPath(), "nobody\n".getBytes());
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            TfidfLMTimeScoping.main(new String[] { people.getPath(), tmp.newFile("lm.unigrams").getPath(), "3",
                    tmp.getRoot().getPath() + "/" });
        } finally {
            System.setOut(old);
        }
        // With no gram files in the folder and an empty language model, both years print as null.
        assertEquals("nobody\tnull null", buf.toString().trim());
    }
}
