package edu.cmu.ml.rtw.kb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SourceProb that also has the older one-string form of a source, the compound source
 * "agent-Iter:iteration-date-comment", which the KB browser shows and spreadsheets bring back.
 */
public class OldSourceProb extends AbstractSourceProb {

    protected static final Pattern compoundPattern = Pattern.compile("^(.*?)-Iter:(-?\\d+)-([^-]*)-(.*)$", Pattern.DOTALL);

    public OldSourceProb(double prob, int iteration, String dateString, String agent,
            AgentType agentType, String comment, int updateIteration) {
        super(prob, iteration, dateString, agent, agentType, comment, updateIteration);
    }

    public OldSourceProb(SourceProb sp) {
        this(sp.getProb(), sp.getIteration(), sp.getDateString(), sp.getAgent(), sp.getAgentType(),
                sp.getComment(), sp.getUpdateIteration());
    }

    @Override public String getCompoundSource() {
        return agent + "-Iter:" + iteration + "-" + dateString + "-" + comment;
    }

    @Override public String toString() {
        return toString(getCompoundSource());
    }

    /**
     * The SourceProb of a compound source.  The agent "MBL" is the promoter; every other agent is
     * evidence.  A source not in the compound form is an error unless lenient is set, in which
     * case the whole string is taken as the agent (iteration -1, empty date and comment).
     */
    public static OldSourceProb fromCompoundSource(double prob, String source, boolean lenient) {
        Matcher m = compoundPattern.matcher(source);
        String agent, date = "", comment = "";
        int iteration = -1;
        if (m.matches()) {
            agent = m.group(1);
            iteration = Integer.parseInt(m.group(2));
            date = m.group(3);
            comment = m.group(4);
        } else if (lenient) {
            agent = source;
        } else {
            throw new RuntimeException("Malformed compound source \"" + source + "\"");
        }
        AgentType type = agent.equals("MBL") ? AgentType.PROMOTER : AgentType.EVIDENCE;
        return new OldSourceProb(prob, iteration, date, agent, type, comment, iteration);
    }
}
