/*
 * Scores a candidate set as the arithmetic mean of its members' posteriors. An empty set gives
 * 0/0, which in double arithmetic is NaN.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.Set;

public class Average extends OptimizationFunction {

  public Average( double discard){
    super( );
  }


  @Override
  public double evaluate4score( Set<Prediction<String>> canidateSet) {

    double avg = 0;
    double numLookedAt = 0;
    for ( Prediction<String> pred : canidateSet ){
      avg += pred.posterior;
      numLookedAt++;
    }

    return avg/numLookedAt;
  }

  @Override
  public String toString(){
    return "The average of the posteriors for a set of predictions.";
  }

}
