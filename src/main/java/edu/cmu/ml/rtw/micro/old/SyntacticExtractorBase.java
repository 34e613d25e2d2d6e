package edu.cmu.ml.rtw.micro.old;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.nps.TreeBasedNpFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helper functions and parameters for syntactic extractors.
 */
public class SyntacticExtractorBase {
  static Logger log = Logger.getLogger(SyntacticExtractorBase.class);
  // used to filter "to be" phrases
  static Set<String> beWords = new HashSet<String>();
  static {
    beWords.add("be");
    beWords.add("am");
    beWords.add("are");
    beWords.add("is");
    beWords.add("was");
    beWords.add("were");
  }

  /**
   * Helper function used by syntactic extractors. Returns the 0-based indices of the dependents and the head of the
   * given node that are not in the blacklist.
   */
  public static List<Integer> getNeighbors(Tree node, List<Integer> blacklist, Sentence sent) {
    List<Integer> ret = new ArrayList<Integer>();
    // Dependent and head indices from the sentence are 1-based with 0 as the root. They are
    // shifted to 0-based, and the blacklist is compared against the shifted values.
    for (Integer i : Tree.getDepInds(node.index, sent)) {
      if (!blacklist.contains(i - 1)) {
        ret.add(i - 1);
      }
    }
    // A root head (0) becomes -1 here and is then excluded by the hd > 0 check, so the root is
    // never returned.
    if (!blacklist.contains(sent.getHead(node.index - 1) - 1)) {
      int hd = sent.getHead(node.index - 1);
      if (hd > 0) {
        ret.add(hd - 1);
      }
    }
    return ret;
  }

  /**
   * Detects sentences that look like what would show up on web spam. These are sentences with a long list of items.
   * An example would be:
   * 
   * <pre>
   * Access to our world-wide assets includes Indianapolis Maryland Heights Cincinnati North Las Vegas Omaha Palm Springs Palmdale Los Angeles Rialto Wildomar Tulare Boise Twin Falls Utica Birmingham Evansville Houston Maysville Wilmington Brea Tampa Memphis Charlotte Fayetteville Baltimore Jessup Allentown Delaware Breezewood Laurel Camden Montvale Carlisle Woodbridge York Los Angeles Cleveland Springfield Garden City Burnsville Bohemia Columbia Moose Lake Binghamton Elkton Fort Lauderdale Ocala Gainesville Rogersville Lexington Baytown Baton Rouge Jackson Conroe N Billerica Centennial Grand Rapids Bloomington Lincoln Newark Wilson Lima Phoenix Thatcher Tucson .
   * </pre>
   */
  public static boolean looksLikeWebSpam(Sentence sent) {
    // see if the sentence looks like webspam (list of items)
    // this is indicated by a run of consecutive tokens which all share the same head and dependency
    // relation
    int nounCnt = 0;
    // if the token shares the same parent and dep rel, we consider them the same "item" in the list
    String lastDeprel = "";
    // The initial -1 makes the first token start a run. nounCnt counts the tokens after the first
    // one in a run, so reaching 8 means 9 consecutive tokens share a head and dependency relation.
    int lastHead = -1;
    for (int i = 0; i < sent.size(); i++) {
      if (sent.getHead(i) == lastHead && sent.getDepRel(i).equals(lastDeprel)) {
        nounCnt++;
        if (nounCnt == 8) {
          return true;
        }
      }
      else {
        // reset counter
        nounCnt = 0;
        lastDeprel = sent.getDepRel(i);
        lastHead = sent.getHead(i);
      }
    }
    return false;
  }

  /**
   * Extracts a pattern representing the path between two nodes in a sentence. The path is extracted by going up the
   * tree and finding the least common parent.
   * 
   * @return the ParsePattern, or null if the nodes do not share the same node below the root
   */
  public static ParsePattern extractParsePattern(Tree node1, Tree node2, Sentence sent, boolean useArgLabels) {
    return extractParsePattern(node1, node2, sent, useArgLabels, true);
  }

