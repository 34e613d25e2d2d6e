/*
 * Finds the best mutex-free subsets of a set of predictions by a beam search from each prediction.
 * removeMutex sorts the initial predictions and submits one Optimize job per prediction to the
 * inherited pool. It then keeps every result tied for the top score. treeSearch grows sets from a
 * single prediction, keeping its frontier in one Beam of width beamWidth. It is limited by a
 * per-tree cap, by the superclass's overall visit count and by the inherited alreadyVisited
 * record.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.util.Beam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class BeamMutexReason extends MutexReasoning {

  /**
   * Width handed to the Beam built in each treeSearch call. The constructor guarantees it is at
   * least 1.
   */
  protected int beamWidth;

  public BeamMutexReason( Set<Prediction<String>> initPredLbls,
                         OptimizationFunction f,
                         int maxStatesOverall, int maxStatesPerTree,
                         Map<String, Set<String>> mutexInfo,
                         int numThreads, int beamWidth) {

    super( initPredLbls, f, maxStatesOverall,maxStatesPerTree, mutexInfo,
      numThreads);

    // A zero or negative width is rejected before any search can start.
    if ( beamWidth <= 0) {
      throw new IllegalArgumentException("Must have positive beam width.");
    }
    this.beamWidth = beamWidth;
    log = Logger.getLogger( BeamMutexReason.class);
    log.setLevel( (Level) Priority.WARN);
  }

  @Override
  protected List<ScoreSet> removeMutex()
      throws InterruptedException, ExecutionException {

    ArrayList<Callable<ScoreSet>> jobList =
      new ArrayList<Callable<ScoreSet>>( initPredLbls.size());

    ArrayList<ScoreSet> maximum =
      new ArrayList<ScoreSet>();

    List<Prediction<String>> sortedInitPredLbls =
      new ArrayList<Prediction<String>>( initPredLbls);

    // Collections.sort uses Prediction's own ordering. Because invokeAll returns futures in
    // submission order, results tied at the top end up in maximum in that sorted order.
    Collections.sort( sortedInitPredLbls);

    for (Prediction<String> predictedLabel : sortedInitPredLbls) {
      jobList.add(new Optimize( predictedLabel));
    }

    List<Future<ScoreSet>> mfptSearchResults =
        wPool.invokeAll( jobList);

    // The fresh ScoreSet is the score to beat, and the first result at least as high replaces it.
    // An equal score is kept beside the others, and a higher one replaces the list. For example,
    // 0.4, 0.7 and 0.7 give [0.4], then [0.7], then [0.7, 0.7].
    ScoreSet seed = new ScoreSet();
    maximum.add( seed);
    log.info( "mfptSearchResults.size():\t" + mfptSearchResults.size());

    for (Future<ScoreSet> result : mfptSearchResults) {
      try{
        // An exception thrown by the job comes back wrapped in ExecutionException, which
        // propagates out of removeMutex.
        ScoreSet ssResult = result.get();
        int comparison = Double.compare( ssResult.score, maximum.get(0).score);
        if ( comparison >= 0) {
          if ( comparison > 0 || maximum.get(0) == seed) {
            maximum = new ArrayList<ScoreSet>();
          }
          maximum.add( ssResult);
        }
      } catch( NoSuchElementException nsee){
        log.fatal( "BeamMutexReason::removeMutex():\tencounted " +
            "NoSuchElementException when attempting to get from mfptSearchResults. ");
        log.fatal( "removeMutex():\t" + nsee.getMessage());
        log.fatal( "removeMutex():\t" + nsee.getLocalizedMessage());
        log.fatal( "removeMutex():\t" + nsee.getCause());
        nsee.printStackTrace();
      }
    }

    return maximum;
  }

  @Override
  protected List<ScoreSet> treeSearch( Prediction<String> inclPred){

    log.warn("treeSearch(" + inclPred + ")");
    String lblP = inclPred.predLbl + ":\t";
    //this beam is reused for each node
    Beam<MFPT> beam = new Beam<MFPT>(beamWidth);
    // One ScoreSet per newly visited node, in visit order, capped at maxStatesPerTree.
    List<ScoreSet> canidatePredSets = new ArrayList<ScoreSet>( maxStatesPerTree);

    //grab the prediction labels and indices of all compatible preds
    log.info( "\tmutexes are:\t" + mutexInfo.get( inclPred.predLbl));
    // The candidates are whatever filter returns for inclPred's mutex set. inclPred is dropped so
    // the root's prediction is not also a candidate.
    Set<Prediction<String>> compatiblePredsLeft
        = filter( initPredLbls, mutexInfo.get(inclPred.predLbl));
    compatiblePredsLeft.remove( inclPred);
    HashSet<Prediction<String>> rootSet = new HashSet<Prediction<String>>();
    rootSet.add( inclPred);

    //make a new tree node
    MFPT nextNode = new MFPT( rootSet, compatiblePredsLeft, this);
    // The root is the beam's only entry, so it is the first node visited.
    beam.insert( nextNode);

    int si =0;
    try{
      log.debug("maxStatesPerTree:\t" + maxStatesPerTree);
      // Ends on the per-tree cap, on an empty beam, or when the overall count shared through the
      // superclass reaches maxStatesOverall.
      while( si < maxStatesPerTree && !beam.isEmpty() && super.getVisistedStateCount() < maxStatesOverall){

        //remove from front of beam
        nextNode = beam.removeBest();
        Set<Prediction<String>> nodeLabels = nextNode.getNodePreds();

        log.info( lblP + "si=" + si + "\tnode:\t" + nextNode);
        log.debug( lblP + "\n\talreadyVisited:\t" + alreadyVisited);

        // The repeat check matters because equal prediction sets can be inserted from different
        // parents before either is taken out. Only new nodes advance si and the shared count.
        if( !alreadyVisited.contains( nodeLabels)){
            alreadyVisited.add( nodeLabels);
            si++;
            super.incrementStateCount();
            canidatePredSets.add( nextNode.asScoreSet());
            log.info( lblP + "\tadded node to the canidatePredSets list");

            //add the current nodes children to the beam
            List<MFPT> nodesChildren = nextNode.getChildren();

            for ( MFPT cNode : nodesChildren){
              // Sets already recorded in alreadyVisited are never inserted, which keeps beam slots
              // for unseen sets.
              if( !alreadyVisited.contains( cNode.nodePreds)){
                  beam.insert( cNode);
                  log.info( "\t added child node to beam:\t" + cNode);
              }else{
                log.info( "\t did not add child node to beam:\t" + cNode);
              }
            }
        }else{
          log.info( lblP + "\tDID NOT ADD NODE to the canidatePredSets; already did before!");
        }
        log.info( "");
      }

      log.debug( lblP + "things I visited:\t" + alreadyVisited + "\n\n");

    }catch (IllegalAccessException iae){
      log.error( "Attempted to remove elements from an empty beam. "
          + "Returing with whatever was explored before the exception.");
      log.error( iae.getClass());
      log.error( iae.getMessage());
      log.error( iae.getStackTrace());
    }

    return canidatePredSets;
  }
}
