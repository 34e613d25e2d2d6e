package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class parses noun phrases, i.e. strings like "people who live in England". Note that the
 * returned categories do *not* map out the complete semantic representation for the input string;
 * rather, they indicate the category of the the noun phrase.
 * 
 * The parsing algorithm is a CKY chart parse over a Combinatory Categorial Grammar (CCG).
 */
public class FastMentionParser implements MentionParser
{

  // what CCG combination rules we use
  private ProductionRules productions;
  // what can fill leaf nodes
  private FastGrammar grammar;
  // unnormalized weights for the grammar
  private ParserWeights featureWeights = null;
  // internal cache so it doesn't need to re-parse names
  private Map<String, List<ParseResult>> parseCache;
  /**
   * parseCache exists only when this is true and stays null otherwise, so every use must check
   * this flag first.
   */
  private boolean cacheParses;

  private static Logger log = Logger.getLogger(FastMentionParser.class);

  public FastMentionParser()
  {
    this(false);
  }

  public FastMentionParser(boolean cacheParses)
  {
    grammar = new FastGrammar();
    productions = new ProductionRules();
    this.cacheParses = cacheParses;
    if (cacheParses)
    {
      parseCache = new HashMap<String, List<ParseResult>>();
    }
  }

  /**
   * Parse a noun phrase, completely ignoring coreference information. Return the complete parses
   * with their normalized probabilities.
   */
  public Map<ParseResult,Double> parse(String nominalNp)
  {
    log.info("Parsing: \"" + nominalNp + "\"");
    // A width of -1 means no beam, since only positive widths select one.
    return dynamicProgramParseProbs(nominalNp, -1);
  }

  /**
   * Requires featureWeights to be set. Returns every combination of one word per category, keyed
   * by the words joined with trailing spaces and scored by the sum of their weights.
   */
  public SortedMap<String, Double> mostLikelyNps(List<LexicalCategory> categories,
      int numParsesToReturn)
  {
    // collect the highest-weighted words and their scores for each category
    String[][] bestEntries = new String[categories.size()][numParsesToReturn + 1];
    double[][] bestScores = new double[categories.size()][numParsesToReturn + 1];
    // largest index of the sorted list we need to scan for this category
    int[] maxInds = new int[categories.size()];
    for (int i = 0; i < categories.size(); i++)
    {
      LexicalCategory category = categories.get(i);
      // Copied into a TreeMap so the removals below leave the weights untouched. Each pass takes
      // the word of greatest weight, so words are ranked by weight.
      SortedMap<String, Double> wordWeights = new TreeMap<String, Double>(featureWeights.wordWeights(category));
      maxInds[i] = numParsesToReturn + 1;
      for (int j = 0; j < numParsesToReturn + 1; j++)
      {
        // check if the wordWeights list is empty - if it is, break!
        if (wordWeights.size() == 0)
        {
          // A category with fewer words than requested records how many it has, so ranks past that
          // are skipped below.
          maxInds[i] = j;
          break;
        }
        String bestKey = Collections.max(wordWeights.entrySet(),
            Map.Entry.<String, Double>comparingByValue()).getKey();
        bestEntries[i][j] = bestKey;
        bestScores[i][j] = wordWeights.get(bestKey);
        wordWeights.remove(bestKey);
      }
    }

    SortedMap<String, Double> retVals = new TreeMap<String, Double>();
    // enumerate each combination of ranks, one rank per category
    for (int parseInd = 0; parseInd < Math.pow(numParsesToReturn, categories.size()); parseInd++)
    {
      StringBuilder sb = new StringBuilder();
      double score = 0;
      boolean use = true;
      for (int i = 0; i < categories.size(); i++)
      {
        // get the rank we have selected for this category
        int myInd = (int) (parseInd / Math.pow(numParsesToReturn, i)) % numParsesToReturn;
        // check if this rank is past last used map
        if (myInd >= maxInds[i])
        {
          // A combination that needs a missing rank for any category is dropped entirely.
          use = false;
          break;
        }
        else
        {
          sb.append(bestEntries[i][myInd]);
          sb.append(" ");
          score += bestScores[i][myInd];
        }
      }
      if (use)
      {
        // Keys end with a space, e.g. "big city ". An equal key from another combination replaces
        // the earlier score.
        retVals.put(sb.toString(), score);
      }
    }
    return retVals;
  }

