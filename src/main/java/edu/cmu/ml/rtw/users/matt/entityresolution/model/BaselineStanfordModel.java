package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.CorefPartition;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * This class implements a simple coreference baseline built on a
 * coreference partition of each document.
 */
public class BaselineStanfordModel extends Model {

    private Random random;

    public BaselineStanfordModel(
            Entity null_entity,
            NpToEntityMapping np_mapping) {
        super(null_entity, np_mapping);

        random = new Random();
    }

    /**
     * Labels are appended in mention order. labels.get(prev_m.getIndex()) relies on the mention
     * with index i being visited i-th.
     */
    @Override
    public List<Entity> inferDocumentEntities(MentionSet doc) {
        List<Entity> labels = new ArrayList<Entity>();

        CorefPartition partition = new CorefPartition(doc);

        // For each mention, ask if any mentions of this entity have come before
        for (Mention m : doc.getMentions()) {

            Collection<Mention> part = partition.getPartForMention(m);

            // Check if a previous mention in the same part was already labeled
            Entity seen = null;
            // Takes the first earlier mention in the part's iteration order, not the nearest one.
            // Every earlier mention of a part already shares one label, so any of them gives the
            // same entity.
            for (Mention prev_m : part) {
                if (prev_m.getIndex() < m.getIndex()) {
                    seen = labels.get(prev_m.getIndex());
                    break;
                }
            }

            Entity referent;
            if (seen == null) {
                referent = guessEntity(m);
            } else {
                referent = seen;
            }
            labels.add(referent);
        }

        return labels;

    }

    // Call getPossibleEntities() to get a set of possible entities
    // then pick one of those entities at random 
    private Entity guessEntity(Mention m) {
        Collection<Entity> entities = np_mapping.getPossibleEntities(m);
        if (entities.size() == 0) {
            return null_entity;
        }

        // Get a random index
        int index = random.nextInt(entities.size());
        // Collection has no indexed access, so walk it to the chosen position.
        int i = 0;
        for (Entity e : entities) {
            if (index == i) {
                return e;
            }
            i++;
        }

        // This should never happen
        throw new RuntimeException("There's a bug...");
    }

}
