/*
 * Ranks features for each label by a relevance score and returns the top k of them, either as
 * ranked lists or as plain index sets. An abstract base stores the label and feature alphabets and
 * a per-label 2x2 presence-count table, checks them, and then sets a ready flag. The public entry
 * points test that flag and require k to be positive before handing off to a subclass's selection
 * method. Every result maps each label index to a two-element array, with the negative side at
 * index 0 and the positive side at index 1; allInformativeFeatures merges these into one set. The
 * subclasses score by a log-based mutual-information formula, score from per-label log-likelihood
 * models, return null, or throw, and main builds a toy count table and prints mutual-information
 * rankings.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Beam;
import edu.cmu.ml.rtw.util.LoggedMultinomial;
import edu.stanford.nlp.util.Scored;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The entry points check only the set flag, so a subclass must reach set = true only after the
 * fields its scoring reads are filled: instantiate does this for the count-based scorers, and the
 * four-argument constructor does it for ExpectedInformation.
 */
public abstract class FeatureSelection {
	/**
	 * Readiness flag read by mostInformativeRankedByLabel and mostInformativeByLabel. Only the
	 * no-argument constructor writes false; a successful instantiate or the ExpectedInformation
	 * constructor sets it true.
	 */
	private boolean set = false;
	protected Alphabet lblAlph;
	protected Alphabet featAlph;
	/**
	 * Bounds the feature loops in both scorers; ExpectedInformation overwrites it with the length
	 * of its context-probability array.
	 */
	protected int numFeatures;
	protected int numLabels;
	protected int numInstances;
	// lblFeatPresCounts[label][feature][feat present][label present]
	protected double[][][][] lblFeatPresCounts;							
	
	
	/**
	 * Leaves the object unready, so instantiate must be called before any selection; otherwise the
	 * entry points throw IllegalStateException.
	 */
	public FeatureSelection(){
		set =false;
	}
	
	
	/**
	 * Fills only the alphabets and numFeatures and leaves set false; numLabels and the count table
	 * stay unset. ExpectedInformation builds on this and sets the flag itself.
	 */
	public FeatureSelection(Alphabet labelAlphabet, Alphabet featureAlphabet){
		lblAlph=labelAlphabet;
		featAlph=featureAlphabet;
		numFeatures=featAlph.size();
	}
	
