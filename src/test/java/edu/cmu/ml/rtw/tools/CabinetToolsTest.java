/*
 * Builds a feature cabinet from a text file of noun phrases followed by "pattern -#- count"
 * fields, normalizes it, and reads the result back through TCHStoreMap. It then drives
 * CabinetCLUtility's query loop through a swapped System.in and System.out. Two DumpTCF tests turn
 * Theo command files into tab-separated rows. One uses "id" mode on a shared resource. The other
 * uses "im" mode, which also writes per-predicate files under a prefix.
 */
package edu.cmu.ml.rtw.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The feature cabinet tools and DumpTCF on small inputs. */
public class CabinetToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void featuresFileBecomesNormalizedCabinet() throws Exception {
        File txt = tmp.newFile("feats.txt");
        Files.write(txt.toPath(), ("pittsburgh\tcities such as _ -#- 5\t_ is a city -#- 2\tfoo _ -#- 1\n"
                + "ohio\tstates like _ -#- 4\n").getBytes("UTF-8"));
        String cab = tmp.getRoot() + "/feats.tch", ncab = tmp.getRoot() + "/norm.tch";
        // The last argument, 1, is the count threshold, so "foo _ -#- 1" is dropped. The kept
        // patterns are cities such as _ (index 0), _ is a city (index 1) and states like _ (index
        // 2).
        new TextFileToCabinetConverter().convert(txt.getPath(), cab, 1);
        new CabinetNormalizer().normalizeCabinet(cab, ncab);

        TCHStoreMap m = new TCHStoreMap();
        m.open(ncab, true);
        // counts at or below the threshold are dropped; pattern indices follow first appearance
        assertEquals("[cities such as _, _ is a city, states like _]", m.get("##ALPHABET##").toString());
        // Each row lists pattern-index and count pairs followed by their total. Pittsburgh keeps 5
        // and 2, which sum to 7.0; ohio keeps only its 4.
        assertEquals("[0, 5.0, 1, 2.0, 7.0]", m.get("pittsburgh").toString());
        assertEquals("[2, 4.0, 4.0]", m.get("ohio").toString());
        m.close();
        // a search names the noun phrase's own patterns, most frequent first
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // The loop reads one command per line from standard input, and "quit" ends it so that
            // queryCabinet returns.
            System.setIn(new ByteArrayInputStream("search \"ohio\" 5\nquit\n".getBytes("UTF-8")));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            new CabinetCLUtility().queryCabinet(cab);
        } finally {
            // Both streams are restored in finally, so later tests read and print normally.
            System.setIn(in);
            System.setOut(out);
        }
        assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("-> states like _ 4.0\n"));
    }

    @Test public void dumpTCFListsCandidateValuesAndDeletes() throws Exception {
        String out = tmp.getRoot() + "/out.tsv";
        new DumpTCF().dumpTCF(getClass().getResource("/edu/cmu/ml/rtw/kb/small.tcf").getPath(), out, "id", null);
        // Each row holds the predicate, probability, source, an empty column, the entity or
        // argument pair, and the pattern taken from the command's comment.
        assertEquals("city\t0.6\tCPL\t\tBoston\tcities like _\n"
                + "city\t0.9\tCPL\t\tPittsburgh\tcities such as _\n"
                + "citylocatedinstate\t0.8\tCPL\t\t(Pittsburgh, Pennsylvania)\t_ is a city in _\n",
                new String(Files.readAllBytes(new File(out).toPath()), "UTF-8"));
    }

    @Test public void dumpTCFKeepsModelLinesOutOfTheCategoryFile() throws Exception {
        File tcf = tmp.newFile("cm.tcf");
        Files.write(tcf.toPath(), ("<commands>\n"
                + "\t<command><name>RTWPutValue</name><entity>Pittsburgh generalizations</entity><slot>candidateValues</slot><value>\"concept:city\"</value><entityIsLiteral>true</entityIsLiteral><valueIsLiteral>false</valueIsLiteral><source>CPL</source><agentType>LEARNER</agentType><date>2026/12/17 02:00:00</date><iteration>1</iteration><probability>0.9</probability><comment>cities such as _</comment></command>\n"
                + "\t<command><name>RTWPutValue</name><entity>concept:city</entity><slot>extractionPatterns</slot><value>\"cities such as _\"</value><entityIsLiteral>false</entityIsLiteral><valueIsLiteral>true</valueIsLiteral><source>CPL</source><agentType>LEARNER</agentType><date>2026/12/17 02:00:00</date><iteration>1</iteration><probability>0.8</probability><comment></comment></command>\n"
                + "</commands>\n").getBytes("UTF-8"));
        // Per-predicate files are named with this prefix plus ".cat.", the category without
        // "concept:", and ".tcf.csv".
        String prefix = tmp.getRoot() + "/NELL.r1.001";
        new DumpTCF().dumpTCF(tcf.getPath(), tmp.getRoot() + "/out.tsv", "im", prefix);
        // the per-predicate file of concept:city holds its candidate, not the seven-column model line
        assertEquals("concept:city\t0.9\tCPL\t\tPittsburgh\tcities such as _\n",
                new String(Files.readAllBytes(new File(prefix + ".cat.city.tcf.csv").toPath()), "UTF-8"));
    }
}
