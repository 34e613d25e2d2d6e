/*
 * Converts corpus documents into one line per document, each line being the document ID, a tab,
 * and the document's text or XML with line breaks and tabs removed. run reads the mode and the
 * paths from the command line, then expands a directory into its files, and hands each file to one
 * per-mode converter. All converters write to one shared PrintStream. Four of the converters parse
 * the whole file with org.json's XML-to-JSON conversion. The xml converter instead scans the file
 * line by line for DOC and DOCID tags. A failure in one file is logged and the remaining files are
 * still processed.
 */
package edu.cmu.ml.rtw.kbp2013.tools;

import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Tool to convert LDC documents to doc-per-line Hadoop-style format for use by
 * the likes of StandfordDocumentPreProcessor.
 *
 * This tool is obsolete as of 2015.
 *
 * Usage:
 *  LDC2DocPerLine <mode> [-a] [<infile>] [<outfile>]
 *
 * where
 *  <mode>         Selects mode of operation.  One of:
 *                   g5: Expect Gigaword 5 format like LDC2011T07
 *                   g5xml: Like g5, but emit XML instead for uniformity of input
 *                     to StanfordDocumentPreProcessor.
 *                   forumxml: I forget which input documents this is designed for,
 *                     but the output is in Stanford-friendly XML.
 *                   kbp2012: TAC 2012 KBP Source Corpus Additions Web Documents
 *                     like LDC2012E23.
 *                   xml: Expect document format in XML.  Extract document ID from
 *                     the DOCID tag.  Emit document in original XML but without
 *                     newlines and tabs.  This mode is inspired by LDC2012E23:
 *                     we'd rather have StanfordCoreNLP take it out of XML so as to
 *                     treat the timestamp as metadata for later SUTime processing.
 *  <infile>       File to use for input.  STDIN is used by default.  A directory
 *                   may be given instead, in which case all files within will be
 *                   used.
 *  <outfile>      File to use for output.  STDOUT is used by default.
 *  -a             Forces the output to be opened in 'append' mode; there was some 
 *                   strange problem with using the '>>' operator to do this.
 *
 */
public class LDC2DocPerLine {
    /**
     * Shared by run for progress messages and per-file errors, and by main for fatal errors.
     */
    private static final Logger log = Logger.getLogger(LDC2DocPerLine.class);

    /**
     * Writes one "id<TAB>text" line per DOC element, where the text is the DATELINE, the HEADLINE
     * and the TEXT body joined with ". " separators.
     */
    protected void dog5(String inputName, PrintStream out) {
        try {
            String input = FileUtility.readFileIntoString(inputName);
            // org.json turns element attributes into keys alongside child elements, which is why
            // the DOC id is read below with the key "id".
            JSONObject root = XML.toJSONObject(input);
            // org.json turns a repeated tag into a JSONArray and a lone tag into a JSONObject. So
            // a lone DOC is wrapped in an array here. Any failure here is caught
            // in run and logged, and that file is skipped.
            JSONArray docs = root.optJSONArray("DOC");
            if (docs == null)
                docs = new JSONArray().put(root.getJSONObject("DOC"));
            // Documents are written as they are read, so an exception part way through leaves the
            // earlier documents of the file already printed.
            for (int d = 0; d < docs.length(); ++d) {
                JSONObject doc = docs.getJSONObject(d);
                // getString throws when a DOC has no id attribute, which aborts the rest of this
                // file.
                String id = doc.getString("id");
                StringBuilder sb = new StringBuilder();
                // Passing a null default makes a missing DATELINE come back as null, so no stray
                // ". " is appended for it.
                String dateline = doc.optString("DATELINE", null);
                if (dateline != null)
                    sb.append(dateline + ". ");
                String headline = doc.optString("HEADLINE", null);
                if (headline != null)
                    sb.append(headline + ". ");
                // TEXT converts to an object when it contains P children, and to a plain string
                // when it holds only text. When TEXT is absent, nothing is appended.
                JSONObject text = doc.optJSONObject("TEXT");
                if (text != null) {
                    JSONArray p = text.optJSONArray("P");
                    if (p != null) {
                        for (int i = 0; i < p.length(); ++i)
                            sb.append(p.getString(i)+" ");
                    } else {
                        // A single P converts to a string rather than an array, so it is read
                        // directly.
                        sb.append(text.getString("P"));
                    }
                } else {
                    sb.append(doc.optString("TEXT", ""));
                }
                String content = sb.toString();
                // Line breaks and tabs are turned into spaces so that each document fits on one
                // output line and the tab stays the only field separator. For example, DATELINE
                // "X", HEADLINE "Y" and P ["a","b"] build "X. Y. a b ", which after collapsing and
                // trimming prints as "id<TAB>X. Y. a b".
                content = content.replace("\n", " ").replace("\r", " ").replace("\t", " ");
                // Collapse runs of spaces into a single space.
                content = content.replaceAll(" +", " ").trim();
                out.println(id+"\t"+content);
            } // loop over docs
        } catch (Exception e) {
            // Wraps any failure with the input file name so that the log in run shows which file
            // failed.
            throw new RuntimeException("dog5(\"" + inputName + "\", <out>)", e);
        }
    }