	/**
	 * Checks the inputs and marks the object ready in one step; bad arguments throw
	 * RuntimeException from instantiate.
	 */
	public FeatureSelection(
			Alphabet labelAlphabet,
			Alphabet featureAlphabet,
			double[][][][] lblFeatPresCounts,
			int numInstances){
		
		instantiate(labelAlphabet, featureAlphabet, lblFeatPresCounts, numInstances);
		
	}
	
	
	/**
	 * All fields are assigned before any check runs, so a failed call leaves the new alphabets and
	 * table stored while set keeps its old value.
	 */
	public void instantiate(
			Alphabet labelAlphabet,
			Alphabet featureAlphabet,
			double[][][][] lblFeatPresCounts,
			int numInstances) {

		this.numInstances= numInstances;
		lblAlph=labelAlphabet;
		featAlph=featureAlphabet;
		this.lblFeatPresCounts= lblFeatPresCounts;

		// Errors are collected so that one exception reports every null or non-positive argument
		// at once; these checks must come first because the shape checks below dereference the
		// alphabets and the table.
		StringBuilder err = new StringBuilder();
		if(this.numInstances<1){
			err.append("Must have a positive number of instances.");
		}
		if(lblAlph==null){
			err.append("Label alphabet cannot be null.\n");
		}
		if(featAlph==null){
			err.append("Feature alphabet canont be null.\n");
		}
		if(this.lblFeatPresCounts==null){
			err.append("lblFeatPresCounts cannot be null.\n");
		}
		if(err.length()>0){
			throw new RuntimeException(err.toString());
		}




		//SANITY CHECKS ON THE INFORMATION PASSED-IN
		if(lblAlph.size()!=lblFeatPresCounts.length){
			err.append("label dimensions do not agree");
		}

		if(lblFeatPresCounts.length==0){
			err.append("zero length lblFeatPresCounts: there are no lblFeatPresCounts");
		}
		// Only the first label's feature dimension is compared with the feature alphabet. The
		// scorers later index [li][fi][0..1][0..1] directly, so every innermost cell array must be
		// 2x2.
		if (featureAlphabet.size() != lblFeatPresCounts[0].length) {
			err.append("lblFeatPresCounts dimensions do not agree");
		}

		if(err.length()>0){
			throw new RuntimeException(err.toString());
		}

		// initialize private data members of this class
		numFeatures = featAlph.size();
		// Derived from the alphabets only after every check has passed, so numLabels matches the
		// table's first dimension.
		numLabels = lblAlph.size();
		set = true;		


	}

	
	
	
	/**
	 * Collects the most informative features over all labels
	 * @param k
	 * @return set of the most informative features
	 * @throws IllegalStateException if this object is not yet initialized
	 * @throws IllegalArgumentException if k is not positive
	 */
	public Set<Integer> allInformativeFeatures(int k)
	throws IllegalStateException, IllegalArgumentException{
		// For example, with MutualInformation and k = 2, each label adds up to two indices from
		// its positive set and none from its empty negative set, and indices repeated across
		// labels collapse into one entry. With None the null map passes through and null is
		// returned.
		return allInformativeFeatures(mostInformativeByLabel(k)) ;
	}
	
	
	/**
	 * @param topFeatByLabel the most informative features for each label and polarity
	 * @return set of ALL the most informative features
	 */
	public Set<Integer> allInformativeFeatures(Map<Integer,Set<Integer>[]> topFeatByLabel){
		// A null map, which None produces, gives null rather than an empty set, so callers must
		// check for null.
		if(topFeatByLabel==null){
			return null;
		}
		Set<Integer> labelSet = topFeatByLabel.keySet();
		Set<Integer> topFeatures = new HashSet<Integer>();
		for(Integer label : labelSet){ 
			// Each value must be a two-element array with non-null sets at both indices, or addAll
			// throws.
			topFeatures.addAll(topFeatByLabel.get(label)[0]);
			topFeatures.addAll(topFeatByLabel.get(label)[1]);
		}
		return topFeatures;
	}
	
	
	
	
	public Map<Integer,List<ScoredFeature> []> mostInformativeRankedByLabel(int k)
	throws IllegalStateException, IllegalArgumentException{
		// Readiness is checked before k, so an unready object with k of zero or less throws
		// IllegalStateException, not IllegalArgumentException.
		if(set){
			if(k>0){
				return selectAndRankTopKFeaturesByLabel(k);
			}
			else{
				throw new IllegalArgumentException(
						"Number of features to select, k, must be positive.");
			}
		}
		else{
			throw new IllegalStateException(
					"Feature Selection function has not been initialized.");
		}
	}

	
	/**
	 * Subclasses key each label index to a two-element array holding the negative list at 0 and
	 * the positive list at 1, each sorted by descending score from beams sized by k.
	 */
	protected abstract Map<Integer,List<ScoredFeature> []> selectAndRankTopKFeaturesByLabel(int k);
	


	
	
	
	/**
	 * Applies the same two guards as mostInformativeRankedByLabel, but the subclass returns
	 * unordered index sets.
	 */
	public Map<Integer,Set<Integer> []> mostInformativeByLabel(int k)
	throws IllegalStateException, IllegalArgumentException{
		if(set){
			if(k>0){
				return selectTopKFeaturesByLabel(k);
			}
			else{
				throw new IllegalArgumentException(
						"Number of features to select, k, must be positive.");
			}
		}
		else{
			throw new IllegalStateException(
					"Feature Selection function has not been initialized.");
		}
	}

	
	
	
	protected abstract Map<Integer,Set<Integer> []> selectTopKFeaturesByLabel(int k);
	
	
	
	
	
	
	
	
	
	/**
	 * Pairs a feature index with its score. score() unboxes the Double, so a null score throws
	 * NullPointerException whenever score() is called.
	 */
	public static class ScoredFeature implements Scored{
		public Integer featIndex;
		public Double score;
		
		public ScoredFeature(Integer featIndex, Double score){
			this.featIndex =featIndex;
			this.score=score;
		}
		
		@Override
		public double score() {
			return score;
		}
		
