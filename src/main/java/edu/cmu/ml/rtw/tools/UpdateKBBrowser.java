/*
 * Refreshes the web KB browser after a run iteration by running a fixed sequence of external
 * commands through QuickProcessExecutor. It first settles its settings: MBLExecutionManager
 * properties give MySQL and browser defaults, command-line options override them, and combinations
 * of options are checked. It then reads the current iteration from the KB, or takes it from
 * --iter. Next it writes TSV dumps, heatmaps, candidate dumps, feedback copies, active-learning
 * queries and a .sql1 dump, uploads that dump with the mysql client, cleans the database with
 * SQLFeedbackToSS, and finally compresses or deletes the KB and prunes old outputs. Files share
 * one basename, and later steps read what earlier ones wrote, so the order matters.
 */
package edu.cmu.ml.rtw.tools;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Utility;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Invokes standard sequence of commands to upload a newer KB into the web KB
 * browser following the completion of another iteration of NELL.  This program
 * expanded to additionally perform other duties related to the website / browser,
 * such as generating heatmaps and copying over feedback files.  This makes it
 * convenient to invoke programatically from MBLExecutionManager.  In the future,
 * some of these tasks may move out to some kind of generalized run maintentance
 * program that could also be responsible for things like archiving Theo commands
 * files and selectively deleting old things.
 * 
 */
public class UpdateKBBrowser {
  /**
   * Static so that main can log the exception that ends run.
   */
  private static Logger log = Logger.getLogger(UpdateKBBrowser.class);

	/**
	 * Email address (if any) to notify in event of failure
	 */
	protected static String email = null;
	
	/**
	 * Run a command through a QuickProcessExecutor using the given logger
	 * @param command the command and its arguments
	 */
	protected void exec(List<String> command, Logger logger) {
		// The executor is built first so that its string form can be logged before the command
		// runs. Each step below goes through here unless it must keep a password out of the log.
		QuickProcessExecutor qpe;
		qpe = new QuickProcessExecutor(command, logger);
		log.info("Running " + qpe);
		qpe.run();
	}