    /**
     * Takes the date from a document ID shaped like three characters, underscore, three
     * characters, underscore, then eight digits. For example, "ABC_DEF_20090102.0001" gives groups
     * 2009, 01 and 02.
     */
    protected Pattern dog5xmlPattern = Pattern.compile("..._..._(\\d\\d\\d\\d)(\\d\\d)(\\d\\d).*");

    /**
     * Builds the same flattened text as dog5, but wraps it as XML with a DATE taken from the
     * document ID.
     */
    protected void dog5xml(String inputName, PrintStream out) {
        try {
            String input = FileUtility.readFileIntoString(inputName);
            JSONObject root = XML.toJSONObject(input);
            JSONArray docs = root.optJSONArray("DOC");
            if (docs == null)
                docs = new JSONArray().put(root.getJSONObject("DOC"));
            for (int d = 0; d < docs.length(); ++d) {
                JSONObject doc = docs.getJSONObject(d);
                String id = doc.getString("id");
                String date = null;
                Matcher m = dog5xmlPattern.matcher(id);
                // An ID that does not fit dog5xmlPattern aborts the rest of the file, so no
                // document after it is emitted.
                if (!m.matches())
                    throw new RuntimeException("Pattern match failure:" + id);
                // Joins the groups into ISO form, for example "2009-01-02".
                date = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
                StringBuilder sb = new StringBuilder();
                String dateline = doc.optString("DATELINE", null);
                if (dateline != null)
                    sb.append(dateline + ". ");
                String headline = doc.optString("HEADLINE", null);
                if (headline != null)
                    sb.append(headline + ". ");
                JSONObject text = doc.optJSONObject("TEXT");
                if (text != null) {
                    JSONArray p = text.optJSONArray("P");
                    if (p != null) {
                        for (int i = 0; i < p.length(); ++i)
                            sb.append(p.getString(i)+" ");
                    } else {
                        sb.append(text.getString("P"));
                    }
                } else {
                    sb.append(doc.optString("TEXT", ""));
                }
                String content = sb.toString();
                content = content.replace("\n", " ").replace("\r", " ").replace("\t", " ");
                // Collapse runs of spaces into a single space.
                content = content.replaceAll(" +", " ").trim();
                // The output line looks like
                // "id<TAB><DOC><DATE>2009-01-02</DATE><POST>text</POST></DOC>".
                out.print(id + "\t<DOC>");
                if (date != null)
                    out.print("<DATE>" + date + "</DATE>");
                out.print("<POST>");
                out.print(content);
                out.println("</POST></DOC>");
            } // loop over docs
        } catch (Exception e) {
            throw new RuntimeException("dog5xml(\"" + inputName + "\", <out>)", e);
        }
    }

    /**
     * Matches a full timestamp such as "2012-03-04T05:06:07" and captures only the date part, here
     * "2012-03-04".
     */
    protected Pattern doforumxmlPattern = Pattern.compile("(\\d\\d\\d\\d-\\d\\d-\\d\\d)T\\d\\d:\\d\\d:\\d\\d");

