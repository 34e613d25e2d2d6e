/*
 * Represents one parse tree node, nonterminal or leaf, linked to its parent and children, and
 * derives phrase facts from a head leaf tied to dependency relations. Building a child registers
 * it with its parent. setHead must run after the tree and dependencies exist: role, definiteness,
 * antecedent and referent lookups all read head and throw if it is null, while the head word,
 * lemma, tag and index methods fall back to a default.
 */
package edu.cmu.ml.rtw.users.matt.document;

import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Node {
  private String symbol;
  private boolean nonTerminal;
  private Tree tree;
  private Node parent;
  private String referent;
  private List<Node> children;
  /**
   * Reversed copy of children, built on first use and never rebuilt, so children added afterwards
   * are missing from it.
   */
  private List<Node> reverseChildren;
  /**
   * Null until setHead finds exactly one candidate or a head is set directly.
   */
  private TerminalNode head;

  public Node(String symbol, Node parent, boolean nonTerminal, Tree tree) {
    this.symbol = symbol;
    this.nonTerminal = nonTerminal;
    this.parent = parent;
    this.tree = tree;
    // Runs before this node's own children list exists, so only the parent's list must already be
    // created.
    if (parent != null) { this.parent.addChild(this); }
    children = new ArrayList<Node>();
  }

  /**
   * Depth-first walk with an explicit stack; children are pushed in reverse so they pop left to
   * right, giving the words in sentence order.
   */
  public String getYield() {
    String yield = "";
    ArrayList<Node> stack = new ArrayList<Node>();
    stack.add(this);
    while (!stack.isEmpty()) {
      Node n = stack.remove(stack.size() - 1);
      if (!n.nonTerminal) {
        if (yield.length() > 0) yield += " ";
        TerminalNode t = (TerminalNode) n;
        yield += t.getToken().getType();
      }
      for (Node child : n.getReverseChildren()) {
        stack.add(child);
      }
    }
    return yield;
  }

  public String getYieldMinusDeterminers() {
    List<TerminalNode> leaves = getLeaves();
    String yield = "";
    boolean seen_non_determiner = false;
    for (TerminalNode n : leaves) {
      Token t = n.getToken();
      // Only determiners before the first other word are skipped, e.g. leaves tagged DT NN for
      // "the dog" give "dog".
      if (t.getPartOfSpeech().equals("DT") && !seen_non_determiner) continue;
      seen_non_determiner = true;
      if (yield.length() > 0) yield += " ";
      yield += t.getType();
    }
    return yield;
  }

  public List<TerminalNode> getLeaves() {
    ArrayList<TerminalNode> leaves = new ArrayList<TerminalNode>();
    ArrayList<Node> stack = new ArrayList<Node>();
    stack.add(this);
    while (!stack.isEmpty()) {
      Node n = stack.remove(stack.size() - 1);
      if (!n.nonTerminal) {
        leaves.add((TerminalNode)n);
      }
      for (Node child : n.getReverseChildren()) {
        stack.add(child);
      }
    }
    return leaves;
  }

  /**
   * Returns the token number of the word this head is an appositive of, else of its nominal
   * subject dependent, else -1.
   */
  public int getDeterministicAntecedent() {
    // See if we have an appositive
    for (DependencyRelation gov : head.getGovernors()) {
      if (gov.getLabel().equals("appos")) {
        return gov.getGovernor().getToken().getNum();
      }
    }
    // Otherwise, subject
    for (DependencyRelation dep : head.getDependents()) {
      if (dep.getLabel().equals("nsubj")) {
        return dep.getDependent().getToken().getNum();
      }
    }
    return -1;
  }

  /**
   * The first governing relation whose label contains nsubj or equals dobj decides; otherwise a
   * head whose parent symbol is PRP$ is possessive.
   */
  public String getSyntacticRole() {
    for (DependencyRelation gov : head.getGovernors()) {
      if (gov.getLabel().contains("nsubj")) {
        return "subject";
      }
      else if (gov.getLabel().equals("dobj")) {
        return "object";
      }
    }
    if (head.getParent().getSymbol().equals("PRP$")) {
      return "possessive";
    }
    return "oblique";
  }

  public String getDefiniteness() {
    // Only the first det dependent counts: "the" in any case gives definite, any other determiner
    // indefinite.
    for (DependencyRelation dep : head.getDependents()) {
      if (dep.getLabel().equals("det")) {
        String determiner = dep.getDependent().getToken().getType();
        determiner = determiner.toLowerCase();
        if (determiner.equals("the")) return "definite";
        else return "indefinite";
      }
    }
    return "unspecified";
  }

  /**
   * E.g. an NP with DT and NN children gives "NP -> DT NN".
   */
  public String getCfgRule() {
    String rule = symbol + " ->";
    for (Node child : children) {
      rule += " " + child.symbol;
    }
    return rule;
  }

  public void setHead() {
    // Collect the sentence positions of all leaves in this phrase
    List<TerminalNode> leaves = getLeaves();
    Set<Integer> indices = new HashSet<Integer>();
    for (TerminalNode leaf : leaves) {
      indices.add(leaf.getToken().getNum());
    }

    // Look for leaves whose governor is not within the NP.
    Set<TerminalNode> possibleHeads = new HashSet<TerminalNode>();
    for (TerminalNode leaf : leaves) {
      // A governor index outside the phrase's token numbers means the leaf's dependency link
      // leaves the phrase, marking it as a head candidate.
      if (!indices.contains(leaf.getGovernorIndex())) {
        // Only consider this one if it accounts for a noun or pronoun.
        if (possibleNounPOS(leaf.getPos())) {
          possibleHeads.add(leaf);
        }
      }
    }

    // With zero or several candidates head is left as it was.
    if (possibleHeads.size() == 1) {
      head = possibleHeads.iterator().next();
    }
    else if (possibleHeads.size() == 0) {
    }
  }

  public void setHead(TerminalNode head) {
    this.head = head;
  }

  public Tree getTree() {
    return tree;
  }

  public TerminalNode getHead() {
    return head;
  }

  public String getHeadWord() {
    if (head == null) return null;
    return head.getToken().getType();
  }

  public String getLemma() {
    if (head == null) return null;
    return head.getToken().getLemma();
  }

  public String getHeadPos() {
    // A sentinel instead of null lets headIsProper and headIsPronoun give false and getNominalType
    // give common without a head.
    if (head == null) {
      return "UNKNOWN HEAD";
    }
    return head.getPos();
  }

  public boolean headIsProper() {
    // Substring match, so NNP and NNPS both count.
    return getHeadPos().contains("NNP");
  }

  public boolean headIsPronoun() {
    // Matches both PRP and PRP$.
    return getHeadPos().contains("PRP");
  }

  public String getNominalType() {
    if (headIsPronoun()) return "pronoun"; 
    if (headIsProper()) return "proper";
    return "common";
  }

  public String getKnownReferent() {
    return head.getToken().getKnownReferent();
  }

  public int getHeadIndex() {
    if (head == null) {
      return -1;
    }
    return head.getToken().getNum();
  }

  /**
   * Recursively prints the subtree, each child one level deeper.
   */
  public void print(int indent) {
    for (int i = 0; i < indent; i++) {
      System.out.print(" ");
    }
    Logger.log(symbol);
    for (Node child : children) {
      child.print(indent + 1);
    }
  }

  public Node getParent() {
    return parent;
  }

  public String getSymbol() {
    return symbol;
  }

  public void addChild(Node child) {
   children.add(child);
  }

  public List<Node> getChildren() {
    return children;
  }

  public void setReferent(String referent) {
    this.referent = referent;
  }

  public String getReferent() {
    return referent;
  }

  public List<Node> getReverseChildren() {
    if (reverseChildren == null) {
      reverseChildren = new ArrayList<Node>(children);
      Collections.reverse(reverseChildren);
    }
    return reverseChildren;
  }

  /**
   * True for any tag containing NN, such as NN, NNS, NNP and NNPS, and for PRP or PRP$ exactly.
   */
  public static boolean possibleNounPOS(String pos) {
    // Helper for finding the head of a phrase.
    if (pos.contains("NN")) return true;
    if (pos.equals("PRP")) return true;
    if (pos.equals("PRP$")) return true;
    return false;
  }

  /**
   * Uses children, head, the terminal flag and symbol, leaving out parent, tree and referent to
   * match equals; the hash recurses through the whole subtree.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((children == null) ? 0 : children.hashCode());
    result = prime * result + ((head == null) ? 0 : head.hashCode());
    result = prime * result + (nonTerminal ? 1231 : 1237);
    result = prime * result
        + ((symbol == null) ? 0 : symbol.hashCode());
    return result;
  }

  /**
   * Compares the same four fields as hashCode, recursing into children, so separate subtrees with
   * the same shape, symbols and head are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Node other = (Node) obj;
    if (children == null) {
      if (other.children != null)
        return false;
    } else if (!children.equals(other.children))
      return false;
    if (head == null) {
      if (other.head != null)
        return false;
    } else if (!head.equals(other.head))
      return false;
    if (nonTerminal != other.nonTerminal)
      return false;
    if (symbol == null) {
      if (other.symbol != null)
        return false;
    } else if (!symbol.equals(other.symbol))
      return false;
    return true;
  }
}
