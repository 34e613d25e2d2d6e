/*
 * Turns dependency-parsed sentences into labeled relation examples using a knowledge base. main
 * reads parse files and hands each sentence to processSentence. A file holds either one
 * tab-separated line per sentence, or one column row per token that reformatMaltToNormal rebuilds
 * into word/POS/head/type tokens. processSentence randomly routes each sentence to training,
 * validation or test output. There, findConcepts maps NN-headed base noun phrases to KB concepts,
 * and findConceptsWithRelations groups the mentions into candidate examples. outputSentence and
 * outputTestSentence label each example positive with its KB assertions or negative, subsampling
 * training negatives.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.users.jayantk.extract.RelationInstance;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Finds knowledge base concept mentions in dependency-parsed sentences
 * and writes combinations of these mentions as labeled relation examples
 * for training, validation and testing.
 */
public class DependencyParseConceptFilter {
  /**
   * Used both to map noun phrases to concepts and to decide whether an argument tuple is a known
   * relation.
   */
  private final FastKb kb;

  /**
   * Largest number of mentions combined into one training example; subsets from two mentions up to
   * this size are enumerated.
   */
  private final int maxSubsetSize;
  /**
   * Sentences with more tokens than this, counted by splitting on tokenSeparator, are skipped
   * entirely.
   */
  private final int maxSentenceLength;
  /**
   * A training example is kept only when its closest pair of arguments is at most this many
   * dependency path elements apart.
   */
  private final int maxDependencyPathLength;
  /**
   * Chance of writing a negative training example. At 1.0 every negative is written, because
   * Math.random() is always below 1.0.
   */
  private final double negSubsamplePct;

  /**
   * Regex that splits a parse string into tokens; partSeparator then splits each token into
   * exactly four fields.
   */
  private final String tokenSeparator;
  private final String partSeparator;

  
  /**
   * Tags allowed inside a base noun phrase. A phrase grows leftward from its head until the first
   * tag not listed here, for example a DT.
   */
  private final static List<String> baseNPPosTags = Arrays.asList("JJ", "VBN", "VBG", "NN", "NNS", "NNP", "NNPS", "CD", "-");

  public DependencyParseConceptFilter(FastKb kb,
      int maxSubsetSize, int maxSentenceLength, int maxDependencyPathLength, 
      double negSubsamplePct, String tokenSeparator, String partSeparator) {
    this.kb = kb;
    this.maxSubsetSize = maxSubsetSize;
    this.maxSentenceLength = maxSentenceLength;
    this.maxDependencyPathLength = maxDependencyPathLength;
    this.negSubsamplePct = negSubsamplePct;
    this.tokenSeparator = tokenSeparator;
    this.partSeparator = partSeparator;
  }
  