    /**
     * Handles lowercase doc, headline and post tags. Each post's text, and the text of each "a"
     * element inside the post, is appended with a ". " separator. The output has the same
     * DOC/DATE/POST shape as dog5xml.
     */
    protected void doforumxml(String inputName, PrintStream out) {
        try {
            String input = FileUtility.readFileIntoString(inputName);
            JSONObject root = XML.toJSONObject(input);
            JSONArray docs = root.optJSONArray("doc");
            if (docs == null)
                docs = new JSONArray().put(root.getJSONObject("doc"));
            for (int d = 0; d < docs.length(); ++d) {
                JSONObject doc = docs.getJSONObject(d);
                String id = doc.getString("id");
                String date = null;
                StringBuilder sb = new StringBuilder();
                String headline = doc.optString("headline", null);
                if (headline != null)
                    sb.append(headline + ". ");
                // "post" converts to an array only when the tag repeats; a lone post converts to
                // an object and is wrapped in an array here.
                JSONArray posts = doc.optJSONArray("post");
                if (posts == null)
                    posts = new JSONArray().put(doc.getJSONObject("post"));
                for (int p = 0; p < posts.length(); ++p) {
                    JSONObject post = posts.getJSONObject(p);
                    // The date comes from the first post's datetime attribute only. Later posts
                    // are not checked against the pattern.
                    if (date == null) {
                        String datetime = post.getString("datetime");
                        Matcher m = doforumxmlPattern.matcher(datetime);
                        if (!m.matches())
                            throw new RuntimeException("Failed to match datetime pattern: " + datetime);
                        date = m.group(1);
                    }
                    // A post has both attributes and text, so org.json stores its text under the
                    // key "content".
                    String content = post.optString("content");
                    if (content == null)
                        throw new RuntimeException("Contentless post: " + post.toString(2));
                    sb.append(content + ". ");
                    // Like "post", an "a" element converts to an array only when it repeats. A
                    // single anchor is handled in the else branch.
                    JSONArray anchors = post.optJSONArray("a");
                    if (anchors != null) {
                        for (int a = 0; a < anchors.length(); ++a) {
                            JSONObject anchor = anchors.getJSONObject(a);
                            content = anchor.optString("content");
                            if (content != null)
                                sb.append(content + ". ");
                        }
                    } else {
                        JSONObject anchor = post.optJSONObject("a");
                        if (anchor != null) {
                            content = anchor.optString("content");
                            if (content != null)
                                sb.append(content + ". ");
                        }
                    }
                }
                String content = sb.toString();
                content = content.replace("\n", " ").replace("\r", " ").replace("\t", " ");
                // Collapse runs of spaces into a single space.
                content = content.replaceAll(" +", " ").trim();
                out.print(id + "\t<DOC>");
                if (date != null)
                    out.print("<DATE>" + date + "</DATE>");
                out.print("<POST>");
                out.print(content);
                out.println("</POST></DOC>");
            } // loop over docs
        } catch (Exception e) {
            throw new RuntimeException("doforumxml(\"" + inputName + "\", <out>)", e);
        }
    }

    /**
     * Appends the text of a POST element. org.json stores that text under "content" because the
     * element also carries attributes or children. A failure is reported together with the post's
     * JSON.
     */
    protected void dokbp2012POST(StringBuilder sb, JSONObject post) {
        try {
            sb.append(post.getString("content"));
        } catch (Exception e) {
            throw new RuntimeException("dokbp2012POST for " + post, e);
        }
    }

    /**
     * Expects exactly one DOC per file, with a required DOCID, BODY and TEXT. Any of these missing
     * makes a get call throw. The line written is the DOCID, a tab, and the whole parsed document
     * converted back to XML by org.json.
     */
    protected void dokbp2012(String inputName, PrintStream out) {
        try {
            String input = FileUtility.readFileIntoString(inputName);
            JSONObject root = XML.toJSONObject(input);
            JSONObject doc = root.getJSONObject("DOC");
            String id = doc.getString("DOCID");
            StringBuilder sb = new StringBuilder();
            JSONObject body = doc.getJSONObject("BODY");
            String headline = body.optString("HEADLINE", null);
            if (headline != null)
                sb.append(headline + ". ");
            JSONObject text = body.getJSONObject("TEXT");
            // POST converts to an array only when there are several of them. A single POST is a
            // plain object.
            JSONArray posts = text.optJSONArray("POST");
            if (posts == null) {
                dokbp2012POST(sb, text.getJSONObject("POST"));
            } else {
                for (int i = 0; i < posts.length(); ++i) {
                    dokbp2012POST(sb, posts.getJSONObject(i));
                } // loop over posts
            }
            String content = sb.toString();
            // Collapse runs of spaces into a single space.
            content = content.replaceAll(" +", " ").trim();
            out.println(id + "\t" + XML.toString(root));
        } catch (Exception e) {
            throw new RuntimeException("dog5(\"" + inputName + "\", <out>)", e);
        }
    }

