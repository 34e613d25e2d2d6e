/*
 * Builds a constituency tree from a parse S-expression and keeps its leaves indexed by token
 * number. fromSExpression scans the string once and binds each leaf word to the next Token in list
 * order. The terminals map is how Sentence and addDependencyRelation find leaves, and
 * getTreeDistance and getNodesOfTypes answer structural queries on the finished tree.
 */
package edu.cmu.ml.rtw.users.matt.document;

import edu.cmu.ml.rtw.users.matt.util.Logger;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tree {
  private Node root;
  private Map<Integer, TerminalNode> terminals = new HashMap<>();
  private final Sentence sentence;

  private Tree(String sExpr, Sentence sentence) {
    this.sentence = sentence;
  }

  public static Tree fromSExpression(String sExpr, List<Token> tokens, Sentence sentence) {
    sExpr = sExpr.trim();
    int tokenNum = 0;
    int c = 0;
    Tree tree;
    // A leading "(ROOT " is consumed and replaced by the synthetic root. Any other input is parsed
    // from offset 0 beneath a new ROOT node.
    if (!sExpr.substring(0, 6).equals("(ROOT ")) {
      tree = new Tree(sExpr, sentence);
      tree.root = new Node("ROOT", null, true, tree);
    } else {
      c = 6;
      tree = new Tree(sExpr, sentence);
      tree.root = new Node("ROOT", null, true, tree);
    }
    Node currentNode = tree.root;
    while (c < sExpr.length()) {
      if (sExpr.charAt(c) == '(') {
        int end = c;
        while (sExpr.charAt(end) != ' ')  {
          end = end + 1;
        }
        String label = sExpr.substring(c + 1, end);
        currentNode = new Node(label, currentNode, true, tree);
        c = end;
      } else if (sExpr.charAt(c) == ')') {
        currentNode = currentNode.getParent();
      } else if (sExpr.charAt(c) == ' ') {
      } else {
        // A leaf word runs up to the next ')', which closes its preterminal. The word text is
        // unused and the next token is bound instead. Example: in (NP (NN man) (VBD left)), man
        // binds to tokens[0].
        int end = c;
        while (sExpr.charAt(end) != ')') {
          // Some tokens seem to be poorly formatted. These
          // spaces don't seem to affect the correctness of the
          // parse.
          if (sExpr.charAt(end) == ' ')  {
            Logger.log("Uh oh... Something's wrong");  
            Logger.log(sExpr);
          }
          end = end + 1;
        }
        String label = sExpr.substring(c, end);

        TerminalNode t = new TerminalNode(tokens.get(tokenNum), currentNode, tree);
        tree.terminals.put(t.getToken().getNum(), t);
        // The ')' after the word is skipped by the c++ below rather than by the ')' branch, so the
        // step up to the parent happens here.
        currentNode = currentNode.getParent();
        tokenNum++;
        c = end;
      }
      c++;
    }
    return tree;
  }

  // Returns a list of nodes with the specified labels.
  public List<Node> getNodesOfTypes(List<String> types) {
    ArrayList<Node> nodes = new ArrayList<>();
    ArrayList<Node> stack = new ArrayList<>();
    stack.add(root);
    while (!stack.isEmpty()) {
      // A node is checked when it is popped, before its children are pushed, so a parent is always
      // listed ahead of its descendants.
      Node n = stack.remove(stack.size() - 1);
      if (types.contains(n.getSymbol())) {
        nodes.add(n);
      }
      for (Node child : n.getReverseChildren()) {
        stack.add(child);
      }
    }
    return nodes;
  }

  public void print() {
    root.print(0);
  }

  public Node getRoot() {
    return root;
  }

  public Sentence getSentence() {
    return sentence;
  }

  public int getTreeDistance(TerminalNode left, TerminalNode right) {
    List<Pair<Node, Integer>> left_ancestors = new ArrayList<Pair<Node, Integer>>();
    List<Pair<Node, Integer>> right_ancestors = new ArrayList<Pair<Node, Integer>>();

    Node current = left.getParent();
    // Distances count edges up from the terminal, with its parent at 1. The lists are prepended,
    // so index 0 is the root.
    int dist = 1;
    while (current != null) {
      left_ancestors.add(0, new Pair<Node, Integer>(current, dist));
      current = current.getParent();
      dist++;
    }

    current = right.getParent();
    dist = 1;
    while (current != null) {
      right_ancestors.add(0, new Pair<Node, Integer>(current, dist));
      current = current.getParent();
      dist++;
    }

    // The first index where the chains diverge gives the sum of both distances there. Two leaves
    // under sibling preterminals of one NP give 1 + 1 = 2.
    for (int i = 0; i < left_ancestors.size(); i++) {
      if (left_ancestors.get(i).getLeft() != right_ancestors.get(i).getLeft()) {
        return left_ancestors.get(i).getRight() + right_ancestors.get(i).getRight();
      }
    }
    return -1;
  }

  public TerminalNode getTerminalNode(int index) {
    return terminals.get(index);
  }

  public void addDependencyRelation(int gov, int dep, String label) {
    // Both token numbers must already be leaves. The relation is recorded on both ends, so walks
    // can go up through governors or down through dependents.
    TerminalNode governor = terminals.get(gov);
    TerminalNode dependent = terminals.get(dep);
    DependencyRelation relation = new DependencyRelation(governor, dependent, label);
    dependent.addGovernor(relation);
    governor.addDependent(relation);
  }
}
