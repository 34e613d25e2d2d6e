package edu.cmu.ml.rtw.kbp2013.tools;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Converts Stanford XML to the internal annotation format supported by classes
 * such as {@link edu.cmu.ml.rtw.annotation.Annotation}, and saves it in our JSON
 * format.
 *
 * Usage:
 *  Stanford2JSON [<infile>] [<outfile>]
 *
 * where
 *  <infile>       File to use for input.  STDIN is used by default.  A directory
 *                   may be given instead, in which case all files within will be
 *                   used.
 *  <outfile>      File to use for output.  STDOUT is used by default.
 *
 * The XML for a single document must begin as the first thing on a line and end as
 *  the last thing on a line, but may otherwise be multiline.  This is how
 *  documents are delimted.  Each Stanford XML document is therefor expected to be
 *  a complete XML document in its own right (which is how SanfordCoreNLP emits XML
 *  anyway), and this aleviates the need to try to process the entire input as a
 *  single XML document.  Lines in the input not appearing to be within a Stanford
 *  XML document will be silently ignored, which allows for blank or any other kind
 *  of delimiter to be tolerated.
 *
 */
public class Stanford2JSON {
    private static final Logger log = Logger.getLogger(Stanford2JSON.class);

    /**
     * Converts a single Stanford Annotation document to a Collection of internal-format
     * {@link edu.cmu.ml.rtw.annotation.Annotation}s.  Each token yields "word", "lemma",
     * "pos" and "ner" annotations where available, and each sentence yields a "sentence"
     * annotation spanning its tokens.
     *
     * @param sdoc is a Standford Annotation document
     * @param annotationTime is the value to set as the timetamp on emitted annotations.
     * @param annotator is the name to set as "annotator" on enitted annotations.
     * @param justification is the string to set as "justification" on emitted annotations.
     * @return a Collection of annotations for this one document
     */
    protected Collection<edu.cmu.ml.rtw.annotation.Annotation> stanford2InternalOneDoc(Annotation sdoc,
            DateTime annotationTime, String annotator, String justification) {
        // For each token, annotations are added in the order word, lemma, pos, ner. Each
        // sentence's annotation follows its tokens.
        List<edu.cmu.ml.rtw.annotation.Annotation> idoc = new ArrayList<edu.cmu.ml.rtw.annotation.Annotation>();

        // A document without a DocIDAnnotation gets a null docID on every annotation.
        String docID = sdoc.get(CoreAnnotations.DocIDAnnotation.class);

        // Extract sentence spans and token annotations from the Stanford document
        List<CoreMap> sentences = sdoc.get(CoreAnnotations.SentencesAnnotation.class);
        if (sentences != null) {
            for (CoreMap sentence : sentences) {

                // Sentence span is the union of its tokens' spans
                Integer minStart = null, maxEnd = null;
                StringBuilder sentenceString = new StringBuilder();

                // Create per-token annotations
                List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
                if (tokens != null) {
                    for (CoreLabel token : tokens) {
                        Integer startOffset = token.get(CoreAnnotations.CharacterOffsetBeginAnnotation.class);
                        // A token missing either offset contributes no annotations and does not
                        // widen the sentence span.
                        if (startOffset == null) {
                            log.warn("Token " + token + " is missing starting character offset");
                            continue;
                        }
                        Integer endOffset = token.get(CoreAnnotations.CharacterOffsetEndAnnotation.class);
                        if (endOffset == null) {
                            log.warn("Token " + token + " is missing ending character offset");
                            continue;
                        }
                        // If we have a valid token, update the sentence offsets
                        if (maxEnd == null || endOffset > maxEnd)
                            maxEnd = endOffset;
                        if (minStart == null || startOffset < minStart)
                            minStart = startOffset;
                        // A token with offsets but no word still widens the span, but adds no text
                        // to the sentence.
                        String word = token.word();
                        if (word != null) {
                            idoc.add(new edu.cmu.ml.rtw.annotation.Annotation(
                                        startOffset, endOffset,
                                        "word", annotator,
                                        docID, word, null,
                                        1.0,
                                        annotationTime, justification));
                            // The sentence text is the tokens joined by single spaces, not the
                            // original text. "don't" tokenized as "do" and "n't" becomes "do n't".
                            if (sentenceString.length() > 0)
                                sentenceString.append(" " + word);
                            else
                                sentenceString.append(word);
                        }
                        String lemma = token.lemma();
                        if (lemma != null) {
                            idoc.add(new edu.cmu.ml.rtw.annotation.Annotation(
                                        startOffset, endOffset,
                                        "lemma", annotator,
                                        docID, lemma, null,
                                        1.0,
                                        annotationTime, justification));
                        }
                        String pos = token.tag();
                        if (pos != null) {
                            idoc.add(new edu.cmu.ml.rtw.annotation.Annotation(
                                        startOffset, endOffset,
                                        "pos", annotator,
                                        docID, pos, null,
                                        1.0,
                                        annotationTime, justification));
                        }
                        String ner = token.ner();
                        if (ner != null) {
                            idoc.add(new edu.cmu.ml.rtw.annotation.Annotation(
                                        startOffset, endOffset,
                                        "ner", annotator,
                                        docID, ner, null,
                                        1.0,
                                        annotationTime, justification));
                        }
                    } // loop over tokens
                }
                // Create sentence annotation
                if (minStart != null && maxEnd != null) {
                    String s = null;
                    // The sentence value stays null when no token had a word.
                    if (sentenceString.length() > 0)
                        s = sentenceString.toString();
                    idoc.add(new edu.cmu.ml.rtw.annotation.Annotation(
                                minStart, maxEnd,
                                "sentence", annotator,
                                docID, s, null,
                                1.0,
                                annotationTime, justification));
                } else {
                    log.warn("Unable to find character span for sentence " + sentence);
                }
            } // loop over sentences
        }

        return idoc;
    }

