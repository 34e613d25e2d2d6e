/*
 * Static variant of PairExtractor's category extraction that returns a set of string pairs. It
 * collects phrase-trie noun phrases and prefix and suffix patterns through ExtractorBase, but
 * loads no phrase trie itself, so it uses whatever ExtractorBase already holds. Each phrase and
 * each pattern is emitted with "#CNT#" as its second element, and each phrase is paired with the
 * patterns directly touching it, under the same NN* and abbreviation rules. The "_" placeholder in
 * pattern text is rewritten to argString.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PosBasedCatPairExtractor {

  // Extract category instance-pattern pairs from a POS-tagged line
  public static Set<Pair<String,String>> extractPairs(String line)
    throws IOException
  {
    // The default keeps "_" as the placeholder, so the rewrites below leave patterns unchanged.
    return extractPairs(line,"_");
  }

  public static Set<Pair<String,String>> extractPairs(String line,
    String argString)
    throws IOException
  {
    // A HashSet, so repeated pairs collapse according to Pair's equals and hashCode; nothing here
    // catches exceptions, so failures reach the caller unwrapped.
    Set<Pair<String,String>> pairs = new HashSet<Pair<String,String>>();

      List<ExtractorBase.MatchData> nps = new ArrayList<ExtractorBase.MatchData>();
      List<ExtractorBase.MatchData> prefixPatts = new ArrayList<ExtractorBase.MatchData>();
      List<ExtractorBase.MatchData> suffixPatts = new ArrayList<ExtractorBase.MatchData>();
      String[] tokens = line.split(" ");

      // Collect phrases from the phrase trie that occur right before or after a pattern.
      for (int i=tokens.length-1; i>=0; --i) {
        List<ExtractorBase.MatchData> mds = ExtractorBase.extractInstanceBeforePattern(i, tokens);
        if ((mds!=null) && (mds.size() > 0)) {
          for (ExtractorBase.MatchData md: mds) {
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
      // Unlike in PairExtractor, i is not decremented after a hit; it only moves to the earliest
      // beginInd below i.
      int i = tokens.length - 2;
      while (i >= 0) {
      List<ExtractorBase.MatchData> prefixPatterns = ExtractorBase.extractPatternsBeforeInstance(i, tokens);
      if (prefixPatterns == null || prefixPatterns.size() == 0){
        i--;
        continue;
      }
      for (ExtractorBase.MatchData prefixPattern : prefixPatterns) {
        if (prefixPattern.beginInd < i)
          i = prefixPattern.beginInd;
        // Replaces a trailing "_" with argString; as a replaceAll replacement, any '$' or '\' in
        // argString is treated specially. The MatchData object is changed in place.
        prefixPattern.content = prefixPattern.content.replaceAll("_$", argString);
        prefixPatts.add(prefixPattern);
      }
      }

      i = 1;
      while (i < tokens.length) {
      List<ExtractorBase.MatchData> suffixPatterns = ExtractorBase.extractPatternsAfterInstance(i, tokens);
      if (suffixPatterns == null || suffixPatterns.size() == 0){
        i++;
        continue;
      }
      for (ExtractorBase.MatchData suffixPattern : suffixPatterns) {
        if (suffixPattern.endInd > i)
          i = suffixPattern.endInd;
        // Only the first "_" of a suffix pattern is replaced, and the MatchData is changed in
        // place.
        suffixPattern.content = suffixPattern.content.replaceFirst("_", argString);
        suffixPatts.add(suffixPattern);
      }
      }
      
      for (ExtractorBase.MatchData md: nps) {
        // Count entries put the phrase or pattern first and "#CNT#" second, unlike the null
        // placeholders in PairExtractor.
        pairs.add(new Pair<String,String>(md.content, "#CNT#"));
      }
      for (ExtractorBase.MatchData md : suffixPatts)
        pairs.add(new Pair<String,String>(md.content, "#CNT#"));
      for (ExtractorBase.MatchData md : prefixPatts)
        pairs.add(new Pair<String,String>(md.content, "#CNT#"));
      for (ExtractorBase.MatchData npmd: nps) {
        // Same prefix rule as PairExtractor: allowed at sentence end, or before a non-NN token
        // that does not mark an abbreviation.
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
            if (npmd.beginInd==(pp.endInd+1)) {
              pairs.add(new Pair<String,String>(npmd.content, pp.content));
            }
          }
        }
        
        // If the NP is immediately followed by any of these suffix patterns, and if the NP is not preceded by a NN* token, then extract the NP.
        if ((npmd.beginInd==0) || (!getTag(tokens[npmd.beginInd-1]).startsWith("NN"))) {
          for (ExtractorBase.MatchData sp: suffixPatts) {
            if (npmd.endInd==(sp.beginInd-1)) {
              pairs.add(new Pair<String,String>(npmd.content, sp.content));              
            }
          }
        }
        
      }
      return pairs;
  }

  private static String getTag(String tokenWithPos) {
    int tagInd = tokenWithPos.lastIndexOf("/");
    return tokenWithPos.substring(tagInd+1);
  }
  private static String getToken(String tokenWithPos) {
    int tagInd = tokenWithPos.lastIndexOf("/");
    return tokenWithPos.substring(0,tagInd);    
  }

}
