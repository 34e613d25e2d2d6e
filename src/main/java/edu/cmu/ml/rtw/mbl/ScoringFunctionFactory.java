/*
 * Builds the scoring function chosen in the MBLExecutionManager properties. It reads the promotion
 * options once and passes each implementation only the ones its constructor takes. The
 * scoringFunction property selects the class and defaults to IndependentErrorScoringFunction; an
 * unknown name throws.
 */
package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.util.Properties;

import org.apache.log4j.Logger;

public class ScoringFunctionFactory
{
  private static final Logger log =
    Logger.getLogger(ScoringFunctionFactory.class);

  public static ScoringFunction getScoringFunction()
  {
    // Get some parameters
    Properties mblProperties =
      Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
    String function = mblProperties.getProperty("scoringFunction",
        "IndependentErrorScoringFunction");
    boolean promoteIfGold = mblProperties.getPropertyBooleanValue(
        "promoteIfGold", false);
    boolean depromoteIfGold = mblProperties.getPropertyBooleanValue(
        "depromoteIfGold", false);
    boolean promoteIfTwoSources = mblProperties.getPropertyBooleanValue(
        "promoteIfTwoSources", false);
    // The older singleSourcePromotionThreshold is read only to serve as the default for
    // promotionThreshold, so when both are set the newer name wins. For example,
    // singleSourcePromotionThreshold=0.9 alone yields 0.9 plus a deprecation warning. If neither
    // is set, the factory throws instead of picking a threshold.
    Double promotionThreshold =
      mblProperties.getPropertyDoubleValue("singleSourcePromotionThreshold", null);
    if (promotionThreshold != null)
    {
      log.warn("The singleSourcePromotionThreshold parameter is deprecated.  Please use promotionThreshold instead");
    }

    promotionThreshold =
      mblProperties.getPropertyDoubleValue("promotionThreshold", promotionThreshold);
    if (promotionThreshold == null)
      throw new RuntimeException("Missing promotionThreshold value in properties file");

    // Initialize the scoring function
    if (function.equals("IndependentErrorScoringFunction"))
    {
      return new IndependentErrorScoringFunction(promoteIfGold,
                                                 depromoteIfGold,
                                                 promoteIfTwoSources,
                                                 promotionThreshold);
    }
    else if (function.equals("OddsScoringFunction"))
    {
      // OddsScoringFunction takes no depromoteIfGold flag, so that setting has no effect for it.
      return new OddsScoringFunction(promoteIfGold,
                                     promoteIfTwoSources,
                                     promotionThreshold);
    }
    else if(function.equals("TrainedScoringFunction"))
    {
      // Only the threshold is passed to TrainedScoringFunction. A warning is logged when
      // promoteIfTwoSources is set, since that flag is dropped.
      if (promoteIfTwoSources)
      {
        log.warn("promoteIfTwoSources = true will be ignored because scoringFunction = " + function);
      }
      return new TrainedScoringFunction(promotionThreshold);
    }
    else if(function.equals("TSVScoringFunction"))
    {
      // The named file is loaded in full while TSVScoringFunction is constructed.
      String inputFile =
        mblProperties.getProperty("tsvScoringFunctionInputFile");
      return new TSVScoringFunction(promoteIfGold,
                                    depromoteIfGold,
                                    promoteIfTwoSources,
                                    promotionThreshold,
                                    inputFile);
    }
    else
    {
      throw new RuntimeException("Unrecognized scoring function \"" +
                                 function + "\"");
    }
  }
}
