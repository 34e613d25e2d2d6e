/*
 * Holds one parsed sentence: its tokens keyed by 1-based token number, the constituency Tree built
 * from them, and the dependency relations attached to the tree's terminals. Callers must follow
 * this order: addToken for every token, then initializeTree, then addDependencyRelation for each
 * arc, then finalizeNodes. finalizeNodes sets noun-phrase heads and builds the cached deduplicated
 * phrase list and the head-to-phrase map. getDependencyPath walks single-governor chains up from
 * two terminals and joins them at their lowest shared node.
 */
package edu.cmu.ml.rtw.users.matt.document;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sentence {
  private Tree tree;
  private final int index;
  private Map<Integer, Token> tokens = new HashMap<>();
  private List<Node> nps;
  /**
   * Maps each kept phrase's head terminal to that phrase. It stays empty until
   * getNonDuplicateNounPhrases first runs.
   */
  private Map<TerminalNode, Node> np_heads = new HashMap<>();

  public Sentence(int index) {
    this.index = index;
  }

  public void addToken(Token token) {
    tokens.put(token.getNum(), token);
  }

  public Token getToken(int num) {
    return tokens.get(num);
  }

  public int getIndex() {
    return index;
  }

  public int length() {
    return tokens.size();
  }

  public void initializeTree(String sExpr) {
    List<Token> tokenList = new ArrayList<>();
    // Assumes token numbers run from 1 to n with no gaps. A gap puts null into the list, and
    // Tree.fromSExpression binds leaves to that list by position.
    for (int i = 1; i < tokens.size() + 1; i++) {
      tokenList.add(tokens.get(i));
    }
    tree =  Tree.fromSExpression(sExpr, tokenList, this);
  }

  public Tree getTree() {
    return tree;
  }

  public void finalizeNodes() {
    List<Node> nps = getNounPhrases();
    for (Node n : nps) {
      n.setHead();
    }
    // Heads must be set before this first call, because the list and np_heads are cached here and
    // never recomputed.
    getNonDuplicateNounPhrases();
  }

  public List<Node> getNounPhrases() {
    ArrayList<String> types = new ArrayList<>();
    types.add("NP");
    types.add("PRP$");
    return tree.getNodesOfTypes(types);
  }

  public TerminalNode getGovernor(TerminalNode node) {
    int index = node.getGovernorIndex();
    if (index == -1) {
      return null;
    }

    return getTerminalNode(index);
  }

  public List<Node> getNonDuplicateNounPhrases() {
    if (nps != null) {
      return nps;
    }
    List<Node> nodes = new ArrayList<Node>();
    Set<Integer> seenTokens = new HashSet<Integer>();
    for (Node n : getNounPhrases()) {
      // Only the first phrase in traversal order is kept for each head token, so a nested NP
      // sharing a head with its enclosing NP is dropped. Phrases with head index -1 are dropped
      // too.
      if (!seenTokens.contains(n.getHeadIndex()) &&
         (n.getHeadIndex() != -1)) {
        nodes.add(n);
        seenTokens.add(n.getHeadIndex());
        np_heads.put(n.getHead(), n);
     }
    }
    nps = nodes;
    return nodes;
  }

  public Node getNpHeadedBy(TerminalNode head) {
    return np_heads.get(head);
  }

  public int getTreeDistance(int left_index, int right_index) {
    return tree.getTreeDistance(getTerminalNode(left_index), getTerminalNode(right_index));
  }

  public DependencyPath getDependencyPath(TerminalNode left, TerminalNode right) {
    // Trace the dependency parents of left and right back to the root,
    // then trace backwards to find the last common node.
    List<Pair<TerminalNode, DependencyPath>> left_ancestors = Lists.newArrayList();
    List<Pair<TerminalNode, DependencyPath>> right_ancestors = Lists.newArrayList();

    TerminalNode current = left;
    DependencyPath currentPath = new DependencyPath();
    Set<TerminalNode> seen = new HashSet<>();
    do {
      // Entries are prepended, so index 0 ends up as the topmost governor reached and the last
      // entry is left itself with an empty path. Each entry pairs a node with the path from left
      // up to that node.
      left_ancestors.add(0, new Pair<TerminalNode, DependencyPath>(current, currentPath));
      seen.add(current);
      TerminalNode prev = current;
      current = getGovernor(current);
      // The walk stops at a token with no governor, or when a governor repeats, so a cyclic
      // annotation such as a relative clause cannot loop forever.
      if (current == null || seen.contains(current))
        break;
      // The path is copied before it is extended so that earlier entries keep their shorter paths.
      // Only the first governor relation the HashSet yields is followed.
      currentPath = currentPath.copy();
      currentPath.addDependency(prev.getGovernors().iterator().next());
    } while (true);

    current = right;
    currentPath = new DependencyPath();
    seen.clear();
    do {
      right_ancestors.add(0, new Pair<TerminalNode, DependencyPath>(current, currentPath));
      seen.add(current);
      TerminalNode prev = current;
      current = getGovernor(current);
      if (current == null || seen.contains(current))
        break;
      currentPath = currentPath.copy();
      currentPath.addDependency(prev.getGovernors().iterator().next());
    } while (true);

    int last_common_index = -1;
    int current_index = 0;
    // Both chains are compared from their top ends. The same node at the same index marks shared
    // ancestry, and last_common_index ends at the lowest such node.
    while (true) {
      TerminalNode leftNode = null, rightNode = null;
      if (current_index < left_ancestors.size())
        leftNode = left_ancestors.get(current_index).getLeft();
      if (current_index < right_ancestors.size())
        rightNode = right_ancestors.get(current_index).getLeft();
      // When both chains are exhausted, null means no shared node was found at the same depth.
      // Otherwise left's path up to the shared node is merged with right's path, flipped.
      if (leftNode == null && rightNode == null) {
        if (last_common_index == -1) {
          return null;
        }
        return left_ancestors
            .get(last_common_index)
            .getRight()
            .merge(right_ancestors.get(last_common_index).getRight().flip());
      }
      if (leftNode == rightNode) {
        last_common_index = current_index;
      }
      // If left lies on right's chain, right's path up to left is flipped so that the result
      // starts at left.
      if (left.equals(rightNode)) {
        return right_ancestors.get(current_index).getRight().flip();
      }
      if (right.equals(leftNode)) {
        return left_ancestors.get(current_index).getRight();
      }
      current_index++;
    }
  }

  @Override
  public String toString() {
    return tree.getRoot().getYield();
  }

  public void printTree() {
    tree.print();
  }

  public void addDependencyRelation(int gov, int dep, String label) {
    tree.addDependencyRelation(gov, dep, label);
  }

  public TerminalNode getTerminalNode(int index) {
    return tree.getTerminalNode(index);
  }
}
