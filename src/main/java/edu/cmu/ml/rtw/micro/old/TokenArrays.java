/*
 * Holds one sentence's token fields as parallel arrays and returns them by zero-based token index.
 * Whether head is non-null decides the layout. With head set, cell 0 is a placeholder and accessor
 * i reads cell i+1. Without head, the arrays are read directly, and the head and deprel accessors
 * return -1 and null. The flat-string methods rebuild the slash-joined word/pos/head/deprel token
 * text that TokenArraysLoader parses, starting at cell 1 unless both head and deprel are null.
 */
package edu.cmu.ml.rtw.micro.old;

import java.util.List;

/**
 * Stores token-level data as parallel arrays, such as for a 
 * parsed sentence in which each token has a POS tag, head and
 * dependency relation.  For some usages, chunking information
 * is included.
 * This class is used for storing columnar data read from 
 * CoNLL format files in which tokens normally start at index 1.
 * Thus arrays are allocated with (num_tokens+1) cells with
 * cell 0 left empty and ignored for CoNLL file data.
 */
public class TokenArrays {
  /**
   * Parallel arrays indexed by array cell; fields not set by the chosen constructor stay null.
   */
  public String[] word, pos, deprel, chunk;
  public int[] head;
  /**
   * The raw text the arrays were parsed from, kept only for printing.
   */
  public String sent;


  public TokenArrays(String[] word, String[] pos, int[] head, String[] deprel, String[] chunk, String sent) {
    this.word = word;
    this.pos = pos;
    this.head = head;
    this.deprel = deprel;
    this.chunk = chunk;
    this.sent = sent;
  }

  /**
   * Leaves chunk null, so getChunk returns null for every token.
   */
  public TokenArrays(String[] word, String[] pos, int[] head, String[] deprel, String sent) {
    this.word = word;
    this.pos = pos;
    this.head = head;
    this.deprel = deprel;
    this.sent = sent;
  }

  /**
   * Leaves head null, which switches every accessor to direct zero-based indexing with no
   * placeholder cell.
   */
  public TokenArrays(String[] word, String[] pos, String sent) {
    this.word = word;
    this.pos = pos;
    this.sent = sent;
  }

  /**
   * With head set, cell 0 is a placeholder, so the count is length minus one; e.g. a two-token
   * parse loaded into arrays of length 3 gives 2.
   */
  public int size() {
    if (head != null) {
      return word.length-1;
    } else {
      return word.length;
    }
  }

  /**
   * Takes a zero-based token index; with head set it skips the placeholder, so getWord(0) returns
   * word[1].
   */
  public String getWord(int i) {
    if (head != null) return word[i+1];
    else return word[i];
  }

  public String getPos(int i) {
    if (head != null) return pos[i+1];
    else return pos[i];
  }

  /**
   * Returns -1 when no head array exists, the same value the loader puts in placeholder cell 0.
   */
  public int getHead(int i) {
    if (head != null) return head[i+1];
    else return -1;
  }

  public String getDeprel(int i) {
    if (head != null) return deprel[i+1];
    else return null;
  }

  /**
   * Needs both head and chunk; a chunk array without a head array still yields null.
   */
  public String getChunk(int i) {
    if (head != null && chunk != null) return chunk[i+1];
    else return null;
  }

