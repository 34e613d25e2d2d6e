package edu.cmu.ml.rtw.kb;

/**
 * The provenance of a belief: who said it, how sure it was, and when.
 */
public interface SourceProb {

    /**
     * The kind of agent behind a source.  Learners, gold (human) input and bootstrap seeds are all
     * evidence; tags and promotions are not.
     */
    enum AgentType {
        LEARNER, GOLD, EVIDENCE, TAG, PROMOTER, BOOTSTRAP;

        public boolean matches(AgentType want) {
            if (this == want) return true;
            return want == EVIDENCE && (this == LEARNER || this == GOLD || this == BOOTSTRAP);
        }
    }

    double getProb();
    String getAgent();
    AgentType getAgentType();
    boolean matchesAgentType(AgentType want);
    String getDateString();
    int getIteration();
    String getComment();
    int getUpdateIteration();
    String getCompoundSource();
}
