package edu.cmu.ml.rtw.util.processexec;

import java.util.ArrayList;
import java.util.List;

/**
 * What to run for an IncrementalInputProcessExecutor: a name for messages, the command, the
 * directory to run it in ("" for the current one) and the charset of its stdin and stdout ("" for
 * UTF-8).
 */
public class ProcessConfig {
    protected final String name;
    protected final List<String> command;
    protected final String workingDir;
    protected final String charset;

    public ProcessConfig(String name, List<String> command, String workingDir, String charset) {
        this.name = name;
        this.command = new ArrayList<String>(command);
        this.workingDir = workingDir;
        this.charset = charset;
    }

    public String getName() { return name; }
    public List<String> getCommand() { return command; }
    public String getWorkingDir() { return workingDir; }

    public String getCharset() {
        return charset == null || charset.length() == 0 ? "UTF-8" : charset;
    }

    @Override
    public String toString() {
        return name + " " + command;
    }
}