		public String toString(){
			return("("+ featIndex +", "+ score +")");
		}

	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * Scores each feature against each label from the 2x2 counts alone, so lblFeatPresCounts must
	 * have been supplied through instantiate or the four-argument constructor.
	 */
	public static class MutualInformation extends FeatureSelection{


		public MutualInformation(){
			super();
		}

		
		public MutualInformation(
				Alphabet lblAlph,
				Alphabet featAlph,
				double[][][][] lblFeatPresCounts,
				int numInstances) {
			super(lblAlph, featAlph, lblFeatPresCounts, numInstances);
		}



		/**
		 * Returns the negative beam at index 0 and the positive beam at index 1, both built with
		 * capacity k, after scoring every feature against label li.
		 */
		protected Beam<ScoredFeature> [] computeFeatureBeamsForLabel(int li, int k){
			@SuppressWarnings("unchecked")
			Beam<ScoredFeature> []beams = new Beam[2];
			Beam<ScoredFeature> posLabelBeamFS = new Beam<ScoredFeature>(k);
			Beam<ScoredFeature> negLabelBeamFS = new Beam<ScoredFeature>(k);

			for(int fi=0; fi<numFeatures; fi++){

				/*
				 * -----------------------------------------------
				 * -----------------------------------------------
				 * Label l:			NOT PRESENT			PRESENT
				 * 
				 * feature i:
				 * NOT PRESENT:		n00					n01
				 * PRESENT:			n10					n11
				 * -----------------------------------------------
				 * -----------------------------------------------
				 */

				//				a count is stored as lblFeatPresCounts[l][fi][fp][lp]
				double n00 = lblFeatPresCounts[li][fi][0][0];
				double n01 = lblFeatPresCounts[li][fi][0][1];
				double n10 = lblFeatPresCounts[li][fi][1][0];
				double n11 = lblFeatPresCounts[li][fi][1][1];
				// n1Star counts instances that have the feature, nStar1 those that have the label,
				// and nStarStar is the table total, which equals numInstances when each instance
				// adds one cell per pair, as main does.
				double nStarStar = n00+n01+n10+n11;
				double n0Star = n00+n01;
				double n1Star = n10+n11;
				double nStar0 = n00+n10;
				double nStar1 = n01+n11;

				//add the log(zero) fix to MI
				double t1 = (n11==0) ? 0 : (n11/nStarStar)*Math.log1p((nStarStar*n11)/(n1Star*nStar1));
				double t2 = (n01==0) ? 0 : (n01/nStarStar)*Math.log1p((nStarStar*n01)/(n0Star*nStar1));
				double t3 = (n10==0) ? 0 : (n10/nStarStar)*Math.log1p((nStarStar*n10)/(n1Star*nStar0));
				double t4 = (n00==0) ? 0 : (n00/nStarStar)*Math.log1p((nStarStar*n00)/(n0Star*nStar0));

				// Each term is n_ij/N times log1p(N*n_ij/(n_i*n_j)), that is ln(1 + ratio), so it
				// is positive whenever its count is. A positive count makes both of its marginals
				// positive, so the guarded division never divides by zero; without the guard an
				// empty row or column would give 0/0 = NaN. Worked example from main, class1
				// against context1: n11=5, n00=3, n01=n10=0, N=8, so t1 = 0.625*ln(1+40/25) =
				// 0.625*ln 2.6 ≈ 0.597, t4 = 0.375*ln(1+24/9) ≈ 0.487, t2 = t3 = 0, and the total
				// is ≈ 1.084.
				double labelNotPresent=(t3+t4);
				double labelPresent=(t1+t2);

				double mutualInformation = labelNotPresent + labelPresent;
				// Every feature goes into the positive beam and nothing is inserted into the
				// negative beam, so index 0 of each result comes back empty.
				posLabelBeamFS.insert(new ScoredFeature(fi, mutualInformation));
			}

			beams[0]=negLabelBeamFS;
			beams[1]=posLabelBeamFS;
			return beams;
		}


