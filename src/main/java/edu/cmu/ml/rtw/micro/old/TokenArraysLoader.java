/*
 * Parses space-separated tokens whose fields are joined by '/' into the arrays that TokenArrays
 * holds. The fields are word/pos/head/deprel, optionally with a fifth chunk field, or just
 * word/pos for tagged text. Each getTokenArrays method counts spaces to size the arrays, passes
 * them to a load overload that fills them in place, and then turns "_SLASH_" back into '/' in the
 * words. The parse loaders start filling at cell 1 and fill cell 0 as a placeholder. The tagged
 * loader starts at cell 0 and leaves head null, so the result matches the two layouts TokenArrays
 * reads.
 */
package edu.cmu.ml.rtw.micro.old;

import org.apache.hadoop.io.Text;

/**
 * Has static public methods for creating/populating TokenArrays instances
 */
public class TokenArraysLoader {

  /**
   * Token count is spaces plus one; e.g. "a/DT/2/det dog/NN/0/root" has one space, so 2 tokens and
   * arrays of length 3.
   */
  public static TokenArrays getTokenArrays(String parse) {
    int numTokens = 1;
    for (int i = 0; i < parse.length(); i++) {
      if (parse.charAt(i) == ' ') numTokens++;
    }
    String[] word = new String[numTokens+1];
    String[] pos = new String[numTokens+1];
    int[] head = new int[numTokens+1];
    String[] deprel = new String[numTokens+1];
    load(parse, word, pos, head, deprel);
    // Placeholder cell 0 holds "", so the replace leaves it unchanged.
    for (int i = 0; i < word.length; i++) word[i] = word[i].replace("_SLASH_","/");
    return new TokenArrays(word,pos,head,deprel,parse);
  }

  /**
   * Same as getTokenArrays, but each token carries a fifth field that goes into chunk.
   */
  public static TokenArrays getTokenArraysChunked(String parse) {
    int numTokens = 1;
    for (int i = 0; i < parse.length(); i++) {
      if (parse.charAt(i) == ' ') numTokens++;
    }
    String[] word = new String[numTokens+1];
    String[] pos = new String[numTokens+1];
    int[] head = new int[numTokens+1];
    String[] deprel = new String[numTokens+1];
    String[] chunk = new String[numTokens+1];
    load(parse, word, pos, head, deprel, chunk);
    for (int i = 0; i < word.length; i++) word[i] = word[i].replace("_SLASH_","/");
    return new TokenArrays(word,pos,head,deprel,chunk,parse);
  }

  public static TokenArrays getTokenArraysTagged(String taggedSentence) {
    return getTokenArraysTagged(new Text(taggedSentence));
  }

  /**
   * Tagged text has no placeholder cell, so each array is exactly numTokens long.
   */
  public static TokenArrays getTokenArraysTagged(Text taggedSentence) {
    int numTokens = 1;
    for (int i = 0; i < taggedSentence.getLength(); i++) {
      if (taggedSentence.charAt(i) == ' ') numTokens++;
    }
    String[] word = new String[numTokens];
    String[] pos = new String[numTokens];
    load(taggedSentence, word, pos);
    for (int i = 0; i < word.length; i++) {
      if (word[i] == null) System.err.println("Null word at position " + i + " in " + taggedSentence.toString()); 
      word[i] = word[i].replace("_SLASH_","/"); 
    }
    // Passing null for head and deprel makes TokenArrays use zero-based indexing.
    return new TokenArrays(word,pos,null,null,taggedSentence.toString());
  }

