/*
 * Builds a sparse store that maps each lowercased noun phrase to alternating (context id, score)
 * pairs read from an all-pairs file, then turns it into per-category log-weight vectors and scores
 * noun phrases against them. buildX and buildX2 fill xMatrix and keep each row key in an alphabet
 * list under ALPHABET_KEY; buildX also writes per-context means to XM.ser, which
 * prepareForClassification turns into prior lists that train reads by position. train writes plain
 * weights to weight_vectors.ser and coupled weights, lowered by other categories' features, to
 * CBS_weight_vectors.ser; classify, classifyCBS and classifyAllNps read those files and score
 * against xMatrix, which must already be open. Stages pass data through files in the current
 * directory, so each reader needs its writer to have run first. tinkerToyRun reads the properties,
 * runs buildX only when XM.ser is absent, then calls prepareForClassification and buildX2.
 */
package edu.cmu.ml.rtw.cbs;

import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWImmutableListValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.AllPairsReader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.log4j.Logger;

/** <p>
 * A class for running cbs.
 * </p>
 *
 */
public class CoupledBayesianSets implements TinkerToy  {

  private static final Logger log = Logger.getLogger(CoupledBayesianSets.class);

  /**
   * the name of the alphabet entry in the xMatrix, whose values is an RTWListValue
   * of alphabet keys, where the index of the key in the list is it's context id
   */
  public static final String ALPHABET_KEY = "##ALPHABET##";
  
  /**
   * Set from the services object at the start of tinkerToyRun; initialize reads it, so initialize
   * must follow that assignment.
   */
  protected Properties properties;
  protected TinkerToyServices tts;

  /**
   * Joined to the input file name as a plain string prefix with no separator added, so it must end
   * with one.
   */
  protected String allPairsDir;
  protected String xMatrixFilename;
  
