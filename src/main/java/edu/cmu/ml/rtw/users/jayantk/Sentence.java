/*
 * Holds one corpus sentence: its tokens and POS tags, optional supertags with scores, an optional
 * dependency-parse string, an optional CCG parse, and an immutable list of argument mentions.
 * Instances come from a tab-separated line, a protocol buffer, or the constructors directly. When
 * built from a parse string, words and tags are read from it with a root marker put at index 0,
 * and mention positions count that root. Dependency paths between two mentions sort the parse
 * nodes by index, pick a heuristic head for each mention span, and turn the tree path's step marks
 * into DependencyPathElement objects.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.WordAndPos;

import edu.cmu.cs.lti.ark.util.ds.Pair;
import edu.cmu.cs.lti.ark.util.ds.graph.TreeNode;
import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.users.jayantk.genlex.CcgParse;
import edu.cmu.ml.rtw.users.jayantk.genlex.CcgParseReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A sentence in the corpus represented by its dependency parse.
 * We include enough information for dependency-based feature computation.
 */
public class Sentence {
  /**
   * Token strings; when built from a parse string, index 0 is the ROOT marker and parse token k
   * sits at index k.
   */
  private final String[] words;
  /**
   * POS tags aligned index for index with words, including the root slot.
   */
  private final String[] pos;
  // One list of supertags per word in the sentence.
  private final List<List<HeadedSyntacticCategory>> supertags;
  // A score for each supertag.
  private final List<List<Double>> supertagProbabilities;
  
  // Either of these may be null.
  private final String dependencyParseString;
  /**
   * Set only by the constructor that takes a CcgParse; every other constructor leaves it null.
   */
  private final CcgParse ccgParse;
  
  /**
   * Immutable copy of the caller's mentions; Guava's copyOf rejects null elements.
   */
  private final List<Mention> args;

  protected static final String ROOT = "<ROOT>";

  /**
   * The arrays and supertag lists are kept as given, not copied, so later changes by the caller
   * show through. Index 0 of words and pos is treated as the root, since getWordsNoRoot and
   * getPosNoRoot drop it.
   */
  public Sentence(String[] words, String[] pos, List<List<HeadedSyntacticCategory>> supertagsNoRoot,
      List<List<Double>> supertagProbabilities, List<Mention> args) {
    this.words = words;
    this.pos = pos;
    this.supertags = supertagsNoRoot;
    this.supertagProbabilities = supertagProbabilities;
    this.dependencyParseString = null;
    this.ccgParse = null;
    this.args = ImmutableList.copyOf(args);
  }

  /**
   * Words and tags come from the parse string; with no supertags, getSupertaggedSentence reports
   * them as unobserved.
   */
  public Sentence(String dependencyParseString, List<Mention> args) {
    this.words = getWordsFromParse(dependencyParseString);
    this.pos = getPosFromParse(dependencyParseString);
    this.supertags = null;
    this.supertagProbabilities = null;
    this.dependencyParseString = dependencyParseString;
    this.ccgParse = null;
    this.args = ImmutableList.copyOf(args);
  }

  public Sentence(String dependencyParseString, 
      List<List<HeadedSyntacticCategory>> supertagsNoRoot,
      List<List<Double>> supertagProbabilities, List<Mention> args) {
    this.words = getWordsFromParse(dependencyParseString);
    this.pos = getPosFromParse(dependencyParseString);
    this.supertags = supertagsNoRoot;
    this.supertagProbabilities = supertagProbabilities;
    this.dependencyParseString = dependencyParseString;
    this.ccgParse = null;
    this.args = ImmutableList.copyOf(args);
  }

  public Sentence(String dependencyParseString, CcgParse ccgParse, List<Mention> args) {
    this.words = getWordsFromParse(dependencyParseString);
    this.pos = getPosFromParse(dependencyParseString);
    this.supertags = null;
    this.supertagProbabilities = null;
    this.dependencyParseString = dependencyParseString;
    this.ccgParse = ccgParse;
    this.args = ImmutableList.copyOf(args);
  }

  /**
   * Expects at least three tab-separated fields: field 0 is ignored, field 1 holds '#'-separated
   * mentions, field 2 the dependency parse and an optional field 3 the CCG derivation (as
   * DependencyParseConceptFilter writes training lines: label, then toTsvString). Any malformed
   * field gives null rather than an exception.
   */
  public static Sentence parseFromString(String sentenceTsvString) {
    // String.split drops trailing empty fields, so a line whose later fields are empty can fall
    // below three parts and give null.
    String[] parts = sentenceTsvString.split("\t");
    if (parts.length < 3) {
      return null;
    }
    String[] conceptParts = parts[1].split("#");
    
    List<Mention> args = Lists.newArrayList();
    // One unreadable mention rejects the whole line.
    for (int i = 0; i < conceptParts.length; i++) {
      Mention arg = Mention.parseString(conceptParts[i]);
      if (arg == null) {
        return null;
      }
      args.add(arg);
    }
    
    CcgParse parse = null;
    try {
      // Any exception while reading the derivation, not only a format error, yields null.
      parse = parts.length > 3 ? CcgParseReader.getCcgDerivation(parts[3]) : null;
    } catch (Exception e) {
      return null;
    }
    return new Sentence(parts[2], parse, args);
  }

