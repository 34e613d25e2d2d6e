/*
 * Fills an existing Category from a SAX parse of its XML file. Section elements such as
 * promotedPatterns or candidateInstances turn flags on in startElement and off in endElement. Each
 * pattern or instance element inside a section becomes a Pattern or CategoryInstance, which is
 * added to the matching collection of the category and held in currentCandidate. Nested feature,
 * attribute and cooccurrenceCount elements attach to currentCandidate, and the closing pattern or
 * instance tag clears it. Candidate sections are read only when readCandidates is set; with
 * sampleNewCandidates, reservoir sampling keeps at most candidateSampleSize patterns and as many
 * instances.
 */
package edu.cmu.ml.rtw.cbl.storage;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryParser extends DefaultHandler {

  Category c = null;
  
  boolean readCandidates;
  boolean sampleNewCandidates;
  
  /**
   * Cap on sampled candidates, applied separately to patterns and to instances, each with its own
   * list and counter.
   */
  final int candidateSampleSize = 5000;
  
  /**
   * Candidate that receives nested feature, attribute and cooccurrence elements; it is null when
   * the enclosing element was skipped or rejected by sampling.
   */
  Candidate currentCandidate = null;
  
  boolean inPromotedInstances = false;
  boolean inCandidateInstances = false;
  boolean inNegativeInstances = false;
  boolean inPromotedPatterns = false;
  boolean inCandidatePatterns = false;
  boolean inNegativePatterns = false;
  
  /**
   * Names of the sampled candidate instances by reservoir slot, so that an evicted slot's name can
   * be removed from the category's candidate map; the counter counts every candidate instance
   * seen, kept or not.
   */
  List<String> candidateInstanceList = new ArrayList<String>();
  int numberOfCandidateInstancesConsidered = 0;
  List<String> candidatePatternList = new ArrayList<String>();
  int numberOfCandidatePatternsConsidered = 0;
  Random random = new Random();
  
  public CategoryParser(Category c, boolean readCandidates, boolean sampleNewCandidates) {
    this.c = c;
    this.readCandidates = readCandidates;
    this.sampleNewCandidates = sampleNewCandidates;
  }
  
  /**
   * Resets the sampling lists and counters so that a reused parser starts a fresh reservoir; the
   * section flags are not reset here.
   */
  public void startDocument() {
    candidateInstanceList = new ArrayList<String>();
    numberOfCandidateInstancesConsidered = 0;
    candidatePatternList = new ArrayList<String>();
    numberOfCandidatePatternsConsidered = 0;
  }
      
  public void endDocument() {
  }
  
  public void startElement(String uri, String name,
      String qName, Attributes atts) {
    if (qName.equals("pattern")) {
      // If both the promoted and the negative flag are set, the promoted collection wins.
      if (inPromotedPatterns || inNegativePatterns) {
        String candidateName = atts.getValue("name");
        Pattern inst = new Pattern(candidateName, c);
        // hitcount is optional; a non-numeric value makes Long.parseLong throw
        // NumberFormatException, which ends the parse.
        if (atts.getValue("hitcount") != null) {
          long hitcount = Long.parseLong(atts.getValue("hitcount"));
          inst.setHitCount(hitcount);
        }
        if (inPromotedPatterns) {
          c.addPattern(inst);
        } else if (inNegativePatterns) {
          c.addNegativePattern(inst);
        }
        currentCandidate = inst;
      } else if (inCandidatePatterns && readCandidates) {
        if (sampleNewCandidates) {
          String candidateName = atts.getValue("name");
          numberOfCandidatePatternsConsidered++;
          // The first candidateSampleSize candidates fill the reservoir unconditionally.
          if (candidatePatternList.size() < candidateSampleSize) {
            Pattern pattern = new Pattern(candidateName, c);
            if (atts.getValue("hitcount") != null) {
              long hitcount = Long.parseLong(atts.getValue("hitcount"));
              pattern.setHitCount(hitcount);
            }
            currentCandidate = pattern;
            c.addCandidatePattern(pattern);
            candidatePatternList.add(pattern.getName());
          } else {
            // Reservoir sampling of candidate patterns.
            float pReplacement = (float)candidateSampleSize/(float)numberOfCandidatePatternsConsidered;
            // The nth candidate is kept with probability candidateSampleSize/n, so the 10000th is
            // kept with 5000/10000 = 0.5. A kept candidate replaces a uniformly chosen slot, which
            // gives every candidate seen so far the same chance of being in the sample.
            if (random.nextFloat() <= pReplacement) {
              Pattern pattern = new Pattern(candidateName, c);
              if (atts.getValue("hitcount") != null) {
                long hitcount = Long.parseLong(atts.getValue("hitcount"));
                pattern.setHitCount(hitcount);
              }
              int replacementIndex = random.nextInt(candidateSampleSize);
              // The evicted candidate is removed from the category by its name before its slot is
              // overwritten, so the map and the list keep holding the same names.
              c.getCandidatePatterns().remove(candidatePatternList.get(replacementIndex));
              candidatePatternList.remove(replacementIndex);
              candidatePatternList.add(replacementIndex, pattern.getName());
              c.addCandidatePattern(pattern);
              currentCandidate = pattern;
            } else {
              // A rejected candidate leaves currentCandidate null, so its nested feature and
              // attribute elements are dropped.
              currentCandidate = null;
            }
          }
        } else {
          // Read all candidates without sampling.
          String candidateName = atts.getValue("name");
          Pattern pattern = new Pattern(candidateName, c);
          if (atts.getValue("hitcount") != null) {
            long hitcount = Long.parseLong(atts.getValue("hitcount"));
            pattern.setHitCount(hitcount);
          }
          currentCandidate = pattern;
          c.addCandidatePattern(pattern);
          candidatePatternList.add(pattern.getName());
        }
      }
    } else if (qName.equals("instance")) {
      if (inPromotedInstances || inNegativeInstances) {
        String candidateName = atts.getValue("name");
        CategoryInstance inst = new CategoryInstance(candidateName.intern(), c);
        if (atts.getValue("hitcount") != null) {
          long hitcount = Long.parseLong(atts.getValue("hitcount"));
          inst.setHitCount(hitcount);
        }
        if (inPromotedInstances) {
          c.addInstance(inst);
        } else if (inNegativeInstances) {
          c.addNegativeInstance(inst);
        }
        currentCandidate = inst;
      } else if (inCandidateInstances && readCandidates) {
        if (sampleNewCandidates) {
          String candidateName = atts.getValue("name");
          numberOfCandidateInstancesConsidered++;
          if (candidateInstanceList.size() < candidateSampleSize) {
            CategoryInstance inst = new CategoryInstance(candidateName, c);
            if (atts.getValue("hitcount") != null) {
              long hitcount = Long.parseLong(atts.getValue("hitcount"));
              inst.setHitCount(hitcount);
            }
            c.addCandidateInstance(inst);
            currentCandidate = inst;
            candidateInstanceList.add(inst.getName());
          } else {
            // Reservoir sampling of candidate instances.
            float pReplacement = (float)candidateSampleSize/(float)numberOfCandidateInstancesConsidered;
            if (random.nextFloat() <= pReplacement) {
              CategoryInstance inst = new CategoryInstance(candidateName, c);
              if (atts.getValue("hitcount") != null) {
                long hitcount = Long.parseLong(atts.getValue("hitcount"));
                inst.setHitCount(hitcount);
              }
              int replacementIndex = random.nextInt(candidateSampleSize);
              // Same eviction as for patterns: the map entry goes first, then the slot is
              // overwritten with the new name.
              c.getCandidateInstances().remove(candidateInstanceList.get(replacementIndex));
              candidateInstanceList.remove(replacementIndex);
              candidateInstanceList.add(replacementIndex, inst.getName());
              c.addCandidateInstance(inst);
              currentCandidate = inst;
            } else {
              currentCandidate = null;
            }
          }
        } else {
          // Read all candidates without sampling.
          String candidateName = atts.getValue("name");
          CategoryInstance inst = new CategoryInstance(candidateName, c);
          if (atts.getValue("hitcount") != null) {
            long hitcount = Long.parseLong(atts.getValue("hitcount"));
            inst.setHitCount(hitcount);
          }
          c.addCandidateInstance(inst);
          currentCandidate = inst;
          candidateInstanceList.add(inst.getName());
        }
      }
    } else if (qName.equals("category")) {
      String categoryName = atts.getValue("name");
      // A name mismatch is only printed; parsing continues and loads every element into c anyway.
      if (!c.getName().equals(categoryName)) {
        System.out.println("Error: category names do not match");
      }
    } else if (qName.equals("promotedInstances")) {
      inPromotedInstances = true;
    } else if (qName.equals("candidateInstances")) {
      inCandidateInstances = true;
    } else if (qName.equals("negativeInstances")) {
      inNegativeInstances = true;
    } else if (qName.equals("promotedPatterns")) {
      inPromotedPatterns = true;
    } else if (qName.equals("candidatePatterns")) {
      inCandidatePatterns = true;
    } else if (qName.equals("negativePatterns")) {
      inNegativePatterns = true;
    } else if (qName.equals("patternFeature")) {
      String n = atts.getValue("name");
      String v = atts.getValue("defaultValue");
      // A missing or non-numeric defaultValue makes Double.parseDouble throw, which aborts the
      // parse.
      c.getPatternFeatureDefaultValues().put(internString(n), Double.parseDouble(v));
    } else if (qName.equals("instanceFeature")) {
      String n = atts.getValue("name");
      String v = atts.getValue("defaultValue");
      c.getInstanceFeatureDefaultValues().put(internString(n), Double.parseDouble(v));
    } else if (qName.equals("categoryAttribute")) {
      String n = atts.getValue("name");
      String v = atts.getValue("value");
      c.getAttributes().put(internString(n), internString(v));
    } else if (qName.equals("feature") && currentCandidate != null) {
      String n = atts.getValue("name");
      String v = atts.getValue("value");
      currentCandidate.addFeature(internString(n), Double.parseDouble(v));
    } else if (qName.equals("attribute") && currentCandidate != null) {
      String n = atts.getValue("name");
      String v = atts.getValue("value");
      // A value equal to one of the four common strings is swapped for the map's shared instance
      // before interning.
      if (common_values.containsKey(v)) {
        v = common_values.get(v);
      }
      currentCandidate.addAttribute(internString(n), internString(v));
    } else if (qName.equals("cooccurrenceCount") && currentCandidate != null) {
      String candidateName = atts.getValue("reference");
      String valueString = atts.getValue("value");
      // The value must parse as a long, and repeated references overwrite or accumulate according
      // to setCooccurrenceCount.
      long value = Long.parseLong(valueString);
      currentCandidate.setCooccurrenceCount(internString(candidateName), value);
    }
  }
  
  public void endElement(String uri, String name, String qName) {
    if (qName.equals("promotedInstances")) {
      inPromotedInstances = false;
    } else if (qName.equals("candidateInstances")) {
      inCandidateInstances = false;
    } else if (qName.equals("negativeInstances")) {
      inNegativeInstances = false;
    } else if (qName.equals("promotedPatterns")) {
      inPromotedPatterns = false;
    } else if (qName.equals("candidatePatterns")) {
      inCandidatePatterns = false;
    } else if (qName.equals("negativePatterns")) {
      inNegativePatterns = false;
    } else if (qName.equals("pattern")) {
      currentCandidate = null;
    } else if (qName.equals("instance")) {
      currentCandidate = null;
    }
  }

  public void characters(char[] ch, int start, int length) {
  }
  
  /**
   * Interning makes repeated names and values share one String object across all candidates in
   * memory.
   */
  private String internString(String s) {
    return s.intern();
  }
  
  private static Map<String,String> common_values = new HashMap<String,String>();
  static {
    common_values.put("no", "no");
    common_values.put("yes", "yes");
    common_values.put("0", "0");
    common_values.put("1", "1");
  }

}
