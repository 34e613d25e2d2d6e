/*
 * Runs the shared filter, train, assess and promote steps for one predicate, and subclasses decide
 * through the abstract hooks whether the candidates are patterns or instances. filter counts how
 * often each candidate co-occurs with the predicate's references, sets an ASSESSIBLE attribute of
 * "0" or "1", and may drop the candidate from the map. assess runs the assessor only on candidates
 * marked assessible or carrying a nonzero RELATION_ARG, and deletes the assessor when it ends.
 * promote hands off to the subclass and tags what the subclass returns.
 */
package edu.cmu.ml.rtw.cbl.populate;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;
import edu.cmu.ml.rtw.cbl.populate.assess.CandidateAssessor;
import edu.cmu.ml.rtw.cbl.populate.assess.TrainableAssessor;
import edu.cmu.ml.rtw.util.Properties;

import gnu.trove.TObjectLongIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Determines assessibility
 * Trains assessor for a predicate
 * Assesses candidate patterns to determine their quality and validity (label).
 * Assesses candidate instances to determine their quality and validity (label).
 * Promotes new patterns
 */

public abstract class Populator {

  /**
   * Minimum share of co-occurrence counts that must come from positive references: 9 positive to 1
   * negative gives exactly 0.9 and is kept, while 8 to 2 gives 0.8 and is removed.
   */
  private final static double FILTERING_RATIO = 0.9;

  private static Logger log = Logger.getLogger(Populator.class);

  private static Properties mblProperties =
      Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");

  /**
   * Read from the MBL execution manager's properties when each populator is constructed; when
   * false, negative references are neither fetched nor counted and no candidate is removed.
   */
  private final boolean filterUsingNegatives =
      mblProperties.getPropertyBooleanValue("filterUsingNegatives");

  /**
   * Set by subclass constructors; candidateType only names the candidate kind in log lines, and
   * requiredReferenceCount is the minimum number of matched references for Pattern candidates.
   */
  protected Class<? extends Candidate> candidateType;
  protected int requiredReferenceCount;
  protected boolean populatingPatterns;

