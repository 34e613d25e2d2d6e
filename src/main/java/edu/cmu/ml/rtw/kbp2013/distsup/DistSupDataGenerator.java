package edu.cmu.ml.rtw.kbp2013.distsup;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.parallel.MapReduceConfiguration;
import com.jayantkrish.jklol.parallel.Mapper;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.users.jayantk.Assertion;
import edu.cmu.ml.rtw.users.jayantk.DependencyParseConceptFilter;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Find instances of pairs of entities in distant supervision knowledge bases
 * within KBP documents, to be used as training data. 
 */
public class DistSupDataGenerator extends AbstractCli {

  /**
   * Path of a KB file in the KBP tab-separated form; it is read twice below, first for the schema
   * and then for the assertions.
   */
  private OptionSpec<String> kbFile;
  private OptionSpec<String> kbpDir;
  private OptionSpec<String> outputDir;
  private OptionSpec<Integer> maxParseTreePathLength;
  
  public DistSupDataGenerator() {
    super(CommonOptions.MAP_REDUCE);
  }
  
  @Override
  public void initializeOptions(OptionParser parser) {
    kbFile = parser.accepts("kb").withRequiredArg().ofType(String.class).required();
    kbpDir = parser.accepts("kbpDir").withRequiredArg().ofType(String.class).required();
    outputDir = parser.accepts("outputDir").withRequiredArg().ofType(String.class).required();
    // Any value of 0 or less turns off the parse-tree distance cutoff, since the check below runs
    // only when the value is positive.
    maxParseTreePathLength = parser.accepts("maxParseTreePathLength").withRequiredArg()
        .ofType(Integer.class).defaultsTo(-1);
  }

  @Override
  public void run(OptionSet options) {
    System.out.println("Loading KB...");
    Iterable<String> lineIterable = FileLineIterable.fromFilename(options.valueOf(kbFile));
    KbSchema schema = KbSchema.fromKbpTsv(lineIterable);
    // The schema has to be built before the KB because FastKb is constructed from it.
    FastKb kb = FastKb.fromKbpTsv(schema, lineIterable);

    File kbpDirectory = new File(options.valueOf(kbpDir));
    List<String> inputFileNames = Lists.newArrayList();
    // Only regular files directly inside the directory are processed. Subdirectories are skipped,
    // not searched.
    for (File inputFile : kbpDirectory.listFiles()) {
      if (inputFile.isFile()) {
        inputFileNames.add(inputFile.getAbsolutePath());
      }
    }

    DistSupDocumentDataMapper mapper = new DistSupDocumentDataMapper(kb,
        options.valueOf(outputDir), options.valueOf(maxParseTreePathLength));
    MapReduceConfiguration.getMapReduceExecutor().map(inputFileNames, mapper);
  }
  
  public static void main(String[] args) {
    new DistSupDataGenerator().run(args);
  }

  private static class DistSupDocumentDataMapper extends Mapper<String, Void> {
    private final FastKb kb; 
    private final String outputDir;

    // When identifying candidate pairs of entities, don't include entities
    // that are too far apart in the parse tree. -1 indicates no distance cutoff. 
    private final int maxParseTreePathLength;

    public DistSupDocumentDataMapper(FastKb kb, String outputDir, int maxParseTreePathLength) {
      this.kb = Preconditions.checkNotNull(kb);
      this.outputDir = Preconditions.checkNotNull(outputDir);
      this.maxParseTreePathLength = maxParseTreePathLength;
    }
    
    @Override
    public Void map(String stanfordAnnotationFile) {
      File inputFile = new File(stanfordAnnotationFile);
      String inputBaseName = inputFile.getName();
      // Only a trailing ".gz" is stripped. For example, "doc1.xml.gz" is written to
      // "doc1.xml.distsup".
      if (inputBaseName.endsWith(".gz")) {
        inputBaseName = inputBaseName.substring(0, inputBaseName.lastIndexOf("."));
      }
      
      String outputPath = outputDir + "/" + inputBaseName + ".distsup";
      System.out.println(inputBaseName + " -> " + outputPath);
      
      Writer outputWriter = null;
      try {
        outputWriter = new BufferedWriter(new FileWriter(outputPath));
        Iterable<String> fileIter = FileLineIterable.fromFilename(stanfordAnnotationFile);
        // Each line of the input file holds one whole document.
        for (String line : fileIter) {
          Document stanfordAnnotations = Document.fromStanfordXMLString(line, "\t", true);
          mapDocument(stanfordAnnotations, outputWriter);
        }
        outputWriter.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        if (outputWriter != null) {
          try {
            outputWriter.close();
          } catch (IOException e) {
            // The writer is already being abandoned here.
          }
        }
      }
      return null;
    }