  /**
   * A relative path, resolved against the process working directory; the .ser files below are
   * written to the process working directory itself, not here.
   */
  protected String workingDir = "cbsWorkingDir";
  
  
  /**
   * Maps a noun phrase to a flat list whose even positions hold RTWIntegerValue context ids and
   * whose odd positions hold the matching RTWDoubleValue score, plus the alphabet list under
   * ALPHABET_KEY. Each method opens it before use; the build methods close it, while train leaves
   * it open.
   */
  StoreMap<String,RTWListValue> xMatrix = new TCHStoreMap(); 
  
  
  /** <p>
   * Creates the working directory.  If the directory doesn't exist, creates it.  If it does exist,
   * erases it and its contents and creates a new working directory.
   * </p>
   *
   */
  protected void initializeWorkingDirectory() {
    File f = new File(workingDir);
    if (!f.exists())
      f.mkdirs();
    else {
      // Deleting and then recreating leaves an empty directory, so nothing from an earlier run
      // survives.
      FileUtility.deleteDirectory(f);
      f.mkdirs();
    }
  }

  
  /** <p>
   * Gets the properties we'll use.
   * </p>
   *
   */
  protected void initialize() {
    // Both values must be present before buildX, buildX2 or train run, since those methods build
    // file names and open the store from them.
    allPairsDir = properties.getProperty("allPairsDir");
    xMatrixFilename = properties.getProperty("xMatrixFilename");
  }
  
  
  protected void buildX() {
    String dFilename = allPairsDir+"cat_pairs_cont-idx.txt.gz";
    // The code relies on each for loop over the reader, or over a row, starting again from the
    // first entry: the file is walked twice, and each row twice more.
    AllPairsReader reader = new AllPairsReader(dFilename);
    
    xMatrix.open(xMatrixFilename,false);
    /*
     * for each row in the input, if that NP has not been seen yet, create a new RTWListValue for it in the xMatrix.
     * then append a new RTWIntegerValue(context_id) 
     * and a new RTWDoubleValue(binary_score) to that
     * array list.
     * When an NP is seen twice, we need to get the RTWListValue for that NP, 
     * check to see if the last context id
     * in the list equals the current context id.  If so, bitwise OR the binary score
     * stored right after that context id.  
     * If not, then append
     * the new RTWIntegerValue(context_id) and a new RTWDoubleValue(binary_score)
     * to the list.
     */
    
	HashMap<Integer,Double> X_mean_matrix = new HashMap<Integer,Double>();
	
	RTWListValue alphabetValue = new RTWArrayListValue();
	
	String context;
	int contextID;
	double score;

	double overall_np_counts = 0;
	double X_context_mean = 0.0;
	double total_context_num = 0;
	
	/*
	 * calculating total context ids and counts for overall Np counts
	 */
	for (AllPairsReader.Row row : reader) 
	{
		// Counts rows; overall_np_counts counts every (row, value) entry in the file, duplicates
		// included, and later serves as the shared denominator of every context mean.
		total_context_num++;
		
	    for (AllPairsReader.Value value : row) 
	    {
	    	overall_np_counts++;
	    	
	    }
     }
	System.out.println("Total num of context ids="+total_context_num);
	System.out.println("Total Np counts="+overall_np_counts);
	
	for (AllPairsReader.Row row : reader) 
	{		
		context = row.getKey();
		// Taken before the add, so ids run 0, 1, 2 in row order and equal each key's index in the
		// alphabet list.
		contextID = alphabetValue.size();
		
		System.out.println("ContextID: "+contextID);
		
		alphabetValue.add(new RTWStringValue(context));
		
		double sum_context = 0;
		double context_mean = 0;
		double np_counts = 0.0;
		
		// going through the entire row (moves from left to right)
		for(AllPairsReader.Value value:row)
		{
			score=value.getDouble();
			np_counts++;
			sum_context+=score;
		}
		// An empty row gives 0/0 = NaN here, but the scoring loop then has no values, so only its
		// alphabet entry and a mean of 1e-12 are recorded.
		context_mean = sum_context/np_counts;
		// A value counts as 1 only if it is strictly above twice the row mean: scores 1, 2 and 9
		// give a mean of 4 and a threshold of 8, so only the 9 maps to 1.
		double threshold_value = 2*context_mean;
		double binary_score = 0.0;
		double Context_total_score = 0.0;
		// going through the entire row (moves from left to right)
		for(AllPairsReader.Value value:row)
		{
			String np=value.getString();
			np = np.toLowerCase();
			score=value.getDouble();
			
			if (score>threshold_value){binary_score = 1;}else{binary_score=0;}
			
			// Added before any OR merge below, so an NP that appears twice in a row with two high
			// scores adds 2 here.
			Context_total_score+=binary_score;
			
			// The first time this NP is seen in any row, its list starts with the single pair
			// (contextID, binary_score).
			RTWListValue xContextVector = xMatrix.get(np);
			if (xContextVector==null)
			{
			  xContextVector = new RTWArrayListValue();

			  xContextVector.add(new RTWIntegerValue(contextID));
			  xContextVector.add(new RTWDoubleValue(binary_score));
			  
			  xMatrix.put(np, xContextVector);
			}
			
			else
			{
				
			  // Ids only grow within this pass, so a vector extended in this pass matches the
			  // current id only when the NP already appeared earlier in this same row.
			  int lastContextID = xContextVector.get(xContextVector.size() - 2).asInteger();
			  
			  
			  if (lastContextID==contextID)  // last row in this array list is same as current row
			  {
				  int lastBinaryScore = (int)xContextVector.get(xContextVector.size()-1).asDouble();
				  // An OR of 0/1 values: an earlier 1 and a current 0 give 1, so a repeated NP in
				  // a row is marked if any of its scores passed the threshold.
				  binary_score = lastBinaryScore | (int)binary_score;
				  // The list read from the store is copied, changed and put back rather than
				  // changed in place.
				  xContextVector=RTWArrayListValue.copy(xContextVector);
				  xContextVector.set(xContextVector.size() - 1, new RTWDoubleValue(binary_score));
				  xMatrix.put(np, xContextVector);
			  }
			  
			  else // Different context ID
			  {
				  xContextVector=RTWArrayListValue.copy(xContextVector);
				  xContextVector.add(new RTWIntegerValue(contextID));
				  xContextVector.add(new RTWDoubleValue(binary_score));  
				  
				  xMatrix.put(np, xContextVector);
			  }
			}  
		}
		
		// The fraction of all entries in the file that are 1 in this context, not the fraction of
		// this row's entries; for example, 3 ones with 1000 entries overall give 0.003 plus 1e-12.
		// The small constant keeps the mean above zero, so the log of its prior in
		// prepareForClassification stays finite.
		X_context_mean = (Context_total_score/(overall_np_counts))+1e-12;
		// Keys are consecutive from 0, which prepareForClassification relies on when it walks ids
		// 0 to size-1.
		X_mean_matrix.put(contextID, X_context_mean);
	}
	
	try {
        System.out.println("Saving XM.ser file" );
        // Written to the process working directory; tinkerToyRun tests for this file to decide
        // whether buildX runs again.
        FileOutputStream fileOut =new FileOutputStream("XM.ser");
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        out.writeObject(X_mean_matrix);
        out.close();
        fileOut.close();
        System.out.println("Done");
     }catch(IOException i) {
        // A write failure is only printed, so the alphabet is still stored and the store still
        // closed below.
        i.printStackTrace();
     }
	
    System.out.println("Done building xMatrix");
    // Stored after all rows so that it holds every key; classifyAllNps skips this entry when it
    // walks NP keys.
    xMatrix.put(ALPHABET_KEY, alphabetValue);
    xMatrix.close();
  }
  
  
  