		@Override
		public Map<Integer,List<ScoredFeature> []> selectAndRankTopKFeaturesByLabel(int k) {
			Map<Integer,List<ScoredFeature> []> retTopFeaturesByLabel =
				new HashMap<Integer,List<ScoredFeature> []>();
			
			for (int li=0; li<numLabels; li++) {
			

				ArrayList<ScoredFeature> [] mostInformativeFeatures =
					new ArrayList[2];
				mostInformativeFeatures[0] = new ArrayList<ScoredFeature>();
				mostInformativeFeatures[1] = new ArrayList<ScoredFeature>();

				Beam<ScoredFeature> negLabelBeamFS; 
				Beam<ScoredFeature> posLabelBeamFS; 
				Beam<ScoredFeature> [] beams = computeFeatureBeamsForLabel(li, k);
				negLabelBeamFS= beams[0];
				posLabelBeamFS= beams[1];

				//get the k most informative features order by mutualInformation for this label
				List<ScoredFeature> mostInformativeNeg = negLabelBeamFS.sortDescending();
				List<ScoredFeature> mostInformativePos = posLabelBeamFS.sortDescending();
				// The returned lists are new ArrayLists filled from the lists that sortDescending
				// returned.
				mostInformativeFeatures[0].addAll(mostInformativeNeg);
				mostInformativeFeatures[1].addAll(mostInformativePos);
				retTopFeaturesByLabel.put(li, mostInformativeFeatures);
			}
			return retTopFeaturesByLabel;
		}



		@Override
		public Map<Integer,Set<Integer>[]> selectTopKFeaturesByLabel(int k) {
			Map<Integer,Set<Integer>[]> retTopFeaturesByLabel =
				new HashMap<Integer,Set<Integer>[]>();
			
			for (int li=0; li<numLabels; li++) {
			
				@SuppressWarnings("unchecked")
				Set<Integer> [] mostInformativeFeatures =
					new Set[2];
				mostInformativeFeatures[0] = new HashSet<Integer>();
				mostInformativeFeatures[1] = new HashSet<Integer>();


				Beam<ScoredFeature> negLabelBeamFS; 
				Beam<ScoredFeature> posLabelBeamFS; 
				Beam<ScoredFeature> [] beams = computeFeatureBeamsForLabel(li, k);
				negLabelBeamFS= beams[0];
				posLabelBeamFS= beams[1];

				//get the k most informative features order by mutualInformation for this label
				List<ScoredFeature> mostInformativeNeg = negLabelBeamFS.sortDescending();
				List<ScoredFeature> mostInformativePos = posLabelBeamFS.sortDescending();
				// Takes every entry of both sorted lists; each holds at most k entries.
				for(ScoredFeature sf : mostInformativeNeg){
					mostInformativeFeatures[0].add(sf.featIndex);
				}
				for(ScoredFeature sf : mostInformativePos){
					mostInformativeFeatures[1].add(sf.featIndex);
				}
				retTopFeaturesByLabel.put(li, mostInformativeFeatures);
			}
			return retTopFeaturesByLabel;
		}
		
		public String toString(){
			return("Mutual information " +
			"(properties name: mutualInformation).");
		}
	}






	/**
	 * Scores features from per-label log-likelihood models and a per-feature context probability
	 * instead of the count table, which this constructor does not take.
	 */
	public static class ExpectedInformation extends FeatureSelection{
		
		/**
		 * Both logLikelihoods[li][0] and logLikelihoods[li][1] are read for each label li, so
		 * there must be at least lblAlph.size() rows of two models each.
		 */
		protected LoggedMultinomial[][] logLikelihoods;
		/**
		 * Indexed by feature; its length sets numFeatures.
		 */
		protected double[] prContx;


		public ExpectedInformation(){
			super();
		}
		
		public ExpectedInformation(
				Alphabet lblAlph, Alphabet featAlph,
				LoggedMultinomial[][] logLikelihoods,
				double[] prContx
				){
			// The two-argument super sets numFeatures from the feature alphabet, and that value is
			// overwritten below.
			super(lblAlph, featAlph);  //this initializes lblAlph and featAlph

			StringBuilder err= new StringBuilder();
			this.logLikelihoods=logLikelihoods;
			this.prContx=prContx;


			if(this.logLikelihoods==null){
				err.append("logLikelihoods is null\n");
			}
			if(this.prContx==null){
				err.append("prContx is null\n");
			}
			if(err.length()!=0){
				err.append(
						"\n\t\tErrors in instantiating "
						+ "FeatureSelection.ExpectedInformation.\n");
				throw new RuntimeException(err.toString());
			}

			//initialize private data members not handled in the super constructor
			this.numFeatures=this.prContx.length;
			super.set=true;

		}


