package edu.cmu.ml.rtw.kbp2013.sf;

// Class for a single response from a system (a compact relation fill)
public class SFAnswer {
  // Null values indicate that we confidently predicted NIL for this question
  public String relation;                       // Relation name we are predicting
  public String docID;                          // Supporting document ID
  public String arg1;                           // Entity this answer is about (should be query.arg1)
  public int arg1Begin;                         // Byte offset of first character of arg1 in docID, in an HTML-stripped file
  public int arg1End;                           // Byte offset of last character of arg1 in docID, in an HTML-stripped file
  public String arg2;                           // Slot value for this relation
  public String arg2Normalized;           
  public int arg2Begin;                         // Byte offset of first character of arg2 in docID, in an HTML-stripped file
  public int arg2End;                           // Byte offset of one past the last character of arg2 in docID, in an HTML-stripped file
  /**
   * Null or the literal "null" means none. Aggregation may fill it from sentenceText.
   */
  public String provenance;
  public int provenanceBegin;
  public int provenanceEnd;
  public String typeString;
  /**
   * During aggregation it is cut by 1e-4 when there is no provenance, mapped to [0,1), and set to
   * freq when zero.
   */
  public double score;
  // for internal purposes
  public String sentenceText;
  public int sentenceIndex;
  public int arg1Index;
  public int arg1Len;
  public int arg2Index;
  public int arg2Len;
};
