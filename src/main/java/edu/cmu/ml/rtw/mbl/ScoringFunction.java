package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;

import java.util.Collection;

import org.apache.log4j.Logger;

/** An object responsible for producing a score (probability) for
 * a given candidate KB belief, based on sources and syntax supporting
 * that belief.
 */
public abstract class ScoringFunction
{
  @SuppressWarnings("unused")
  private static final Logger log =
    Logger.getLogger(ScoringFunction.class);

  /** Structure used to represent a decision about promotion. */
  public static class Decision
  {
    /** A prediction of the probability of the belief being true. */
    public double probability;
    /** A comment explaining the probability, which should be short
     * (no more than a few characters to a few hundred).  E.g.,
     * the identities of evidence sources contributing most to the score. */
    public String comment;
    /** True if and only if the belief should be promoted according to the
     * scoring function. */
    public boolean promoted;

    @Override
    public String toString()
    {
      // E.g. "[p=0.9 (true) agentA(x,y)]".
      return "[p=" + probability + " (" + promoted + ") " + comment + "]";
    }
  }
  
  /**
   * Collects every source probability recorded for arg2 at the arg1/slot location.
   */
  protected Collection<SourceProb> getSourceProbs(RTWValue arg1,
                                                  RTWValue slot,
                                                  RTWValue arg2)
  {
    return KbManipulation.getAllSourceProbs(KbManipulation.getLoc(arg1, slot),
                                            arg2);
  }

  /** Fills in the "dst" decision object based on the given arguments. */
  public abstract void getDecision(Decision dst,
                                   RTWValue arg1, RTWValue slot, RTWValue arg2,
                                   Collection<SourceProb> sps);

  /**
   * Fetches the sources from the KB and then delegates to the abstract form, so subclasses
   * implement only that one.
   */
  public void getDecision(Decision dst,
                          RTWValue arg1, RTWValue slot, RTWValue arg2)
  {
    Collection<SourceProb> sps = getSourceProbs(arg1, slot, arg2);
    getDecision(dst, arg1, slot, arg2, sps);
  }

  /**
   * A slot given by name is converted with KbManipulation.gpe before the lookup.
   */
  public void getDecision(Decision dst,
                          RTWValue arg1, String slot, RTWValue arg2)
  {
    getDecision(dst, arg1, KbManipulation.gpe(slot), arg2);
  }
}
