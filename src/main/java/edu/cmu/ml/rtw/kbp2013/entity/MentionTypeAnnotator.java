package edu.cmu.ml.rtw.kbp2013.entity;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.parallel.MapReduceConfiguration;
import com.jayantkrish.jklol.parallel.Mapper;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.commons.lang.StringEscapeUtils;

public class MentionTypeAnnotator extends AbstractCli {

  private OptionSpec<String> ontology;
  private OptionSpec<String> kbFile;
  private OptionSpec<String> npCategorization;
  private OptionSpec<String> kbpDir;
  private OptionSpec<String> outputDir;

  private FastKb kb;
  private NpCategorizationTable npTable;

  public MentionTypeAnnotator() {
    super();
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    ontology = parser.accepts("ontology").withRequiredArg().ofType(String.class);
    kbFile = parser.accepts("kb").withRequiredArg().ofType(String.class);

    npCategorization = parser.accepts("npCategorization").withRequiredArg().ofType(String.class)
        .required();

    kbpDir = parser.accepts("kbpDir").withRequiredArg().ofType(String.class).required();
    outputDir = parser.accepts("outputDir").withRequiredArg().ofType(String.class).required();
  }

  @Override
  public void run(OptionSet options) {
    System.out.println("Loading NP table...");
    npTable = NpCategorizationTable.fromFile(options.valueOf(npCategorization));

    if (options.has(kbFile)) {
      Preconditions.checkState(options.has(ontology));
      System.out.println("Loading KB...");
      kb = FastKb.fromFiles(options.valueOf(ontology), options.valueOf(kbFile), true);
    } else {
      kb = null;
    }

    File kbpDirectory = new File(options.valueOf(kbpDir));
    List<String> inputFileNames = Lists.newArrayList();
    for (File inputFile : kbpDirectory.listFiles()) {
      if (inputFile.isFile()) {
        inputFileNames.add(inputFile.getAbsolutePath());
      }
    }
    Collections.sort(inputFileNames);

    Mapper<String, String> mapper = new AnnotateFileMentionsMapper(options.valueOf(outputDir));
    MapReduceConfiguration.getMapReduceExecutor().map(inputFileNames, mapper);
  }

