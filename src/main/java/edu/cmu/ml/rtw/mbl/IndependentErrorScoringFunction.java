/*
 * Turns the source probabilities of one candidate value into a promotion decision written into the
 * given Decision. Evidence sources are combined as independent errors into one probability, and
 * their agents and tokens are gathered into a comment. A near-zero tag from ConceptRelationChooser
 * cancels all evidence. A fixed order of flags and a threshold then sets the promoted field.
 */
package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A scoring function in which each piece of evidence is presumed to be
 * an independent opportunity to make an error, and the errors are combined
 * as independent errors (multiplying together the probability that no source
 * makes an error and subtracting this from 1).
 */
public class IndependentErrorScoringFunction extends ScoringFunction {

  private static final Logger log = Logger.getLogger(IndependentErrorScoringFunction.class);

  protected boolean promoteIfGold;
  protected boolean promoteIfTwoSources;
  protected double promotionThreshold;
  protected boolean depromoteIfGold;

  public IndependentErrorScoringFunction(
      boolean promoteIfGold, 
      boolean depromoteIfGold, 
      boolean promoteIfTwoSources,
      double promotionThreshold) {
    this.depromoteIfGold = depromoteIfGold;
    this.promoteIfGold = promoteIfGold;
    this.promoteIfTwoSources = promoteIfTwoSources;
    this.promotionThreshold = promotionThreshold;
  }

  @Override
  public void getDecision(
      Decision dst, RTWValue arg1, RTWValue slot, RTWValue arg2, Collection<SourceProb> sps) {
    // Holds the product of (1 - p) over evidence sources; e.g. sources 0.5 and 0.8 leave 0.5*0.2 =
    // 0.1, giving a final probability of 1 - 0.1 = 0.9.
    double prob = 1.0;
    int numSources = 0;
    
    StringBuilder sb = new StringBuilder();
    boolean crcSaysNo = false;
    
    boolean gotGold = false;
    
    for (SourceProb sp : sps) {
      // gotGold is set only for a source that also matches EVIDENCE, so a gold source without that
      // type is ignored.
      if (sp.matchesAgentType(SourceProb.AgentType.EVIDENCE)) {
        numSources++;
        if (sp.matchesAgentType(SourceProb.AgentType.GOLD))
          gotGold = true;
        prob *= (1.0 - sp.getProb());
        if (numSources > 1)
          sb.append(", ");
        // Each evidence source is appended as agent(left,right); a comment with no tokens yields
        // just agent().
        sb.append(sp.getAgent());
        Pair<String, String> tokens =
          KbManipulation.getTokensFromConceptSource(sp.getComment());
        sb.append("(");
        if (tokens != null) {
          if (tokens.getLeft() != null)
            sb.append(tokens.getLeft());
          sb.append(",");
          if (tokens.getRight() != null)
            sb.append(tokens.getRight());
        }
        sb.append(")");

      } else if (sp.matchesAgentType(SourceProb.AgentType.TAG) &&
                 sp.getAgent().equals("ConceptRelationChooser") &&
                 sp.getProb() < 0.001) {
        // A rejection tag from ConceptRelationChooser overrides all evidence.

        numSources = 0;
        // Resetting the count and gold flag, then breaking, makes a rejected candidate score 0
        // even if evidence was already multiplied in.
        gotGold = false;
        sb.append(" (Rejected by ConceptRelationChooser)");
        break;

      }
    }

    // Without this branch, a rejection after some evidence would still report 1 - prob above zero.
    if (numSources == 0)
      prob = 0;
    else
      prob = 1 - prob;

    dst.probability = prob;
    dst.comment = sb.toString();

    // Promotion is checked in order: gold, then two or more sources, then the threshold.
    if (promoteIfGold && gotGold) {
      dst.promoted = true;
    } else if (promoteIfTwoSources && numSources >= 2)
      dst.promoted = true;
    else if (prob >= promotionThreshold)
      dst.promoted = true;
    else
      dst.promoted = false;

    // Runs last, so it overrides any promotion above, including one granted by promoteIfGold.
    if (depromoteIfGold && gotGold)
      dst.promoted = false;
  }
}
