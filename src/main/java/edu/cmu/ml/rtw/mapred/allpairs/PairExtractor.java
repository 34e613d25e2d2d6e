/*
 * Turns one POS-tagged sentence, split on single spaces into word/TAG tokens, into
 * instance-pattern pairs for category and relation learning. Both extraction methods first sweep
 * the tokens right to left and ask ExtractorBase for phrase-trie noun phrases that sit before or
 * after a pattern. The category path then scans for prefix and suffix patterns and pairs each
 * phrase with the patterns that touch it. The relation path pairs up phrases separated by a short
 * gap and turns the words between them into an arg1/arg2 pattern. The phrase trie is static state
 * in ExtractorBase, and the constructors fill it only while it is still empty, so later instances
 * reuse it; any failure is rethrown as a RuntimeException naming the input.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.util.Pair;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** Handles the low-level details of extracting instance-pattern pairs from taggedText lines.
 * See the ExtractorBase class for the current list of postprocessing filters.
 */

public class PairExtractor {
  
  private static final Logger log = Logger.getLogger(PairExtractor.class);
  
  /**
   * Returns the POS tag after the last '/', e.g. "dogs/NNS" gives "NNS"; with no '/' lastIndexOf
   * is -1, so the whole token comes back.
   */
  protected String getTag(String tokenWithPos) {
    int tagInd = tokenWithPos.lastIndexOf("/");
    return tokenWithPos.substring(tagInd+1);
  }
  /**
   * Returns the word before the last '/', so "A/B/NN" gives "A/B"; a token with no '/' makes
   * substring(0, -1) throw.
   */
  protected String getToken(String tokenWithPos) {
    int tagInd = tokenWithPos.lastIndexOf("/");
    return tokenWithPos.substring(0,tagInd);    
  }
  /**
   * Same result as getToken; used when building relation pattern text.
   */
  protected String bareToken(String tokenWithPos) {
    return tokenWithPos.substring(0,tokenWithPos.lastIndexOf("/"));
  }
  
  
  /**
   * Loads the phrase list from the classpath resource /data/phrase_list.txt; if the resource is
   * absent, getResourceAsStream yields null, the InputStreamReader constructor throws, and the
   * catch below rewraps the error.
   */
  public PairExtractor() {

    try {
      // The phrase trie is shared, so it is only loaded once.
      if (!ExtractorBase.isPhraseTrieInitialized()) {
        ExtractorBase.initializePhraseTrie(new InputStreamReader(getClass().getResourceAsStream("/data/phrase_list.txt")));        
      }

    } catch (Exception e) {
      throw new RuntimeException("PairExtractor()",e);
    }
  }
  
  /**
   * Same as the default constructor but reads the phrase list from the given file path; the path
   * is included in the wrapped exception message.
   */
  public PairExtractor(String phraseListFile) {

    try {
      // The phrase trie is shared, so it is only loaded once.
      if (!ExtractorBase.isPhraseTrieInitialized()) {
        ExtractorBase.initializePhraseTrie(phraseListFile);
      }

    } catch (Exception e) {
      throw new RuntimeException("PairExtractor(\""+phraseListFile+"\")",e);
    }
  }

  

