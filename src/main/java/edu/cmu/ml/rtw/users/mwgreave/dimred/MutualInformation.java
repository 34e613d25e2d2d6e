package edu.cmu.ml.rtw.users.mwgreave.dimred;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.cpl.FeatureSelection;
import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The MutualInformation class tabulates label-feature co-occurrence
 * counts and selects the top features for each label by mutual information.<br /><br />
 *
 * It defines a few basic operations, in particular, the
 * tabulation of feature occurrences and label occurrences
 * in relation to one another, writing this tabulation to disk,
 * and a wrapper for the top-level mutual information calculation
 * methods.<br /><br />
 *
 * Properties for the RunMutualInformation mutual information tinker-toy:<br /><br />
 *
 * <table border="1" cellpadding="3" cellspacing="0">
 * <tr>
 * <th>Property String</th>
 * <th>Expected Type</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>allPairs</td>
 * <td>@all-pairs path</td>
 * <td>The single, all-pairs file from which the mutual information of feature should be calculated.</td>
 * </tr>
 * <tr>
 * <td>contextsPlus</td>
 * <td>@all-pairs path</td>
 * <td>The contexts-plus file containing all 'valid' features.</td>
 * </tr>
 * <tr>
 * <td>correctLabelingDirectory</td>
 * <td>@rtw path</td>
 * <td>The directory containing the correct labelings.</td>
 * </tr>
 * <tr>
 * <td>fqThresh</td>
 * <td>Non-negative double value</td>
 * <td>The context frequency threshold.</td>
 * </tr>
 * <tr>
 * <td>uqThresh</td>
 * <td>Non-negative double value</td>
 * <td>The context uniqueness threshold.</td>
 * </tr>
 * <tr>
 * <td>preprocessing</td>
 * <td>String</td>
 * <td>Preprocessing performed to the all-pairs features before mutual information calculation.</td>
 * </tr>
 * <tr>
 * <td>num2Select</td>
 * <td>Positive integer</td>
 * <td>The number of features to select per label.</td>
 * </tr>
 * <tr>
 * <td>minExamplesPerLbl</td>
 * <td>Positive integer</td>
 * <td>The minimum number of instances a label must have for features
 * to be selected for that label.</td>
 * </tr>
 * <tr>
 * <td>lblFeatCountsWritePath</td>
 * <td>@rtw path</td>
 * <td>A path to write the feature, label and co-occurrence counts to disk.</td>
 * </tr>
 * <tr>
 * <td>selFeatByLabelWriteLoc</td>
 * <td>@rtw path</td>
 * <td>A path to write the selected features for each label.</td>
 * </tr>
 * </table>
 */

public class MutualInformation {
  private static Logger log = Logger.getLogger(MutualInformation.class);

  // Label separator expression for use when writing [top features, scores] by label
  public static final String POS_LABEL_SEP = " --POSITIVE-- ";
  public static final String NEG_LABEL_SEP = " --NEGATIVE-- ";
  
  // Path to all-pairs file
  public String allpairsLoc;

  // Label/feature alphabets
  public Alphabet labels, features;

  // Number of [labels, features, instances]
  public int numLbls, numFeats, numInst;

  // Matrix of [label][feature][feature presence/absence][label presence/absence] counts
  public double[][][][] lblFeatPresCounts;

  // Correct labelings, and ancestored, evaluator
  public Evaluator eval;

  // MI selection function
  public FeatureSelection miSelFunc;
  
  /**
   * Allocates numLbls * numFeats * 4 doubles up front, indexed
   * [label][feature][featPres][lblPres]. For example, 100 labels and 10,000 features give
   * 4,000,000 doubles, about 32 MB. The sizes are read once here, so entries added to either
   * alphabet later have no cell in the table.
   */
  public MutualInformation(Alphabet labelAlph, Alphabet featureAlph, Evaluator evaluator) throws IOException {
    // Log at INFO level
    log.setLevel(Level.INFO);

    // Label alphabet and number of labels
    labels = labelAlph;
    numLbls = labels.size();

    // Feature alphabet and number of features
    features = featureAlph;
    numFeats = features.size();

    // Matrix for tabulating [feature, {yes,no}] alongside
    // [lbl, {yes,no}] counts
    lblFeatPresCounts = new double[numLbls][numFeats][2][2];

    eval = evaluator;

    // Number of instances not yet known
    numInst = -1;

    // NULL the selection function
    miSelFunc = null;
  }