  /**
   * Training sentences yield one example per allowed subset of mentions that passes the overlap
   * and path checks. Other sentences yield a single example with every mention, or nothing when
   * fewer than two mentions exist.
   */
  public Set<Sentence> findConceptsWithRelations(String dependencyParseString, 
      boolean useMfs, boolean isTrainingSentence) {
    List<Mention> arguments = Lists.newArrayList(findConcepts(dependencyParseString, useMfs));

    int numArguments = arguments.size();
    Set<Sentence> filteredRelations = Sets.newHashSet();
    if (isTrainingSentence) {
      // When a mask has fewer than maxSubsetSize bits it steps by one, which adds at most one bit.
      // Otherwise (i | (i - 1)) + 1 equals i plus its lowest set bit, which skips every larger
      // mask. With a maximum of 2, 0b110 jumps to 0b1000 and never visits 0b111.
      for (int i = 0b1; i < 1 << numArguments; i = Integer.bitCount(i) < maxSubsetSize ? i + 1 : (i | (i - 1)) + 1) {
        // Single mentions cannot form a relation.
        if (Integer.bitCount(i) == 1) {
          continue;
        }
        List<Mention> selectedArguments = Lists.newArrayList();
        for (int j = 0; j < numArguments; j++) {
          // Bit j selects the j-th mention, so mask 0b101 selects mentions 0 and 2 in sentence
          // order.
          if ((i & (1 << j)) > 0) {
            selectedArguments.add(arguments.get(j));
          }
        }
        Sentence sentence = new Sentence(dependencyParseString, selectedArguments);
        boolean discardExample = false;
        // Tracks the shortest path over all ordered argument pairs, so a single close pair lets
        // the example pass.
        int pathLength = Integer.MAX_VALUE;
        for (Mention arg1: selectedArguments) {
          for (Mention arg2: selectedArguments) {
            if (arg1 == arg2) {
              continue;
            }
            List<Sentence.DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(arg1, arg2);
            if (path.size() < pathLength) {
              pathLength = path.size();
            }
            
            // Arguments overlap or refer to the same concept, so discard this example.
            if ((arg1.getStart() >= arg2.getStart() && arg1.getStart() <= arg2.getEnd()) ||
                (arg1.getEnd() >= arg2.getStart() && arg1.getEnd() <= arg2.getEnd()) ||
                (arg2.getStart() >= arg1.getStart() && arg2.getStart() <= arg1.getEnd()) ||
                (arg2.getEnd() >= arg1.getStart() && arg2.getEnd() <= arg1.getEnd()) ||
                (arg1.getConcept().equals(arg2.getConcept()))) {
              discardExample = true;
            }
          }
        }
        if (pathLength <= maxDependencyPathLength && ! discardExample) {
          filteredRelations.add(sentence);
        }
      }
    } else if (arguments.size() >= 2) {
      // Evaluation examples skip the overlap and path-length filters.
      Sentence sentence = new Sentence(dependencyParseString, arguments);
      filteredRelations.add(sentence);
    }
    return filteredRelations;
  }
  
  /**
   * The result keeps sentence order, and that order becomes the argument order of the examples.
   */
  public Set<Mention> findConcepts(String dependencyParseString, boolean useMfs) {
    // First, build a list of dependency parse nodes, sorted by word
    // position in the sentence.
    DependencyParse[] parseNodes = DependencyParse.getIndexSortedListOfNodes(
        parseLine(dependencyParseString, tokenSeparator, partSeparator));
    
    // Next, find arguments in the actual text. For each node,
    // look for a potential KB argument headed by that node.
    Set<Mention> matchedConcepts = Sets.newLinkedHashSet();
    // Every token is tried as a noun-phrase head, so nested phrases ending at different heads are
    // all found. Mentions keep sentence order, the argument order of the examples written.
    for (int i = 0; i < parseNodes.length; i++) {
      matchedConcepts.addAll(getBaseNP(parseNodes, i, useMfs));
    }
    return matchedConcepts;
  }
  
  /**
   * Unlike the instance method, this works from plain word and tag lists. It can extend phrases to
   * the right, and its spans are shifted by one from getBaseNP. The result is a hash set, so
   * sentence order is lost.
   */
  public static Set<Mention> findConcepts(List<String> words, List<String> pos, boolean useMfs, boolean useWordsOnRight, FastKb kb) {
    // Find arguments in the actual text. For each node,
    // look for a potential KB argument headed by that node.
    Set<Mention> matchedConcepts = Sets.newHashSet();     
    for (int i = 0; i < words.size(); i++) {
      Mention baseNp = getBaseNP(words, pos, i, useWordsOnRight);
      if (baseNp != null) {
        if (useMfs) {
          String concept = kb.getMostLikelyConcept(baseNp.getArgumentString());
          if (concept != null) {
            matchedConcepts.add(new Mention(baseNp.getArgumentString(), concept, baseNp.getStart(), baseNp.getEnd()));
          }
        } else {
          for (String concept : kb.refersToConcepts(baseNp.getArgumentString())) {
            matchedConcepts.add(new Mention(baseNp.getArgumentString(), concept, baseNp.getStart(), baseNp.getEnd()));
          }
        }
      }
    }
    return matchedConcepts;
  }
  
