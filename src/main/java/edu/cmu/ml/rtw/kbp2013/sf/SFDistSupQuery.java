/*
 * Holds one distant-supervision query: a sentence in a document, an ARG1 string with its token
 * span, and parallel lists of ARG2 strings, relation names and ARG2 spans. readQueriesFromFile
 * passes each line to fromString, which splits it into tab fields, turns each "start,end" span
 * into a start and length with parseSpanString, and hands everything to the constructor, whose
 * checks require the four ARG2 collections to have equal length. restrictRelationSet derives a new
 * query that keeps only chosen relations.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SFDistSupQuery {
  private final String queryId;
  private final String docId;
  private final int sentenceId;

  private final String arg1;
  private final int arg1StartIndex;
  private final int arg1Length;
  
  /**
   * Position i of arg2s, relations, arg2StartIndexes and arg2Lengths describes the same ARG2;
   * restrictRelationSet filters all four together to keep that alignment.
   */
  private final List<String> arg2s;
  private final List<String> relations;

  private final int[] arg2StartIndexes;
  private final int[] arg2Lengths;

  public SFDistSupQuery(String queryId, String docId, int sentenceId, String arg1, 
      int arg1StartIndex, int arg1Length, List<String> arg2s, List<String> relations, 
      int[] arg2StartIndexes, int[] arg2Lengths) {
    this.queryId = queryId;
    this.docId = Preconditions.checkNotNull(docId);
    this.sentenceId = sentenceId;
    this.arg1 = Preconditions.checkNotNull(arg1);
    this.arg1StartIndex = arg1StartIndex;
    this.arg1Length = arg1Length;
    this.arg2s = Preconditions.checkNotNull(arg2s);
    this.relations = Preconditions.checkNotNull(relations);
    this.arg2StartIndexes = arg2StartIndexes;
    this.arg2Lengths = arg2Lengths;

    Preconditions.checkArgument(arg2s.size() == relations.size());
    Preconditions.checkArgument(arg2s.size() == arg2StartIndexes.length);
    Preconditions.checkArgument(arg2s.size() == arg2Lengths.length);
  }

  /**
   * Ids follow line order, so the first line becomes DISTSUP_0 and the next DISTSUP_1; a malformed
   * line throws out of fromString and no list is returned.
   */
  public static List<SFDistSupQuery> readQueriesFromFile(Iterable<String> lines) {
    List<SFDistSupQuery> queries = Lists.newArrayList();
    int id = 0;
    for (String line : lines) {
      queries.add(fromString("DISTSUP_" + id, line));
      id++;
    }
    return queries;
  }

  public static SFDistSupQuery fromString(String id, String queryString) {
    String[] parts = queryString.split("\t");
    // String.split drops trailing empty strings, so a line whose last fields are empty yields
    // fewer than seven parts and is rejected here.
    Preconditions.checkArgument(parts.length == 7);
  
    String docId = parts[0];
    int sentenceId = Integer.parseInt(parts[1]);
    
    String arg1String = parts[2].trim();
    Pair<Integer, Integer> arg1Span = parseSpanString(parts[3]);
    int arg1StartIndex = arg1Span.getLeft();
    int arg1Length = arg1Span.getRight() - arg1Span.getLeft();
   
    // The ARG2 strings, ARG2 spans and relation names are each lists joined by " ## "; if their
    // counts differ the constructor throws IllegalArgumentException.
    List<String> arg2s = Arrays.asList(parts[4].split(" ## "));
    String[] arg2Spans = parts[5].split(" ## ");
    List<String> relations = Arrays.asList(parts[6].split(" ## "));
    int[] arg2StartIndexes = new int[arg2Spans.length];
    int[] arg2Lengths = new int[arg2Spans.length];
    for (int i = 0; i < arg2Spans.length; i++) {
      Pair<Integer, Integer> arg2Span = parseSpanString(arg2Spans[i]);
      arg2StartIndexes[i] = arg2Span.getLeft();
      arg2Lengths[i] = arg2Span.getRight() - arg2Span.getLeft();
    }
    
    return new SFDistSupQuery(id, docId, sentenceId, arg1String, arg1StartIndex, arg1Length,
        arg2s, relations, arg2StartIndexes, arg2Lengths);
  }

  /**
   * Subtracts one from the first number only, so "3,5" gives start 2 and end 5; callers take end
   * minus start as the length, here 3, covering 0-based tokens 2, 3 and 4. Anything but two
   * comma-separated integers throws.
   */
  private static Pair<Integer, Integer> parseSpanString(String spanString) {
    String[] parts = spanString.split(",");
    Preconditions.checkArgument(parts.length == 2);
    int startIndex = Integer.parseInt(parts[0]) - 1;
    int endIndex = Integer.parseInt(parts[1]);
    return Pair.of(startIndex, endIndex);
  }

  public String getQueryId() {
    return queryId;
  }

  public String getDocId() {
    return docId;
  }

  public int getSentenceId() {
    return sentenceId;
  }

  public String getArg1() {
    return arg1;
  }

  public int getArg1StartIndex() {
    return arg1StartIndex;
  }

  public int getArg1Length() {
    return arg1Length;
  }

  public List<String> getArg2s() {
    return arg2s;
  }

  public List<String> getRelations() {
    return relations;
  }

  public int[] getArg2StartIndexes() {
    return arg2StartIndexes;
  }

  public int[] getArg2Lengths() {
    return arg2Lengths;
  }

  /**
   * Copies, in order, each position whose relation is in relationsToKeep, so kept ARG2s stay
   * aligned with their spans. Query id, document, sentence and ARG1 carry over; if nothing
   * matches, the ARG2 lists are empty.
   */
  public SFDistSupQuery restrictRelationSet(Collection<String> relationsToKeep) {
    List<String> newArg2s = Lists.newArrayList();
    List<String> newRelations = Lists.newArrayList();

    List<Integer> newArg2StartIndexes = Lists.newArrayList();
    List<Integer> newArg2Lengths = Lists.newArrayList();

    for (int i = 0; i < relations.size(); i++) {
      if (relationsToKeep.contains(relations.get(i))) {
        newArg2s.add(arg2s.get(i));
        newRelations.add(relations.get(i));
        newArg2StartIndexes.add(arg2StartIndexes[i]);
        newArg2Lengths.add(arg2Lengths[i]);
      }
    }

    return new SFDistSupQuery(queryId, docId, sentenceId, arg1, arg1StartIndex, arg1Length, newArg2s, 
        newRelations, Ints.toArray(newArg2StartIndexes), Ints.toArray(newArg2Lengths));
  }
}