  /**
   * @param useArgLabels
   *          use ARG1 and ARG2 tags when the nodes match configuration
   * @param includeEnds
   *          passed on to the created ParsePattern
   * @return the ParsePattern, or null if the nodes do not share the same node below the root
   */
  public static ParsePattern extractParsePattern(Tree node1, Tree node2, Sentence sent,
      boolean useArgLabels, boolean includeEnds) {
    // create the pattern object
    ParsePattern patt = new ParsePattern(sent, node1, node2, useArgLabels, includeEnds);
    // compute the path from each node to the root, and find the common parent
    // dependency types of each. Then cut off the common chunk and build the pattern
    // from the remaining nodes.
    int len = sent.size();
    // Note: links are represented using node indices rather than the objects themselves.
    List<Integer> path1 = new ArrayList<Integer>();
    List<Integer> path2 = new ArrayList<Integer>();
    // TODO: should we convert the arg index to 0-based?
    path1.add(node1.index);
    path2.add(node2.index);
    // Both paths climb toward the root using 1-based indices, stopping once they reach 0. The len
    // bound caps each path at len + 1 entries.
    for (int i = 1; i <= len; i++) {
      if (i == path1.size()) {
        if (path1.get(i - 1) > 0) {
          // add index of parent of last node to path1
          path1.add(sent.getHead(path1.get(i - 1) - 1));
        }
      }
      if (i == path2.size()) {
        if (path2.get(i - 1) > 0) {
          // add index of parent of last node to path2
          path2.add(sent.getHead(path2.get(i - 1) - 1));
        }
      }
    }
    // test if second-to-last nodes in paths are the same (indicating same root->sent "boundary node")
    if (path1.get(path1.size() - 2).intValue() != path2.get(path2.size() - 2).intValue())
      return null;

    // trim off shared tail of both paths
    {
      List<Integer> longer;
      List<Integer> shorter;
      if (path2.size() > path1.size()) {
        longer = path2;
        shorter = path1;
      }
      else {
        longer = path1;
        shorter = path2;
      }
      // This walks back from the root end while the two paths agree. Longer then keeps its entries
      // through end1+1, which includes the lowest common ancestor, while shorter drops it so the
      // ancestor appears only once. For example, [5,3,2,0] and [7,3,2,0] become [5,3] and [7], and
      // the joined path is [5,3,7].
      int end1 = longer.size() - 1, end2 = shorter.size() - 1;
      while (end2 >= 0 && (longer.get(end1).intValue() == shorter.get(end2).intValue())) {
        end1--;
        end2--;
      }
      for (int i = longer.size() - 1; i > end1 + 1; i--) {
        longer.remove(i);
      }
      for (int i = shorter.size() - 1; i > end2; i--) {
        shorter.remove(i);
      }
    }

    // create pattern by joining the two paths
    // add nodes from path2 backwards
    for (int i = path2.size() - 1; i >= 0; i--) {
      path1.add(path2.get(i));
    }

    for (Integer n : path1) {
      patt.addNode(n);
    }


    return patt;
  }
  
  public static void main(String[] args) throws Exception {
    // A manual check: parses a fixed tagged sentence and prints the NPs found in it.
    String sentStr = "Summaries/NNS/O/0/ROOT of/IN/O/1/prep Sunday/NNP/DATE/5/poss 's/POS/O/3/possessive games/NNS/O/2/pobj in/IN/O/1/prep the/DT/O/8/det Bundesliga/NNP/MISC/6/pobj/1:13 ,/,/O the/DT/O/14/det German/JJ/MISC/14/amod first-division/NN/O/14/nn football/NN/O/14/nn league/NN/O/8/appos/1:7 -LRB-/-LRB-/O home/NN/O/17/nn team/NN/O/1/dep listed/VBN/O/17/partmod first/RB/O/18/advmod -RRB-/-RRB-/O :/:/O Borussia/NNP/ORGANIZATION/23/nn Moenchengladbach/NNP/ORGANIZATION/1/dep/1:25 1/CD/NUMBER/23/num ,/,/O Stuttgart/NNP/ORGANIZATION/23/appos/1:22 3/CD/NUMBER/26/num Moenchengladbach/NNP/O/26/dep :/:/O Rob/NNP/PERSON/31/nn Friend/NNP/PERSON/1/dep -LRB-/-LRB-/O 60/CD/NUMBER/31/appos -RRB-/-RRB-/O ././O";
    Sentence sent = Sentence.fromString(sentStr);
    System.out.println(sent);
    for(NounPhrase np : TreeBasedNpFinder.findNPs(sent, Tree.loadSubtrees(sent),false)) {
      System.out.println(np);
    }
  }
}