  /**
   * Builds the same layout as buildX but stores each raw score instead of a thresholded bit. It
   * skips the values of row 0, whose key is still added to the alphabet, so later ids keep
   * matching their alphabet index.
   */
  protected void buildX2() {
    String dFilename = allPairsDir+"cat_pairs_cont-idx.txt.gz";
    AllPairsReader reader = new AllPairsReader(dFilename);
    
    xMatrix.open(xMatrixFilename,false);
    
    RTWListValue alphabetValue = new RTWArrayListValue();
    // Each NP's vector is started afresh the first time it is seen in this pass.
    Set<String> rebuiltNps = new HashSet<String>();
    
    String context;
    int contextID;
    String np;
    double score;
    for (AllPairsReader.Row row : reader) {
      context = row.getKey();
      contextID = alphabetValue.size();
      System.out.println("ContextID: "+contextID);
      alphabetValue.add(new RTWStringValue(context));

      if (contextID!=0)
        for (AllPairsReader.Value value : row) {
          np = value.getString();
          np = np.toLowerCase();
          
          score = value.getDouble();
          
          RTWListValue xContextVector = xMatrix.get(np);
          // HashSet.add returns true only the first time np is seen in this pass, so any vector
          // stored before this pass is replaced by a new empty list; later sightings reuse the
          // stored one.
          if (rebuiltNps.add(np) || xContextVector==null) {
            xContextVector = new RTWArrayListValue();
            xMatrix.put(np,xContextVector);
          } else if (xContextVector instanceof RTWImmutableListValue) {
            xContextVector = RTWArrayListValue.copy(xContextVector);
          }
          
          if (contextID==214)
          System.out.println("NP="+np+" xcontextVector="+xContextVector+" score="+score);
          
          // Unlike buildX, an NP repeated within one row gets a second pair with the same id
          // rather than a merge; the scoring loops then sum both pairs.
          xContextVector.add(new RTWIntegerValue(contextID));
          xContextVector.add(new RTWDoubleValue(score));
          
          if (contextID==214)
            System.out.println("NP="+np+" xcontextVector="+xContextVector+" score="+score);
          
          xMatrix.put(np,xContextVector);
        }
      // Logs store statistics once per row.
      xMatrix.logStats();
    }
    xMatrix.put(ALPHABET_KEY,alphabetValue);
    
    xMatrix.close();
  }
  
  
  /**
   * Adds one (np, score, context) entry with buildX's merge rule and requires the store to be
   * open; np is used as given, without lowercasing. synchronized makes concurrent calls on one
   * instance take turns, so two calls here on the same NP cannot interleave their read and write.
   * For example, a list ending in (5, 0) given contextID 5 and score 1 ends in (5, 1); given
   * contextID 6 it gains the pair (6, 1).
   */
  public synchronized void addToMatrix(String np, double binary_score, int contextID) 	
  {
	  RTWListValue xContextVector = xMatrix.get(np);
      if (xContextVector==null)
      {
        xContextVector = new RTWArrayListValue();

        xContextVector.add(new RTWIntegerValue(contextID));
        xContextVector.add(new RTWDoubleValue(binary_score));
        
        xMatrix.put(np, xContextVector);

      }
      else
      {
        // Both last values are read before branching, so a non-empty list must hold at least one
        // whole pair.
        int lastContextID = xContextVector.get(xContextVector.size() - 2).asInteger();
        int lastBinaryScore = (int)xContextVector.get(xContextVector.size()-1).asDouble();
        xContextVector = RTWArrayListValue.copy(xContextVector);
        
        if (lastContextID==contextID)  // last row in this array list is same as current row
        {
      	  binary_score = lastBinaryScore | (int)binary_score;
          xContextVector.set(xContextVector.size() - 1, new RTWDoubleValue(binary_score));
        }
        
        else // Different context ID
        {
      	  xContextVector.add(new RTWIntegerValue(contextID));
      	  xContextVector.add(new RTWDoubleValue(binary_score));  
        }
        xMatrix.put(np, xContextVector);
      }
  }
  
	
  