    /**
     * Works on raw lines without parsing any XML. Lines are buffered until the next line starting
     * with "<DOC>" shows up. The buffer is then printed under the most recent DOCID, so each
     * document keeps its original markup.
     */
    protected void doxml(String inputName, PrintStream out) {
        try {
            String id = null;
            StringBuffer sb = new StringBuffer();
            FileLineIterable fli = FileLineIterable.fromFilename(inputName);
            try {
                for (String line: fli) {
                    // Skipping empty lines also keeps the charAt(0) checks below from throwing.
                    if (line.length() == 0)
                        continue;
                    // The flush happens only once a DOCID has been seen. Lines of a block that had
                    // no DOCID stay in the buffer and end up joined with the next document.
                    if (line.charAt(0) == '<' && line.startsWith("<DOC>") && id != null) {
                        String input = sb.toString().replace("\n", " ").replace("\r", " ").replace("\t", " ");
                        out.print(id + "\t");
                        out.println(input);
                        // The reset comes before the append at the end of the loop, so the "<DOC>"
                        // line becomes the first line of the new buffer.
                        sb = new StringBuffer();
                        id = null;
                    }
                    if (line.charAt(0) == '<' && line.startsWith("<DOCID>")) {
                        // Index 7 is just past "<DOCID>". For example, "<DOCID> X1 </DOCID>" gives
                        // pos 11, substring(7, 11) is " X1 ", and trim gives "X1".
                        int pos = line.indexOf("<", 7);
                        // A DOCID tag with no closing "<" after it on the same line aborts the
                        // file.
                        if (pos < 0)
                            throw new RuntimeException("Failed to find closing tag in <DOCID> line: " + line);
                        id = line.substring(7, pos).trim();
                    }
                    // The trailing space stands in for the line break, so adjacent lines do not
                    // run together once joined.
                    sb.append(line + " ");
                }
                // The last document has no following "<DOC>" to trigger its flush, so it is
                // printed after the loop.
                String input = sb.toString().replace("\n", " ").replace("\r", " ").replace("\t", " ");
                out.print(id + "\t");
                out.println(input);
            } finally {
                // Closing in finally releases the file even when a line fails to parse.
                fli.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("doxml(\"" + inputName + "\", <out>)", e);
        }
    }

    /**
     * Prints the help text to standard output. run calls it for -h/--help and when no mode is
     * given.
     */
    protected void Usage(String progname) {
        System.out.print(
            "Tool to convert LDC documents to doc-per-line Hadoop-style format for use by    \n" +
            " the likes of StandfordDocumentPreProcessor.                                    \n" +
            "                                                                                \n" +
            "This tool is obsolete as of 2015.                                               \n" +
            "                                                                                \n" +
            "Usage:                                                                          \n" +
            " " + progname + " <mode> [-a] [<infile>] [<outfile>]                            \n" +
            "                                                                                \n" +
            "where                                                                           \n" +
            " <mode>         Selects mode of operation.  One of:                             \n" +
            "                  g5: Expect Gigaword 5 format like LDC2011T07                  \n" +
            "                  g5xml: Like g5, but emit XML instead for uniformity of input  \n" +
            "                    to StanfordDocumentPreProcessor.                            \n" +
            "                  forumxml: I forget which input documents this is designed for,\n" +
            "                    but the output is in Stanford-friendly XML.                 \n" +
            "                  kbp2012: TAC 2012 KBP Source Corpus Additions Web Documents   \n" +
            "                    like LDC2012E23.                                            \n" +
            "                  xml: Expect document format in XML.  Extract document ID from \n" +
            "                    the DOCID tag.  Emit document in original XML but without   \n" +
            "                    newlines and tabs.  This mode is inspired by LDC2012E23:    \n" +
            "                    we'd rather have StanfordCoreNLP take it out of XML so as to\n" +
            "                    treat the timestamp as metadata for later SUTime processing.\n" +
            "                                                                                \n" +
            " <infile>       File to use for input.  STDIN is used by default.  A directory  \n" +
            "                  may be given instead, in which case all files within will be  \n" +
            "                  used.                                                         \n" +
            " <outfile>      File to use for output.  STDOUT is used by default.             \n" +
            " -a             Forces the output to be opened in 'append' mode; there was some \n" +
            "                  strange problem with using the '>>' operator to do this.      \n" +
            ""
        );
    }

    /**
     * Reads the mode and the input and output paths, opens the output once, and calls the chosen
     * converter for each input file.
     */
    protected void run(String[] args) throws Exception {
        // Uses the class name without its package as the program name in getopt messages and the
        // usage text.
        String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.') + 1);

        boolean append = false;
        String mode = null, inputName = null, outputName = null;

        // Parse commandline arguments
        StringBuffer longbuffer = new StringBuffer();
        LongOpt[] longopts = new LongOpt[1];
        // Maps --help to the same code as -h. The short options are -h and -a.
        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
        Getopt g = new Getopt(progname, args, "ha", longopts);
        int c;
        while ((c = g.getopt()) != -1) {
            switch (c) {
            case 0:
                throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
            case 'a':
                append = true;
                break;
            case 'h':
                Usage(progname);
                System.exit(0);
                break;
            // getopt returns '?' for an unknown option, and the program then exits with status 1.
            case '?':
                System.exit(1);
            default:
                throw new RuntimeException("Internal Error: Unforseen return '" + (char)c + "' from getopt");
            }
        }

        // Grab required non-option command line arguments
        for (int i = g.getOptind(); i < args.length; ++i) {
            String arg = args[i];
            // Positional arguments are taken in a fixed order: mode, then input path, then output
            // path. A fourth one is an error.
            if (mode == null)
                mode = arg;
            else if (inputName == null)
                inputName = arg;
            else if (outputName == null)
                outputName = arg;
            else {
                System.err.println("Too many commandline arguments.  Use --help for help.");
                System.exit(1);
            }
        }

        if (mode == null) {
            Usage(progname);
            System.exit(1);
        }
        // The defaults are the Unix device paths for the standard streams, so input and output can
        // be piped.
        if (inputName == null)
            inputName = "/dev/stdin";
        if (outputName == null)
            outputName = "/dev/stdout";

        // The output is opened before any input is read. Without -a it is truncated. With -a, new
        // lines go after the existing content.
        PrintStream out = new PrintStream(new FileOutputStream(outputName, append));
        // File.list returns null when the path is not a directory. Otherwise it gives the bare
        // file names, which are joined back onto inputName below.
        String[] subparts = new File(inputName).list();
        if (subparts == null)
            subparts = new String[1]; // one iteration of null as single-file symbol
        else
            log.info(subparts.length + " files...");

        // With 25 files, for example, progress is logged after the 10th and the 20th file.
        int cnt = 0;
        for (String subpart : subparts) {
            ++cnt;
            if (cnt % 10 == 0)
                log.info(cnt + " files done...");
            String fullInputName = inputName;
            // A null entry marks single-file input, so the path is used as given.
            if (subpart != null)
                fullInputName = inputName + "/" + subpart;
            try {
                // The mode is checked inside the loop, so an unknown mode gives one logged error
                // per file and no output.
                if (mode.equals("g5"))
                    dog5(fullInputName, out);
                else
                if (mode.equals("g5xml"))
                    dog5xml(fullInputName, out);
                else
                if (mode.equals("forumxml"))
                    doforumxml(fullInputName, out);
                else
                if (mode.equals("kbp2012"))
                    dokbp2012(fullInputName, out);
                else
                if (mode.equals("xml"))
                    doxml(fullInputName, out);
                else
                    throw new RuntimeException("Unrecognized mode \"" + mode + "\"");
            } catch (Exception e) {
                // Errors are caught per file, so one bad file does not stop the rest. Documents
                // the failed file had already written stay in the output.
                log.error("Exception from " + fullInputName, e);
            }
        } // loop over subparts of a directory
        // Closing flushes any buffered output, which only happens after every file has been
        // processed.
        out.close();
    }

    /**
     * Exit status is 0 after --help, 1 for command-line errors, and 2 for any exception that
     * reaches main.
     */
    public static void main(String[] args) throws Exception {
        try {
            LDC2DocPerLine me = new LDC2DocPerLine();
            me.run(args);
        } catch (Exception e) {
            log.fatal("Uncaught exception", e);
            System.exit(2);
        }
    }
}