		/**
		 * Returns the negative beam of capacity negK at index 0 and the positive beam of capacity
		 * posK at index 1; as in MutualInformation, only the positive beam receives features.
		 */
		public Beam<ScoredFeature>[] featBeams4Label(int li, int posK, int negK){
			Beam<ScoredFeature> posLabelBeamFS= new Beam<ScoredFeature>(posK);
			Beam<ScoredFeature> negLabelBeamFS= new Beam<ScoredFeature>(negK);
			@SuppressWarnings("unchecked")
			Beam<ScoredFeature> [] beams = new Beam[2];
			beams[0]=negLabelBeamFS;
			beams[1]=posLabelBeamFS;

			// One two-slot buffer is reused for every feature and overwritten on each pass.
			double[] probLikelihood = new double[2];
			for (int fi=0; fi<numFeatures; fi++){

				//find the expected information a test instance will provide
				double logPContxQContx = Math.log(prContx[fi] * (1-prContx[fi]));  //prob(ctx) * prob(not(ctx))
				probLikelihood[0]= logLikelihoods[li][0].logProbability(fi);
				probLikelihood[1]= logLikelihoods[li][1].logProbability(fi);
				WSpace.exponentiateAndNormalize(probLikelihood);
				// The score equals ln(pr1*pr0 / (p*(1-p))), written as a difference of logs. For
				// example, if the pair holds 0.5 and 0.5 after the normalizing call and
				// prContx[fi] is 0.5, the score is ln 0.25 - ln 0.25 = 0; a zero entry makes it
				// negative infinity.
				double posScore = Math.log(probLikelihood[1]*probLikelihood[0])
				- logPContxQContx;

				posLabelBeamFS.insert(new ScoredFeature(fi, posScore));
			}
			return beams;
			
		}
		
		
		
		
		@Override
		public Map<Integer, List<ScoredFeature>[]> selectAndRankTopKFeaturesByLabel(
				int k) {
			Map<Integer, List<ScoredFeature>[]> topFeatsRankedByLabel= 
				new HashMap<Integer, List<ScoredFeature>[]>(lblAlph.size());
			
			// fill up the top feature map
			for (int li=0; li< lblAlph.size(); li++){
				@SuppressWarnings("unchecked")
				List<ScoredFeature>[] rankedFeats = new List[2];
				// The same k sets the capacity of both beams.
				Beam<ScoredFeature> [] beams = featBeams4Label(li, k,k);
				rankedFeats[0]=beams[0].sortDescending();
				rankedFeats[1]=beams[1].sortDescending();
				
				topFeatsRankedByLabel.put(li, rankedFeats);
			}
			return topFeatsRankedByLabel;
		}

		@Override
		protected Map<Integer, Set<Integer>[]> selectTopKFeaturesByLabel(int k) {
			// Builds the ranked lists and keeps only their indices, so it gives exactly the same
			// features as the ranked variant.
			Map<Integer, List<ScoredFeature>[]> topFeatsRankedByLabel= 
				selectAndRankTopKFeaturesByLabel(k);
			
			
			Map<Integer, Set<Integer>[]> topFeatsSets= 
				new HashMap<Integer, Set<Integer>[]> (lblAlph.size());
			
			for (Integer li: topFeatsRankedByLabel.keySet()){
				List<ScoredFeature>[] rankedFeats = topFeatsRankedByLabel.get(li);

				// create the negative feature set
				Set<Integer> neg = new HashSet<Integer> ();
				for(ScoredFeature negFeat : rankedFeats[0]){
					neg.add(negFeat.featIndex);
				}


				// create the positive feature set
				Set<Integer> pos = new HashSet<Integer> ();
				for(ScoredFeature posFeat : rankedFeats[1]){
					pos.add(posFeat.featIndex);
				}
				
				@SuppressWarnings("unchecked")
				Set<Integer> [] featSets= new HashSet[2]; 
				featSets[0]=neg;
				featSets[1]=pos;
				
				topFeatsSets.put(li, featSets);
			}
			return topFeatsSets;
		}

		public String toString(){
			return("ExpectedInformation " +
			"I NEED A GOOD TITLE! :)");
		}
	}








