package edu.cmu.ml.rtw.users.matt.document;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.users.matt.util.MapUtil;
import edu.cmu.ml.rtw.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Given sentences, extracts SVOs between all pairs of noun phrases in the sentence. The resulting
 * triple consists of the truncated noun phrases with the dependency path between them (using
 * simple heuristics).
 */
public class PraSvoExtractor {
  private final Set<String> stopSymbols;
  private final Set<String> dropSymbols;
  public static final String APPOSITIVE_RELATION = "APPOSITIVE";

  /**
   * The things we can proactively do to a dependency path that may turn it into an SVO.
   */
  private enum PathAction {
    ADD_PREPOSITION,
    REPLACE_APPOSITIVE,
    REPLACE_AGENT,
    LEXICALIZE_GOVERNOR,
    LEXICALIZE_DEPENDENT,
    REMOVE_CONJUCTION,
    NO_OP
  }

  /**
   * Keeps track of what state we're in in the process of extracting a path string, in order to
   * decide what we're going to do next.
   */
  private class ExtractionState {
    /**
     * One action is recorded per dependency, so entry k belongs to dependency k.
     */
    public List<Pair<PathAction, String>> actionsTaken = Lists.newArrayList();
    public Map<PathAction, Integer> actionCounts = Maps.newHashMap();
    public boolean shouldReject = false;

    public void addAction(PathAction action, StringBuilder builder) {
      actionsTaken.add(new Pair<PathAction, String>(action, builder.toString()));
      MapUtil.incrementCount(actionCounts, action);
    }

    /**
     * Example: prep_in followed by agent gives a count of 2, so the path is rejected.
     */
    public boolean shouldReject() {
      if (shouldReject) {
        return true;
      }
      // Reject paths containing more than one preposition, counting the agent of a passive.
      int prepositionCount = 0;
      prepositionCount += MapUtil.getWithDefault(actionCounts, PathAction.ADD_PREPOSITION, 0);
      prepositionCount += MapUtil.getWithDefault(actionCounts, PathAction.REPLACE_AGENT, 0);
      if (prepositionCount > 1) {
        return true;
      }
      return false;
    }
  }

  public PraSvoExtractor() {
    // Symbols to stop at in truncating noun phrases, detailed in Moro and Navigli, 2013.
    stopSymbols = Sets.newHashSet();
    stopSymbols.add(",");
    stopSymbols.add("PP");
    stopSymbols.add("ADVP");
    stopSymbols.add("SBAR");
    stopSymbols.add("PRN");
    stopSymbols.add("CC");

    // Symbols to ignore if they show up to the right of the head word in a noun phrase.
    dropSymbols = Sets.newHashSet();
    dropSymbols.add("QP");
    dropSymbols.add("POS");
    dropSymbols.add("DT");
    dropSymbols.add("JJ");
    dropSymbols.add("ADJP");
  }

  /**
   * @param sentence An annotated sentence.
   *
   * @return All pairs of noun phrases in the sentence, with the dependency path between them,
   * each produced as one tab-delimited string.
   */
  public List<String> getSvosFromSentence(Sentence sentence) {
    List<String> svos = Lists.newArrayList();
    List<Node> nps = sentence.getNonDuplicateNounPhrases();
    // Only pairs with i < j are tried, so each pair is considered once, with the earlier phrase on
    // the left.
    for (int i = 0; i < nps.size(); i++) {
      Node np1 = nps.get(i);
      for (int j = i + 1; j < nps.size(); j++) {
        Node np2 = nps.get(j);

        // First we need to make sure we were able to identify a head in this noun phrase, because
        // this whole thing revolves around having the head to truncate the noun phrase from (and to
        // get the dependency path from).
        TerminalNode head1 = np1.getHead();
        if (head1 == null) {
          continue;
        }
        TerminalNode head2 = np2.getHead();
        if (head2 == null) {
          continue;
        }
        // Make sure the nps aren't the SAME noun phrase.
        if (head1 == head2) {
          continue;
        }
        // Next we need to make sure they're connected by a path.
        DependencyPath path = sentence.getDependencyPath(head1, head2);
        if (path == null) {
          continue;
        }

        // Finally, convert the path to one big string, and take note of it.
        String svo = convertToSvo(np1, path, np2);
        if (svo != null) {
          svos.add(svo);
        }
      }
    }
    return svos;
  }

  @VisibleForTesting
  protected String convertToSvo(Node left, DependencyPath path, Node right) {
    String pathString = pathToString(path);
    if (pathString == null) {
      return null;
    }
    String svo = truncateNp(left) + "\t" + pathString + "\t" + truncateNp(right);
    System.out.println(svo);
    return svo;
  }