  /**
   * buff collects the current field, field counts the slashes seen in the token, and ind is the
   * token's cell, starting at 1. Each '/' stores buff in the field-th array, and a separator
   * stores the leftover text as chunk; e.g. "dog/NN/2/nsubj/B-NP" gives word "dog", pos "NN", head
   * 2, deprel "nsubj", chunk "B-NP".
   */
  public static void load(String value, String[] word, String[] pos, int[] head, String[] deprel, String[] chunk) {
    chunk[0] = "";
    deprel[0] = "";
    pos[0] = "";
    word[0] = "";
    head[0] = -1;
    StringBuilder buff = new StringBuilder();
    int len = 0;
    int ind = 1;
    // len tracks buff's length, so delete(0,len) empties buff.
    int field = 1;
    for (int i = 0; i < value.length(); i++) {
      if (value.charAt(i) == '/') {
        switch(field) {
        case 1: word[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        case 2: pos[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        // The third field must be an integer, or Integer.parseInt throws NumberFormatException.
        case 3: head[ind] = Integer.parseInt(buff.toString());
                buff.delete(0,len);
                len = 0;
                break;
        case 4: deprel[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        }
        // Slashes past the fourth only bump field, leaving buff uncleared, so the text after them
        // is joined into the chunk.
        field++;
      } else if (value.charAt(i) == ' ' || value.charAt(i) == '\n' || value.charAt(i) == '\t') {
        chunk[ind] = buff.toString();
        buff = buff.delete(0,len);
        len = 0;
        ind++;
        field = 1;
        // A newline or tab ends the sentence, and any text after it is ignored.
        if (value.charAt(i) == '\n' || value.charAt(i) == '\t') {
          break;
        }
      } else {
        buff.append(value.charAt(i));
        len++;
      }
    }
    // The last token has no trailing separator, so its final field is stored here.
    if (buff.length() > 0) chunk[ind] = buff.toString();
  }
  
  /**
   * Same parser with four fields; the text after the third slash becomes deprel.
   */
  public static void load(String value, String[] word, String[] pos, int[] head, String[] deprel) {
    deprel[0] = "";
    pos[0] = "";
    word[0] = "";
    head[0] = -1;
    StringBuilder buff = new StringBuilder();
    int len = 0;
    int ind = 1;
    int field = 1;
    for (int i = 0; i < value.length(); i++) {
      if (value.charAt(i) == '/') {
        switch(field) {
        case 1: word[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        case 2: pos[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        case 3: head[ind] = Integer.parseInt(buff.toString());
                buff.delete(0,len);
                len = 0;
                break;
        }
        field++;
      } else if (value.charAt(i) == ' ' || value.charAt(i) == '\n' || value.charAt(i) == '\t') {
        deprel[ind] = buff.toString();
        buff = buff.delete(0,len);
        len = 0;
        ind++;
        field = 1;
        if (value.charAt(i) == '\n' || value.charAt(i) == '\t') {
          break;
        }
      } else {
        buff.append(value.charAt(i));
        len++;
      }
    }
    if (buff.length() > 0) deprel[ind] = buff.toString();
  }

  /**
   * Same as the four-field String loader but reads Hadoop Text, whose charAt returns an int, hence
   * the char cast.
   */
  public static void load(Text value, String[] word, String[] pos, int[] head, String[] deprel) {
    deprel[0] = "";
    pos[0] = "";
    word[0] = "";
    head[0] = -1;
    StringBuilder buff = new StringBuilder();
    int len = 0;
    int ind = 1;
    int field = 1;
    for (int i = 0; i < value.getLength(); i++) {
      if (value.charAt(i) == '/') {
        switch(field) {
        case 1: word[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        case 2: pos[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        case 3: head[ind] = Integer.parseInt(buff.toString());
                buff.delete(0,len);
                len = 0;
                break;
        }
        field++;
      } else if (value.charAt(i) == ' ' || value.charAt(i) == '\n' || value.charAt(i) == '\t') {
        deprel[ind] = buff.toString();
        buff = buff.delete(0,len);
        len = 0;
        ind++;
        field = 1;
        if (value.charAt(i) == '\n' || value.charAt(i) == '\t') {
          break;
        }
      } else {
        buff.append((char)value.charAt(i));
        len++;
      }
    }
    if (buff.length() > 0) deprel[ind] = buff.toString();
  }

  /**
   * Word/pos loader without a placeholder: ind starts at 0, the text before the first slash is the
   * word, and the rest of the token is the pos. Converting to String makes indices count chars
   * rather than Text's bytes.
   */
  public static void load(Text value, String[] word, String[] pos) {
    String s = value.toString();
    StringBuilder buff = new StringBuilder();
    int len = 0;
    int ind = 0;
    int field = 1;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '/') {
        switch(field) {
        case 1: word[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        }
        field++;
      } else if (s.charAt(i) == ' ' || s.charAt(i) == '\n' || s.charAt(i) == '\t') {
        // A token with no slash leaves word[ind] null and puts the whole token in pos.
        pos[ind] = buff.toString();
        buff = buff.delete(0,len);
        len = 0;
        ind++;
        field = 1;
        if (s.charAt(i) == '\n' || s.charAt(i) == '\t') {
          break;
        }
      } else {
        buff.append(s.charAt(i));
        len++;
      }
    }
    if (buff.length() > 0) pos[ind] = buff.toString();
  }

  /**
   * Fills only words, from cell 0; only field 1 is buffered, so characters after a token's first
   * slash are skipped.
   */
  public static void load(Text value, String[] word) {
    StringBuilder buff = new StringBuilder();
    int len = 0;
    int ind = 0;
    int field = 1;
    for (int i = 0; i < value.getLength(); i++) {
      if (value.charAt(i) == '/') {
        switch(field) {
        case 1: word[ind] = buff.toString();
                buff.delete(0,len);
                len = 0;
                break;
        }
        field++;
      } else if (value.charAt(i) == ' ' || value.charAt(i) == '\n' || value.charAt(i) == '\t') {
        ind++;
        field = 1;
        if (value.charAt(i) == '\n' || value.charAt(i) == '\t') {
          break;
        }
      } else {
        if (field == 1) {
          buff.append((char)value.charAt(i));
          len++;
        }
      }
    }
  }

  /**
   * Loads a five-token tagged sentence and prints word,pos pairs; the tab stops parsing, so "blah"
   * is never read.
   */
  public static void main(String[] args) {
    Text value = new Text("This/DT is/VBZ a/DT test/NN ./.\tblah");
    int numTokens = 1;
    for (int i = 0; i < value.getLength(); i++) {
      if (value.charAt(i) == ' ') numTokens++;
    }
    String[] word = new String[numTokens+1];
    String[] pos = new String[numTokens+1];
    int[] head = new int[numTokens+1];
    String[] deprel = new String[numTokens+1];
    load(value, word, pos);
    for (int i = 0; i < numTokens; i++) {
      System.out.println(word[i]+","+pos[i]);
    }
  }

}
