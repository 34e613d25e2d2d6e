package edu.cmu.ml.rtw.npparser;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stores the grammar rules, but in such a way that there is no need to instantiate LexicalCategories.
 */
public class FastGrammar
{
  private static Logger log = Logger.getLogger(FastGrammar.class);
  
  // mapping from tokens to sets of templates
  private SetMultimap<String, LexicalCategoryTemplate> grammarEntries;

  // mapping from tokens to sets of templates that have been pruned for that key (used for lexicon
  // refinement)
  private SetMultimap<String, LexicalCategoryTemplate> prunedEntries;

  // lexical entries that can be used for any word
  private Set<LexicalCategoryTemplate> defaultGrammarEntries;

  // mapping of multi-word literals to normalized forms
  private Map<String, String> multiWordEntries;

  public FastGrammar()
  {
    // A token may map to several templates, but each token and template pair is kept only once.
    grammarEntries = HashMultimap.create();
    prunedEntries = HashMultimap.create();
    defaultGrammarEntries = new HashSet<LexicalCategoryTemplate>();
    multiWordEntries = new HashMap<String,String>();
  }

  /** Add a normalized mapping for a phrase */
  public void addNormalizedForm(String literalString, String entityKey)
  {
    multiWordEntries.put(literalString, entityKey);
  }

  /** Return the normalized mapping for a phrase, or null if none exists */
  public String getNormalizedForm(String literalString)
  {
    // An explicit phrase mapping takes precedence over the fallback below, so a mapped single word
    // normalizes to its mapped key, not to itself.
    if (multiWordEntries.containsKey(literalString))
    {
      return multiWordEntries.get(literalString);
    }
    else if (literalString.indexOf(" ") == -1)
    {
      // single word terms are implicitly in the grammar
      return literalString;
    }
    else
    {
      // Multi-word strings are known only through addNormalizedForm; null tells the parser the
      // span gets no lexical entries.
      return null;
    }
  }

  /** return the normalized mapping for an array of words, or null if no exists */
  public String getNormalizedForm(String[] words, int startInd, int endInd)
  {
    // Joins words[startInd..endInd] inclusive with single spaces: {"people","who","live"} with 0
    // and 1 gives "people who". With startInd == endInd it is one word, which always has a
    // normalized form.
    StringBuffer sb = new StringBuffer();
    sb.append(words[startInd]);
    for (int i = startInd + 1; i <= endInd; i++)
    {
      sb.append(" ");
      sb.append(words[i]);
    }
    return getNormalizedForm(sb.toString());
  }

  /** Return the set of phrases that are mapped to normalized categories. */
  public Set<String> getMultiWordLiterals()
  {
    // This is the map's live key view, so later addNormalizedForm calls show up in it.
    return multiWordEntries.keySet();
  }

  /** Add a non-default lexical entry. */
  public void addConceptLexicalEntry(String token, LexicalCategoryTemplate template)
  {
    grammarEntries.put(token, template);
  }

  /** Remove a non-default lexical entry. */
  public void pruneLexicalEntry(String token, LexicalCategoryTemplate template)
  {
    // The prune is recorded even when the token has no specific entry, so defaults can be pruned
    // per token. It also hides the template if it is added again later.
    prunedEntries.put(token, template);
    if (grammarEntries.containsKey(token))
    {
      grammarEntries.remove(token, template);
    }
  }

  /** Add a default lexical entry, available for all tokens. */
  public void addDefaultLexicalEntry(LexicalCategoryTemplate template)
  {
    defaultGrammarEntries.add(template);
  }

  /** Return the set of pruned entries for a token. */
  public Set<LexicalCategoryTemplate> getPrunedLexicalEntries(String token)
  {
    if (prunedEntries.containsKey(token))
    {
      // Returns the multimap's view of this token, which reflects later prunes.
      return prunedEntries.get(token);
    }
    else
    {
      return Collections.<LexicalCategoryTemplate> emptySet();
    }
  }

  /** Return the set of entries for a token, excluding pruned entries. */
  public Set<LexicalCategoryTemplate> getLexicalEntries(String token)
  {
    // A new set on every call, so callers may change it without touching the grammar.
    Set<LexicalCategoryTemplate> entries = new HashSet<LexicalCategoryTemplate>();
    entries.addAll(defaultGrammarEntries);
    if (grammarEntries.containsKey(token))
    {
      entries.addAll(grammarEntries.get(token));
    }
    // pruned entries are removed, including pruned defaults
    if (prunedEntries.containsKey(token))
    {
      entries.removeAll(prunedEntries.get(token));
    }
    return entries;
  }

  /** Return the set of lexical categories for a token, instantiating categories lazily. */
  public Set<LexicalCategory> getLexicalCategories(String token)
  {
    Set<LexicalCategoryTemplate> lexicalEntries = getLexicalEntries(token);
    Set<LexicalCategory> lexicalCategories = new HashSet<LexicalCategory>();
    for (LexicalCategoryTemplate t : lexicalEntries)
    {
      lexicalCategories.add(t.instantiateTemplate(token));
    }
    return lexicalCategories;
  }
}