  /**
   * Iterate over the all-pairs file and tabulate the instances
   * in which both [feature, {yes,no}] and [label, {yes,no}] are
   * observed in relation to one another.
   *
   * @param apiter A suitable instance of the all-pairs iterator.
   */
  public void tabulate(AllPairsIterator apiter) throws IOException {
    // numInst is counted from the file before iterating and stays -1 until this runs.
    // writeTopFeatures passes it to the selector, so tabulate must come first. Every instance adds
    // exactly one count to each of the numLbls * numFeats cells. After the loop, each [li][fi] 2x2
    // block therefore sums to the number of instances iterated. The cost is instances * labels *
    // features, whatever the vector's sparsity.
    log.info("Tabulating all possible feature - label occurrences and non-occurrences:\n"+
	     "Allpairs:         "+apiter.allPairsPath+"\n"+
	     "Pre-processing:   "+WSpace.ppint2ppname(apiter.preProcessing)+"\n");

    // Have to get the number of instances in the corpus
    numInst = WSpace.countAllPairsInstances(apiter.allPairsPath);

    // Iterate over the all-pairs file
    while (apiter.hasNext()) {
      // Pull out the feature vector
      Pair<String,FeatureVector> instance = apiter.next();
      FeatureVector fv = instance.getRight();

      // Pull out all feature vector indices
      int numFvLocations = fv.numLocations();
      int [] featVecIndicies = fv.getIndices();
      // Presence is binary: feature values are ignored, and an index repeated in the vector counts
      // once.
      Set<Integer> fvIndicies = new HashSet<Integer>();
      for ( int fvi = 0; fvi < numFvLocations; fvi ++ ) {
	// Add to list of indices
	fvIndicies.add(featVecIndicies[fvi]);
      }


      // Find the label alphabet indices that are positively present for the examples
      String entity = instance.getLeft();
      Collection<String> correctLabels4Entity = eval.correctLabels(entity);

      // Determine the label alphabet indices of the correct labels
      Set<Integer> correctLbls = new HashSet<Integer>();
      // An index outside 0..numLbls-1, such as one for a label missing from the alphabet, is never
      // matched by the label loop below. Such labels add nothing. An entity with no correct labels
      // counts as label-absent everywhere.
      for ( String lbl : correctLabels4Entity ) {
	// Look up the label's index
	correctLbls.add(labels.lookupIndex(lbl));
      }
      
      // Now double iterate over labels and features, tabulating the occurrences and non-occurrences.
      for ( int li = 0; li < numLbls; li ++ ) {
	// Determine if the label is present or not
	int lblPres = correctLbls.contains(li) ? 1 : 0;

	// The featPres index comes before the lblPres index. Cell [1][0] means the feature is present
	// and the label absent.
	for ( int fi = 0; fi < numFeats; fi ++ ) {

	  // Determine if the feature is present or not
	  int featPres = fvIndicies.contains(fi) ? 1 : 0;

	  // Add one count
	  lblFeatPresCounts[li][fi][featPres][lblPres] ++;
	}
      }

    }

    // Done
    log.info("...done tabulating.");
  }

