/*
 * Converts a WARC archive into plain text, one line per document. main builds a WARCTool and calls
 * run, which handles -h/--help with GNU getopt and then fills mode, input and output from up to
 * three positional arguments, with input and output defaulting to /dev/stdin and /dev/stdout. The
 * only mode accepted is warc2text, which sends control to warc2Text. warc2Text reads records in
 * sequence through WARCUtil, extracts text with HTMLUtil and prints each result as the document
 * ID, a tab and the text. Exit status is 0 after help, 1 for a bad command line, and 2 for any
 * Exception that reaches main.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.lemurproject.WarcRecord;
import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.util.WARCUtil;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/** Driver for manipulating WARC files.
 *
 * See the docstrings in the usage string or the Usage(String) method
 * for details.
 */
public class WARCTool {
    /**
     * Used only by main, to log the exception that ends the run with status 2.
     */
    private static final Logger log = Logger.getLogger(WARCTool.class);

    /** Given a WARC file, write all of the contained documents as
     * plaintext, where the first token on the line is a document ID
     * and the rest of the tokens are words from the document
     * separated by space characters.  Newlines will be replaced with
     * space characters.
     */
    protected void warc2Text(String inputName, String outputName) {
        try {
            // Records are read one after another from this single stream, so each
            // getNextWarcRecord call continues where the previous one stopped.
            DataInputStream in = new DataInputStream(new FileInputStream(inputName));
            PrintStream out = new PrintStream(new FileOutputStream(outputName));
            // Both helpers are created once and reused for every record in the file.
            WARCUtil warcUtil = new WARCUtil();
            HTMLUtil htmlUtil = new HTMLUtil();

            while(true) {
                WarcRecord wr = warcUtil.getNextWarcRecord(in);
                // A null record is taken as the end of input and ends the loop.
                if (wr==null) break;

                // The ID is read outside the inner try so the error message below can name the
                // failing document.
                final String docid = warcUtil.getDocID(wr);
                try {
                    String content = warcUtil.getContent(wr);
                    // A record with no content is skipped and writes no output line.
                    if (content == null) continue;
                    content = htmlUtil.extractTextFromWebReply(content, docid);
                    // The regex matches line feeds only, so carriage returns and tabs stay in the
                    // text. For example, ID D1 with text "a\nb" prints as "D1<TAB>a b".
                    content = content.replaceAll("\n", " ");
                    out.println(docid + "\t" + content);
                } catch (Exception e) {
                    // A failure on any single document stops the whole conversion. The document ID
                    // is attached here, and the outer catch wraps the error again with the file
                    // names.
                    throw new RuntimeException("For document " + docid, e);
                }
            }

            // Closing the PrintStream flushes its buffered output to the file.
            out.close();
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("warc2Text(\"" + inputName + "\", \"" + outputName + "\"", e);
        }
    }

    /**
     * Only prints the help text to stdout. The caller picks the exit code: 0 for --help, 1 when no
     * mode was given.
     */
    protected void Usage(String progname) {
        System.out.print("Commandline access to things to do with WARC files                              \n" +
                           "                                                                                \n" +
                           "Usage:                                                                          \n" +
                           " " + progname + " <mode> [<infile>] [<outfile>]                                 \n" +
                           "                                                                                \n" +
                           "where                                                                           \n" +
                           " <mode>         Selects mode of operation.  One of:                             \n" +
                           "                  warc2text: Extract plaintext from the HTML documents found in \n" +
                           "                    <infile>, and write each one out on a single line prefixed  \n" +
                           "                    by its document ID and a tab character.  Newlines found in  \n" +
                           "                    the document text will be converted to space characters.    \n" +
                           "                    with space characters.  Documents not containing            \n" +
                           "                    sufficiently-legitimate content may be variously skipped or \n" +
                           "                    empty.                                                      \n" +
                           "                                                                                \n" +
                           " <infile>       File to use for input.  STDIN is used by default.               \n" +
                           " <outfile>      File to use for output.  STDOUT is used by default.             \n" +
                           "                                                                                \n" +
                           " The reason this doesn't have a warc2html mode is because not all documents in a\n" +
                           " WARC file will be HTML, and our code can and does attempt to extract           \n" +
                           " legitimate text from them.  It'd be extra work to refactor things so as to be  \n" +
                           " able to return only real HTML as well as all extractable text.                 \n" +
                           "                                                                                \n" +
                           " The output may contain substantial amounts of garbage.  Thusfar, we've         \n" +
                           " preferred very high recall from this code because it passes through additional \n" +
                           " NLP stages responsible for identifying legitimate sentences and suchlike.      \n" +
                           "");
    }

    protected void run(String[] args) throws Exception {
        // Keeps the simple class name, so edu.cmu.ml.rtw.tools.WARCTool becomes WARCTool. This
        // name is used in the usage text and in getopt's error messages.
        final String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.') + 1);
        String mode = null;
        String inputName = null;
        String outputName = null;
        StringBuffer longbuffer = new StringBuffer();

        // LongOpt's only (ala GNU getopt)
        LongOpt[] longopts = new LongOpt[1];
        // --help returns the same code 'h' as the short option, so one switch case handles both.
        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, (int)'h');

        // Consume the second-level commandline arguments (anything starting with --).
        Getopt g = new Getopt(progname, args, "h", longopts);
        {
            int c;
            // getopt returns -1 once options are used up, and getOptind then gives the index of
            // the first argument left over for the positional loop.
            while ((c = g.getopt()) != -1) {
                switch(c) {
                case 0: { // long option
                    switch (g.getLongind()) {
                    default: throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
                    }
                }
                // Help stops the program at once with status 0, before any positional argument is
                // checked.
                case 'h': Usage(progname); System.exit(0); break;
                case '?': System.exit(1); break; // getopt() already printed an error
                default: throw new RuntimeException("Internal Error: Unforseen return '"+(char)c+"' from getopt");
                }
            }
        }

        // Consume first-level commandline arguments (anything not starting  with --
        for(int i=g.getOptind();i<args.length;i++) {
            // Positional arguments fill mode, then inputName, then outputName. For example,
            // "warc2text in.warc" sets mode and inputName and leaves the output at its default.
            String arg = args[i];
            if (mode==null) mode=arg;
            else if (inputName==null) inputName=arg;
            else if (outputName==null) outputName=arg;
            else {
                // A fourth positional argument is rejected with exit status 1.
                System.err.println("Too many commandline arguments.  Use --help for help.");
                System.exit(1);
            }
        }
        // Without a mode there is nothing to run, so usage is printed and the exit status is 1.
        if (mode==null) {
            Usage(progname);
            System.exit(1);
        }
        // The defaults are device paths, so FileInputStream and FileOutputStream reach the
        // standard streams on systems that provide /dev/stdin and /dev/stdout.
        if (inputName==null) inputName="/dev/stdin";
        if (outputName==null) outputName="/dev/stdout";

        // The match is exact and case-sensitive. Any other mode throws, and main turns that into
        // exit status 2.
        if (mode.equals("warc2text")) {
            warc2Text(inputName, outputName);
            return;
        } else {
            throw new RuntimeException("Unrecognized mode \"" + mode + "\"");
        }
    }

    public static void main(String[] args) throws Exception {
        try {
            // All work runs on a fresh instance. The class keeps no fields, so each run starts
            // from the same state.
            final WARCTool me = new WARCTool();
            me.run(args);
        } catch (Exception e) {
            // Only Exception and its subclasses are caught here. Errors propagate without this log
            // entry or the status 2 exit.
            log.fatal("Uncaught exception", e);
            System.exit(2);
        };
    }
}