    private void mapDocument(Document stanfordAnnotations, Writer outputWriter) throws IOException {
      for (Sentence sentence : stanfordAnnotations.getSentences()) {
        List<String> words = sentence.getWordList();
        List<String> pos = sentence.getPosList();
        Set<Mention> allMentions = DependencyParseConceptFilter.findConcepts(words, pos, false,
            true, kb);
        // A copy, so mentions can be removed while allMentions is still being iterated.
        Set<Mention> entityMentions = Sets.newHashSet(allMentions);

        // Remove mentions whose spans are contained in other mentions.
        for (Mention mention1 : allMentions) {
          for (Mention mention2 : allMentions) {
            // Containment is judged against allMentions. A mention inside another one is dropped
            // even if that container is dropped later as ambiguous.
            if (mention1.spanContains(mention2)) {
              entityMentions.remove(mention2);
            }
          }
        }
        
        // Remove mentions that might represent multiple entities.
        for (Mention mention : allMentions) {
          if (kb.refersToConcepts(mention.getArgumentString()).size() > 1) {
            entityMentions.remove(mention);
          }
        }

        // Check possible pairs of entities using the predicate KB.
        for (Mention arg1EntityMention : entityMentions) {
          // There can be multiple other entities that form relations
          // with this mention.
          List<Mention> possibleOtherArgs = Lists.newArrayList();
          List<String> relationNames = Lists.newArrayList();
          
          // Every ordered pair is tried, so a pair can produce output from each side, with the
          // relation checked in that direction.
          for (Mention otherMention : entityMentions) {
            // Don't check for relations between an entity and itself,
            // or entity mention spans that overlap.
            if (otherMention == arg1EntityMention || otherMention.overlapsWith(arg1EntityMention)) {
              continue;
            }
            
            if (!kb.isRelation(arg1EntityMention.getConcept(), otherMention.getConcept())) {
              continue;
            }

            // Skip pairs that are too far apart in the parse tree.
            if (maxParseTreePathLength > 0) {
              // Distance is measured between the last tokens of the two mentions.
              int parseTreePathLength = getParseTreePathLength(sentence,
                  arg1EntityMention.getEnd(), otherMention.getEnd());
              if (parseTreePathLength > maxParseTreePathLength) {
                continue;
              }
            }
            
            // Ignore entity pairs with less or more than one 
            // connecting relation in the predicate KB.
            Set<Assertion> relationAssertions = kb.getRelationAssertions(Arrays.asList(
                arg1EntityMention.getConcept(), otherMention.getConcept()));
            // A pair is kept only if exactly one assertion links it. Zero or several assertions
            // are both skipped.
            if (relationAssertions.size() != 1) {
              continue;
            }
            String relationString = relationAssertions.iterator().next().getRelation().getName();
            possibleOtherArgs.add(otherMention);
            relationNames.add(relationString);
          }
          
          // If some of these other mentions overlap, don't write
          // them out.
          boolean otherMentionOverlap = false;
          // A single overlapping pair among the partners drops the whole line for this mention,
          // not just the two overlapping partners.
          for (Mention possibleOtherArg1 : possibleOtherArgs) {
            for (Mention possibleOtherArg2 : possibleOtherArgs) {
              if (possibleOtherArg1 != possibleOtherArg2 && possibleOtherArg1.overlapsWith(
                  possibleOtherArg2)) {
                  otherMentionOverlap = true;
              }
            }
          }
          // Nothing is written for a mention with no kept partners.
          if (!otherMentionOverlap && possibleOtherArgs.size() != 0) {
            Joiner joiner = Joiner.on(" ## ");
            List<String> otherMentionStrings = Lists.newArrayList();
            List<String> otherMentionSpans = Lists.newArrayList();
            for (Mention otherMention : possibleOtherArgs) {
              otherMentionStrings.add(otherMention.getArgumentString());
              otherMentionSpans.add(otherMention.getSpanString());
            }
            // The three joined lists stay aligned by position. With two partners A and B, the
            // mention field is "A ## B" and the relation field is "r1 ## r2".
            String mentionString = joiner.join(otherMentionStrings);
            String mentionSpanString = joiner.join(otherMentionSpans);
            String relationString = joiner.join(relationNames);

            // One tab-separated line with seven fields: document id, sentence id, arg1 string,
            // arg1 span, partner strings, partner spans, relation names.
            outputWriter.write(
                stanfordAnnotations.getDocID() + "\t" + sentence.getId() + "\t" +
                    arg1EntityMention.getArgumentString() + "\t" +
                    arg1EntityMention.getSpanString() + "\t" +
                    mentionString + "\t" + mentionSpanString + "\t" + relationString);
            outputWriter.write("\n");
          }
        }
      }
    }

    /**
     * Gets the length of the path between two tokens in the parse tree.
     * ind1 and ind2 are token indexes (with token indexes starting at 1).
     */
    private static int getParseTreePathLength(Sentence sentence, int ind1, int ind2) {
      int[] ind1RootPath = getRootPath(sentence, ind1);
      int[] ind2RootPath = getRootPath(sentence, ind2);
      
      // Compute the distance from the two nodes
      // until they converge.
      int length = -1;
      // The length is the sum of the two positions of the first shared entry. For example, paths
      // [a, x, y, -1] and [b, y, -1] first share y, at positions 2 and 1, giving 3.
      for (int i = 0; i < ind1RootPath.length; i++) {
        int ind2PathIndex = Ints.indexOf(ind2RootPath, ind1RootPath[i]);
        if (ind2PathIndex != -1) {
          length = i + ind2PathIndex;
          break;
        }
      }
      // Both paths end with the negative value that stopped the walk, so a shared entry is found
      // whenever the two walks end on the same value.
      Preconditions.checkState(length != -1);
      return length;
    }

    private static int[] getRootPath(Sentence sentence, int ind) {
      // The path starts with the given token itself, as a 0-based index like the later entries.
      List<Integer> indRootPath = Lists.newArrayList(ind - 1);
      int curInd = ind - 1;
      // The walk ends only when a head of 0 or less is reached.
      while (curInd >= 0) {
        // -1 = root
        int nextInd = sentence.getHead(curInd) - 1;
        curInd = nextInd;
        indRootPath.add(nextInd);
      } 
      return Ints.toArray(indRootPath);
    }
  }
}