    /**
     * Writes one JSON object per line, in the order they were built.
     */
    protected void writeOneDoc(Collection<edu.cmu.ml.rtw.annotation.Annotation> idoc, PrintStream out) {
        try {
            for (edu.cmu.ml.rtw.annotation.Annotation a : idoc)
                out.println(a.toJsonString());
        } catch (Exception e) {
            throw new RuntimeException("writeOneDoc(<Annotations>, <out>)", e);
        }
    }

    protected void processAllFiles(File[] files, PrintStream out) {
        // One timestamp is shared by every annotation from every file in this run.
        DateTime annotationTime = DateTime.now();
        for (File file : files) {
            log.info("Processing " + file + "...");
            try {
                boolean lookingForStart = true;
                StringBuilder accumulatedDocument = new StringBuilder();
                FileLineIterable fli = FileLineIterable.fromFilename(file.toString());
                for (String line : fli) {
                    // A document starts only at a line beginning with exactly this declaration,
                    // with double quotes and UTF-8. Lines outside a document are ignored.
                    if (lookingForStart && line.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
                        lookingForStart = false;
                    if (!lookingForStart) {
                        // Lines are joined with no separator, so text split across lines runs
                        // together.
                        accumulatedDocument.append(line);
                        // The start test comes first, so a document on a single line that both
                        // starts and ends is still handled.
                        if (line.endsWith("</root>")) {
                            // We have an entire document!  Parse it, write its annotations, and reset in preparation for the next document.
                            lookingForStart = true;
                            String fullXML = accumulatedDocument.toString();
                            accumulatedDocument = new StringBuilder();
                            List<Annotation> sdocs = StanfordCoreNLPLoader.parseFromString(fullXML, false);
                            // Each declaration-to-"</root>" block must hold exactly one document.
                            if (sdocs.size() == 0)
                                throw new RuntimeException("No documents loaded from: " + fullXML);
                            if (sdocs.size() > 1)
                                throw new RuntimeException("Multiple documents found without proper linebreak boundaries between them: " + fullXML);
                            Collection<edu.cmu.ml.rtw.annotation.Annotation> idoc = stanford2InternalOneDoc(sdocs.get(0), annotationTime, "CoreNLP", "CoreNLP");
                            // Dropping the reference lets the parsed Stanford document be
                            // garbage-collected while its annotations are written.
                            sdocs = null;
                            writeOneDoc(idoc, out);
                        }
                    }
                }
                fli.close();
                // A file that ends inside a document is an error.
                if (!lookingForStart)
                    throw new RuntimeException("Last document in file improperly terminated");
            } catch (Exception e) {
                // Unlike LDC2DocPerLine, the first failing file stops the whole run. Documents
                // already written stay in the output.
                throw new RuntimeException("While processing file " + file, e);
            }
        } // loop over files
    }

    protected void Usage(String progname) {
        System.out.print(
            "Converts Stanford XML to the internal annotation format supported by classes    \n" +
            " such as {@link edu.cmu.ml.rtw.annotation.Annotation}, and saves it in our JSON \n" +
            " format.                                                                        \n" +
            "                                                                                \n" +
            "Usage:                                                                          \n" +
            " " + progname + " [<infile>] [<outfile>]                                        \n" +
            "                                                                                \n" +
            "where                                                                           \n" +
            " <infile>       File to use for input.  STDIN is used by default.  A directory  \n" +
            "                  may be given instead, in which case all files within will be  \n" +
            "                  used.                                                         \n" +
            " <outfile>      File to use for output.  STDOUT is used by default.             \n" +
            "                                                                                \n" +
            "The XML for a single document must begin as the first thing on a line and end as\n" +
            " the last thing on a line, but may otherwise be multiline.  This is how         \n" +
            " documents are delimted.  Each Stanford XML document is therefor expected to be \n" +
            " a complete XML document in its own right (which is how SanfordCoreNLP emits XML\n" +
            " anyway), and this aleviates the need to try to process the entire input as a   \n" +
            " single XML document.  Lines in the input not appearing to be within a Stanford \n" +
            " XML document will be silently ignored, which allows for blank or any other kind\n" +
            " of delimiter to be tolerated.                                                  \n" +
            ""
        );
    }

    protected void run(String[] args) throws Exception {
        String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.') + 1);

        String inputName = null, outputName = null;

        // Parse commandline arguments
        StringBuffer longbuffer = new StringBuffer();
        LongOpt[] longopts = new LongOpt[1];
        longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
        Getopt g = new Getopt(progname, args, "h", longopts);
        int c;
        while ((c = g.getopt()) != -1) {
            switch (c) {
            case 0:
                throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
            case 'h':
                Usage(progname);
                System.exit(0);
                break;
            case '?':
                System.exit(1);
            default:
                throw new RuntimeException("Internal Error: Unforseen return '" + (char)c + "' from getopt");
            }
        }

        // Grab required non-option command line arguments
        for (int i = g.getOptind(); i < args.length; ++i) {
            String arg = args[i];
            if (inputName == null)
                inputName = arg;
            else if (outputName == null)
                outputName = arg;
            else {
                System.err.println("Too many commandline arguments.  Use --help for help.");
                System.exit(1);
            }
        }

        if (inputName == null)
            inputName = "/dev/stdin";
        if (outputName == null)
            outputName = "/dev/stdout";

        // The output is always truncated; there is no append option here.
        PrintStream out = new PrintStream(new FileOutputStream(outputName, false));
        File inputFile = new File(inputName);
        // listFiles returns null for a non-directory, so the input is then treated as a single
        // file.
        File[] inputFiles = inputFile.listFiles();
        if (inputFiles == null)
            inputFiles = new File[]{inputFile}; // not a directory: process the single input file
        else
            log.info(inputFiles.length + " files...");

        processAllFiles(inputFiles, out);
    }

    public static void main(String[] args) throws Exception {
        try {
            Stanford2JSON me = new Stanford2JSON();
            me.run(args);
        } catch (Exception e) {
            log.fatal("Uncaught exception", e);
            System.exit(2);
        }
    }
}
