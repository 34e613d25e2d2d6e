package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * A Mention is a representation of a mention of an
 * entity within a sentence.
 */
public class Mention {
  
  /**
   * Always lowercase, so equals, hashCode, toString and toProto all see the lowercased text, and
   * mentions differing only in case are equal.
   */
  private final String arg;
  private final String concept;
  private final int start;
  private final int end;
  
  /**
   * The span of a mention is [start, end]
   * (inclusive) with word indexes starting at
   * 0.
   */
  public Mention(String arg, String concept, int start, int end) {
    // Arguments are stored lowercase.
    this.arg = arg.toLowerCase();
    this.concept = concept;
    this.start = start;
    this.end = end;
  }
  
  public String getArgumentString() {
    return arg;
  }
  
  /**
   * Splits on single spaces; two spaces in a row yield an empty word, while trailing spaces are
   * dropped.
   */
  public List<String> getWords() {
    return Arrays.asList(arg.split(" "));
  }
  
  public String getConcept() {
    return concept;
  }
  
  public int getStart() {
    return start;
  }
  
  public int getEnd() {
    return end;
  }
  
  public String getSpanString() {
    return start + "," + end;
  }

  public boolean containsIndex(int index) {
    return (start <= index && index <= end);
  }
  
  /**
   * Spans are inclusive, so [2,4] and [4,6] overlap. The third case covers this span lying inside
   * the other, e.g. this [3,3] and the other [1,5].
   */
  public boolean overlapsWith(Mention otherMention) {
    return (start <= otherMention.start && otherMention.start <= end) ||
        (start <= otherMention.end && otherMention.end <= end) ||
        (otherMention.start <= start && start <= otherMention.end);
  }
  
  /**
   * For example [1,5] contains [2,3] and [1,4], but not [1,5].
   */
  public boolean spanContains(Mention otherMention) {
	// Identical spans don't count as containment.
    return (start <= otherMention.start && otherMention.end <= end) && 
        !(start == otherMention.start && otherMention.end == end);
  }
  
  @Override
  public String toString() {
    // parseString reverses this only when neither the argument nor the concept contains a comma;
    // otherwise it returns null.
    return arg + "," + concept + "," + start + "," + end;
  }
  
  /**
   * Converts this Mention to a protocol buffer.
   */
  public SentenceProtos.MentionProto toProto() {
    SentenceProtos.MentionProto.Builder builder = SentenceProtos.MentionProto.newBuilder();
    builder.setTextArgument(arg);
    builder.setConcept(concept);
    builder.setStartIndex(start);
    builder.setEndIndex(end);
    return builder.build();
  }
  
  /**
   * Creates a new Mention from a protocol buffer.
   */
  public static Mention fromProto(SentenceProtos.MentionProto proto) {
    // All four fields are required; if any is missing this throws IllegalArgumentException.
    Preconditions.checkArgument(proto.hasConcept() && proto.hasTextArgument() && proto.hasStartIndex() &&
        proto.hasEndIndex());
    return new Mention(proto.getTextArgument(), proto.getConcept(), proto.getStartIndex(), proto.getEndIndex());
  }
  
  /**
   * Parses a Mention from a String produced by toString().
   * Returns null if the string does not have four parts.
   */
  public static Mention parseString(String mentionString) {
    String[] parts = mentionString.split(",");
    if (parts.length != 4) {
      return null;
    }
    
    // A non-numeric start or end throws NumberFormatException rather than returning null.
    return new Mention(parts[0], parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((arg == null) ? 0 : arg.hashCode());
    result = prime * result + ((concept == null) ? 0 : concept.hashCode());
    result = prime * result + end;
    result = prime * result + start;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Mention other = (Mention) obj;
    if (arg == null) {
      if (other.arg != null)
        return false;
    } else if (!arg.equals(other.arg))
      return false;
    if (concept == null) {
      if (other.concept != null)
        return false;
    } else if (!concept.equals(other.concept))
      return false;
    if (end != other.end)
      return false;
    if (start != other.start)
      return false;
    return true;
  }
  
  
}
