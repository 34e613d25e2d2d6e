package edu.cmu.ml.rtw.kbp2013.tsf;

import edu.cmu.ml.rtw.kbp2013.sf.SFQuery;

import java.util.Map;

/**
 * One line of TSF training data: the tab-separated answer layout TSFUtils.parseFrom reads
 * (0 query id, 1 slot, 3 doc id, 4 slot filler, 6 temporal slot, 7 temporal argument).  arg1 is
 * the name of the query the line belongs to.
 */
public class TSFTrainingInstance {
  private final String docId;
  private final String arg1;
  private final String slot;
  private final String arg2;
  private final String temporalSlot;
  private final String temporalArg;

  public TSFTrainingInstance(String docId, String arg1, String slot, String arg2,
      String temporalSlot, String temporalArg) {
    this.docId = docId;
    this.arg1 = arg1;
    this.slot = slot;
    this.arg2 = arg2;
    this.temporalSlot = temporalSlot;
    this.temporalArg = temporalArg;
  }

  /**
   * Throws IllegalArgumentException for a line with fewer than eight fields or with a query id
   * not in queries.
   */
  public static TSFTrainingInstance parseFrom(String line, Map<String, SFQuery> queries) {
    String[] parts = line.split("\t");
    if (parts.length < 8) {
      throw new IllegalArgumentException("TSF training line needs 8 fields: " + line);
    }
    SFQuery query = queries.get(parts[0]);
    if (query == null) {
      throw new IllegalArgumentException("Unknown query id " + parts[0] + ": " + line);
    }
    return new TSFTrainingInstance(parts[3].trim(), query.arg1, parts[1].replaceAll(",", "_"),
        parts[4].trim(), parts[6].trim(), parts[7].trim());
  }

  public String getDocId() { return docId; }
  public String getArg1() { return arg1; }
  public String[] getArg1Words() { return arg1.trim().split("\\s+"); }
  public String getSlot() { return slot; }
  public String getArg2() { return arg2; }
  public String[] getArg2Words() { return arg2.trim().split("\\s+"); }
  public String getTemporalSlot() { return temporalSlot; }
  public String getTemporalArg() { return temporalArg; }
}
