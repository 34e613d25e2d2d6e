package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Collection;

import org.apache.log4j.Logger;

/** A scoring function that scores as probabilities derived from the
 * combined odds of the evidence sources.
 */
public class OddsScoringFunction extends ScoringFunction
{
  @SuppressWarnings("unused")
  private static final Logger log =
    Logger.getLogger(OddsScoringFunction.class);
  
  protected boolean promoteIfGold;
  protected boolean promoteIfTwoSources;
  protected double promotionThreshold;

  public OddsScoringFunction(boolean promoteIfGold,
                             boolean promoteIfTwoSources,
                             double promotionThreshold)
  {
    this.promoteIfGold = promoteIfGold;
    this.promoteIfTwoSources = promoteIfTwoSources;
    this.promotionThreshold = promotionThreshold;
  }
  
  /**
   * Combines evidence as odds: prob = py / (py + pn), where py is the product of source
   * probabilities and pn the product of their complements. Sources 0.8 and 0.6 give 0.48 / (0.48 +
   * 0.08) ≈ 0.857.
   */
  @Override
  public void getDecision(ScoringFunction.Decision dst,
                          RTWValue arg1, RTWValue slot, RTWValue arg2,
                          Collection<SourceProb> sps)
  {
    // Note: we treat 1/2 as the probability when there are no evidence
    // sources.

    double py = 1.0;
    double pn = 1.0;
    int numSources = 0;

    StringBuilder sb = new StringBuilder();

    boolean crcSaysNo = false;
    boolean gotGold = false;
    
    for (SourceProb sp : sps)
    {
      if (sp.matchesAgentType(SourceProb.AgentType.EVIDENCE))
      {
numSources++;

if (sp.matchesAgentType(SourceProb.AgentType.GOLD))
  gotGold = true;

py *= sp.getProb();
pn *= (1.0 - sp.getProb());

if (numSources > 1)
  sb.append(", ");
sb.append(sp.getAgent());
Pair<String, String> tokens =
  KbManipulation.getTokensFromConceptSource(sp.getComment());

sb.append("(");
if (tokens != null)
{
  if (tokens.getLeft() != null)
    sb.append(tokens.getLeft());

  sb.append(",");
  
  if (tokens.getRight() != null)
    sb.append(tokens.getRight());
}
sb.append(")");
      }
      else if (sp.matchesAgentType(SourceProb.AgentType.TAG))
      {
// A ConceptRelationChooser tag below 0.001 rejects the belief. -1 marks the rejection, and break
// ignores later sources; a gotGold set by an earlier source does not promote a rejected belief.
if (sp.getAgent().equals("ConceptRelationChooser") && sp.getProb() < 0.001)
{
  numSources = -1;
  sb.append(" (Rejected by ConceptRelationChooser)");
  break;
}
      }
    }

    double prob;
    if (numSources < 0)
    {
      // Rejected by ConceptRelationChooser: turn this into a negative
      // assertion by setting probability to 0.
      prob = 0;
    }
    else if (numSources == 0)
    {
      prob = 0.5;
    }
    else
    {
      // Both products are zero when one source gives 1.0 and another 0.0; this avoids 0/0.
      if (py + pn == 0)
        prob = 0.5;
      else
        prob = py / (py + pn);
    }

    dst.probability = prob;
    dst.comment = sb.toString();

    // Gold is checked first. A rejected belief never passes the two-source test.
    if (promoteIfGold && gotGold && numSources >= 0)
      dst.promoted = true;
    else if (promoteIfTwoSources && numSources >= 2)
      dst.promoted = true;
    else if (prob >= promotionThreshold)
      dst.promoted = true;
    else
      dst.promoted = false;
  }
}
