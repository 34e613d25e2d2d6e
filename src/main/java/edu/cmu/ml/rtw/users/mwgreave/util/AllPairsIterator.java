/*
 * Streams a gzip-compressed, tab-separated file as (entity, FeatureVector) pairs, keeping one
 * parsed line buffered ahead while data remains. The constructor opens the reader and calls
 * advance(), so hasNext() only reports whether a buffered pair exists. next() copies that pair and
 * calls advance() to read the following line. For each line, the first field is the entity, and
 * the whole split line goes to WSpace.makeFeatureVector with the preprocessing mode, alphabet, IDF
 * map and row-norm map. The vector is then filtered by the selected-feature set. A static helper
 * counts the lines of a plain or gzip file.
 */
package edu.cmu.ml.rtw.users.mwgreave.util;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AllPairsIterator implements Iterator<Pair<String,FeatureVector>>
{
	/**
	 * Opened once by the constructor and read only by advance(), which takes one line per call.
	 */
	private BufferedReader br;
	public String allPairsPath;
	/**
	 * Look-ahead state is set only by advance(). Once readLine returns null, hasNext is false and
	 * nextLine is null.
	 */
	private boolean hasNext;
	private Pair<String, FeatureVector> nextLine;
	public int preProcessing;
	protected Alphabet featAlphabet;
	protected Map<String,Double> featIDFs;
	protected Map<String,Double> featRowNormSums;
	/**
	 * Null when the five-argument constructor is used; it is passed as is to
	 * WSpace.featureSelectVector for every line.
	 */
	protected Set<Integer> allSelectedFeatures;

	/**
	 * Counts lines parsed by advance(), including the buffered look-ahead line, so it is already 1
	 * right after constructing on a non-empty file.
	 */
	private int instancesRead;
    protected Logger log = Logger.getLogger(AllPairsIterator.class);
    	
	/**
	 * Implements an iterator over instances in an all-pairs data file.
	 * <P>
	 * @param completeAllPairsDataPath
	 * @param preprocessing
	 * @param featureAlphabet
	 * @param featureIDFs
	 * @param featRowNormSums
	 */
	public AllPairsIterator(String completeAllPairsDataPath, int preprocessing, Alphabet featureAlphabet, Map<String,Double> featureIDFs, Map<String, Double> featRowNormSums)
	{
		// Delegates with a null selected-feature set.
		this(completeAllPairsDataPath, preprocessing, featureAlphabet,  featureIDFs, featRowNormSums, null);
	}
	/**
	 * Implements an iterator over instances in an all-pairs data file.
	 * <P>
	 * @param completeAllPairsDataPath
	 * @param preprocessing
	 * @param featureAlphabet
	 * @param featureIDFs
	 * @param featRowNormSums
	 * @param allSelectedFeatures
	 */
	public AllPairsIterator(String completeAllPairsDataPath, int preprocessing, Alphabet featureAlphabet, Map<String,Double> featureIDFs, Map<String, Double> featRowNormSums, Set<Integer> allSelectedFeatures)
	{		
		// Logger.getLogger returns the same logger for this class name, so this level applies to
		// every instance.
		this.log.setLevel(Level.INFO);
		this.allPairsPath = completeAllPairsDataPath;
		// IO.gzipReader throws RuntimeException if the file cannot be opened, so construction
		// fails instead of giving an empty iterator.
		this.br = IO.gzipReader(completeAllPairsDataPath);
		this.preProcessing = preprocessing;
		this.featAlphabet = featureAlphabet;
		this.featIDFs = featureIDFs;
		this.featRowNormSums = featRowNormSums;
		this.instancesRead = 0;
		this.allSelectedFeatures = allSelectedFeatures;
		// Reads the first line now so hasNext() is correct before any next() call; every field
		// advance() uses must already be set above.
		advance();		
	}	
	
	
    public boolean hasNext() { return hasNext;}

	public Pair<String, FeatureVector> next() {
		if(!hasNext)
			throw new NoSuchElementException("No more data to iterate over.");

		// Builds a new Pair before advance() replaces nextLine, so the caller keeps the current
		// entity and vector.
		Pair<String, FeatureVector> thisLine = new Pair<String, FeatureVector>(nextLine.getLeft(), nextLine.getRight());		
		advance();
		return thisLine;
	}
	
	private void advance(){
        try {
        	String line = br.readLine();
            if (line == null) {
                hasNext = false;
                nextLine = null;
            }
            else {
            	hasNext = true;
            	// bits[0] is the entity, and the full array, entity included, is what
            	// WSpace.makeFeatureVector receives.
            	String[] bits = line.split("\\t");
                String entity = bits[0];
                FeatureVector fv = WSpace.makeFeatureVector(
                		bits,
                		this.preProcessing,
                		this.featAlphabet,
                		this.featIDFs,
                		this.featRowNormSums); 
                
                fv = WSpace.featureSelectVector(this.featAlphabet, this.allSelectedFeatures, fv);
                
            	nextLine = new Pair<String, FeatureVector>(entity, fv);  
                instancesRead++;
            }
        }
        catch (IOException ioe) {
            String err = "[IOException encountred in AllPairsIterator.advance()] Throwing and crying for help.";
            // Iterator methods cannot declare IOException, so a read error ends iteration with an
            // unchecked exception.
            throw new RuntimeException(err);

        }
    }
	
	public void remove() {
        throw new UnsupportedOperationException ("Removal is not allowed.");
	}
	
    public int numInstancesRead() {
         return this.instancesRead;
    }
    
    /**
     * Reads the whole file once just to count lines. An empty file gives 0, and a last line
     * without a newline still counts.
     */
    public static int numberOfLinesInFile(String completeFilePath, boolean isGzipped)
    {
    	try
    	{
    		int numLines = 0;
    		BufferedReader br = isGzipped ? IO.gzipReader(completeFilePath) : IO.reader(completeFilePath);
    		
    		while(br.readLine() != null)
    			numLines++;
    		
    		br.close();
    		return numLines;
    	}
    	catch(IOException ioe)
    	{
    		String err = "[IOException] encountered in (numberOfLinesInFile)\n" +
    				ioe.getMessage();
    		System.err.println(err);
    		throw new RuntimeException(err);
    	}
    	
    }
}
