package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A wrapper class for reporting results. The "classified" data is what really matters, hence
 *  "ClassifiedResults"
 *
 */
public class ClassifiedResults{

	private Logger log = Logger.getLogger(ClassifiedResults.class);

	private Alphabet npAlphabet;
	private List< ScoreSet> classNPs;

	public ClassifiedResults(Alphabet learnedNPAlphabet)
	{
		log.setLevel( Level.DEBUG);

	    npAlphabet = learnedNPAlphabet;
		int numNPs = npAlphabet.size();
		classNPs = new ArrayList<ScoreSet>( numNPs);
		// Pre-filled with one empty ScoreSet per known NP, so that set() on any existing index
		// works.
		for( int i = 0; i < numNPs; i++){
		  classNPs.add( new ScoreSet());
		}
	}

	public List<ScoreSet> getClassNPs(){return classNPs;}
	public Alphabet getNPAlphabet(){return npAlphabet;}

	/**
	   Adds classification results to the running set.
	   If an NP is classified, we will typically be updating an entry previously
	   added.

	   Additionally, assume prediction arrays are all in the apporoate, matching index
	   as providied by the correspnding name alphabets.

	 * @param np -- noun phrase
	 * @param classified -- the node label probabilities for that NP
	 */
	public void addClassResult(
	    String np, ScoreSet classified){

	  // The second argument lets the alphabet add an NP it does not yet know.
	  int npIdx = npAlphabet.lookupIndex( np, true);

	  //fall back to the default lookup if the first one gave no index
	  if( npIdx == -1){
	    npIdx = npAlphabet.lookupIndex( np);
	  }

	  log.debug( "npAlphabet.lookupIndex(" + np + ", true)\t"
	      + npIdx);

	  //an NP new to the alphabet gets a slot of its own
	  while( classNPs.size() <= npIdx){
	    classNPs.add( new ScoreSet());
	  }

	  // This replaces any earlier entry for the NP rather than merging with it.
	  classNPs.set( npIdx, classified);

	  log.debug( "classNPs.get(" + npIdx + ")\t" + classNPs.get( npIdx));
	}

}
