/*
 * Carries one put of a value into a slot as data: it is built in code or parsed from a
 * command-file line, changed through getters and setters, and written back by toXML. Optional
 * source details (name, agent type, date, iteration, probability, comment) travel with it. Unset
 * ones keep markers (null, -1, empty) that toXML tests to leave fields out.
 */
package edu.cmu.ml.rtw.kb;

import java.util.List;
import java.util.Map;

/**
 * Puts a value in a slot of an entity (the entity being a path of names: an entity and maybe
 * slots), optionally with one source.  By default entity and value are literal strings, whose
 * normalized names are the entities concerned (see KBfromTextFile).
 */
public class RTWPutValueCommand extends TheoCommand {
    /**
     * The entity as path names, an entity possibly followed by slots; null only when built from a
     * null location.
     */
    protected List<String> entity;
    protected String slot;
    protected RTWValue value;
    protected boolean entityIsLiteral = true;
    protected boolean valueIsLiteral = true;
    protected boolean deleteFirst = false;
    protected boolean NELLDefinition = false;
    /**
     * null means the put carries no source; toXML then writes iteration and comment only if they
     * were set.
     */
    protected String sourceName = null;
    protected SourceProb.AgentType agentType = null;
    protected String sourceDate = null;
    protected int iteration = -1;
    /**
     * Boxed so that null can mark no probability; setProbability takes a primitive and cannot put
     * it back to null.
     */
    protected Double probability = null;
    protected String comment = "";
    protected String commandComment = "";

    public RTWPutValueCommand(String slot, RTWLocation entity, RTWValue value) {
        this.slot = slot;
        this.entity = entity == null ? null : pathOf(entity);
        this.value = value;
    }

    public RTWPutValueCommand(String slot, RTWLocation entity, RTWValue value, double probability, String sourceName,
            SourceProb.AgentType agentType, String sourceDate, int iteration, String comment) {
        this(slot, entity, value);
        this.probability = probability;
        this.sourceName = sourceName;
        this.agentType = agentType;
        this.sourceDate = sourceDate;
        this.iteration = iteration;
        // A null comment is stored as empty, as the setters do, so toXML's isEmpty test has a
        // string to work on.
        this.comment = comment == null ? "" : comment;
    }

    /** A command from its line in a Theo commands file. */
    public RTWPutValueCommand(String line) {
        Map<String, String> f = parseFields(line);
        if (!"RTWPutValue".equals(f.get("name")))
            throw new RuntimeException("Not an RTWPutValue command: " + line);
        entity = parsePath(f.get("entity"));
        slot = f.get("slot");
        value = f.containsKey("value") ? RTWValue.parse(f.get("value")) : null;
        // Boolean.parseBoolean gives false for a missing field, unlike the field default of true,
        // which is why toXML always writes both literal flags.
        entityIsLiteral = Boolean.parseBoolean(f.get("entityIsLiteral"));
        valueIsLiteral = Boolean.parseBoolean(f.get("valueIsLiteral"));
        // A missing flag reads as false, which is the field default, so toXML writes these two
        // flags only when they are true.
        deleteFirst = Boolean.parseBoolean(f.get("deleteFirst"));
        NELLDefinition = Boolean.parseBoolean(f.get("NELLDefinition"));
        sourceName = f.get("source");
        // Enum valueOf throws on a name that is not an AgentType constant.
        if (f.containsKey("agentType")) agentType = SourceProb.AgentType.valueOf(f.get("agentType"));
        sourceDate = f.get("date");
        // An absent field keeps -1, the same marker toXML tests to omit it, so a round trip
        // preserves the value.
        if (f.containsKey("iteration")) iteration = Integer.parseInt(f.get("iteration"));
        if (f.containsKey("probability")) probability = Double.valueOf(f.get("probability"));
        if (f.containsKey("comment")) comment = f.get("comment");
        if (f.containsKey("commandComment")) commandComment = f.get("commandComment");
    }

    /** cmd as an RTWPutValueCommand. */
    public static RTWPutValueCommand castFrom(TheoCommand cmd) {
        // A plain cast, so any other TheoCommand throws ClassCastException.
        return (RTWPutValueCommand) cmd;
    }

    @Override public String toXML() {
        StringBuilder sb = start("RTWPutValue");
        field(sb, "entity", pathText(entity));
        field(sb, "slot", slot);
        field(sb, "value", value == null ? null : value.toMachineString());
        field(sb, "entityIsLiteral", entityIsLiteral);
        field(sb, "valueIsLiteral", valueIsLiteral);
        if (deleteFirst) field(sb, "deleteFirst", true);
        if (NELLDefinition) field(sb, "NELLDefinition", true);
        field(sb, "source", sourceName);
        field(sb, "agentType", agentType);
        field(sb, "date", sourceDate);
        // Example: with no source and iteration -1 the field is left out and reads back as -1;
        // iteration 5 with no source is still written.
        if (sourceName != null || iteration != -1) field(sb, "iteration", iteration);
        field(sb, "probability", probability);
        // Written whenever there is a source, even if empty, so a sourced command keeps its empty
        // comment explicitly.
        if (sourceName != null || !comment.isEmpty()) field(sb, "comment", comment);
        if (!commandComment.isEmpty()) field(sb, "commandComment", commandComment);
        return sb.append("</command>").toString();
    }

    public List<String> getEntity() { return entity; }
    public void setEntity(RTWLocation entity) { this.entity = pathOf(entity); }
    public String getSlot() { return slot; }
    public void setSlot(String slot) { this.slot = slot; }
    public RTWValue getValue() { return value; }
    public void setValue(RTWValue value) { this.value = value; }
    public boolean getEntityIsLiteral() { return entityIsLiteral; }
    public void setEntityIsLiteral(boolean b) { entityIsLiteral = b; }
    public boolean getValueIsLiteral() { return valueIsLiteral; }
    public void setValueIsLiteral(boolean b) { valueIsLiteral = b; }
    public boolean getDeleteFirst() { return deleteFirst; }
    public void setDeleteFirst(boolean b) { deleteFirst = b; }
    public boolean getNELLDefinition() { return NELLDefinition; }
    public void setNELLDefinition(boolean b) { NELLDefinition = b; }
    public String getSourceName() { return sourceName; }
    public void setSourceName(String s) { sourceName = s; }
    public SourceProb.AgentType getAgentType() { return agentType; }
    public void setAgentType(SourceProb.AgentType t) { agentType = t; }
    public String getSourceDate() { return sourceDate; }
    public void setSourceDate(String s) { sourceDate = s; }
    public int getIteration() { return iteration; }
    public void setIteration(int i) { iteration = i; }
    public Double getProbability() { return probability; }
    public void setProbability(double p) { probability = p; }
    public String getComment() { return comment; }
    public void setComment(String s) { comment = s == null ? "" : s; }
    public String getCommandComment() { return commandComment; }
    public void setCommandComment(String s) { commandComment = s == null ? "" : s; }
}
