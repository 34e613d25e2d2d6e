/*
 * Runs a batch of experiments in parallel, one for each line of an experiment list file.
 * tinkerToyRun fixes the call order. parseVerifyInitalizePropertiesDependent first reads the
 * worker count, the list file and the KB directory, and fills kbs. addExperiments then turns each
 * line into a SimpleExperiment bound to one entry of kbs. runAutoExperimenter finally hands them
 * all to a fixed pool and waits for every one. Each experiment's call goes through
 * setUpAndRunMyExperiment, which writes properties to one shared location and starts an external
 * process while holding this object's lock.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class AutoExperimenter implements TinkerToy{

  protected static Logger log = Logger.getLogger(AutoExperimenter.class);

  protected Properties props;

  /**
   * Filled by addExperiments in the order of the list file's lines, and results are logged in that
   * same order.
   */
  protected List<SimpleExperiment> expList;
  /**
   * Created in runAutoExperimenter with numberOfWorkerThreads threads, so at most that many
   * experiments run at once.
   */
  protected ExecutorService wPool;

  protected CPL papaCPL;

  protected Alphabet categoryAlph;
  protected Alphabet relationAlph;
  protected Map<String, Set<String>> catAncestors;
  protected Map<String, Set<String>> relAncestors;
  protected Map<String, Set<String>> catMutexWith;
  protected Map<String, Set<String>> relMutexWith;

  protected int numberOfWorkerThreads;
  protected String experimentListFile;
  /**
   * Absolute paths of the .tch entries in kbsDir. Once validation passes it holds exactly
   * numberOfWorkerThreads paths, which the modulo in addExperiments relies on.
   */
  protected List<String> kbs;


  /**
   * The constructor builds the experiment's Properties and its own CPL at once, so every CPL
   * exists before the pool starts. call blocks its pool thread until the launched process exits.
   */
  public class SimpleExperiment implements Callable<String>{
    public int iteration = 420;
    public String kbLocation = null;
    public String runID = "";
    public String theoCommandsOutputFile = "/dev/null";
    public Properties expProps;
    public CPL cpl;

    public String exprString;
    public String outputFile;

    /**
     * @param props -- the properties
     * @param experiment -- the descriptor line from the experimentListFile param
     * @param kbLocation -- the KB location
     * @param outputFile -- the location to put stdOUT
     */
    public SimpleExperiment( Map<String, String> props, String experiment,
        String kbLocation, String outputFile){
        expProps = new Properties( props);
        this.kbLocation = kbLocation;
        this.outputFile = outputFile;

        //loads its own CPL upon its initialization
        cpl = new CPL( expProps);
        exprString = experiment;
    }

    @Override
    public String call() throws Exception {
      // The result is an empty string whatever the process's exit status. A failure only shows as
      // an exception from setUpAndRunMyExperiment or waitFor.
      Process p = setUpAndRunMyExperiment( this);
      p.waitFor();

      return "";
    }

  }

  /**
   * Every experiment writes to the same fixed properties location, so the lock keeps one
   * experiment's write and launch from interleaving with another's. exec returns once the process
   * has started, which is why call waits on the returned Process.
   */
  public synchronized Process setUpAndRunMyExperiment( SimpleExperiment se) throws IOException {
    //get properties ready
    MakePropertiesFiles.writePropertiesFile( WSpace.CPL_PROPERTIES_FILE_LOC, se.expProps);

    //get the command line ready
    String executionString = "ls -l > " + se.outputFile;

    log.info( "executing:\n\t\t" + executionString);
    log.info( "Executing cpl and outputting stdout to:\n\t\t"
        + se.outputFile);

    //execute the call
    return Runtime.getRuntime().exec( executionString);
  }

  /**
   * Reads and verifies the properties this class depends on: the number of
   * worker threads, the experiment list file and the KB directory. Every
   * problem found is collected and reported in a single RuntimeException.
   *
   * @param tts -- contains  props
   */
  public void parseVerifyInitalizePropertiesDependent( TinkerToyServices tts){

    log.debug("in parseVerifyInitalizePropertiesDependent");
    props = tts.getProperties();

    StringBuilder sb = new StringBuilder();

    kbs = new ArrayList<String>();

    // Defaults to 1 when the property is absent.
    numberOfWorkerThreads = props.getPropertyIntegerValue(
        "numberOfWorkerThreads", Integer.valueOf( 1));
    // Each check appends a message instead of throwing, so all problems are reported together, and
    // an empty sb means every check passed.
    sb.append( numberOfWorkerThreads < 1 ?
                "numberOfWorkerThreads (" + numberOfWorkerThreads +
                  ") must be >= 1\n" : "");

    //verify exp list file
    experimentListFile = props.getProperty( "experimentListFile");
    sb.append( !WSpace.fileExists( experimentListFile) ?
                "experimentListFile:\t" + experimentListFile +
                "\tdoes not exist.\n" : "");

    String kbsDir = WSpace.formatDir(
        props.getProperty( "kbsDir"));
    sb.append( !WSpace.directoryExists( kbsDir) ?
                "kbsDir:\t" + kbsDir +
                "\tdoes not exist.\n" : "");

    // Checked directly here so the KB count and names are examined only for a real directory.
    // Otherwise only the missing-directory message is reported.
    File checkWTKbDirInvariant  = new File( kbsDir);

    if( checkWTKbDirInvariant.exists() && checkWTKbDirInvariant.isDirectory()){
      File[] kbsList  = checkWTKbDirInvariant.listFiles();

      // Every entry counts here, not just .tch ones, and each non-KB entry adds its own message.
      // For example, 2 workers with a.tch and b.tch pass, while a.tch, b.tch and notes.txt fail on
      // both counts.
      sb.append( kbsList.length == numberOfWorkerThreads ? "" :
        "Incorrect number of KBs in kbs dir. Need " + numberOfWorkerThreads + "\n" );

      for ( File fi : kbsList){
        String absKBPath = fi.getAbsolutePath();
        // The test is on the absolute path, so ".tch" anywhere in it counts, parent directory
        // names included.
        if ( absKBPath.contains( ".tch")){
          kbs.add( absKBPath);
        }else {
          sb.append( fi.getName() + " is not a KB\n");
        }
      }
    }

    if( sb.length() > 0){
      log.fatal( sb.toString());
      throw new RuntimeException( sb.toString());
    }

    log.info( "Using worker pool thread with these number of workers:\t"
                + numberOfWorkerThreads);
    log.info( "Running experiments as described in the newline-"
        + "deliminted file at:\t" + experimentListFile);
  }



  public void addExperiments( ){

    // Counts lines from 1. It names each output file and picks its KB.
    int kbNum =0;

    String outputFile = WSpace.rtw();

    expList = new ArrayList<SimpleExperiment>();

    try {
      BufferedReader br = IO.reader( experimentListFile);
      try {
      String line;
      while( ( line = br.readLine()) != null){
        kbNum++;
        Map<String, String> properties = MakePropertiesFiles.makeCPLProperties( line);

        String intermediateOutFile = outputFile + "auto_" + kbNum + ".txt";

        //pick kb
        expList.add( new SimpleExperiment( properties, line,
            kbs.get( kbNum % numberOfWorkerThreads), intermediateOutFile));
      }

      } finally {
        // Closing in finally releases the reader even when reading or building properties fails.
        br.close();
      }
    } catch (IOException ioe) {
      // Any read failure stops the whole run, because tinkerToyRun does not catch the
      // RuntimeException.
      String err = "IOException when reading from experiment list file.\n" +
                    this.experimentListFile + "\n" + ioe.getLocalizedMessage();
      ioe.printStackTrace();
      log.fatal(err);
      throw new RuntimeException( err);
    }

  }

  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    log.info( "Running auto experimenter...");
    this.parseVerifyInitalizePropertiesDependent( tts);
    addExperiments();
    runAutoExperimenter();
    log.info( "...done running auto experimenter.");
  }


  public void runAutoExperimenter(){
    log.debug("in runAutoExperimenter");
    wPool = Executors.newFixedThreadPool( numberOfWorkerThreads);

    try {
      // invokeAll returns only after every task has completed, normally or by exception. Its
      // futures follow expList's order, so get below never blocks.
      List<Future<String>> results =
          wPool.invokeAll( expList);

      for( int i = 0; i < results.size(); i++){
        // The first task that threw raises ExecutionException here and ends the loop, even though
        // all tasks have already finished.
        log.info( results.get( i).get());
      }

    } catch (InterruptedException ie) {
      String err = "[InterruptedException encountered in runAutoExperimenter: " +
          "could not complete set of tasks.]\n" + ie.getMessage();
      log.fatal(err);
      ie.printStackTrace();
      throw new RuntimeException( err);
    } catch (ExecutionException ee) {
      String err = "[ExecutionException encountered in runAutoExperimenter" +
          ": could not retrieve value of completed task.]\n" + ee.getMessage();
      log.fatal(err);
      ee.printStackTrace();
      throw new RuntimeException( err);
    }

    log.info( "Done running experiments.");
  }


  public static void main( String [] args) {
    System.out.println( "Starting AutoExperimenter.");

    log.setLevel( (Level) Priority.DEBUG);

    TinkerToyServices.runTinkerToy( new AutoExperimenter(), args);

    System.out.println( "Exiting AutoExperimenter.");
    // Ends the JVM even if pool threads are still alive.
    System.exit( 0);
  }
}
