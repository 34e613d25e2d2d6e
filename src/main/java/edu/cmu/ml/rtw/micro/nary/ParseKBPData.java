/*
 * Appends dependency parses of one text column to every line of a tab-separated file. ParseFile
 * starts an external parser once, splits the chosen field into sentences, then tags and parses
 * each non-empty one. It writes the original line, a tab and the space-joined parses, then stops
 * the parser and closes the writer after the last line.
 */
package edu.cmu.ml.rtw.micro.nary;

import edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase;
import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParseKBPData {
    private static String kDelim = "\t";
    
    public static void ParseFile(String inputFile, int idx, 
            String outputFile) throws IOException {
        ArrayList<String> lines = IoUtil.LoadFile(inputFile);
        BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
        
        DependencyParserBase dp = new DependencyParserBase("java", 
                "engmalt.mco", "lib/malt-new.jar");
	    // kickOff must run before any parse call, and terminate after the last one. An exception
	    // inside the loop skips both terminate and close.
	    dp.kickOff();
        
        for (String l : lines) {
            // The -1 limit keeps trailing empty fields, so idx still points at the intended column
            // when the last columns are blank.
            String[] fields = l.split(kDelim, -1);
            String text = fields[idx];

            List<String> sents = NLPUtils.BreakIntoSentences(text);
            String fullParse = "";
            for (String s: sents) {
                if (s.length() <= 0) {
                    continue;
                }
                // Each sentence is POS-tagged before parsing. All of a line's parses are
                // concatenated with spaces into one output field.
                fullParse += (" " + dp.parse(NLPUtils.nlp.tagSentence(s)));
            }
            bw.write(l + kDelim + fullParse.trim() + "\n");
        }
        dp.terminate();
        bw.close();
    }
    
    public static void main(String[] args) {
        // Takes the input path, the zero-based column index of the text, and the output path.
        String inputFile = args[0];
        int textIdx = Integer.parseInt(args[1]);
        String outputFile = args[2];
        
        try {
            ParseFile(inputFile, textIdx, outputFile);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
