package edu.cmu.ml.rtw.clustering;

/** A clustering similarity metric that defines a Bernoulli probability distribution
 * over each item. "Similarity" is defined to be the log probability of the data
 * given that the two clusters lie in the same item, minus the log probability of
 * the data given that the two items do not lie in the same item.
 */
public class ProbabilisticClusteringSimilarity implements ClusteringSimilarityFunction {

	private PairwiseStringSimilarity stringSim;
	private double posPrior;
	private double sizePenalty;
	
	public ProbabilisticClusteringSimilarity(
			PairwiseStringSimilarity stringSim, double positivePrior, double sizePenalty) {
		super();
		this.stringSim = stringSim;
		this.posPrior = positivePrior;
		this.sizePenalty = sizePenalty;
	}
	
	public double getSimilarity(Cluster c1, Cluster c2) {
		double totalScore = 0;
		
		for (String item1 : c1.getItems()) {
			for (String item2 : c2.getItems()) {
				// Clamping to [0.001, 0.999] keeps both logs finite. Each pair adds
				// log(sim/(1-sim)) - log(posPrior/(1-posPrior)); for example, sim 0.5 with
				// posPrior 0.5 adds 0. posPrior must lie strictly between 0 and 1.
				double sim = Math.min(Math.max(.001, stringSim.getSimilarity(item1, item2)), .999);
				totalScore += Math.log(sim) + Math.log(1 - posPrior) - (Math.log(1 - sim) + Math.log(posPrior));  
			}
		}
			
		// Subtracts sizePenalty once per item in either cluster.
		return totalScore - sizePenalty * (c1.getSize() + c2.getSize());
	}

	@Override
	public double getScore(Cluster c) {
		double totalScore = 0;
		
		for (String item1 : c.getItems()) {
			for (String item2 : c.getItems()) {
				// Pairs of equal strings are skipped.
				if (!item1.equals(item2)) {
					double sim = Math.min(Math.max(.001, stringSim.getSimilarity(item1, item2)), .999);
					totalScore += Math.log(sim) + Math.log(1 - posPrior) - (Math.log(1 - sim) + Math.log(posPrior));  
				}
			}
		}
			
		// Each pair was counted in both orders
		return totalScore / 2;
	}

}