  /**
   * Fill the chart cells of every span that has a normalized form with its lexical categories,
   * sorted by where the next argument is expected. Other cells are left null.
   */
  private void initializeFromNominal(String[] words, Map<LexicalCategory, Double>[][][] table)
  {
    // Every single word has a normalized form, so each one-word cell gets its three maps even if
    // they stay empty. Multi-word spans get them only when the phrase is mapped, and CKY may add
    // composed categories to them later.
    for (int i = 0; i < words.length; i++)
    {
      for (int j = i; j < words.length; j++)
      {
        // check if there is a word with this string
        String normalizedForm = grammar.getNormalizedForm(words, i, j);
        if (normalizedForm != null)
        {
          // The three maps are always created together; calculateInsideProbabilities relies on
          // this by checking only index 0.
          for (int k = 0; k < 3; k++)
          {
            table[i][j][k] = new HashMap<LexicalCategory, Double>();
          }
          // get all lexical categories for this slot
          Set<LexicalCategory> categories = grammar.getLexicalCategories(normalizedForm);
          for (LexicalCategory cat : categories)
          {
            if (!cat.expectingArguments())
            {
              // 0 is format: no args left
              table[i][j][0].put(cat, getProbability(normalizedForm, cat));
            }
            else if (cat.nextArgumentOnLeft())
            {
              // 1 is format: next arg on left
              table[i][j][1].put(cat, getProbability(normalizedForm, cat));
            }
            else if (cat.nextArgumentOnRight())
            {
              // 2 is format: next arg on right
              table[i][j][2].put(cat, getProbability(normalizedForm, cat));
            }
          }
        }
      }
    }
  }

  /**
   * Runs the CKY dynamic program over the phrase and returns the complete parses of the whole
   * phrase, with probabilities normalized over all complete parses.
   */
  private Map<ParseResult, Double> dynamicProgramParseProbs(String nominalNp, int beamWidth)
  {
    // Runs of spaces count as one separator, and getNormalizedForm rejoins with single spaces, so
    // extra spaces still match mapped phrases.
    String[] words = nominalNp.split(" +");
    // read as: [start][end][number of args]
    Map<LexicalCategory, Double>[][][] table = (Map<LexicalCategory, Double>[][][]) Array
        .newInstance(HashMap.class, words.length, words.length, 3);
    initializeFromNominal(words, table);

    // now, run through all of the possible span sizes, getting all of the phrases with each of
    // these sizes
    for (int spanSize = 2; spanSize <= words.length; spanSize++)
    {
      for (int spanStart = 0; spanStart <= words.length - spanSize; spanStart++)
      {
        int spanEnd = spanStart + spanSize - 1;
        // k is the last word of the left child
        for (int k = spanStart; k < spanEnd; k++)
        {
          // Each split adds into the same parent maps, so a parent's score sums over all split
          // points.
          calculateInsideProbabilities(table, spanStart, spanEnd, k, beamWidth);
        }
      }
    }

    // the complete parses are in the cell for the whole phrase with no arguments left
    double partitionFunction = 0;
    // Dividing by this sum makes the returned probabilities add up to 1: scores 0.2 and 0.6 become
    // 0.25 and 0.75. An empty cell gives an empty result.
    for (LexicalCategory c : table[0][words.length - 1][0].keySet())
    {
      partitionFunction += table[0][words.length - 1][0].get(c);
    }
    Map<ParseResult, Double> parseResults = new HashMap<ParseResult, Double>();
    for (LexicalCategory c : table[0][words.length - 1][0].keySet())
    {
      ParseResult p = ParseResult.fromLexicalCategory(c);
      parseResults.put(p, table[0][words.length - 1][0].get(c) / partitionFunction);
    }
    return parseResults;
  }

