package edu.cmu.ml.rtw.kb;

import java.io.File;

/**
 * Holds written commands in a temporary commands file rather than in memory.
 */
public class TheoCommandDiskBuffer extends TheoCommandOutputStream {
    protected File file;
    protected TheoCommandsFileWriter writer;

    public TheoCommandDiskBuffer() {
        try {
            file = File.createTempFile("theocommands", ".tcf");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException("Creating a temporary commands file", e);
        }
        writer = new TheoCommandsFileWriter(file.getPath());
    }

    @Override public synchronized void write(TheoCommand cmd) {
        writer.write(cmd);
    }

    @Override public synchronized void rewind() {
        writer.rewind();
    }

    /** Ends writing and reads the buffered commands back. */
    public synchronized TheoCommandInputStream getInputStream() {
        writer.close();
        return new TheoCommandsFileReader(file);
    }
}
