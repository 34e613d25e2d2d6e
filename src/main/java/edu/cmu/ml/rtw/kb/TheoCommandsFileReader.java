/*
 * Parses a Theo commands file into typed command objects, choosing the class by the name inside
 * each line's <command><name> element. The file is a "<commands>" header line, then one command
 * per line, then an optional "</commands>" footer. One command is read ahead into nextCmd: open
 * primes it, hasNext only checks it for null, and next hands it out before reading the following
 * line. Line counters track the position for error messages, and main checks a file by reading it
 * all the way through.
 */
package edu.cmu.ml.rtw.kb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TheoCommandsFileReader extends TheoCommandInputStream {

  private static Logger log = Logger.getLogger(TheoCommandsFileReader.class);
  
  protected String filename;
  protected BufferedReader br = null; 
  protected int lineCount;
  protected TheoCommand nextCmd = null;
  protected int prevLineCount;

  /**
   * Returns null at end of input or at the "</commands>" line, which stops reading even if more
   * lines follow. Any failure, including a malformed line or an unknown name, is rethrown wrapped
   * with getPositionString, which reports prevLineCount rather than the line just read.
   */
  protected synchronized TheoCommand readNext() {
    if (br == null)
      throw new RuntimeException("No commands file is open");
    try {
      String line = br.readLine();
      if (line == null)
	return null;
      lineCount++;

      if (line.equals("</commands>"))
	return null;
      
      Matcher m = cmdPattern.matcher(line);
      if (!m.find())
	throw new RuntimeException("Malformed Theo command (\"" + line + "\")");
      String name = m.group(1);
      // The whole raw line goes to the matching command's constructor, which does its own parsing.
      if (name.equals("RTWPutValue"))
	return new RTWPutValueCommand(line);
      if (name.equals("RTWDelete"))
	return new RTWDeleteCommand(line);
      if (name.equals("RTWOntology"))
	return new RTWOntologyCommand(line);
      if (name.equals("RTWRename"))
	return new RTWRenameCommand(line);
      if (name.equals("RTWMeta")) {
	return new RTWMetaCommand(line);
      }
      throw new RuntimeException("Unrecognized Theo command name \"" + name + "\"");
    } catch (Exception e) {
      throw new RuntimeException(getPositionString(), e);
    }
  }

  protected void finalize() throws Throwable {
    close();
  }

  public TheoCommandsFileReader() {
  }

  public TheoCommandsFileReader(String filename) {
    open(filename);
  }

  public TheoCommandsFileReader(File file) {
    open(file);
  }

  /**
   * The first line must be exactly "<commands>", but an empty file passes and yields no commands.
   * Afterwards lineCount is the number of the next line to read, 2 just after the header. Because
   * the first command is read here, a bad first line makes open fail; the catch closes first, so
   * br is null again and the reader can be reopened.
   */
  public synchronized void open(String filename) {
    if (br != null)
      throw new RuntimeException("Already open");
    try {
      this.filename = filename;
      br = new BufferedReader(new FileReader(filename));
      lineCount = 1;
      
      String line = br.readLine();
      if (line != null && !line.equals("<commands>"))
	throw new RuntimeException(filename + " does not appear to be a Theo " +
				   "commands file");
      lineCount++;
      
      nextCmd = readNext();
      prevLineCount = -1;
    } catch (Exception e) {
      try {
        close();
      } catch (Exception e2) {
      }
      throw new RuntimeException("Opening " + filename, e);
    }
  }

  /**
   * Differs from open(String) only in keeping the file's name without its directory for messages.
   */
  public synchronized void open(File file) {
    if (br != null)
      throw new RuntimeException("Already open");
    try {
      filename = file.getName();
      br = new BufferedReader(new FileReader(file));
      lineCount = 1;
      
      String line = br.readLine();
      if (line != null && !line.equals("<commands>"))
	throw new RuntimeException(filename + " does not appear to be a Theo " +
				   "commands file");
      lineCount++;
      
      nextCmd = readNext();
      prevLineCount = -1;
    } catch (Exception e) {
      try {
        close();
      } catch (Exception e2) {
      }
      throw new RuntimeException("Opening " + filename, e);
    }
  }

  /**
   * br is nulled in finally, so even a failed close leaves the reader reopenable; clearing nextCmd
   * makes hasNext false.
   */
  public synchronized void close() {
    if (br != null) {
      try {
	br.close();
      } catch (Exception e) {
	throw new RuntimeException("Closing " + filename, e);
      } finally {
	br = null;
      }
    }
    nextCmd = null;
  }

  public synchronized boolean hasNext() {
    return nextCmd != null;
  }

  public synchronized TheoCommand next() {
    if (!hasNext())
      throw new NoSuchElementException();
    TheoCommand willReturn = nextCmd;
    // Taken before the lookahead read, and used by getPositionString; it stays -1 until the first
    // call to next.
    prevLineCount = lineCount;
    nextCmd = readNext();
    return willReturn;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public String getPositionString() {
    if (br == null)
      return null;
    return filename + ":" + prevLineCount;
  }
  
  /**
   * Exit codes are 1 for usage, 0 for success, 3 for zero commands with -z, and 2 for any
   * exception, parse errors included. Only the first argument is checked for "-z".
   */
  public static void main(String[] args) throws Exception {
    try {
      if (args.length != 1 && args.length != 2) {
        System.out.println("Reads a Theo commands file and aborts with non-zero return code if there's");
        System.out.println("something along the lines of a syntax error that makes it impossible to read");
        System.out.println("all the way through.");
        System.out.println("");
        System.out.println("USAGE: TheoCommandsFileReader [-z] <theo commands file>");
        System.out.println("");
        System.out.println("If -z is given, then a file with zero commands will result in a non-zero");
        System.out.println("code.");
        System.exit(1);
      }

      boolean zeroIsError = false;
      String theoCmdsFile = args[0];
      if (theoCmdsFile.equals("-z")) {
        zeroIsError = true;
        theoCmdsFile = args[1];
      }

      TheoCommandsFileReader reader = new TheoCommandsFileReader(theoCmdsFile);

      int numCmds = 0;
      while (reader.hasNext()) {
        ++numCmds;
        // Prints progress once per million commands; for example, the 2,000,000th prints "2M...".
        if (numCmds % 1000000 == 0) System.out.println((numCmds / 1000000) + "M...");
        reader.next();
      }

      reader.close();

      System.out.println("Successfully read " + numCmds + " Theo commands and did nothing at all with them.");
      if (numCmds == 0 && zeroIsError) { 
        System.out.println("Considering zero commands to be an error condition!");
        System.exit(3);
      }
      System.exit(0);
    } catch (Exception e) {
      log.fatal("Uncaught exception", e);
      System.exit(2);
    }
  }
  
  /**
   * Leading whitespace, such as the tab the writer puts first, is allowed;
   * "\t<command><name>RTWDelete</name>..." captures "RTWDelete".
   */
  protected static Pattern cmdPattern = Pattern.compile("^\\s*<command><name>([^<]+)</name>");
}
