/*
 * Writes commands in the format the reader parses. open writes a "<commands>" header line, each
 * write emits a tab, one command's XML and a line separator, and close appends "</commands>".
 * write picks the writeCmd overload by the command's runtime class, and rewind closes and reopens
 * the same path to start the file over.
 */
package edu.cmu.ml.rtw.kb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class TheoCommandsFileWriter extends TheoCommandOutputStream {

  private static Logger log = Logger.getLogger(TheoCommandsFileWriter.class);
  
  protected String filename;
  protected int lineCount;
  protected BufferedWriter bw = null;

  public TheoCommandsFileWriter() {
    bw = null;
  }

  public TheoCommandsFileWriter(String filename) {
    bw = null;
    open(filename);
  }

  protected void finalize() throws Throwable {
    close();
  }
  
  public synchronized void open(String filename) {
    if (bw != null)
      throw new RuntimeException("Already open");
    try {
      this.filename = filename;
      bw = new BufferedWriter(new FileWriter(filename));
      lineCount = 0;
   
      bw.write("<commands>\n");
    } catch (Exception e) {
      throw new RuntimeException("Opening " + filename, e);
    }
  }

  /**
   * The full path is kept, not just the name, because rewind reopens the file from this string.
   */
  public synchronized void open(File file) {
    if (bw != null)
      throw new RuntimeException("Already open");
    try {
      filename = file.getPath();
      bw = new BufferedWriter(new FileWriter(file));
      lineCount = 0;
   
      bw.write("<commands>\n");
    } catch (Exception e) {
      throw new RuntimeException("Opening " + filename, e);
    }
  }

  /**
   * The footer write sits in an inner try so the stream is closed even if writing the footer
   * fails, and bw is nulled in both cases so isOpen turns false.
   */
  public synchronized void close() {
    if (bw != null) {
      try {
	try {
	  bw.write("</commands>\n");
	} finally {
	  bw.close();
	}
      } catch (Exception e) {
	throw new RuntimeException("Closing " + filename, e);
      } finally {
	bw = null;
      }
    }
  }

  public synchronized boolean isOpen() {
    return bw != null;
  }

  protected synchronized void writeCmd(RTWPutValueCommand cmd) throws IOException {
    bw.write(cmd.toXML());
  }

  protected synchronized void writeCmd(RTWDeleteCommand cmd) throws IOException {
    bw.write(cmd.toXML());
  }

  protected synchronized void writeCmd(RTWRenameCommand cmd) throws IOException {
    bw.write(cmd.toXML());
  }

  protected synchronized void writeCmd(RTWOntologyCommand cmd) throws IOException {
    bw.write(cmd.toXML());
  }

  protected synchronized void writeCmd(RTWMetaCommand cmd) throws IOException {
    bw.write(cmd.toXML());
  }

  /**
   * The reader parses one command per line, so the tab prefix and the trailing newLine put each
   * command on a line of its own.
   */
  public synchronized void write(TheoCommand cmd) {
    if (bw == null)
      throw new RuntimeException("No commands file is open");
    try {
      bw.write("\t");
      if (cmd instanceof RTWPutValueCommand)
	writeCmd((RTWPutValueCommand)cmd);
      else if (cmd instanceof RTWDeleteCommand)
	writeCmd((RTWDeleteCommand)cmd);
      else if (cmd instanceof RTWRenameCommand)
	writeCmd((RTWRenameCommand)cmd);
      else if (cmd instanceof RTWOntologyCommand)
	writeCmd((RTWOntologyCommand)cmd);
      else if (cmd instanceof RTWMetaCommand)
	writeCmd((RTWMetaCommand)cmd);
      else
	throw new RuntimeException("Internal Error: Unkown TheoCommand " +
				   "subclass " + cmd.getClass().getName());
      bw.newLine();
    } catch (Exception e) {
      throw new RuntimeException("Writing to " + filename, e);
    }
  }
  
  /**
   * Does nothing when closed; otherwise the reopened FileWriter truncates the file, dropping every
   * command written so far, and writes a fresh header.
   */
  public synchronized void rewind() {
    if (isOpen()) {
      close();
      open(filename);
    }
  }
}