  /** Given taggedText, extracts category content-pattern pairs.
   * 
   * @param sentence an entry in the taggedText corpus simple format
   * @return a list of category <content,pattern> pairs
   */
  public List<Pair<String,String>> extractCategoryPairs(String sentence) {
    // Output order is fixed: one (phrase, null) pair per noun phrase, then (null, pattern) for
    // each suffix pattern and each prefix pattern, then (phrase, pattern) for each phrase directly
    // next to a pattern. The result is a list, so repeated pairs are kept.
    try {
      List<ExtractorBase.MatchData> nps = new ArrayList<ExtractorBase.MatchData>();
      List<ExtractorBase.MatchData> prefixPatts = new ArrayList<ExtractorBase.MatchData>();
      List<ExtractorBase.MatchData> suffixPatts = new ArrayList<ExtractorBase.MatchData>();
      List<Pair<String,String>> extractions = new ArrayList<Pair<String,String>>();
      
      // Tokens must look like word/TAG; splitting on one space means consecutive spaces yield
      // empty tokens.
      String tokens[] = sentence.split(" ");
  
      // Collect phrases from the phrase trie that occur right before or after a pattern.
      for (int i=tokens.length-1; i>=0; --i) {
        List<ExtractorBase.MatchData> mds = ExtractorBase.extractInstanceBeforePattern(i, tokens);
        if ((mds!=null) && (mds.size() > 0)) {
          for (ExtractorBase.MatchData md: mds) {
            // contains relies on MatchData's equals, so a span found from both directions or at
            // several positions is kept once.
            if (!nps.contains(md)) {
              nps.add(md);
            }
          }
        }
        mds = ExtractorBase.extractInstanceAfterPattern(i, tokens);
        if ((mds!=null) && (mds.size() > 0)) {
          for (ExtractorBase.MatchData md: mds) {
            if (!nps.contains(md)) {
              nps.add(md);
            }
          }
        }   
      }
      // Scans right to left from the second-to-last token. After a hit, i jumps to the earliest
      // beginInd below the already decremented i, so tokens inside a found pattern are not
      // rescanned; e.g. with 10 tokens, a pattern found at i=8 spanning 5..8 moves i to 7 and then
      // 5, and the next call is at 5.
      int i = tokens.length - 2;
      while (i >= 0) {
      List<ExtractorBase.MatchData> prefixPatterns = ExtractorBase.extractPatternsBeforeInstance(i, tokens);
      i--;
      if (prefixPatterns == null || prefixPatterns.size() == 0){
        continue;
      }
      for (ExtractorBase.MatchData prefixPattern : prefixPatterns) {
        if (prefixPattern.beginInd < i)
          i = prefixPattern.beginInd;
        prefixPatts.add(prefixPattern);
      }
      }
      // Left-to-right mirror of the prefix scan, starting at token 1: after a hit, i jumps forward
      // to the latest endInd beyond the incremented i, e.g. a pattern found at i=1 that ends at 4
      // sets i to 2 and then 4.
      i = 1;
      while (i < tokens.length) {
      List<ExtractorBase.MatchData> suffixPatterns = ExtractorBase.extractPatternsAfterInstance(i, tokens);
      i++;
      if (suffixPatterns == null || suffixPatterns.size() == 0){
        continue;
      }
      for (ExtractorBase.MatchData suffixPattern : suffixPatterns) {
        if (suffixPattern.endInd > i)
          i = suffixPattern.endInd;
        suffixPatts.add(suffixPattern);
      }
      }
      
      for (ExtractorBase.MatchData md: nps) {
        // An empty phrase aborts the whole sentence through the outer catch instead of emitting an
        // empty instance.
        if (md.content.equals(""))
          throw new RuntimeException("Internal error: md.content is empty");
        if (md.content == null)
          throw new RuntimeException("Internal error: md.content is null");
        extractions.add(new Pair<String,String>(md.content, null));
      }
      // Pattern-only pairs put null in the instance slot, mirroring the (phrase, null) pairs
      // above.
      for (ExtractorBase.MatchData md : suffixPatts)
        extractions.add(new Pair<String,String>(null, md.content));
      for (ExtractorBase.MatchData md : prefixPatts)
        extractions.add(new Pair<String,String>(null, md.content));
      for (ExtractorBase.MatchData npmd: nps) {
        // Prefix patterns are allowed when the phrase ends the sentence, or when the next token is
        // not NN-tagged and does not mark an abbreviation. An abbreviation here is a '.' after a
        // word in prefixAbbreviations or suffixAbbreviations, or a ',' followed by a
        // suffixAbbreviations word. A following NN* token leaves the flag false, so a phrase
        // directly followed by e.g. "company/NN" takes no prefix pattern.
        boolean considerPrefixPatterns=false;
        if (npmd.endInd==(tokens.length-1)) {
          considerPrefixPatterns=true;
        } else if (!getTag(tokens[npmd.endInd+1]).startsWith("NN")) {
          if ((getToken(tokens[npmd.endInd+1]).equals(".")) && (ExtractorBase.prefixAbbreviations.contains(getToken(tokens[npmd.endInd])))) {
            considerPrefixPatterns=false;
          } else if ((npmd.endInd < (tokens.length - 2)) && (getToken(tokens[npmd.endInd+1]).equals(",")) && (ExtractorBase.suffixAbbreviations.contains(getToken(tokens[npmd.endInd+2])))) {
            considerPrefixPatterns=false;
          } else if ((getToken(tokens[npmd.endInd+1]).equals(".")) && (ExtractorBase.suffixAbbreviations.contains(getToken(tokens[npmd.endInd])))) {
            considerPrefixPatterns=false;
          } else {
            considerPrefixPatterns=true;
          }
        }
        // If the NP is immediately preceded by any of these prefix patterns, and if the NP is not followed by a NN* token, then extract the NP.
        if (considerPrefixPatterns) {
          for (ExtractorBase.MatchData pp: prefixPatts) {
            // Adjacency is exact: the pattern's last token must be the token right before the
            // phrase.
            if (npmd.beginInd==(pp.endInd+1)) {
              extractions.add(new Pair<String,String>(npmd.content, pp.content));
            }
          }
        }
        
        // If the NP is immediately followed by any of these suffix patterns, and if the NP is not preceded by a NN* token, then extract the NP.
        if ((npmd.beginInd==0) || (!getTag(tokens[npmd.beginInd-1]).startsWith("NN"))) {
          for (ExtractorBase.MatchData sp: suffixPatts) {
            if (npmd.endInd==(sp.beginInd-1)) {
              extractions.add(new Pair<String,String>(npmd.content, sp.content));              
            }
          }
        }
        
      }
      return extractions;

    } catch (Exception e) {
      // The sentence text goes into the message, so the failing input line can be found.
      throw new RuntimeException("extractCategoryPairs(\""+sentence+"\")",e);
    }

  }

