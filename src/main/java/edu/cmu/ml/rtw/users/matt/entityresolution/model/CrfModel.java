/*
 * Labels each mention of a document in order with a beam search over partial labellings. At each
 * mention, every kept node is extended by each entity from getPossibleEntities. The new node's
 * score is the weighted semantic log-probability plus the discourse log-score plus the KB score,
 * all computed against the parent node before the entity is added. The first node polled after the
 * last mention supplies every label. getDiscourseFeatures and getKbFeatures collect the same
 * features that getDiscourseScore and getNewKbScore turn into scores.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.KbFeatures;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.RealValuedFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.SemanticParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.util.LogMath;
import edu.cmu.ml.rtw.users.matt.util.Logger;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public class CrfModel extends Model {

    protected SemanticParameters sem_params;
    protected DiscourseParameters discourse_params;
    protected Dictionary main_dict;
    protected KbParameters kb_params;
    protected int beam_width;
    protected KbFeatures kb_features;

    protected BinaryFeature same_head_feature;
    protected BinaryFeature name_match_feature;
    /**
     * Scales the semantic log-probability, 0.1 by default, against the unscaled discourse and KB
     * scores.
     */
    protected double sem_score_weight;

    /**
     * When true, a proper noun cannot take an antecedent's label through its discourse features.
     */
    protected boolean forceProperNounsToBeNew;

    public CrfModel(
            SemanticParameters sem_params,
            DiscourseParameters discourse_params,
            Dictionary main_dict,
            KbParameters kb_params,
            KbFeatures kb_features,
            Entity null_entity,
            NpToEntityMapping np_mapping) {
        super(null_entity, np_mapping);

        this.sem_params = sem_params;
        this.discourse_params = discourse_params;
        this.main_dict = main_dict;
        this.kb_params = kb_params;
        this.kb_features = kb_features;
        this.beam_width = 50;
        this.sem_score_weight = 0.1;

        discourse_params.ensureCapacity();
        kb_params.ensureCapacity();

        forceProperNounsToBeNew = true;

        same_head_feature = new BinaryFeature(
                discourse_params.getDictionary().getIndex("head-first-seen-with-entity"));
        name_match_feature = new BinaryFeature(
                discourse_params.getDictionary().getIndex("exact-name-match"));
    }

    /**
     * Must be positive; otherwise no node is kept at the first mention and no node is left to read
     * labels from.
     */
    public void setBeamWidth(int beam_width) {
        this.beam_width = beam_width;
    }

    public void setForceProperNounsToBeNew(boolean forceProperNounsToBeNew) {
        this.forceProperNounsToBeNew = forceProperNounsToBeNew;
    }

    public void setSemScoreWeight(double sem_score_weight) {
        this.sem_score_weight = sem_score_weight;
    }

    public SemanticParameters getSemanticParameters() {
        return sem_params;
    }

    public DiscourseParameters getDiscourseParameters() {
        return discourse_params;
    }

    public KbParameters getKbParameters() {
        return kb_params;
    }

    @Override
    public List<Entity> inferDocumentEntities(MentionSet doc) {
        List<Entity> labels = new ArrayList<Entity>();

        // The search starts from an empty node. Each mention index i in the final node holds that
        // mention's label.
        PriorityQueue<SearchNode> beam = new PriorityQueue<SearchNode>();
        beam.add(new SearchNode());
        List<SearchNode> nodes = new ArrayList<SearchNode>();
        for (Mention m : doc.getMentions()) {

            Collection<Entity> possible_entities =
                np_mapping.getPossibleEntities(m);
            nodes.clear();

            // The first beam_width nodes in queue order survive, and the clear drops all the
            // others.
            for (int i = 0; i < beam_width && beam.peek() != null; ++ i) {
                nodes.add(beam.poll());
            }
            beam.clear();

            for (SearchNode node : nodes) {
                Logger.startTimer("getPossibleEntities");
                Set<Entity> ents =
                    getPossibleEntities(m, node, possible_entities);
                Logger.stopTimer("getPossibleEntities");
                for (Entity e : ents) {
                    addNodeToBeam(beam, e, m, node);
                }
            }
        }

        SearchNode best = beam.poll();
        for (int i = 0; i < doc.getMentions().size(); i++) {
            labels.add(best.getEntityLabel(i));
        }

        return labels;

    }

    public Set<Entity> getPossibleEntities(Mention m,
                                           SearchNode node,
                                           Collection<Entity> can_refer_to) {
        List<Entity> previous_labels = node.getEntityLabels();
        Set<Entity> entities = new HashSet<Entity>();

        // A deterministic antecedent index, anything but -1, limits the candidates to that earlier
        // mention's label in this node.
        int antecedent = m.getDeterministicAntecedent();
        if (antecedent != -1) {
            entities.add(previous_labels.get(antecedent));
            return entities;
        }

        // Keys of the discourse features are mention indices. The mention's own index stands for
        // "new entity" and brings in the NP-mapping candidates plus entities already seen with
        // this head word. Any other index is an antecedent and contributes its label, unless it is
        // skipped for a forced-new proper noun.
        for (int j : m.getDiscourseFeatures().keySet()) {
            if (j == m.getIndex()) {
                for (Entity e : can_refer_to) {
                    entities.add(e);
                }

                for (Entity e : node.getEntitiesSeenWithHeadWord(
                             m.getHeadWord())){
                    entities.add(e);
                }
            } else {
                if (forceProperNounsToBeNew && m.isProper()) {
                    continue;
                }
                Entity e = previous_labels.get(j);
                entities.add(e);
            }
        }

        // Allow a new entity unless this is a proper noun with known
        // possible referents
        if (!m.isProper() || can_refer_to.size() == 0) {
            // A proper noun with known referents never gets the null entity. With no referents, or
            // for any other mention, the null entity is always a candidate.
            entities.add(null_entity);
        }

        return entities;
    }

    private void addNodeToBeam(
            PriorityQueue<SearchNode> beam,
            Entity e,
            Mention m,
            SearchNode node) {
        SearchNode new_node = new SearchNode(node);

        // All three scores read the parent node, and addEntity runs only afterwards. Reordering
        // these steps would let the mention see its own label.
        Logger.startTimer("getSemScore");
        new_node.addToSemScore(getSemScore(e, m));
        Logger.stopTimer("getSemScore");
        Logger.startTimer("getDiscourseScore");
        new_node.addToDiscourseScore(getDiscourseScore(e, m, node));
        Logger.stopTimer("getDiscourseScore");
        Logger.startTimer("getNewKbScore");
        new_node.addToNellScore(getNewKbScore(
                    e, m, node.getEntityLabelSet(), node.getEntityLabels()));
        Logger.stopTimer("getNewKbScore");
        new_node.addEntity(e, m.getHeadWord());
        beam.add(new_node);
    }

    public double getSemScore(Entity e, Mention m) {
        return sem_score_weight *
               sem_params.getLogJointProb(e, m.getSemFeatures());
    }

    public double getDiscourseScore(Entity e, Mention m, SearchNode node) {

        List<Entity> entity_labels = node.getEntityLabels();

        // log_sum starts at negative infinity, the log of zero, so whatever is combined first
        // becomes the running value.
        double log_sum = Double.NEGATIVE_INFINITY;

        boolean seen = false;

        // Check for string match
        int entity_name = main_dict.getIndex(e.getName().toLowerCase());
        // The entity name is lowercased and looked up in the main dictionary. A match against any
        // of the mention's lookup strings adds name_match_feature once.
        for (int string : m.getLookupStrings().values()) {
            if (entity_name == string) {
                log_sum = LogMath.logSum(
                        discourse_params.getLogProb(name_match_feature),
                        log_sum);
                break;
            }
        }

        // Only the first antecedent whose label in this node equals e counts, and the null entity
        // and self-reference are excluded. For example, if antecedent 4 is labelled e, the joint
        // log-probability of m.getDiscourseFeatures(4) is added.
        for (int i : m.getPossibleAntecedents()) {
            if (!e.equals(null_entity) && // no null class
                i != m.getIndex() && // no self coreference
                entity_labels.get(i).equals(e)) { // yes entity reference
                seen = true;
                log_sum = LogMath.logSum(
                        discourse_params.getLogJointProb(
                            m.getDiscourseFeatures(i)),
                        log_sum);
                break;
            }
        }

        // No antecedent from this entity; check if this is a new entity
        if (!seen) {
            // If no antecedent matched, the mention's own-index features score e as a new entity.
            // When those features are absent, the whole score is negative infinity, even if the
            // name matched.
            Collection<BinaryFeature> f =
                m.getDiscourseFeatures(m.getIndex());
            if (f == null) {
                return Double.NEGATIVE_INFINITY;
            }
            return LogMath.logSum(log_sum, discourse_params.getLogJointProb(f));
        }

        // This is reached only when an antecedent matched. same_head_feature is added when the
        // node reports the head word's first use with e.
        if (!e.equals(null_entity) &&
            node.headWordFirstUsedWithEntity(e, m.getHeadWord())) {
            log_sum = LogMath.logSum(
                    discourse_params.getLogProb(same_head_feature),
                    log_sum);
        }

        return log_sum;
    }

    public double getNewKbScore(
            Entity e,
            Mention m,
            Set<Entity> entity_label_set,
            List<Entity> entity_labels) {
        // Reusing an entity already labelled scores 0. Otherwise the score sums the KB log joint
        // probability of e paired with every entity in the label set.
        if (entity_label_set.contains(e)) {
            return 0.0;
        }

        double score = 0;
        for (Entity e2 : entity_label_set) {
            Pair<Entity, Entity> pair = KbFeatures.createEntityPair(e, e2);
            score += kb_params.getLogJointProb(kb_features.getFeatures(pair));
        }

        return score;
    }

    /**
     * Applies the same rules as getDiscourseScore but returns the features themselves. One
     * difference: when there is no antecedent and no own-index features, it returns whatever was
     * collected instead of a negative-infinity signal.
     */
    public Collection<BinaryFeature> getDiscourseFeatures(
            Entity e,
            Mention m,
            SearchNode node) {

        List<Entity> entity_labels = node.getEntityLabels();

        Collection<BinaryFeature> features = new ArrayList<BinaryFeature>();

        boolean seen = false;

        // Check for string match
        int entity_name = main_dict.getIndex(e.getName().toLowerCase());
        for (int string : m.getLookupStrings().values()) {
            if (entity_name == string) {
                features.add(name_match_feature);
                break;
            }
        }

        for (int i : m.getPossibleAntecedents()) {
            if (!e.equals(null_entity) && // no null class
                i != m.getIndex() && // no self coreference
                entity_labels.get(i).equals(e)) { // yes entity reference
                seen = true;
                features.addAll(m.getDiscourseFeatures(i));
                break;
            }
        }

        // No antecedent from this entity; check if this is a new entity
        if (!seen) {
            Collection<BinaryFeature> f =
                m.getDiscourseFeatures(m.getIndex());
            if (f != null) {
                features.addAll(f);
            }
        }

        if (seen && !e.equals(null_entity) &&
            node.headWordFirstUsedWithEntity(e, m.getHeadWord())) {
            features.add(same_head_feature);
        }

        return features;
    }

    public Collection<RealValuedFeature> getKbFeatures(
            Entity e,
            Mention m,
            Set<Entity> entity_label_set,
            List<Entity> entity_labels) {
        Collection<RealValuedFeature> features =
            new ArrayList<RealValuedFeature>();

        // The list is empty when e is already labelled, matching the zero score in getNewKbScore.
        if (entity_label_set.contains(e)) {
            return features;
        }

        for (Entity e2 : entity_label_set) {
            Pair<Entity, Entity> pair = KbFeatures.createEntityPair(e, e2);
            features.addAll(kb_features.getFeatures(pair));
        }

        return features;
    }

}
