package edu.cmu.ml.rtw.mapred.sentences;

import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.IOException;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.htmlparser.Parser;
import org.htmlparser.beans.StringBean;

public class HTMLUtil {
  private static final Logger log = Logger.getLogger(HTMLUtil.class);

  /**
   * The Parser is static and shared by every call; a fresh StringBean is made per call.
   */
  private static class SillyClass {
    private static Parser parser = new Parser();

    public String getSoSilly(String htmlDoc) throws Exception {
      StringBean sb = new StringBean();

      // parse the input HTML text
      parser.setInputHTML(htmlDoc);

      // regrettably, the StringBean cannot be reused
      // a new one had to be created each time
      // The visitor pattern is used
      parser.visitAllNodesWith (sb);

      // free up the internal page for the parser
      parser.reset();
        
      return sb.getStrings();
    }
  }

  // TODO: move this out of this class.  The static SillyClass does not look right.
  // The caller should decide when it needs HTML parsing.
  protected String parseHTML(String htmlDoc) throws Exception {
    SillyClass silly = new SillyClass();
    return silly.getSoSilly(htmlDoc);
  }

  /** Clean up some unknown characters from this document. */
  protected String sanitizeRawHTML(String input, String docID) {

    //remove carriage returns
    input = input.replace("\r", "");
    // Removes the byte-order mark U+FEFF and the noncharacters U+FFFE and U+FFFF.
    input = input.replace("\uFEFF", "");
    input = input.replace("\uFFFE", "");
    input = input.replace("\uFFFF", "");
    // Trimmed after the removals, so a leading byte-order mark or blank does not hide a leading
    // '<' from the checks that follow.
    input = input.trim();

    return input;
  }

  /**
   * Parse the input as HTML and return plain text.  Leading lines are skipped until
   * one starts with '<'.  If there is no such line, or an exception occurs, then one
   * of two approaches will be chosen based on returnRawInsteadOfEmpty:
   * <p>
   * <ol>
   * <li>If returnRawInsteadOfEmpty is false, return empty string (indicating failure)
   * <li>If returnRawInsteadOfEmpty is true, return the original input
   * </ol>
   * Otherwise, return the HTML-parsed contents as plain text.
   */
  public String extractTextFromHTML(String input, String docID, boolean returnRawInsteadOfEmpty) {
    Timer t = new Timer();
    t.start();
    // The fallback is fixed here, before sanitizing, so the raw result is the caller's unmodified
    // input.
    String fallback = "";
    if (returnRawInsteadOfEmpty)
      fallback = input;

    // Log a prefix of the input only
    String snippet = input;
    // The log snippet is at most 64 characters plus "...", with newlines escaped so it stays on
    // one log line.
    if (snippet.length() > 64)
      snippet = snippet.substring(0, 64) + "...";
    snippet = snippet.replace("\n", "\\n");

    // Clean up some unknown characters from this document.
    input = sanitizeRawHTML(input, docID);

              if(docID.contains("108108651")) {
                String snippet2 = input;
                if (snippet2.length() > 256)
                  snippet2 = snippet2.substring(0, 256) + "...";
                log.info("bkdb after resanitize:" + snippet2);
              }

    while (true) {
              if(docID.contains("108108651")) {
                String snippet2 = input;
                if (snippet2.length() > 256)
                  snippet2 = snippet2.substring(0, 256) + "...";
                log.info("bkdb looking for <:" + snippet2);
              }
      // If the document starts with '<', assume it is HTML, and parse it
      if (input.startsWith("<")) {
        String s = null;
        try {
          s = parseHTML(input);
        }
        catch (Exception e) {
          log.warn(docID + ": Exception from HTML parsing: ", e);
          // Parser exceptions are not propagated; the caller gets the fallback.
          return fallback;
        }
        if (s == null) {
              if(docID.contains("108108651")) {
                String snippet2 = input;
                if (snippet2.length() > 256)
                  snippet2 = snippet2.substring(0, 256) + "...";
                log.info("bkdb s is null:" + snippet2);
              }
          return fallback;
        }
        // Slow documents, over 30 seconds, are logged.
        if (t.getElapsedSeconds() > 30)
          log.info(docID + ": Took " + t.getElapsedSeconds() + "s in extractTextFromHTML");
        return s;
      }
      // Strip the first line and look again.
      int pos = input.indexOf("\n");
      // Stop when no newline remains. Input is trimmed, so it never starts with a newline.
      if (pos <= 0) {
        break;
      }
      // substring keeps the newline and trim drops it along with any blank lines. Each pass
      // shortens the input, so the loop ends.
      input = input.substring(pos).trim();
    }

    // if we get here, then no line of the doc starts with '<'
    boolean doLog = !returnRawInsteadOfEmpty;
    // Logged only when the caller asked for an empty string on failure.
    if (doLog)
      log.info(docID + ": No lines starting with '<', so no HTML parsing was attempted.  body=" + snippet);

          if(docID.contains("108108651")) {
            String snippet2 = input;
            if (snippet2.length() > 256)
              snippet2 = snippet2.substring(0, 256) + "...";
            log.info("bkdb returning fallback:" + snippet2);
          }
    return fallback;
  }