  /**
   * Function for getting all of the categories that compose the given pair, with their
   * unnormalized rule probabilities.
   */
  private Map<LexicalCategory, Double> getParentCategories(LexicalCategory left,
      LexicalCategory right, boolean headOnLeft)
  {
    // Only rule weights are stored here; the caller multiplies in the child scores.
    Map<LexicalCategory, Double> catsToReturn = new HashMap<LexicalCategory, Double>();
    // search the CCG and figure out which of the production rules fit
    for (ProductionRule r : productions.getParentProductions(left.getTemplate(), right.getTemplate()))
    {
      catsToReturn.put(new LexicalCategory(r.getParent(), left, right, headOnLeft),
          featureWeights.getUnnormalizedRuleProbability(r));
    }
    return catsToReturn;
  }

  /**
   * takes the values of the left and right children and combines two arrays
   */
  private void calculateInsideProbabilities(Map<LexicalCategory, Double>[][][] table,
      int spanStart, int spanEnd, int k, int beamWidth)
  {
    // we're going to calculate this twice - once for left and once for right - and ignore the
    // argnum = 0 results, since they don't have any applications.
    for (int l = 0; l < 2; l++)
    {
      // l == 0 pairs a complete left child with a right child expecting its argument on the left.
      // l == 1 pairs a left child expecting its argument on the right with a complete right child.
      int argOnLeft = (l == 0 ? 1 : 0);
      int argOnRight = (l == 1 ? 2 : 0);
      // if either child has no valid parses, we can't make a parse
      if (table[spanStart][k][argOnRight] == null || table[k + 1][spanEnd][argOnLeft] == null)
      {
        continue;
      }

      // initialize this location as HashMaps instead of nulls to avoid nullPointerExceptions
      if (table[spanStart][spanEnd][0] == null)
      {
        // these are the different options for the number of arguments and who they belong to
        table[spanStart][spanEnd][0] = new HashMap<LexicalCategory, Double>();
        table[spanStart][spanEnd][1] = new HashMap<LexicalCategory, Double>();
        table[spanStart][spanEnd][2] = new HashMap<LexicalCategory, Double>();
      }

      Set<LexicalCategory> leftCatsToUse = table[spanStart][k][argOnRight].keySet();
      Set<LexicalCategory> rightCatsToUse = table[k + 1][spanEnd][argOnLeft].keySet();
      if (beamWidth > 0)
      {
        leftCatsToUse = pruneCats(table[spanStart][k][argOnRight], beamWidth);
        rightCatsToUse = pruneCats(table[k + 1][spanEnd][argOnLeft], beamWidth);
      }
      for (LexicalCategory leftCat : table[spanStart][k][argOnRight].keySet())
      {
        for (LexicalCategory rightCat : table[k + 1][spanEnd][argOnLeft].keySet())
        {
          // headOnLeft is true exactly when the left child is the one taking an argument on its
          // right.
          Map<LexicalCategory, Double> possibleParents = getParentCategories(leftCat, rightCat,
              argOnRight == 2);
          for (LexicalCategory composed : possibleParents.keySet())
          {
            // multiply likelihood by left and right probability
            double prob = possibleParents.get(composed)
                * table[spanStart][k][argOnRight].get(leftCat)
                * table[k + 1][spanEnd][argOnLeft].get(rightCat);

            // what index do we enter this from?
            int argnum = 0;
            // The composed category is filed by where it next expects an argument, using the same
            // three-way split as initializeFromNominal.
            if (composed.nextArgumentOnLeft())
            {
              argnum = 1;
            }
            else if (composed.nextArgumentOnRight())
            {
              argnum = 2;
            }
            // Starting at 0.0 lets the sum below treat the first derivation like any other.
            if (!table[spanStart][spanEnd][argnum].containsKey(composed))
            {
              table[spanStart][spanEnd][argnum].put(composed, 0.0);
            }

            // accumulate the probability of this category over all derivations
            table[spanStart][spanEnd][argnum].put(composed, prob
                + table[spanStart][spanEnd][argnum].get(composed));

          }
        }
      }

    }
  }

