/*
 * Holds one probability record for a KB value: the probability, the iteration, a date string, the
 * agent and its type, a comment, and the iteration of the last update. The class converts such
 * records to and from an eight-element RTWValue list, and to and from that list's UTF-8 string
 * form through KbUtility. fromMachineString parses the string and hands the value to fromRTWValue,
 * which rebuilds the record. Plain toString always throws. The readable form comes from
 * toString(String), which takes the compound source as an argument because this class stores none.
 */
package edu.cmu.ml.rtw.kb;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Simple implementation of SourceProb, utility for subclasses and serialization/deserialization.
 *
 */
public class AbstractSourceProb implements SourceProb, Serializable  {
    private static final Logger log = Logger.getLogger(AbstractSourceProb.class);

    protected double prob;
    protected int iteration;
    protected String dateString; 
    protected String agent;
    protected AgentType agentType;
    protected String comment;
    /**
     * When a record is read back from a seven-element list, this takes the value of iteration.
     */
    protected int updateIteration;
 
    public AbstractSourceProb(double prob, int iteration, String dateString, 
	    String agent, AgentType agentType, String comment, 
	    int updateIteration) {
	this.prob = prob;
	this.iteration = iteration;
	this.dateString = dateString;
	this.agent = agent;
	this.agentType = agentType;
	this.comment = comment;
	this.updateIteration = updateIteration;
    }

    /**
     * Always throws a RuntimeException, because this class keeps no compound source.
     */
    public String getCompoundSource() {
	throw new RuntimeException("Compound source not available from AbstractSourceProb"); 
    }

    public double getProb() {
	return prob;
    }

    public String getAgent() {
	return agent;
    }

    public AgentType getAgentType() {
	return agentType;
    }

    
    /**
     * Delegates to AgentType.matches on this record's own agent type.
     */
    public boolean matchesAgentType(AgentType want) {
	return this.getAgentType().matches(want);
    }

    public String getDateString() {
	return dateString;
    }

    public int getIteration() {
	return iteration;
    }

    public String getComment() {
	return comment;
    }

    public int getUpdateIteration() {
	return updateIteration;
    }

    /**
     * Always throws. The readable form is built by toString(String) instead.
     */
    public String toString() {
	throw new RuntimeException("This sould be overridden"); 
    }

    /**
     * Each of the six known agent types adds its name in parentheses, and any other value,
     * including null, throws. Example: prob 0.9, source "s", LEARNER gives "[p=0.9 s (LEARNER)]".
     */
    public String toString(String compoundSource) {
	StringBuilder ret = new StringBuilder();
        ret.append("[p=").append(this.getProb())
	   .append(" ").append(compoundSource);

	AgentType agentType = this.getAgentType();

	if (agentType == AgentType.LEARNER) {
	    ret.append(" (LEARNER)]");
	}
	else if (agentType == AgentType.GOLD) {
	    ret.append(" (GOLD)]");
	}
	else if (agentType == AgentType.EVIDENCE) {
	    ret.append(" (EVIDENCE)]");
	}
	else if (agentType == AgentType.TAG) {
	    ret.append(" (TAG)]");
	}
	else if (agentType == AgentType.PROMOTER) {
	    ret.append(" (PROMOTER)]");
	}
	else if (agentType == AgentType.BOOTSTRAP) {
	    ret.append(" (BOOTSTRAP)]");
	}
	else {
	    throw new RuntimeException("Unrecognized AgentType " + agentType);
	}
	return ret.toString();
    }

    /**
     * Serialize an SourceProb as a utf8() of an RTWValue
     */
    public static String toMachineString(SourceProb sp) {
	RTWValue machineObj = toRTWValue(sp);
	return new String(KbUtility.RTWValueToUTF8(machineObj));
    }


    /**
     * Build a structured RTWValue from an SourceProb.
     */
    public static RTWValue toRTWValue(SourceProb sp) {
	// Element 0 is the version tag 0. Elements 1 to 7 must stay in the order that fromRTWValue
	// reads them back. The agent type is stored by its enum name.
	return new RTWImmutableListValue(
		new RTWIntegerValue(0),
		new RTWDoubleValue(sp.getProb()),
		new RTWIntegerValue(sp.getIteration()),
		new RTWStringValue(sp.getDateString()),
		new RTWStringValue(sp.getAgent()),
		new RTWStringValue(sp.getAgentType().name()),
		new RTWStringValue(sp.getComment()),
		new RTWIntegerValue(sp.getUpdateIteration())
		);
    }

    /**
     * Deserialize/create an SourceProb from a string which was built by
     * toMachineString.
     */
    public static AbstractSourceProb fromMachineString(String s) {
	try {
	    RTWValue v = KbUtility.parseRTWValue(s);
	    return fromRTWValue(v);
	}
	catch (Exception e) {
	    // Any failure, whether in parsing or in conversion, is rethrown with the input string in
	    // the message.
	    throw new RuntimeException("fromMachineString(\"" + s + "\")", e);
	}
    }

    /**
     * Deserialize/create an SourceProb from an RTWValue containing the
     * results of SourceProb.toRTWValue.
     */
    public static AbstractSourceProb fromRTWValue (RTWValue v) {
	try {
	    RTWListValue l = (RTWListValue)v;
	    // Checks the first element against the version tag 0 that toRTWValue writes.
	    if (!l.get(0).equals(0))
		throw new RuntimeException("Version indicator too high");

	    double prob = l.get(1).asDouble();
	    int iteration = l.get(2).asInteger();
	    String dateString = l.get(3).asString();
	    String agent = l.get(4).asString();
	    // An unknown name makes Enum.valueOf throw, and the catch below wraps that exception.
	    AgentType agentType = Enum.valueOf(SourceProb.AgentType.class, l.get(5).asString()); 
	    String comment = l.get(6).asString();
	    // Lists from before the eighth element existed fall back to iteration. Example: [0, 0.9,
	    // 5, d, a, LEARNER, c] gives an updateIteration of 5.
	    int updateIteration = l.size() > 7 ? 
		l.get(7).asInteger() : iteration;
	    return new AbstractSourceProb(prob, iteration, dateString,
		    agent, agentType, comment, updateIteration);
	}
	catch (Exception e) {
	    throw new RuntimeException("fromRTWValue(" + v + ")", e);
	}
    }
}
