// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;
import com.jayantkrish.jklol.util.Converter;

/** Predicts by converting the input, calling another predictor and converting its outputs back. */
public class ForwardingPredictor<I, O, J, P> extends AbstractPredictor<I, O> {
  private final Predictor<J, P> predictor;
  private final Function<I, J> inputConverter;
  private final Converter<O, P> outputConverter;

  public ForwardingPredictor(Predictor<J, P> predictor, Function<I, J> inputConverter, Converter<O, P> outputConverter) {
    this.predictor = predictor;
    this.inputConverter = inputConverter;
    this.outputConverter = outputConverter;
  }

  public static <I, O, J, P> ForwardingPredictor<I, O, J, P> create(Predictor<J, P> predictor,
      Function<I, J> inputConverter, Converter<O, P> outputConverter) {
    return new ForwardingPredictor<I, O, J, P>(predictor, inputConverter, outputConverter);
  }

  public Prediction<I, O> getBestPredictions(I input, O output, int numPredictions) {
    Prediction<J, P> inner = predictor.getBestPredictions(inputConverter.apply(input),
        output == null ? null : outputConverter.apply(output), numPredictions);
    List<O> predictions = new ArrayList<O>();
    for (P p : inner.getPredictions()) { predictions.add(outputConverter.invert(p)); }
    return Prediction.create(input, output, inner.getOutputScore(), inner.getScores(), predictions);
  }
}