  public void filter(Predicate p, int iteration) {

    // Look through candidates
    // find out which ones are "assessable."
    // eg. check references and negative references

    // Fetch candidates
    Map<String, ? extends Candidate> cands = this.getCandidates(p);

    // Determine assessibility by checking candidate reference threshold and ratio of positives / (positives + negatives).
    if (this.requiredReferenceCount > 0)
      log.info("Marking candidates that co-occur with at least " + this.requiredReferenceCount + " references as \"assessible\"");
    // Removals are collected here and applied only after the loop over cands.values() has
    // finished.
    List<Candidate> assessibleCands = new ArrayList<>();
    List<Candidate> candsToRemove = new ArrayList<>();

    Collection<? extends Candidate> references = getReferences(p);

    Set<String> referenceNames = new TreeSet<>();

    for (Candidate ref : references) {
      referenceNames.add(ref.getName());
    }

    Collection<? extends Candidate> negativeReferences = null;

    Set<String> negativeReferenceNames = new TreeSet<>();

    if (this.filterUsingNegatives) {
      negativeReferences = getNegativeReferences(p);

      for (Candidate ref : negativeReferences) {
        negativeReferenceNames.add(ref.getName());
      }
    }

    for (Candidate cand : cands.values()) {
      int referenceCount = 0;
      long referenceSum = 0;

      int negativeReferenceCount = 0;
      long negativeReferenceSum = 0;
      Set<String> arg1Matches = new HashSet<>();
      Set<String> arg2Matches = new HashSet<>();
      TObjectLongIterator<String> cit = cand.getCooccurrenceCounts().iterator();

      while (cit.hasNext()) {
        cit.advance();

        // Keys starting with arg1Neg, arg2Neg, arg1: or arg2: are skipped and never count as
        // positive or negative references.
        if (cit.key().startsWith("arg1Neg") || cit.key().startsWith("arg2Neg")

            || cit.key()
            .startsWith("arg1:")

            || cit.key()
            .startsWith("arg2:")) continue;

        // referenceCount counts the distinct matching keys, while referenceSum adds up their
        // co-occurrence counts; for example, keys with counts 3 and 5 give a count of 2 and a sum
        // of 8.
        if (referenceNames.contains(cit.key())) {
          long cooccurrenceCnt = cit.value();
          referenceCount++;
          referenceSum += cooccurrenceCnt;

          // For relation patterns, the matched reference name is split back into its two
          // arguments, which relies on the "arg1 || arg2" form that RelationInstance builds.
          if (cand instanceof Pattern && p instanceof Relation) {
            String[] parts = cit.key().split(" \\|\\| ");
            String arg1 = parts[0];
            String arg2 = parts[1];
            arg1Matches.add(arg1);
            arg2Matches.add(arg2);
          }
        }

        if (this.filterUsingNegatives && negativeReferenceNames.contains(cit.key())) {
          long cooccurrenceCnt = cit.value();
          negativeReferenceCount++;
          negativeReferenceSum += cooccurrenceCnt;
        }
      }

      // The reference-count threshold applies only to Pattern candidates; a pattern that fails it
      // is marked "0" but stays in the candidate map.
      if (cand instanceof Pattern && referenceCount < this.requiredReferenceCount) {
        log.trace("    Marking as not assessible: " + cand);
        cand.addAttribute("ASSESSIBLE", "0");
        continue;
      }

      // A relation pattern also needs at least two different arg1 values and two different arg2
      // values among its matches; for example, matches "A || X" and "B || X" give two arg1s but
      // only one arg2, so the pattern fails.
      if (cand instanceof Pattern && p instanceof Relation) {
        if (arg1Matches.size() < 2) {
          log.trace("    Marking as not assessible because two unique arg1s were not matched: " + cand);
          cand.addAttribute("ASSESSIBLE", "0");
          continue;
        }

        if (arg2Matches.size() < 2) {
          log.trace("    Marking as not assessible because two unique arg2s were not matched: " + cand);
          cand.addAttribute("ASSESSIBLE", "0");
          continue;
        }
      }


      // With no negative counts the ratio is 1.0. With no matches at all, both sums are zero and
      // the ratio is NaN, so the negated comparison removes the candidate when negative filtering
      // is on.
      double ratio = referenceSum / (double) (referenceSum + negativeReferenceSum);
      if (this.filterUsingNegatives && !(ratio >= FILTERING_RATIO)) {
        log.trace("Removing candidate due to low ratio: " + cand + " " + ratio);
        candsToRemove.add(cand);
        continue;
      }

      cand.addAttribute("ASSESSIBLE", "1");
      assessibleCands.add(cand);
    }

    log.info(assessibleCands.size() + " out of " + cands.size() + " candidate " + p + " " + this.candidateType.getSimpleName() + "s are assessible");

    // Removed candidates get no ASSESSIBLE attribute and are deleted from the map that
    // getCandidates returned.
    for (Candidate cand : candsToRemove) {
      cands.remove(cand.getName());
    }
  }

  public void trainAssessor(Predicate p) {

    log.info("");
    log.info("--- Train the Candidate " + p + " " + this.candidateType.getSimpleName() + " Assessors ---");
    log.info("");

    // Only trainable assessors are trained
    CandidateAssessor candAssr = this.getAssessor(p);
    if (candAssr instanceof TrainableAssessor) {
      TrainableAssessor trainableAssr = (TrainableAssessor) candAssr;
      trainableAssr.train(p);
    }

  }