  /**
   * list must be the result of prepareForClassification: position 0 is the context count as a
   * Double and positions 1 to 5 are the per-context prior lists. For each category the method sums
   * the seed instances' vectors into XQ_vector, turns the sums into one log weight per context,
   * then couples the categories and returns the category set.
   */
  protected Set<RTWValue> train(List<Object> list) {
	  
    Set<RTWValue> categories = KbUtility.getTokenCategories(true); 
    
    System.out.println("categories= " + categories);

    System.out.println("Loading xMatrix...");

    // Not closed in this method, so the store is still open when train returns.
    xMatrix.open(xMatrixFilename, true);
    System.out.println("Done...");
    
    
    HashMap<String,HashMap<Integer,Double>> category_weight_vectors = new HashMap<String,HashMap<Integer,Double>>(); 
    
    HashMap<String,Set<Integer>> category_nonzero_weight_indexes = new HashMap<String,Set<Integer> >(); 
    
    for (RTWValue category:categories)
    {
    	Iterator<RTWValue> CategoryInstances = KbUtility.getCategoryInstanceIterator(category, true, true, true);
    
    	List<String> CategoryNps = new ArrayList<String>();
    
    	HashMap<Integer,Double> XQ_vector = new HashMap<Integer,Double>();
    	double seed_instances = 0;
    	String NP_clean;
    	while (CategoryInstances.hasNext())
    	{
    		RTWValue np = CategoryInstances.next();
        	// Underscores in instance names become spaces; the lookup uses this string as is, so
        	// it must match the stored key exactly.
        	NP_clean = np.asString().replaceAll("_", " ");
        	CategoryNps.add(NP_clean);
        	// Counted before the lookup, so seeds missing from the store still raise N in the
        	// weight formula below.
        	seed_instances++;
        
        	RTWListValue contextVector = xMatrix.get(NP_clean);
        
        	if (contextVector==null)
        	{
        	  System.out.println("Could not find seed instance in data="+NP_clean);
        	  continue;
        	}
        		 
        	// Each pair takes two list slots, so a list of 6 values gives 3 (id, value) pairs.
        	int length = contextVector.size()/2;
        	int contextIDs[] = new int[length];
        	double values[] = new double[length];
        	for (int i=0;i<length;i++)
        	{
        		contextIDs[i] = contextVector.get(i*2).asInteger();
        		values[i] = contextVector.get(i*2+1).asDouble();
        		// Sums the values of each context over all seeds; with buildX's 0/1 values this is
        		// the number of seeds active in that context.
        		if (XQ_vector.get(contextIDs[i]) == null)
        		{
        			XQ_vector.put(contextIDs[i], values[i]);
        		}
        		else
					XQ_vector.put(contextIDs[i], XQ_vector.get(contextIDs[i]) + values[i]);
        	}
    	}
    	System.out.println("category= "+category+" Instances are="+CategoryNps);
    	Double total_context = (Double)list.get(0);
    	List<Double> alphap = (List<Double>)list.get(1);
    	List<Double> lal = (List<Double>)list.get(2);
    	List<Double> betap = (List<Double>)list.get(3);
    	List<Double> lbe = (List<Double>)list.get(4);
    	List<Double> lab = (List<Double>)list.get(5);
    	
    	Set<Integer> nonZeroWeightIndexes = new HashSet<Integer>();
    	
    	// Fills every absent id with 0.0 so that each lookup below finds a value, and records the
    	// ids that had any entry, even one whose sum is 0.
    	for(int i=0;i<total_context;i++)
    	{
    		if(XQ_vector.get(i) == null)
    			XQ_vector.put(i, 0.0);
    		else
    		{
    			nonZeroWeightIndexes.add(i);
    		}
    	}
    	List<Double> lbp = new ArrayList<Double>();
    	double qicon = 0;
    	HashMap<Integer,Double> qqq = new HashMap<Integer,Double>();
    	
    	for (int ID = 0;ID<total_context;ID++)
    	{
    		// log(beta + N - sum), where N is seed_instances.
    		lbp.add(Math.log(betap.get(ID)+seed_instances-XQ_vector.get(ID) ));
    		// Weight = log(alpha + sum) - log alpha - log(beta + N - sum) + log beta. With a mean
    		// of 0.1 (alpha 0.2, beta 1.8) and N = 3, a sum of 2 gives about 0.789 + 1.609 - 1.030
    		// + 0.588 = 1.956, while a sum of 0 gives about -0.981, so contexts the seeds lack
    		// count against the category.
    		qqq.put(ID, Math.log(alphap.get(ID)+XQ_vector.get(ID))-lal.get(ID)-lbp.get(ID)+lbe.get(ID));
    	}
    	
    	// Keyed by the category's string form; the coupling loop and the scoring methods look
    	// weights up by the same string.
    	category_weight_vectors.put(category.asString(),qqq);
    	category_nonzero_weight_indexes.put(category.asString(),nonZeroWeightIndexes);
    	
    	
    	
    }
    System.out.println("Saving category weight vectors");
    
    try {
        FileOutputStream fileOut =new FileOutputStream("weight_vectors.ser");
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        // Written before the coupling loop, which changes these same maps, so this file keeps the
        // uncoupled weights that classify uses.
        out.writeObject(category_weight_vectors);
        
        out.close();
        fileOut.close();
     }catch(IOException i) {
        i.printStackTrace();
     }
    
    @SuppressWarnings("resource")
	Scanner sc = new Scanner(System.in); 
    String instance ="nell";
    for (RTWValue category:categories)
    {
    	// This map is the one stored in category_weight_vectors and is changed in place. The pass
    	// lowers a category only at indexes outside its own nonzero set and reads the other
    	// categories only inside theirs, so the order of the categories set does not matter.
    	HashMap<Integer,Double> qqqMainCategoryWeightVector = category_weight_vectors.get(category.asString());
    	Set<Integer> FeaturesMain = category_nonzero_weight_indexes.get(category.asString());
    	
    	Set<Integer> FeaturesMainTemp = new HashSet<Integer>(FeaturesMain);
    	
    	for (RTWValue MutuallyExclusivecategory:categories)
        {
    		
    		if(!MutuallyExclusivecategory.asString().equals(category.asString()))
        	{
    			
    			HashMap<Integer,Double> qqqMutuallyExclusiveCategoryWeightVector = category_weight_vectors.get(MutuallyExclusivecategory.asString());
    			
    			Set<Integer> FeaturesMutuallyExclusive = category_nonzero_weight_indexes.get(MutuallyExclusivecategory.asString());
    			
    			// features of the other category that the main category does not have
    			Set<Integer> FeaturesPenalize = new HashSet<Integer>(FeaturesMainTemp);
    			// The intersection followed by adding all of the other set leaves the other set,
    			// and removing the main set then gives other minus main; for example, main {1,2}
    			// and other {2,3} give {3}.
    			FeaturesPenalize.retainAll(FeaturesMutuallyExclusive);
    			FeaturesPenalize.addAll(FeaturesMutuallyExclusive);
    			FeaturesPenalize.removeAll(FeaturesMainTemp);
    			
    			for(Integer FeatureID:FeaturesPenalize)
    			{
    				// Ids in these sets lie below the context count, and train filled every such
    				// id, so the lookup finds a value and the else branch runs.
    				if(qqqMainCategoryWeightVector.get(FeatureID)==null)
        				qqqMainCategoryWeightVector.put(FeatureID, -qqqMutuallyExclusiveCategoryWeightVector.get(FeatureID));
        			else
        			{
        				double previousWeight = qqqMainCategoryWeightVector.get(FeatureID);
        				// Subtracts the other category's weight: a main weight of -0.981 where the
        				// other category has 1.956 becomes -2.937, which pushes the main category
        				// down in contexts typical of the other.
        				qqqMainCategoryWeightVector.put(FeatureID, previousWeight - qqqMutuallyExclusiveCategoryWeightVector.get(FeatureID));
        			}
    			}
        	}
    		
    		
        }
    	
    	category_weight_vectors.put(category.asString(), qqqMainCategoryWeightVector);
    }
    System.out.println("Saving CBS category weight vectors");
    
    try {
        // Holds the coupled weights that classifyCBS and classifyAllNps read.
        FileOutputStream fileOut =new FileOutputStream("CBS_weight_vectors.ser");
        ObjectOutputStream out = new ObjectOutputStream(fileOut);
        out.writeObject(category_weight_vectors);
        
        out.close();
        fileOut.close();
     }catch(IOException i) {
        i.printStackTrace();
     }
    return categories;
  }

  
  /**
   * Returns a new map whose iteration order is ascending by value, so the best score comes last.
   * Collections.sort is stable, so equal values keep the input map's order, and Double.compareTo
   * places NaN above every number, so NaN scores sort last.
   */
  public static <K extends Comparable,V extends Comparable> Map<K,V> sortByValues(Map<K,V> map)
  {
    List<Map.Entry<K,V>> entries = new LinkedList<Map.Entry<K,V>>(map.entrySet());
    Collections.sort(entries, new Comparator<Map.Entry<K,V>>() {
    	@Override
        public int compare(Map.Entry<K,V> o1, Map.Entry<K,V> o2) 
    	{
    		return o1.getValue().compareTo(o2.getValue());
    	}
    });

    //LinkedHashMap will keep the keys in the order they are inserted
    //which is currently sorted on natural ordering of the values
    Map<K,V> sortedMap = new LinkedHashMap<K,V>();
    for(Map.Entry<K,V> entry: entries)
      sortedMap.put(entry.getKey(), entry.getValue());
    return sortedMap;
  }
  