  public DependencyParse getDependencyParse() {
    if (dependencyParseString != null) {
      // Re-parses the string on each call, so every call returns a new tree; call once when node
      // identity matters. Tokens split on whitespace and fields on "/".
      return DependencyParseConceptFilter.parseLine(dependencyParseString,
          "\\s+", "/");
    }
    return null;
  }
  
  public String getDependencyParseString() {
    return dependencyParseString;
  }
  
  public boolean hasDependencyParse() {
    return dependencyParseString != null; 
  }
  
  public CcgParse getCcgParse() {
    return ccgParse;
  }

  public String[] getWords() {
    return words;
  }

  public String[] getPos() {
    return pos;
  }

  public SupertaggedSentence getSupertaggedSentence() {
    if (supertags != null) {
      // The supertag lists line up with the root-less words and tags.
      return new ListSupertaggedSentence(WordAndPos.createExample(
          Arrays.asList(getWordsNoRoot()), Arrays.asList(getPosNoRoot())), supertags, supertagProbabilities);
    } else {
      return ListSupertaggedSentence.createWithUnobservedSupertags(
          Arrays.asList(getWordsNoRoot()), Arrays.asList(getPosNoRoot()));
    }
  }
  
  public String[] getWordsNoRoot() {
    // Drop the artificial ROOT symbol.
    return Arrays.copyOfRange(words, 1, words.length);
  }
  
  public String[] getPosNoRoot() {
    return Arrays.copyOfRange(pos, 1, pos.length);
  }

  public List<List<HeadedSyntacticCategory>> getSupertags() {
    return supertags;
  }

  public List<List<Double>> getSupertagProbabilities() {
    return supertagProbabilities;
  }

  public String[] getWordSpan(int start, int end) {
    // The end is inclusive and indices count the root slot: getWordSpan(1, 2) on
    // ["<ROOT>","The","dog"] returns ["The","dog"].
    return Arrays.copyOfRange(words, start, end + 1);
  }

  public int[] getMaximalMentionSpan() {
    throw new UnsupportedOperationException("Not yet implemented.");
  }

  public String getString() {
    // Includes the root marker when the words carry one.
    return Joiner.on(" ").join(words);
  }

  public static String[] getPosFromParse(String dependencyParseString) {
    String[] pos = parseDependencyParseElement(1, dependencyParseString);
    String[] newPos = new String[pos.length];
    for (int i = 0; i < pos.length; i++) {
      // Strips hyphens, so "-LRB-" becomes "LRB"; the quote tags `` and '' are then overwritten
      // with LRB and RRB. The root marker has no hyphen and is kept.
      newPos[i] = pos[i].replaceAll("-", "");
      if (pos[i].equals("``")) {
        newPos[i] = "LRB";
      }
      if (pos[i].equals("''")) {
        newPos[i] = "RRB";
      }
    }
    return newPos;
  }

  private static String[] getWordsFromParse(String dependencyParseString) {
    String[] words = parseDependencyParseElement(0, dependencyParseString);
    for (int i = 0; i < words.length; i++) {
      words[i] = words[i];
    }
    return words; 
  }
  
  private static String[] parseDependencyParseElement(int elementIndex, String dependencyParseString) {
    if (dependencyParseString.length() == 0) {
      // An empty parse yields a one-element array holding only the root.
      return new String[] {ROOT};
    }
    String[] parts = dependencyParseString.split("\\s+");
    String[] words = new String[parts.length + 1];
    words[0] = ROOT;
    for (int i = 0; i < parts.length; i++) {
      // offset the words by 1, to account for the "ROOT" symbol we've added
      words[i + 1] = parts[i].split("/")[elementIndex];
    }
    return words;
  }

  public List<Mention> getArgumentsInSentenceOrder() {
    List<Mention> sorted = Lists.newArrayList(args);
    // Collections.sort is stable, so mentions with the same start keep their order from args.
    Collections.sort(sorted, new Comparator<Mention>() {
      public int compare(Mention m1, Mention m2) {
        return m1.getStart() - m2.getStart();
      }
    });
    return sorted;
  }
  
  public List<Mention> getArguments() {
    return args;
  }

  public List<Mention> getConceptMentions(String concept) {
    List<Mention> conceptMentions = Lists.newArrayList();
    for (Mention m : args) {
      if (m.getConcept().equals(concept)) {
        conceptMentions.add(m);
      }
    }
    return conceptMentions;
  }
  
  public List<String> getArgumentConcepts() {
    List<String> concepts = Lists.newArrayList();
    for (Mention m : args) {
      concepts.add(m.getConcept());
    }
    return concepts;
  }

  public int getSentencePosition(Mention mention) {
    // Position in the start-sorted order, or -1 when absent.
    return getIndex(mention, getArgumentsInSentenceOrder());
  }

