/*
 * Logs every category training example the KB returns, with its entity, the noun phrases that name
 * it and its positive and negative categories. It then walks each row and value of a gzipped
 * all-pairs text file found under the configured data directory. The static properties field is
 * set at the start of tinkerToyRun, before anything reads it.
 */
package edu.cmu.ml.rtw.cpl;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.AllPairsReader;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The tinkertoy interface for the SVMSGD algorithm.
 */
public class SVMSGDTT implements TinkerToy {
  
  private static final Logger log = Logger.getLogger(SVMSGDTT.class);
  
  /**
   * Static, so all instances share it, and each run overwrites it.
   */
  protected static Properties properties;
  
  
  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    properties = tts.getProperties();

    // Log the positive and negative instances
    Set<RTWValue> categories = KbUtility.getTokenCategories(true);
    Iterator<CategoryTrainingExample> categoryIterator =
        KbUtility.getCategoryTrainingDataIterator(categories, true, null);
    while (categoryIterator.hasNext()) {
      CategoryTrainingExample trainingInst = categoryIterator.next();
      RTWValue entity = trainingInst.getEntity();
      Collection<String> literals = trainingInst.getLiterals();
      log.info("Instance " + entity +
               " can be referred to by the set of NPs " +
               literals +
               ", and is a positive example for the categories " +
               trainingInst.getPositiveCategories() + 
               ", and a negative example for the categories " +
               trainingInst.getNegativeCategories());
    }
    // Read the NP-Context stream from the allpairs file
    String pathToAllPairsData = properties.getProperty("pathToAllPairsData") + "/";
    // Reads the text form indexed by noun phrase, not the protobuf files that LogRegRelationCPL
    // reads from the same directory.
    String allPairsFilename = pathToAllPairsData + "rel_pairs_np-idx.txt.gz";
    AllPairsReader reader = new AllPairsReader(allPairsFilename);
    for (AllPairsReader.Row row : reader) {
      row.getKey();
      for (AllPairsReader.Value value : row) {
        value.getString();
        value.getInt();
        value.getDouble();
      }
    }
  }
  
  /** For TinkerToyServices */
  public static void main(String args[]) throws Exception {
    // System.exit ends the JVM once the run returns, even if non-daemon threads are still alive.
    TinkerToyServices.runTinkerToy(new SVMSGDTT(), args);
    System.exit(0);
  }
}
