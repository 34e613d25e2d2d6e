package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.util.XmlUtility;

import gnu.trove.TObjectDoubleIterator;
import gnu.trove.TObjectLongIterator;

import java.util.SortedMap;
import java.util.TreeMap;

public class CategoryInstance extends Instance
{
  public CategoryInstance(String name, Category parent)
  {
    super(name,parent);
  }

  @Override
  public String toString()
  {
    return "'" + name + "'";
  }

  /**
   * printChildren is ignored, so the result is the same as toXML().
   */
  public String toXML(boolean printChildren)
  {
    return toXML();
  }

  /**
   * @return String representation of the XML in the file.
   */
  @Override
  public String toXML()
  {
    StringBuilder sb = new StringBuilder();
    // Attributes are sorted by name, while features and co-occurrences follow hash-map order.
    sb.append(String.format("      <instance name=\"%s\" hitcount=\"%s\">\n", XmlUtility.escapeXmlString(getName()), getHitCount()));
    SortedMap<String, String> tempmap = new TreeMap<String, String>(getAttributes());
    for (String a : tempmap.keySet())
      sb.append(String.format("        <attribute name=\"%s\" value=\"%s\" />\n", XmlUtility.escapeXmlString(a), XmlUtility.escapeXmlString(getAttributes().get(a))));

    //write out the feature values
    TObjectDoubleIterator<String> fit = getFeatures().iterator();
    // Values are written with Double.toString, which keeps full precision and ignores the locale,
    // so they reload exactly.
    while (fit.hasNext())
    {
      fit.advance();
      sb.append(String.format("        <feature name=\"%s\" value=\"%s\" />\n", XmlUtility.escapeXmlString(fit.key()), Double.toString(fit.value())));
    }

    //write out the pattern names and the number of times we've seen the pattern with this instance
    TObjectLongIterator<String> cit = getCooccurrenceCounts().iterator();
    while (cit.hasNext())
    {
      cit.advance();
      sb.append(String.format("        <cooccurrenceCount reference=\"%s\" value=\"%s\" />\n", XmlUtility.escapeXmlString(cit.key()), cit.value()));
    }

    sb.append("      </instance>\n");
    return sb.toString();
  }

  @Override
  public String buildReferenceQuery(Pattern pattern)
  {
    // Every underscore in the pattern name is replaced by this instance's name, and the result is
    // quoted. For example, "cities like _" with "paris" gives "cities like paris" in quotes.
    String rq = String.format("\"%s\"", pattern.getName().replace("_", getName()));
    return rq.trim();
  }
}
