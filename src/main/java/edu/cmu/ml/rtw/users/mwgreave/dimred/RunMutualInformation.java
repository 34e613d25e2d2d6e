package edu.cmu.ml.rtw.users.mwgreave.dimred;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * RunMutualInformation is a tinker-toy that tabulates label-feature counts
 * over an all-pairs file, writes them to disk, and writes the top mutual
 * information features for each label.<br />
 */

public class RunMutualInformation implements TinkerToy {
  private static Logger log = Logger.getLogger(RunMutualInformation.class);

  private Date startDate;
	
  public MutualInformation mi;

  public String allpairs, contextsPlus, correctLabelDir,
  		        lblFeatCountsWritePath, selFeatByLabelWriteLoc;

  public double fqThresh, uqThresh;
  
  public int preprocessing,
          	 num2Select, minExamplesPerLbl;

  /**
   * Order matters: tabulate fills the counts, writeTableToDisk smooths them in place, and
   * writeTopFeatures selects from the smoothed table.
   */
  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
	  // Start time
	  startDate = new Date();
	  
	// Start screen
	log.info("\n"+
	         "*     *     *     *     *     *     *     *     *\n"+
		     "*                                               *\n"+
		     "*     RunMutualInformation.tinkerToyRun()       *\n"+
		     "*                                               *\n"+
		     "*     *     *     *     *     *     *     *     *\n");
	
	// Parse and fill the properties
	parseProperties(tts);

	// Only labels used in the category set of RTW
	Alphabet labels = WSpace.freebaseCategoryAlphabet();
	
	// Number of all-pairs instances
	int numInst = WSpace.countAllPairsInstances(allpairs);

	// Determine feature alphabet via frequencies
	Alphabet features;	
	Map<String,Double> idfs;
	// In the IDF branch the thresholds are cast to int, so a value of 2.7 is used as 2. The other
	// branch passes the doubles unchanged.
	if ( WSpace.needIDFs(preprocessing) ) {
		// New feature alphabet, new IDF map, then populate
		features = new Alphabet();
		idfs = new HashMap<String,Double>();
		WSpace.addContextIDFFromContextsPlus(features,idfs,contextsPlus,(int) fqThresh,(int) uqThresh,numInst);
		// Divide by the instances
		WSpace.finalizeContextIDFs(idfs,numInst);
	} else {
		features = WSpace.contextAlphabet(contextsPlus,fqThresh,uqThresh);
		// A null IDF map is passed as-is to the all-pairs iterator when the preprocessing needs no
		// IDFs.
		idfs = null;		// No IDF values needed
	}
	log.info("Size of feature alphabet:   "+WSpace.pnum(features.size()));

	// Evaluator of correct labelings, with category ancestors
	Evaluator eval = new Evaluator(labels,correctLabelDir,WSpace.categoryAncestors());

	// Mutual information tabulator
	mi = new MutualInformation(labels,features,eval);

	// All-pairs iterator
	AllPairsIterator apiter = new AllPairsIterator(allpairs,preprocessing,features,idfs,null);
	
	// Tabulate
	log.info("Tabulating.");
	mi.tabulate(apiter);

	// Write to disk
	log.info("Writing table to disk.");
	mi.writeTableToDisk(lblFeatCountsWritePath);

	// Select and write the top features by label
	log.info("Selecting top "+num2Select+" features and writing to disk.");
	mi.writeTopFeatures(selFeatByLabelWriteLoc,num2Select,minExamplesPerLbl);

	// Complete, run-time display, memory information
	WSpace.endOfRunInfoDisplay(startDate,log);

