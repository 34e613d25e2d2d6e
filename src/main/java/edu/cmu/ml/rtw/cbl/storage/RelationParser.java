/*
 * Fills an existing Relation from the SAX events of its state file. The section field records
 * which list element (such as candidateInstances) is open. startElement builds a RelationInstance
 * or Pattern, adds it to the list that section names, and keeps it as currentCandidate. Its nested
 * feature, attribute and cooccurrenceCount elements, which arrive later, then attach to that same
 * stored object. A candidate that is not read or not kept leaves currentCandidate null, so its
 * nested elements are ignored. endElement closes the candidate or the section.
 */
package edu.cmu.ml.rtw.cbl.storage;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills an existing Relation from the file Relation.writeUpdatedState writes; the
 * counterpart of CategoryParser.  Candidates are read only if readCandidates is set, and then, if
 * sampleNewCandidates is set, as a uniform sample of at most candidateSampleSize of each kind.
 */
public class RelationParser extends DefaultHandler {

  Relation r;
  boolean readCandidates;
  boolean sampleNewCandidates;
  final int candidateSampleSize = 5000;
  Random random = new Random();

  /**
   * The instance or pattern whose nested elements are being read; null when they should be
   * skipped.
   */
  Candidate currentCandidate = null;
  String section = "";
  /**
   * Names of the sampled candidate instances; a slot index lets a later candidate replace one.
   * instancesSeen counts every candidate instance met, kept or not.
   */
  List<String> sampledInstances = new ArrayList<String>();
  int instancesSeen = 0;
  List<String> sampledPatterns = new ArrayList<String>();
  int patternsSeen = 0;

  public RelationParser(Relation r, boolean readCandidates, boolean sampleNewCandidates) {
    this.r = r;
    this.readCandidates = readCandidates;
    this.sampleNewCandidates = sampleNewCandidates;
  }

  public void startElement(String uri, String name, String qName, Attributes atts) {
    if (qName.equals("relationInstance")) {
      RelationInstance ri = new RelationInstance(atts.getValue("arg1"), atts.getValue("arg2"), r);
      // Hit counts are optional attributes; when one is absent, the setter is not called.
      if (atts.getValue("hitcount") != null) ri.setHitCount(Long.parseLong(atts.getValue("hitcount")));
      if (atts.getValue("arg1hitcount") != null) ri.setArg1HitCount(Long.parseLong(atts.getValue("arg1hitcount")));
      if (atts.getValue("arg2hitcount") != null) ri.setArg2HitCount(Long.parseLong(atts.getValue("arg2hitcount")));
      currentCandidate = ri;
      if (section.equals("promotedInstances")) r.addInstance(ri);
      else if (section.equals("negativeInstances")) r.addNegativeInstance(ri);
      else if (section.equals("candidateInstances") && readCandidates
          && keep(ri.getName(), sampledInstances, ++instancesSeen, r.getCandidateInstances())) r.addCandidateInstance(ri);
      else currentCandidate = null;
    } else if (qName.equals("pattern")) {
      Pattern p = new Pattern(atts.getValue("name"), r);
      if (atts.getValue("hitcount") != null) p.setHitCount(Long.parseLong(atts.getValue("hitcount")));
      currentCandidate = p;
      if (section.equals("promotedPatterns")) r.addPattern(p);
      else if (section.equals("negativePatterns")) r.addNegativePattern(p);
      else if (section.equals("candidatePatterns") && readCandidates
          && keep(p.getName(), sampledPatterns, ++patternsSeen, r.getCandidatePatterns())) r.addCandidatePattern(p);
      else currentCandidate = null;
    } else if (qName.endsWith("Instances") || qName.endsWith("Patterns")) {
      // Any element name ending in Instances or Patterns opens a section. The candidate elements
      // checked above never reach this branch.
      section = qName;
    } else if (qName.equals("categoryAttribute")) {
      r.getAttributes().put(atts.getValue("name").intern(), atts.getValue("value").intern());
    } else if (qName.equals("instanceFeature")) {
      r.getInstanceFeatureDefaultValues().put(atts.getValue("name").intern(), Double.parseDouble(atts.getValue("defaultValue")));
    } else if (qName.equals("patternFeature")) {
      r.getPatternFeatureDefaultValues().put(atts.getValue("name").intern(), Double.parseDouble(atts.getValue("defaultValue")));
    } else if (currentCandidate != null && qName.equals("feature")) {
      currentCandidate.addFeature(atts.getValue("name").intern(), Double.parseDouble(atts.getValue("value")));
    } else if (currentCandidate != null && qName.equals("attribute")) {
      currentCandidate.addAttribute(atts.getValue("name").intern(), atts.getValue("value").intern());
    } else if (currentCandidate != null && qName.equals("cooccurrenceCount")) {
      currentCandidate.setCooccurrenceCount(atts.getValue("reference").intern(), Long.parseLong(atts.getValue("value")));
    }
  }

  /**
   * Whether to keep the seen-th candidate name: always without sampling; with it, reservoir
   * sampling, in which a kept candidate may push out an earlier one (removed from candidates).
   */
  protected boolean keep(String name, List<String> sample, int seen, Map<String, ?> candidates) {
    if (!sampleNewCandidates) return true;
    // The first candidateSampleSize candidates of a kind are always kept.
    if (sample.size() < candidateSampleSize) {
      sample.add(name);
      return true;
    }
    // Reservoir step: the seen-th candidate is kept with probability candidateSampleSize/seen. For
    // example, at seen = 10000 the chance is 5000/10000 = 0.5.
    if (random.nextFloat() > (float) candidateSampleSize / (float) seen) return false;
    int i = random.nextInt(candidateSampleSize);
    // The ousted name was already added, so it is taken out of the given candidates map, keeping
    // the map equal to the sample.
    candidates.remove(sample.get(i));
    sample.set(i, name);
    return true;
  }

  public void endElement(String uri, String name, String qName) {
    // Closing the section resets it, so elements outside any list are not added to one.
    if (qName.equals("relationInstance") || qName.equals("pattern")) currentCandidate = null;
    else if (qName.equals(section)) section = "";
  }
}
