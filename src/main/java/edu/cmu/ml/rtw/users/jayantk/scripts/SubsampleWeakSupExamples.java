/*
 * Randomly keeps each sentence of each weakly-supervised example and prints every kept sentence as
 * its own single-sentence example. run reads the option specs that initializeOptions stores in the
 * fields, so initializeOptions must have run first. main hands the raw arguments to the
 * AbstractCli run method.
 */
package edu.cmu.ml.rtw.users.jayantk.scripts;

import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.cli.AbstractCli;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.util.Arrays;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Generates a subset of the WeakSupExamples in a training file.
 */
public class SubsampleWeakSupExamples extends AbstractCli {
  
  private OptionSpec<String> data;
  private OptionSpec<Double> subsamplePercent;

  public SubsampleWeakSupExamples() {
    super();
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    data = parser.accepts("data").withRequiredArg().ofType(String.class).required();
    subsamplePercent = parser.accepts("subsamplePercent").withRequiredArg().ofType(Double.class).required();
  }

  @Override
  public void run(OptionSet options) {
    double subsample = options.valueOf(subsamplePercent);
    FileLineIterable iter = FileLineIterable.fromFilename(options.valueOf(data));
    for (String line : iter) {
      EntityLinkedWeakSupExample example = EntityLinkedWeakSupExample.parseFrom(line);
      for (EntityLinkedSentence sentence : example.getSentences()) {
        // Math.random() lies in [0,1), so subsamplePercent acts as a fraction. For example, 0.1
        // keeps about one sentence in ten, 0 keeps none and 1 or more keeps all.
        if (Math.random() < subsample) {
          printExample(example, sentence);
        }
      }
    }
  }

  public static void printExample(EntityLinkedWeakSupExample example, EntityLinkedSentence sentence) {
    // The parent's relation instances, concept names and categories are carried over unchanged, so
    // they may mention concepts absent from the kept sentence. The syntax tree is null.
    EntityLinkedWeakSupExample newExample = new EntityLinkedWeakSupExample(Arrays.asList(sentence),
        Arrays.asList((CcgSyntaxTree) null), true, false, example.getRelationInstances(),
        example.getConceptNameMap(), example.getConceptCategoryMap());
    System.out.println(newExample.toReadableString());
  }

  public static void main(String[] args) {
    new SubsampleWeakSupExamples().run(args);
  }
}