  /**
   * Return the beamWidth categories that survive pruning
   */
  private Set<LexicalCategory> pruneCats(Map<LexicalCategory, Double> cats, int beamWidth)
  {
    // this starts with the smallest so that we lose the smallest first.
    PriorityQueue<Pair<Double, LexicalCategory>> q = new PriorityQueue<Pair<Double, LexicalCategory>>();
    // The queue never holds more than beamWidth pairs, because each overflow removes its head. A
    // map no larger than beamWidth is kept whole.
    for (LexicalCategory c : cats.keySet())
    {
      q.offer(new Pair<Double, LexicalCategory>(cats.get(c), c));
      if (q.size() > beamWidth)
      {
        q.poll();
      }
    }

    Set<LexicalCategory> toUse = new HashSet<LexicalCategory>();
    for (Pair<Double, LexicalCategory> pair : q)
    {
      toUse.add(pair.getRight());
    }

    return toUse;
  }

  /**
   * Returns an unnormalized word probability.
   */
  private double getProbability(String word, LexicalCategory cat)
  {
    // Requires featureWeights to have been set by setFeatureWeights or an initializeLexicon
    // method.
    return featureWeights.getUnnormalizedProbability(word, cat);
  }

  public List<ParseResult> bestParses(String nominalNp, int k)
  {
    throw new RuntimeException("");
  }

  public ParserWeights getFeatureWeights()
  {
    return featureWeights;
  }

  public void incrementFeatureWeights(Map<ParseFeature, Double> gradients, double stepSize)
  {
    featureWeights.incrementFeatureWeights(gradients, stepSize);
  }

  public void setFeatureWeights(ParserWeights weights)
  {
    featureWeights = weights;
  }

