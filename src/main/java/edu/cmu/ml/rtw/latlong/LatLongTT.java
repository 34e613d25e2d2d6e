/*
 * Runs each configured locator program over every instance of a root category and turns the
 * location estimates into candidate latitudeLongitude values in the KB. tinkerToyRun checks the
 * required properties, resets the working directory and connects the Theo KB. It then writes one
 * input file of entity and literal pairs, and for each instance runs invoke.pl with that
 * instance's locator and location file and parses the output file. processFile maps each row's
 * variance to a probability and writes a put command only when the entity exists and lacks that
 * location value.
 */
package edu.cmu.ml.rtw.latlong;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryInstanceIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Given a KB with entity names, runs one or more programs
 * (each configured separately) that attempt to localize each entity,
 * i.e. propose a latitude/longitude pair for where the entity is located.
 */
public class LatLongTT implements TinkerToy {

  // log4j logger
  private static final Logger log = Logger.getLogger(LatLongTT.class);
  // Tinker Toy properties
  protected Properties properties;
  // Location slot
  protected final static String llSlot = "latitudeLongitude";
  // Directory that will store input/output from this LatLongTT
  protected static final String workingDir = "latlongWorkingDir";
  // Property in this Tinker Toy's properties file which lists
  // the instances that this Tinker Toy should run
  private static final String PROPERTY_INSTANCES = "instances";
  private static final String PROPERTY_ROOT_CATEGORY = "rootCategory";
  /**
   * Theo KB override
   */
  protected TheoKB theoKB = new TheoKB();

  public void setProperties(Properties prop) {
    properties = prop;
  }

  public void tinkerToyRun(TinkerToyServices tts) throws Exception {

    int iteration = tts.getIteration();
    Timer timer = new Timer();
    timer.start();

    log.info("");
    log.info("---------------- ITERATION # " + iteration + " ----------------");
    log.info("");

    // Get all of the properties
    properties = tts.getProperties();

    // Check required properties before touching the KB
    if (properties.getProperty(PROPERTY_INSTANCES) == null) {
      throw new RuntimeException("Properties file missing \""
        + PROPERTY_INSTANCES + "\" parameter");
    }
    if (properties.getProperty(PROPERTY_ROOT_CATEGORY) == null) {
      throw new RuntimeException("Properties file missing \""
        + PROPERTY_ROOT_CATEGORY + "\" parameter");
    }
    log.info("Initializing Working Directory");
    // This runs before any file is written, because it deletes and recreates the directory that
    // holds both the input and every instance's output.
    this.initializeWorkingDirectory();

    // Initialize the local Theo KB
    theoKB.initializeTheo();
    theoKB.useTinkerToyServices(tts);

    // Create input for the Locator
    String inFilename = workingDir + "/Locator-in.tsv";
    // The input is written once and reused by every instance; the writer is closed even on
    // failure, and any error aborts the run with the file name attached.
    try {
      Writer w = new BufferedWriter(new FileWriter(inFilename));
      try {
        writeLocatorInput(w);
      } finally {
        w.close();
      }
    } catch (Exception e) {
      throw new RuntimeException("Writing Locator input to \"" + inFilename
        + "\"", e);
    }

    // Run each instance and process all of their outputs
    for (String instance : properties.getPropertyValueArray(
      PROPERTY_INSTANCES)) {
      // Execute the Locator script
      String outFilename = workingDir + "/Locator-out." + instance + ".tsv";
      String locatorName = properties.getProperty(instance + ".locator");
      String locationFile = properties.getProperty(
        instance + ".locationFile");

      invokeLocator(inFilename, outFilename, locatorName, locationFile);

      try {
        BufferedReader r =
          new BufferedReader(new FileReader(outFilename));
        try {
          processFile(tts, r, instance);
        } finally {
          r.close();
        }
      } catch (Exception e) {
        throw new RuntimeException("Reading Locator output from \""
          + outFilename + "\"", e);
      }
    }

    // Tell the local theo conduit we are done with it
    theoKB.deinitializeTheo();

    // Both figures are in MiB: the first is the JVM's current heap size, and the second subtracts
    // the free part of that heap.
    long maxMemory = Runtime.getRuntime().totalMemory() / (1048576);
    long memoryUsed = maxMemory
      - Runtime.getRuntime().freeMemory() / (1048576);
    log.info("Run '" + tts.getRunID() + "' iteration " + iteration
      + " complete." + "(JVM Total:" + maxMemory + "MB, Used:" + memoryUsed
      + "MB)");
    log.info("Iteration " + iteration + " took "
      + timer.getElapsedTimeFracHr());
  }

