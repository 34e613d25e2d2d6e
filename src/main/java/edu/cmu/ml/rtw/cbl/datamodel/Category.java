/*
 * Represents a category predicate that holds candidate, promoted and negative instances and
 * patterns in name-keyed maps, with extractor, assessor and promotion settings read from shared
 * properties. It has two XML forms: toXML builds a string in memory, and writeUpdatedState writes
 * a file and can also carry over candidate entries from an older file that are not in memory.
 * readWorkingState and writeWorkingState use one fixed working-memory path, so state written by
 * one can be read back by the other. setParentCategory links the nesting in both directions.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.cbl.storage.XMLOntologySerializer;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.XmlUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Category extends Predicate
{
  private static Logger log = Logger.getLogger(Category.class);
  /**
   * Stays null until setInstanceType is called, because neither constructor sets it.
   */
  private InstanceType instanceType;

  public static enum InstanceType
  {
    ALL, PROPER, COMMON
  }

  /**
   * Loaded once per class and shared, so every Category starts with the same extractor, assessor
   * and promotion settings.
   */
  private static Properties properties = Properties.loadFromClassName(Category.class.getName());

  /** The category that this category is nested within. */
  private Category parentCategory;
  /**
   * A TreeSet keeps the names sorted, and the getter hands out this live set, so callers change it
   * in place.
   */
  private Set<String> mutuallyExclusiveCategories = new TreeSet<String>();

  /**
   * Fills the maps inherited from Predicate with empty HashMaps, so the XML writers list entries
   * in hash order, not insertion order.
   */
  public Category(String name)
  {
    super();
    this.name = name;
    candidateInstances = new HashMap<String, Instance>();
    candidatePatterns = new HashMap<String, Pattern>();
    instances = new HashMap<String, Instance>();
    negativeInstances = new HashMap<String, Instance>();
    patterns = new HashMap<String, Pattern>();
    negativePatterns = new HashMap<String, Pattern>();
    subPredicates = new HashMap<String, Predicate>();
    patternExtractorName = properties.getProperty("patternExtractorName");
    patternAssessorName = properties.getProperty("patternAssessorName");
    instanceExtractorName = properties.getProperty("instanceExtractorName");
    instanceAssessorName = properties.getProperty("instanceAssessorName");

    candidatePatternPromotionFeature   = properties.getProperty("candidatePatternPromotionAttribute");
    candidatePatternPromotionStrategy  = properties.getProperty("candidatePatternPromotionStrategy");
    candidatePatternPromotionCutOff    = properties.getPropertyDoubleValue("candidatePatternPromotionCutOff");
    candidatePatternPromotionCap       = properties.getPropertyIntegerValue("candidatePatternPromotionCap");

    candidateInstancePromotionFeature  = properties.getProperty("candidateInstancePromotionAttribute");
    candidateInstancePromotionStrategy = properties.getProperty("candidateInstancePromotionStrategy");
    candidateInstancePromotionCutOff   = properties.getPropertyDoubleValue("candidateInstancePromotionCutOff");
    candidateInstancePromotionCap      = properties.getPropertyIntegerValue("candidateInstancePromotionCap");

  }

  /**
   * Both per-iteration flags start as "no" regardless of the populate argument.
   */
  public Category(String name, boolean populate)
  {
    this(name);
    setPopulate(populate);
    setAttribute("populate_this_iteration", "no");
    setAttribute("assess_this_iteration", "no");
  }

  public Category getParentCategory()
  {
    return parentCategory;
  }

  /**
   * The link goes both ways. A null argument throws NullPointerException at the addSubPredicate
   * call after the field is already set, and nothing here removes this category from a previous
   * parent.
   */
  public void setParentCategory(Category parentCategory)
  {
    this.parentCategory = parentCategory;
    parentCategory.addSubPredicate(this);
  }

  /**
   * Wraps the name in single quotes, so a category named city prints as 'city'.
   */
  @Override
  public String toString()
  {
    return "'" + name + "'";
  }

  /**
   * Writes the category element with sorted attributes, sorted feature defaults and all six
   * collections from memory. When oldFile is non-null, it then appends the candidate blocks from
   * that file whose names are not already written.
   */
  public void writeUpdatedState(String newFile, String oldFile)
  {
    log.debug("Writing updated state to " + newFile + ".  reading old state from " + oldFile);
    BufferedWriter bwc = null;
    BufferedReader brc = null;
    try
    {
      // The header below declares ISO-8859-1, which must match the writer's charset, or non-ASCII
      // names would be read back wrong.
      bwc = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "ISO-8859-1"));
      bwc.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n\n");
      bwc.append(String.format("  <category name=\"%s\"", XmlUtility.escapeXmlString(getName())));
      bwc.append(">\n");

      log.debug("Writing attributes");

      // Copying into a TreeMap sorts attributes by name so output is stable between runs; values
      // are still looked up in the live map.
      SortedMap<String, String> tempmap = new TreeMap<String, String>(getAttributes());
      for (String a : tempmap.keySet())
        bwc.append(String.format("    <categoryAttribute name=\"%s\" value=\"%s\" />\n", XmlUtility.escapeXmlString(a), XmlUtility.escapeXmlString(getAttributes().get(a))));

      log.debug("Writing features with default values");
      // Default values are formatted with %s on a Double, so 0.5 is written as "0.5"; they are not
      // escaped.
      SortedMap<String, Double> tempmap2 = new TreeMap<String, Double>(getInstanceFeatureDefaultValues());
      for (String a : tempmap2.keySet())
        bwc.append(String.format("    <instanceFeature name=\"%s\" defaultValue=\"%s\" />\n", XmlUtility.escapeXmlString(a), getInstanceFeatureDefaultValues().get(a)));
      tempmap2 = new TreeMap<String, Double>(getPatternFeatureDefaultValues());
      for (String a : tempmap2.keySet())
        bwc.append(String.format("    <patternFeature name=\"%s\" defaultValue=\"%s\" />\n", XmlUtility.escapeXmlString(a), getPatternFeatureDefaultValues().get(a)));

      log.debug("Writing instances in memory");
      // An empty collection writes no wrapper element at all, so a reader must accept missing
      // sections.
      if (instances.size() > 0)
      {
        bwc.append(String.format("    <promotedInstances>\n"));
        for (String instanceName : instances.keySet())
        {
          Candidate inst = instances.get(instanceName);
          bwc.append(inst.toXML());
        }
        bwc.append("    </promotedInstances>\n");
      }
      // Unlike toXML, every candidate is written here, including those with a
      // promoted_at_iteration attribute.
      if (candidateInstances.size() > 0)
      {
        bwc.append("    <candidateInstances>\n");
        for (String instanceName : candidateInstances.keySet())
        {
          Candidate inst = candidateInstances.get(instanceName);
          bwc.append(inst.toXML());
        }
        bwc.append("    </candidateInstances>\n");
      }
      if (negativeInstances.size() > 0)
      {
        bwc.append("    <negativeInstances>\n");
        for (String instanceName : negativeInstances.keySet())
        {
          Candidate inst = negativeInstances.get(instanceName);
          bwc.append(inst.toXML());
        }
        bwc.append("    </negativeInstances>\n");
      }

      log.debug("Writing patterns in memory");
      if (patterns.size() > 0)
      {
        bwc.append("    <promotedPatterns>\n");
        for (String patternName : patterns.keySet())
        {
          Pattern p = patterns.get(patternName);
          bwc.append(p.toXML());
        }
        bwc.append("    </promotedPatterns>\n");
      }
      if (candidatePatterns.size() > 0)
      {
        bwc.append("    <candidatePatterns>\n");
        for (String PatternName : candidatePatterns.keySet())
        {
          Candidate c = candidatePatterns.get(PatternName);
          bwc.append(c.toXML());
        }
        bwc.append("    </candidatePatterns>\n");
      }


      if (negativePatterns.size() > 0)
      {
        bwc.append("    <negativePatterns>\n");
        for (String patternName : negativePatterns.keySet())
        {
          Pattern p = negativePatterns.get(patternName);
          bwc.append(p.toXML());
        }
        bwc.append("    </negativePatterns>\n");
      }

      //if the oldFile isn't null, then we're going to write out the old candidate instances and patterns
      if (oldFile != null)
      {
        log.debug("Writing old candidates");
        brc = new BufferedReader(new InputStreamReader(new FileInputStream(oldFile), "ISO-8859-1"));
        String line = brc.readLine();
        // Only lines inside candidate sections of the old file are looked at; its attributes,
        // promoted and negative sections are skipped.
        boolean insideCandidateInstances = false;
        boolean insideCandidatePatterns = false;
        while (line != null)
        {

          // Matching uses contains on whole lines, so each tag must sit on its own line, as toXML
          // writes it. The tag checks come before the inside checks, so wrapper tag lines are
          // copied exactly once, which can give the output a second candidate section.
          if (line.contains("<candidateInstances>"))
          {
            insideCandidateInstances = true;
            bwc.append(line + "\n");
            log.debug("Writing old candidate instances");
          }
          else if (line.contains("</candidateInstances>"))
          {
            insideCandidateInstances = false;
            bwc.append(line + "\n");
          }
          else if (line.contains("<candidatePatterns>"))
          {
            insideCandidatePatterns = true;
            bwc.append(line + "\n");
            log.debug("Writing old candidate patterns");
          }
          else if (line.contains("</candidatePatterns>"))
          {
            insideCandidatePatterns = false;
            bwc.append(line + "\n");
          }
          else if (insideCandidateInstances)
          {
            //if the line contains a new candidate instance...
            if (line.contains("<instance name=\""))
            {
              // Adding 6 skips the six characters of name=". For example, the line <instance
              // name="rome" hitcount="3"> yields rome, which is then unescaped to match the raw
              // in-memory keys.
              int nameStart = line.indexOf("name=\"") + 6;
              int nameEnd = line.indexOf("\"", nameStart);
              String name = XmlUtility.unescapeXmlString(line.substring(nameStart, nameEnd));

              //if the name of the candidate is not in our current data structure, then write out the XML from the file, because we won't be adding it again.
              if (!candidateInstances.containsKey(name) && !instances.containsKey(name))
              {
                //copy from line to the end of the candidate instance
                while (!line.contains("</instance>"))
                {
                  bwc.write(line + "\n");
                  line = brc.readLine();
                }
                //line now contains the end of the instance
                bwc.write(line + "\n");
              }
            }
          }
          else if (insideCandidatePatterns)
          {
            //if the line contains a new candidate pattern...
            if (line.contains("<pattern name=\""))
            {
              // Same name extraction as for instances, applied to pattern start lines.
              int nameStart = line.indexOf("name=\"") + 6;
              int nameEnd = line.indexOf("\"", nameStart);
              String name = XmlUtility.unescapeXmlString(line.substring(nameStart, nameEnd));

              //if the name of the candidate is not in our current data structure, then write out the XML from the file, because we won't be adding it again.
              if (!candidatePatterns.containsKey(name) && !patterns.containsKey(name))
              {
                //copy from line to the end of the candidate pattern
                while (!line.contains("</pattern>"))
                {
                  bwc.write(line + "\n");
                  line = brc.readLine();
                }
                //line now contains the end of the pattern
                bwc.write(line + "\n");
              }
            }
          }


          //read the next line in
          line = brc.readLine();
        }
        brc.close();
      }
      // The closing tag comes after the copied blocks, so they stay inside the category element.
      bwc.append("  </category>\n");
      bwc.close();
    }
    catch (Exception e)
    {
      // Any failure, including the null-line case, is rethrown unchecked with both paths in the
      // message, and the partly written newFile is left on disk.
      throw new RuntimeException("writeUpdatedState(\"" + newFile + "\", \"" + oldFile + "\")", e);
    }
    finally
    {
      // Close errors are ignored so they cannot hide the original exception, and closing an
      // already closed reader or writer has no effect.
      try { if (brc != null) brc.close(); } catch (IOException ignored) { }
      try { if (bwc != null) bwc.close(); } catch (IOException ignored) { }
    }
  }

  /**
   * Output this category in a saveable-to-disk XML string format,
   * including its instances and patterns.
   */
  public String toXML()
  {
    return toXML(true);
  }

  /**
   * With printInstances false, only the category element and its sorted attributes are produced.
   * Unlike writeUpdatedState, feature default values are never written here.
   */
  public String toXML(boolean printInstances)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("  <category name=\"%s\"", XmlUtility.escapeXmlString(getName())));
    sb.append(">\n");


    SortedMap<String, String> tempmap = new TreeMap<String, String>(getAttributes());
    for (String a : tempmap.keySet())
      sb.append(String.format("    <categoryAttribute name=\"%s\" value=\"%s\" />\n", XmlUtility.escapeXmlString(a), XmlUtility.escapeXmlString(getAttributes().get(a))));

    if (printInstances)
    {
      if (instances.size() > 0)
      {
        sb.append(String.format("    <promotedInstances>\n"));
        for (String instanceName : instances.keySet())
        {
          Candidate inst = instances.get(instanceName);
          sb.append(inst.toXML());
        }
        sb.append("    </promotedInstances>\n");
      }
      if (candidateInstances.size() > 0)
      {
        sb.append("    <candidateInstances>\n");
        for (String instanceName : candidateInstances.keySet())
        {
          Candidate inst = candidateInstances.get(instanceName);
          // A candidate with a promoted_at_iteration attribute is left out whatever its value, and
          // the wrapper tags are written even if this leaves the section empty.
          if (!inst.getAttributes().containsKey("promoted_at_iteration"))
            sb.append(inst.toXML());
        }
        sb.append("    </candidateInstances>\n");
      }
      if (negativeInstances.size() > 0)
      {
        sb.append("    <negativeInstances>\n");
        for (String instanceName : negativeInstances.keySet())
        {
          Candidate inst = negativeInstances.get(instanceName);
          sb.append(inst.toXML());
        }
        sb.append("    </negativeInstances>\n");
      }

      if (patterns.size() > 0)
      {
        sb.append("    <promotedPatterns>\n");
        for (String patternName : patterns.keySet())
        {
          Pattern p = patterns.get(patternName);
          sb.append(p.toXML());
        }
        sb.append("    </promotedPatterns>\n");
      }
      if (candidatePatterns.size() > 0)
      {
        sb.append("    <candidatePatterns>\n");
        for (String PatternName : candidatePatterns.keySet())
        {
          Candidate c = candidatePatterns.get(PatternName);
          // The same promoted_at_iteration filter applies to candidate patterns.
          if (!c.getAttributes().containsKey("promoted_at_iteration"))
            sb.append(c.toXML());
        }
        sb.append("    </candidatePatterns>\n");
      }


      if (negativePatterns.size() > 0)
      {
        sb.append("    <negativePatterns>\n");
        for (String patternName : negativePatterns.keySet())
        {
          Pattern p = negativePatterns.get(patternName);
          sb.append(p.toXML());
        }
        sb.append("    </negativePatterns>\n");
      }
    }

    sb.append("  </category>\n");
    return sb.toString();
  }

  /**
   * Returns the live set, not a copy.
   */
  public Set<String> getMutuallyExclusiveCategories()
  {
    return mutuallyExclusiveCategories;
  }

  public InstanceType getInstanceType()
  {
    return instanceType;
  }

  public void setInstanceType(InstanceType instanceType)
  {
    this.instanceType = instanceType;
  }

  /**
   * @param readCandidates -- whether to read candidates from disk into memory.
   */
  @Override
  public void readWorkingState(boolean readCandidates)
  {
    // The path is relative to the process working directory and matches the one used by
    // writeWorkingState; readCandidates is passed through unchanged.
    XMLOntologySerializer.readCategory("cblWorkingMemoryDir/" + getName() + ".xml", this, readCandidates, false);
  }

  @Override
  public void writeWorkingState()
  {
    // With a null oldFile, the file is rebuilt only from memory, so candidates on disk that were
    // never loaded are not carried over.
    writeUpdatedState("cblWorkingMemoryDir/" + getName() + ".xml", null);
  }

}