  /**
   * Create all of the mappings from phrases to concepts.
   */
  public void initializeLexicon(CorefConfigurationData coreferentConfigurations,
      ParserWeights defaultWeights)
  {
    // Replaces the weights, but the grammar and production rules keep whatever earlier calls
    // added.
    featureWeights = defaultWeights;
    // Add all token entities to the feature weights, as it would be possible to refer to any of
    // them

    Set<String> conceptsUsed = new HashSet<String>();
    Set<String> relationsUsed = new HashSet<String>();
    // A phrase is mapped to its token entity only if that entity refers to at least one concept
    // with generalizations.
    for (Pair<String, String> tokenEntPair : coreferentConfigurations.getTokenEntityPairs())
    {
      String tokenEntity = tokenEntPair.getRight();
      String np = tokenEntPair.getLeft();
      // get all of the concepts that this maps to.
      List<String> concepts = KbUtility.valueAsList(KbManipulation.getValue("refersToConcept",
          tokenEntity));
      for (String concept : concepts)
      {
        // skip concepts without generalizations
        if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", concept)).size() == 0)
        {
          continue;
        }
        conceptsUsed.add(concept);
        // populate the grammar with terms, and add their weights
        grammar.addNormalizedForm(np, tokenEntity);
        grammar.addConceptLexicalEntry(tokenEntity, LexicalCategoryTemplate.noArgCat(concept));
        featureWeights.addFeatureToModel(tokenEntity, LexicalCategoryTemplate.noArgCat(concept));

        // every token entity referring to this concept may also take its category
        List<String> allTokenEntities = KbUtility.valueAsList(KbManipulation.getValue(
            "referredToByToken", concept));
        // Any token entity referring to this concept can then stand for it as a leaf, not only the
        // one from this pair.
        for (String otherTokenEntity : allTokenEntities)
        {
          grammar.addConceptLexicalEntry(otherTokenEntity, LexicalCategoryTemplate.noArgCat(concept));
          featureWeights.addFeatureToModel(otherTokenEntity, LexicalCategoryTemplate.noArgCat(concept));
        }
      }
    }

    log.info("done with token -> concept mappings");

    String nullStr = "null";
    String everypromotedthing = "concept:everypromotedthing";
    // Now, add the concept -> relation and relation -> concept phrases for all the cases that do
    // occur
    for (String generalizationNp : coreferentConfigurations.getNpsWithSpecializations())
    {
      String[] words = generalizationNp.split(" ");
      // only phrases of one or two words are handled
      if (words.length > 2)
      {
        continue;
      }
      for (String spec : coreferentConfigurations.getSpecializationTokenEntities(generalizationNp))
      {
        for (String specConcept : KbUtility.valueAsList(KbManipulation.getValue("refersToConcept",
            spec)))
        {
          // skip concepts without generalizations
          if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", specConcept)).size() == 0)
          {
            continue;
          }

          log.info("spec: " + spec + " concept: " + specConcept);
          KbPredicate specEqualPredicate = KbPredicate.constructEqualPredicate(specConcept);
          Iterator<KbPredicate> supersetIterator = specEqualPredicate.enumerateSupersets(true, false);
          LexicalCategoryTemplate t = null;
          while (supersetIterator.hasNext())
          {
            KbPredicate superset = supersetIterator.next();
            // Each equal-predicate superset gives the last word a category for that concept, so
            // the head word can take any of these concepts.
            if (superset instanceof KbEqualPredicate)
            {
              conceptsUsed.add(((KbEqualPredicate) superset).getEntity());
              // upgrade the lexical category for the last word in the string
              t = LexicalCategoryTemplate.noArgCat(((KbEqualPredicate) superset).getEntity());
              grammar.addConceptLexicalEntry(words[words.length - 1], t);
              featureWeights.addFeatureToModel(words[words.length - 1], t);
            }
            else if (words.length == 2 && superset instanceof KbRelationPredicate)
            {
              // upgrade the template for the relation word in the string with this
              // relationpredicate, AND upgrade the first term with the value predicate.
              KbRelationPredicate relPred = (KbRelationPredicate) superset;
              relationsUsed.add(relPred.getRelationName());
              String range = KbManipulation.getValue("range", relPred.getRelationName())
                  .needScalar().asString();
              t = LexicalCategoryTemplate.leftArgCat(relPred.getRelationName(), range);
              grammar.addConceptLexicalEntry(words[1], t);
              featureWeights.addFeatureToModel(words[1], t);
              // add the predicate to the first term in the string.
              KbPredicate valPred = relPred.getValuePredicate();
              if (valPred instanceof KbEqualPredicate)
              {
                conceptsUsed.add(((KbEqualPredicate) valPred).getEntity());
                t = LexicalCategoryTemplate.noArgCat(((KbEqualPredicate) valPred).getEntity());
                grammar.addConceptLexicalEntry(words[0], t);
                featureWeights.addFeatureToModel(words[0], t);
                String ent = ((KbEqualPredicate) valPred).getEntity();
                if (KbUtility.isCategory(ent))
                {
                  // A category word also gets a rightArgCat template named "null". A rule added
                  // below for each used category pairs this template with that category's
                  // noArgCat.
                  t = LexicalCategoryTemplate.rightArgCat(nullStr, ent);
                  grammar.addConceptLexicalEntry(words[0], t);
                  featureWeights.addFeatureToModel(words[0], t);
                }
              }
            }
          }

        }
      }
    }

    // Now we can add all of the CCG production rules and weight that can be used
    for (String concept : conceptsUsed)
    {
      // Rules are built only for the concepts and relations collected above, so the rule set stays
      // limited to categories the lexicon can produce.
      if (KbUtility.isCategory(concept))
      {
        ProductionRule p = new ProductionRule(LexicalCategoryTemplate.noArgCat(concept),
            LexicalCategoryTemplate.rightArgCat(nullStr, concept),
            LexicalCategoryTemplate.noArgCat(concept));
        productions.addRule(p);
        featureWeights.addRuleToModel(p);
      }
    }

    for (String relation : relationsUsed)
    {
      String domain = KbManipulation.getValue("domain", relation).needScalar().asString();
      String range = KbManipulation.getValue("range", relation).needScalar().asString();
      // One rule per category that getAncestors returns for the domain, each pairing it with the
      // range's noArgCat and the relation's leftArgCat template.
      for (String cat : KbCache.getCache().getAncestors(domain))
      {
        ProductionRule p = new ProductionRule(LexicalCategoryTemplate.noArgCat(cat),
            LexicalCategoryTemplate.noArgCat(range), LexicalCategoryTemplate.leftArgCat(relation,
                range));
        productions.addRule(p);
        featureWeights.addRuleToModel(p);
      }
    }

    // Cached parses were built with the previous lexicon.
    if (cacheParses)
    {
      parseCache.clear();
    }
  }

