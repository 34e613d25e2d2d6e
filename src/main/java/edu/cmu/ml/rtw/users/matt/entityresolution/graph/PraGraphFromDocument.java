/*
 * Turns one parsed document into a labeled edge list for PRA, with nodes named as plain strings
 * under the prefix c$. Each token becomes a node named by document number, running position and
 * token type. It is linked to the document node and to its dependency dependents, and each such
 * edge is written once forward and once reversed with the relation prefixed by an underscore.
 * Tokens that head a noun phrase also get a forward-only can_refer_to edge to each candidate
 * entity. Each line is "relation\tsource\ttarget"; lines are collected per sentence and appended
 * to the result when the sentence ends.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.graph;

import edu.cmu.ml.rtw.users.matt.document.DependencyRelation;
import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.Node;
import edu.cmu.ml.rtw.users.matt.document.Sentence;
import edu.cmu.ml.rtw.users.matt.document.TerminalNode;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NodeFeatureExtractor;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class PraGraphFromDocument {

  public static Collection<String> createPraGraph(Document doc, int doc_num,
      Dictionary dict, NpToEntityMapping mapping) {
    NodeFeatureExtractor extractor = new NodeFeatureExtractor();
    int token_num = 0;
    String prefix = "c$";
    // Nodes are strings here, not dictionary ids; the same string always names the same node.
    String doc_node = prefix + "d" + doc_num;
    Collection<String> edges = new ArrayList<String>();
    for (int i = 0; i < doc.numSentences(); i++) {
      Sentence s = doc.getSentence(i);

      Collection<String> s_edges = new ArrayList<String>();
      for (int j = 1; j < s.length(); j++) {
        TerminalNode t = s.getTerminalNode(j);
        // token_num is the summed length of earlier sentences, so with a first sentence of length
        // 5, token 2 of the second sentence gets index 7.
        int index = token_num + t.getToken().getNum();
        String source = prefix + "d" + doc_num + ":" + index + ":" + t.getToken().getType();

        // Create the part of the document node.
        String relation = "in_doc";
        s_edges.add(relation + "\t" + source + "\t" + doc_node);
        // The reversed edge runs from the document node back to the token, so the graph can be
        // walked in both directions.
        s_edges.add("_" + relation + "\t" + doc_node + "\t" + source);

        // Create the part of the syntax graph.
        for (DependencyRelation r : t.getDependents()) {
          relation = "d:" + r.getLabel();
          TerminalNode dep = r.getDependent();
          int dep_ind = token_num + dep.getToken().getNum();
          String target = prefix + "d" + doc_num + ":" + dep_ind + ":" + dep.getToken().getType();
          s_edges.add(relation + "\t" + source + "\t" + target);
          s_edges.add("_" + relation + "\t" + target + "\t" + source);

        }
        
        s.getNonDuplicateNounPhrases();
        Node np = s.getNpHeadedBy(t);
        if (np != null) {
          
          // Log the head word's known referent; it is not added as an edge.
          if (t.getToken().getKnownReferent() != null) {
            String target = prefix + t.getToken().getKnownReferent();
            target = target.replace(' ', '_');
            relation = "does_refer_to";
            Logger.log(relation + "\t" + source + "\t" + target);
          }
          
          Map<String, Integer> lookup_strings = extractor.getLookupStrings(np, dict);
          Set<Entity> ents = mapping.getPossibleEntities(lookup_strings);
          for (Entity e : ents) {
            relation = "can_refer_to";
            String target = prefix + e.getName();
            target = target.replace(' ', '_');
            // Entity edges have no reversed partner, unlike the in_doc and dependency edges.
            s_edges.add(relation + "\t" + source + "\t" + target);
            // With exactly one candidate, the link is logged as a seed, but only the can_refer_to
            // edge reaches the output.
            if (ents.size() == 1) {
              relation = "SEED_does_refer_to";
              Logger.log(relation + "\t" + source + "\t" + target);
            }
          }
          
          if (!np.headIsProper()) {}
        }
        
        
        
      }
      // Adding the whole length, position 0 included, keeps the next sentence's indices past this
      // one's.
      token_num += s.length();
      edges.addAll(s_edges);
    }
    return edges;
  }
}