  /**
   * The path is relative to the process working directory; an existing directory is removed
   * entirely and then recreated empty.
   */
  protected void initializeWorkingDirectory() {
    File f = new File(workingDir);
    if (!f.exists()) {
      f.mkdirs();
    } else { // Delete all old files in there
      FileUtility.deleteDirectory(f);
      f.mkdirs();
    }
  }

  /**
   * Writes one entity-tab-literal line per literal string of each instance, so an instance with
   * several literal strings gives several lines and one with none gives no line, yet N counts
   * instances, not lines.
   */
  protected int writeLocatorInput(Writer out) throws Exception {
    String root = properties.getProperty(PROPERTY_ROOT_CATEGORY);
    log.info("Writing category instances for " + root + " concepts and descendants...");
    int N = 0;
    CategoryInstanceIterator it = KbUtility.getExhaustiveCategoryInstanceIterator(KbManipulation.gpe(root), true);
    while (it.hasNext()) {
      RTWValue concept = it.next();
      for (String literalString : KbUtility.getLiteralStrings(concept, null))
        out.write(concept.asString() + "\t" + literalString + "\n");
      N++; 
    }
    log.info("Wrote " + N + " category instances");
    return N;
  }
  

  /**
   * The child gets an -Xmx flag set to this JVM's maximum heap in bytes, followed by the locator
   * name, input file and location file. Its standard output goes to outFilename and its standard
   * error to this process's. The stream is closed before the status is checked, and a non-zero
   * status or any other failure is rethrown with both file names.
   */
  protected void invokeLocator(String inFilename, String outFilename,
    String locatorName, String locationFile) {
    try {
      OutputStream os =
        new BufferedOutputStream(new FileOutputStream(outFilename));
      List<String> cmdList = new ArrayList<String>();
      cmdList.add("src/scripts/invoke.pl");
      cmdList.add("-Xmx" + Runtime.getRuntime().maxMemory());
      cmdList.add(locatorName);
      cmdList.add(inFilename);
      cmdList.add(locationFile);

      int status;
      try {
        status = QuickProcessExecutor.exec(cmdList, null, os, System.err);
      } finally {
        os.close();
      }
      if (status != 0) {
        throw new RuntimeException(cmdList + " exited with status "
          + status);
      }
    } catch (Exception e) {
      throw new RuntimeException("invokeLocator(\"" + inFilename
        + "\", \"" + outFilename + "\")", e);
    }
  }