  /**
   * Reads the per-context means from XM.ser and derives the priors alphap and betap, whose sum is
   * scf for every context. The list positions are a contract with train: 0 is the count, 1 alphap,
   * 2 log alphap, 3 betap, 4 log betap and 5 log(alphap + betap).
   */
  protected List<Object> prepareForClassification()
  {
	  HashMap<Integer,Double> X_mean_matrix = null;
	  
	  try {
         FileInputStream fileIn = new FileInputStream("XM.ser");
         ObjectInputStream in = new ObjectInputStream(fileIn);
         X_mean_matrix = (HashMap<Integer,Double>) in.readObject();
         in.close();
         fileIn.close();
      }catch(IOException i) {
         i.printStackTrace();
      }catch(ClassNotFoundException c) {
         System.out.println("HashMap<Integer,Double> class not found");
         c.printStackTrace();
      }
	  
	  double scf = 2;
      List<Double> alphap = new ArrayList<Double>();
      List<Double> lal = new ArrayList<Double>();
      List<Double> betap = new ArrayList<Double>();
      List<Double> lbe = new ArrayList<Double>();
      List<Double> lab = new ArrayList<Double>();
      
	  for (int ID = 0;ID<X_mean_matrix.size();ID++)
	  {
        // A mean of 0.1 gives alphap 0.2 and betap 1.8, so log(alphap + betap) is log 2 for every
        // context.
        alphap.add(scf*X_mean_matrix.get(ID));
        lal.add(Math.log(alphap.get(ID)));
        betap.add(scf*(1-X_mean_matrix.get(ID)));
        lbe.add(Math.log(betap.get(ID)));
        lab.add(Math.log(alphap.get(ID)+betap.get(ID)));
	  }
	  // Kept as a double so that it is boxed to Double; train casts position 0 to Double.
	  double total_contexts = X_mean_matrix.size();
	  List<Object> list = new ArrayList<Object>();
	  list.add(total_contexts);
	  list.add(alphap);
	  list.add(lal);
	  list.add(betap);
	  list.add(lbe);
	  list.add(lab);
	  return(list);
  }

  
  /**
   * Scores np against every category as the sum of weight times stored value over its (id, value)
   * pairs, using the uncoupled weights, and prints the scores in ascending order. xMatrix must
   * already be open, as train leaves it; np is looked up exactly as given.
   */
  protected void classify(String np,Set<RTWValue> categories) {
    String provenance = "TODO";
    double score = 0.0;
    
    System.out.println("Loading category_weight_vectors object..");
    
    HashMap<String,HashMap<Integer,Double>> category_weight_vectors = null;
    
    try {
        FileInputStream fileIn = new FileInputStream("weight_vectors.ser");
        ObjectInputStream in = new ObjectInputStream(fileIn);
        category_weight_vectors = (HashMap<String,HashMap<Integer,Double>> ) in.readObject();
        in.close();
        fileIn.close();
     }catch(IOException i) {
        i.printStackTrace();
        return;
     }catch(ClassNotFoundException c) {
        System.out.println("HashMap<Integer,Double> class not found");
        c.printStackTrace();
        return;
     }
    System.out.println("Done loading");
    HashMap<String,Double> bayesian_score = new HashMap<String,Double>();
    for (RTWValue category:categories )
    {
    	HashMap<Integer,Double> qqq = category_weight_vectors.get(category.asString());
    	
    	RTWListValue contextVector = xMatrix.get(np);
    	if (contextVector==null)
          {
            // An NP not in the store scores NaN for every category.
            score = Double.NaN;
            bayesian_score.put(category.asString(), score);
          }
          else 
          {
        	  int length = contextVector.size()/2;
        	  score = 0;
              for(int i=0;i<length;i++)
        	  {
        		int contextID = contextVector.get(i*2).asInteger();
        		double valueID = contextVector.get(i*2+1).asDouble();
        		
        		// Every id stored for np needs a weight, and train provides one for each id below
        		// the context count. For example, pairs (3, 1) and (7, 1) with weights 1.956 and
        		// -0.981 give 0.975.
        		score += qqq.get(contextID).doubleValue()*valueID;
        	  }
              bayesian_score.put(category.asString(), score);
          }
    }
     Map<String, Double> sorted = sortByValues(bayesian_score);
     System.out.println("bayseian score sorted: "+sorted);
  }
  
