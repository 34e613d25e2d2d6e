/*
 * Turns tab-separated training lines into token-level BIO label sequences for sequence tagging.
 * Each line's third field is tokenized as the sentence, the label/text pairs from the fifth field
 * on give spans, and tokens are tagged by greedy left-to-right matching against those spans.
 * ReformatAndMerge groups the labels by tokenized sentence text, so several lines about the same
 * sentence yield one output row whose tokens carry colon-joined label sets. Reformat instead
 * prints a token line and a label line for each input line. Lines with no spans, or with no
 * matched tokens, are dropped, and all output goes to standard out.
 */
package edu.cmu.ml.rtw.micro.nary;

import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class KBPTrain2CRFTrain {
    /**
     * Prints one row per distinct tokenized sentence: the sentence, a tab, then one label set per
     * token, separated by spaces. When ignoreInstanceIdentity is false, each label also carries
     * the line's first field, so identical sentences from different lines keep distinct labels.
     */
    private static void ReformatAndMerge(String trainFile, 
            boolean ignoreInstanceIdentity) {
        ArrayList<String> lines = IoUtil.LoadFile(trainFile);
        OpenNLPProcessor textProcessor = new OpenNLPProcessor();
        
        // Maps tokenized sentence text to one label set per token; each set gathers labels from
        // every line with exactly that sentence. Output order follows HashMap iteration order.
        HashMap<String, ArrayList<HashSet>> sent2Labs = 
                new HashMap<String, ArrayList<HashSet>>();
        
        for (String l : lines) {
            String[] fields = l.split("\t", -1);
            String sentId = fields[0];
            String[] tokens = textProcessor.tokenizeSentence(fields[2]);
            HashMap<String, String> spans2Labels = 
                    new HashMap<String, String>();
            int maxSpanLen = 0;
            String relation = fields[3];

            // Fields from index 4 come in label/text pairs, and the bound fields.length - 1 stops
            // before an unpaired trailing field. Span text is re-tokenized and rejoined with
            // single spaces so it compares equal to spans built from sentence tokens. A repeated
            // text keeps the last label.
            for (int li = 4; li < fields.length - 1; li += 2) {
                if (!(fields[li].equals("OccursAt") || fields[li].equals("HoldsAt") || fields[li].equals("HoldsWithin") || fields[li].equals("ClippedForward") || fields[li].equals("ClippedBackward") || fields[li].equals("HoldsThroughout"))) {
                }
                String[] labToks = textProcessor.tokenizeSentence(fields[li + 1]);
                // The longest span, in tokens, caps how far the matcher looks ahead from each
                // token.
                maxSpanLen = (labToks.length > maxSpanLen) ? labToks.length : maxSpanLen;
                String lab = "";
                for (String s : labToks) lab += (" " + s);
                spans2Labels.put(lab.trim(), fields[li]);
            }

            // Zero means no span has any tokens, so nothing can match and the line is skipped.
            if (maxSpanLen == 0) {
                continue;
            }
            int totalBackgroundLabs = 0;
            ArrayList<String> labels = new ArrayList<String>();
            for (int ti = 0; ti < tokens.length; ti++) {
                String span = "";
                boolean isMatchFound = false;
                for (int si = ti; si < (ti + maxSpanLen) && si < tokens.length; si++) {
                    span += (" " + tokens[si]);
                    span = span.trim();
                    if (!spans2Labels.containsKey(span)) {
                        continue;
                    }
                    isMatchFound = true;
                    String lab = spans2Labels.get(span);
                    String instanceId = relation + "__";
                    if (!ignoreInstanceIdentity) instanceId += (sentId + "__");
                    for (int si2 = ti; si2 <= si; si2++) {
                        if (si2 == ti) labels.add(instanceId + "B-" + lab);
                        else labels.add(instanceId + "I-" + lab);
                    }
                    // Jumps to the span's last token; the outer ti++ then moves past it, so each
                    // token gets exactly one label.
                    ti = si;
                    break;
                }
                if (!isMatchFound) {
                    labels.add("O");
                    totalBackgroundLabs += 1;
                }
            }
            // A line whose tokens are all O carries no information and is skipped.
            if (totalBackgroundLabs == labels.size()) {
                continue;
            }
            int numToks = tokens.length;
            assert numToks == labels.size();
            String tokSent = "";
            for (int i = 0; i < numToks; i++) tokSent += (" " + tokens[i]);
            tokSent = tokSent.trim();
            // The first line with a given sentence creates an empty label set for each of its
            // tokens.
            if (!sent2Labs.containsKey(tokSent)) {
                ArrayList<HashSet> labSeq = new ArrayList<HashSet>();
                for (int ti = 0; ti < numToks; ti++) {
                    labSeq.add(new HashSet());
                }
                sent2Labs.put(tokSent, labSeq);
            }
            ArrayList<HashSet> singleSentSeq = sent2Labs.get(tokSent);
            for (int ti = 0; ti < numToks; ti++) {
                HashSet singleTokLabs = sent2Labs.get(tokSent).get(ti);
                singleTokLabs.add(labels.get(ti));
                // O is dropped once a real label joins the set, so a token shows O only if no line
                // labeled it.
                if (singleTokLabs.size() > 1 && singleTokLabs.contains("O"))
                    singleTokLabs.remove("O");
            }
        }
        //Output the merged result:        
        for (String l : sent2Labs.keySet()) {
            String fullLabString = "";
            for (int ti = 0; ti < sent2Labs.get(l).size(); ti++) {
                String singleTokLabStr = "";
                // Labels of one token are joined with colons in HashSet iteration order, and
                // tokens are joined with spaces.
                Iterator labIter = sent2Labs.get(l).get(ti).iterator();
                while (labIter.hasNext()) {
                    if (singleTokLabStr.length() > 0) singleTokLabStr += ":";
                    singleTokLabStr += labIter.next();
                }
                if (fullLabString.length() > 0) fullLabString += " ";
                fullLabString += singleTokLabStr;
            }
            System.out.println(l + "\t" + fullLabString);
        }
    }
    
    /**
     * Uses the same span matching as ReformatAndMerge but adds no relation or id prefix and does
     * no merging. Each kept line prints the space-joined tokens, then on the next line its labels,
     * one per token.
     */
    private static void Reformat(String trainFile) {
        ArrayList<String> lines = IoUtil.LoadFile(trainFile);
        OpenNLPProcessor textProcessor = new OpenNLPProcessor();
        
        for (String l : lines) {
            String[] fields = l.split("\t", -1);
            String[] tokens = textProcessor.tokenizeSentence(fields[2]);
            HashMap<String, String> spans2Labels = 
                    new HashMap<String, String>();
            int maxSpanLen = 0;
            String relation = fields[3];
            
            for (int li = 4; li < fields.length - 1; li += 2) {
                if (!(fields[li].equals("OccursAt") || fields[li].equals("HoldsAt") || fields[li].equals("HoldsWithin") || fields[li].equals("ClippedForward") || fields[li].equals("ClippedBackward") || fields[li].equals("HoldsThroughout"))) {
                }
                String[] labToks = textProcessor.tokenizeSentence(fields[li + 1]);
                maxSpanLen = (labToks.length > maxSpanLen) ? labToks.length : maxSpanLen;
                String lab = "";
                for (String s : labToks) lab += (" " + s);
                spans2Labels.put(lab.trim(), fields[li]);
            }
            if (maxSpanLen == 0) {
                continue;
            }
            int totalBackgroundLabs = 0;
            ArrayList<String> labels = new ArrayList<String>();
            for (int ti = 0; ti < tokens.length; ti++) {
                String span = "";
                boolean isMatchFound = false;
                for (int si = ti; si < (ti + maxSpanLen) && si < tokens.length; si++) {
                    span += (" " + tokens[si]);
                    span = span.trim();
                    if (!spans2Labels.containsKey(span)) {
                        continue;
                    }
                    isMatchFound = true;
                    String lab = spans2Labels.get(span);
                    for (int si2 = ti; si2 <= si; si2++) {
                        if (si2 == ti) labels.add("B-" + lab);
                        else labels.add("I-" + lab);
                    }
                    ti = si;
                    break;
                }
                if (!isMatchFound) {
                    labels.add("O");
                    totalBackgroundLabs += 1;
                }
            }
            if (totalBackgroundLabs == labels.size()) {
                continue;
            }
            assert tokens.length == labels.size();
            String op = "";
            for (int i = 0; i < tokens.length; i++) {
                op += (" " + tokens[i]);
            }
            System.out.println(op.trim());
            op = "";
            for (int i = 0; i < labels.size(); i++) {
                op += (" " + labels.get(i));
            }
            System.out.println(op.trim());
        }
    }

    public static void main(String[] args) {
        // Expects the training file path and a flag. Boolean.parseBoolean treats anything other
        // than "true" (ignoring case) as false.
        boolean ignoreInstanceIdentity = Boolean.parseBoolean(args[1]);
        ReformatAndMerge(args[0], ignoreInstanceIdentity);
    }
}
