/*
 * Record of three document IDs plus tid and cid, parsed from text and usable as a hash key.
 */
package edu.cmu.ml.rtw.tools;

class TSTriple {
  int docId1;
  int docId2;
  int docId3;
  int tid;
  int cid;

  /**
   * Parses "d1,d2,d3:t:c"; for example, "1,2,3:4:5" gives docIds 1, 2 and 3, tid 4 and cid 5.
   */
  public TSTriple(String s) {
    String[] temp1 = s.split(":");
    String[] temp2 = temp1[0].split(",");

    docId1 = Integer.parseInt(temp2[0]);
    docId2 = Integer.parseInt(temp2[1]);
    docId3 = Integer.parseInt(temp2[2]);
    tid = Integer.parseInt(temp1[1]);
    cid = Integer.parseInt(temp1[2]);
  }

  @Override
  public boolean equals(Object object) {
    boolean result = false;
    if (object == null || object.getClass() != getClass()) {
      result = false;
    } else {
      TSTriple other = (TSTriple) object;

      if (docId1 == other.docId1 && docId2 == other.docId2
          && docId3 == other.docId3 && tid == other.tid && cid == other.cid) {
        result = true;
      }
      return result;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int prime1 = 191;
    int prime2 = 317;
    int prime3 = 593;
    int prime4 = 727;
    int prime5 = 877;
    int prime6 = 907;

    long value = 151;
    value = (value * prime1) + docId1;
    value = (value * prime2) + docId2;
    value = (value * prime3) + docId3;
    value = (value * prime4) + tid;
    value = (value * prime5) + cid;
    value = value % prime6;
    return (int) value;
  }
}