  private void runKbpFile(Iterable<String> inputIter, Writer output) {
    try {
      for (String line : inputIter) {
        String[] parts = line.split("\\s", 2);
        System.out.println(parts[0] + " " + parts.length);
        if (parts.length != 2) {
          continue;
        }
        String convertedStanfordXml = produceDocumentAnnotation(parts[1]);
        output.write(parts[0] + "   " + convertedStanfordXml);
        output.write("\n");
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private String produceDocumentAnnotation(String stanfordXmlString) {
    List<Annotation> docs = StanfordCoreNLPLoader.parseFromString(stanfordXmlString);

    StringBuilder sb = new StringBuilder();
    for (Annotation doc : docs) {
      sb.append("<document>");

      List<CoreMap> sentences = doc.get(CoreAnnotations.SentencesAnnotation.class);
      Set<String> dependencyCcgSpans = Sets.newHashSet();
      sb.append("<mentions>");
      for (CoreMap sentence : sentences) {
        List<String> words = Lists.newArrayList();
        List<String> pos = Lists.newArrayList();
        for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
          words.add(token.getString(CoreAnnotations.TextAnnotation.class));
          pos.add(token.getString(CoreAnnotations.PartOfSpeechAnnotation.class));
        }

        sb.append("<sentenceMentions>");
        for (int i = 0; i < words.size(); i++) {
          Mention mention = getBaseNp(words, pos, i);
          if (mention == null) {
            continue;
          }
          String mentionNp = mention.getArgumentString();
          sb.append("<mentionSpan>");
          sb.append("<startToken>" + (mention.getStart() + 1) + "</startToken>");
          sb.append("<endToken>" + (mention.getEnd() + 1) + "</endToken>");
          sb.append("<nounPhrase>" + StringEscapeUtils.escapeXml(mentionNp) + "</nounPhrase>");
          
          // Add freebase information
          if (kb != null) {
            String mostFrequentConcept = kb.getMostLikelyConcept(mentionNp);
            Set<String> allConcepts = kb.refersToConcepts(mentionNp);
            if (allConcepts.size() > 0) {
              sb.append("<freebaseEntities>");
              for (String concept : allConcepts) {
                sb.append("<entity>");
                if (concept.equals(mostFrequentConcept)) {
                  sb.append("<confidence>1.0</confidence>");
                } else {
                  sb.append("<confidence>0.0</confidence>"); 
                }
                sb.append("<entityId>" + StringEscapeUtils.escapeXml(concept) + "</entityId>");
                sb.append("<categories>");
                for (RelationType type: kb.getAllConceptGeneralizations(concept)) {
                  sb.append("<category>");
                  sb.append(StringEscapeUtils.escapeXml(type.getName()));
                  sb.append("</category>");
                }
                sb.append("</categories>");
                sb.append("</entity>");
              }
              sb.append("</freebaseEntities>");
            }            
          }
          
          // Add NELL information
          List<String> nellCategories = npTable.getCategories(mentionNp);
          if (nellCategories.size() > 0) {
            sb.append("<nellCategories>");
            for (String category: nellCategories) {
              sb.append("<category>");
              sb.append("<categoryName>");
              sb.append(StringEscapeUtils.escapeXml(category));
              sb.append("</categoryName>");
              sb.append("<confidence>");
              sb.append(StringEscapeUtils.escapeXml(
                  Double.toString(npTable.getConfidence(mentionNp, category))));
              sb.append("</confidence>");
              sb.append("</category>");
            }
            sb.append("</nellCategories>");
          }
          sb.append("</mentionSpan>");
        }
        sb.append("</sentenceMentions>");
      }
      sb.append("</mentions>");
      
      sb.append("</document>");
    }
    return sb.toString();
  }

  private static final List<String> baseNPPosTags = Arrays.asList("JJ", "VBN", "VBG", "POS", "NN",
      "NNS", "NNP", "NNPS", "CD", "-");

  /**
   * Finds the base noun phrase headed by a token, or returns {@code null}
   * if the token is not a noun. The returned span ends one past
   * {@code headIdx}.
   */
  public static Mention getBaseNp(List<String> words, List<String> pos, int headIdx) {
    // e.g. senior executive's
    StringBuffer op = new StringBuffer();
    int argumentStart = -1;
    int argumentEnd = -1;
    if (headIdx != -1) {
      String headPos = pos.get(headIdx);
      if (!headPos.startsWith("NN")) {
        return null;
      }
      int startIdx = headIdx - 1;
      while (startIdx >= 0 && baseNPPosTags.contains(pos.get(startIdx))) {
        startIdx--;
      }

      argumentStart = startIdx + 1;
      for (int dpi = argumentStart; dpi <= headIdx; dpi++) {
        op.append(words.get(dpi) + " ");
      }
      argumentEnd = headIdx + 1;
    }
    String baseNp = op.toString().trim();

    return new Mention(baseNp, "", argumentStart, argumentEnd);
  }
  
  public static void main(String[] args) {
    new MentionTypeAnnotator().run(args);
  }

  private class AnnotateFileMentionsMapper extends Mapper<String, String> {
    private final String outputDir;

    public AnnotateFileMentionsMapper(String outputDir) {
      this.outputDir = Preconditions.checkNotNull(outputDir);
    }

    @Override
    public String map(String inputFileName) {
      File inputFile = new File(inputFileName);
      String inputBaseName = inputFile.getName();
      if (inputBaseName.endsWith(".gz")) {
        inputBaseName = inputBaseName.substring(0, inputBaseName.lastIndexOf("."));
      }
      String outputPath = outputDir + "/" + inputBaseName + ".entities";
      System.out.println(inputBaseName + " -> " + outputPath);

      Writer outputWriter = null;
      try {
        outputWriter = new BufferedWriter(new FileWriter(outputPath));
        Iterable<String> fileIter = FileLineIterable.fromFilename(inputFile.getAbsolutePath());
        runKbpFile(fileIter, outputWriter);
        outputWriter.close();
        return inputFileName;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
