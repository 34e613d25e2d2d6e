/*
 * Tests a CCG parser that handles entity mentions, checking which parses it finds, what logical
 * forms they yield and their log probabilities. setUp builds the parser family from in-memory
 * lexicon, rule and schema lines and hand-sets weights on particular lexicon entries, POS
 * categories, unknown-entity types and dependencies. It then builds the parser from those weights;
 * JUnit runs setUp before every test, so each test gets a fresh parser with the same weights. Each
 * test parses a word/tag string with optional mention spans, runs beamSearch with beam size 100,
 * and compares the results through the helper assertions at the end.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.ParametricCcgParser;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;
import com.jayantkrish.jklol.ccg.lexicon.ParametricTableLexicon;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.LogFunction;

import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

public class MentionCcgParserTest extends TestCase {

  /**
   * Base lexicon of comma-separated entries: word, headed syntactic category, optional semantics,
   * then dependency head labels. An entry whose word is a comma has every field quoted, because a
   * bare comma would split the fields.
   */
  private static final String[] lexicon = new String[] {
    "i,N{0},i,0 i",
    "people,N{0},people,0 people",
    "berries,N{0},berries,0 berries",
    "houses,N{0},houses,0 houses",
    "eat,((S[b]{0}\\N{1}){0}/N{2}){0},(lambda $2 $1 (exists a b (and ($1 a) ($2 b) (eat a b)))),0 eat,eat 1 1,eat 2 2",
    "city,N{0},city,0 city",
    "in,((NP{1}\\NP{1}){0}/NP{2}){0},,0 in,in 1 1,in 2 2",
    "within,((NP{1}\\NP{1}){0}/NP{2}){0},,0 within,within 1 1,within 2 2",
    "for,((NP{1}\\NP{1}){0}/NP{2}){0},,0 for,for 1 1,for 2 2",
    "is,((S[dcl]{0}\\NP{1}){0}/NP{2}){0},,0 is,is 1 1,is 2 2",
    "texas,N{0},texas,0 texas",
    "houston oilers,N{0},houston_oilers,0 houston_oilers",
    "pittsburgh,N{0},pittsburgh,0 pittsburgh",
    "\",\",\",{0}\",\",\",\"0 ,\"",
  };

  /**
   * Semantic lexicon whose heads are written as predicate@word. "in" and "by" each have several
   * entries that differ only in relation or argument order, so the schema's argument types decide
   * which of them can yield a well-typed parse.
   */
  private static final String[] semanticLexicon = new String[] {
    "plays,((S[dcl]{0}\\NP{1}){0}/PP{2}){0},(lambda $2 $1 (exists x y (and ($2 y) ($1 x) (concept:teamplaysincity x y)))),0 concept:teamplaysincity@plays,concept:teamplaysincity@plays 1 1,concept:teamplaysincity@plays 2 2",
    "is,((S[dcl]{0}\\NP{1}){0}/NP{2}){0},(lambda $2 $1 (exists x (and ($2 x) ($1 x)))),0 special:equals@is,special:equals@is 1 1,special:equals@is 2 2",
    "in,((NP{1}\\NP{1}){0}/NP{2}){0},(lambda $2 $1 (lambda x (exists y (and ($2 y) ($1 x) (concept:teamplaysincity x y))))),0 concept:teamplaysincity@in,concept:teamplaysincity@in 1 1,concept:teamplaysincity@in 2 2",
    "in,((NP{1}\\NP{1}){0}/NP{2}){0},(lambda $2 $1 (lambda x (exists y (and ($2 y) ($1 x) (concept:citylocatedinstate x y))))),0 concept:citylocatedinstate@in,concept:citylocatedinstate@in 1 1,concept:citylocatedinstate@in 2 2",
    "for,((NP{1}\\NP{1}){0}/NP{2}){0},(lambda $2 $1 (lambda x (exists y (and ($2 y) ($1 x) (concept:teamplaysincity x y))))),0 concept:teamplaysincity@for,concept:teamplaysincity@for 1 1,concept:teamplaysincity@for 2 2",
    "within,((NP{1}\\NP{1}){0}/NP{2}){0},(lambda $2 $1 (lambda x (exists y (and ($2 y) ($1 x) (concept:citylocatedinstate x y))))),0 concept:citylocatedinstate@within,concept:citylocatedinstate@within 1 1,concept:citylocatedinstate@within 2 2",
    "by,((NP{1}\\NP{1}){0}/NP{2}){0},(lambda $2 $1 (lambda x (exists y (and ($2 y) ($1 x) (concept:teamplaysincity y x))))),0 concept:teamplaysincity-inv@by,concept:teamplaysincity-inv@by 1 1,concept:teamplaysincity-inv@by 2 2",
    "by,((NP{1}\\NP{1}){0}/NP{2}){0},(lambda $2 $1 (lambda x (exists y (and ($2 y) ($1 x) (concept:teamplaysincity x y))))),0 concept:teamplaysincity@by,concept:teamplaysincity@by 1 1,concept:teamplaysincity@by 2 2",
    "in,(PP{0}/NP{1}){0},(lambda $1 $1),0 concept:city@in,concept:city@in 1 1",
    "in,(PP{0}/NP{1}){0},(lambda $1 $1),0 concept:stateorprovince@in,concept:stateorprovince@in 1 1",
    "team,N{0},concept:sportsteam,0 concept:sportsteam@team",
    "city,N{0},concept:city,0 concept:city@city",
    "town,N{0},concept:city,0 concept:city@town",
    "located,((S[adj]{0}\\NP{1}){0}/PP{2}){0},(lambda $2 $1 (exists x y (and ($2 y) ($1 x) (concept:locationlocatedwithinlocation x y)))),0 concept:locationlocatedwithinlocation@located,concept:locationlocatedwithinlocation@located 1 1,concept:locationlocatedwithinlocation@located 2 2",
    "texas,N{0},concept:texas,0 concept:stateorprovince@texas",
  };

  /**
   * Entity lexicon that turns a word into a mention predicate with a fixed type. houston is an N
   * here, while texas and houston oilers are already NP.
   */
  private static final String[] entityLexicon = new String[] {
    "texas,NP{0},(lambda x (mention x ~\"texas~\" concept:stateorprovince)),0 concept:stateorprovince",
    "houston,N{0},(lambda x (mention x ~\"houston~\" concept:city)),0 concept:city",
    "houston oilers,NP{0},(lambda x (mention x ~\"houston oilers~\" concept:sportsteam)),0 concept:sportsteam",
  };
      
  /**
   * One N entry per type predicate, keyed by the type name rather than by a word.
   */
  private static final String[] typeCategoryLines = new String[] {
    "concept:sportsteam,N{0},concept:sportsteam,0 concept:sportsteam",
    "concept:city,N{0},concept:city,0 concept:city",
    "concept:stateorprovince,N{0},concept:stateorprovince,0 concept:stateorprovince",
  };

  /**
   * The first four rules combine a comma, an NP and an NP modifier, and differ only in semantics.
   * Two use citylocatedinstate with the arguments in opposite orders, one uses teamplaysincity
   * with the left phrase as the city, and the last drops the right side and keeps only the left.
   * The fifth line is a unary rule that turns N into NP and leaves the meaning unchanged.
   */
  private static final String[] ruleLines = new String[] {
      "\",{5} NP{1} (NP{0}\\NP{0}){1}\",(lambda $C $R (lambda $L (lambda x (exists y (and ($L x) ($R y) (concept:citylocatedinstate x y)))))),concept:citylocatedinstate@rule:nc_lh 1 0,concept:citylocatedinstate@rule:nc_lh 2 1", 
      "\",{5} NP{1} (NP{0}\\NP{0}){1}\",(lambda $C $R (lambda $L (lambda x (exists y (and ($L x) ($R y) (concept:citylocatedinstate y x)))))),concept:citylocatedinstate@rule:nc_lh 1 1,concept:citylocatedinstate@rule:nc_lh 2 0", 
      "\",{5} NP{1} (NP{0}\\NP{0}){1}\",(lambda $C $R (lambda $L (lambda x (exists y (and ($L x) ($R y) (concept:teamplaysincity y x)))))),concept:teamplaysincity@rule:nc_lh 1 1,concept:teamplaysincity@rule:nc_lh 2 0",
      "\",{5} NP{1} (NP{0}\\NP{0}){1}\",(lambda $C $R (lambda $L $L)),rule:nc_lh 1 0,rule:nc_lh 2 1",
      "N{0} NP{0},(lambda $1 $1)",
      };   

  /**
   * Schema dump. argtypes gives the type of each predicate argument, for example
   * citylocatedinstate takes a city and then a stateorprovince. The generalizations lines make
   * city and stateorprovince count as location, which the locationlocatedwithinlocation test
   * relies on.
   */
  private static final String[] schemaLines = new String[] {
    "predicate  concept:sportsteam",
    "argtypes concept:sportsteam  concept:sportsteam",
    "predicate  concept:city",
    "argtypes concept:city  concept:city",
    "predicate  concept:stateorprovince",
    "argtypes concept:stateorprovince concept:stateorprovince",
    "predicate  concept:citylocatedinstate",
    "argtypes concept:citylocatedinstate  concept:city  concept:stateorprovince",
    "predicate  concept:teamplaysincity",
    "argtypes concept:teamplaysincity concept:sportsteam  concept:city",
    "predicate       concept:location",
    "argtypes        concept:location        concept:location",
    "generalizations concept:city    concept:location",
    "generalizations concept:stateorprovince    concept:location",
    "predicate       concept:locationlocatedwithinlocation",
    "argtypes        concept:locationlocatedwithinlocation   concept:location        concept:location", 
  };

  /**
   * POS tag set passed to the parser family; every tag used in the test sentences is in it.
   */
  private static final String[] posTags = new String[] {
    "NN", "VB", "IN", "NNP", ",",
  };


  private KbSchema schema;
  /**
   * Parametric family that builds both the parser and the parameter layout that setUp fills.
   */
  private ParametricMentionCcgParser family;

  /**
   * Parser built from the hand-set parameters; every test parses with this one.
   */
  private MentionCcgParser parser;
  private LogFunction log;
  /**
   * Lambda-calculus parser that parseExpressions uses to turn expected logical forms into
   * Expression objects.
   */
  private ExpressionParser<Expression> exp;

  @Override
  public void setUp() {
    // Built first because its generalization map and argument-type map go to the family and to the
    // feature factory.
    schema = KbSchema.fromKbDump(Arrays.asList(schemaLines));
    CcgSemanticFeatureFactory featureFactory = new CcgSemanticFeatureFactory(schema, true);
    family = ParametricMentionCcgParser.parseFromLexicons(Arrays.asList(lexicon),
        Arrays.asList(entityLexicon), Arrays.asList(semanticLexicon), Arrays.asList(typeCategoryLines),
        Arrays.asList(ruleLines), featureFactory, Sets.newHashSet(posTags), true, null, false,
        true, schema.getGeneralizationMap(), schema.getArgTypeMap());
    // The base family and base lexicon are pulled out so weights can be set directly on their
    // parts of the parameter list.
    ParametricCcgParser baseFamily = family.getBaseFamily();
    ParametricTableLexicon baseLexicon = family.getBaseLexicon();

    // Built only from fresh statistics, so that exact LexiconEntry objects can be looked up and
    // their weights incremented. It is never used for parsing.
    MentionCcgParser initialParser = family.getModelFromParameters(family.getNewSufficientStatistics()); 

    // parameterList is a list of named sub-statistics. "baseCcg" holds the dependency weights and
    // "baseLexicon" holds the POS and word-syntax weights. Both lookups return views into
    // parameterList, so increments on them end up in the parser built later.
    ListSufficientStatistics parameterList = (ListSufficientStatistics) family.getNewSufficientStatistics();
    ListSufficientStatistics baseParameterList = (ListSufficientStatistics) parameterList.getStatisticByName("baseCcg");
    SufficientStatistics lexiconParameters = parameterList.getStatisticByName("baseLexicon");
    
    // POS-to-category weights: NNP favours NP over N, by 3.0 against -1.0, and NN favours N.
    baseLexicon.incrementPosSufficientStatistics(lexiconParameters, lexiconParameters, "NNP", HeadedSyntacticCategory.parseFrom("NP{0}"), 3.0);
    baseLexicon.incrementPosSufficientStatistics(lexiconParameters, lexiconParameters, "NN", HeadedSyntacticCategory.parseFrom("N{0}"), 1.0);
    baseLexicon.incrementPosSufficientStatistics(lexiconParameters, lexiconParameters, "NNP", HeadedSyntacticCategory.parseFrom("N{0}"), -1.0);
    // The category is put in canonical form before it is used as a key, as newDep also does, so
    // head numbering in the written string does not affect the match.
    baseLexicon.incrementPosSufficientStatistics(lexiconParameters, lexiconParameters, "IN", 
        HeadedSyntacticCategory.parseFrom("((NP{1}\\NP{1}){0}/NP{2}){0}").getCanonicalForm(), 2.0);

    // Word-to-syntax weights. The two-word key is the full phrase "houston oilers", and texas is
    // pushed away from both NP and N.
    baseLexicon.incrementLexiconSyntaxSufficientStatistics(lexiconParameters, lexiconParameters, Arrays.asList("houston", "oilers"), HeadedSyntacticCategory.parseFrom("NP{0}"), 2.0);
    baseLexicon.incrementLexiconSyntaxSufficientStatistics(lexiconParameters, lexiconParameters, Arrays.asList("texas"), HeadedSyntacticCategory.parseFrom("NP{0}"), -2.0);
    baseLexicon.incrementLexiconSyntaxSufficientStatistics(lexiconParameters, lexiconParameters, Arrays.asList("texas"), HeadedSyntacticCategory.parseFrom("N{0}"), -4.0);
    baseLexicon.incrementLexiconSyntaxSufficientStatistics(lexiconParameters, lexiconParameters, Arrays.asList("pittsburgh"), HeadedSyntacticCategory.parseFrom("N{0}"), 1.0);

    // Preference to use entity for "texas/NNP".
    LexiconEntry baseTexasEntry = initialParser.getBaseLexiconEntries(Arrays.asList("texas")).get(0);
    // get(0) takes the first entry for texas in each lexicon; the semantic and entity lexicons
    // above each hold exactly one entry for texas.
    LexiconEntry semanticTexasEntry = initialParser.getSemanticLexiconEntries(Arrays.asList("texas")).get(0);
    LexiconEntry entityTexasEntry = initialParser.getEntityLexiconEntries(Arrays.asList("texas")).get(0);
    baseLexicon.incrementLexiconEntrySufficientStatistics(lexiconParameters, lexiconParameters, baseTexasEntry, -2.0);
    // The family-level increment takes parallel lists of entries and POS tags, so the same entry
    // can be weighted differently under NN and NNP.
    family.incrementLexiconSufficientStatistics(parameterList, parameterList, Arrays.asList(semanticTexasEntry), Arrays.asList("NN"), -3.0);
    family.incrementLexiconSufficientStatistics(parameterList, parameterList, Arrays.asList(entityTexasEntry), Arrays.asList("NNP"), 4.0);

    // Preference for the citylocatedinstate entry of "in/IN".
    for (LexiconEntry inEntry : initialParser.getSemanticLexiconEntries(Arrays.asList("in"))) {
      // Only the "in" entry whose semantic head is citylocatedinstate@in gets the bonus; the other
      // "in" entries keep zero weight.
      if (inEntry.getCategory().getSemanticHeads().contains("concept:citylocatedinstate@in")) {
        family.incrementLexiconSufficientStatistics(parameterList, parameterList, Arrays.asList(inEntry), Arrays.asList("IN"), 3.0);
      }
    }

    // Type weights for mentions of unknown entities. The gap of 3.0 between 2.0 and -1.0 matches
    // the gap between the city and stateorprovince readings that testLexiconProbabilitiesUnkEntity
    // expects.
    family.incrementUnknownEntityTypeStatistics(parameterList, parameterList, "concept:city", 2.0);
    family.incrementUnknownEntityTypeStatistics(parameterList, parameterList, "concept:stateorprovince", -1.0);

    // Each dependency weight is tied to a POS tag list; the lists below have two, three or four
    // tags, which sets which contexts the weight applies to.
    DependencyStructure dep = newDep("for", 1, "((NP{1}\\NP{1}){0}/NP{2}){0}", "people", 0, 1);
    baseFamily.incrementDependencySufficientStatistics(baseParameterList, baseParameterList, 
        Arrays.asList("NN", "IN", "NNP"), Arrays.asList(dep), 1.0);

    // Negative weight on teamplaysincity@for taking a sportsteam argument, which works against the
    // reading tested in testDependencyDistanceBackoff.
    dep = newDep("concept:teamplaysincity@for", 1, "((NP{1}\\NP{1}){0}/NP{2}){0}", "concept:sportsteam", 0, 1);
    baseFamily.incrementDependencySufficientStatistics(baseParameterList, baseParameterList, 
        Arrays.asList("NN", "IN", "NNP"), Arrays.asList(dep), -0.5);

    // The word-level within dependency and its concept-level variants below get separate weights.
    // This lets the argument-backoff test tell the readings apart by score.
    dep = newDep("within", 3, "((NP{1}\\NP{1}){0}/NP{2}){0}", "city", 0, 1);
    baseFamily.incrementDependencySufficientStatistics(baseParameterList, baseParameterList, 
        Arrays.asList("NN", "VB", ",", "IN"), Arrays.asList(dep), 1.0);

    dep = newDep("concept:citylocatedinstate@within", 3, "((NP{1}\\NP{1}){0}/NP{2}){0}", "concept:city@city", 0, 1);
    baseFamily.incrementDependencySufficientStatistics(baseParameterList, baseParameterList, 
        Arrays.asList("NN", "VB", ",", "IN"), Arrays.asList(dep), 2.0);

    dep = newDep("within", 3, "((NP{1}\\NP{1}){0}/NP{2}){0}", "concept:city@city", 0, 1);
    baseFamily.incrementDependencySufficientStatistics(baseParameterList, baseParameterList, 
        Arrays.asList("NN", "VB", ",", "IN"), Arrays.asList(dep), 1.0);

    // Weights for the comma noun-compound rule heads, both plain and with citylocatedinstate;
    // these feed testDependencyArgumentBackoffNounCompound.
    dep = newDep("rule:nc_lh", 1, "NP{0}", "people", 0, 1);
    baseFamily.incrementDependencySufficientStatistics(baseParameterList, baseParameterList, 
        Arrays.asList("NN", "NN"), Arrays.asList(dep), 0.5);

    dep = newDep("concept:citylocatedinstate@rule:nc_lh", 1, "NP{0}", "concept:city", 0, 1);
    baseFamily.incrementDependencySufficientStatistics(baseParameterList, baseParameterList, 
        Arrays.asList("NN", "NN"), Arrays.asList(dep), 1.0);

    System.out.println(family.getParameterDescription(parameterList));
    // The parser is built only after all increments, so it holds every weight set above.
    parser = family.getModelFromParameters(parameterList);
    log = new DefaultLogFunction();
    exp = ExpressionParser.lambdaCalculus();
  }

  /**
   * Builds a dependency from the head, the head word index, the syntactic category string in
   * canonical form, the argument, the argument word index and the argument number, in that order.
   */
  private static DependencyStructure newDep(String head, int headIndex, String syntax, String arg, int argIndex, int argNum) {
    return new DependencyStructure(head, headIndex, HeadedSyntacticCategory.parseFrom(syntax).getCanonicalForm(), arg, argIndex, argNum);
  }

  /**
   * Only checks that at least one parse exists for a sentence with a single one-word mention.
   */
  public void testParse() {
    // In these strings the span numbers match word positions counted from one: 3#3 is Texas, the
    // third word. The fields after the span are the entity and then one or more types.
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("city/NN in/IN Texas/NNP,3#3#concept:texas#concept:stateorprovince");
    System.out.println(sentence.getWords());
    System.out.println(sentence.getPosTags());
    System.out.println(sentence.getMentions());
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    assertTrue(parses.size() > 0);
  }

  public void testEntityMentions() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("New/NNP York/NNP,1#2#concept:ny#concept:city#concept:stateorprovince");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
  
    // Four parses but only two expected forms: assertParsesExpressLfs puts the simplified forms in
    // a set, so parses whose forms are equal collapse to one. Each of the two types listed in the
    // mention gives one form.
    assertEquals(4, parses.size());
    List<Expression> expectedExpressions = parseExpressions(
        "(lambda y (mention y \"new york\" concept:stateorprovince))",
        "(lambda y (mention y \"new york\" concept:city))");
    assertParsesExpressLfs(expectedExpressions, parses);
  }

  public void testArgumentTypeConstraints() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("city/NN in/IN New/NNP York/NNP,3#4#concept:ny#concept:city#concept:stateorprovince");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    // The third expected form needs the mention to be typed stateorprovince, the second argument
    // type of citylocatedinstate in the schema.
    assertEquals(5, parses.size());
    List<Expression> expectedExpressions = parseExpressions("concept:city", "city",
        "(lambda x (exists y (and (concept:city x) (concept:citylocatedinstate x y) (mention y \"new york\" concept:stateorprovince))))");
    assertParsesExpressLfs(expectedExpressions, parses);

    // Without the stateorprovince type, the mention cannot be the second
    // argument of citylocatedinstate.
    sentence = MentionTaggedSentence
        .parseFrom("city/NN in/IN New/NNP York/NNP,3#4#concept:ny#concept:city");
    parses = parser.beamSearch(sentence, 100, null, log);
    // Removing that type from the mention removes the relational reading, leaving only the two
    // plain city forms.
    assertEquals(2, parses.size());
    expectedExpressions = parseExpressions("concept:city", "city");
    assertParsesExpressLfs(expectedExpressions, parses);
  }

  public void testArgumentTypeConstraintsSpecial() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("city/NN is/IN New/NNP York/NNP,3#4#concept:ny#concept:city");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    // "is" reads here as special:equals; with a city-typed mention, the equality reading comes out
    // as a single existential.
    assertEquals(3, parses.size());
    List<Expression> expectedExpressions = parseExpressions(
        "(exists y (and (concept:city y) (mention y \"new york\" concept:city)))");
    assertParsesExpressLfs(expectedExpressions, parses);
  }

  public void testArgumentTypeConstraintsGeneralizations() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("city/NN located/VB in/IN New/NNP York/NNP,4#5#concept:ny#concept:city#concept:sportsteam");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    // located expects two location arguments. Only the city type of the mention generalizes to
    // location, and sportsteam does not, so a single parse remains.
    assertEquals(1, parses.size());
    System.out.println(parses.get(0).getAllDependencies());
    List<Expression> expectedExpressions = parseExpressions("(exists x y " 
        + "(and (concept:city x) (mention y \"new york\" concept:city) (concept:locationlocatedwithinlocation x y)))");
    assertParsesExpressLfs(expectedExpressions, parses);
  }

  public void testArgumentTypeConstraintsInverse() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("city/NN by/IN team/NN");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    // teamplaysincity takes a sportsteam and then a city, so with a city on the left only the
    // inverse "by" entry fits, giving (concept:teamplaysincity y x).
    assertEquals(1, parses.size());
    System.out.println(parses.get(0).getAllDependencies());
    List<Expression> expectedExpressions = parseExpressions("(lambda x (exists y " 
        + "(and (concept:city x) (concept:sportsteam y) (concept:teamplaysincity y x))))");
    assertParsesExpressLfs(expectedExpressions, parses);

    sentence = MentionTaggedSentence.parseFrom("team/NN by/IN city/NN");
    parses = parser.beamSearch(sentence, 100, null, log);
    // With the words swapped, only the plain "by" entry fits, and the arguments are in schema
    // order.
    assertEquals(1, parses.size());
    expectedExpressions = parseExpressions("(lambda x (exists y "
        + "(and (concept:sportsteam x) (concept:city y) (concept:teamplaysincity x y))))");
    assertParsesExpressLfs(expectedExpressions, parses);
  }

  /**
   * Checks the same two sentences and readings as testArgumentTypeConstraintsInverse.
   */
  public void testSemanticChartFilterInverse() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("city/NN by/IN team/NN");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    assertEquals(1, parses.size());
    System.out.println(parses.get(0).getAllDependencies());
    List<Expression> expectedExpressions = parseExpressions("(lambda x (exists y " 
        + "(and (concept:city x) (concept:sportsteam y) (concept:teamplaysincity y x))))");
    assertParsesExpressLfs(expectedExpressions, parses);

    sentence = MentionTaggedSentence.parseFrom("team/NN by/IN city/NN");
    parses = parser.beamSearch(sentence, 100, null, log);
    assertEquals(1, parses.size());
    expectedExpressions = parseExpressions("(lambda x (exists y "
        + "(and (concept:sportsteam x) (concept:city y) (concept:teamplaysincity x y))))");
    assertParsesExpressLfs(expectedExpressions, parses);
  }

  public void testLexiconProbabilities() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("texas/NNP,1#1#concept:texas#concept:stateorprovince");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    // Preferred parse uses the entity lexicon.

    double[] probs = new double[] { 13.0, -8.0, -8.0, -11.0, -11.0 };
    List<Expression> lfs = parseExpressions("(lambda x (mention x \"texas\" concept:stateorprovince))", 
        "texas", "texas", "concept:texas", "concept:texas");
    assertEquals(5, parses.size());
    for (int i = 0; i < parses.size(); i++) {
      Expression lf = parses.get(i).getLogicalForm().simplify();
      System.out.println(lfs.get(i) + " " + lf);
      assertTrue(lfs.get(i).functionallyEquals(lf));
      // Scores are checked in log space with a tolerance of 1e-5.
      assertEquals(probs[i], Math.log(parses.get(i).getSubtreeProbability()), 1e-5);
    }
  }

  public void testLexiconProbabilitiesUnkEntity() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("Pittsburgh/NN,1#1#concept:pittsburgh#concept:stateorprovince#concept:city");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    // Preferred parses use the unknown entity lexicon entry with a city type.
    assertEquals(6, parses.size());
    // Three pairs of equal scores: city mentions, the word-level pittsburgh entry, then
    // stateorprovince mentions. The word entry's N weight of 1.0 is set in setUp.
    double[] probs = new double[] { 1.0, 1.0, -1.0, -1.0, -2.0, -2.0 };
    List<Expression> lfs = parseExpressions(
        "(lambda x (mention x \"pittsburgh\" concept:city))",
        "(lambda x (mention x \"pittsburgh\" concept:city))",
        "pittsburgh",
        "pittsburgh",
        "(lambda x (mention x \"pittsburgh\" concept:stateorprovince))",
        "(lambda x (mention x \"pittsburgh\" concept:stateorprovince))");
    for (int i = 0; i < parses.size(); i++) {
      CcgParse parse = parses.get(i);
      System.out.println(Math.log(parse.getSubtreeProbability()) + " " + parse.getLogicalForm().simplify());
      Expression lf = parses.get(i).getLogicalForm().simplify();
      assertTrue(lfs.get(i).functionallyEquals(lf));
      assertEquals(probs[i], Math.log(parses.get(i).getSubtreeProbability()), 1e-5);
    }
  }

  public void testLexiconProbabilitiesNonNoun() {
    System.out.println("lexicon probabilities");
    // The first three parses here are only printed or discarded; only the last sentence is
    // asserted.
    MentionTaggedSentence sentence = MentionTaggedSentence.parseFrom("town/NN");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);
    System.out.println(Math.log(parses.get(0).getSubtreeProbability()) + " " + parses.get(0));

    sentence = MentionTaggedSentence.parseFrom("New/NNP York/NNP,1#2#concept:ny#concept:stateorprovince");
    parses = parser.beamSearch(sentence, 100, null, log);
    System.out.println(Math.log(parses.get(0).getSubtreeProbability()) + " " + parses.get(0));

    sentence = MentionTaggedSentence.parseFrom("in/IN");
    parses = parser.beamSearch(sentence, 100, null, log);

    sentence = MentionTaggedSentence.parseFrom("town/NN in/IN New/NNP York/NNP,3#4#concept:ny#concept:stateorprovince");
    parses = parser.beamSearch(sentence, 100, null, log);

    // probs has two values, so the loop below expects exactly two parses for the last sentence.
    double[] probs = new double[] { 13.0, 10.0 };
    List<Expression> lfs = parseExpressions(
        "(lambda var118092 (exists y (and (mention y \"new york\" concept:stateorprovince) "
        + "(concept:city var118092) (concept:citylocatedinstate var118092 y))))",
        "concept:city");
    for (int i = 0; i < parses.size(); i++) {
      CcgParse parse = parses.get(i);
      System.out.println(Math.log(parse.getSubtreeProbability()) + " " + parse.getLogicalForm().simplify());
      Expression lf = parses.get(i).getLogicalForm().simplify();
      assertTrue(lfs.get(i).functionallyEquals(lf));
      assertEquals(probs[i], Math.log(parses.get(i).getSubtreeProbability()), 1e-5);
    }
  }

  public void testDependencyDistanceBackoff() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("team/NN for/IN New/NNP York/NNP,3#4#concept:ny#concept:city");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);

    // The no-relation reading, concept:sportsteam, must score above the teamplaysincity reading,
    // 12.0 against 10.0.
    assertEquals(2, parses.size());
    double[] probs = new double[] { 12.0, 10.0 };
    List<Expression> lfs = parseExpressions("concept:sportsteam",
        "(lambda x (exists y (and (mention y \"new york\" concept:city) (concept:sportsteam x) (concept:teamplaysincity x y))))"); 
    for (int i = 0; i < parses.size(); i++) {
      CcgParse parse = parses.get(i);
      System.out.println(Math.log(parse.getSubtreeProbability()) + " " + parse.getLogicalForm().simplify());
      System.out.println(parse.getAllDependencies());
      Expression lf = parses.get(i).getLogicalForm().simplify();
      assertTrue(lfs.get(i).functionallyEquals(lf));
      assertEquals(probs[i], Math.log(parses.get(i).getSubtreeProbability()), 1e-5);
    }
  }

  public void testDependencyArgumentBackoff() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("city/NN within/IN New/NNP York/NNP,3#4#concept:ny#concept:stateorprovince");
    List<CcgParse> parses = parser.beamSearch(sentence, 100, null, log);

    // Three parses in order: the citylocatedinstate reading first, then the concept-level and
    // word-level city nouns.
    assertEquals(3, parses.size());
    for (int i = 0; i < parses.size(); i++) {
        CcgParse parse = parses.get(i);
        System.out.println(Math.log(parse.getSubtreeProbability()) + " " + parse.getLogicalForm().simplify());
    }
    double[] probs = new double[] { 26.0, 23.0, 19.0 };
    List<Expression> lfs = parseExpressions("(lambda x (exists y (and (mention y \"new york\" concept:stateorprovince) (concept:city x) (concept:citylocatedinstate x y))))", 
        "concept:city", "city");
    for (int i = 0; i < parses.size(); i++) {
      CcgParse parse = parses.get(i);
      System.out.println(Math.log(parse.getSubtreeProbability()) + " " + parse.getLogicalForm().simplify());
      System.out.println(parse.getAllDependencies());
      Expression lf = parses.get(i).getLogicalForm().simplify();
      assertTrue(lfs.get(i).functionallyEquals(lf));
      assertEquals(probs[i], Math.log(parses.get(i).getSubtreeProbability()), 1e-5);
    }
  }

  public void testDependencyArgumentBackoffNounCompound() {
    MentionTaggedSentence sentence = MentionTaggedSentence
        .parseFrom("\"Houston/NNP ,/, Texas/NNP\",1#1#concept:houston#concept:city,3#3#concept:texas#concept:stateorprovince");
    List<CcgParse> allParses = parser.beamSearch(sentence, 100, null, log);
    // Only the two best parses are checked; subList throws if fewer than two are returned.
    List<CcgParse> parses = allParses.subList(0, 2);

    double[] probs = new double[] { 16.5, 14.5 };
    List<Expression> lfs = parseExpressions("(lambda x (exists y (and (mention x \"houston\" concept:city) " +
        "(mention y \"texas\" concept:stateorprovince) (concept:citylocatedinstate x y))))", 
        "(lambda x (mention x \"houston\" concept:city))");

    for (int i = 0; i < parses.size(); i++) {
      CcgParse parse = parses.get(i);
      System.out.println(Math.log(parse.getSubtreeProbability()));
      System.out.println(parse.getLogicalForm());
      System.out.println(parse.getAllDependencies());
      Expression lf = parses.get(i).getLogicalForm().simplify();
      assertTrue(lfs.get(i).functionallyEquals(lf));
      assertEquals(probs[i], Math.log(parses.get(i).getSubtreeProbability()), 1e-5);
    }
  }

  /**
   * Collects the simplified logical forms of all parses into a set and skips parses that have
   * none. Only forms that are equal under equals collapse; forms that differ only in variable
   * names stay separate and are then counted against the expected size.
   */
  private void assertParsesExpressLfs(Collection<Expression> expectedExpressions, 
      Iterable<CcgParse> parses) {
    Set<Expression> actualExpressions = Sets.newHashSet();
    for (CcgParse parse : parses) {
      System.out.println(parse);
      Expression lf = parse.getLogicalForm();
      System.out.println(lf);
      if (lf != null) {
        actualExpressions.add(lf.simplify());
      }
    }
    assertFunctionallyEquals(expectedExpressions, actualExpressions);
  }

  /**
   * Passes when the two collections have the same size and every expected expression matches at
   * least one actual one, by reference or by functionallyEquals. Several expected expressions may
   * match the same actual one.
   */
  private void assertFunctionallyEquals(Collection<Expression> expectedSet, Collection<Expression> actualSet) {
    assertEquals(expectedSet.size(), actualSet.size());

    Set<Expression> actualCopy = Sets.newHashSet(actualSet);
    for (Expression expected : expectedSet) {
      int numEqual = 0;
      for (Expression actual : actualSet) {
        if (expected == actual || expected.functionallyEquals(actual)) {
          actualCopy.remove(actual);
          numEqual++;
        }
      }
      assertTrue("No matching actual expression for: " + expected, numEqual > 0);
    }
  }

  /**
   * Parses each string with exp, which setUp sets, so this only works once setUp has run. Results
   * keep the order of the arguments, which the index-aligned tests depend on.
   */
  private List<Expression> parseExpressions(String... expressionStrings) {
    List<Expression> expressions = Lists.newArrayList();
    for (String expressionString : expressionStrings) {
        expressions.add(exp.parseSingleExpression(expressionString));
    }
    return expressions;
  }
}