	/**
	 * Print help output
   */
  protected void Usage(String progname) {
    // The help text repeats the class Javadoc and then lists every short and long option handled
    // in run.
    System.out.print(
        "Invokes standard sequence of commands to upload a newer KB into the web KB      " +"\n"+
        " browser following the completion of another iteration of NELL.  This program   " +"\n"+
        " expanded to additionally perform other duties related to the website / browser," +"\n"+
        " such as generating heatmaps and copying over feedback files.  This makes it    " +"\n"+
        " convenient to invoke programatically from MBLExecutionManager.  In the future, " +"\n"+
        " some of these tasks may move out to some kind of generalized run maintentance  " +"\n"+
        " program that could also be responsible for things like archiving Theo commands " +"\n"+
        " files and selectively deleting old things.                                     " +"\n"+
        "                                                                                " +"\n"+
        "Usage:                                                                          " +"\n"+
        " [-a] [-n] [-h <mysql host>] [-u <mysql user>] [-p <mysql password>]            " +"\n"+
        " [-d <mysql db>] [-b <browser id>] [--gzipkb | --deletekb] [--email <email>]    " +"\n"+
        " [--delold <iter>] [--resultsdir <results dir> [--csvs] [--cesvs] [--heatmaps]  " +"\n"+
        " [--feedbacks]] [--noupload] [--iter <cur iter>] [<KB>] [<runID>]               " +"\n"+
        "                                                                                " +"\n"+
        "where                                                                           " +"\n"+
        " <KB>                         KB to use (read-only).  If not supplied, then no  " +"\n"+
        "                                .sql file will be generated (although one will  " +"\n"+
        "                                be uploaded if found, unless --noupload), and   " +"\n"+
        "                                other options that use a KB, like --gzipkb,     " +"\n"+
        "                                --deletekb, --csvs, --cesvs, --heatmaps, and    " +"\n"+
        "                                --feedbacks will not be available.              " +"\n"+
        " <runID>                      The runID (used for naming files)                 " +"\n"+
        " -a                           Include active learning queries from NELLQuerier  " +"\n"+
        " -n                           Dry run, meaning no writes / updates to the       " +"\n"+
        "                                SQL database.                                   " +"\n"+
        " <mysql host>                 Hostname where the MySQL server is running, or    " +"\n"+
        "                                host:port.                                      " +"\n"+
        " <mysql user>                 Username to use for accessing MySQL.              " +"\n"+
        " <mysql password>             Password to use for accessing MySQL.              " +"\n"+
        " <mysql db>                   KbSchema name to use from the MySQL server.       " +"\n"+
        " <browser id>                 ID string of the browser from which to read       " +"\n"+
        "                                feedback.  Defaults to the run ID.              " +"\n"+
        " --gzipkb                     gzip the KB when done.                            " +"\n"+
        " --deletekb                   Delete the KB when done.                          " +"\n"+
        " <email>                      If an error should occur, whom to email about it. " +"\n"+
        " <iter>                       Delete files that look like outputs from this     " +"\n"+
        "                                that belong to iteration <iter> or earlier.     " +"\n"+
        " <results dir>                Place resources for the browser in the <runID>    " +"\n"+
        "                                subdirectory of <results dir>.                  " +"\n"+
        " --csvs                       Place TSV files of promoted instances and of      " +"\n"+
        "                                extraction patterns in the results dir.         " +"\n"+
        " --cesvs                      Place TSV files of candidate instances in th      " +"\n"+
        "                                results dir.                                    " +"\n"+
        " --heatmaps                   Place HTML heatmaps in the results dir.           " +"\n"+
        " --feedbacks                  Copy feedback spreadsheets to the results dir.    " +"\n"+
        " --noupload                   Skip the step of uploading the .sql file generated" +"\n"+
        "                                to the MySQL database.  This allows the upload  " +"\n"+
        "                                to take place separately as a distinct and      " +"\n"+
        "                                asynchronous step that does not need access to  " +"\n"+
        "                                the KB file.                                    " +"\n"+
        " <cur iter>                   Manually supply the current iteration, which      " +"\n"+
        "                                normally is read from the KB.  This may only be " +"\n"+
        "                                used when a KB is not supplied.                 " +"\n"+
        "                                                                                " +"\n"+
        "Note: If the MySQL and/or browser id and/or run id information is present in    " +"\n"+
        " your MBL properties file, then it is only necessary to supply it on the        " +"\n"+
        " commandline if you wish to override it.                                        " +"\n"+
        "                                                                                " +"\n"+
        "Example:                                                                        " +"\n"+
        " "+progname+" -h kbhost.example -a -u kbbrowser -p password -d kbbrowser   "+"\n"+
        "   -b nicename working_kb.tch ugly_run_id                                       "+"\n"+
        "");
  }
  
