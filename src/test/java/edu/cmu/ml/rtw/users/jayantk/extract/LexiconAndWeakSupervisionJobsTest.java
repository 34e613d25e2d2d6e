/*
 * Runs the extract and scripts jobs that tag KB mentions, reshape weak-supervision examples,
 * generate lexicons, and train and test a CCG parser, then checks their output for known lines.
 * Several tests chain jobs together. The tagged mentions feed both the relation histogram and the
 * subsampler, and the lexicon files written by one job become the inputs of the next, ending in a
 * trained model that TestCcg parses with. Standard output is read through Jobs.runCapturingOut,
 * and each test writes its files to its own temporary folder.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import static edu.cmu.ml.rtw.users.jayantk.Jobs.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jayantkrish.jklol.ccg.supertag.FrequencySupertagger;
import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.ml.rtw.users.jayantk.Jobs;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.TestCcg;
import edu.cmu.ml.rtw.users.jayantk.scripts.ReformatWeakSupExamples;
import edu.cmu.ml.rtw.users.jayantk.scripts.SubsampleWeakSupExamples;
import edu.cmu.ml.rtw.users.jayantk.scripts.TagMentions;
import edu.cmu.ml.rtw.users.jayantk.scripts.TagMentionsCcgbank;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The lexicon-generation and weak-supervision data jobs of extract/ and scripts/, each run on a
 * few dependency-parsed sentences and the small KB.
 */
public class LexiconAndWeakSupervisionJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Reads the whole file as UTF-8 text, the same encoding the tests use when writing their inputs.
   */
  private String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void tagMentionsThenCountRelationsAndSubsample() throws Exception {
    // The tagged text printed here becomes the weak-supervision input for the next two jobs.
    String tagged = Jobs.runCapturingOut(() -> TagMentions.main(new String[] {"--ontology", data("ontology.txt"),
        "--kb", data("kb.txt"), "--data", data("genlex.txt")}));
    // Each sentence lists every KB mention found in it with its score.
    assertTrue(tagged, tagged.contains("yankees,concept:yankees,4,4-@@@@@-"));
    File weakSup = tmp.newFile();
    // Written as UTF-8, so the jobs below read exactly the text that was captured.
    Files.write(weakSup.toPath(), tagged.getBytes(StandardCharsets.UTF_8));

    String histogram = Jobs.runCapturingOut(() -> MakeRelationHistogram.main(new String[] {
        "--weakSupData", weakSup.getPath()}));
    // In this small data set, the histogram lists each relation with a value of 1.0.
    assertTrue(histogram, histogram.contains("REL: concept:teamhomecity 1.0"));
    assertTrue(histogram, histogram.contains("REL: concept:athleteplaysforteam 1.0"));

    // At 1.0 the subsampler keeps every example, so its output must equal its input.
    String all = Jobs.runCapturingOut(() -> SubsampleWeakSupExamples.main(new String[] {
        "--data", weakSup.getPath(), "--subsamplePercent", "1.0"}));
    // Trimming ignores any difference in leading or trailing whitespace between the two captured
    // outputs.
    assertEquals(tagged.trim(), all.trim());
  }

  @Test
  public void reformatOldExamplesGroupsSentencesByConceptPair() throws Exception {
    File old = tmp.newFile();
    // One example in the older layout: a '+' and the relation joined by '#', then a tab, then the
    // mentions as text,concept,start,end joined by '#', then a tab, then word/POS/number/label
    // tokens.
    Files.write(old.toPath(), ("+#concept:teamhomecity\tred sox,concept:red_sox,2,3#boston,concept:boston,6,6\t"
        + "the/DT/3/NMOD red/NNP/3/NMOD sox/NNPS/4/SBJ play/VBP/0/ROOT in/IN/4/ADV boston/NNP/5/PMOD\n")
        .getBytes(StandardCharsets.UTF_8));
    String out = Jobs.runCapturingOut(() -> ReformatWeakSupExamples.main(new String[] {"--ontology",
        data("ontology.txt"), "--kb", data("kb.txt"), "--data", old.getPath()}));
    // The new line starts with the relation and the concepts of the two mentions, followed by
    // "#####".
    assertTrue(out, out.startsWith("concept:teamhomecity,concept:red_sox,concept:boston#####"));
  }

  @Test
  public void tagMentionsInCcgbankExamples() throws Exception {
    File output = tmp.newFile();
    // This job writes its result to --output, so the captured standard output is ignored.
    Jobs.runCapturingOut(() -> TagMentionsCcgbank.main(new String[] {"--ontology", data("ontology.txt"),
        "--kb", data("kb.txt"), "--data", data("ccgbank.txt"), "--output", output.getPath()}));
    String tagged = read(output);
    // Both mentions in the sentence appear, joined by "@@@", each given as its text, its concept
    // and two indices.
    assertTrue(tagged, tagged.contains("red sox,concept:red_sox,2,3@@@boston,concept:boston,6,6"));
  }

  @Test
  public void genlexDepParseLexiconFeedsDependencyFeatures() throws Exception {
    File lexicon = tmp.newFile(), rules = tmp.newFile();
    // The rules file is written but not checked in this test.
    GenlexDepParse.main(new String[] {"--data", data("genlex.txt"), "--lexiconOut", lexicon.getPath(),
        "--rulesOut", rules.getPath()});
    // The verb between an athlete and a team takes the relation as its semantics.
    assertTrue(read(lexicon), read(lexicon).contains(
        "\"played\",\"((S{0}\\NP{1}){0}/PP{2}){0}\",\"0 concept:athleteplaysforteam\""));

    // This step reads the lexicon written just above, so it depends on that step having run.
    String features = Jobs.runCapturingOut(() -> GenerateDependencyFeatures.main(new String[] {"--data",
        data("genlex.txt"), "--lexicon", lexicon.getPath(), "--ontology", data("ontology.txt")}));
    // This is an exact CSV row, so any change to quoting or column order in the feature output
    // breaks the assertion.
    assertTrue(features, features.contains("\"special:equals\",\"2\",\"concept:boston\",\"special:equals_arg2=concept:city\",\"1\""));
  }

  @Test
  public void genlexDepParseMaltWritesLexiconAndEntities() throws Exception {
    File lexicon = tmp.newFile(), rules = tmp.newFile(), entities = tmp.newFile();
    // The same job that the next test runs, here on genlex.txt instead of genlex-malt.txt.
    GenlexDepParseMalt.main(new String[] {"--data", data("genlex.txt"), "--equivalences", data("equivalences.txt"),
        "--ontology", data("ontology.txt"), "--lexiconOut", lexicon.getPath(), "--rulesOut", rules.getPath(),
        "--entityOut", entities.getPath(), "--ccgbankLexicon", data("ccgbank-lexicon.csv")});
    // An entity entry pairs the word with category N{0} and a lambda term built from mention, the
    // word and its type, with the inner quotes written as ~".
    assertTrue(read(entities), read(entities).contains("\"boston\",\"N{0}\",\"(lambda x (mention x ~\"boston~\" concept:city))\""));
    assertTrue(read(lexicon), read(lexicon).contains("\"is\",\"((S[dcl]{0}\\NP{1}){0}/NP{2}){0}\""));
  }

  /** README's route: the lexicon made from the Stanford-labelled parses trains a parser that extracts relations. */
  @Test
  public void trainCcgWeakSupWritesAMentionParserModelThatTestCcgParsesWith() throws Exception {
    File lexicon = tmp.newFile(), rules = tmp.newFile(), entities = tmp.newFile();
    // Builds the three lexicon files that TrainCcgWeakSup reads below.
    GenlexDepParseMalt.main(new String[] {"--data", data("genlex-malt.txt"), "--equivalences", data("equivalences.txt"),
        "--ontology", data("ontology.txt"), "--lexiconOut", lexicon.getPath(), "--rulesOut", rules.getPath(),
        "--entityOut", entities.getPath(), "--ccgbankLexicon", data("ccgbank-lexicon.csv")});
    // The verb between an athlete and a team takes the relation as its semantics
    assertTrue(read(lexicon), read(lexicon).contains("\"played\",\"((S[dcl]{0}\\NP{1}){0}/PP{2}){0}\",\"(lambda $2 $1 "
        + "(exists x y (and ($2 y) ($1 x) (concept:athleteplaysforteam x y))))\""));
    // Neither file exists yet; the training job and the supertagger job create them.
    File model = new File(tmp.getRoot(), "model.ser"), supertagger = new File(tmp.getRoot(), "supertagger.ser");
    // Training runs one iteration over weaksup.txt, and its printed log is kept so the constraint
    // line can be checked.
    String training = Jobs.runCapturingOut(() -> TrainCcgWeakSup.main(new String[] {"--output", model.getPath(),
        "--ontology", data("ontology.txt"), "--entityLexicon", entities.getPath(), "--semanticLexicon",
        lexicon.getPath(), "--lexicon", data("ccgbank-lexicon.csv"), "--rules", data("ccg-rules.csv"),
        "--weakSupData", data("weaksup.txt"), "--iterations", "1"}));
    // The parses of a training sentence include one whose dependencies carry its relation
    assertTrue(training, training.contains("constraint conditioned: [concept:athleteplaysforteam@played@1 1 concept:athlete@0"));
    // The output file is read back as a serialized MentionCcgParser.
    MentionCcgParser parser = IoUtils.readSerializedObject(model.getPath(), MentionCcgParser.class);
    // The entity lexicon made from the KB mentions is part of the model.
    assertTrue(parser.getEntityLexiconEntries(Arrays.asList("boston")).size() > 0);

    // TestCcg parses the sentences with the model and a supertagger, and reads the relations off the parses
    FrequencySupertagger.main(new String[] {"--trainingData", data("ccgbank-trees.txt"), "--syntaxMap",
        data("syntax-map.txt"), "--output", supertagger.getPath()});
    // TestCcg needs both the trained model and the supertagger written just above. Its
    // --ieTestFile is the same weaksup.txt that was used for training.
    String test = Jobs.runCapturingOut(() -> TestCcg.main(new String[] {"--model", model.getPath(), "--supertagger",
        supertagger.getPath(), "--multitagThreshold", "0.01", "--ieTestFile", data("weaksup.txt")}));
    // Each extracted relation is printed as its logical form, then a tab, then the words of the
    // sentence.
    assertTrue(test, test.contains("(concept:athleteplaysforteam x y)))\t[Ruth, played, for, yankees]"));
    // Both of the 2 sentences read from the test file must parse and yield relations.
    assertTrue(test, test.contains("Parsed 2 of 2 total sentences\nExtracted relations from 2 sentences."));
  }

  @Test
  public void genlexKbMentionsListsEntityEntries() throws Exception {
    // This job needs no sentence data: its entries come from the ontology, the KB and the
    // equivalences alone.
    String out = Jobs.runCapturingOut(() -> GenlexKbMentions.main(new String[] {"--ontology", data("ontology.txt"),
        "--kb", data("kb.txt"), "--equivalences", data("equivalences.txt")}));
    // A multi-word KB name becomes a single entry, with its concept and its type.
    assertTrue(out, out.contains("\"new york yankees\",\"N{0}\",\"concept:yankees\",\"0 concept:sportsteam\""));
  }
}
