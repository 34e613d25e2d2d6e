package edu.cmu.ml.rtw.mapred.preprocess;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class HazyDataReformatterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parsed sentences, one token per line, are regrouped into one line per document (a document
     * followed by another keeps the tab that was to come before its next sentence).
     */
    @Test
    public void writesOneLinePerDocument() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/a.conll"),
                "1\tDogs\tdog\tNNS\tNNS\tdocA:0:0:0:4\t2\tSBJ\t_\t_\n"
                + "2\tbark\tbark\tVBP\tVBP\tdocA:0:1:5:9\t0\tROOT\t_\t_\n\n"
                + "1\tCats\tcat\tNNS\tNNS\tdocA:1:0:11:15\t2\tSBJ\t_\t_\n"
                + "2\tsleep\tsleep\tVBP\tVBP\tdocA:1:1:16:21\t0\tROOT\t_\t_\n\n"
                + "1\tHi\thi\tUH\tUH\tdocB:0:0:0:2\t0\tROOT\t_\t_\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new HazyDataReformatter(), root + "/in", root + "/out", "1");
        assertEquals("docA\t<0,4>:Dogs/NNS/0/2/SBJ <5,9>:bark/VBP/1/0/ROOT\t"
                + "<11,15>:Cats/NNS/0/2/SBJ <16,21>:sleep/VBP/1/0/ROOT\t\n"
                + "docB\t<0,2>:Hi/UH/0/0/ROOT\n", LocalJob.output(new File(root, "out")));
    }

    /** UTF-8 words, CRLF line ends and a last line with no newline are read as written. */
    @Test
    public void readsUtf8CrlfAndALastLineWithoutNewline() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/a.conll"),
                "1\tJos\u00e9\tjos\u00e9\tNNP\tNNP\tdocA:0:0:0:4\t2\tSBJ\t_\t_\r\n"
                + "2\tsings\tsing\tVBZ\tVBZ\tdocA:0:1:5:10\t0\tROOT\t_\t_");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new HazyDataReformatter(), root + "/in", root + "/out", "1");
        assertEquals("docA\t<0,4>:Jos\u00e9/NNP/0/2/SBJ <5,10>:sings/VBZ/1/0/ROOT\n", LocalJob.output(new File(root, "out")));
    }

    /** A file larger than one split is still read whole, by one reader. */
    @Test
    public void readsAFileLargerThanASplitOnce() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/a.conll"),
                "1\tDogs\tdog\tNNS\tNNS\tdocA:0:0:0:4\t2\tSBJ\t_\t_\n"
                + "2\tbark\tbark\tVBP\tVBP\tdocA:0:1:5:9\t0\tROOT\t_\t_\n\n"
                + "1\tHi\thi\tUH\tUH\tdocB:0:0:0:2\t0\tROOT\t_\t_\n");
        Configuration conf = LocalJob.conf(new File(root, "lib"));
        conf.set("mapred.max.split.size", "40");
        LocalJob.run(conf, new HazyDataReformatter(), root + "/in", root + "/out", "1");
        assertEquals("docA\t<0,4>:Dogs/NNS/0/2/SBJ <5,9>:bark/VBP/1/0/ROOT\t\n"
                + "docB\t<0,2>:Hi/UH/0/0/ROOT\n", LocalJob.output(new File(root, "out")));
    }
}