  /**
   * The same scoring as classify, but with the coupled weights from CBS_weight_vectors.ser.
   */
  protected void classifyCBS(String np,Set<RTWValue> categories) {
	    String provenance = "TODO";
	    double score = 0.0;
	    
	    System.out.println("Loading category_weight_vectors object..");
	    
	    HashMap<String,HashMap<Integer,Double>> category_weight_vectors = null;
	    
	    try {
	        FileInputStream fileIn = new FileInputStream("CBS_weight_vectors.ser");
	        ObjectInputStream in = new ObjectInputStream(fileIn);
	        category_weight_vectors = (HashMap<String,HashMap<Integer,Double>> ) in.readObject();
	        in.close();
	        fileIn.close();
	     }catch(IOException i) {
	        i.printStackTrace();
	        return;
	     }catch(ClassNotFoundException c) {
	        System.out.println("HashMap<Integer,Double> class not found");
	        c.printStackTrace();
	        return;
	     }
	    System.out.println("Done loading");
	    HashMap<String,Double> bayesian_score = new HashMap<String,Double>();
	    for (RTWValue category:categories )
	    {
	    	HashMap<Integer,Double> qqq = category_weight_vectors.get(category.asString());
	    	
	    	RTWListValue contextVector = xMatrix.get(np);
	    	if (contextVector==null)
	          {
	            score = Double.NaN;
	            bayesian_score.put(category.asString(), score);
	          }
	          else 
	          {
	        	  int length = contextVector.size()/2;
	        	  score = 0;
	              for(int i=0;i<length;i++)
	        	  {
	                  int contextID = contextVector.get(i*2).asInteger();
	        		  double valueID = contextVector.get(i*2+1).asDouble();
	        		
	        		  score += qqq.get(contextID).doubleValue()*valueID;
	        	  }
	              bayesian_score.put(category.asString(), score);
	          }
	    }
	     Map<String, Double> sorted = sortByValues(bayesian_score);
	     System.out.println("bayseian score sorted: "+sorted);
	  }
	  
  

  
  
