/*
 * Command-line front end that turns plain-text documents into POS-tagged sentences, and then into
 * tab-separated category and relation pair lines. main builds the tool and calls run. run parses
 * flags and positional arguments, reads input either line by line or whole up to EOF, and hands
 * each chunk to runMode. runMode dispatches to doc2pos, pos2catpairs, pos2relpairs or doc2all;
 * doc2all chains the tagger with both pair extractors for each sentence. The tagger and extractor
 * live in fields, are created on first use and are then reused for every later chunk.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.mapred.allpairs.PairExtractor;
import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.util.Pair;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SentenceTool {
    private static final Logger log = Logger.getLogger(SentenceTool.class);

    /**
     * Sentence splitter and tagger shared by all document modes; set by the constructor and
     * re-created on demand if null.
     */
    protected SentenceUtil su = null;
    /**
     * Pair extractor, built the first time a pair mode runs and then reused for all later lines.
     */
    protected PairExtractor pe = null;

    /**
     * Field initializers have already set su to null, so this always builds the tagger; the public
     * doc2all(String) relies on that because it does not check su itself.
     */
    public SentenceTool() {
	if (su == null) {
	    su = new SentenceUtil();
	}
    }

    /**
     * Splits the document into sentences with the tagger and prints each tagged sentence on its
     * own line; docID is only passed through to the tagger.
     */
    protected void doc2pos(String document, PrintStream out, String docID) {
	if (su == null) {
	    su = new SentenceUtil();
	}
	for (String taggedSentence : su.posTagPlaintextDocument(document,
								docID)) {
	    out.println(taggedSentence);
	}
    }

    /**
     * Extracts category pairs from one POS-tagged sentence and returns them as strings; when out
     * is non-null each kept pair is also printed there, while doc2all passes null so only the
     * returned list is used.
     */
    protected ArrayList<String> pos2catpairs(String sentence, PrintStream out) {
	if (pe == null) {
	    pe = new PairExtractor();
	}

	// Then collect up all the pairs and present them
	ArrayList <String> retList = new ArrayList<String>();
	for (Pair<String,String> extraction
		 : pe.extractCategoryPairs(sentence)) {
	    // Pairs with a null or empty side are dropped, so every returned entry has both an NP and
	    // a context.
	    if (extraction.getLeft() != null && extraction.getLeft().length() > 0
		&& extraction.getRight() != null && extraction.getRight().length() > 0) {
	      // Both the printed and the returned form join the two sides with two tabs, leaving an
	      // empty middle field; only the printed form ends with a newline.
	      if (out != null)
		out.print(extraction.getLeft() + "\t"
			  + "\t" + extraction.getRight() + "\n");
	      retList.add(extraction.getLeft() + "\t"
			  + "\t" + extraction.getRight());
	    }
	}
	return retList;
    }

    /**
     * Relation counterpart of pos2catpairs: each extraction is ((NP1, NP2), context), flattened to
     * NP1, NP2 and context joined by single tabs.
     */
    protected ArrayList<String> pos2relpairs(String sentence, PrintStream out) {
	if (pe == null) {
	    pe = new PairExtractor();
	}

	// Then collect up all the pairs and present them
	ArrayList <String> retList = new ArrayList<String>();
	for (Pair<Pair<String,String>,String> extraction
		 : pe.extractRelationPairs(sentence)) {
	    // The outer pair must exist and all three parts must be non-null and non-empty before an
	    // extraction is kept.
	    if (extraction.getLeft() != null && extraction.getLeft().getLeft() != null
		&& extraction.getLeft().getLeft().length() > 0
		&& extraction.getLeft().getRight() != null
		&& extraction.getLeft().getRight().length() > 0
		&& extraction.getRight() != null
		&& extraction.getRight().length() > 0) {
	      if (out != null)
		out.print(extraction.getLeft().getLeft() + "\t"
			  + extraction.getLeft().getRight() + "\t"
			  + extraction.getRight() + "\n");
	      retList.add(extraction.getLeft().getLeft() + "\t"
			  + extraction.getLeft().getRight() + "\t"
			  + extraction.getRight());
	    }
	}
	return retList;
    }

    /**
     * Full pipeline for one chunk of input: tag it, then for each sentence emit its category pairs
     * followed by its relation pairs, with optional metadata columns wrapped around every line.
     */
    protected void doc2all(String document, PrintStream out, String docID) {
        if (su == null) {
            su = new SentenceUtil();
        }
	// Limit -1 keeps trailing empty fields, so a record whose last columns are blank still counts
	// as six fields.
	String[] fields = document.split("\t",-1);
	String prefix = "";
	String suffix = "";
	// A six-column record is taken as metadata plus text: for "id\ttext\ta\tb\tc\td" the prefix is
	// "id", the tagged text is "text" and the suffix is "a\tb\tc\td". Any other field count leaves
	// the whole input as the document, with no prefix or suffix.
	if (fields.length == 6) {
	  document = fields[1];
	  prefix = fields[0];
	  for ( int fi = 2; fi < fields.length; fi++ ) {
	    if (fi > 2) suffix += "\t";
	    suffix += fields[fi];
	  }
	}

	for (String taggedSentence : su.posTagPlaintextDocument(document,
								docID)) {
	  // Passing null output stops the extractors from printing, so PrintContexts is the only
	  // writer and can add the prefix and suffix.
	  ArrayList<String> npCntx = pos2catpairs(taggedSentence, null);
	  PrintContexts(prefix, suffix, npCntx, out);
	  ArrayList<String> relCntx = pos2relpairs(taggedSentence, null);
	  PrintContexts(prefix, suffix, relCntx, out);
	}
    }

    /**
     * Writes each context string as one line. The prefix and a tab go in front, and a tab and the
     * suffix go behind, only when they are non-empty, so empty metadata adds no stray columns.
     */
    protected void PrintContexts(String prefix, String suffix, ArrayList<String> cntxStr, PrintStream out) {
      for (String str : cntxStr) {
	out.print((prefix.length() > 0 ? prefix + "\t" : "") + str + (suffix.length() > 0 ? "\t" + suffix : "") + "\n");
      }
    }

    /**
     * Public variant for callers holding only text: tags the document under the ID "document" and
     * prints category then relation pairs straight to standard output, without metadata columns.
     */
    public void doc2all(String document) {
        for (String taggedSentence : su.posTagPlaintextDocument(document,
        		"document")) {
        	pos2catpairs(taggedSentence,System.out);
        	pos2relpairs(taggedSentence,System.out);
        }

    }

    /**
     * Dispatches one chunk of input to the handler for mode; the document modes always use the ID
     * "document", and any other mode string throws.
     */
    protected void runMode(String input, PrintStream out, String mode) {
	if (mode.equals("doc2pos")) {
	    doc2pos(input, out, "document");
	} else if (mode.equals("pos2catpairs")) {
	    pos2catpairs(input, out);
	} else if (mode.equals("pos2relpairs")) {
	    pos2relpairs(input, out);
	} else if (mode.equals("doc2all")) {
	    doc2all(input, out, "document");
	} else {
	    throw new RuntimeException("Unrecognized mode \"" + mode + "\"");
	}
    }


    /**
     * Prints the help text to standard output; progname is the tool name shown in the usage line.
     */
    public void Usage(String progname) {
      System.out.print("Commandline access to things to do with sentences"
		       + "                               \n"
		       + "                                                                                \n"
		       + "Usage:                                                                          \n"
		       + " " + progname + " [-f] [-n] [-1] <mode> [<infile>] [<outfile>]"
		       + "                  \n"
		       + "                                                                                \n"
		       + "where                                                                           \n"
		       + " -f             Loop endlessly over the input rather than terminating on EOF.   \n"
		       + "                  This mode may be of particular interest when using a named    \n"
		       + "                  pipe as <infile>, and/or when using -1.                       \n"
		       + " -n             Emit a blank line at the end of each batch of input has been    \n"
		       + "                  processed.  This mode may be of particular interest when using\n"
		       + "                  -f or a mode that processes one line of input at a time.  The \n"
		       + "                  blank line will serve as an indicator that no more output     \n"
		       + "                  should be expected until additional input is given.           \n"
		       + " -1             For modes that process the entirety of the input until EOF, go  \n"
		       + "                  instead line by line, and process each line independently.    \n"
		       + "                  So, for instance, in doc2pos mode, each line would be treated \n"
		       + "                  as a document instead of reading to EOF and considering that  \n"
		       + "                  to be one document.                                           \n"
		       + " <mode>         Selects mode of operation.  One of:                             \n"
		       + "                  doc2pos: Convert from documents to POS-tagged sentences.      \n"
		       + "                    Input is read until EOF, and then the entirety of the input \n"
		       + "                    is then broken into sentences, POS-tagged, and subjected to \n"
		       + "                    the usual filtering rules applied to our all-pairs data.    \n"
		       + "                    Each line of output will be a single POS-tagged sentence.   \n"
		       + "                    No de-duplication of sentences is performed.                \n"
		       + "                                                                                \n"
		       + "                    If -1 is used, then output sentences will be generated after\n"
		       + "                    each line of input rather than after EOF.  Notably, this    \n"
		       + "                    will force a line break to be a sentence break; this is not \n"
		       + "                    necessarily otherwise the case.                             \n"
		       + "                                                                                \n"
		       + "                  pos2catpairs: Convert POS-tagged sentences to category NP and \n"
		       + "                    context occurrence and cooccurrence counts.  Input is one   \n"
		       + "                    POS-tagged sentence per line (such as from the output of the\n"
		       + "                    doc2pos mode).  Output is produced after each line is read. \n"
		       + "                    The output for each sentence will be zero or more lines,    \n"
		       + "                    each of which will contain two tab-delimited fields that    \n"
		       + "                    that indicate a single NP or context occurrence or          \n"
		       + "                    NP/context coocurrence.  The format is <NP>\\t<context>\\n. \n"
		       + "                    If either field is zero-length, then it indicates a single  \n"
		       + "                    occurrence of the field that is not zero-length; otherwise, \n"
		       + "                    it indicates a single cooccurrence.  No deduplication is    \n"
		       + "                    performed.                                                  \n"
		       + "                                                                                \n"
		       + "                  pos2relpairs: Convert POS-tagged sentences to relation NP pair\n"
		       + "                    and context occurrence and cooccurrence counts.  Behavior is\n"
		       + "                    the same as for pos2catpairs except that there are three    \n"
		       + "                    tab-delimited fields <NP1>\\t<NP2>\\t<context>\\n, and the  \n"
		       + "                    two NPs will be either both zero-length or both not zero-   \n"
		       + "                    length.                                                     \n"
		       + "                                                                                \n"
		       + "                  doc2all: Convert from documents to category NP and context    \n"
		       + "                    context occurrence and cooccurrence counts, and also        \n"
		       + "                    relation NP pair and their context occurence and            \n"
		       + "                    coocurrence counts.                                         \n"
		       + "                    Input is read until EOF, and then the entirety of the input \n"
		       + "                    is then broken into sentences, POS-tagged, and subjected to \n"
		       + "                    the usual filtering rules applied to our all-pairs data.    \n"
		       + "                    Each line of output will be a single POS-tagged sentence.   \n"
		       + "                    No de-duplication of sentences is performed.                \n"
		       + "                                                                                \n"
		       + "                    This is equivalent to running doc2pos, pos2catpairs and     \n"
		       + "                    pos2relpairs modes in sequence.                             \n"
		       + "                                                                                \n"
		       + " <infile>       File to use for input.  STDIN is used by default.               \n"
		       + " <outfile>      File to use for output.  STDOUT is used by default.             \n"
		       + "") ;
    }

    protected void run(String[] args) throws Exception {
	// Uses the simple runtime class name, so a subclass reports its own name in messages and help.
	String progname = getClass().getName()
	    .substring(getClass().getName().lastIndexOf('.')+1);
	String mode = null;
	String inputName = null;
	String outputName = null;
	boolean endlessLoop = false;
	boolean emitBlanks = false;
	boolean lineByLine = false;
	int c;
	StringBuffer longbuffer = new StringBuffer();
	LongOpt[] longopts = new LongOpt[1];
	// --help maps to the same code as -h, so both reach the usage branch.
	longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

	Getopt g = new Getopt(progname, args, "fn1h", longopts);
	while ((c = g.getopt()) != -1) {
	    switch (c) {
	    case 0: // Long opt
		throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
	    case 'f':
		endlessLoop=true;
		break;
	    case 'n':
		emitBlanks=true;
		break;
	    case '1':
		lineByLine=true;
		break;
	    // System.exit ends the process here, so control never falls through into the '?' case.
	    case 'h':
		Usage(progname);
		System.exit(0);
	    // Getopt returns '?' for an unknown flag after reporting it itself; the tool then exits
	    // with status 1.
	    case '?':
		System.exit(1);
		break;
	    default:
		throw new RuntimeException("Internal Error: Unforseen return '" + ((char )c) + "' from getopt");
	    }
	}
	// Positional arguments are assigned in order: the first recognized mode name becomes the mode,
	// and the next arguments fill the input and then the output name. Once a mode is set, a second
	// mode word is taken as a file name, and a fourth positional argument is an error.
	for (int i = g.getOptind(); i < args.length; i++) {
	    String arg = args[i];
	    if (mode == null
		&& (arg.equals("doc2all")
		    || arg.equals("doc2pos")
		    || arg.equals("pos2relpairs")
		    || arg.equals("pos2catpairs"))) {
		mode = arg;
	    } else if (inputName == null) {
		inputName = arg;
	    } else if (outputName == null) {
		outputName = arg;
	    } else {
		System.err.println("Too many commandline arguments.  Use --help for help.");
		System.exit(1);
	    }
	}
	if (mode == null && inputName != null && outputName != null) {
	    mode = "doc2all";
	    lineByLine = true;
	}
	// With no mode given the tool defaults to doc2all, processed line by line, so each input line
	// is its own document.
	if (mode == null) {
	  mode = "doc2all";
	  lineByLine = true;
	}
	if (mode.equals("pos2catpairs") || mode.equals("pos2relpairs")) {
	  // These only make sense as line-by-line modes.  Set that as default.
	    lineByLine = true;
	}
	// Each iteration is one pass. With -f the input and output are reopened on every pass, which
	// lets a named pipe deliver a new batch each time, and a named output file is truncated on
	// each reopen.
	do {
	    BufferedReader in;
	    if (inputName == null) {
		in = new BufferedReader(new InputStreamReader(System.in));
	    } else {
		in = new BufferedReader(new FileReader(inputName));
	    }
	    PrintStream out;
	    if (outputName == null) {
		out = System.out;
	    } else {
		out = new PrintStream(new FileOutputStream(outputName));
	    }
	    if (lineByLine) { // Go one line at a time
		while(true) {
		    String line = in.readLine();
		    if (line == null) {
			break;
		    }
		    runMode(line,out,mode);
		}
	    } else {          // Go until EOF
		// In whole-input mode lines are rejoined with newlines and runMode runs once at EOF, even
		// on empty input, where it receives an empty string.
		String lines = "";
		while(true) {
		    String line = in.readLine();
		    if (line == null) {
			runMode(lines,out,mode);
			break;
		    }
		    lines += line + "\n";
		}
	    }
	    // The blank line marks the end of this batch's output for a reader waiting on it.
	    if (emitBlanks) {
	      out.println();
	    }
	    // A named output file is closed, while standard output is only flushed so later passes can
	    // still use it; standard input likewise stays open.
	    if (outputName != null) {
		out.close();
	    } else {
		out.flush();
	    }
	    if (inputName != null) {
		in.close();
	    }
	} while (endlessLoop);
    }

    /**
     * Any exception from run is logged as fatal and the process exits with status 2, apart from
     * status 1 for usage errors.
     */
    public static void main(String[] args) throws Exception {
	try {
	    SentenceTool me = new SentenceTool();
	    me.run(args);
	} catch (Exception e) {
	    log.fatal("Uncaught exception", e);
	    System.exit(2);
	}
    }
    
}