  public int getArgumentIndex(Mention mention) {
    return getIndex(mention, args);
  }
  
  private int getIndex(Mention m, List<Mention> mentions) {
    for (int i = 0; i < mentions.size(); i++) {
      // Compares by reference, so an equal but distinct Mention instance is not found and gives
      // -1.
      if (mentions.get(i) == m) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the dependency parse path between two arguments (as defined by node heads)
   */
  public List<DependencyPathElement> getDependencyPathBetweenArguments(Mention arg1, Mention arg2) {
    // Index-sorted nodes let position i address the i-th token; a dependency parse must be
    // present.
    DependencyParse[] nodes = DependencyParse.getIndexSortedListOfNodes(getDependencyParse());
    
    DependencyParse arg1Head = getMentionHead(nodes, arg1);
    DependencyParse arg2Head = getMentionHead(nodes, arg2);
    
    return getDependencyPath(nodes, arg1Head, arg2Head);
  }

  public String toTsvString() {
    // Mentions are written by their toString and joined with '#', then the parse string; supertags
    // and the CCG parse are dropped, and parseFromString expects one more field in front of this.
    return Joiner.on('#').join(args) + "\t" + dependencyParseString;
  }
  
  public String toString() {
    return "\"" + dependencyParseString + "\"";
  }

  public SentenceProtos.SentenceProto toProto() {
    SentenceProtos.SentenceProto.Builder builder = SentenceProtos.SentenceProto.newBuilder();
    // Only the parse string and the mentions are stored, so supertags and the CCG parse are lost
    // in a round trip.
    builder.setDependencyParse(dependencyParseString);
    for (Mention arg : args) {
      builder.addArg(arg.toProto());
    }
    return builder.build();
  }

  public static Sentence fromProto(SentenceProtos.SentenceProto proto) {
    Preconditions.checkArgument(proto.hasDependencyParse());

    List<Mention> args = Lists.newArrayList();
    // The paired arg1/arg2 fields take precedence, but only when both are set; otherwise the
    // repeated arg list is read.
    if (proto.hasArg1() && proto.hasArg2()) {
      args.add(Mention.fromProto(proto.getArg1()));
      args.add(Mention.fromProto(proto.getArg2()));
    } else {
      for (SentenceProtos.MentionProto mentionProto : proto.getArgList()) {
        args.add(Mention.fromProto(mentionProto));
      }
    }
    return new Sentence(proto.getDependencyParse(), args);
  }

  /**
   * One step of a dependency path: the node reached and how it was entered. toString gives, for
   * example, "dog.UP.NN".
   */
  public static class DependencyPathElement {
    public enum Direction { START, UP, DOWN }
    
    private Direction direction;
    private DependencyParse parseNode;
    
    public DependencyPathElement(Direction direction, DependencyParse parseNode) {
      this.direction = direction;
      this.parseNode = parseNode;
    }
    
    public Direction getDirection() {
      return direction;
    }
    
    public String getWord() {
      return parseNode.getWord();
    }
    
    public String getPos() {
      return parseNode.getPOS();
    }
    
    public DependencyParse getParseNode() {
      return parseNode;
    }
    
    public String toString() {
      return getWord() + "." + direction + "." + getPos();
    }
  }
  
  public static List<DependencyPathElement> getDependencyPath(DependencyParse[] parseNodes, DependencyParse arg1Head, DependencyParse arg2Head) {
    List<Pair<String, DependencyParse>> path = TreeNode.getPath(arg1Head, arg2Head);

    List<DependencyPathElement> newPath = Lists.newArrayList();
    for (Pair<String, DependencyParse> pathElement : path) {
      DependencyPathElement.Direction direction = null;

      // Step marks map as "=" to START, "^" to UP and "!" to DOWN; any other mark throws with the
      // whole path in the message.
      if (pathElement.getFirst().equals("=")) {
        direction = DependencyPathElement.Direction.START;
      } else if (pathElement.getFirst().equals("^")) {
        direction = DependencyPathElement.Direction.UP;
      } else if (pathElement.getFirst().equals("!")) {
        direction = DependencyPathElement.Direction.DOWN;
      } else {
        throw new RuntimeException("Invalid dependency parse path description: " + path);
      }

      newPath.add(new DependencyPathElement(direction, pathElement.getSecond()));
    }
    return newPath;
  }

  public static DependencyParse getMentionHead(DependencyParse[] parseNodes, Mention arg) {
    // Mention start and end are inclusive and count the root at 0, while node indices do not, so
    // each position shifts down one. Start 3, end 4 gives span {2, 3}, and getHeuristicHead
    // chooses the head among those nodes.
    int[] argSpan = new int[1 + arg.getEnd() - arg.getStart()];
    for (int i = 0; i < 1 + arg.getEnd() - arg.getStart(); i++) {
      argSpan[i] = (i + arg.getStart()) - 1; // subtract 1 to account for <ROOT>
    }
    return DependencyParse.getHeuristicHead(parseNodes, argSpan);
  }
}
