/*
 * Labels a document's mentions with a beam search in which each part of a coreference partition is
 * given one entity. Candidates for a part come from the NP mapping of its lowest-index mention,
 * with the null entity used when there are none. Each search node is extended by writing that
 * entity onto every mention index in the part. A node's KB score grows by the new entity's log
 * joint probability against the labels chosen so far. The first node polled at the end supplies a
 * label for every mention index.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.CorefPartition;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.KbFeatures;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.util.Logger;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * This class implements a coreference baseline that labels each part of a
 * coreference partition with a single entity, using a beam search scored by
 * KB features.
 */
public class BetterBaselineStanfordModel extends Model {

    private KbParameters kb_params;
    private KbFeatures kb_features;
    private int beam_width;

    public BetterBaselineStanfordModel(
            Entity null_entity,
            NpToEntityMapping np_mapping,
            KbParameters kb_params,
            KbFeatures kb_features) {

        super(null_entity, np_mapping);

        this.kb_params = kb_params;
        this.kb_features = kb_features;
        // The width is fixed at 50 and has no setter.
        beam_width = 50;

        kb_params.ensureCapacity();
    }

    public KbParameters getKbParameters() {
        return kb_params;
    }

    @Override
    public List<Entity> inferDocumentEntities(MentionSet doc) {
        List<Entity> labels = new ArrayList<Entity>();

        CorefPartition partition = new CorefPartition(doc);

        PriorityQueue<OutOfOrderSearchNode> beam =
            new PriorityQueue<OutOfOrderSearchNode>();
        // An empty starting node gives the first part something to extend.
        beam.add(new OutOfOrderSearchNode());
        List<OutOfOrderSearchNode> nodes = new ArrayList<OutOfOrderSearchNode>();
        for (Collection<Mention> part : partition.getPartition()) {

            // The part's earliest mention, the one with the lowest index, alone decides which
            // entities the whole part may take.
            Mention first_m = null;
            int lowest_index = Integer.MAX_VALUE;
            for (Mention m : part) {
                if (m.getIndex() < lowest_index) {
                    first_m = m;
                    lowest_index = m.getIndex();
                }
            }

            Collection<Entity> possible_entities =
                np_mapping.getPossibleEntities(first_m);
            nodes.clear();

            // Up to beam_width nodes are taken in the queue's priority order, and the clear then
            // discards the rest. This pruning is what keeps the search bounded.
            for (int i = 0; i < beam_width && beam.peek() != null; ++ i) {
                nodes.add(beam.poll());
            }
            beam.clear();

            for (OutOfOrderSearchNode node : nodes) {
                for (Entity e : possible_entities) {
                    addNodeToBeam(beam, e, part, node);
                }
                // Without this null-entity fallback, a part with no candidates would leave the
                // beam empty, and no labelling would survive to the end.
                if (possible_entities.size() == 0) {
                    addNodeToBeam(beam, null_entity, part, node);
                }
            }
        }

        OutOfOrderSearchNode best = beam.poll();
        for (int i = 0; i < doc.getMentions().size(); i++) {
            labels.add(best.getEntityLabel(i));
        }

        return labels;
    }

    private void addNodeToBeam(
            PriorityQueue<OutOfOrderSearchNode> beam,
            Entity e,
            Collection<Mention> part,
            OutOfOrderSearchNode node) {
        OutOfOrderSearchNode new_node = new OutOfOrderSearchNode(node);

        for (Mention ment : part) {
            new_node.addEntity(e, ment.getIndex(), ment.getHeadWord());
        }

        Logger.startTimer("getNewKbScore");
        // The score is computed against the parent node's label set, which does not yet hold e, so
        // the entity is never paired with itself.
        new_node.addToNellScore(getNewKbScore(e, node.getEntityLabelSet()));
        Logger.stopTimer("getNewKbScore");
        beam.add(new_node);
    }

    public double getNewKbScore(Entity e, Set<Entity> entity_labels) {
        // Reusing an entity already in the document adds nothing. A new entity C with labels {A,
        // B} scores logP(features(C,A)) + logP(features(C,B)).
        if (entity_labels.contains(e)) {
            return 0.0;
        }

        double score = 0;
        for (Entity e2 : entity_labels) {
            Pair<Entity, Entity> pair = KbFeatures.createEntityPair(e, e2);
            score += kb_params.getLogJointProb(kb_features.getFeatures(pair));
        }

        return score;
    }
}
