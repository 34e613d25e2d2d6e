/*
 * Counts noun phrases in Stanford parses and prints each distinct phrase with its count, one
 * "phrase<TAB>count" line at a time. run reads the options and one or two positional paths. It
 * treats the input path as a single file or as a directory whose entries are each read. doFile
 * splits every input line into a document id and its content. doDoc parses that content with the
 * shared factory, counts phrase yields for that one document and writes them to the single output
 * stream. Counts restart for each document, so one phrase can appear on several output lines.
 */
package edu.cmu.ml.rtw.kbp2013.tools;

import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.Node;
import edu.cmu.ml.rtw.users.matt.document.Sentence;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.util.FileLineIterable;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Stanford2NPs {
    private static final Logger log = Logger.getLogger(Stanford2NPs.class);

    protected StanfordDocumentFactory df = new StanfordDocumentFactory();


    /**
     * The content is encoded as UTF-8 bytes and handed to the factory as a stream under the given
     * id. Noun phrases are keyed by their yield string, so different nodes with the same words add
     * to one count. Any failure is rethrown unchecked with the document id attached.
     */
    protected void doDoc(String id,String content,PrintStream out)
	{
	    try { 
		InputStream stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
		Document doc = df.createDocument(stream,id);

		Map<String,Integer> npMap = new HashMap<>();

		for(Sentence s: doc.getSentences()) {
		    for(Node np : s.getNonDuplicateNounPhrases()) {
			String p = np.getYield();
			Integer cnt = npMap.get(p);
			// A phrase seen for the first time starts at zero before the increment. A yield found
			// twice in one document ends with the value 2.
			if(cnt==null) cnt = 0;
			int k = cnt;
			++k;
			npMap.put(p,k);
			}
		    }
		// Output order follows the HashMap and is unspecified.
		for(String p: npMap.keySet()) {
		    Integer cnt = npMap.get(p);
		    out.println(p + "\t" + cnt);
		}
	    }
	    catch (Exception e) { throw new RuntimeException("doDoc(\"" + id+"\", <content>, <out>)",e); }
	}

    /**
     * Each line is split at its first tab only, so the content may itself contain tabs. For
     * example, "d1<TAB>a<TAB>b" gives the id "d1" and the content "a<TAB>b". A line without a tab
     * aborts the whole file. The finally block closes the iterator whether or not a line fails.
     */
    protected void doFile(String inputName,PrintStream out)
	{
	    try { 
		FileLineIterable fli = FileLineIterable.fromFilename(inputName);
		try {
		    for(String line : fli) {
			// Lines consisting of the literal text "null" are skipped rather than parsed.
			if(line.equals("null")) continue;
			int pos = line.indexOf("\t");
			if(pos<0) throw new RuntimeException("Tabless line");
			String id = line.substring(0,pos);
			String content = line.substring(pos+1);
			doDoc(id,content,out);
		    }
		} finally {
		    fli.close();
		}
	    }
	    catch (Exception e) { throw new RuntimeException("doFIle(\"" + inputName+"\", <out>)",e); }
	}
    
    protected void Usage(String progname) {
        System.out.print(
"Exctract NPs and occurrence counts from Stanford parses.                        \n"+   
"                                                                                \n"+
"Usage:                                                                          \n "+progname+" [-a] [<infile>] [<outfile>]                            \n" +
"                                                                                \n" +
"where                                                                           \n" +
" <infile>       File to use for input.  STDIN is used by default.  A directory  \n" +
"                  may be given instead, in which case all files within will be  \n" +
"                  used.                                                         \n" +
" <outfile>      File to use for output.  STDOUT is used by default.             \n" +
" -a             Forces the output to be opened in 'append' mode; aparent Java   \n" +
"                  has the power to override operators like '>>' to cause them to\n" +
"                  truncate instead of append.  Who knew?  You'd think maybe the \n" +
"                  shell might have some control over itself.  You'd think maybe \n" +
"                  Java might document itself.                                   \n" +
"");

	}
    protected void run(String[] args) throws Exception
	{
	    // Takes the simple class name, "Stanford2NPs", for use in usage and getopt messages.
	    String progname= this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.')+1);
	    boolean append = false;
	    String inputName = null;
	    String outputName = null;

	    StringBuffer longbuffer = new StringBuffer();
	    LongOpt longopts[] = new LongOpt[1];
	    // Maps --help to the same 'h' code as -h.
	    longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

	    Getopt g = new Getopt(progname,args,"ha",longopts);

	    int c;
	    String arg;
	    while ((c = g.getopt()) != -1) {
		switch (c) {
		case 0:
		    throw new RuntimeException("Internal Error: Unrecognized LongOpt id '"+longbuffer+"' from getopt");
		    
		case 'h':
		    Usage(progname);
		    System.exit(0);

		case 'a':
		    append=true;
		    break;
		    
		case '?':
		    System.exit(1);
		    break;
		    
		default:
		    throw new RuntimeException("Internal Error: Unforseen return '" + (char)c + "' from getopt");
		}
	    }

	    // The first positional argument becomes the input and the second the output; a third one
	    // exits with status 1.
	    for (int i=g.getOptind(); i<args.length; ++i) {
		arg = args[i];

		if(inputName==null) inputName=arg;
		else if(outputName==null) outputName=arg;
		else {
		    System.err.println("Too many commandline arguments.  Use --help for help.");
		    System.exit(1);
		}
	    }
	    if(inputName==null) inputName="/dev/stdin";
	    if(outputName==null) outputName="/dev/stdout";
	    // One stream receives the output of every file and document, and is opened in append mode
	    // only when -a was given.
	    PrintStream out = new PrintStream(new FileOutputStream(outputName, append));

	    // File.list returns null when the path is not a directory. A single null entry then makes
	    // the loop process inputName itself instead of entries joined to it.
	    String[] subparts = (new File(inputName)).list();
	    if(subparts==null) subparts = new String[] {null};
	    else log.info(subparts.length+" files...");

	    int cnt=0;

	    for(String subpart : subparts) {
		// Logs progress every 10000 entries; at cnt 20000 the message reads "20k files done...".
		if(++cnt%10000==0) log.info((cnt/1000)+"k files done...");
		String fullInputName = inputName;
		if(subpart!=null) fullInputName += "/" + subpart;

		doFile(fullInputName,out);
	    }

	    out.close();
	}


   
    /**
     * Any exception from run is logged as fatal, and the process exits with status 2.
     */
    public static void main(String[] args) throws Exception
	{
	    try {
		Stanford2NPs me = new Stanford2NPs();
		me.run(args);
	    }
	    catch (Exception e) {
		log.fatal("Uncaught exception",e);
		System.exit(2);
	    }
	}
}
