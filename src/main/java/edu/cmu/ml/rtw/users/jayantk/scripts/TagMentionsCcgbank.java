/*
 * Tags concept mentions in CCGbank-format files, writing each input line followed by its
 * entity-linked annotation to a paired output file. main takes comma-separated lists of data and
 * output files, requires them to be the same length, loads the FastKb once, and processes each
 * pair in order. printReformattedExamples parses each line as a CcgExample and finds mentions from
 * its words and POS tags. It then reuses TagMentions.getEntityLinkedSentence with an empty
 * dependency-parse string and no argument mentions.
 */
package edu.cmu.ml.rtw.users.jayantk.scripts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.data.CcgExampleFormat;
import com.jayantkrish.jklol.ccg.data.CcgbankSyntaxTreeFormat;
import com.jayantkrish.jklol.data.DataFormat;

import edu.cmu.ml.rtw.users.jayantk.DependencyParseConceptFilter;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Adds concept tags to a collection of CCGBank data.
 */
public class TagMentionsCcgbank {
  
  public static void main(String[] args) throws IOException {
    OptionParser parser = new OptionParser();
    
    // Standard options
    // Inputs
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> kbFilename = parser.accepts("kb").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> dataFilename = parser.accepts("data").withRequiredArg().ofType(String.class)
        .withValuesSeparatedBy(',').required();

    // Output filename. This should have equal length to the lists passed in through dataFilename.
    OptionSpec<String> outputFilename = parser.accepts("output").withRequiredArg().ofType(String.class)
        .withValuesSeparatedBy(',').required();
    OptionSpec<Void> useFreebaseFormat = parser.accepts("useFreebaseFormat");

    OptionSet options = parser.parse(args);

    List<String> dataFiles = options.valuesOf(dataFilename);
    List<String> outputFiles = options.valuesOf(outputFilename);
    // Files are paired by position, so data file i is written to output file i. Unequal counts
    // stop the run before the KB is loaded.
    Preconditions.checkState(dataFiles.size() == outputFiles.size());

    System.err.println("Loading KB...");
    FastKb kb = FastKb.fromFiles(options.valueOf(ontologyFilename), options.valueOf(kbFilename), options.has(useFreebaseFormat));

    for (int i = 0; i < dataFiles.size(); i++) {
      // Progress goes to stdout, which is free here because the annotations are written to files.
      System.out.println("Tagging " + dataFiles.get(i) + " -> " + outputFiles.get(i));
      Iterable<String> dataIterable = FileLineIterable.fromFilename(dataFiles.get(i));
      Writer outputWriter = new BufferedWriter(new FileWriter(outputFiles.get(i)));

      // The finally block closes, and so flushes, the writer even if a line fails to parse. The
      // exception still ends processing of any remaining files.
      try {
        printReformattedExamples(dataIterable, outputWriter, kb);
      } finally {
        outputWriter.close();
      }
    }    
  }

  private static void printReformattedExamples(Iterable<String> lines,
      Writer out, FastKb kb) throws IOException {
    // A new reader is built for each file and reused for every line of it.
    DataFormat<CcgExample> exampleReader = new CcgExampleFormat(
        new CcgbankSyntaxTreeFormat(Maps.newHashMap(),
            CcgbankSyntaxTreeFormat.DEFAULT_CATEGORIES_TO_STRIP), false);

    for (String line : lines) {
      CcgExample example = exampleReader.parseFrom(line);
      List<String> words = example.getSentence().getWords();
      List<String> pos = example.getSentence().getPosTags();
      List<Mention> allMentions = Lists.newArrayList(
          DependencyParseConceptFilter.findConcepts(words, pos, false, false, kb));
      EntityLinkedSentence linkedSentence = TagMentions.getEntityLinkedSentence("",
          Collections.<Mention>emptyList(), allMentions, kb);
      // The original line and its readable annotation are written back to back with nothing
      // between them, then a newline.
      out.write(line);
      out.write(linkedSentence.toReadableString());
      out.write("\n");
    }
  }
}
