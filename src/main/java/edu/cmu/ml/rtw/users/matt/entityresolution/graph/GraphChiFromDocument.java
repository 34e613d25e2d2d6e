/*
 * Turns one parsed document into an unlabeled edge list whose node names are first mapped to
 * integer ids through the shared Dictionary. Each sentence's tokens become nodes named by document
 * number, running token position and token type. Each token is linked to the document node, to its
 * dependency dependents and to a node for its type. A token that heads a noun phrase is also
 * linked to every entity the NP-to-entity mapping allows for it. Edges come back as
 * "source\ttarget" strings in sentence and token order, with no relation label.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class GraphChiFromDocument {

  

  public static Collection<String> createGraphChiGraph(Document doc, int doc_num,
      Dictionary dict, NpToEntityMapping mapping) {
    NodeFeatureExtractor extractor = new NodeFeatureExtractor();
    int token_num = 0;
    // The document node and every token node are resolved through dict, so the same name in a
    // later call maps to the same id.
    int doc_node = dict.getIndex("d" + doc_num);
    Collection<String> edges = new ArrayList<String>();
    for (int i = 0; i < doc.numSentences(); i++) {
      Sentence s = doc.getSentence(i);

      // Create the part of the document node.
      for (int j = 1; j < s.length(); j++) {
        TerminalNode t = s.getTerminalNode(j);
        // token_num holds the summed lengths of earlier sentences, so positions are unique across
        // the document: after a first sentence of length 5, token 2 of the second sentence becomes
        // index 7.
        int index = token_num + t.getToken().getNum();
        int source_node = dict.getIndex("d" + doc_num + ":" + index + ":" + t.getToken().getType());

        String relation = "in_doc";
        edges.add(source_node + "\t" + doc_node);

        // Create the part of the syntax graph.
        for (DependencyRelation r : t.getDependents()) {
          relation = "d:" + r.getLabel();
          TerminalNode dep = r.getDependent();
          int dep_ind = token_num + dep.getToken().getNum();
          // The dependent's name is built exactly like a source name, so it resolves to the same
          // id that token gets when it is the source itself.
          int target_node = dict.getIndex("d" + doc_num + ":" + dep_ind + ":" + dep.getToken().getType());
          edges.add(source_node + "\t" + target_node);
        }

        // Connect this node to its named entity type.
        relation = "token_of_type";
        int type_node = dict.getIndex("type:" + t.getToken().getType());
        edges.add(source_node + "\t" + type_node);
        
        Node np = s.getNpHeadedBy(t);
        if (np != null) {
          
          // Known referent of the head word; no edge is added for it here.
          if (t.getToken().getKnownReferent() != null) {
            String target = t.getToken().getKnownReferent();
            target = target.replace(' ', '_');
            relation = "does_refer_to";
          }
          
          Map<String, Integer> lookup_strings = extractor.getLookupStrings(np, dict);
          // An empty set of candidates adds no entity edge for this noun phrase.
          Set<Entity> ents = mapping.getPossibleEntities(lookup_strings);
          for (Entity e : ents) {
            relation = "can_refer_to";
            String target = e.getName();
            target = target.replace(' ', '_');
            // Entity nodes are keyed by the bare underscored name, without the document prefix, so
            // every document that mentions an entity links to the same node.
            int target_node = dict.getIndex(target);
            edges.add(source_node + "\t" + target_node);
            if (ents.size() == 1) {
              relation = "SEED_does_refer_to";
            } 
          }
          
          if (!np.headIsProper()) {}
        }
      }
      // The full sentence length, position 0 included, is added, so the next sentence's indices
      // continue past every slot of this one.
      token_num += s.length();
    }
    return edges;
  }
}