  /**
   * A single appos relation gives APPOSITIVE. Paths longer than 4, rejected paths and paths that
   * produce no text give null.
   */
  protected String pathToString(DependencyPath path) {
    if (path.length() == 1 && path.getDependency(0).getLabel().equals("appos")) {
      return APPOSITIVE_RELATION;
    }
    if (path.length() > 4) {
      return null;
    }
    StringBuilder pathString = new StringBuilder();
    ExtractionState state = new ExtractionState();
    System.out.println(path);
    List<DependencyRelation> dependencies = path.getDependencies();
    for (int i = 0; i < dependencies.size(); i++) {
      DependencyRelation dependency = dependencies.get(i);
      PathAction action = PathAction.NO_OP;
      String label = dependency.getLabel();
      if (label.equals("appos")) {
        action = PathAction.REPLACE_APPOSITIVE;
      } else if (label.startsWith("prep")) {
        action = PathAction.ADD_PREPOSITION;
      } else if (label.equals("agent")) {
        action = PathAction.REPLACE_AGENT;
      } else if (label.startsWith("nsubj")) {
        action = PathAction.LEXICALIZE_GOVERNOR;
      } else if (label.startsWith("conj")) {
        action = PathAction.REMOVE_CONJUCTION;
      } else if (label.startsWith("dobj")) {
        // Don't add last dependents (i.e. "will release by bike").
        if (i < dependencies.size() - 1) {
          action = PathAction.LEXICALIZE_DEPENDENT;
        }
      }
      // takeAction runs before addAction, so when REMOVE_CONJUCTION looks back at index - 1, that
      // entry is the previous dependency's action.
      takeAction(action, state, dependency, i, pathString);
      state.addAction(action, pathString);
      if (state.shouldReject()) {
        return null;
      }
    }
    String result = pathString.toString().trim();
    if (result.equals("")) {
      return null;
    }
    return pathString.toString().trim();
  }

  private void takeAction(PathAction action, ExtractionState state, DependencyRelation dependency,
      int index, StringBuilder pathString) {
    switch (action) {
      case ADD_PREPOSITION:
        // Requires a label of the form prep_<word>. For example, prep_in appends "in".
        String preposition = dependency.getLabel().split("_")[1];
        pathString.append(preposition);
        pathString.append(" ");
        break;
      case REPLACE_APPOSITIVE:
        pathString.append(dependency.getDependent().getToken().getType());
        pathString.append(" ");
        break;
      case REPLACE_AGENT:
        pathString.append("by ");
        break;
      case LEXICALIZE_GOVERNOR:
        pathString.append(dependency.getGovernor().getToken().getType());
        pathString.append(" ");
        break;
      case LEXICALIZE_DEPENDENT:
        pathString.append(dependency.getDependent().getToken().getType());
        pathString.append(" ");
        break;
      case REMOVE_CONJUCTION:
        // Clears everything built so far, then repeats the previous step's action. That action
        // reads its word from the conj relation itself.
        pathString.delete(0, pathString.length());
        if (index > 0) {
          PathAction lastAction = state.actionsTaken.get(index - 1).getLeft();
          if (lastAction != PathAction.REMOVE_CONJUCTION) {
            takeAction(lastAction, state, dependency, index, pathString);
          }
        }
        break;
      case NO_OP:
        break;
      default:
        throw new RuntimeException("Can't handle action " + action);
    }
  }

  @VisibleForTesting
  protected String truncateNp(Node np) {
    return truncateNp(np, true, true);
  }

  /**
   * Returns null for a stop symbol, which ends collection in the caller. A node without children
   * returns its own symbol.
   */
  private String truncateNp(Node np, boolean rightOfNp, boolean topLevel) {
    if (stopSymbols.contains(np.getSymbol())) {
      return null;
    }
    if (np.getChildren().size() == 0) {
      // Only print the part of speech, like Moro and Navigli 2013.
      return np.getSymbol();
    }
    String truncated = "";
    List<Node> children = np.getChildren();
    for (int i = 0; i < children.size(); i++) {
      Node child = children.get(i);
      // rightOfNp stays true until an NP child has been seen. While it is true, a drop symbol
      // clears what was collected, unless it is the last child at the top level. For DT JJ NN,
      // "NN" is the result.
      if (rightOfNp && dropSymbols.contains(child.getSymbol())) {
        // A trailing drop symbol at the top level keeps what was collected so far.
        if (!topLevel || i < children.size() - 1) {
          truncated = "";
        }
        continue;
      }
      String childTruncated = truncateNp(child, rightOfNp, false);
      // The flag is cleared only after recursing, so the NP child itself is truncated with the
      // flag still set.
      if (child.getSymbol().equals("NP")) {
        // We've found the head, anything to the right of it gets thrown out.
        rightOfNp = false;
      }
      // A stop symbol ends collection at that child; children before it are kept.
      if (childTruncated == null) {
        break;
      }
      truncated += childTruncated + " ";
    }
    return truncated.trim();
  }
}