	// Memory usage information
	WSpace.memoryUseInfo(log);
  }
	
  /**
   * All property problems are collected first, then reported together before exiting. A run with
   * several bad inputs lists every one of them at once.
   */
  private void parseProperties(TinkerToyServices tts) throws Exception {
	// Build
	Properties props = tts.getProperties();
	
	// Required directories, filenames, etc.
	// ---> Paths to the all-pairs files that are to be used for tabulation
	allpairs = props.getProperty("allPairs");
	contextsPlus = props.getProperty("contextsPlus");
	
	correctLabelDir = props.getProperty("correctLabelingDirectory");
	
	// Input
	fqThresh = props.getPropertyDoubleValue("fqThresh");
	uqThresh = props.getPropertyDoubleValue("uqThresh");
	
	// Preprocessing
	String ppMethod = props.getProperty("preprocessing");
	
	// Number of features to select
	num2Select = props.getPropertyIntegerValue("num2Select");
	
	// Minimum number of instances, for a given label
	minExamplesPerLbl = props.getPropertyIntegerValue("minExamplesPerLbl");
	
	// Paths for matrix writing, selected feature writing
	lblFeatCountsWritePath = props.getProperty("lblFeatCountsWritePath");
	selFeatByLabelWriteLoc = props.getProperty("selFeatByLabelWriteLoc");
	
	// Error reporting
	StringBuilder err = new StringBuilder();
	
	// Validation/referencing of directory addresses and files
	// ---> allpairs
	WSpace.formatDir(allpairs);
	// A path starting with '/' is kept as-is. Otherwise the all-pairs and contexts-plus paths are
	// resolved against WSpace.data(), and the label directory and write paths against
	// WSpace.rtw().
	allpairs = allpairs.charAt(0) == '/' ? allpairs : WSpace.data()+allpairs;	// starts with root
	// Allpairs file must exist
	if ( !WSpace.fileExists(allpairs) ) {
		err.append("ERROR: All-Pairs file does not exist (must be @all-pairs):\n"+
				allpairs+"\n\n");
	}

	// ---> contextsPlus
	WSpace.formatDir(contextsPlus);
	contextsPlus = contextsPlus.charAt(0) == '/' ? contextsPlus : WSpace.data()+contextsPlus;		// starts with root
	// contextsPlus must exist
	if ( !WSpace.fileExists(contextsPlus) ) {
		err.append("ERROR: Contexts-Plus file does not exist (must be @all-pairs):\n"+
			contextsPlus+"\n\n");
	}

	// ---> correctLabelDirectory (RTW root directory)
	WSpace.formatDir(correctLabelDir);
	correctLabelDir = correctLabelDir.charAt(0) == '/' ? correctLabelDir : WSpace.rtw()+correctLabelDir;		// starts with root
	// Directory must exist
	if ( !WSpace.directoryExists(correctLabelDir) ) {
		err.append("ERROR: Correct labeling directory does not exist (must be @rtw):\n"+
				correctLabelDir+"\n\n");
	}
	
	// Thresholds must be non-negative
	if ( fqThresh < 0 ) {
		err.append("ERROR: Context frequency threshold cannot be negative ("+fqThresh+").\n\n");
	}
	
	if ( uqThresh < 0 ) {
		err.append("ERROR: Context uniqueness threshold cannot be negative ("+uqThresh+").\n\n");
	}
	
	// Valid preprocessing
	preprocessing = WSpace.ppname2ppint(ppMethod);
	// ppname2ppint signals an unrecognised preprocessing name with -1.
	if ( preprocessing == WSpace.INVALID_PP ) {
		err.append("ERROR: Unknown preprocessing method ("+ppMethod+").\n\n");
	}
	
	// Number of features to select per-label
	// Positive
	if ( num2Select < 1 ) {
		err.append("ERROR: Number of fetures to select must be positive ("+num2Select+").\n\n");
	}
	
	// Minimum number of instances per label
	if ( minExamplesPerLbl < 1 ) {
		err.append("ERROR: Number of examples per label threshold must be positive ("+minExamplesPerLbl+").\n\n");
	}
	
	// ---> lblFeatCountsWritePath
	WSpace.formatDir(lblFeatCountsWritePath);
	// Output paths are only resolved, not checked for existence.
	lblFeatCountsWritePath = lblFeatCountsWritePath.charAt(0) == '/' ? lblFeatCountsWritePath : WSpace.rtw()+lblFeatCountsWritePath;
	
	// ---> selFeatByLabelWriteLoc
	WSpace.formatDir(selFeatByLabelWriteLoc);
	selFeatByLabelWriteLoc = selFeatByLabelWriteLoc.charAt(0) == '/' ? selFeatByLabelWriteLoc : WSpace.rtw()+selFeatByLabelWriteLoc;
	
	
	// Errors?
	if ( err.length() != 0 ) {
		// Fatal errors occurred
		log.fatal("ENCOUNTERED ERRORS IN PROPERTIES!!! (double-check precisenes of inputs, please!)\n");
		log.fatal(err.toString());
		log.fatal("\n\nTerminating immedately.");
		// Exits the JVM directly, so main's closing message is never printed on bad properties.
		System.exit(1);
	} 
	
	// Welcome message via log
	StringBuilder sb = new StringBuilder();
	sb.append("\n"+
          	  "READ All-pairs:                      "+allpairs+"\n"+
          	  "READ Contexts-plus:                  "+contextsPlus+"\n"+
          	  "READ Correct label directory:        "+correctLabelDir+"\n"+
          	  "Frequency Theshold:                  "+fqThresh+"\n"+
          	  "Uniqueness Threshold:                "+uqThresh+"\n"+
          	  "Number of features per label:        "+num2Select+"\n"+
          	  "Min. # of instances per label:       "+minExamplesPerLbl+"\n"+
          	  "WRITE label-feature counts matrix:   "+lblFeatCountsWritePath+"\n"+
          	  "WRITE top features by label:         "+selFeatByLabelWriteLoc+"\n");
    log.info(sb.toString());
	
  }
	
  /**
   * Main method for the MutualInformation TinkerToy.
   *
   * @param args command-line arguments passed to the TinkerToy services
   */
  public static void main( String[] args ) {
	  System.out.println("main: Starting RunMutualInformation....");
	  TinkerToyServices.runTinkerToy(new RunMutualInformation(),args);
	  System.out.println("main: .........finished.");
  }
}
