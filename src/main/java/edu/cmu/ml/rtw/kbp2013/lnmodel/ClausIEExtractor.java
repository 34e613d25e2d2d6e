/*
 * Runs ClausIE on one sentence in three steps: parse, clause detection and proposition generation.
 * Each proposition becomes a tab-separated subject, relation, object string.
 */
package edu.cmu.ml.rtw.kbp2013.lnmodel;

import edu.cmu.ml.rtw.users.nak.extractors.clausie.ClausIELocal;
import edu.cmu.ml.rtw.users.nak.extractors.clausie.Proposition;

import java.util.ArrayList;
import java.util.List;

import scala.actors.threadpool.Arrays;

public class ClausIEExtractor extends SVOExtractorBase {
  ClausIELocal clausIE = new ClausIELocal();
  List<String> commonPres;

  public ClausIEExtractor(){
    clausIE.initParser();
  }

  @Override
  public List<String> extractSVOsFromSentence(String sentence) throws Exception {

    List<String> triples = new ArrayList<String>();
    if(commonPres == null){
      commonPres = new ArrayList<String>(Arrays.asList(new String[]{"of", "in", "at"}));
    }

    try {
      clausIE.parse(sentence);
      clausIE.detectClauses();
      clausIE.generatePropositions();

      for (Proposition prop : clausIE.getPropositions()) {
        String[] svoparts = prop.toStringTriple().split("\t");
        // Propositions that split into fewer than three tab fields are skipped.
        if(svoparts.length < 3) continue;
        triples.add(svoparts[0] + "\t" + svoparts[1] + "\t" + svoparts[2]);

        // Object ending in a common preposition: also emit the triple with predicate and object swapped
        String[] parts = svoparts[2].split(" ");
        // For example, subject Obama, relation president and object leader of add both Obama,
        // president, leader of and Obama, leader of, president.
        if(commonPres.contains(parts[parts.length -1])){
          triples.add(svoparts[0] + "\t" + svoparts[2] + "\t" + svoparts[1]);
        }
      }
    } catch (Exception e){
      e.printStackTrace();
    }
    return triples;
  }
}
