package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import edu.cmu.ml.rtw.users.matt.document.DependencyRelation;
import edu.cmu.ml.rtw.users.matt.document.Node;
import edu.cmu.ml.rtw.users.matt.document.TerminalNode;
import edu.cmu.ml.rtw.users.matt.document.Token;
import edu.cmu.ml.rtw.users.matt.document.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to pull out semantic features and lookup strings from Node objects.
 */
public class NodeFeatureExtractor {
  private Set<String> allowed_dependencies;

  public NodeFeatureExtractor() {
    // Only these dependency labels produce modifier features in getSemFeatures.
    String[] dep_array = {"nsubj", "agent", "dobj", "nsubjpass", "appos", "nn"};
    allowed_dependencies = new HashSet<String>(Arrays.asList(dep_array));
  }

  /**
   * Get semantic features for this node: the head word, modifiers of the
   * head word, etc.  The dictionary is a parameter instead of a member
   * variable, so a single dict can be used with both discourse and semantic
   * features.
   * features the head word itself
   * -if it's a common pos: common-head_W
   * -if it's a proper pos: proper-head_W
   * -if it's a PRP pos: pro-nom_W
   * -if it's a PRP$ pos: pro-poss_W
   * modifiers of the head word
   * -all governors: gov-d_W for all allowed governing dependencies d
   * -all dependents: d_W for all allowed dependencies
   */
  public List<MultinomialFeature> getSemFeatures(Node node, Dictionary dict) {
    List<MultinomialFeature> features = new ArrayList<MultinomialFeature>();
    // ************* Get the head word *****************
    TerminalNode head = node.getHead();
    // A node with no head gives an empty list, whereas getLookupStrings returns null.
    if (head == null) return features;
    // The POS is taken from the symbol of the head terminal's parent node.
    String pos = head.getParent().getSymbol();
    // A head with any other POS gets no head feature but still gets modifier features.
    if (pos.equals("NNP") || pos.equals("NNPS")) features.add(new MultinomialFeature(dict.getIndex("proper-head"), dict.getIndex(head.getToken().getType())));
    else if (pos.equals("NN") || pos.equals("NNS")) features.add(new MultinomialFeature(dict.getIndex("common-head"), dict.getIndex(head.getToken().getType())));
    else if (pos.equals("PRP")) features.add(new MultinomialFeature(dict.getIndex("pro-nom"), dict.getIndex(head.getToken().getType())));
    else if (pos.equals("PRP$")) features.add(new MultinomialFeature(dict.getIndex("pro-poss"), dict.getIndex(head.getToken().getType())));

    // ***************** get modifiers of the head word *****************
    for (DependencyRelation gov : head.getGovernors()) {
      String label = gov.getLabel();
      if (!allowed_dependencies.contains(label)) continue;
      // The feature type is "gov-" plus the label, such as "gov-nsubj". The governor's word is the
      // value.
      features.add(new MultinomialFeature(dict.getIndex("gov-" + gov.getLabel()), dict.getIndex(gov.getGovernor().getToken().getType())));
    }
    for (DependencyRelation dep : head.getDependents()) {
      String label = dep.getLabel();
      if (!allowed_dependencies.contains(label)) continue;
      String type = dep.getDependent().getToken().getType();
      if (label.equals("nn")) {
        pos = dep.getDependent().getToken().getPartOfSpeech();
        // NNP is proper noun, NNPS is plural proper noun
        if (pos.equals("NNP") || pos.equals("NNPS")) label = "nnp";
      }
      features.add(new MultinomialFeature(dict.getIndex(label), dict.getIndex(type)));
    }
    return features;
  }

  /**
   * Get various strings for this node to look up in the knowledge base.
   * Supports string -> index in dict.
   */
  public Map<String, Integer> getLookupStrings(Node node, Dictionary dict) {
    TerminalNode head = node.getHead();
    if (head == null) return null;
    Map<String, Integer> lookup_strings = new HashMap<String, Integer>();
    // Every lookup string is lowercased before it is indexed.
    String string = node.getYieldMinusDeterminers().toLowerCase();
    lookup_strings.put("yield minus determiners", dict.getIndex(string));
    addExpandedLookupStrings(node, dict, lookup_strings);
    return lookup_strings;
  }

