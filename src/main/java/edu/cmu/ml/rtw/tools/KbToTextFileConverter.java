package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Writes the KB's category or relation training data to a gzipped text file (&lt;file&gt;.gz), one
 * example a line, tab separated: for categories entity, positives, negatives, gold positives,
 * gold negatives; for relations arg1 and arg2 first.  Each set is space separated.
 * KbTextFileIterator reads such files back.
 */
public class KbToTextFileConverter {
    private static final Logger log = Logger.getLogger(KbToTextFileConverter.class);

    protected static String join(Collection<RTWValue> c) {
        StringBuilder sb = new StringBuilder();
        for (RTWValue v : c) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(v.asString());
        }
        return sb.toString();
    }

    /**
     * @param doTokens token (true) or concept (false) predicates
     * @param doRelations relations (true) or categories (false)
     * @param outputFile written as outputFile + ".gz"
     */
    public static void convertKbToTextFile(String kbLocation, boolean doTokens, boolean doRelations, String outputFile) {
        boolean wasOpen = KbManipulation.isDbOpen();
        if (!wasOpen) KbManipulation.setDbFilePath(kbLocation, true);
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new GZIPOutputStream(new FileOutputStream(outputFile + ".gz")), "UTF-8"));
            int n = 0;
            if (doRelations) {
                Iterator<RelationTrainingExample> it = KbUtility.getRelationTrainingDataIterator(null, doTokens, null);
                while (it.hasNext()) {
                    RelationTrainingExample e = it.next();
                    out.println(e.getArg1().asString() + "\t" + e.getArg2().asString() + "\t"
                                + join(e.getPositiveRelations()) + "\t" + join(e.getNegativeRelations()) + "\t"
                                + join(e.getGoldPositives()) + "\t" + join(e.getGoldNegatives()));
                    n++;
                }
            } else {
                Iterator<CategoryTrainingExample> it = KbUtility.getCategoryTrainingDataIterator(null, doTokens, null);
                while (it.hasNext()) {
                    CategoryTrainingExample e = it.next();
                    out.println(e.getEntity().asString() + "\t"
                                + join(e.getPositiveCategories()) + "\t" + join(e.getNegativeCategories()) + "\t"
                                + join(e.getGoldPositives()) + "\t" + join(e.getGoldNegatives()));
                    n++;
                }
            }
            out.close();
            log.info("Wrote " + n + " training examples to " + outputFile + ".gz");
        } catch (Exception e) {
            throw new RuntimeException("convertKbToTextFile(\"" + kbLocation + "\", " + doTokens + ", "
                                       + doRelations + ", \"" + outputFile + "\")", e);
        } finally {
            if (!wasOpen) KbManipulation.closeDBs();
        }
    }
}