  /**
   * Dumps every cell, including placeholder cell 0, labelled with its raw array index.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\nsent :: "+sent);
    sb.append("\nword :: ");
    for (int i = 0; i < word.length; i++) {
      sb.append("\n ");
      sb.append("["+i+"]:");
      sb.append(word[i]);
    }
    sb.append("\npos :: ");
    for (int i = 0; i < pos.length; i++) {
      sb.append("\n ");
      sb.append("["+i+"]:");
      sb.append(pos[i]);
    }
    if (head != null) {
      sb.append("\nhead :: ");
      for (int i = 0; i < head.length; i++) {
        sb.append("\n ");
        sb.append("["+i+"]:");
        sb.append(head[i]);
      }
    }
    if (deprel != null) {
      sb.append("\ndeprel :: ");
      for (int i = 0; i < deprel.length; i++) {
        sb.append("\n ");
        sb.append("["+i+"]:");
        sb.append(deprel[i]);
      }
    }
    return sb.toString();
  }
  
  /**
   * Rebuilds the token text; e.g. word "dog", pos "NN", head 2, deprel "nsubj" gives
   * "dog/NN/2/nsubj", with tokens separated by single spaces.
   */
  public String toFlatString() {
    StringBuilder sb = new StringBuilder();
    int start = 1;
    // Cell 0 is skipped unless both head and deprel are null, because then the arrays use the
    // placeholder layout.
    if ((head == null) && (deprel == null)) start = 0;
  
    for (int i = start; i < word.length; i++) {
      // Empty word or pos values are dropped, and the placeholder cell holds "" for both.
      if ((word != null) && (!word[i].equals(""))) sb.append(word[i]);
      if ((pos != null) && (!pos[i].equals(""))) { 
        sb.append("/");
        sb.append(pos[i]);
      }
      if (head != null) { 
        sb.append("/");
        sb.append(head[i]);
      }
      if (deprel != null) { 
        sb.append("/");
        sb.append(deprel[i]);
      }
      // Adds no space after the last token, and none while the builder is still empty.
      if ((i<word.length-1) && (sb.length()>0)) sb.append(" ");
    }
    return sb.toString();
  }
  
  /**
   * Same walk as toFlatString but emits only word/pos, e.g. "dog/NN".
   */
  public String toFlatTaggedString() {
    StringBuilder sb = new StringBuilder();
    int start = 1;
    if ((head == null) && (deprel == null)) start = 0;

    for (int i = start; i < word.length; i++) {
      if ((word != null) && (!word[i].equals(""))) sb.append(word[i]);
      if ((pos != null) && (!pos[i].equals(""))) { 
        sb.append("/");
        sb.append(pos[i]);
      }
      if ((i<word.length-1) && (sb.length()>0)) sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Words whose array index is in glomInds get "_" and skip their own pos/head/deprel and trailing
   * space, so they merge with the next token; e.g. glomInds [1] with "New" at 1 and "York" at 2
   * gives "New_York/NNP/...".
   */
  public String toFlatGlommedString(List<Integer> glomInds) {
    StringBuilder sb = new StringBuilder();
    int start = 1;
    if ((head == null) && (deprel == null)) start = 0;

    for (int i = start; i < word.length; i++) {
      if ((word != null) && (!word[i].equals(""))) {
        // Slashes inside words are escaped so the output still splits on '/'; the loader turns
        // "_SLASH_" back into '/'.
        sb.append(word[i].replace("/","_SLASH_"));
        if (glomInds.contains(i)) {
          sb.append("_");
          continue;
        }
      }
      if ((pos != null) && (!pos[i].equals(""))) { 
        sb.append("/");
        sb.append(pos[i]);
      }
      if (head != null) { 
        sb.append("/");
        sb.append(head[i]);
      }
      if (deprel != null) { 
        sb.append("/");
        sb.append(deprel[i]);
      }
      if ((i<word.length-1) && (sb.length()>0)) sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Compares only the word and pos arrays element by element; head, deprel, chunk and sent are
   * ignored.
   */
  public boolean equals(Object o) {
    if (!(o instanceof TokenArrays)) return false;
    TokenArrays ta = (TokenArrays)o;
    // Both objects must agree on which of word and pos are null before the contents are compared.
    if ((word != null && ta.word == null) || (pos != null && ta.pos == null) || (word == null && ta.word != null) || (pos == null && ta.pos != null)) return false;
    if (word != null) {
      if (word.length != ta.word.length) return false;
      for (int i = 0; i < word.length; i++) if (!word[i].equals(ta.word[i])) return false;
    }
    if (pos != null) {
      if (pos.length != ta.pos.length) return false;
      for (int i = 0; i < pos.length; i++) if (!pos[i].equals(ta.pos[i])) return false;
    }   
    return true;
  }

}