  protected void processFile(TinkerToyServices tts, BufferedReader in,
    String instanceName) throws Exception {
    log.info("Processing Locator:" + instanceName + "'s output...");
    int line = 0;
    int newLocations = 0;
    String row;
    while ((row = in.readLine()) != null) {
      // Progress is checked before line is incremented, so it is logged at rows 1, 1001, 2001 and
      // so on, reporting 0, 1000, 2000.
      if (line % 1000 == 0) {
        log.info(instanceName + ": Line " + line + "...");
      }
      line++;
      try {
        // Here's what the columns mean:
        // column 0 = entity name
        // column 1 = variance (miles)
        // columns 2, 3 = not used here
        // column 4 = estimatedLatitude
        // column 5 = estimatedLongitude
        // column 6 = number of seed entity/long/lats backing the estimate (match size)
        // remaining columns: seed string matches
        String[] cols = row.split("\t");

        // blank output, skip
        if (cols.length == 1) {
          log.info("Ignoring this line from Locator's output:"
            + cols[0]);
          continue;
        }
        String entity = cols[0];
        double variance;
        // These reads are outside the inner try, so a row with two to five columns throws to the
        // outer handler and stops the run, while a missing column 6 or an unparsable number only
        // skips the row.
        String meanLat = cols[4];
        String meanLong = cols[5];
        int numSeeds;
        List<String> matchList = new ArrayList<String>();
        try {
          variance = Double.parseDouble(cols[1]);
          numSeeds = Integer.parseInt(cols[6]);
          // At most numSeeds match columns are read from column 7 onward, stopping at the end of
          // the row and dropping empty ones; numSeeds 3 on a nine-column row reads columns 7 and 8
          // only.
          for (int i = 0; i < numSeeds; i++) {
            if (7+i >= cols.length) {
              break;
            }
            if (cols[7+i].length() > 0) {
              matchList.add(cols[7+i]);
            }
          }
        } catch (Exception e) {
          log.error("Parse error on line " + line, e);
          continue;
        }

        // Ignore if not in KB
        if (!KbManipulation.isEntity(entity)) {
          log.warn("Ignoring " + entity
            + " because it does not exist in the KB");
          continue;
        }

        String llSlotVal = meanLat + "," + meanLong;
        double probability = probabilityFromVariance(variance,
          instanceName);
        // Each match is added with a leading space, so two spaces separate the colon from the
        // first match.
        String comment = instanceName + ": ";
        for (String match : matchList) {
          comment += " " + match;
        }

        // Only add values the entity does not already have
        RTWValue rtwSlotVal = KbManipulation.gpe(llSlotVal);
        // Only values the slot does not already hold are written, and newLocations counts just
        // these.
        if (!KbManipulation.getLoc(entity, llSlot).contains(rtwSlotVal)) {
          newLocations++;
          RTWPutValueCommand cmd =
            new RTWPutValueCommand(
              "candidateValues",
              KbManipulation.getLoc(entity, llSlot),
              rtwSlotVal,
              probability,
              tts.getTTName(),
              SourceProb.AgentType.LEARNER,
              tts.getDateString(),
              tts.getIteration(),
              comment);
          cmd.setEntityIsLiteral(false);
          cmd.setValueIsLiteral(false);
          tts.getTheoCommandOutputStream().write(cmd);
        }
      } catch (Exception e) {
        // Any other failure on a row aborts the whole file, with the row number in the message.
        throw new RuntimeException("Processing line " + line, e);
      }
    }
    log.info("Finished processing " + line + " lines and updated/created " + newLocations + " locations");
  }

  /**
   * A positive precisionAt10mi for this instance replaces the formula for any variance below 100;
   * otherwise the formula below is used. With precisionAt10mi 0.8, a variance of 50 gives 0.8 and
   * a variance of 150 gives 900/1050, about 0.857.
   */
  public double probabilityFromVariance(double miles, String instanceName) {
    double prob = properties.getPropertyDoubleValue(
      instanceName + ".precisionAt10mi", -1.0);
    if (prob > 0 && miles < 100) {
      return prob;
    } else {
      return probabilityFromVariance(miles);
    }
  }

  /**
   * Computes 900/(miles+900), which lies in (0, 1] for non-negative input: 0 gives 1, 100 gives
   * 0.9 and 900 gives 0.5.
   */
  public double probabilityFromVariance(double miles) {
    return 30 * 30 / (miles + 30 * 30);
  }

  public static void main(String[] args) throws Exception {
    TinkerToyServices.runTinkerToy(new LatLongTT(), args);
    System.exit(0);
  }
}
