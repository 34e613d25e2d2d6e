package edu.cmu.ml.rtw.kb;

/**
 * A note in a Theo commands file about the run that wrote it.  It is kept as written and changes
 * nothing in the KB.
 */
public class RTWMetaCommand extends TheoCommand {
    protected final String xml;

    /** A command from its line in a Theo commands file. */
    public RTWMetaCommand(String line) {
        if (!"RTWMeta".equals(parseFields(line).get("name")))
            throw new RuntimeException("Not an RTWMeta command: " + line);
        xml = line.trim();
    }

    @Override public String toXML() {
        return xml;
    }

    public void execute() {
    }
}
