/*
 * Labels a document's mentions in order using random choices among heuristic candidates. A map
 * from head word to entity makes later mentions copy the entity chosen for an earlier non-pronoun
 * mention with the same head. Otherwise, proper nouns pick uniformly from their NP-mapping
 * entities. Pronouns pick among their latest antecedents' labels. Other mentions pick uniformly
 * from their NP-mapping entities, the labels of up to three latest antecedents, and the null
 * entity.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Defines a simple heuristic rule model for entity resolution.  Pronouns are
 * only allowed to refer to one of their most recent possible antecedents.
 *
 * For mentions that are neither proper nouns nor pronouns, the null class is
 * one of the choices as well, even if there is a possible antecedent.
 */
public class HeuristicModel extends Model {

    /**
     * The generator is unseeded, so labels can differ from run to run.
     */
    private Random random;

    public HeuristicModel(
            Entity null_entity,
            NpToEntityMapping np_mapping) {
        super(null_entity, np_mapping);

        random = new Random();
    }

    @Override
    public List<Entity> inferDocumentEntities(MentionSet doc) {

        List<Entity> labels = new ArrayList<Entity>();
        // Filled only after a non-null entity is chosen for a non-pronoun. Once filled, the cache
        // is checked before any branch, so even pronouns reuse a cached head word's entity.
        Map<Integer, Entity> head_mapping = new HashMap<Integer, Entity>();
        for (Mention m : doc.getMentions()) {
            int head_word = m.getHeadWord();

            Entity e = null;
            Entity seen = head_mapping.get(head_word);
            if (seen != null) {
                labels.add(seen);
                continue;
            } else if (m.isProper()) {
                List<Entity> entities = new ArrayList<Entity>(
                            np_mapping.getPossibleEntities(m));
                if (entities.size() == 0) {
                    labels.add(null_entity);
                    continue;
                }
                e = entities.get(random.nextInt(entities.size()));
                labels.add(e);
            } else if (m.isPronoun()) {
                List<Integer> antecedents = new ArrayList<Integer>();
                for (int i : m.getPossibleAntecedents()) {
                    if (i == m.getIndex()) {
                        continue;
                    }
                    antecedents.add(i);
                }
                
                if (antecedents.size() == 0) {
                    Logger.log("Pronoun without a possible antecedent:");
                    Logger.log("Doc: " + doc.getFilename());
                    Logger.log("Mention index: " + m.getIndex());
                    labels.add(null_entity);
                    continue;
                }
                // Sorted descending, the list is then picked from by min(nextInt(3), size-1). For
                // [7,5], mention 7 is chosen with chance 1/3 and mention 5 with chance 2/3. With
                // three or more, each of the three latest has chance 1/3.
                Collections.sort(antecedents);
                Collections.reverse(antecedents);
                int ante_index = Math.min(random.nextInt(3),
                                          antecedents.size() - 1);
                int index = antecedents.get(ante_index);
                // labels holds only earlier mentions, so every antecedent index must be below the
                // current mention's index.
                e = labels.get(index);
                labels.add(e);
            } else {
                Set<Entity> entities = np_mapping.getPossibleEntities(m);
                if (entities.size() == 0) {
                    labels.add(null_entity);
                    continue;
                }
                List<Integer> antecedents = new ArrayList<Integer>();
                for (int i : m.getPossibleAntecedents()) {
                    if (i == m.getIndex()) {
                        continue;
                    }
                    antecedents.add(i);
                }
                Collections.sort(antecedents);
                Collections.reverse(antecedents);
                // Adds the labels of up to three antecedents, latest first. The null entity joins
                // as well, so the null entity is always a possible result here.
                for (int i = 0; i < 3 && i < antecedents.size(); ++i) {
                    int index = antecedents.get(i);
                    entities.add(labels.get(index));
                }

                entities.add(null_entity);

                List<Entity> list = new ArrayList<Entity>(entities);
                e = list.get(random.nextInt(list.size()));
                labels.add(e);
            }

            // Null and pronoun labels are never cached, so they never force later mentions with
            // the same head word.
            if (!e.equals(null_entity) && e != null && !m.isPronoun()) {
                head_mapping.put(head_word, e);
            }
        }

        return labels;
    }
}
