/*
 * Static variant of PairExtractor's relation extraction that returns a set of string pairs.
 * Phrase-trie noun phrases are collected through ExtractorBase, and every two of them that lie
 * close enough together become an "a || b" key. The words between them, if they pass
 * ExtractorBase's checks, become an arg1/arg2 pattern paired with that key. Keys and patterns are
 * also gathered in matchStrs, and once all pairs are done each is added with "#CNT#".
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PosBasedRelPairExtractor {

  // Extract relation instance-pattern pairs from a POS-tagged line
  public static Set<Pair<String,String>> extractPairs(String line)
    throws IOException
  {
    // A HashSet, so repeated keys, patterns and pairs are kept once; exceptions propagate to the
    // caller.
    Set<Pair<String,String>> pairs = new HashSet<Pair<String,String>>();

      List<ExtractorBase.MatchData> npMatches = new ArrayList<ExtractorBase.MatchData>();
      // Collects keys and patterns in order of discovery, duplicates included; the set at the end
      // merges them.
      List<String> matchStrs=new ArrayList<String>();
      String[] tokens = line.split(" ");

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

      // Each unordered pair of phrases is tried once, with firstMatch being the one that begins
      // earlier.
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
          // Unlike in PairExtractor, adjacent phrases pass: the second may begin right after the
          // first ends, so 0 to 5 tokens may lie between them, e.g. if the first ends at 3 the
          // second may begin at 4 through 9.
          if ((secondMatch.beginInd>firstMatch.endInd)&& (((secondMatch.beginInd-firstMatch.endInd)<=6)) && ((secondMatch.endInd>=(tokens.length-1)) || (!getTag(tokens[secondMatch.endInd+1]).startsWith("NN"))) && ((firstMatch.beginInd<=0) || (!getTag(tokens[firstMatch.beginInd-1]).startsWith("NN")))) {
            // Same abbreviation rejections as PairExtractor for both phrases, with length checks
            // guarding every index.
            if ((secondMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[secondMatch.endInd+1]).equals(".") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.endInd])))) && (secondMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[secondMatch.endInd+1]).equals(".") && ExtractorBase.prefixAbbreviations.contains(getToken(tokens[secondMatch.endInd])))) && (secondMatch.endInd >= (tokens.length - 2) || !(getToken(tokens[secondMatch.endInd+1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.endInd+2])))) && (secondMatch.beginInd <= 0 || !(getToken(tokens[secondMatch.beginInd-1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[secondMatch.beginInd])))) && (firstMatch.beginInd <= 0 || !(getToken(tokens[firstMatch.beginInd-1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.beginInd])))) && (firstMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[firstMatch.endInd+1]).equals(".") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.endInd])))) && (firstMatch.endInd >= (tokens.length - 1) || !(getToken(tokens[firstMatch.endInd+1]).equals(".") && ExtractorBase.prefixAbbreviations.contains(getToken(tokens[firstMatch.endInd])))) && (firstMatch.endInd >= (tokens.length - 2) || !(getToken(tokens[firstMatch.endInd+1]).equals(",") && ExtractorBase.suffixAbbreviations.contains(getToken(tokens[firstMatch.endInd+2]))))) {
              // First extract up to and including substring consisting of the pairs themselves
              String npStr=null;
              // The key orders the two contents with compareTo and joins them with " || ", e.g.
              // "France || Paris" for a sentence naming Paris before France.
              if (secondMatch.content.compareTo(firstMatch.content)<0) {
            	npStr=secondMatch.content+" || "+firstMatch.content;
              } else {
            	npStr=firstMatch.content+" || "+secondMatch.content;
              }
              // The key is recorded even when no pattern survives below.
              matchStrs.add(npStr);
              
              // Then extract from text between first max and second min
              String potentialPattern="";
              // For adjacent phrases the loop adds nothing and the empty pattern fails the
              // [A-Za-z0-9 ]+ match, so only the key is kept.
              for (int k=firstMatch.endInd+1; k<secondMatch.beginInd; k++) {
                String token=bareToken(tokens[k]);
                potentialPattern=potentialPattern+token+" ";
              }
              potentialPattern=potentialPattern.trim();
              if (ExtractorBase.containsNonStopWord(potentialPattern)&&ExtractorBase.containsNonCapitalizedWord(potentialPattern)&& ExtractorBase.containsNonNoun(potentialPattern) && potentialPattern.matches("[A-Za-z0-9 ]+")) {
            	String contStr;
            	
            	// arg1 stands for the key's left side: if the earlier phrase sorts first the
            	// pattern reads "arg1 ... arg2", otherwise "arg2 ... arg1"; digits in the pattern
            	// become D.
            	if (secondMatch.content.compareTo(firstMatch.content)>=0) {
            		 contStr = "arg1 "+potentialPattern.replaceAll("[0-9]", "D")+" arg2";
                } else {
                	 contStr = "arg2 "+potentialPattern.replaceAll("[0-9]", "D")+" arg1";
                }
            	matchStrs.add(contStr);
            	pairs.add(new Pair<String,String>(npStr, contStr));
              }
            }
          }
        }
      }
      // Every key and pattern gets a count entry, whether or not it was paired.
      for (String s: matchStrs)
        pairs.add(new Pair<String,String>(s, "#CNT#"));
      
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
  /**
   * Same result as getToken; a token with no '/' makes it throw.
   */
  private static String bareToken(String tokenWithPos) {
    return tokenWithPos.substring(0,tokenWithPos.lastIndexOf("/"));
  }

}