  public void assess(Predicate p, int iteration) {

    log.info("");
    log.info("--- Assess the Candidate " + p + " " + this.candidateType.getSimpleName() + "s ---");
    log.info("");

    Map<String, ? extends Candidate> cands = this.getCandidates(p);

    CandidateAssessor assessor = this.getAssessor(p);
    for (Candidate cand : cands.values()) {
      String att = cand.getAttributes().get("ASSESSIBLE");
      String relAtt = cand.getAttributes().get("RELATION_ARG");

      // Because && binds tighter than ||, a candidate is assessed when ASSESSIBLE is present and
      // not "0", or when RELATION_ARG is present and not "0"; candidates with neither attribute
      // are skipped.
      if (att != null && !att.equals("0") || (relAtt != null && !relAtt.equals("0"))) assessor.assess(cand, p);
    }

    // Look at assessed candidates
    List<Candidate> posAssessedCands = new ArrayList<Candidate>();

    log.info("Positively Assessed Candidate " + p + " " + this.candidateType.getSimpleName() + "s:");
    // Both lists come from the label feature on the ranked list, so only ranked candidates appear
    // in them, and a label other than 1.0 or 0.0 puts a candidate in neither list.
    List<? extends Candidate> rankedCands = this.getRankedCandidates(p);
    for (Candidate cand : rankedCands) {
      double att = cand.getFeatures().get(this.getLabelFeatureName(p));
      if (att == 1.0) {
        log.info("     " + cand.toStringWithConfidence());
        posAssessedCands.add(cand);
      }
    }

    List<Candidate> negAssessedCands = new ArrayList<>();
    log.debug("  Negatively Assessed Candidate " + p + " " + this.candidateType.getSimpleName() + "s:");
    for (Candidate cand : rankedCands) {
      double att = cand.getFeatures().get(this.getLabelFeatureName(p));
      if (att == 0.0) {
        log.debug("     " + cand.toStringWithConfidence());
        negAssessedCands.add(cand);
      }
    }

    for (Candidate c : rankedCands)
      c.addAttribute("last_assessment_iteration", String.valueOf(iteration));

    List<Candidate> allAssessedCands = new ArrayList<Candidate>();
    allAssessedCands.addAll(posAssessedCands);
    log.debug("here");
    allAssessedCands.addAll(negAssessedCands);

    log.debug("  all Assessed Candidate " + p + " " + this.candidateType.getSimpleName() + "s:" + " " + allAssessedCands.size());

    // The assessor is deleted at the end of every assessment pass, after getLabelFeatureName has
    // read from it to build the lists above.
    this.deleteAssessor(p);

  }

  public void promote(Predicate p, int iteration) {

    log.info("");
    log.info("--- Promote Candidate " + p + " " + this.candidateType.getSimpleName() + "s ---");
    log.info("");

    // Promote candidates
    List<Candidate> promotedCands = this.promoteCandidates(p, iteration);
    // Each promoted candidate records the iteration it was promoted at; with InstancePopulator,
    // promoteCandidates throws before this point.
    for (Candidate c : promotedCands)
      c.addAttribute("promoted_at_iteration", String.valueOf(iteration).intern());

    // Print out the believed candidates
    Collection<? extends Candidate> beliefs = this.getBeliefs(p).values();
    log.info("There are " + beliefs.size() + " believed " + p + " " + this.candidateType.getSimpleName() + "s");
    log.debug("  Believed " + this.candidateType.getSimpleName() + "s associated with " + p);
    for (Candidate cand : beliefs) {
      log.debug("     " + cand.toStringWithConfidence());
    }
  }

  protected abstract Candidate addCandidate(String candName, Predicate p);

  protected abstract Collection<? extends Candidate> getReferences(Predicate p);

  protected abstract Collection<? extends Candidate> getNegativeReferences(Predicate p);

  protected abstract Map<String, ? extends Candidate> getCandidates(Predicate p);

  protected abstract List<? extends Candidate> getRankedCandidates(Predicate p);

  protected abstract Map<String, ? extends Candidate> getBeliefs(Predicate p);

  protected abstract CandidateAssessor getAssessor(Predicate p);

  protected abstract void deleteAssessor(Predicate p);

  protected abstract String getLabelFeatureName(Predicate p);

  protected abstract String getPromotionFeatureName(Predicate p);

  protected abstract List<Candidate> promoteCandidates(Predicate p, int iteration);
}