  /**
   * Create unigram probabilities for all concepts to be used in the grammar.
   */
  public void initializeLexiconSimple(CorefConfigurationData coreferentConfigurations,
      ParserWeights defaultWeights)
  {
    // Unlike initializeLexicon, this adds no production rules. Every word of every generalization
    // phrase gets every concept category and every relation template.
    featureWeights = defaultWeights;
    // Add all token entities to the feature weights, as it would be possible to refer to any of
    // them

    for (Pair<String, String> tokenEntPair : coreferentConfigurations.getTokenEntityPairs())
    {
      String tokenEntity = tokenEntPair.getRight();
      String np = tokenEntPair.getLeft();
      // get all of the concepts that this maps to.
      List<String> concepts = KbUtility.valueAsList(KbManipulation.getValue("refersToConcept",
          tokenEntity));
      for (String concept : concepts)
      {
        // skip concepts without generalizations
        if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", concept)).size() == 0)
        {
          continue;
        }
        // populate the grammar with terms, and add their weights
        grammar.addNormalizedForm(np, tokenEntity);
        grammar.addConceptLexicalEntry(tokenEntity, LexicalCategoryTemplate.noArgCat(concept));
        featureWeights.addFeatureToModel(tokenEntity, LexicalCategoryTemplate.noArgCat(concept));

        // every token entity referring to this concept may also take its category
        List<String> allTokenEntities = KbUtility.valueAsList(KbManipulation.getValue(
            "referredToByToken", concept));
        for (String otherTokenEntity : allTokenEntities)
        {
          grammar.addConceptLexicalEntry(otherTokenEntity, LexicalCategoryTemplate.noArgCat(concept));
          featureWeights.addFeatureToModel(otherTokenEntity, LexicalCategoryTemplate.noArgCat(concept));
        }
      }
    }

    // get list of all possible concepts, and add them (Unigram LM)
    Set<RTWValue> categories = new HashSet<RTWValue>(KbUtility.getConceptCategories(false));
    // Copied into a HashSet first so these removals leave the KB's own list untouched.
    categories.remove(KbManipulation.gpe("everything"));
    for (RTWValue category : categories)
    {
      if (KbUtility.isConceptCategory(category))
      {
        for (String generalizationNp : coreferentConfigurations.getNpsWithSpecializations())
        {
          String[] words = generalizationNp.split(" ");
          for (int i = 0; i < words.length; i++)
          {
            grammar.addConceptLexicalEntry(words[i],
                LexicalCategoryTemplate.noArgCat(category.asString()));
            featureWeights.addFeatureToModel(words[i],
                LexicalCategoryTemplate.noArgCat(category.asString()));
          }
        }
      }
    }
    // now for the relations
    Set<RTWValue> relations = new HashSet<RTWValue>(KbUtility.getConceptRelations(false));
    relations.remove(KbManipulation.gpe("everything"));
    relations.remove(KbManipulation.gpe("slot"));
    relations.remove(KbManipulation.gpe("concept:relatedto"));
    for (RTWValue relation : relations)
    {
      if (KbUtility.isConceptRelation(relation))
      {
        // range must be a scalar; it is fetched once per relation and reused for every word.
        RTWValue range = KbManipulation.getValue("range", relation).needScalar();
        for (String generalizationNp : coreferentConfigurations.getNpsWithSpecializations())
        {
          String[] words = generalizationNp.split(" ");
          for (int i = 0; i < words.length; i++)
          {
            grammar.addConceptLexicalEntry(words[i],
                LexicalCategoryTemplate.leftArgCat(relation.asString(), range.asString()));
            featureWeights.addFeatureToModel(words[i],
                LexicalCategoryTemplate.leftArgCat(relation.asString(), range.asString()));
          }
        }
      }
    }
    // Cached parses were built with the previous lexicon.
    if (cacheParses)
    {
      parseCache.clear();
    }

  }

  public void refineLexicon(CorefConfigurationData coref, double pruningThreshold,
      double expandThreshold)
  {
  }

}