	/**
	 * Construction and instantiate succeed, but both selection methods throw RuntimeException, so
	 * the failure appears only at selection time.
	 */
	public static class ChiSquared extends FeatureSelection{

		public ChiSquared(){
			super();
		}

		public ChiSquared(
				Alphabet lblAlph,
				Alphabet featAlph,
				double[][][][] lblFeatPresCounts,
				int numInstances) {
			super(lblAlph, featAlph, lblFeatPresCounts, numInstances);
		}

		@Override
		public Map<Integer, List<ScoredFeature>[]> selectAndRankTopKFeaturesByLabel(
				int k) {
			throw new RuntimeException("Chi Squared not implemented yet!!");			
		}

		@Override
		protected Map<Integer, Set<Integer>[]> selectTopKFeaturesByLabel(int k) {
			throw new RuntimeException("Chi Squared not implemented yet!!");
		}

		public String toString(){
			return("Chi-squared test statistic " +
			"(properties name: chiSquared.");
		}
	}


	
	/**
	 * Passes the readiness and k checks and then returns null from both selection methods, so the
	 * public entry points and allInformativeFeatures(int) all return null.
	 */
	public static class None extends FeatureSelection{

		public None(){
			super();
		}

		public None(
				Alphabet lblAlph,
				Alphabet featAlph,
				double[][][][] lblFeatPresCounts,
				int numInstances) {
			super(lblAlph, featAlph, lblFeatPresCounts, numInstances);
		}


		@Override
		public String toString(){
			return("No feature selection " +
			"(properties name: none).");
		}
		
		
		@Override
		protected Map<Integer, List<ScoredFeature>[]> selectAndRankTopKFeaturesByLabel(
				int k) {
			
				return null;
		}



		@Override
		protected Map<Integer, Set<Integer>[]> selectTopKFeaturesByLabel(int k) {
			return null;
		}
	}

	
	

