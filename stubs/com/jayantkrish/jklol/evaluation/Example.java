// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.Converter;

/** An input paired with its output. */
public class Example<I, O> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final I input;
  private final O output;

  public Example(I input, O output) {
    this.input = input;
    this.output = output;
  }

  public static <I, O> Example<I, O> create(I input, O output) { return new Example<I, O>(input, output); }

  public I getInput() { return input; }

  public O getOutput() { return output; }

  /** Splits each assignment into an input part and an output part. */
  public static List<Example<Assignment, Assignment>> fromAssignments(List<Assignment> assignments,
      VariableNumMap inputVars, VariableNumMap outputVars) {
    List<Example<Assignment, Assignment>> examples = new ArrayList<Example<Assignment, Assignment>>();
    for (Assignment a : assignments) { examples.add(create(a.intersection(inputVars), a.intersection(outputVars))); }
    return examples;
  }

  public static <I, O> Function<Example<I, O>, I> inputGetter() {
    return new Function<Example<I, O>, I>() {
      public I apply(Example<I, O> example) { return example.getInput(); }
    };
  }

  public static <I, O> Function<Example<I, O>, O> outputGetter() {
    return new Function<Example<I, O>, O>() {
      public O apply(Example<I, O> example) { return example.getOutput(); }
    };
  }

  public static <I, O, J, P> Converter<Example<I, O>, Example<J, P>> converter(final Converter<I, J> inputConverter,
      final Converter<O, P> outputConverter) {
    return new Converter<Example<I, O>, Example<J, P>>() {
      public Example<J, P> apply(Example<I, O> e) {
        return create(inputConverter.apply(e.getInput()), outputConverter.apply(e.getOutput()));
      }

      public Example<I, O> invert(Example<J, P> e) {
        return create(inputConverter.invert(e.getInput()), outputConverter.invert(e.getOutput()));
      }
    };
  }

  @Override
  public String toString() { return input + " -> " + output; }
}