	/**
	 * Main functionality
	 * @throws Exception 
	 */
	protected void run(String[] args) throws Exception {
		// Strips the package from the class name, so "edu.cmu.ml.rtw.tools.UpdateKBBrowser"
		// becomes "UpdateKBBrowser"; Getopt error messages and the usage example use it.
		String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.')+1);
		
		// Init
		boolean doActive = false;
    // Each setting starts unset or false. Properties, options and positional arguments fill them
    // in that order, so a later source wins.
    boolean doDry = false;
		String  mysqlHost = null;
		String  mysqlUser = null;
		String  mysqlPassword = null;
		String  mysqlDB = null;
		String  browserID = null;
		Integer iteration = null;
		String  kbLocation = null;
		String  runID = null;
    boolean gzipKB = false;
    boolean deleteKB = false;
    Integer delIteration = null;
    String  resultsDir = null;
    boolean doCSVs = false;
    boolean doCESVs = false;
    boolean doHeatmaps = false;
    boolean doFeedbacks = false;
    boolean noUpload = false;

		// Load properties
		Properties properties = Properties.loadFromClassName(
			"edu.cmu.ml.rtw.mbl.MBLExecutionManager");
		// getProperty falls back to the current value, which is still null here, so a key missing
		// from the properties leaves the setting unset. The options parsed below can then override
		// any value read here.
		mysqlHost         = properties.getProperty("mysqlHost",         mysqlHost);
		mysqlUser         = properties.getProperty("mysqlUser",         mysqlUser);
		mysqlPassword     = properties.getProperty("mysqlPassword",     mysqlPassword);
		mysqlDB           = properties.getProperty("mysqlDB",           mysqlDB);
		browserID         = properties.getProperty("browserID",         browserID);
		
		// Process options
		int c;
		// Every long option shares this buffer. When one is seen, getopt returns 0 and writes the
		// option's value into the buffer as decimal text.
		StringBuffer longbuffer = new StringBuffer();
		// The array size must match the number of entries below. Help uses '|' as its value
		// because -h already means the MySQL host.
		LongOpt[] longopts = new LongOpt[12];
		longopts[ 0] = new LongOpt("help",       LongOpt.NO_ARGUMENT,       null,     '|');
		longopts[ 1] = new LongOpt("gzipkb",     LongOpt.NO_ARGUMENT,       longbuffer, 1);
		longopts[ 2] = new LongOpt("deletekb",   LongOpt.NO_ARGUMENT,       longbuffer, 2);
		longopts[ 3] = new LongOpt("email",      LongOpt.REQUIRED_ARGUMENT, longbuffer, 3);
		longopts[ 4] = new LongOpt("delold",     LongOpt.REQUIRED_ARGUMENT, longbuffer, 4);
		longopts[ 5] = new LongOpt("resultsdir", LongOpt.REQUIRED_ARGUMENT, longbuffer, 5);
		longopts[ 6] = new LongOpt("csvs",       LongOpt.NO_ARGUMENT,       longbuffer, 6);
		longopts[ 7] = new LongOpt("heatmaps",   LongOpt.NO_ARGUMENT,       longbuffer, 7);
		longopts[ 8] = new LongOpt("feedbacks",  LongOpt.NO_ARGUMENT,       longbuffer, 8);
		longopts[ 9] = new LongOpt("noupload",   LongOpt.NO_ARGUMENT,       longbuffer, 9);
		longopts[10] = new LongOpt("iter",       LongOpt.REQUIRED_ARGUMENT, longbuffer, 10);
		longopts[11] = new LongOpt("cesvs",      LongOpt.NO_ARGUMENT,       longbuffer, 11);
		// In the option string, a letter followed by ':' takes an argument: -h, -u, -p, -d and -b
		// take one, while -n and -a are flags.
		Getopt g = new Getopt(progname, args, "h:u:p:d:b:na", longopts);
		while ((c = g.getopt()) != -1) {
			switch (c) {
			// Only this case falls through to the buffer checks after the switch. Every short
			// option ends with continue, so it skips them.
			case 0:
				// Long option
				break;
			case 'h':
				mysqlHost = g.getOptarg();
				continue;
			case 'u':
				mysqlUser = g.getOptarg();
				continue;
			case 'p':
				mysqlPassword = g.getOptarg();
				continue;
			case 'd':
				mysqlDB = g.getOptarg();
				continue;
      case 'b':
        browserID = g.getOptarg();
        continue;
      case 'n':
        doDry = true;
        continue;
			case 'a':
				doActive = true;
				continue;
			// Help prints the usage and exits with status 0. An unknown option exits with status
			// 1, and the option parser has already reported it.
			case '|':
				Usage(progname);
				System.exit(0);
			case '?':
				// getopt() already printed an error
				System.exit(1);
			default:
				throw new RuntimeException("Internal Error: Unforseen return '"+(char)c+"' from getopt");
			}
      // The buffer holds the decimal form of the LongOpt value, so "10" means --iter and "1" means
      // --gzipkb. Exact string equality keeps the two apart.
      if(longbuffer.toString().equals("1")) {
        gzipKB = true;
      } else if(longbuffer.toString().equals("2")) {
        deleteKB = true;
      } else if(longbuffer.toString().equals("3")) {
        // The email is stored in the static field, so it only takes effect if parsing reaches
        // --email. A failure before that point sends no mail.
        email = g.getOptarg();
      } else if(longbuffer.toString().equals("4")) {
        // A non-numeric argument makes parseInt throw NumberFormatException. It reaches main,
        // which ends the program with status 2.
        delIteration = Integer.parseInt(g.getOptarg());
      } else if(longbuffer.toString().equals("5")) {
        resultsDir = g.getOptarg();
      } else if(longbuffer.toString().equals("6")) {
        doCSVs = true;
      } else if(longbuffer.toString().equals("7")) {
        doHeatmaps = true;
      } else if(longbuffer.toString().equals("8")) {
        doFeedbacks = true;
      } else if(longbuffer.toString().equals("9")) {
        noUpload = true;
      } else if(longbuffer.toString().equals("10")) {
        iteration = Integer.parseInt(g.getOptarg());
      } else if(longbuffer.toString().equals("11")) {
        doCESVs = true;
      } else {
        throw new RuntimeException("Internal Error: Unrecognized LongOpt id '"+longbuffer+"' from getopt");
      }
		}
		// Get remaining arguments
		for(int i=g.getOptind(); i<args.length; i++) {
			// The first leftover argument is the KB and the second is the runID. A third ends the
			// program with status 1.
			String arg = args[i];
			if(kbLocation == null) {
				kbLocation = arg;
      } else if(runID == null) {
        runID = arg;
			} else {
				System.err.println("Too many commandline arguments.  Use --help for help.");
				System.exit(1);
			}
		}
		
		// Check inputs
    if(runID == null) {
      // The runID property is only consulted when no second positional argument was given. Every
      // output name needs a runID, so without one the program stops.
      runID = properties.getProperty("runID", runID);
    }
    if(runID == null) {
      throw new RuntimeException("No runID supplied or found in in properties");
    }
    // Incomplete MySQL details are allowed only with --noupload. haveMySQL then skips the database
    // cleanup step later on.
    boolean haveMySQL = true;
		if(mysqlHost == null || mysqlUser == null || 
       mysqlPassword == null || mysqlDB == null) {
      haveMySQL = false;
      if(!noUpload) {
        throw new RuntimeException(
          "Complete MySQL information is needed unless --noupload is supplied");
      }
		}
    // The browser ID defaults to the runID. It becomes the --rdfprefix of the SQL dump and the -b
    // of the cleanup step.
    if(browserID == null) {
      browserID = runID;
    }

    // Every option that reads the KB is refused without one. The iteration can come from the KB or
    // from --iter, but not from both.
    if(kbLocation == null) {
      if(gzipKB || deleteKB || doCSVs || doCESVs || doHeatmaps || doFeedbacks || doActive) {
        throw new RuntimeException("One or more options requires that a KB be supplied");
      }
    } else {
      if(iteration != null) {
        throw new RuntimeException("Can't use --iter when a KB is supplied");
      }
    }

    // Both --gzipkb and --deletekb act on the same KB file at the end, so only one of them is
    // accepted.
    if(gzipKB && deleteKB) {
      throw new RuntimeException("Nonsensical to supply both --gzipkb and --deletekb");
    }

    // Each of these options writes into the results directory, so it must be given.
    if((doCSVs || doCESVs || doHeatmaps || doFeedbacks) && resultsDir == null) {
      throw new RuntimeException("--resultsdir must be used when supplying --csvs, --cesvs, --heatmaps, or --feedbacks");
    }

    ///////////////////////////////////////////////////////////////////

    if(kbLocation != null) {
      // The KB is opened only to find the greatest iteration recorded for agent "MBL", and it is
      // closed again right away, before the dump commands below are started.
      KbManipulation.setDbFilePath(kbLocation, true);
      iteration = KbUtility.getGreatestIterationForAgent("MBL");
      KbManipulation.closeDBs();
    }
    // With no KB and no --iter, the iteration is 0.
    if(iteration == null) iteration = 0;
    log.info("Updating browser to iteration "+iteration);
    // The basename names every output file. For example, runID "r1" at iteration 7 gives
    // "NELL.r1.007", with the iteration padded to three digits.
    String basename = String.format("NELL.%s.%03d",runID,iteration);

    if(resultsDir != null) {
      // The directory is created only when it is missing. mkdirs also creates any missing parent
      // directories.
      File f = new File(resultsDir);
      if(!f.exists()) {
        log.info("Creating results directory \""+resultsDir+"\"");
        f.mkdirs();
      }
    }

		// Promoted-instance TSVs and heatmaps
		if(doCSVs || doHeatmaps) {
      // With only --heatmaps, the dump is a temporary input, so it goes in the working directory
      // and is removed after use. With --csvs, it goes in the results directory and is kept.
      String esvDir = (!doCSVs) ? "." : resultsDir;
			String esvFile = String.format("%s/%s.esv.csv",esvDir,basename);
			// The promoted-instance dump must come before the heatmaps, which read it
			// uncompressed. Gzip or removal therefore comes only after them.
			exec(Lists.newArrayList("src/scripts/invoke.pl", "-Xmx3G", 
        "DumpKB",         "esvtsv",
        kbLocation, "-r", "concept:everycandidatething",
        esvFile), log);
      
      // Heatmaps
      if(doHeatmaps) {
        String heatmapFile = String.format("%s/%s.heatmap.html",resultsDir,basename);
        // The script is passed to bash -c, and the file names follow it as positional arguments $1
        // to $3, with "bash" as $0. This keeps names with spaces intact because the script quotes
        // them.
        exec(Lists.newArrayList(FileUtility.findBinary("bash"), "-c", 
          "cat \"$1\" | src/scripts/mbl/esvtsv_to_heatmap.pl \"$2\" > \"$3\"",
          "bash", esvFile, runID, heatmapFile), log);
        // The same dump is rendered two more times: with -rgb into a .heatmap.rgb.html file and
        // with -tsv into a .heatmap.tsv file.
        heatmapFile = String.format("%s/%s.heatmap.rgb.html",resultsDir,basename);
        exec(Lists.newArrayList(FileUtility.findBinary("bash"), "-c", 
          "cat \"$1\" | src/scripts/mbl/esvtsv_to_heatmap.pl \"$2\" -rgb > \"$3\"",
          "bash", esvFile, runID, heatmapFile), log);
        heatmapFile = String.format("%s/%s.heatmap.tsv",resultsDir,basename);
        exec(Lists.newArrayList(FileUtility.findBinary("bash"), "-c", 
          "cat \"$1\" | src/scripts/mbl/esvtsv_to_heatmap.pl \"$2\" -tsv > \"$3\"",
          "bash", esvFile, runID, heatmapFile), log);
      }
      
      // Compress the esv file if it is kept, otherwise remove it
      if(doCSVs) {
        // gzip -f overwrites an existing .gz from an earlier run of the same iteration instead of
        // stopping at it.
        exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", esvFile), log);
      } else {
        exec(Lists.newArrayList(FileUtility.findBinary("rm"), esvFile), log);
      }
      
      // With --csvs, three more dumps are written to the results directory and each is gzipped:
      // extraction patterns, MetaTagger training rows, and the ontology with entity, slot and
      // value columns.
      if(doCSVs) {
        // extractionPatterns
        String epFile = String.format("%s/%s.extractionPatterns.csv",esvDir,basename);
        exec(Lists.newArrayList("src/scripts/invoke.pl", "-Xmx3G", "DumpKB", "esvtsv", kbLocation,
          "-r", "everything", "--slots=extractionpatterns",
          epFile), log);
        exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", epFile), log);
        // MetaTagger training
        String mttrainFile = String.format("%s/%s.mttrain.csv",esvDir,basename);
        exec(Lists.newArrayList("src/scripts/invoke.pl", "-Xmx3G", "DumpKB",
                                "mttrain",        kbLocation,
                                "-r", "concept:everycandidatething", mttrainFile), log);
        exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", mttrainFile), log);
        // Ontology
        String ontologyFile = String.format("%s/%s.ontology.csv",esvDir,basename);
        exec(Lists.newArrayList("src/scripts/invoke.pl", "-Xmx3G", "DumpKB",
                                "esvtsv",         kbLocation,
                                "-r", "everything", ontologyFile, "--slots=ontology",
                                                           "--cols=entity,slot,value"), log);
        exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", ontologyFile), log);
      }
    }

    // Candidate Esvs
    if(doCESVs) {
      // The candidate dump is given -Xmx5G, while the other DumpKB calls get -Xmx3G.
      String cesvDir = resultsDir;
      String cesvFile = String.format("%s/%s.cesv.csv",cesvDir,basename);
      exec(Lists.newArrayList("src/scripts/invoke.pl", "-Xmx5G",
        "DumpKB",         "cesvtsv",
        kbLocation, "-r", "concept:everycandidatething",
        cesvFile), log);
      exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", cesvFile), log);
    }

    // Look for SSFeedback files, gzip them if they aren't already, and then copy them over
    if(doFeedbacks) {
      // Feedback files in the working directory whose middle part is a number are gzipped unless a
      // .gz of the same name already exists. gzip -f replaces the .csv with the .gz.
      Pattern fbPattern = Pattern.compile("NELL\\."+runID+"\\.(\\d+)\\.SSFeedback.csv");
      File d = new File(".");
      for(String filename : d.list()) {
        Matcher m = fbPattern.matcher(filename);
        if(m.matches()) {
          // Gzip if alternate filename doesn't exist
          File d2 = new File(filename+".gz");
          if(!d2.exists()) {
            exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", filename), log);
          }
        }
      }
      // Only copy if at least one gzipped feedback file exists
      boolean anyToCopy = false;
      // The directory is listed again after the gzip pass so that the files just compressed are
      // counted. The copy runs only if at least one .gz is found.
      Pattern fbgzPattern = Pattern.compile("NELL\\."+runID+"\\.(\\d+)\\.SSFeedback.csv.gz");
      for(String filename : d.list()) {
        Matcher m = fbgzPattern.matcher(filename);
        if(m.matches()) {
          anyToCopy = true; break;
        }
      }
      if(anyToCopy) {
        // The glob is left unquoted so bash expands it, while the runID is quoted inside it. cp
        // -auv keeps file attributes and copies only files that are newer than those in the
        // results directory.
        exec(Lists.newArrayList(FileUtility.findBinary("bash"),"-c",
          "\"$1\" -auv NELL.\"$2\".*.SSFeedback.csv.gz \"$3\"",
          "bash", FileUtility.findBinary("cp"), runID, resultsDir), log);
      }
    }

    // Get active learning queries
    String activeQueriesFile = null;
		// The query file is written under an .unsorted name and then de-duplicated by sort -u. The
		// SQL dump reads the result through --queryfile, and it is removed after that dump.
		if(doActive) {
      activeQueriesFile = basename+".NELLQuerier.csv";
      String activeQueriesUnsort = activeQueriesFile+".unsorted";
      exec(Lists.newArrayList("src/scripts/invoke.pl", "-Xmx3G", "NELLQuerier",
        "-DoutputFile="+activeQueriesUnsort, iteration.toString(), kbLocation, "X", runID, "/dev/null"), null);
      exec(Lists.newArrayList(FileUtility.findBinary("sort"), "-u", activeQueriesUnsort, "-o", activeQueriesFile), log);
      exec(Lists.newArrayList(FileUtility.findBinary("rm"), activeQueriesUnsort), log);
		}

    // Update the sql file
    String sqlFile = basename+".sql1";
		// The SQL dump exists only when a KB was given. Without one, the upload below expects a
		// .sql1 file from an earlier run to be in the working directory.
		if(kbLocation != null) {
      List<String> command = 
        Lists.newArrayList("src/scripts/invoke.pl", "-Xmx3G", "DumpKB", "sql1",
                                kbLocation,
                                "-r", "concept:everycandidatething",
                                sqlFile,
                                "--rdfprefix", browserID);
      // The query file is added only with -a, which by the checks above also implies a KB.
      if(doActive) {
        command.add("--queryfile="+activeQueriesFile);
      }
      exec(command, null);
      if(doActive) {
        exec(Lists.newArrayList(FileUtility.findBinary("rm"), activeQueriesFile), log);
      }
      // --best picks gzip's highest compression level for the file that is uploaded.
      exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", "--best", sqlFile), log);
		}

		// Upload 
    if(!noUpload && !doDry) {
      // mysqlHost is host or host:port, as the JDBC URLs of SQLFeedbackToSS take it
      String[] hostPort = mysqlHost.split(":", 2);
      // mysqlHost may be "host" or "host:port". For example, "db.example:3307" gives host
      // "db.example" and port 3307, while "db.example" alone gives the default port 3306.
      // Positional $8 carries the port, and $1 to $7 are the zcat path, the SQL file, the mysql
      // path, host, user, password and database.
      List<String> command = Lists.newArrayList(FileUtility.findBinary("bash"), "-c", 
        "\"$1\" \"$2\" | \"$3\" -h \"$4\" -P \"$8\" -u \"$5\" --password=\"$6\" \"$7\"",
        "bash",
        FileUtility.findBinary("zcat"), sqlFile,
        FileUtility.findBinary("mysql"), hostPort[0],
        mysqlUser, mysqlPassword, mysqlDB, hostPort.length > 1 ? hostPort[1] : "3306");
      // Keep the password out of the log; "bash" is $0 at index 3, so $6 is at index 9
      List<String> loggedCommand = Lists.newArrayList(command);
      loggedCommand.set(9, "********");
      log.info("Running "+loggedCommand);
      // This calls the static exec directly and skips the instance exec, which would log the
      // executor itself. Only the masked copy of the command is logged.
      QuickProcessExecutor.exec(command,null);
    }

		// Clean database
    if(haveMySQL && kbLocation != null) {
      // The cleanup step also runs on a dry run, with -n added. It needs both complete MySQL
      // details and the KB, which is passed through --expunge-kb.
      List<String> command = Lists.newArrayList(
        "src/scripts/invoke.pl", "SQLFeedbackToSS", 
        "-h", mysqlHost,
        "-u", mysqlUser, 
        "-p", mysqlPassword, 
        "-d", mysqlDB, 
        "-b", browserID,
        "--expunge-kb="+kbLocation,
        "/dev/null");
      if(doDry) command.add("-n");
      // Keep the password out of the log
      List<String> loggedCommand = Lists.newArrayList(command);
      // The value after the first "-p" is the password. It is replaced in the logged copy only,
      // and the real command keeps it.
      loggedCommand.set(loggedCommand.indexOf("-p") + 1, "********");
      log.info("Running "+loggedCommand);
      QuickProcessExecutor.exec(command,null);
    }

    // A dry run keeps the KB and all old outputs. Gzip and delete are exclusive, as checked above.
    if(!doDry) {
      if(gzipKB) {
        exec(Lists.newArrayList(FileUtility.findBinary("gzip"), "-f", kbLocation), log);
      } else if(deleteKB) {
        exec(Lists.newArrayList(FileUtility.findBinary("rm"), kbLocation), log);
      }

      if(delIteration != null) {
        // Both patterns capture the iteration number. For example, with delIteration 5,
        // "NELL.r1.004.sql1.gz" gives 4 and is removed, while "NELL.r1.012.UpdateKBBrowser.log"
        // gives 12 and is kept.
        Pattern sqlPattern = Pattern.compile("NELL\\."+runID+"\\.(\\d+)\\.sql1.*");
        Pattern ukkbPattern = Pattern.compile("NELL\\."+runID+"\\.(\\d+)\\.UpdateKBBrowser.*");
        File d = new File(".");
        for(String filename : d.list()) {
          // See whether it matches a SQL output pattern
          Integer i = null;
          Matcher m = sqlPattern.matcher(filename);
          if(m.matches()) {
            try {
              // A digit run too long for an int makes parseInt throw. That file is logged and
              // skipped, and the loop goes on.
              i = Integer.parseInt(m.group(1));
            } catch (Exception e) {
              log.error("Error parsing iteration from \""+filename+"\"");
              continue;
            }
          } else {
            // Now try an UpdateKBBrowser
            m = ukkbPattern.matcher(filename);
            if(m.matches()) {
              try {
                i = Integer.parseInt(m.group(1));
              } catch (Exception e) {
                log.error("Error parsing iteration from \""+filename+"\"");
                continue;
              }
            }
          }
          // Files that match neither pattern leave i null and are never removed.
          if((i != null) && (i <= delIteration)) {
            exec(Lists.newArrayList(FileUtility.findBinary("rm"), filename), log);
          }
        }
      }
    }

		// This is reached only if no step threw an exception.
		log.info("Done!");
	}

	/**
	 * Main method
	 * @param args
	 */
	public static void main(String[] args) {
    // Any exception from run is logged as fatal. If --email was parsed, a report with the
    // arguments, the message and the stack trace is sent to that address, and the program exits
    // with status 2.
    try {
	    UpdateKBBrowser me = new UpdateKBBrowser();
	    me.run(args);
    } catch (Exception e) {
      log.fatal("Uncaught exception",e);
			if(email != null) {
        log.info("Sending email report to: "+email);
				String body = Arrays.toString(args) + "\n\n" + e.getMessage() + "\n\n" + 
          Arrays.deepToString(e.getStackTrace());
				Utility.send(email, email, "UpdateKBBrowser Failure", body);
			}
			System.exit(2);
		}
	}
}
