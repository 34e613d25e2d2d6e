/*
 * Scores stored relation-extraction predictions against a knowledge base. main loads the KB and
 * reads length-delimited prediction protos into SentenceSetPrediction objects. It turns any
 * relation names given to ignore into assertions, then logs every sentence-level prediction
 * (micro) before computing per-assertion and aggregate precision/recall (macro). The macro pass
 * first collects the assertions seen across all predictions, minus the ignored ones, and hands
 * that set to MacroAccuracy before accumulating any loss. The sampled aggregate precision/recall
 * curve goes to standard output, while everything else goes to the log.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.evaluation.LossFunctions.PrecisionRecall;

import edu.cmu.ml.rtw.users.jayantk.SentenceProtos.SentenceSetPredictionProto;
import edu.cmu.ml.rtw.users.jayantk.TrainRelationExtractor.SentencePrediction;
import edu.cmu.ml.rtw.users.jayantk.TrainRelationExtractor.SentenceSetPrediction;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.log4j.Logger;

public class TestRelationExtractor {
  private static Logger log = Logger.getLogger(TestRelationExtractor.class);

  /**
   * Makes two passes over predictions: the first builds the assertion set MacroAccuracy is
   * constructed with, and the second feeds each prediction into it.
   */
  public static void evaluateMacroLoss(
      List<SentenceSetPrediction> predictions, Set<Assertion> blacklist,
      FastKb kb, boolean usePerfectDisambiguation) {
    Set<Assertion> allAssertions = Sets.newHashSet();
    for (SentenceSetPrediction prediction : predictions) {
      allAssertions.addAll(prediction.getAssertions());
    }
    // Removing the blacklist here keeps ignored relations out of the set MacroAccuracy is
    // constructed with.
    allAssertions.removeAll(blacklist);

    MacroAccuracy macroAccuracy = new MacroAccuracy(allAssertions, kb, usePerfectDisambiguation);
    for (SentenceSetPrediction prediction : predictions) {
      macroAccuracy.accumulateLoss(prediction);
    }
    log.info("Predictions by assertion: ");
    Map<Assertion, PrecisionRecall<Void>> assertionPredictions =
        macroAccuracy.getAssertionPredictions();
    for (Assertion assertion : assertionPredictions.keySet()) {
      PrecisionRecall<Void> loss = assertionPredictions.get(assertion);
      // An assertion is logged unless both its precision and recall are NaN.
      if (!Double.isNaN(loss.getPrecision()) || !Double.isNaN(loss.getRecall())) {
        log.info(assertion + "\t" + loss.toString());
      }
    }

    PrecisionRecall<Void> aggregatePrecisionRecall = macroAccuracy.getAggregatePrecisionRecall();
    log.info("Macro accuracy: " + aggregatePrecisionRecall.getAccuracy());
    log.info("Macro precision: " + aggregatePrecisionRecall.getPrecision()
        + " (" + aggregatePrecisionRecall.getNumPositivePredictions() + " positive predictions)");
    log.info("Macro recall: " + aggregatePrecisionRecall.getRecall()
        + " (" + aggregatePrecisionRecall.getNumPositiveInstances() + " total positive instances)");
    log.info("Total number of (macro) relations classified: "
        + aggregatePrecisionRecall.getNumInstances());

    log.info("Aggregate precision / recall curve:");
    List<Double> precisions = Lists.newArrayList();
    List<Double> recalls = Lists.newArrayList();
    aggregatePrecisionRecall.getPrecisionRecallCurve(precisions, recalls);
    // Sample 100 evenly spaced points along the curve.
    double increment = (precisions.size() - 1) / 100.0;
    for (int i = 0; i < 100; i++) {
      System.out.println("(" + recalls.get((int) (i * increment)) + "," +
          precisions.get((int) (i * increment)) + ")");
    }
  }

  public static void evaluateMicroLoss(
      Collection<SentenceSetPrediction> sentenceSetPredictions) {
    log.info("*** Micro-reading predictions: ***");
    for (SentenceSetPrediction setPrediction : sentenceSetPredictions) {
      // Every sentence in a set is tagged with the set's label, "+" for a positive example and "-"
      // otherwise.
      String label = setPrediction.isPositiveExample() ? "+" : "-";
      for (SentencePrediction prediction : setPrediction.getSentencePredictions()) {
        Assertion assertion = prediction.getExtractedAssertion();
        // A null semantic parse is shown as a placeholder so the log line keeps the same number of
        // fields.
        String parseString = prediction.getSemanticParseString() != null ? prediction
            .getSemanticParseString() : "<no semantic parse>";
        Sentence sentence = prediction.getSentence();
        log.info(label + " " + assertion + " " + prediction.getScore() + " "
            + sentence.getArguments() + " " + sentence + " " + parseString);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    OptionParser parser = new OptionParser();
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<String> kbFilename = parser.accepts("kb").withRequiredArg().ofType(String.class)
        .required();
    OptionSpec<String> predictionFile = parser.accepts("predictionFile").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<String> ignoreRelations = parser.accepts("ignoreRelations").withRequiredArg()
        .ofType(String.class).withValuesSeparatedBy(',').defaultsTo("");
    // This flag takes no argument; it is queried by name when calling evaluateMacroLoss.
    parser.accepts("usePerfectDisambiguation");

    OptionSet options = parser.parse(args);

    log.info("Loading KB");
    FastKb kb = FastKb.fromFiles(options.valueOf(ontologyFilename), options.valueOf(kbFilename),
        false);
    log.info(kb.getSchema().getPredicates().size() + " predicates in KB.");
    log.info(kb.getConcepts().size() + " concepts in KB");
    log.debug("KB predicates :" + kb.getSchema().getPredicates());

    log.info("Reading predictions...");
    InputStream predictionInput = new BufferedInputStream(new FileInputStream(options.valueOf(predictionFile)));
    List<SentenceSetPrediction> predictions = Lists.newArrayList();
    try {
      // parseDelimitedFrom returns null at end of stream, which ends the loop; each proto is
      // converted using kb, so the KB must be loaded first.
      SentenceSetPredictionProto proto = SentenceSetPredictionProto.parseDelimitedFrom(predictionInput);
      while (proto != null) {
        SentenceSetPrediction currentPrediction = SentenceSetPrediction.fromProto(proto, kb);
        predictions.add(currentPrediction);
        proto = SentenceSetPredictionProto.parseDelimitedFrom(predictionInput);
      }
    } finally {
      // The stream is closed even if parsing or conversion throws.
      predictionInput.close();
    }
    log.info("done.");

    Set<Assertion> assertionsToIgnore = Sets.newHashSet();
    // In jopt-simple, has() is true only when the option appears on the command line, so the empty
    // default never reaches the lookup below.
    if (options.has(ignoreRelations)) {
      for (String ignoreRelation : options.valuesOf(ignoreRelations)) {
        // Each name is resolved through the KB schema, and the resulting predicate is wrapped in
        // an assertion that can be matched against the predictions' assertions.
        assertionsToIgnore.add(Assertion.create(kb.getSchema().getPredicateByName(ignoreRelation)));
      }
    }

    // Micro results are logged before macro, so sentence-level lines come first in the log.
    evaluateMicroLoss(predictions);
    evaluateMacroLoss(predictions, assertionsToIgnore, kb,
        options.has("usePerfectDisambiguation"));
  }
}
