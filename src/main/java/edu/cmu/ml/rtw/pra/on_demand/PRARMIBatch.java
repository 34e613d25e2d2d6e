package edu.cmu.ml.rtw.pra.on_demand;

import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Properties;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Batch-oriented counterpart to PRARMIFactory.
 *
 * Usage:
 *  PRARMIBatch <mode> [<infile> [<outfile>]]
 *
 * where
 *  <mode>         Mode of operation.  One of:
 *                   simplecat Take each query to be an NP, and generate a list of
 *                               scored categories as responses
 *  <infile>       The file from which to take queries, which will typically be
 *                   a one-query-per-line affair.  Defaults to /dev/stdin.
 *  <outfile>      The file to which to write responses, which will typically be
 *                   a one-response-per-line affair.  Defaults to /dev/stdout.
 *
 * The RMI server to use is specified by this class' properties file, but we can
 *  add "-D"-style overrides to be able to use this without the benefit of its
 *  properties file.  For simplicity, this tool will load the properties file of
 *  {@link PRARMIFactory}.
 */
public class PRARMIBatch {

  /**
   * Log4j logging facility.
   */
  private static final Logger log = Logger.getLogger(PRARMIBatch.class);

  /**
   * Properties of this instance, taken from PRARMIFactory.
   */
  protected Properties properties = null;

  /**
   * RMI proxy for remote PRA system.
   */
  protected PRARMI pra = PRARMIFactory.getPRARMI();


  protected PRARMIBatch() {
    // The pra field is already set by its initializer when this runs, so the log follows a
    // successful lookup.
    properties = PRARMIFactory.properties;
    log.info("Got PRARMI");
  }


  //
  //  Real work here
  //
  protected void doSimplecat(String inFile, String outFile) {
    try {
      PrintStream out = new PrintStream(new FileOutputStream(outFile));
      Iterator<String> in = FileLineIterable.fromFilename(inFile).iterator();
      // One query object serves every line; only lit1 changes, and predicate "*" stays fixed.
      PRARMI.ItemsItem query = new PRARMI.ItemsItem();
      query.predicate = "*";
      // This keeps only the five highest scores, highest first. It is cleared after each input
      // line so one query's categories never carry into the next.
      KeyValueRanking<Double,String> kvr = new KeyValueRanking<Double,String>(5, KeyValueRanking.Ordering.DESCENDING);
      while (in.hasNext()) {
        String np = in.next();
        String trailer = "";  //  Anything after a tab
        int pos = np.indexOf("\t");
        if (pos >= 0) {
          // The trailer keeps its leading tab, so printing it straight after the NP restores the
          // original line before the scores are added; "Paris\tx" gives np "Paris" and trailer
          // "\tx".
          trailer = np.substring(pos);
          np = np.substring(0, pos);
        }
        query.lit1 = np;
        PRARMI.Result2 r = pra.getJSON0(query, -1, -1, "KI,CKB,OCMC,UNMAP", null, null, -1);
        for (PRARMI.ItemsItem column : r.items) {
          String category = column.predicate;
          // NaN marks "no KI justification". A column without one is dropped, not ranked as zero.
          Double score = Double.NaN;
          for (SourceProb justification : column.justifications) {
            // Only the first KI justification counts; later ones in the same column are ignored.
            if (justification.getAgent().equals("KI")) {
              score = justification.getProb();
              break;
            }
          }
          if (! score.isNaN()) kvr.insertItem(score, category);
        }
        //  Dump result
        out.print(np);
        out.print(trailer);
        // Each output line is the input line followed by up to five tab-separated "category score"
        // pairs. It is just the input line if nothing scored.
        for (int i=0; i < kvr.size(); i++) {
          double score = kvr.getKey(i);
          String category = kvr.getValue(i);
          out.print("\t" + category + " " + score);
        }
        out.println();
        //  Clear out
        kvr.clear();
      }
    } catch (Exception e) {
      // Any failure ends the whole batch; the message names both files.
      throw new RuntimeException("doSimplecat(\"" + inFile + "\", \"" + outFile + "\")", e);
    }
  }


  /**
   * Describe command-line usage.
   */
  protected static void Usage(String progname) {
    System.out.print(
"Batch-oriented counterpart to PRARMIFactory                                     \n" +
"                                                                                \n" +
"Usage:                                                                          \n" +
" " + progname + " <mode> [<infile> [<outfile>]]                                 \n" +
"                                                                                \n" +
"where                                                                           \n" +
" <mode>         Mode of operation.  One of:                                     \n" +
"                  simplecat Take each query to be an NP, and generate a list of \n" +
"                              scored categories as responses                    \n" +
" <infile>       The file from which to take queries, which will typically be    \n" +
"                  a one-query-per-line affair.  Defaults to /dev/stdin.         \n" +
" <outfile>      The file to which to write responses, which will typically be   \n" +
"                  a one-response-per-line affair.  Defaults to /dev/stdout.     \n" +
"                                                                                \n" +
"The RMI server to use is specified by this class' properties file, but we can   \n" +
" add \"-D\"-style overrides to be able to use this without the benefit of its   \n" +
" properties file.  For simplicity, this tool will load the properties file of   \n" +
" PRARMIFactory                                                                  \n" +
"");
  }


  /**
   * Primary entry point to client.
   */
  public static void main(String[] args) throws Exception {
    try {
      //
      //  Parse command-line
      //
      String progname = "PRARMIBatch";
      String mode = null;
      String inFile = null;
      String outFile = null;
      StringBuffer propOverrides = new StringBuffer();
      LongOpt[] longopts = {
        new LongOpt("help",          LongOpt.NO_ARGUMENT,       null, 'h'),
      };
      Getopt g = new Getopt(progname, args, "h", longopts);
      int c;
      while ((c = g.getopt()) != -1) {
        switch (c) {
          // No break is needed; System.exit does not return.
          case 'h':
            Usage(progname);
            System.exit(0);
          // Getopt returns '?' for an unknown option and reports it itself.
          case '?':
            System.exit(1);
          default:
            throw new RuntimeException("Internal Error: Unforseen return '" + (char) c
                  + "' from getopt");
        }
      }
      //  Fill in positional arguments
      for (int i = g.getOptind(); i < args.length; i++) {
        String arg = args[i];
        // Positional arguments fill mode, then infile, then outfile, in that order.
        if (mode == null) { mode = arg; }
        else if (inFile == null) { inFile = arg; }
        else if (outFile == null) { outFile = arg; }
        else {
          System.err.println("Too many commandline arguments.  Use --help for help.");
          System.exit(1);
        }
      }
      //  We must have settled on an operation by now
      if (mode == null) {
        Usage(progname);
        System.exit(1);
      }
      // Device paths let the tool sit in a pipe, but this needs a system that has them.
      if (inFile == null) { inFile = "/dev/stdin"; }
      if (outFile == null) { outFile = "/dev/stdout"; }

      PRARMIBatch me = new PRARMIBatch();

      /*
       * Branch on our mode
       */
      if (mode.equals("simplecat")) {
        me.doSimplecat(inFile, outFile);
      } else {
        throw new RuntimeException("Unrecognized mode \"" + mode + "\"");
      }
    } catch (Exception e) {
      // Failures end up here; they are logged and the process exits with a nonzero status.
      log.fatal("Uncaught Exception", e);
      System.exit(1);
    }
  }

}
