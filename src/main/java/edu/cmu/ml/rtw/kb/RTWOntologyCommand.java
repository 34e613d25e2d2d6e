package edu.cmu.ml.rtw.kb;

/**
 * An ontology change in a Theo commands file, kept as written.  No KB loader carries these out.
 */
public class RTWOntologyCommand extends TheoCommand {
    protected final String xml;

    /** A command from its line in a Theo commands file. */
    public RTWOntologyCommand(String line) {
        if (!"RTWOntology".equals(parseFields(line).get("name")))
            throw new RuntimeException("Not an RTWOntology command: " + line);
        xml = line.trim();
    }

    @Override public String toXML() {
        return xml;
    }
}
