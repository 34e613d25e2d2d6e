/*
 * Reads lines from the file at the context path given by TwitterMiningConf and wraps each line as
 * a Context or a RelationContext. Both getters consume the same reader, so mixing calls splits one
 * file between the two types. At end of file they close the streams and return null.
 */
package edu.cmu.ml.rtw.mapred.pt.CommonClasses;

import edu.cmu.ml.rtw.mapred.pt.ToCategory.Context;
import edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation.RelationContext;
import edu.cmu.ml.rtw.mapred.pt.misc.TwitterMiningConf;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextReader {

    private DataInputStream input;
    private BufferedReader buffReader;

    /**
     * Closes the reader if it is still open and sets it to null, so a repeated call does nothing;
     * a close failure is logged, not thrown.
     */
    public void clear() {
        try {
            try {
                if (buffReader != null) {
                    buffReader.close();
                    buffReader = null;
                }
            } catch (IOException ex) {
                Logger.getLogger(ContextReader.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (buffReader != null) {
                buffReader.close();
                buffReader = null;
            }
        } catch (IOException ex) {
            Logger.getLogger(ContextReader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Any failure, including one while building the configuration, is logged and rethrown as an
     * IOException wrapping the cause.
     */
    public ContextReader() throws IOException {
        try {
            TwitterMiningConf tmConf = new TwitterMiningConf();
            FileInputStream fstream = new FileInputStream(tmConf.getContextPath());
            input = new DataInputStream(fstream);
            buffReader = new BufferedReader(new InputStreamReader(input));
        } catch (Throwable ex) {
            Logger.getLogger(ContextReader.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }

    /**
     * Returns null once the file is exhausted; the reader is closed then but not set to null, so a
     * later call reads a closed BufferedReader and throws IOException.
     */
    public Context getNextContext() throws IOException {
        String line = "";
        if ((line = buffReader.readLine()) != null) {
            return new Context(line);
        } else {
            buffReader.close();
            input.close();
            return null;
        }
    }
    
    
    /**
     * Shares the reader and end-of-file handling with getNextContext, but builds a RelationContext
     * from the line.
     */
    public RelationContext getNextRelationContext() throws IOException {
        String line = "";
        if ((line = buffReader.readLine()) != null) {
            return new RelationContext(line);
        } else {
            buffReader.close();
            input.close();
            return null;
        }
    }
}