  /** Given taggedText, extracts relation content-pattern pairs.
   * 
   * @param sentence an entry in the taggedText corpus simple format
   * @return a list of relation <content,pattern> pairs
   */
  public   List<Pair<Pair<String,String>, String>> extractRelationPairs(String sentence) {
    // Returns three kinds of entries: ((a,b), null) for each accepted phrase pair, (null, pattern)
    // for each accepted pattern, and ((a,b), pattern) linking the two; a and b are in
    // lexicographic order.
    try {
      List<ExtractorBase.MatchData> npMatches = new ArrayList<ExtractorBase.MatchData>();
      List<Pair<Pair<String,String>,String>> extractions = new ArrayList<Pair<Pair<String,String>, String>>();
      String[] tokens = sentence.split(" ");
      
      // Collect phrases from the phrase trie that occur right before or after a pattern.
      for (int i=tokens.length-1; i>=0; --i) {
        List<ExtractorBase.MatchData> mds = ExtractorBase.extractInstanceBeforePattern(i, tokens);
        if ((mds!=null) && (mds.size() > 0)) {
          for (ExtractorBase.MatchData md: mds) {
            if (!npMatches.contains(md)) {
              npMatches.add(md);
            }
          }
        }
        mds = ExtractorBase.extractInstanceAfterPattern(i, tokens);
        if ((mds!=null) && (mds.size() > 0)) {
          for (ExtractorBase.MatchData md: mds) {
            if (!npMatches.contains(md)) {
              npMatches.add(md);
            }
          }
        }
      }

      // Tries every unordered pair of phrases once; firstMatch is whichever begins earlier in the
      // sentence.
      for (int i=0; i<npMatches.size(); i++) {
        ExtractorBase.MatchData m1=npMatches.get(i);
        for (int j=i+1; j<npMatches.size(); j++) {
          ExtractorBase.MatchData m2=npMatches.get(j);
          ExtractorBase.MatchData firstMatch=m1;
          ExtractorBase.MatchData secondMatch=m2;
          if (m1.beginInd > m2.beginInd) {
            firstMatch=m2;
            secondMatch=m1;
          }
          // Keeps a pair only if it passes four checks. At least one and at most five tokens must
          // separate the two phrases, e.g. if the first ends at 3 the second may begin at 5
          // through 9. The token after the second phrase must not be NN-tagged, and neither may
          // the token before the first; sentence edges count as passing.
          if ((secondMatch.beginInd>firstMatch.endInd+1)&& (((secondMatch.beginInd-firstMatch.endInd)<=6)) && ((secondMatch.endInd>=(tokens.length-1)) || (!getTag(tokens[secondMatch.endInd+1]).startsWith("NN"))) && ((firstMatch.beginInd<=0) || (!getTag(tokens[firstMatch.beginInd-1]).startsWith("NN")))) {
            // Rejects the pair if either phrase looks cut at an abbreviation: it is followed by
            // '.' after a word in either abbreviation list, it is followed by ',' and a
            // suffixAbbreviations word, or it is preceded by ',' while its own first word is a
            // suffixAbbreviations entry. The length checks keep each index lookup inside the
            // array.
            if ((secondMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[secondMatch.endInd+1]).equals(".") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.endInd])))) && (secondMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[secondMatch.endInd+1]).equals(".") && ExtractorBase.prefixAbbreviations.contains(getToken(tokens[secondMatch.endInd])))) && (secondMatch.endInd >= (tokens.length - 2) || !(getToken(tokens[secondMatch.endInd+1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.endInd+2])))) && (secondMatch.beginInd <= 0 || !(getToken(tokens[secondMatch.beginInd-1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.beginInd])))) && (firstMatch.beginInd <= 0 || !(getToken(tokens[firstMatch.beginInd-1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.beginInd])))) && (firstMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[firstMatch.endInd+1]).equals(".") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.endInd])))) && (firstMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[firstMatch.endInd+1]).equals(".") && ExtractorBase.prefixAbbreviations.contains(getToken(tokens[firstMatch.endInd])))) && (firstMatch.endInd >= (tokens.length - 2) || !(getToken(tokens[firstMatch.endInd+1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.endInd+2]))))) {
              // First extract up to and including substring consisting of the pairs themselves
              Pair<String,String> npStr=null;
              // The phrase pair is stored in compareTo order, so the same two phrases give the
              // same key whichever comes first in the text.
              if (secondMatch.content.compareTo(firstMatch.content)<0) {
            	npStr = new Pair<String,String>(secondMatch.content, firstMatch.content);
                extractions.add(new Pair<Pair<String,String>, String>(npStr, null));
              } else {
            	npStr = new Pair<String,String>(firstMatch.content, secondMatch.content);

                extractions.add(new Pair<Pair<String,String>, String>(npStr, null));
              }
              
              // Then extract from text between first max and second min
              String potentialPattern="";
              // Joins the bare words strictly between the two phrases with single spaces; tags are
              // dropped.
              for (int k=firstMatch.endInd+1; k<secondMatch.beginInd; k++) {
                String token=bareToken(tokens[k]);
                potentialPattern=potentialPattern+token+" ";
              }
              potentialPattern=potentialPattern.trim();
              // The pattern must pass ExtractorBase's stop-word, capitalization and noun checks
              // and contain only ASCII letters, digits and spaces, so any punctuation between the
              // phrases discards it.
              if (ExtractorBase.containsNonStopWord(potentialPattern)&&ExtractorBase.containsNonCapitalizedWord(potentialPattern)&& ExtractorBase.containsNonNoun(potentialPattern) && potentialPattern.matches("[A-Za-z0-9 ]+")) {
            	String contStr;
            	
            	// arg1 always names npStr's first element: if accepted, "Paris is in France" gives
            	// npStr (France, Paris) and the pattern "arg2 is in arg1". Digits become D, so "in
            	// 2 days" reads "in D days".
            	if (secondMatch.content.compareTo(firstMatch.content)>=0) {
            		 contStr = "arg1 "+potentialPattern.replaceAll("[0-9]", "D")+" arg2";
            		 extractions.add(new Pair<Pair<String,String>, String>(null, contStr));
                } else {
                	 contStr = "arg2 "+potentialPattern.replaceAll("[0-9]", "D")+" arg1";
            		 extractions.add(new Pair<Pair<String,String>, String>(null, contStr));
                }
            	extractions.add(new Pair<Pair<String,String>, String>(npStr, contStr));
              }
            }
          }
        }
      }
      return extractions;
      
    } catch (Exception e) {
      throw new RuntimeException("extractRelationPairs(\""+sentence+"\")",e);
    }

  } 
  
}
