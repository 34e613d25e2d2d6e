/*
 * Converts tab-separated crowd-labelled sentence lines into POS-tagged mention lines on standard
 * output. Each line holds a predicate, a noun phrase and a sentence whose answer is marked by span
 * tags. The sentence is cleaned and tagged with a Stanford tagger, then printed with a Span built
 * from the marked token positions.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

public class MTurkMentionConverter {
  public static void main(String[] args) throws Exception {
    String usage =
      "USAGE: MTurkMentionConverter <labeledSentencesFile>";
    if (args.length != 1) {
      System.out.println(usage);
      System.exit(1);
    }

    String inputFile = args[0];

    MaxentTagger pos =
      new MaxentTagger("edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");

    int cnt = 0;
    for (String line : FileUtility.readFileIntoList(inputFile)) {
      // Because cnt is incremented before printing, progress appears at 1, 101, 201 and so on.
      if (cnt++ % 100 == 0) System.err.println(cnt);
      String[] parts = line.split("\\t");
      String pred = parts[0];
      String np = parts[1];
      String sent = parts[2];

      //hack: get sentences with tagging that's good enough for processing
      //<span>->bgn ans, </span>-> ans end
      int i = 0;
      int ansBeg = -1;
      int ansEnd = -1;
      StringBuilder sb = new StringBuilder();
      for (String tok : sent.replace(" class=highlight", "").split(" ")) {
        // ansBeg and ansEnd stay -1 when a tag is missing; a one-token answer '<span>x</span>'
        // sets both to the same index.
        if (tok.startsWith("<span>")) { ansBeg = i; tok = tok.replaceFirst("^<span>", ""); }
        if (tok.endsWith("</span>")) { ansEnd = i; tok = tok.replace("</span>", ""); }
        if (tok.equals("&#44;")) tok = ",";
        sb.append(tok);
        sb.append(" ");
        i++;
      }
      //only output if at most 100 tokens
      if (i > 100) continue;

      String tmp = pos.tagTokenizedString(sb.toString().trim());
      //could do better here, but not that important
      tmp = tmp.replaceAll("_([^_]+)(\\b|$)", "/$1");

      Span s = new Span(ansBeg, ansEnd, np);
      System.out.println(String.format("%s\t%s\t0\t0\t0\t0\t0\t%s", pred, s, tmp));
    }
  }
}
