/*
 * Groups CRF-labelled one-argument spans by relation and role, then builds multi-argument relation
 * beliefs by breadth-first extension. Each added argument is scored by classifying it pairwise
 * against the arguments already present, using a deserialized MALLET classifier. init must run
 * first, since it loads the singleton relation names, the threshold, the classifier and its
 * alphabets. constructRelInstance drives the search through InitializeQueue, GetUpdatedScore and
 * classify, which shares a per-call cache of pair scores. AddUpdateOrSubstituteBeliefs then adds,
 * replaces or drops each promoted belief by comparing sets of role-value pairs. The singletons
 * field is static, so calling init on any instance sets it for every instance.
 */
package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.classify.Classifier;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.Labeling;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.io.KBPTrainingSentsReader;
import edu.cmu.ml.rtw.pra.on_demand.LocallyCachedPRARMI;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.trove.TObjectDoubleHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class RelationArgMerger {
  static Logger log = Logger.getLogger(RelationArgMerger.class);
    
  Classifier classifier;
  Pipe pipe;
  double threshold;
  /**
   * Relations listed here may be promoted with a single argument; it is set by init and shared by
   * all instances.
   */
  public static Set<String> singletons;
  Random random = new Random(37);
	
	/**
	 * For debugging
	 */
	static boolean verbose = true;
	
	public static void main(String[] args) {
		
		try {
			// args[0] is a properties file and args[1] is "true" or "false" for verbose logging.
			File inpFile = new File(args[0]);
			Properties props = new Properties();
			FileInputStream propsIn = new FileInputStream(inpFile);
			try {
				props.load(propsIn);
			} finally {
				propsIn.close();
			}
			verbose = Boolean.parseBoolean(args[1]);
			RelationArgMerger ram = new RelationArgMerger();
			ram.init(props);
			
			// Line i of the parses file and line i of the CRF output file describe the same
			// sentence, and the code relies on that alignment.
			ArrayList<String> sents = IoUtil.LoadFile("/home/user/TODO/MRP_elf_output/KBP-training/relation-classifier/KBP-training-merged_multi_BIO_inst_id.parses.txt");
			ArrayList<String> crfOut = IoUtil.LoadFile("/home/user/TODO/MRP_elf_output/KBP-training/relation-classifier/KBP-training-merged_multi_BIO_inst_id.crf_out.txt");
			int si = 0;
			// Only the first two sentences are processed.
			for (si =0;si < 2; si++){
				Sentence sent = Sentence.fromString(sents.get(si));
				// Each whitespace-separated token is one BIO label, and the labels turn into
				// one-argument labelled spans.
				String[] crfLabs = crfOut.get(si).split("\\s+");
				ArrayList<String> labs = new ArrayList<String>();
				for ( String crfLab : crfLabs)
					labs.add(crfLab);
				List<Belief> labeledSpans = KBPTrainingSentsReader.getLabeledSpansFromBIOString(labs, sent);
				
				if ( verbose ) {
					log.debug(sents.get(si));
					log.debug("Total labeled spans: "+labeledSpans.size());
					for (Belief b : labeledSpans )
						log.debug("INPUT: "+b.toString());
				}
			
				/**
				 * Generate a hashmap <relation_name, List<FinalBeliefs> 
				 */
				HashMap<String,List<Belief>> rel2FinalBeliefsMap =  ram.constructRelInstance(labeledSpans,sent);
		
				if ( verbose)
					log.debug("Total Relations Found: "+rel2FinalBeliefsMap.size());
		
			}
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public void init(Properties props) {
	
  // The value is split on bare commas, so any spaces around the names stay part of the relation
  // names.
  String singletonsStr = props.get("RelationArgMerger.singletonRelations");
  if (singletonsStr == null)
    throw new RuntimeException("no comma-separated list of singleton relations in props file");
  singletons = new HashSet<String>(Arrays.asList(singletonsStr.split(",")));
  threshold = props.getPropertyDoubleValue("RelationArgMerger.threshold");
  try {
    String modelFile = props.get("RelationArgMerger.modelFile");
    // The model file must hold a serialized Classifier, and ".labels" and ".feats" files must sit
    // beside it.
    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(modelFile));
    try {
      classifier = (Classifier)ois.readObject();
    } finally {
      ois.close();
    }
    LabelAlphabet labelAlphabet = new LabelAlphabet();
          
    // Each line is expected as "x => label", and only the text after " => " is added, in file
    // order, so indices follow line order.
    for ( String line : FileUtility.readFileIntoList(modelFile+".labels")) {
    	String parts[] = line.split(" => ");
    	labelAlphabet.lookupLabel(parts[1]);
    }
    LocallyCachedPRARMI.init();
    pipe = classifier.getInstancePipe();
    // The label alphabet rebuilt from the file replaces the pipe's target alphabet; classify looks
    // relation labels up in it.
    pipe.setTargetAlphabet(labelAlphabet);
    // The feature alphabet is rebuilt from the ".feats" file only when the deserialized pipe
    // carries none.
    if (pipe.getDataAlphabet() == null) {
      Alphabet alphabet = new Alphabet();
      
      for ( String line : FileUtility.readFileIntoList(modelFile+".feats")) {
    	String parts[] = line.split(" => ");
    	alphabet.lookupIndex(parts[1]);
      }
      
      pipe.setDataAlphabet(alphabet);
    }
    if ( pipe == null)
      log.debug("NULL PIPE");
    if ( pipe.getDataAlphabet() == null)
      log.debug("NULL DATA ALPHABET");
    if ( pipe.getTargetAlphabet() == null)
      log.debug("NULL TARGET ALPHABET");
    
  } catch (Exception e) {
    throw new RuntimeException(e);
  }
}
	
	/**
	 * Returns a hashmap of relation_name and List<Final Beliefs> which correspond to set of beliefs
	 * that have complete set of arguments filled in
	 */
	public HashMap<String,List<Belief>> constructRelInstance(List<Belief> labeledSpans, Sentence sent){
		
		HashMap<String,List<Belief>> rel2FinalBeliefsMap = new HashMap<String,List<Belief>>();
		
		HashMap<String,HashMap<String,List<Belief>>> rel2arg_role2spanMap = new HashMap<String,HashMap<String,List<Belief>>>();
		
		/**
		 * Create <relation, HashMap<arg_role, List<Span> > to populate the best assignments for each
		 * arg_role
		 * 
		 */
		for ( Belief ls : labeledSpans){
			
			/**
			 * Ensure one Span to One Role
			 */
			if (ls.getArgs().size() != 1)
				continue;
			
			// Predicates must have the form "relation__role"; a predicate without "__" makes
			// parts[1] throw.
			String parts[] =  ls.getPredicate().split("__");
			String relName = parts[0];
			String argRole = parts[1];
			// Reset arg_roles
			ls.getArgRoles().clear();
			ls.getArgRoles().add(argRole);
			// Resets sent
			ls.setSent(sent);
			
			// Keys come from HashMaps, so the order in which roles and relations are visited is
			// unspecified.
			if ( ! rel2arg_role2spanMap.containsKey(relName))
				rel2arg_role2spanMap.put(relName, new HashMap<String, List<Belief>>());
				
			if ( ! rel2arg_role2spanMap.get(relName).containsKey(argRole))
				rel2arg_role2spanMap.get(relName).put(argRole,new ArrayList<Belief>());
				
			List<Belief> candBeliefs = rel2arg_role2spanMap.get(relName).get(argRole);
			candBeliefs.add(ls);
			
		}
    
		/**
		 * Apply unification till all beliefs are exhausted
		 */
    TObjectDoubleHashMap relArgPair2Score = new TObjectDoubleHashMap();
		// The pair-score cache spans all relations in one call; its keys begin with the relation
		// name, so relations do not collide.
		Iterator<String> riter =  rel2arg_role2spanMap.keySet().iterator();
		while ( riter.hasNext()){
			
			String relName = riter.next();
			ArrayList<Belief> finalBeliefs = new ArrayList<Belief>();
			// Example: roles A and B, each with one span above the threshold, give the queue [A1,
			// B1]. Popping A1 enqueues A1B1, and popping B1 enqueues B1A1. A1B1 is promoted if its
			// score passes the threshold, and B1A1 then has the same role-value set and is dropped
			// as a duplicate.
			ArrayList<Belief> partialBeliefs = InitializeQueue(relName, rel2arg_role2spanMap.get(relName) );
			
			// Start with each partial beliefs
			while ( ! partialBeliefs.isEmpty() ) {
				
				// Get the first partial_belief to be unified
				Belief db = partialBeliefs.remove(0);
				if (verbose)
					log.debug("NEW BELIEF: "+db.toString()+" PARTIAL_QUEUE_SIZE: "+partialBeliefs.size());
					
				/**
				 * Promote only beliefs of singleton relations or with at least two arguments,
				 * and only if they score above the threshold
				 */
        if ((singletons.contains(relName) || db.getArgs().size() >= 2) && db.getScore() > threshold) {
            // The following method adds, replaces or marks as duplicate in that order
            finalBeliefs = AddUpdateOrSubstituteBeliefs(finalBeliefs,db);
        } else {
          // A rejected belief is still extended below, so a one-argument belief of a non-singleton
          // relation can seed multi-argument beliefs.
          if (verbose) 
            log.debug("BELIEF_NOT_PROMOTED: "+db.toString()+
            " THRESH: "+threshold);
        }
				
				// Pick a specific argument
				Iterator<String> argIter = rel2arg_role2spanMap.get(relName).keySet().iterator();
				// Only roles the belief lacks are added, so each belief holds at most one span per
				// role and the search ends once every role is filled.
				while ( argIter.hasNext() ) {
					
					String argRole = argIter.next();
					/**
					 * Do not add any other values of the same role
					 */
					if ( IsArgumentAlreadyPresent(argRole, db))
						continue;
					
					/**
					 * Iterate through all spans of the same argRole  and create partial
					 * belief with value of argRole added.
					 */
					Iterator<Belief> sbit = rel2arg_role2spanMap.get(relName).get(argRole).iterator();
					// Extension spans come from the full candidate map, so spans scored at or
					// below the threshold can join as added arguments.
					while ( sbit.hasNext()){
						
						Belief sb = sbit.next();
						// A fresh copy is needed because the new role and span are appended;
						// appending to db's lists would change the popped belief.
						Belief nb = CreateNewBeliefCopy(relName, db);
						nb.getArgRoles().add(sb.getArgRoles().get(0));
						nb.getArgs().add(sb.getArg(0));
						
						/**
						 * Update partial Score from all classifications
						 * TODO: See what the 'right' implementation is ?
						 */
						nb.setScore(GetUpdatedScore(relName, relArgPair2Score, db.getScore(),db,sb.getArgRoles().get(0),sb.getArg(0) ));
						
						if (verbose){
							log.debug("EXTENDING:\t"+db.toString()+"\nINTO:\t"+nb.toString());
							log.debug("COMPARING: "+sb.getArgRoles().get(0)+"\t"+argRole);
						}
						// Extended beliefs are queued whatever their score; the threshold is
						// applied only when they are popped for promotion.
						partialBeliefs.add(nb);
					}
					
				}
				
			}
      // Relations with no promoted belief get no entry in the returned map.
      if (finalBeliefs.size() > 0)
        rel2FinalBeliefsMap.put(relName, finalBeliefs);
			
			if ( verbose) {
				log.debug("\n\nTotal "+finalBeliefs.size()+" for relation "+relName);
				Iterator<Belief> finalBeliefIt = finalBeliefs.iterator();
				while ( finalBeliefIt.hasNext()){
					Belief b = finalBeliefIt.next();
					log.debug("\t"+b.toString());
				}
				log.debug("\n");
			}
			

		}
		return rel2FinalBeliefsMap;
		
	}
	
	private double GetUpdatedScore(String relName, TObjectDoubleHashMap relArgPair2Score, 
								double currScore, Belief b, String newRole, Span newSpan ){
		
		
		// Slot 0 always holds the new role and span, and slot 1 is overwritten in turn with each
		// argument already in b.
		ArrayList<String> argRoles = new ArrayList<String>();
		argRoles.add(newRole);
		argRoles.add("DUMMY");
		
		ArrayList<Span> args = new ArrayList<Span>();
		args.add(newSpan);
		args.add(newSpan);
		
		double logScoreSum = 0.;
		double probSum =0.;
		double oneMinusLogSum = 0.;
		
		// n counts the arguments before the new one is added.
		int n = b.getArgs().size();
    int totalHits = 0;
		for ( int ai = 0 ; ai < n; ai++ ) {
			argRoles.set(1, b.getArgRoles().get(ai));
			args.set(1, b.getArg(ai));
			Double ps = classify(relName,relArgPair2Score,args,argRoles,b.getSent());
			// Pairs with a null or non-positive score add nothing to probSum but still count in
			// the divisor below.
			if ( ps == null || ps <= 0.)
        continue;
        
      probSum += ps.doubleValue();
			logScoreSum += Math.log(ps.doubleValue());
			oneMinusLogSum += Math.log(1 - ps.doubleValue());
      totalHits += 1;
		}

		double updatedScore =0.;
		// Combination is n(n-1)/2
		int currPairCombinations = n*(n-1)/2;
		
		// The old score is taken as the mean over the old belief's n(n-1)/2 pairs, and the new n
		// pairs are averaged in. Example: n=2, old score 0.6, pair scores 0.8 and 0.4 gives
		// (1*0.6+1.2)/(1+2)=0.6. With n=1 the result is just the single pair score.
		if ( n > 1)
			updatedScore = 1.0*(currPairCombinations*b.getScore()+probSum)/(currPairCombinations+n);
		else
			updatedScore = probSum;

		if ( verbose)
			log.debug("SCORE_UPDATE: OLD: "+currScore+" LOG_SUM: "+logScoreSum+
						" NEW: "+updatedScore+" PAIR_COMBO: "+currPairCombinations);
		
		return updatedScore;
	}
	
	private static ArrayList<Belief>  AddUpdateOrSubstituteBeliefs(
      ArrayList<Belief> beliefs, Belief qb) {
		
		// Set to true when an existing belief has the same role-value set as qb or a strictly
		// larger one containing it; qb is then not added.
		boolean isCovered = false;
		ArrayList<Belief> deleteBeliefs = new ArrayList<Belief>();
		
		HashSet<String> qbSet = GetArgRoleValueSet(qb);
		int qbSetSize = qbSet.size();
		
		for ( int bi = 0 ; bi < beliefs.size(); bi++ ) {
			
			Belief b = beliefs.get(bi);
			
			HashSet<String> bSet = GetArgRoleValueSet(b);
			int bSetSize = bSet.size();
			
			int queryMatches = 0;
			for ( String attrVal : qbSet ) {
				if ( bSet.contains(attrVal) )
					queryMatches+=1;
			}
			
			// An equal set means a duplicate. A strict subset b of qb is queued for removal and
			// the scan goes on. qb as a strict subset of b means it is covered. Sets that only
			// partly overlap leave both beliefs.
			if ( queryMatches == qbSetSize && queryMatches == bSetSize){
				if ( verbose)
					log.debug("\nDUPLICATE:\t"+b.toString()+"\nWITH:\t"+qb.toString());
				isCovered =  true;
				break;
			} else if ( qbSetSize > bSetSize && queryMatches == bSetSize ) {
				// add old belief to be deleted
				deleteBeliefs.add(b);
				if ( verbose)
					log.debug("\nREPLACING:\t"+b.toString()+"\nWITH:\t"+qb.toString());
			} else if ( bSetSize > qbSetSize && queryMatches == qbSetSize ) {
				isCovered =  true;
				break;
			}
			
		}
		
		// Now do the deletions in the beliefs
		int origSize = beliefs.size();
		// Removals run even when the loop stopped early on a covering belief.
		Iterator<Belief> bit = deleteBeliefs.iterator();
		while (bit.hasNext() ){
			
			Belief b = bit.next();
			int idx = beliefs.indexOf(b);
			beliefs.remove(idx);
		}
		
		// Add only if *not* covered
		if ( ! isCovered) {
			if ( verbose)
				log.debug("\nADDING_NEW_FINAL_BELIEF: "+qb.toString());
			beliefs.add(qb);
		}
		
		if (verbose )
			log.debug("\nFINAL_BELIEF_UPDATE: "+" OLD_SIZE: "+origSize+
					" NEW_SIZE: "+beliefs.size());
		// The same list passed in is returned, changed in place.
		return beliefs;
	}
	
	/**
	 * Returns true when some belief has exactly the same role-value set as qb, checking beliefs of
	 * equal set size only.
	 */
	private static boolean IsAlreadyCovered(ArrayList<Belief> beliefs, Belief qb){
		
		boolean isCovered = false;
		HashSet<String> qbSet = GetArgRoleValueSet(qb);
		
		Iterator<Belief> beliefIter = beliefs.iterator();
		while ( beliefIter.hasNext()){
			
			Belief b = beliefIter.next();
			HashSet<String> bSet = GetArgRoleValueSet(b);
			if (qbSet.size() != bSet.size())
				continue;
			
			int totalChecked = 0;
			for ( String attrVal : qbSet ) {
				
				if ( bSet.contains(attrVal) )
					totalChecked+=1;
				else 
					break;
			}
			if (totalChecked == qbSet.size()) {
				isCovered =  true;
				break;
			}
		}
		return isCovered;
		
	}
	
	/**
	 * Each argument becomes a "role<TAB>span" string built from the span's string form, so
	 * repeated pairs collapse into one entry.
	 */
	private static HashSet<String> GetArgRoleValueSet(Belief b) {
		HashSet<String> set = new HashSet<String>();
		for (int ai = 0; ai < b.getArgs().size();ai++ ){
			set.add(b.getArgRoles().get(ai)+"\t"+b.getArg(ai));
		}
		return set;
	}
	
	/**
	 * Initialize with Rel Name, RelBelief for Singletons
	 */
	private ArrayList<Belief> InitializeQueue(String relName, HashMap<String, List<Belief>> arg2SpanMap) {
		
		ArrayList<Belief> retList = new ArrayList<Belief>();
		Iterator<String> argLabIter = arg2SpanMap.keySet().iterator();
		while ( argLabIter.hasNext()) {
			
			String argLab = argLabIter.next();
			Iterator<Belief> spanIter = arg2SpanMap.get(argLab).iterator();
			while ( spanIter.hasNext() ){
				
				Belief ls = spanIter.next();
				// Do not initialize with relations that have score below a threshold
				if ( ls.getScore() > threshold )
					retList.add(CreateNewBeliefCopy(relName,ls));
			}
			
		}
		
		return retList;
		
	}
	
	// TODO: Maybe do not copy the Sentence and arg roles
	private static Belief CreateNewBeliefCopy(String relName,  Belief inpBelief) {
		
		List<Span> args = new ArrayList<Span>();
		Iterator<Span> argIter = inpBelief.getArgs().iterator();
		while (argIter.hasNext())
			args.add(argIter.next());
		
		List<String> roles = new ArrayList<String>();
		Iterator<String> roleIter = inpBelief.getArgRoles().iterator();
		while (roleIter.hasNext())
			roles.add(roleIter.next());
		
		return new Belief(relName, args, roles, inpBelief.getScore(), inpBelief.getSent(), null);
	}

	/**
	 * Check if the belief.argRoles already has a certain arg with argRole value
	 * @param argRole
	 * @param b 
	 * @return
	 */
	private static boolean IsArgumentAlreadyPresent(String argRole, Belief b) {
		Iterator<String> roleIter = b.getArgRoles().iterator();
		while (roleIter.hasNext()){
			String s = roleIter.next();
			if ( s.equals(argRole))
				return true;
		}
		return false;
	}

	public List<Belief> getRelBeliefsFromCRFOutput(List<Belief> labeledSpans,
			Sentence sent) {
		
		// When called, this ends the JVM with status 1, so the return is never reached.
		System.out.println("Shouldn't have come here! Method not implemented");
		System.exit(1);
		
		return null;
		
	}
	
	private Double classify(String rel, TObjectDoubleHashMap relArgPair2Score, 
								List<Span> args, List<String> argRoles, Sentence sent ) {

		// Cache keys use the span text, so two spans with the same text share a cached score.
		String arg1Key = argRoles.get(0)+"\t"+args.get(0).getText();
		String arg2Key = argRoles.get(1)+"\t"+args.get(1).getText();
		
		String key = arg1Key+"\t"+arg2Key;
		String revKey = arg2Key+"\t"+arg1Key;
		String relKey = rel+"\t"+key;
		String relRevKey = rel+"\t"+revKey;
		
		Double ps = null;
		// Each computed score is stored under both argument orders, so either lookup finds a pair
		// scored in either order.
		if ( relArgPair2Score.containsKey(relKey)) {
			ps = relArgPair2Score.get(relKey);
			if ( verbose )
				log.debug("CACHE_HIT: "+relKey+" "+ps.doubleValue());
				
		} 
		else if ( relArgPair2Score.containsKey(relRevKey)) {
			ps = relArgPair2Score.get(relRevKey);
			if ( verbose )
				log.debug("CACHE_HIT: "+relRevKey+" "+ps.doubleValue());
		}
		if (ps != null)
			return ps;
		
		Belief b = new Belief(rel,args,1.0,sent,null);
		b.setArgRoles(argRoles);
		
		/**
		 * Arrange arg_roles in alphabetical order to properly compare
		 */
		String role1 = argRoles.get(0);
		String role2 = argRoles.get(1);
		if ( role1.compareTo(role2) > 0 ) {
			role1 = argRoles.get(1);
			role2 = argRoles.get(0);
		}
		
		String label = rel+"_"+role1+"_"+role2;
		Labeling labeling =	classifier.classify(pipe.instanceFrom(new Instance(
				new AugmentableFeatureVector(pipe.getDataAlphabet()), null, b, sent)))
				.getLabeling();

		double score = 0.;
		// Passing false stops an unknown label from being added to the alphabet, and an unknown
		// label scores 0.
		int relIdx = labeling.getLabelAlphabet().lookupIndex(label, false);
		if ( relIdx >= 0 ) {
			int rank = labeling.getRank(relIdx);
			if ( rank >= 0 )
				score = labeling.getValueAtRank(rank);
		}
      
		relKey = rel+"\t"+key;
		// Scores of 0 are cached as well, so a pair is classified at most once per
		// constructRelInstance call.
		if ( ! relArgPair2Score.contains(relKey)){
			if ( verbose)
				log.debug("ADDING_TO_CACHE: "+relKey+"\t"+score);
      relArgPair2Score.put(relKey, score);
		}
		
		relRevKey = rel+"\t"+revKey;
		if ( ! relArgPair2Score.contains(relRevKey)){
			if ( verbose)
				log.debug("ADDING_TO_CACHE: "+relRevKey+"\t"+score);
      relArgPair2Score.put(relRevKey, score);
		}
						
		if ( verbose) {
			log.debug("CLASSIFICATION_SCORE: "+b+"\t"+score);
			log.debug("BEST_LABEL: "+labeling.getBestLabel()+" "+labeling.getBestValue());
		}
		
		return new Double(score);
				
	}
	
}