  /**
   * Find string-based features for entity lookup.
   * -"expanded head": head word with all directly preceding noun-compound
   * modifiers.
   * -"lemma": the lemma for the head word, if this isn't a multi-token name.
   * -"expanded proper head": same as above, but only use leading nouns which
   * are NNP.
   * -"no middle name": If the expanded proper head has form FIRST MIDDLE LAST,
   * form FIRST LAST.
   * -"possible city": leading proper nouns where there's a comma between
   * them and the previous chunk of proper nouns.  Used in guessing whether X
   * in "Y, X" is a place name.
   *
   * Parentheticals are handled with the skip flag: once we hit a "-RRB-" (or
   * closing quote), we start skipping tokens.  Once we hit a "-LRB-" (or
   * opening quote), we start keeping tokens again.
   */
  private void addExpandedLookupStrings(Node node, Dictionary dict, Map<String, Integer> lookup_strings) {
    TerminalNode head = node.getHead();
    String headWordStr = head.getToken().getType();
    // words of "nn" dependents of the head, indexed by token number
    Map<Integer, String> nns = new HashMap<Integer, String>();
    // words of NNP "nn" dependents of the head, indexed by token number
    Map<Integer, String> proper_nns = new HashMap<Integer, String>();
    // Only "nn" dependents count. They are keyed by token number so the walks below can test the
    // token at each position.
    for (DependencyRelation dep : head.getDependents()) {
      if (dep.getLabel().equals("nn")) {
        int num = dep.getDependent().getToken().getNum();
        String type = dep.getDependent().getToken().getType();
        nns.put(num, type);
        Token t = dep.getDependent().getToken();
        // Only NNP counts for the proper walks, not NNPS.
        if (t.getPartOfSpeech().equals("NNP")) {
          proper_nns.put(num, type);
        }
      }
    }
    Tree tree = node.getTree();
    // The walk moves leftward, starting from position getHeadIndex() - 1.
    int index = node.getHeadIndex() - 1;
    boolean skip = false;
    TerminalNode t_node = tree.getTerminalNode(index);
    if (t_node != null) {
      String type = t_node.getToken().getType();
      // A closing bracket or quote right before the head starts a skipped parenthetical.
      if (type.equals("-RRB-") || type.equals("''")) {
        skip = true;
      }       
    }

    // The walk continues while the token is an nn dependent or lies inside a skipped span. The
    // first other token stops it.
    while (index >= 0 && (nns.containsKey(index) || skip)) {
      // Skipped tokens, including both brackets, never enter the string. For example, nn
      // dependents "new" and "york" before the head "city" give "new york city".
      if (!skip) {
        String prefix = nns.get(index) + " ";
        headWordStr = prefix + headWordStr;
      }
      t_node = tree.getTerminalNode(index);
      if (t_node != null) {
        String type = t_node.getToken().getType();
        if (type.equals("-RRB-") || type.equals("''")) skip = true;
        else if (type.equals("-LRB-") || type.equals("``")) skip = false;
      }
      index--;
    }
    headWordStr = headWordStr.toLowerCase();
    lookup_strings.put("expanded head", dict.getIndex(headWordStr));

    // A lemma is added only for single-word expansions, so multi-token names get none.
    if (!headWordStr.contains(" ")) {
      String lemma = node.getLemma().toLowerCase();
      lookup_strings.put("lemma", dict.getIndex(lemma));
    }

    // This repeats the walk above, restricted to NNP dependents.
    index = node.getHeadIndex() - 1;
    headWordStr = head.getToken().getType();
    skip = false;
    t_node = tree.getTerminalNode(index);
    if (t_node != null) {
      String type = t_node.getToken().getType();
      if (type.equals("-RRB-") || type.equals("''")) {
        skip = true;
      }       
    }
    while (index >= 0 && (proper_nns.containsKey(index) || skip)) {
      if (!skip) {
        String prefix = proper_nns.get(index) + " ";
        headWordStr = prefix + headWordStr;
      }
      t_node = tree.getTerminalNode(index);
      if (t_node != null) {
        String type = t_node.getToken().getType();
        if (type.equals("-RRB-") || type.equals("''")) skip = true;
        else if (type.equals("-LRB-") || type.equals("``")) skip = false;
      }
      index--;
    }
    headWordStr = headWordStr.toLowerCase();
    lookup_strings.put("expanded proper head", dict.getIndex(headWordStr));

    // Special case to handle FIRST MIDDLE LAST.
    String[] parts = headWordStr.split(" ");
    // Only exactly three words qualify: "a b c" yields "a c".
    if (parts.length == 3) {
      String name_str = parts[0] + " " + parts[2];
      lookup_strings.put("no middle name", dict.getIndex(name_str));
    }

    // See javadoc for details of how commas are handled.
    index = node.getHeadIndex() - 1;
    headWordStr = head.getToken().getType();
    boolean add_possible_city = false; 
    // Unlike the walks above, this one stops before position 0, does not skip parentheticals, and
    // continues past comma tokens.
    while (index > 0 && (proper_nns.containsKey(index) || node.getTree().getTerminalNode(index).getPos().equals(","))) {
      if (!proper_nns.containsKey(index)) headWordStr = ", " + headWordStr;
      else {
        // A proper noun just left of a comma joins it directly: "a" before ", b" gives "a, b" and
        // marks a possible city.
        if (headWordStr.charAt(0) == ',') {
          headWordStr = proper_nns.get(index) + headWordStr;
          add_possible_city = true;
        } else {
          headWordStr = proper_nns.get(index) + " " + headWordStr;
        }
      }
      index--;
    }
    // This is stored only when some proper noun came before a comma.
    if (add_possible_city) {
      headWordStr = headWordStr.toLowerCase();
      lookup_strings.put("possible city", dict.getIndex(headWordStr));
    }
  }
}