  /**
   * Break up and analyze the input.  Leading blank lines and any header lines are
   * skipped, and the rest is passed to extractTextFromHTML to extract plain text.  If
   * there is no content type, this is logged at debug level.
   * <p>
   * This method is useful when extracting text from the data source that come directly
   * from the web, where a line starting with 'Content-type' will be present.
   */
  public String extractTextFromWebReply(String input, String docID) {
              if(docID.equals("108108651")) {
                String snippet = input;
                if (snippet.length() > 256)
                  snippet = snippet.substring(0, 256) + "...";
                log.info("bkdb found it:" + snippet);
              }
    int pos = 0;

    // Skip leading blank lines
    while (pos < input.length()) {
      int nlpos = input.indexOf("\n", pos);
      if (nlpos < 0) {
        // Input that is empty or all whitespace returns "" with a warning.
        if (input.substring(pos).trim().equals("")) {
          log.warn(docID + ": document is all blank lines");
          return "";
        }
        break;
      }
      if (!input.substring(pos, nlpos).trim().equals("")) {
        break;
      }
      pos = nlpos + 1;
    }
    input = input.substring(pos).trim();

    String contentType = null;
    boolean gzipped = false;

    if (docID.equals("108108651")) {
      String snippet = input;
      if (snippet.length() > 256)
        snippet = snippet.substring(0, 256) + "...";
      log.info("bkdb before sanitize:" + snippet);
    }

    // Clean up some unknown characters from this document.
    input = sanitizeRawHTML(input, docID);

    if (docID.equals("108108651")) {
      String snippet = input;
      if (snippet.length() > 256)
        snippet = snippet.substring(0, 256) + "...";
      log.info("bkdb after sanitize:" + snippet);
    }

    // Input starting with '<' is taken as having no headers, and contentType stays null.
    if (!input.startsWith("<")) {
      // Attempt to find a content type line, and to know where the headers end.
              if(docID.equals("108108651"))
                log.info("bkdb first nonblank line doesn't start with <");
      pos = 0;
      while (pos < input.length()) {
        int nlpos = input.indexOf("\n", pos);
        // A header block with no blank line ending it means there is no body, so "" is returned.
        if (nlpos < 0) {
                if(docID.equals("108108651")) {
                  String snippet = input;
                  if (snippet.length() > 256)
                    snippet = snippet.substring(0, 256) + "...";
                  log.info("bkdb nothing after headers :" + snippet);
                }
          // Hit end of document without a blank line.
          return "";
        }
        // Lower-cased, so header names match in any case, and the stored content type is
        // lower-case too.
        String thisLine = input.substring(pos, nlpos).trim().toLowerCase();
        if (thisLine.equals("")) {
          pos = nlpos + 1;
          break;
        }
        // The "with space" prefix is tested first so the value has no leading space. For example,
        // "Content-Type: text/html" gives "text/html".
        if (thisLine.startsWith("content-type: ")) {
          contentType = thisLine.substring(14);
        } else if (thisLine.startsWith("content-type:")) {
          contentType = thisLine.substring(13);
        } else if (thisLine.startsWith("content-encoding: gzip")) {
          gzipped = true;
        }
        pos = nlpos + 1;
      }

      // Strip leading blank lines after the headers.
      while (pos < input.length()) {
        int nlpos = input.indexOf("\n", pos);
        if (nlpos < 0) {
          break;
        }
        if (!input.substring(pos, nlpos).trim().equals("")) {
          break;
        }
        pos = nlpos + 1;
      }
      // Nothing follows the headers.
      if (pos >= input.length()) {
        // Document is all blank lines, so no HTML content
        input = "";
      }
      else {
        input = input.substring(pos).trim();
      }
    }
    if (input.length() == 0) {
      return "";
    }

    if (docID.equals("108108651")) {
      String snippet = input;
      if (snippet.length() > 256)
        snippet = snippet.substring(0, 256) + "...";
      log.info("bkdb at gzip check :" + gzipped + ":" + snippet);
    }

    // Here we have the header and document separated
    if (contentType == null) {
      log.debug(docID + ": did not find Content-Type header");
      // A missing header shows as "null" in the log-only docID suffix below.
      contentType = "null";
    }
    docID = docID + " (Content-Type " + contentType + ")";

    // With true, the body itself is returned when no line starts with '<' or parsing fails.
    input = extractTextFromHTML(input, docID, true);

    if (docID.contains("108108651")) {
      String snippet = input;
      if (snippet.length() > 256)
        snippet = snippet.substring(0, 256) + "...";
      log.info("bkdb after extractTextFromHTML :" + snippet);
    }

    return input;
  }
  