  /**
   * Optionally write the label-feature tabulation to disk (for
   * general analysis purposes).<br /><br />
   *
   * This will close the writer once finished with tabulation.
   *
   * @param lblFeatCountsWritePath Path to write the label-feature table.
   */
  public void writeTableToDisk(String lblFeatCountsWritePath) {
    // Smoothing is applied to the table in place, not only to the written copy. The selection run
    // afterwards sees the smoothed counts, and every further call adds WSpace.PREVENT_ZERO_COUNT
    // again.
    log.info("Now writing the table to disk:    "+lblFeatCountsWritePath);

    // Attempt to write
    BufferedWriter lblFeatPresCountsWTR = null;
    try {
      lblFeatPresCountsWTR = IO.writer(lblFeatCountsWritePath);

      // Write one label at a time
      for ( int li = 0; li < numLbls; li ++ ) {
	// Each row is the label, a tab, then one "feature==c00,c01,c10,c11" entry per feature, each
	// followed by a tab.
	lblFeatPresCountsWTR.write((String) labels.lookupObject(li)+"\t");

	// Each feature's presence/absence counts with and without the label
	for ( int fi = 0; fi < numFeats; fi ++ ) {
	  lblFeatPresCountsWTR.write((String) features.lookupObject(fi)+"==");

	  // Smooth the counts so that no entry is zero
	  lblFeatPresCounts[li][fi][0][0] += WSpace.PREVENT_ZERO_COUNT;
	  lblFeatPresCounts[li][fi][0][1] += WSpace.PREVENT_ZERO_COUNT;
	  lblFeatPresCounts[li][fi][1][0] += WSpace.PREVENT_ZERO_COUNT;
	  lblFeatPresCounts[li][fi][1][1] += WSpace.PREVENT_ZERO_COUNT;


	  // 1. feature not present, label not present
	  // 2. feature not present, label     present
	  // 3. feature     present, label not present
	  // 4. feature     present, label     present
	  lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][0][0]+",");
	  lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][0][1]+",");
	  lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][1][0]+",");
	  lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][1][1]+"\t");
	}

	// New line at end of the row (feature --> presence/absence) for label
	lblFeatPresCountsWTR.write("\n");
      }

      // Close the writer
      lblFeatPresCountsWTR.close();
    }
    catch ( IOException ioe ) {
      // Write failures are rethrown unchecked, so the run stops here rather than selecting
      // features.
      String error = "[IOException encountered when writing the label-feature (pos,neg) counts to disk.]\n"+
	ioe.getLocalizedMessage();
      ioe.printStackTrace();
      log.fatal(error);
      if ( lblFeatPresCountsWTR != null ) {
	try { lblFeatPresCountsWTR.close(); } catch ( IOException ce ) { }
      }
      throw new RuntimeException(error);
    }

    // Done
    log.info("...done writing.");
  }
  

  /**
   * miSelFunc is null until writeTopFeatures has run, so that method must be called first. This
   * returns the union of feature strings over every label and every list in its array, together
   * with the ranked map itself.
   */
  public Pair<Set<String>,Map<Integer,List<FeatureSelection.ScoredFeature>[]>> performMutInfo(int numPerLbl) {
    // MI feature selection function
    Map<Integer,List<FeatureSelection.ScoredFeature>[]> selFeatRankedByLbl = miSelFunc.mostInformativeRankedByLabel(numPerLbl);
    
    // Set of features that will be needed for the selected features
    Set<String> allFeatures = new HashSet<String>();
    // Add in each feature to the set
    Collection<List<FeatureSelection.ScoredFeature>[]> allLists = selFeatRankedByLbl.values();
    for ( List<FeatureSelection.ScoredFeature>[] l : allLists ) {
      // Iterate over
      int lenL = l.length;
      for ( int i = 0; i < l.length; i++ ) {
	// Pull each through sequentially
	for ( FeatureSelection.ScoredFeature s : l[i] ) {
	  // Add the string to the set
	  String feature = (String) features.lookupObject(s.featIndex);
	  allFeatures.add(feature);
	}
      }
    }
    
    return new Pair<Set<String>,Map<Integer,List<FeatureSelection.ScoredFeature>[]>>(allFeatures,selFeatRankedByLbl);
  }

  /**
   * Selects, from the previously tabulated label/feature counts, the
   * top numPerLbl features by mutual information for each label, logs
   * a short summary and writes the full lists to disk. Labels with fewer
   * than minExamplesPerLbl instances are skipped.<br /><br />
   * 
   * @param writeSelectedTo Path to write the selected features by label.
   * @param numPerLbl Number of features to select per label.
   * @param minExamplesPerLbl Minimum number of instances a label must have.
   */
  public void writeTopFeatures(String writeSelectedTo, int numPerLbl, int minExamplesPerLbl) {
    // The selector is built from the table as it stands and from numInst. Call this after
    // tabulate, and after writeTableToDisk if the smoothed counts are wanted.
    log.info("Selecing top "+numPerLbl+" features for each label.");

    Set<String> allFeatures = new HashSet<String>();

    // Just print the top twelve <feature, score> pairs for each category to the console
    int displayFeatCap = 12;

    // Setup the mutual information selector
    miSelFunc = new FeatureSelection.MutualInformation(labels,features,lblFeatPresCounts,numInst);

    // MI feature selection function
    Map<Integer,List<FeatureSelection.ScoredFeature>[]> selFeatRankedByLbl = miSelFunc.mostInformativeRankedByLabel(numPerLbl);
    
    // String builder for the console summary
    StringBuilder sb = new StringBuilder();

    // Writer for by label features
    BufferedWriter selFeatByLblWTR = IO.writer(writeSelectedTo);

    // Iterate over the labels
    try {
      
    for ( Integer lblIdx : selFeatRankedByLbl.keySet() ) {
      // The label
      String label = (String) labels.lookupObject(lblIdx);
      
      // Number of examples of the label
      int numExamples = eval.numInstancesOfLabel(label);

      // If the problem is too small, skip.
      if ( numExamples < minExamplesPerLbl ) {
	// The label check happens before anything is written, so a skipped label leaves no partial
	// line in the file.
	log.info("\n** Skipping label ("+label+") because there are only "+
		 numExamples+" instances with the label. **\n");
	continue;
      }

      // Selected, scored features for the label
      List<FeatureSelection.ScoredFeature>[] fsContx = selFeatRankedByLbl.get(lblIdx);

      // Cast new sets for the positive and negative context half-features
      HashSet[] sets = new HashSet[2];
      sets[0] = new HashSet<Integer>(); // 0 - Negative context histories
      sets[1] = new HashSet<Integer>(); // 1 - Positive context histories
      
      // Write the label
      sb.append(label+"\n");

      // Positive label context, fsContx[1]
      sb.append("Positive:\t\t");
      // One file line per label: the label, POS_LABEL_SEP, tab-prefixed "feature:score" entries
      // from list 1, then NEG_LABEL_SEP and the entries from list 0, then a newline.
      selFeatByLblWTR.write(label);
      selFeatByLblWTR.write(POS_LABEL_SEP);
      int fsContxSize = fsContx[1].size();
      for ( int i = 0; i < fsContxSize; i++ ) {
	// Current scored feature under inspection
	FeatureSelection.ScoredFeature scored = fsContx[1].get(i);

	// Record the feature index
	sets[1].add(scored.featIndex);

	// Construct the string
	String message = "\t"+features.lookupObject(scored.featIndex)+":"+
	    		       scored.score;

	// Include in the console summary if before the display cap
	if ( i < displayFeatCap ) {
	  // Only the first displayFeatCap (12) entries per side reach the log. The file always gets
	  // every selected feature.
	  sb.append(message);
	}

	// Write to disk
	selFeatByLblWTR.write(message);
      }

      // Negative label context
      sb.append("\nNegative:\t\t");
      selFeatByLblWTR.write(NEG_LABEL_SEP);
      fsContxSize = fsContx[0].size();
      for ( int i = 0; i < fsContxSize; i++ ) {

	// Current scored feature under inspection
	FeatureSelection.ScoredFeature scored = fsContx[0].get(i);
	
	// Record the feature index
	sets[0].add(scored.featIndex);
	
	// Construct the string
	String message = "\t"+features.lookupObject(scored.featIndex)+":"+
	    		       scored.score;
	
	// Include in the console summary if before the display cap
	if ( i < displayFeatCap ) {
	  sb.append(message);
	}

	// Disk
	selFeatByLblWTR.write(message);
      }

      // New line
      selFeatByLblWTR.write("\n");
      // Ending line for label
      sb.append("\n");

      log.info(sb.toString());

      // Reset for the next label
      sb.setLength(0);
    }

    selFeatByLblWTR.close();
    
    } catch ( Exception e ) {
      // Something unexpected occurred
      log.fatal("tabulate():\t\t"+e.getLocalizedMessage());
      // Exceptions here are logged and not rethrown, so the caller carries on.
      e.printStackTrace();
      if ( selFeatByLblWTR != null ) {
	try { selFeatByLblWTR.close(); } catch ( IOException ce ) { }
      }
    }
    
      
    log.info("..done setting up mutual information.");
  }

  /**
   * Zeroes every count so the same table can be tabulated again. numInst and miSelFunc keep their
   * values.
   */
  public void clearTableAndSelectedFeatures() {
	  // Clear the matrix
	  for ( int li = 0; li < numLbls; li ++ ) {
		  for ( int fi = 0; fi < numFeats; fi ++ ) {
			  lblFeatPresCounts[li][fi][0][0] = 0.0;
			  lblFeatPresCounts[li][fi][0][1] = 0.0;
			  lblFeatPresCounts[li][fi][1][0] = 0.0;
			  lblFeatPresCounts[li][fi][1][1] = 0.0;
		  }
	  }
  }
}
