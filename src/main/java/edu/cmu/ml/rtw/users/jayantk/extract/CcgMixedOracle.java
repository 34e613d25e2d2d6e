/*
 * Gradient oracle that trains one mention CCG parser family on a mix of fully and distantly
 * supervised examples. Creating gradients and building models go to the shared parametric family.
 * Each example's gradient goes to one of two inner oracles, chosen by the example's kind. Both
 * inner oracles receive the same gradient and parameter objects, which this family created.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.LogFunction;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.users.jayantk.ccg.EntityLinkedCcgExample;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.ParametricMentionCcgParser;

/**
 * Oracle for training a mixed full-supervision/distantly-supervised
 * CCG relation extraction model. Examples are either fully-supervised
 * (with a syntax parse) or distantly-supervised.
 */
public class CcgMixedOracle implements GradientOracle<MentionCcgParser, CcgMixedExample> {

  private final GradientOracle<MentionCcgParser, EntityLinkedWeakSupExample> weakSupOracle;
  private final GradientOracle<MentionCcgParser, EntityLinkedCcgExample> fullSupOracle;
  
  private final ParametricMentionCcgParser family;

  public CcgMixedOracle(ParametricMentionCcgParser family, 
     GradientOracle<MentionCcgParser, EntityLinkedWeakSupExample> weakSupOracle,
      GradientOracle<MentionCcgParser, EntityLinkedCcgExample> fullSupOracle) {
    // Only the family is null-checked. A null inner oracle fails only when the first example of
    // its kind reaches accumulateGradient.
    this.family = Preconditions.checkNotNull(family);

    this.weakSupOracle = weakSupOracle;
    this.fullSupOracle = fullSupOracle;
  }
  
  @Override
  public SufficientStatistics initializeGradient() {
    // The statistics made here are the gradient later handed to whichever inner oracle handles
    // each example.
    return family.getNewSufficientStatistics();
  }

  @Override
  public MentionCcgParser instantiateModel(SufficientStatistics parameters) {
    return family.getModelFromParameters(parameters);
  }

  @Override
  public double accumulateGradient(SufficientStatistics gradient, SufficientStatistics parameters,
      MentionCcgParser parser, CcgMixedExample example, LogFunction log) {
    // The choice follows CcgMixedExample.isFullSupExample. The chosen oracle accumulates into the
    // shared gradient, and its return value passes through unchanged.
    if (example.isFullSupExample()) {
      return fullSupOracle.accumulateGradient(gradient, parameters, parser, example.getFullSupExample(), log);
    } else {
      return weakSupOracle.accumulateGradient(gradient, parameters, parser, example.getWeakSupExample(), log);
    }
  }
}
