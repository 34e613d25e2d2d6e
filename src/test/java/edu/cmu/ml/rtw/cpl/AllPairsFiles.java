/*
 * Builds test inputs for the learner tests. It writes gzipped all-pairs text files for noun
 * phrases and contexts into a directory, then runs the two protobuf converters on them. It also
 * loads a KB file from a Theo commands resource. CAT_NPS and CAT_CONTEXTS hold the same counts
 * seen from the two sides, so a learner reading either file sees one consistent data set.
 */
package edu.cmu.ml.rtw.cpl;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.proto.AllPairsContexts2ProtoBuf;
import edu.cmu.ml.rtw.proto.AllPairsNPContexts2ProtoBuf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/** Test input for the learners: small all-pairs files and KBs. */
public class AllPairsFiles
{
    /** Writes dir/<prefix>_pairs_np-idx.txt.gz and _cont-idx.txt.gz and their protobuf forms. */
    public static void write(File dir, String prefix, String npRows, String contextRows) throws Exception
    {
        // The text files must exist before the converters run, because each converter takes the
        // path of its text file; gzip returns the file it wrote so that path can be passed
        // straight on.
        File np = gzip(new File(dir, prefix + "_pairs_np-idx.txt.gz"), npRows);
        File cont = gzip(new File(dir, prefix + "_pairs_cont-idx.txt.gz"), contextRows);
        // Each converter runs through its main with the .txt.gz path as its only argument;
        // LogRegCPLTest then finds rel_cont.pb.gz in the same directory.
        AllPairsNPContexts2ProtoBuf.main(new String[]{ np.getPath() });
        AllPairsContexts2ProtoBuf.main(new String[]{ cont.getPath() });
    }

    static File gzip(File f, String text) throws Exception
    {
        // The text is encoded as UTF-8 and gzipped; close flushes the writer and finishes the gzip
        // stream, and without it the file would lack its gzip trailer.
        Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), "UTF-8");
        w.write(text);
        w.close();
        return f;
    }

    /** A KB at path made from the Theo commands of a test resource. */
    public static String kb(String path, String tcfResource)
    {
        KbManipulation.setDbFilePath(path, false);
        // The resource is resolved on the test class path and used as a file system path, so it
        // must be a plain file.
        KBfromTextFile.kbFromRTWPutValueTheoCommands(AllPairsFiles.class.getClassLoader().getResource(tcfResource).getPath());
        KbManipulation.closeDBs();
        return path;
    }

    /** Category data: two seed cities and countries (cpl/kb.tcf) and a new one of each. */
    public static final String CAT_NPS = "Pittsburgh\tcities such as _ -#- 5\t_ is a city -#- 3\tmayor of _ -#- 2\n"
            + "Boston\tcities such as _ -#- 4\tmayor of _ -#- 2\n"
            + "Denver\tcities such as _ -#- 4\t_ is a city -#- 1\tmayor of _ -#- 1\n"
            + "France\tcountries such as _ -#- 3\tpresident of _ -#- 1\n"
            + "Italy\tcountries such as _ -#- 2\tpresident of _ -#- 1\n"
            + "Spain\tcountries such as _ -#- 2\tpresident of _ -#- 2\n";
    /**
     * Each row is a context followed by the NPs seen with it, tab-separated, with " -#- " before
     * each count; for example, "mayor of _" has Pittsburgh 2, Boston 2 and Denver 1, matching the
     * CAT_NPS rows.
     */
    public static final String CAT_CONTEXTS = "cities such as _\tPittsburgh -#- 5\tBoston -#- 4\tDenver -#- 4\n"
            + "_ is a city\tPittsburgh -#- 3\tDenver -#- 1\n"
            + "mayor of _\tPittsburgh -#- 2\tBoston -#- 2\tDenver -#- 1\n"
            + "countries such as _\tFrance -#- 3\tItaly -#- 2\tSpain -#- 2\n"
            + "president of _\tFrance -#- 1\tItaly -#- 1\tSpain -#- 2\n";
}
