/*
 * Command-line tool that reads weakly supervised training examples from the file named by the
 * weakSupData option. It prints every relation instance of every example as it goes, and tallies
 * how often each relation name occurs. After all the instance lines, it prints one "REL: name
 * count" summary line per distinct relation name.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.collect.Sets;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.util.CountAccumulator;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;

import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Simple class for computing various summary statistics about
 * relation instances provided as training data for weakly-supervised
 * parsing.
 *
 */
public class MakeRelationHistogram extends AbstractCli {

  private OptionSpec<String> weakSupData;
  private OptionSpec<Integer> maxSentenceLength;
  
  public MakeRelationHistogram() {
    super();
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    weakSupData = parser.accepts("weakSupData").withRequiredArg().ofType(String.class).required();
    // Forwarded unchanged to readWeakSupData; this class itself never interprets the value, and -1
    // is simply what gets forwarded when the option is absent.
    maxSentenceLength = parser.accepts("maxSentenceLength").withRequiredArg().ofType(Integer.class).defaultsTo(-1);
  }

  @Override
  public void run(OptionSet options) {
    Set<String> posTags = Sets.newHashSet();
    List<EntityLinkedWeakSupExample> weakSupExamples = TrainCcgWeakSup.readWeakSupData(options.valueOf(weakSupData),
        options.valueOf(maxSentenceLength), false, posTags);
    
    CountAccumulator<String> relationCounts = CountAccumulator.create();
    for (EntityLinkedWeakSupExample example : weakSupExamples) {      
      for (RelationInstance instance : example.getRelationInstances()) {
        System.out.println(instance);
        // Each occurrence adds 1.0 to its relation's total, so a relation seen three times across
        // all examples ends with a count of 3.
        relationCounts.increment(instance.getRelationName(), 1.0);
      }
    }
    // Summary lines are printed only after the loop above finishes, so every count covers all
    // examples.
    for (String relation : relationCounts.keySet()) {
      System.out.println("REL: " + relation + " " + relationCounts.getCount(relation));
    }
  }

  public static void main(String[] args) {
    (new MakeRelationHistogram()).run(args);
  }
}