  /**
   * Collects candidate noun phrases with a null concept and skips tokens that do not head a
   * phrase.
   */
  public static Set<Mention> getBaseNps(List<String> words, List<String> pos, boolean useWordsOnRight) {
    Set<Mention> mentions = Sets.newHashSet();
    for (int i = 0; i < words.size(); i++) {
      Mention baseNp = getBaseNP(words, pos, i, useWordsOnRight);
      if (baseNp != null) {
        mentions.add(baseNp);
      }
    }
    return mentions;
  }
  
  /**
   * Output paths come from trainOut, validationOut and testOut; each non-option argument names a
   * parse file. useMaltFormat selects column-per-token input, and useFreebaseFormat is passed to
   * the KB loader.
   */
  public static void main(String[] args) throws Exception {
    // Parse the command-line arguments.
    OptionParser parser = new OptionParser();
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> kbFilename = parser.accepts("kb").withRequiredArg().ofType(String.class).required();

    OptionSpec<Integer> maximumSentenceLength = parser.accepts("maxWords").withRequiredArg().ofType(Integer.class).defaultsTo(10000000);
    OptionSpec<Integer> maximumDependencyPathLength = parser.accepts("maxPath").withRequiredArg().ofType(Integer.class).defaultsTo(10000000);
    OptionSpec<Integer> maximumSubsetSize = parser.accepts("maxRelArgs").withRequiredArg().ofType(Integer.class).defaultsTo(2);

    OptionSpec<String> trainingOutputFile =parser.accepts("trainOut").withRequiredArg().ofType(String.class);
    OptionSpec<String> validationOutputFile = parser.accepts("validationOut").withRequiredArg().ofType(String.class);
    OptionSpec<String> testOutputFile = parser.accepts("testOut").withRequiredArg().ofType(String.class);

    OptionSpec<Double> trainingSubsample = parser.accepts("trainingSubsample").withRequiredArg().ofType(Double.class).defaultsTo(1.0);

    OptionSpec<Void> useFreebaseFormat = parser.accepts("useFreebaseFormat");
    OptionSpec<Void> useMaltFormat = parser.accepts("useMaltFormat");

    OptionSet options = parser.parse( args );
    
    Writer trainingOut = new BufferedWriter(new FileWriter(options.valueOf(trainingOutputFile)));
    Writer validationOut = new BufferedWriter(new FileWriter(options.valueOf(validationOutputFile)));
    Writer testOut = new BufferedWriter(new FileWriter(options.valueOf(testOutputFile)));
    
    // Load the KB
    System.err.println("Loading KB");
    // The KB is loaded after the output files are opened.
    FastKb kb = FastKb.fromFiles(options.valueOf(ontologyFilename), options.valueOf(kbFilename), options.has(useFreebaseFormat));

    // Initialize the dependency parse concept filter.
    DependencyParseConceptFilter filter = null;
    if (!options.has(useMaltFormat)) {
      filter = new DependencyParseConceptFilter(kb,
          options.valueOf(maximumSubsetSize),
          options.valueOf(maximumSentenceLength),
          options.valueOf(maximumDependencyPathLength),
          options.valueOf(trainingSubsample),
          "\\s+", "/");
    } else {
      filter = new DependencyParseConceptFilter(kb,
              options.valueOf(maximumSubsetSize),
              options.valueOf(maximumSentenceLength),
              options.valueOf(maximumDependencyPathLength),
              options.valueOf(trainingSubsample),
              "\\s+", "/");
    }
    
    System.err.println("KB loaded");
    
    // The non-option arguments are the parse files to process.
    List<String> inputFilenames = (List<String>) options.nonOptionArguments();
    try {
      for (String parseFilename : inputFilenames) {
        try {
          System.err.println("Processing: " + parseFilename);
          if (! options.has(useMaltFormat)) {
            processFileNormal(parseFilename, trainingOut, validationOut, testOut, filter);
          } else {
            processFileMalt(parseFilename, trainingOut, validationOut, testOut, filter);
          }
        } catch (IOException e) {
          System.err.println("Could not read file: " + parseFilename);
        }
      }
    } finally {
      trainingOut.close();
      validationOut.close();
      testOut.close();
    }
  }
  
