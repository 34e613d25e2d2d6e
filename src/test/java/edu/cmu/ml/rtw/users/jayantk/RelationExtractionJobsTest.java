package edu.cmu.ml.rtw.users.jayantk;

import static edu.cmu.ml.rtw.users.jayantk.Jobs.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.VariableNumMap;

import edu.cmu.ml.rtw.users.jayantk.semparse.AtomicType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Lexicon;
import edu.cmu.ml.rtw.users.jayantk.semparse.LexiconInitializers;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticPredicate;
import edu.cmu.ml.rtw.users.jayantk.semparse.TupleType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The relation-extraction jobs: the concept filter splits parsed sentences, the trainer writes
 * predictions and the tester scores them; and the rule that turns a semantic parse into an
 * assertion.
 */
public class RelationExtractionJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void filterSplitsSentencesWithKbConcepts() throws Exception {
    File train = tmp.newFile(), validation = tmp.newFile(), test = tmp.newFile();
    DependencyParseConceptFilter.main(new String[] {"--ontology", data("ontology.txt"), "--kb", data("kb.txt"),
        "--trainOut", train.getPath(), "--validationOut", validation.getPath(), "--testOut", test.getPath(),
        data("parses.txt")});
    String all = new String(Files.readAllBytes(train.toPath())) + new String(Files.readAllBytes(validation.toPath()))
        + new String(Files.readAllBytes(test.toPath()));
    // "the red sox play in boston" names a teamhomecity pair of the KB, wherever the split put it.
    assertTrue(all, all.contains("concept:teamhomecity") && all.contains("red sox,concept:red_sox,2,3"));
  }

  @Test
  public void filterOutputTrainsTheLinearExtractorWithPositivesInSentenceOrder() throws Exception {
    File ontology = tmp.newFile(), kb = tmp.newFile(), parses = tmp.newFile();
    File train = tmp.newFile(), validation = tmp.newFile(), test = tmp.newFile();
    Files.write(ontology.toPath(), Arrays.asList("predicate\tconcept:company", "predicate\tconcept:city",
        "predicate\tconcept:companyheadquarteredin", "argtypes\tconcept:companyheadquarteredin\tconcept:company\tconcept:city"));
    Files.write(kb.toPath(), Arrays.asList("generalizations\tconcept:apple\tconcept:company", "name\tconcept:apple\tapple",
        "generalizations\tconcept:cupertino\tconcept:city", "name\tconcept:cupertino\tcupertino",
        "generalizations\t/m/r1\tconcept:companyheadquarteredin", "relationInstance\t/m/r1\tconcept:apple\tconcept:cupertino"));
    // Six copies, so that (but for a chance of 0.2^6) some reach the training split.
    Files.write(parses.toPath(), Collections.nCopies(6,
        "apple/NNP/3/SBJ is/VBZ/3/VC based/VBN/0/ROOT in/IN/3/ADV cupertino/NNP/4/PMOD\ts1"));
    DependencyParseConceptFilter.main(new String[] {"--ontology", ontology.getPath(), "--kb", kb.getPath(),
        "--trainOut", train.getPath(), "--validationOut", validation.getPath(), "--testOut", test.getPath(),
        parses.getPath()});
    String log = Jobs.runInJvm(TrainRelationExtractor.class, "--ontology", ontology.getPath(), "--kb", kb.getPath(),
        "--trainingData", train.getPath(), "--testData", train.getPath(), "--modelName", "linear",
        "--predictionFile", new File(tmp.getRoot(), "predictions").getPath());
    // The trainer prints its examples: (apple, cupertino), in sentence order, with the KB's
    // companyheadquarteredin (its first relation) true.
    assertTrue(log, log.contains("{0=[concept:apple, concept:cupertino]}") && log.contains("{relationPlate=[{0=true}"));
  }

  @Test
  public void trainLinearExtractorThenScorePredictions() throws Exception {
    String predictions = new File(tmp.getRoot(), "predictions").getPath();
    Jobs.runInJvm(TrainRelationExtractor.class, "--ontology", data("ontology.txt"), "--kb", data("kb.txt"),
        "--trainingData", data("sentences.txt"), "--testData", data("sentences.txt"), "--modelName", "linear",
        "--predictionFile", predictions, "--iterations", "3");
    String report = Jobs.runInJvm(TestRelationExtractor.class, "--ontology", data("ontology.txt"), "--kb",
        data("kb.txt"), "--predictionFile", predictions);
    // The precision / recall curve reaches full recall at full precision: every positive is
    // ranked above every negative.
    assertTrue(report, report.contains("(1.0,1.0)"));
  }

  @Test
  public void trainParsingExtractorThenScorePredictions() throws Exception {
    String predictions = new File(tmp.getRoot(), "predictions").getPath();
    // The same sentences with lower-case words, as the lexicon the initializers build has them.
    Jobs.runInJvm(TrainRelationExtractor.class, "--ontology", data("ontology.txt"), "--kb", data("kb.txt"),
        "--trainingData", data("sentences-lowercase.txt"), "--testData", data("sentences-lowercase.txt"),
        "--modelName", "parse", "--predictionFile", predictions, "--iterations", "2");
    String report = Jobs.runInJvm(TestRelationExtractor.class, "--ontology", data("ontology.txt"), "--kb",
        data("kb.txt"), "--predictionFile", predictions);
    // The stored predictions hold sentence parses, e.g. of "jeter played for yankees".
    String stored = new String(Files.readAllBytes(new File(predictions).toPath()), StandardCharsets.UTF_8);
    assertTrue(stored, stored.contains("(<S,concept:athleteplaysforteam> concept:athleteplaysforteam[]:-1"
        + "{0=concept:athlete[0]:0{0=[concept:derek_jeter]}, 1=concept:sportsteam[]:0"));
    // Every positive is ranked above every negative.
    assertTrue(report, report.contains("(1.0,1.0)"));
  }

  @Test
  public void simpleParsingExtractorTrainsOnTheSentenceSets() throws Exception {
    File predictions = new File(tmp.getRoot(), "predictions");
    // Training takes a max-margin step on every sentence set; the job then writes its predictions
    // and prints its parser's distributions.
    String log = Jobs.runInJvm(TrainRelationExtractor.class, "--ontology", data("ontology.txt"), "--kb", data("kb.txt"),
        "--trainingData", data("sentences-lowercase.txt"), "--testData", data("sentences-lowercase.txt"),
        "--modelName", "simpleParse", "--predictionFile", predictions.getPath());
    assertTrue(log, predictions.length() > 0 && log.contains("Terminal distributions:"));
  }

  @Test
  public void parsingExtractorLearnsTheVerbOfCapitalizedSentencesThreeToAPair() throws Exception {
    String predictions = new File(tmp.getRoot(), "predictions").getPath();
    // Three sentences a pair, capitalized as parsed; "leads" is the only verb of the
    // ceoofcompany pairs alone.
    String log = Jobs.runInJvm(TrainRelationExtractor.class, "--ontology", data("ceo/ontology.txt"), "--kb",
        data("ceo/kb.txt"), "--trainingData", data("ceo/sentences.txt"), "--testData", data("ceo/sentences.txt"),
        "--modelName", "parse", "--predictionFile", predictions, "--iterations", "2");
    assertTrue(log, log.matches("(?s).*\\n[1-9][0-9.]* \\{2=\\[leads\\], .*"));
    String report = Jobs.runInJvm(TestRelationExtractor.class, "--ontology", data("ceo/ontology.txt"), "--kb",
        data("ceo/kb.txt"), "--predictionFile", predictions);
    // "Cook leads Apple in Cupertino" parses to ceoofcompany(cook, apple), and every positive is
    // ranked above every negative.
    String stored = new String(Files.readAllBytes(new File(predictions).toPath()), StandardCharsets.UTF_8);
    assertTrue(stored, stored.contains("concept:ceoofcompany[0, 1]:-1 [leads]) (<N,concept:company> "
        + "concept:company[0]:0{0=[concept:apple]} [apple])"));
    assertTrue(report, report.contains("(1.0,1.0)"));
  }

  @Test
  public void semanticParseOfATreeGivesTheAssertionOverItsConcepts() {
    AtomicType athlete = new AtomicType("athlete", Collections.emptyList());
    AtomicType team = new AtomicType("team", Collections.emptyList());
    RelationType plays = new RelationType("plays", new AtomicType("plays", Collections.emptyList()), Arrays.asList(athlete, team));
    Lexicon<String> lexicon = new Lexicon<String>();
    Lexicon.LexicalCategory ruth = Lexicon.LexicalCategory.createWithHiddenArguments(
        TupleType.create(LexiconInitializers.NOUN, athlete), SemanticPredicate.createFromCategory(
            RelationType.createWithNewAtomicType("athlete", Arrays.asList(athlete))),
        ImmutableMap.of(0, Sets.newHashSet("concept:ruth")));
    Lexicon.LexicalCategory yankees = Lexicon.LexicalCategory.createWithHiddenArguments(
        TupleType.create(LexiconInitializers.NOUN, team), SemanticPredicate.createFromCategory(
            RelationType.createWithNewAtomicType("team", Arrays.asList(team))),
        ImmutableMap.of(0, Sets.newHashSet("concept:yankees")));
    Lexicon.LexicalCategory verb = LexiconInitializers.createVerb(
        SemanticPredicate.createFromRelationWithArgOrder(plays, new int[] {0, 1}, -1), Arrays.asList("plays"));
    lexicon.addLexicalEntry(Arrays.asList("ruth"), ruth);
    lexicon.addLexicalEntry(Arrays.asList("plays"), verb);
    lexicon.addLexicalEntry(Arrays.asList("yankees"), yankees);
    SemanticParser parser = new SemanticParser(lexicon);

    // "ruth plays yankees": the verb takes its object on the right, then its subject on the left.
    ParseTree verbPhrase = combine(parser, leaf(verb, "plays"), leaf(yankees, "yankees"));
    ParseTree sentence = combine(parser, leaf(ruth, "ruth"), verbPhrase);

    Assertion assertion = Assertion.create(plays);
    VariableNumMap outputVar = VariableNumMap.singleton(0, "assertion", new DiscreteVariable("assertions",
        Arrays.asList(assertion, Assertion.NO_RELATION)));
    assertEquals(assertion, new ParseTreeToAssertionFactor.ParseTreeToAssertionFunction(
        Arrays.asList("concept:ruth", "concept:yankees"), outputVar, null, false).apply(sentence));
    // The relation holds in one order only.
    assertEquals(Assertion.NO_RELATION, new ParseTreeToAssertionFactor.ParseTreeToAssertionFunction(
        Arrays.asList("concept:yankees", "concept:ruth"), outputVar, null, false).apply(sentence));
  }

  private static ParseTree leaf(Lexicon.LexicalCategory category, String word) {
    return new ParseTree(new SemanticParser.Nonterminal(category.getType(), category.getSemanticType()), null,
        Arrays.asList(word), 1.0);
  }

  /** Combines two trees by the grammar's binary rule for their roots, which must be unique. */
  private static ParseTree combine(SemanticParser parser, ParseTree left, ParseTree right) {
    List<Object[]> rules = Lists.newArrayList();
    for (Object[] rule : parser.getBinaryRules()) {
      if (rule[0].equals(left.getRoot()) && rule[1].equals(right.getRoot())) {
        rules.add(rule);
      }
    }
    assertEquals(1, rules.size());
    return new ParseTree(rules.get(0)[2], rules.get(0)[3], left, right, 1.0);
  }
}