  /**
   * Walks every NP key in the open store and, for each of the two weight sets, keeps the category
   * with the highest score, writing one line per NP as np~category~score~CBScategory~CBSscore.
   */
  protected void classifyAllNps(Set<RTWValue> categories)
  {
	  String provenance = "TODO";
	    double score = 0.0;
	    double MaxScore = 0;
	    double CBSscore = 0.0;
	    double CBSMaxScore = 0.0;
	    String MaxScoreCategory = null;
	    String CBSMaxScoreCategory = null;
	    System.out.println("Loading category_weight_vectors object..");
	    
	    HashMap<String,HashMap<Integer,Double>> category_weight_vectors = null;
	    HashMap<String,HashMap<Integer,Double>> CBS_category_weight_vectors = null;
	    
	    try {
	        FileInputStream fileIn = new FileInputStream("weight_vectors.ser");
	        ObjectInputStream in = new ObjectInputStream(fileIn);
	        category_weight_vectors = (HashMap<String,HashMap<Integer,Double>> ) in.readObject();
	        in.close();
	        fileIn.close();
	        
	        FileInputStream CBSfileIn = new FileInputStream("CBS_weight_vectors.ser");
	        ObjectInputStream CBSin = new ObjectInputStream(CBSfileIn);
	        CBS_category_weight_vectors = (HashMap<String,HashMap<Integer,Double>> ) CBSin.readObject();
	        CBSin.close();
	        CBSfileIn.close();
	     }catch(IOException i) {
	        i.printStackTrace();
	        return;
	     }catch(ClassNotFoundException c) {
	        System.out.println("HashMap<Integer,Double> class not found");
	        c.printStackTrace();
	        return;
	     }
	    System.out.println("Done loading");
	    FileWriter fileWriter = null;
	    
	    String fileName = "CBSAllNpCatgeories.csv";
	    HashMap<String,Double> bayesian_score = new HashMap<String,Double>(); 
	    int count = 0;
	    
	    try
	    {
	    	fileWriter = new FileWriter(fileName);
	    	// Iterates over the store's keys while also reading values from it, so the store must
	    	// be open.
	    	for(String np:xMatrix.keySet())
		    {
		    	if(np.equals(ALPHABET_KEY))
		    		continue;
		    	count++;
		    	MaxScore = 0;
		    	CBSMaxScore = 0;
		    	MaxScoreCategory = null;
		    	CBSMaxScoreCategory = null;
		    	
			    for (RTWValue category:categories )
			    {
			    	HashMap<Integer,Double> qqq = category_weight_vectors.get(category.asString());
			    	HashMap<Integer,Double> CBSqqq = CBS_category_weight_vectors.get(category.asString());
			    	
			    	
			    	RTWListValue contextVector = xMatrix.get(np);
			    	if (contextVector==null)
			          {
			            score = Double.NaN;
			            CBSscore = Double.NaN;
			          }
			          else 
			          {
			        	  int length = contextVector.size()/2;
			        	  score = 0;
			        	  CBSscore = 0;
			              for(int i=0;i<length;i++)
			        	  {
			                  int contextID = contextVector.get(i*2).asInteger();
			        		  double valueID = contextVector.get(i*2+1).asDouble();
			        		  score += (qqq.get(contextID)*valueID);
			        		  CBSscore += (CBSqqq.get(contextID)*valueID);
			        		  
			        	  }
			          }
			    	  // The best scores restart at 0 for each NP and are replaced only by a
			    	  // strictly greater score, so a category is kept only when its score is
			    	  // positive; if none is positive, the category stays null and 0 is written.
			    	  // NaN never compares greater, so it is never chosen.
			    	  if (score>MaxScore){MaxScore=score;MaxScoreCategory=category.asString();}
			    	  if (CBSscore>CBSMaxScore){CBSMaxScore=CBSscore;CBSMaxScoreCategory=category.asString();}
			    }
			    System.out.println(count+" NP="+np+" category="+MaxScoreCategory+" score="+MaxScore+" CBScategory="+CBSMaxScoreCategory+" CBSscore="+CBSMaxScore);
			    
			    // Fields are separated by ~, not commas, despite the file name.
			    fileWriter.append(np+"~"+MaxScoreCategory+"~"+Double.toString(MaxScore)+"~"+CBSMaxScoreCategory+"~"+Double.toString(CBSMaxScore)+"\n");
		    }
	    }
	    catch (Exception e) 
	    {
	        System.out.println("Error in CsvFileWriter !!!");
	        e.printStackTrace();
	    } finally {
	 
	        // Flushes and closes the writer both after a full pass and after an error caught
	        // above.
	        try {
	            fileWriter.flush();
	            fileWriter.close();
	        } catch (IOException e) {
	            System.out.println("Error while flushing/closing fileWriter !!!");
	            e.printStackTrace();
	        }
	 
	    }
  }

  
  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    // Set to use
    this.tts = tts;

    // Get the config properties.
    properties = tts.getProperties();

    Timer t = new Timer();
    t.start();

    log.info("");
    log.info("---------------- "+tts.getTTName()+" ITERATION # "+tts.getIteration()+" ----------------");
    log.info("");

    // Must follow the properties assignment above, since it reads from it.
    initialize();

    // Run it; a first run builds the context means (XM.ser) it reads
    if (!new File("XM.ser").exists())
      buildX();
    // Reads XM.ser, so it must come after the buildX check.
    List<Object> list = prepareForClassification();
    
    // Runs after buildX, so for each NP seen in rows after the first, the stored vector ends up
    // holding raw scores rather than buildX's 0/1 values.
    buildX2();
    
    
  }

  
  public static void main(String[] args) throws Exception {
    TinkerToyServices.runTinkerToy(new CoupledBayesianSets(), args);
    // System.exit ends the JVM even if non-daemon threads are still running after the run returns.
    System.exit(0);
  }

}
