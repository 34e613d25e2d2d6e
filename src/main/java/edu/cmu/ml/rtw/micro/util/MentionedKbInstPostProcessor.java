/*
 * Keeps the KB instances that are mentioned often enough, then prints the relation entries that no
 * instance matched. Two mention-count files are loaded through taf into one TrieTypedLexicon,
 * keeping entries at or above the category or relation minimum. Each KB instance from stdin is
 * looked up under every alias, or alias pair for relations, and matches are printed. Last, the
 * relation file is read again and lines whose key was never matched are printed as well.
 */
package edu.cmu.ml.rtw.micro.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class MentionedKbInstPostProcessor {
  static int minCatMenCnt;
  static int minRelMenCnt;
  /**
   * Counts entries accepted by taf; main resets it between the two loads so each message reports
   * one file.
   */
  static int loaded = 0;

  public static TrieTypedLexicon.TypeAssociationFactory taf = 
  		new TrieTypedLexicon.TypeAssociationFactory() {
    public void create(String [] parts, TrieTypedLexicon lexicon) {
      if (parts.length != 4) return;
      //insert key -> <cat> \t <menCnt>
      boolean isRel = parts[1].contains(" || ");
      int cnt = Integer.parseInt(parts[3]);
      if ((isRel && cnt < minRelMenCnt) || (!isRel && cnt < minCatMenCnt)) return;
      loaded++;
      lexicon.add(new String(parts[1]), new String(parts[2] + "\t" + parts[3]));
    }
  };

  public static void main(String[] args) throws Exception {
    String usage =
      "MentionedKbInstPostProcessor <mentioned-cat-insts-file> <mentioned-rel-insts-file> <minCatMenCnt> <minRelMenCnt> < <KB-insts> > <output-file>";
    if (args.length != 4) {
      System.err.println(usage);
      System.exit(1);
    }
    minCatMenCnt = Integer.parseInt(args[2]);
    minRelMenCnt = Integer.parseInt(args[3]);

    TrieTypedLexicon lex = new TrieTypedLexicon(300000000);
    lex.load(args[0], taf);
    System.err.println("\n" + loaded + " category entries loaded\n");
    loaded = 0;
    lex.load(args[1], taf);
    System.err.println("\n" + loaded + " relation entries loaded\n");
    TrieTypedLexicon rels = new TrieTypedLexicon(300000000);

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line = "";
    while ((line = in.readLine()) != null) {
      String [] parts = line.split("\\t");
      // Three fields are a category instance and four a relation instance, with aliases in a field
      // separated by ' ## '; other line shapes are ignored.
      if (parts.length == 3) {
	//category insts
	for (String s : parts[1].split(" ## ")) {
	  Set<String> res = lex.get(s);
	  if (res != null) {
	    // Only one value of the lookup set is printed, and which one depends on the set's
	    // iteration order.
	    System.out.println(String.format("%s\t%s\t%s", 
					     parts[0], s, res.iterator().next()));
	  }
	}
      } else if (parts.length == 4) {
	//relation insts
	for (String s1 : parts[1].split(" ## ")) {
	  for (String s2 : parts[2].split(" ## ")) {
	    String inst = s1 + " || " + s2;
	    Set<String> res = lex.get(inst);
	    if (res != null) {
	      System.out.println(String.format("%s\t%s\t%s",
					       parts[0], inst, res.iterator().next()));
	      // Matched relation keys are recorded so the final pass can tell which entries were used.
	      rels.add(inst, parts[0]);
	    }
	  }
	}
      }
    }

    in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(args[1]))));
    int cnt = 0;
    // The relation file is read again as gzip, and a line is printed when its second field was
    // never matched above, which includes entries dropped for low counts.
    while ((line = in.readLine()) != null) {
      cnt++;
      // Every million lines, prints the count and memory use.
      if (cnt % 1000000 == 0) { System.err.println(cnt); Util.printMemUsage(); }
      String [] parts = line.split("\\t");
      Set<String> res = rels.get(parts[1]);
      if (res == null) {
	System.out.println(line);
      }
    }
    in.close();
  }
}
