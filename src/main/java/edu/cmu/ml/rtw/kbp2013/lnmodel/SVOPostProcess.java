/*
 * Reads a file of tab-separated extraction instances and gathers statistics per query predicate. A
 * line is kept only when both extracted arguments fuzzy-match the query's arguments. Its triple
 * and phrase then go into per-predicate sets, so duplicates count once. For per:cause_of_death,
 * each kept line is printed and rechunked from a built sentence, and at the end only that
 * predicate's counts are printed.
 */
package edu.cmu.ml.rtw.kbp2013.lnmodel;

import edu.cmu.ml.rtw.users.nak.extractors.SimpeNPChuncks;
import edu.cmu.ml.rtw.users.nak.util.PredicateRelatedness;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SVOPostProcess {

  private static List<String> extractArgFromClausie(String arg, String base){

    return new ArrayList<String>();
  }

  public static void SVOStats(String svoFile) throws Exception{
    SimpeNPChuncks chunker = new SimpeNPChuncks();
    List<String> lines = FileUtility.readFileIntoList(new File(svoFile));
    HashMap<String, HashSet<String>> predicates = new HashMap<>();
    HashMap<String, HashSet<String>> predicate_phrases = new HashMap<>();

    int l=0;
    for(String line:lines) {
      String parts[] = line.split("\t");
      // Fields are read in the order arg1, phrase, arg2, sentence, query arg1, query predicate,
      // query arg2, docID, and lines with fewer than eight fields are skipped.
      if(parts.length < 8) continue;

      int i =0;
      String arg1 = parts[i++];
      String phrase = parts[i++];
      String arg2 = parts[i++];
      String sent = parts[i++];

      String query_arg1 = parts[i++];
      String query_predicate = parts[i++];
      String query_arg2 = parts[i++];


      double arg1Match = PredicateRelatedness.fuzzyStringMatch(PredicateRelatedness.toLowerCase(arg1), PredicateRelatedness.toLowerCase(query_arg1));
      // A match score of exactly zero on either argument rejects the line before any grouping.
      if(arg1Match == 0.0) continue;
      double arg2Match = PredicateRelatedness.fuzzyStringMatch(PredicateRelatedness.toLowerCase(arg2), PredicateRelatedness.toLowerCase(query_arg2));
      if(arg2Match == 0.0) continue;

      String docID = parts[i++];

      // Both maps gain the key together, so the phrase set lookup below never returns null.
      if(predicates.get(query_predicate) == null){
        predicates.put(query_predicate, new HashSet<String>());
        predicate_phrases.put(query_predicate, new HashSet<String>());
      }
      predicates.get(query_predicate).add(arg1+"\t"+phrase+"\t"+arg2);
      predicate_phrases.get(query_predicate).add(phrase);

      if(query_predicate.compareTo("per:cause_of_death") == 0){
        System.out.println("arg1: "+arg1+" \t"+"q_a1 "+query_arg1);
        System.out.println("phrase: "+phrase+" \t"+"q_p "+query_predicate);
        System.out.println("arg2: "+arg2+" \t"+"q_a2 "+query_arg2);


        int f = 0;
        // The sentence is query arg1, the phrase and the extracted arg2, plus a period. Only
        // triples whose trimmed arg1 equals the trimmed query arg1 are printed.
        List<SVOTriple> triples = chunker.findSVOTriplesFromDocSurfacePatterns(query_arg1+" "+phrase+" "+arg2+".");
        for(SVOTriple svo:triples){
          if(svo.arg1.trim().compareTo(query_arg1.trim()) ==0 ) {
            System.out.println("Found " + f++ + ": " + svo.toString());
          }
        }

        System.out.println();
      }
    }

    int j = 0;
    for(String pr:predicates.keySet()){
      if(pr.compareTo("per:cause_of_death") ==0){
        System.out.println(j++ + "]. "+pr+"\t"+predicates.get(pr).size()+"\t phrases: "+predicate_phrases.get(pr).size());
      }

    }

  }

  public static void main(String[] args) throws Exception {
    String svoFile = "/home/user/kbp/instances";
    SVOStats(svoFile);
  }

}
