/*
 * Models one relation instance as an ordered pair of argument strings, stored under the combined
 * name "arg1 || arg2" in the inherited Instance state. Both constructors keep that name and the
 * two arguments consistent. toXML writes the arguments, hit counts, attributes, features and
 * co-occurrence counts as one relationInstance element. buildReferenceQuery turns a pattern into a
 * quoted phrase by putting the arguments into it.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.util.XmlUtility;

import gnu.trove.TObjectDoubleIterator;
import gnu.trove.TObjectLongIterator;

import java.util.SortedMap;
import java.util.TreeMap;

public class RelationInstance extends Instance {
  
  /**
   * Per-argument hit counts stay zero until their setters are called; toXML writes them next to
   * the inherited overall hit count.
   */
  private long arg1HitCount;
  private long arg2HitCount;
    
  private String arg1;
  private String arg2;
  
  /**
   * Joins the arguments with " || ", the same separator that the single-name constructor and
   * Populator.filter split on.
   */
  public RelationInstance (String arg1, String arg2, Relation parent) {
    super(arg1 + " || " + arg2, parent);
    this.arg1 = arg1;
    this.arg2 = arg2;
  }
  
  /**
   * Splits the name on " || ", so "Paris || France" gives arg1 "Paris" and arg2 "France". A name
   * without the separator yields one part, and parts[1] then throws
   * ArrayIndexOutOfBoundsException. Text after a second separator is dropped.
   */
  public RelationInstance (String candName, Relation parent) {
    super(candName, parent);
    String[] parts = candName.split(" \\|\\| ");
    this.arg1 = parts[0].intern();
    this.arg2 = parts[1].intern();
  }
  
  @Override
  public String toString() {
    return "'" + name + "'";
  }

  @Override
  public String toXML() {
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("      <relationInstance arg1=\"%s\" arg2=\"%s\"", 
            XmlUtility.escapeXmlString(arg1), XmlUtility.escapeXmlString(arg2)));
    sb.append(String.format(" hitcount=\"%s\"", getHitCount()));
    sb.append(String.format(" arg1hitcount=\"%s\"", getArg1HitCount()));
    sb.append(String.format(" arg2hitcount=\"%s\"", getArg2HitCount()));
    sb.append(">\n");
    // Attributes are copied into a TreeMap so they come out in key order; features and
    // co-occurrence counts follow Trove's iteration order instead.
    SortedMap<String, String> tempmap = new TreeMap<String, String>(getAttributes());
    for (String a : tempmap.keySet())
      sb.append(String.format("        <attribute name=\"%s\" value=\"%s\" />\n",
              XmlUtility.escapeXmlString(a),
              XmlUtility.escapeXmlString(getAttributes().get(a))));
    TObjectDoubleIterator<String> fit = getFeatures().iterator();
    while (fit.hasNext()) {
      fit.advance();
      sb.append(String.format("        <feature name=\"%s\" value=\"%s\" />\n",
              XmlUtility.escapeXmlString(fit.key()), Double.toString(fit.value())));
    }
    TObjectLongIterator<String> cit = getCooccurrenceCounts().iterator();
    while (cit.hasNext()) {
      cit.advance();
      sb.append(String.format("        <cooccurrenceCount reference=\"%s\" value=\"%s\" />\n",
              XmlUtility.escapeXmlString(cit.key()), cit.value()));
    }
    sb.append("      </relationInstance>\n");
    return sb.toString();
  }
  
  public String getArg1() {
    return this.arg1;
  }
  
  public String getArg2() {
    return this.arg2;
  }
  
  public void setArg1(String arg1) {
    this.arg1 = arg1;
  }
  
  public void setArg2(String arg2) {
    this.arg2 = arg2;
  }

  /**
   * Replaces the first "arg1" and then the first "arg2" with this instance's arguments and wraps
   * the result in double quotes. For example, "arg1 is the capital of arg2" with Paris and France
   * gives the quoted string "Paris is the capital of France". If a placeholder is missing, this
   * prints to standard output and skips that substitution.
   */
  @Override
  public String buildReferenceQuery(Pattern pattern) {
    String patternName = pattern.getName();
    if (patternName.indexOf("arg1") == -1) {
      System.out.println("ERROR: No arg1 in pattern: " + patternName);
    }
    if (patternName.indexOf("arg2") == -1) {
      System.out.println("ERROR: No arg2 in pattern: " + patternName);
    }
    int arg1Index = patternName.indexOf("arg1");
    String rq = (arg1Index == -1) ? patternName :
        patternName.substring(0, arg1Index) + 
        getArg1() + 
        patternName.substring(arg1Index + 4);
    int arg2Index = rq.indexOf("arg2");
    rq = (arg2Index == -1) ? rq :
        rq.substring(0, arg2Index) + 
        getArg2() + 
        rq.substring(arg2Index + 4);
    
    rq = "\"" + rq + "\"";
    
    return rq;
  }

  public long getArg1HitCount() {
    return arg1HitCount;
  }

  public void setArg1HitCount(long arg1HitCount) {
    this.arg1HitCount = arg1HitCount;
  }

  public long getArg2HitCount() {
    return arg2HitCount;
  }

  public void setArg2HitCount(long arg2HitCount) {
    this.arg2HitCount = arg2HitCount;
  }

}
