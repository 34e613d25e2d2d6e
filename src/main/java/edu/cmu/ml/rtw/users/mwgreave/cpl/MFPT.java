package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.stanford.nlp.util.Scored;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * <p>A node in a tree of prediction sets.</p>
 * 
 * <p>Each node holds a set of predictions and the remaining predictions that are compatible with it;
 * children extend the node by one prediction that is not mutually exclusive with it.</p>
 */
public class MFPT implements Scored{

	protected Logger log = Logger.getLogger(MFPT.class);
	
	protected Set<Prediction<String>> nodePreds;
	protected Set<Prediction<String>> compatiblePreds;
	
	protected List<MFPT> children;
	
	protected MutexReasoning mrSys;
	
	protected double score;
	
	/**
	 * No score specified; the score is computed from the node predictions.
	 * @param nodePredicions
	 * @param remainingCompatiblePreds
	 * @param mrc
	 */
	public MFPT(Set<Prediction<String>> nodePredicions,Set<Prediction<String>> remainingCompatiblePreds, MutexReasoning mrc){
		this(nodePredicions,remainingCompatiblePreds,mrc,Double.NaN);
	}
	
	public MFPT(ScoreSet nodeSkorSet, Set<Prediction<String>> remainingCompatiblePreds, MutexReasoning mrc){
		this(nodeSkorSet.canidateSet,remainingCompatiblePreds,mrc,nodeSkorSet.score);
	}
	
	public MFPT(Set<Prediction<String>> nodePredicions,Set<Prediction<String>> remainingCompatiblePreds, MutexReasoning mrc, double score){
		log.setLevel((Level) Priority.FATAL);
		this.nodePreds = nodePredicions;
		this.compatiblePreds = remainingCompatiblePreds;
		this.mrSys = mrc;
		this.children = null;
		boolean needToEvaluate = Double.compare(score,Double.NaN)==0;
		this.score = needToEvaluate ? computeScore() : score;
	}
	
	@Override
	public String toString(){
		return "Node\t" + this.nodePreds + "::Compatible With Remaining\t" + this.compatiblePreds;
	}
	
	public Set<Prediction<String>> getNodePreds(){
		return this.nodePreds;
	}
	
	public ScoreSet asScoreSet(){
		return new ScoreSet(score,nodePreds);
	}
	
	public Set<Prediction<String>> getCompatiblePreds(){
		return this.compatiblePreds;
	}
	
	public List<MFPT> getChildren(){
		if(this.children==null){
			this.children = new ArrayList<MFPT>();
			return descendants();
		} else { 
			return this.children;
		}
	}
	
	protected List<MFPT> descendants(){
		for(Prediction<String> cPred : compatiblePreds){
			if(!mrSys.mutex(nodePreds, cPred) && //not mutually exclusive with the node
				!nodePreds.contains(cPred)	 	 //the node doesn't already contain the prediction
			 ){
				
				Set<Prediction<String>> childPreds = new HashSet<Prediction<String>>(nodePreds);
				childPreds.add(cPred);
				
				log.info("nodePreds:\t" + nodePreds + "-->" + childPreds);
				
				Set<Prediction<String>> childCompatPreds = new HashSet<Prediction<String>>(compatiblePreds);
				childCompatPreds.remove(cPred);
				
				childCompatPreds = mrSys.findCompatible(childPreds, childCompatPreds);
				
				log.info("compatible preds:\t" + compatiblePreds + "-->" + childCompatPreds);
				
				this.children.add(new MFPT(childPreds,childCompatPreds,mrSys));
			}
		}
		return this.children;
	}
	
	public double computeScore(){
		return mrSys.f.evaluate4score(nodePreds);
	}
	
	public double score(){
		return this.score;
	}
	
	@Override
	public boolean equals(Object o){
		MFPT that = (MFPT) o;
		return this.nodePreds.equals(that.nodePreds);
	}
	
	@Override
	public int hashCode(){
		return this.nodePreds.hashCode();
	}

}
