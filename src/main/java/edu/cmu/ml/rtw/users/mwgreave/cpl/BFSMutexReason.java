/*
 * Finds the best mutex-free subsets of a set of predictions by a breadth-first search from each
 * prediction. removeMutex submits one Optimize job per initial prediction to the inherited pool
 * wPool, and keeps every result tied for the top score. treeSearch grows sets from a single
 * prediction, using a FIFO queue of MFPT nodes. It is bounded by a per-tree cap and by a visit
 * counter kept in the superclass, and it skips any prediction set already recorded in the
 * inherited alreadyVisited.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class BFSMutexReason extends MutexReasoning {

  public BFSMutexReason( Set<Prediction<String>> initPredLbls,
                         OptimizationFunction f,
                         int maxStatesOverall, int maxStatesPerTree,
                         Map<String, Set<String>> mutexInfo,
                         int numThreads) {

    super( initPredLbls, f, maxStatesOverall,maxStatesPerTree, mutexInfo,
      numThreads);
    log = Logger.getLogger( BFSMutexReason.class);
    log.setLevel( (Level) Priority.ERROR);
  }

  @Override
  protected List<ScoreSet> removeMutex()
      throws InterruptedException, ExecutionException {

    ArrayList<Callable<ScoreSet>> jobList =
          new ArrayList<Callable<ScoreSet>>( initPredLbls.size());

    ArrayList<ScoreSet> maximum =
      new ArrayList<ScoreSet>();

    // Jobs are submitted in the set's iteration order, and the futures come back in that order.
    for (Prediction<String> predictedLabel : initPredLbls) {
      jobList.add(new Optimize( predictedLabel));
    }

    List<Future<ScoreSet>> mflpSearchResults =
        wPool.invokeAll( jobList);

    // The list starts with a fresh ScoreSet as the score to beat, which the first result at least
    // as high replaces. A result with an equal score is kept next to the others, and a higher one
    // replaces the whole list, so every result tied at the top is returned.
    ScoreSet seed = new ScoreSet();
    maximum.add( seed);
    for (Future<ScoreSet> result : mflpSearchResults) {
      log.info( "mflpSearchResults.size():\t" + mflpSearchResults.size());
      log.info( "result.isDone():\t" + result.isDone());
      // If the job threw, get rethrows it wrapped in ExecutionException, which propagates out of
      // removeMutex.
      ScoreSet ssResult = result.get();
      // Double.compare ranks NaN above every other score. For example, results scoring 0.4, 0.7
      // and 0.7 leave the list as [0.4], then [0.7], then [0.7, 0.7].
      int comparison = Double.compare( ssResult.score, maximum.get(0).score);
      if ( comparison >= 0) {
          if ( comparison > 0 || maximum.get(0) == seed) {
            maximum = new ArrayList<ScoreSet>();
          }
          maximum.add( ssResult);
      }
    }

    return maximum;
  }

  @Override
  protected List<ScoreSet> treeSearch( Prediction<String> inclPred){

    // Holds one ScoreSet per newly visited node, in visit order, and never more than
    // maxStatesPerTree.
    List<ScoreSet> canidatePredSets = new ArrayList<ScoreSet>( maxStatesPerTree);
    Queue<MFPT> expandedPredLSetsQ = new LinkedList<MFPT>();

    //grab the prediction labels and indices of all compatible preds
    log.info( "\tmutexes are:\t" + mutexInfo.get( inclPred.predLbl));
    // The remaining candidates are whatever filter returns for inclPred's mutex set. inclPred is
    // removed so the root's own prediction is not also a candidate.
    Set<Prediction<String>> compatiblePredsLeft
        = filter( initPredLbls, mutexInfo.get(inclPred.predLbl));
    compatiblePredsLeft.remove( inclPred);
    HashSet<Prediction<String>> rootSet = new HashSet<Prediction<String>>();
    rootSet.add( inclPred);
    //make a new tree node
    expandedPredLSetsQ.add(new MFPT( rootSet, compatiblePredsLeft, this));

    int si =0;

    // Stops when this tree has visited maxStatesPerTree new nodes, when the queue empties, or when
    // the superclass's overall count reaches maxStatesOverall. The last bound is shared with other
    // trees on this object.
    while( si < maxStatesPerTree && !expandedPredLSetsQ.isEmpty()
        && super.getVisistedStateCount() < maxStatesOverall){

      //remove from front of queue
      MFPT nextNode = expandedPredLSetsQ.remove();
      Set<Prediction<String>> nodeLabels = nextNode.getNodePreds();

      log.info( "si=" + si + "\tnode:\t" + nextNode);
      log.info( "\n\talreadyVisited:\t" + alreadyVisited);
      // The check is repeated here because two nodes can enqueue children with equal prediction
      // sets before either is taken off the queue. alreadyVisited is not cleared in this method,
      // so sets recorded by earlier searches are skipped too.
      if( !alreadyVisited.contains( nodeLabels)){
          alreadyVisited.add( nodeLabels);
          // Only new nodes advance si, so popping a duplicate does not use up the per-tree budget.
          si++;
          super.incrementStateCount();
          canidatePredSets.add( nextNode.asScoreSet());
          log.info( "\tadded node to the canidatePredSets list");

          //add the current nodes children to the queue
          List<MFPT> nodesChildren = nextNode.getChildren();

          for ( MFPT cNode : nodesChildren){
            // Appending to the back of the FIFO queue makes every child of a node visited before
            // any grandchild, which is the breadth-first order.
            if( !alreadyVisited.contains( cNode.nodePreds)){
                log.info( "\tadded node to the queue:\t" + cNode);
                expandedPredLSetsQ.add( cNode);
            }else{
              log.info( "\tdid not add child node to the queue becuase it has already been visisted!");
            }
          }
      }else{
        log.info( "\tDID NOT ADD NODE to the canidatePredSets; already did before!");
      }
      log.info( "");
    }

    log.info( "things I visited:\t" + alreadyVisited + "\n\n");

    return canidatePredSets;
  }
}