  /**
   * Reads the whole file into memory and picks a decompressor by file-name suffix.
   */
  private static ArrayList<String> loadFile(String fileName) throws IOException {
    ArrayList<String> retList = new ArrayList<String>();
    BufferedReader bfr = null;

    // The test is for "gz" without a dot, so any name ending in those letters is read as gzip.
    if (fileName.endsWith("gz")) {
      bfr = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(fileName))));
    } else if (fileName.endsWith(".bz2")) {
      bfr = new BufferedReader(new InputStreamReader(new BZip2CompressorInputStream(new FileInputStream(fileName))));
    } else {
      bfr = new BufferedReader(new FileReader(fileName));
    }
    String line;
    try {
      while ((line = bfr.readLine()) != null) {
        retList.add(line);
      }
    } finally {
      bfr.close();
    }
    return retList;
  }
  
  private static void processFileNormal(String parseFilename, Writer trainingOut, Writer validationOut, Writer testOut,
      DependencyParseConceptFilter filter) throws IOException {
    for (String line : loadFile(parseFilename)) {
      String[] parts = line.split("\t");
      // Only lines with exactly two tab-separated fields are used, and only the first field, the
      // parse, is read.
      if (parts.length != 2) {
        continue;
      }
      filter.processSentence(parts[0], trainingOut, validationOut, testOut);
    }
  }
  
  /**
   * Each input row has the word in column 1, the tag in column 3, the head in column 6 and the
   * relation in column 7. Rows are joined as word/pos/head/type tokens separated by spaces, and a
   * blank line closes a sentence.
   */
  public static List<String> reformatMaltToNormal(String parseFilename) throws IOException {
    List<String> sentences = Lists.newArrayList();
    List<String> sentenceParts = Lists.newArrayList();
    boolean skipSentence = false;
    for (String line : loadFile(parseFilename)) {
      if (line.trim().length() == 0) {
        // Consecutive blank lines do not produce empty sentences.
        if (sentenceParts.size() > 0) {
          String sentence = Joiner.on(" ").join(sentenceParts);
          if (! skipSentence) {
            sentences.add(sentence);
          }
        }
        sentenceParts.clear();
        skipSentence = false;
        continue;
      }
      String[] parts = line.split("\t");
      // Rows with fewer than eight columns are ignored, but they do not end the sentence.
      if (parts.length < 8) {
        continue;
      }
      String word = parts[1];
      String pos = parts[3];
      String head = parts[6];
      String type = parts[7];
      
      // Skip sentences whose words contain separator or escape characters.
      if (word.contains("\\") || word.contains("/")) {
        skipSentence = true;
      }
      
      String sentencePart = Joiner.on("/").join(word, pos, head, type);
      sentenceParts.add(sentencePart);
    }
    return sentences;
  }
  
  public static void processFileMalt(String parseFilename, Writer trainingOut, Writer validationOut, Writer testOut,
      DependencyParseConceptFilter filter) throws IOException {
    List<String> sentences = reformatMaltToNormal(parseFilename);
    for (String sentence : sentences) {
      filter.processSentence(sentence, trainingOut, validationOut, testOut);
    }
  }

  /**
   * Routes one sentence to a single output, always resolving mentions by most frequent sense.
   */
  public void processSentence(String dependencyParseString,
      Writer trainingOut, Writer validationOut, Writer testOut) throws IOException {
    if (dependencyParseString.split(tokenSeparator).length > maxSentenceLength) {
      return;
    }
    
    // One draw picks the split: below 0.1 goes to test, 0.1 to 0.2 to validation, and the
    // remaining 80% to training.
    double rand = Math.random();
    if (rand < .2) {
      Set<Sentence> mfsSentences = findConceptsWithRelations(dependencyParseString, true, false);
      Writer output = rand < .1 ? testOut : validationOut;
      for (Sentence sentence : mfsSentences) {
        // Evaluation output passes 1.0, so every negative is written.
        outputTestSentence(sentence, output, 1.0, kb);
      }
    } else {
      Set<Sentence> mfsSentences = findConceptsWithRelations(dependencyParseString, true, true);
      for (Sentence sentence : mfsSentences) {
        outputSentence(sentence, trainingOut, negSubsamplePct, kb);
      }
    }
  }

  
  /**
   * The label is positive when the full ordered concept tuple is a KB relation, for example
   * "+#a1,a2" followed by a tab, and "-#" followed by a tab otherwise.
   */
  private static void outputSentence(Sentence relationInstance, Writer out,
      double negSubsamplePct, FastKb kb) throws IOException {
    String label = null;
    boolean isPositive = false;
    if (kb.isRelation(relationInstance.getArgumentConcepts())) {
      String assertionString = Joiner.on(",").join(
          kb.getRelationAssertions(relationInstance.getArgumentConcepts()));
      label = "+#" + assertionString + "\t";
      isPositive = true;
    } else {
      label = "-#\t";
      isPositive = false;
    }
    // Positives are always written; negatives only with probability negSubsamplePct.
    if (isPositive || Math.random() < negSubsamplePct) {
      out.write(label + relationInstance.toTsvString());
      out.write("\n");
    }
  }
  
  /**
   * Unlike outputSentence, this labels by every ordered pair of distinct concepts. Any KB relation
   * between any pair makes the example positive.
   */
  private static void outputTestSentence(Sentence sentence, Writer out,
      double negSubsamplePct, FastKb kb) throws IOException {
    String label = null;
    boolean isPositive = false;
    
    Set<RelationInstance> testAssertions = Sets.newHashSet();
    for (String arg1 : sentence.getArgumentConcepts()) {
      for (String arg2 : sentence.getArgumentConcepts()) {
        List<String> arguments = Arrays.asList(arg1, arg2);
        // Both orders (a,b) and (b,a) are checked, so asymmetric relations are found in either
        // direction.
        if (! arg1.equals(arg2) && kb.isRelation(arguments)) {
          for (Assertion relationName : kb.getRelationAssertions(arguments)) {
            testAssertions.add(new RelationInstance(relationName.getRelation().getName(), arguments));
          }
        }
      }
    }
    if (testAssertions.size() > 0) {
      String assertionString = Joiner.on(",").join(testAssertions);
      label = "+#" + assertionString + "\t";
      isPositive = true;
    } else {
      label = "-#\t";
      isPositive = false;      
    }
    if (isPositive || Math.random() < negSubsamplePct) {
      // Each concept is written followed by its generalizations, and concepts are separated by
      // "###". Concept X with generalization G and concept Y give "X,G###Y".
      List<String> generalizationStrings = Lists.newArrayList();
      for (String concept : sentence.getArgumentConcepts()) {
        List<String> genNames = Lists.newArrayList();
        genNames.add(concept);
        for (RelationType gen : kb.getAllConceptGeneralizations(concept)) {
          genNames.add(gen.getName());
        }
        generalizationStrings.add(Joiner.on(",").join(genNames));
      }
      String generalizationString = Joiner.on("###").join(generalizationStrings) + "\t";
      out.write(label + generalizationString + sentence.toTsvString());
      out.write("\n");
    }
  }
  

  /**
   * Converts word/pos/head/type tokens into the column arrays passed to processFN.
   */
  public static DependencyParse parseLine(String l, String tokenSeparator, String partSeparator) {
    String[] tokens = l.split(tokenSeparator);
    String[][] data = new String[5][tokens.length];
    for (int ti = 0; ti < tokens.length; ti++) {
      List<String> fieldList = Arrays.asList(tokens[ti].split(partSeparator));
      // A token without exactly four fields throws IllegalArgumentException, with the whole line
      // as the message.
      Preconditions.checkArgument(fieldList.size() == 4, l);
      String pos = fieldList.get(1);
      data[0][ti] = fieldList.get(0);
      data[1][ti] = pos;
      // Columns 2 and 3 take the relation type and the head in that order, the reverse of their
      // order in the token.
      data[2][ti] = fieldList.get(3);
      data[3][ti] = fieldList.get(2);
      data[4][ti] = fieldList.get(0);
    }

    return DependencyParse.processFN(data, 0.0);
  }

  /**
   * Builds the phrase ending at headIdx. It returns a mention for each matching concept, or an
   * empty set when the head is not a noun or the KB has no match.
   */
  private Set<Mention> getBaseNP(DependencyParse[] dps, int headIdx,
      boolean useMostFrequentSense) {
    StringBuffer op = new StringBuffer();
    DependencyParse headDp = dps[headIdx];
    int argumentStart = -1;
    int argumentEnd = -1;
    if (headIdx != -1) {
      String headPos = headDp.getPOS();

      if (!headPos.startsWith("NN")) {
        return Collections.emptySet();
      }

      int startIdx;
      // Walks left from the head while tags stay in baseNPPosTags. For "the/DT big/JJ red/JJ
      // car/NN" with head 3 it stops at index 0, so the phrase is "big red car" spanning [1,3].
      for (startIdx = headIdx; startIdx >= 0
          && baseNPPosTags.contains(dps[startIdx].getPOS()); startIdx--) {
      }

      argumentStart = startIdx + 1;
      for (int dpi = argumentStart; dpi <= headIdx; dpi++) {
        op.append(dps[dpi].getWord() + " ");
      }
      argumentEnd = headIdx;
    }
    String baseNp = op.toString().trim();  // This is the noun phrase.
    // Most-frequent-sense mode yields at most one mention, while the other mode yields one per
    // candidate concept.
    if (useMostFrequentSense) {
      String concept = kb.getMostLikelyConcept(baseNp);
      if (concept != null) {
        return Collections.singleton(new Mention(baseNp, concept, argumentStart, argumentEnd));
      } else {
        return Collections.emptySet();
      }
    } else {
      Set<Mention> mentions = Sets.newHashSet();
      for (String concept : kb.refersToConcepts(baseNp)) {
        mentions.add(new Mention(baseNp, concept, argumentStart, argumentEnd));
      }
      return mentions;
    }
  }
  
  /**
   * A headIdx of -1 yields an empty phrase with span [0,0]. A head whose tag does not start with
   * "NN" yields null.
   */
  public static Mention getBaseNP(List<String> words, List<String> pos, int headIdx, boolean useWordsOnRight) {
    StringBuffer op = new StringBuffer();
    int argumentStart = -1;
    int argumentEnd = -1;
    if (headIdx != -1) {
      String headPos = pos.get(headIdx);
      if (!headPos.startsWith("NN")) {
        return null;
      }
      
      int startIdx;
      for (startIdx = headIdx; startIdx >= 0 && baseNPPosTags.contains(pos.get(startIdx)); startIdx--) {}
      
      argumentStart = startIdx + 1;
      for (int dpi = argumentStart; dpi <= headIdx; dpi++) {
        op.append(words.get(dpi) + " ");
      }
      argumentEnd = headIdx;
      
      // Optionally extends the phrase rightward over allowed tags. With "car/NN park/NN is/VBZ"
      // and head 0, the phrase is "car park" and the end becomes 1.
      if (useWordsOnRight) {
        int endIdx;
        for (endIdx = headIdx + 1; endIdx < pos.size() &&
            baseNPPosTags.contains(pos.get(endIdx)); endIdx++) {
          op.append(words.get(endIdx) + " ");
        }
        argumentEnd = endIdx - 1;
      }
    }
    String baseNp = op.toString().trim();  // This is the noun phrase.
    // Both ends are shifted by one, so the example above becomes start 1, end 2, with no concept
    // attached.
    return new Mention(baseNp, null, argumentStart + 1, argumentEnd + 1);
  }
}