	/*
	 * main method for testing mutual information feature selection on a small example
	 */
	public static void main(String[] args) {
		System.out.println("Starting.......");

		// Eight toy instances, each a name followed by tab-separated "context -#- count" fields;
		// instances 0 to 4 are class1 and 5 to 7 are class2.
		int num=8;
		String[] evalList = new String[num];
		String[] data = new String[num];

		int idx=0;
		data[idx]="np0"+"	"+"context1 -#- 5"+"	"+"context2 -#- 1"+"\n";
		evalList[idx]="class1";

		idx=1; 
		data[idx]="np1"+"	"+"context1 -#- 5"+"	"+"context2 -#- 1"+"\n";
		evalList[idx]="class1";

		idx=2; 
		data[idx]="np2"+"	"+"context1 -#- 1"+"	"+"context2 -#- 1"+"\n";
		evalList[idx]="class1";

		idx=3; 
		data[idx]="np3"+"	"+"context1 -#- 1"+"	"+"context2 -#- 1"+"\n";
		evalList[idx]="class1";

		idx=4;
		data[idx]="np4"+"	"+"context1 -#- 1"+"	"+"context2 -#- 1"+"\n";
		evalList[idx]="class1";

		idx=5;
		data[idx]="np5"+"	"+"context3 -#- 5"+"	"+"context4 -#- 10"+"\n";
		evalList[idx]="class2";

		idx=6;
		data[idx]="np6"+"	"+"context3 -#- 5"+"	"+"context4 -#- 10"+"\n";
		evalList[idx]="class2";

		idx=7;
		data[idx]="np7"+"	"+"context3 -#- 5"+"	"+"context4 -#- 10"+"\n";
		evalList[idx]="class2";



		//use FeatureSelection class to mutual information to select  most informative cntx
		// (a) construct the label alphabet
		Alphabet labelAlphabet= new Alphabet();  //I probably want a LabelAlphabet here
		// lookupIndex with true adds unseen entries, so labels get indices in first-seen order:
		// class1 becomes 0 and class2 becomes 1.
		for(String label: evalList){
			labelAlphabet.lookupIndex(label, true);
		}
		
		
		System.out.println("\nLabel alphabet:");
		for(int li=0;li<labelAlphabet.size();li++){
			System.out.println("\t"+labelAlphabet.lookupObject(li)+" --> "+li);
		}

		
		// (b) artificially construct featureAlphabet
		// note: this really shouldn't be necessary
		Alphabet featureAlphabet = new Alphabet();
		for(int i=0; i<data.length; i++){
			String dat = data[i];
			// Drops the leading name column and then keeps the text before " -#- " in each field;
			// the count and the trailing newline come after that separator, so the alphabet holds
			// context1 to context4 at indices 0 to 3.
			dat =  dat.substring(dat.indexOf("\t")+1);
			String[] parse = dat.split("\\t");
			for (String p: parse){
				String context = p.split(" -#- ")[0];
				featureAlphabet.lookupIndex(context, true);
			}
		}
		
		
		System.out.println("\nFeature alphabet:");
		for(int fi=0;fi<featureAlphabet.size();fi++){
			System.out.println("\t"+featureAlphabet.lookupObject(fi)+" --> "+fi);
		}
		
		
		
		// (c) build lblFeatPresCounts[][][][]
		//	lblFeatPresCounts[label][feature][feat present][label present]
		double[][][][] lblFeatPresCounts = 
			new double[labelAlphabet.size()][featureAlphabet.size()][2][2];
		
		int trueForLabel;
		int trueForFeature;
		for(int i=0; i<data.length; i++){ 		//foreach instance  	

			System.out.print("Line:\t"+data[i]);
			System.out.println(
					"\t\tEvaluation:\t"+ evalList[i]);

			for(int li=0;li<labelAlphabet.size();li++){ 			//foreach label
				// indicates whether this instance has this label
				trueForLabel= (evalList[i].equals((String) labelAlphabet.lookupObject(li)))? 1 : 0; 

				// Each instance adds exactly one to one cell of every (label, feature) table, so
				// each 2x2 table sums to 8, the value later passed as numInstances.
				for(int fi=0; fi<featureAlphabet.size(); fi++){ 			//foreach feature

					//get this alphabetical context, and check to see if it is true for this data
					String context = (String)featureAlphabet.lookupObject(fi);

					// Presence is a substring test on the raw line, so the number after " -#- "
					// has no effect: context1 counts as present whether its count is 5 or 1.
					trueForFeature = (data[i].contains(context))?  1: 0;
					System.out.println("+1 for ["+li+"]["+fi+"]["+trueForFeature+"]["
							+trueForLabel+"]");
					// increment the appropriate count of this context/label combination 
					lblFeatPresCounts[li][fi][trueForFeature][trueForLabel]++;
				}
			}
		}
		
		
		

		// sanity check
		System.out.println("\n\n");
		for(int li=0;li<labelAlphabet.size();li++){
			for(int fi=0; fi<featureAlphabet.size(); fi++){
				for(trueForFeature=0; trueForFeature<2; trueForFeature++){
					for(trueForLabel=0; trueForLabel<2; trueForLabel++){
						System.out.println("lblFeatPresCounts["+li+"]["+fi+"]["+trueForFeature+"]["
								+trueForLabel+"] = "+lblFeatPresCounts[li][fi][trueForFeature][trueForLabel]);
					}
				}
			}
		}





		// Uses the two-step path: the no-argument constructor leaves the object unready, and
		// instantiate checks the table and marks it ready before any selection.
		FeatureSelection fs= new FeatureSelection.MutualInformation();
		fs.instantiate(labelAlphabet, 
				featureAlphabet, 
				lblFeatPresCounts,
				data.length);




		// k = 4 equals the number of features, so each label's positive list ranks all four
		// contexts.
		Map<Integer,List<ScoredFeature> []> selected= fs.mostInformativeRankedByLabel(4);			
		for(Integer li : selected.keySet()){
			String label = (String)labelAlphabet.lookupObject(li);
			System.out.println("label:\t"+label+
					"\nPOSITIVE:\t");
			for(ScoredFeature pf: selected.get(li)[1]){
				String context = (String)featureAlphabet.lookupObject(pf.featIndex);
				System.out.println("\t\t" +context+":"+pf.score );
			}
			System.out.println("\nNEGATIVE:\t");
			// For MutualInformation these negative lists are empty, so only the heading prints.
			for(ScoredFeature pf: selected.get(li)[0]){
				String context = (String)featureAlphabet.lookupObject(pf.featIndex);
				System.out.println("\t\t" +context+":"+pf.score );
			}
		}


		System.out.println("......ending.");
	}

}