  /**
   * Break up and analyze the input.  
   * <p>
   * This method gets the HTML from a web reply
   */
  public String extractHtmlFromWebReply(String input, String docID) {
    // Same blank-line and header stripping as extractTextFromWebReply, but the body is returned
    // without HTML parsing.
    int pos = 0;

    // Skip leading blank lines
    while (pos < input.length()) {
      int nlpos = input.indexOf("\n", pos);
      if (nlpos < 0) {
        if (input.substring(pos).trim().equals("")) {
          log.warn(docID + ": document is all blank lines");
          return "";
        }
        break;
      }
      if (!input.substring(pos, nlpos).trim().equals("")) {
        break;
      }
      pos = nlpos + 1;
    }
    input = input.substring(pos).trim();

    String contentType = null;
    boolean gzipped = false;
    
    // Clean up some unknown characters from this document.
    input = sanitizeRawHTML(input, docID);
    
    if (!input.startsWith("<")) {
      // Attempt to find a content type line, and to know where the headers end.
      pos = 0;
      while (pos < input.length()) {
        int nlpos = input.indexOf("\n", pos);
        if (nlpos < 0) {         
          // Hit end of document without a blank line.
          return "";
        }
        String thisLine = input.substring(pos, nlpos).trim().toLowerCase();
        if (thisLine.equals("")) {
          pos = nlpos + 1;
          break;
        }
        if (thisLine.startsWith("content-type: ")) {
          contentType = thisLine.substring(14);
        } else if (thisLine.startsWith("content-type:")) {
          contentType = thisLine.substring(13);
        } else if (thisLine.startsWith("content-encoding: gzip")) {
          gzipped = true;
        }
        pos = nlpos + 1;
      }

      // Strip leading blank lines after the headers.
      while (pos < input.length()) {
        int nlpos = input.indexOf("\n", pos);
        if (nlpos < 0) {
          break;
        }
        if (!input.substring(pos, nlpos).trim().equals("")) {
          break;
        }
        pos = nlpos + 1;
      }
      if (pos >= input.length()) {
        // Document is all blank lines, so no HTML content
        input = "";
      }
      else {
        input = input.substring(pos).trim();
      }
    }
    if (input.length() == 0) {
      return "";
    }
    return input;
  }

  public static void setup(JobConf conf) throws IOException {
    // Must be applied to the JobConf before submission so tasks can load the htmlparser classes.
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/htmlparser.jar"), conf);
  }

  public static void main(String[] args) throws Exception {
    String content = FileUtility.readFileIntoString("/dev/stdin");
    HTMLUtil htmlUtil = new HTMLUtil();
    // Reads all of stdin and prints the extracted text, or the input itself when no HTML is found.
    System.out.println(htmlUtil.extractTextFromHTML(content, "<stdin>", true));
  }
}
