/*
 * Trains and applies a binary logistic regression classifier that keeps its weights either in a
 * dense array or in a sparse map, chosen by isSparse. Training reshuffles instance indices each
 * epoch and takes one example at a time. For each example it adds the log-loss gradient and
 * squared gradient into per-feature sums, then recomputes every weight from those sums with an
 * AdaGrad-scaled L1 threshold, while the bias takes a plain gradient step. classify serves both
 * training and prediction, so a weight store must first exist, created by train or by
 * readModelFromFile. Hyperparameters come from properties loaded at construction, and models are
 * saved and loaded as text: a count line, a bias line, then id-tab-weight lines.
 */
package edu.cmu.ml.rtw.shell.classify;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Sort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class ShellLogRegADAGRAD extends ShellClassifier {

	protected Logger log = Logger.getLogger(ShellLogRegADAGRAD.class);

	/**
	 * Cache of sparse feature ids in ascending order, filled by sortFeatureIds and reset to null
	 * after sparse training so it is rebuilt against the new weights.
	 */
	private int[] sortedFeatureIds;
	
	/**
	 * Indices into the training InstanceList; train reads instances through them, and their count
	 * decides whether splitData rebuilds the list.
	 */
	private List<Integer> trainList;		
	/**
	 * Loss logging interval as a percentage of one epoch; 100 means one checkpoint per pass over
	 * trainList.
	 */
	private int lossUpdateFreqPercent;
	
	protected Properties properties;
	
	/**
	 * Dense weights indexed by alphabet id, used when isSparse is false; when it is true, sTheta
	 * holds only the non-zero weights, keyed by id.
	 */
	private double[] dTheta;
	private Map<Integer, Double> sTheta;
	/**
	 * Per-feature running sums of gradients and squared gradients since the start of the current
	 * train call; each weight is recomputed from these rather than stepped incrementally.
	 */
	private double[] sumOfGrad;				
	private double[] sumOfGradSq;			
	
	private double bias;
	/**
	 * Every method branches on this flag to pick dTheta or sTheta; the one-argument constructor
	 * leaves it false.
	 */
	private boolean isSparse;
	private Random rand;
	
	/**
	 * Read in initializeProperties; rho is added to the square root in the AdaGrad denominator,
	 * and l1Wt is the average gradient magnitude a feature must exceed to get a non-zero weight.
	 */
	private int MAX_ITERS;				
	private double learningRate;			
	private double rho;					
	private double l1Wt;

	private String lFilePath;
	
	/**
	 * Holds every loss checkpoint since construction and is never cleared, so each writeLoss call
	 * rewrites the full history.
	 */
	private List<Double> lossList;



	public ShellLogRegADAGRAD(Alphabet alphabet) {
		super(alphabet);
		setsTheta(null);
		setdTheta(null);
		setBias(0.0);
		setRand(new Random());
		sortedFeatureIds = null;
		trainList = null;
		lossList = new ArrayList<Double>(1000);
		initializeProperties();		
	}

	public ShellLogRegADAGRAD(Alphabet alphabet, boolean isSparse) {
		this(alphabet);
		this.isSparse = isSparse;		
	}

	public void initializeProperties(){
		properties = Properties.loadFromClassName(ShellLogRegADAGRAD.class.getName());

		learningRate = properties.getPropertyDoubleValue("learningRate",0.5);

		l1Wt = properties.getPropertyDoubleValue("l1Wt", 0.001);

		rho = properties.getPropertyDoubleValue("rho", 1.0);

		MAX_ITERS = properties.getPropertyIntegerValue("MAX_ITERS", 100);

		// The default of 1000 logs the loss once every ten epochs.
		lossUpdateFreqPercent = properties.getPropertyIntegerValue("lossUpdateFreqPercent", 1000);
		lFilePath = properties.getProperty("lFilePath");
	}


	/**
	 * Produces p(positive | instance)
	 */
	public double classify(Instance instance) {
		try {
			// The linear score is the bias plus value times weight over the instance's non-zero
			// locations; the sigmoid below turns it into a probability.
			double sum = bias;
			FeatureVector fv = (FeatureVector) instance.getData();
			int featurei;
			int i = 0;

			if(isSparse) {
				while (i<fv.numLocations()) { 
					featurei = fv.indexAtLocation(i);
					// A feature absent from the map has zero weight and adds nothing.
					if(sTheta.containsKey(featurei))
						sum += fv.valueAtLocation(i) * sTheta.get(featurei);
					i++;
				}
			}
			else {
				while (i<fv.numLocations()) {
					// Each feature index must be below dTheta.length, which is the alphabet size
					// at the time the array was made.
					sum += fv.valueAtLocation(i) * dTheta[fv.indexAtLocation(i)];
					i++;
				}
			}

			sum = sigmoid(sum);
			return sum;

		} catch (Exception e) {
			throw new RuntimeException("classify("+instance.getData()+")",e); 
		}
	}


	private double sigmoid(double sum) {
		// Clamping to [-20, 20] keeps the result strictly between 0 and 1, so the log terms in the
		// training loss stay finite; a score of 25 is treated as 20, giving about 1 - 2.1e-9.
		if (sum > 20.0) {
			sum = 20.0;
		} else if (sum < -20.0) {
			sum = -20.0; 
		}
		double exp = Math.exp(sum);
		return exp / (1.0 + exp);
	}


	public void train(InstanceList ilist) {
		log.info(predicate + " : " + 
				"(max_iters:" + MAX_ITERS + "," + "l1Wt:" + l1Wt + "," + 
				"learning_rate:" + learningRate +
				")");
		train(ilist, MAX_ITERS);
	}

	public void train(InstanceList ilist, int numItrs) {
		int k = 0;

		// The split is rebuilt only when the list size changes; otherwise later calls reuse the same indices.
		splitData(ilist.size());

		assert (alphabet == ilist.getDataAlphabet());
				
		// Converts the field to a local step count: 1000 percent of 200 examples gives 2000 steps,
		// so loss is logged every 10 epochs.
		int lossUpdateFreq = (lossUpdateFreqPercent*trainList.size())/100;
		log.info("LossUpdateFrequency: " + lossUpdateFreq + " gradient descent steps");
		// The sums are recreated on every call, and k starts again at zero. On a second train
		// call, the existing weights therefore affect only the first prediction, until
		// updateWeights recomputes them from the fresh sums.
		if(isSparse) {
			if(getsTheta() == null)
				setsTheta(new HashMap<Integer, Double>());
			setSumOfGrad(new double[alphabet.size()]);
			setSumOfGradSq(new double[alphabet.size()]);
		}
		else {
			if(getdTheta() == null)
				setdTheta(new double[alphabet.size()]);
			setSumOfGrad(new double[alphabet.size()]);
			setSumOfGradSq(new double[alphabet.size()]);
		}

		double previousLoss = Double.POSITIVE_INFINITY;    
		double currentLoss = Double.POSITIVE_INFINITY;    
		double loss = 0.0;

		for (int itr=1; itr <= numItrs; itr++) {
			Collections.shuffle(trainList);
				
			for (int i=0; i < trainList.size(); i++) {
				k++;
				Instance instance = ilist.get(trainList.get(i));
				double instanceWeight = ilist.getInstanceWeight(instance);
				double real = (Double) instance.getTarget();
				double pred = classify(instance);
					
				// The bias takes a plain gradient step with no AdaGrad scaling and no L1 penalty;
				// instance weight 1, real 1, pred 0.8 and rate 0.5 raise it by 0.1.
				bias += learningRate * (instanceWeight * (real - pred));
				FeatureVector fv = (FeatureVector) instance.getData();
				
				// The sums must be updated first, because updateWeights derives every weight from
				// them and from k.
				updateGradientSums(fv, instanceWeight, real, pred);					
				updateWeights(k);
				
				// Adds this example's cross-entropy under the just-updated weights; loss keeps
				// accumulating for the whole call and is not reset at checkpoints.
				loss += -(real * Math.log(classify(instance)) + (1.0 - real)*Math.log(1.0 - classify(instance)));
				
				if (k % lossUpdateFreq == 0) {
					previousLoss = currentLoss;
					// Each checkpoint is the accumulated log loss plus the L1 penalty of the
					// current weights.
					currentLoss = loss + computeL1Loss();
					log.info("After " + k + " gradient descent steps," +
							" current loss:" + currentLoss + ", previous loss:" + previousLoss);
					lossList.add(currentLoss);
					
				}			
				
			}
		}

		// The sparse weight set has changed, so the cached sorted ids are dropped.
		if(isSparse) 
			sortedFeatureIds = null;
	
		writeLoss();
	}

	/**
	 * Returns l1Wt times the sum of absolute weights; weights 0.2 and -0.3 with l1Wt 0.001 give
	 * 0.0005.
	 */
	public double computeL1Loss() {
		double sumOfTheta = 0.0;
		
		if(isSparse) {
			Set<Integer> indexes = sTheta.keySet();
			int index;
			for(Iterator<Integer> iterator = indexes.iterator(); iterator.hasNext();) {
				index = iterator.next();
				sumOfTheta += Math.abs(sTheta.get(index));
			}
		}
		else {
			for(int i = 0; i < dTheta.length; i++) 
				sumOfTheta += Math.abs(dTheta[i]);
		}
		return l1Wt*sumOfTheta;
	}

	public void updateGradientSums(FeatureVector fv, double instanceWeight, double real, double pred) {

		for(int i = 0; i < fv.numLocations(); i++) {

			int j = fv.indexAtLocation(i);
			// This is the weighted log-loss gradient for this feature. Instance weight 1, real 1,
			// pred 0.8 and value 2 give d = -0.4, which adds 0.16 to the squared sum.
			double d = -(instanceWeight * (real - pred) * fv.valueAtLocation(i));

			sumOfGrad[j] += d;
			sumOfGradSq[j] += d*d;		
		}

	}

	/**
	 * Recomputes every weight from scratch. A feature whose average gradient |sum|/k is at most
	 * l1Wt gets zero; otherwise it gets -sign(sum) * learningRate*k/(rho+sqrt(sumSq)) * (|sum|/k -
	 * l1Wt). For example, k 10, sum -0.5, sumSq 0.09, rate 0.5, rho 1 and l1Wt 0.001 give 3.846 *
	 * 0.049, about +0.188. Each call sweeps all alphabet features, not just those in the current
	 * example.
	 */
	public void updateWeights(int k) {
		if(!isSparse) {
			for(int i = 0; i < dTheta.length; i++) {
				if((Math.abs(sumOfGrad[i])/k) <= l1Wt)
					dTheta[i] = 0.0;
				else
					dTheta[i] = -(signum(sumOfGrad[i])*((learningRate*k)/(rho + Math.sqrt(sumOfGradSq[i])))*((Math.abs(sumOfGrad[i])/k) - l1Wt));
			}
		}
		else {
			// Below-threshold features are removed, so the map holds only non-zero weights, which
			// lets sTheta.size() serve as the non-zero count in writeModelToFile and
			// getModelSummary.
			for(int i = 0; i < sumOfGrad.length; i++) {
				if((Math.abs(sumOfGrad[i])/k) <= l1Wt)
					sTheta.remove(i);
				else
					sTheta.put(i, -(signum(sumOfGrad[i])*((learningRate*k)/(rho + Math.sqrt(sumOfGradSq[i])))*((Math.abs(sumOfGrad[i])/k) - l1Wt)));
			}
		}

	}

	/**
	 * A zero sum never reaches the weight formula when l1Wt is non-negative, because such a
	 * feature already fails the threshold.
	 */
	public int signum(double value) {
		if(value == 0.0)
			return 0;
		if(value > 0.0)
			return 1;
		else
			return -1;
	}

	/**
	 * Does nothing when the existing split already has iListSize entries.
	 */
	public void splitData(int iListSize) {
		if (trainList != null && trainList.size() == iListSize) 
			return;			
			
		// Fills trainList with 0 to iListSize-1 and shuffles it.
		trainList = new ArrayList(iListSize);
		for (int i = 0; i < iListSize; i++) {
			trainList.add(i);
		}
		Collections.shuffle(trainList);
	}

	public void compact() {
	}

	public void writeLearningRate() {
	}

	public void writeLoss() {		
		BufferedWriter bw = null;
		try {
			// The name is lFilePath followed directly by the predicate and .txt, so lFilePath must
			// include any trailing directory separator; each loss value goes on its own line.
			bw = new BufferedWriter(new FileWriter(lFilePath + predicate + ".txt"));
			for(int i = 0; i < lossList.size(); i++){	
				bw.write(Double.toString(lossList.get(i)));
				bw.write("\n");
			}
			// The explicit close flushes the buffer; the closeQuietly call in finally then matters
			// only when a write threw.
			bw.close();
		} catch(IOException ioe) {
			// Write failures are printed and swallowed, so train still returns normally.
			System.out.println(ioe.getMessage());
		} finally {
			closeQuietly(bw);
		}
	}

	private void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ioe) {
		}
	}

	public String getModelSummary() {
		return getModelSummary(40);
	}

	public String getModelSummary(int numToReturn) {
		// Returns the strongest negative and positive features with their weights.

		int numFeatures;
		int[] sortedFeatures;
		double[] sortedParams;

		// Copies weights into parallel arrays so the sort can reorder ids together with their
		// weights.
		if (isSparse) {
			numFeatures = sTheta.size();
			sortedFeatures = new int[numFeatures];
			sortedParams = new double[numFeatures];
			int count = 0;
			for (Map.Entry<Integer, Double> entry : sTheta.entrySet()) {
				sortedFeatures[count] = entry.getKey();
				sortedParams[count] = entry.getValue();
				count++;
			}
		}
		else {
			// Only retain non-zero features
			numFeatures = 0;
			for (int i=0; i<dTheta.length; i++)
				if (dTheta[i] < -1e-8 || dTheta[i] > 1e-8) numFeatures++;
			sortedFeatures = new int[numFeatures];
			sortedParams = new double[numFeatures];
			int j = 0;
			for (int i=0; i<dTheta.length; i++) {
				if (dTheta[i] < -1e-8 || dTheta[i] > 1e-8) {
					sortedFeatures[j] = i;
					sortedParams[j] = dTheta[i];
					j++;
				}
			}
		}

		// The loops below treat the arrays as sorted by ascending weight, most negative first.
		Sort.heapify(sortedParams, sortedFeatures);
		Sort.heapsort(sortedParams, sortedFeatures);

		StringBuffer sb = new StringBuffer();

		// Add roughly 1/3 negative weights

		int numUsed = 0;
		// Negatives are read from the front, at most numToReturn/3 of them (13 of 40), stopping at
		// the first non-negative weight and skipping any within 1e-6 of zero.
		int numNegativesToUse = numToReturn / 3;
		for (int rank = 0; rank < numFeatures; rank++) {
			if (numUsed >= numNegativesToUse) break;
			int feature = sortedFeatures[rank];
			double value = sortedParams[rank];
			if (value >= 0) break;
			if (value > -1e-6) continue;
			sb.append(alphabet.lookupObject(feature) + String.format("\t%.5f\t", value));
			numUsed+=1;
		}

		// Add 2/3 positive weights

		for (int rank = numFeatures - (numToReturn - numUsed); rank < numFeatures; rank++) {
			// The loop starts far enough from the end to fill the remaining slots with the largest
			// weights: 40 requested with 13 negatives used starts at numFeatures-27. When fewer
			// features exist, the start is clamped to 0, and the value check then skips the
			// negatives and near-zero weights found there.
			if (numUsed >= numToReturn) break;
			if (rank < 0) {
				if (numFeatures == 0) break;
				rank = 0;
			}
			int feature = sortedFeatures[rank];
			double value = sortedParams[rank];
			if (value < 1e-6) continue;
			sb.append(alphabet.lookupObject(feature) + String.format("\t%.5f\t", value));
			numUsed+=1;
		}

		return sb.toString().trim();
	}

	public String getProvenance(Instance instance) {
		return getProvenance(instance, 10);
	}


	public String getProvenance(Instance instance, int numToReturn) {
		// Ranks the instance's features by their contribution (value * weight) to the score;
		// only dense models are ranked.

		int numNegatives = numToReturn / 3;
		// With the default of 10, up to 3 negative and 7 positive contributions are kept.
		int numPositives = numToReturn - numNegatives;
		KeyValueRanking<Double,Integer> posKVR = new KeyValueRanking<Double,Integer>(numPositives, KeyValueRanking.Ordering.DESCENDING);
		KeyValueRanking<Double,Integer> negKVR = new KeyValueRanking<Double,Integer>(numNegatives, KeyValueRanking.Ordering.ASCENDING);

		// Sparse models are not ranked, so they get an empty string.
		if (!isSparse) {
			FeatureVector fv = (FeatureVector) instance.getData();
			for (int i=0; i<fv.numLocations(); i++) {
				int di = fv.indexAtLocation(i);
				// A feature's contribution is its value times its weight; zero contributions go to
				// neither ranking.
				double score = fv.valueAtLocation(i) * dTheta[di];
				if (score > 0)
					posKVR.insertItem(score, di);
				else if (score < 0)
					negKVR.insertItem(score, di);
			}
		}

		StringBuffer sb = new StringBuffer();
		for (int i=0; i<posKVR.getKeys().size(); i++) {
			int feature = posKVR.getValues().get(i);
			double value = posKVR.getKeys().get(i);
			sb.append(alphabet.lookupObject(feature) + String.format("\t%.5f\t", value));
		}
		for (int i=negKVR.getKeys().size()-1; i>=0; i--) {
			int feature = negKVR.getValues().get(i);
			double value = negKVR.getKeys().get(i);
			sb.append(alphabet.lookupObject(feature) + String.format("\t%.5f\t", value));
		}
		return sb.toString().trim();
	}

	public void sortFeatureIds() {
		if (isSparse) {
			// Returns early when the cache is current; train clears it so it is rebuilt after
			// sparse training.
			if (sortedFeatureIds != null) return;
			Set<Integer> fids = sTheta.keySet();
			sortedFeatureIds = new int[fids.size()];
			int i=0;
			for(Integer id : fids) {
				sortedFeatureIds[i]=id;
				i+=1;
			}
			Arrays.sort(sortedFeatureIds);
		}
	}

	public void readModelFromFile(File modelFile, int[] alphabetMap) {
		// alphabetMap is not used
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(modelFile));

			// Extract and assert the number of features

			String line = br.readLine();
			// An empty file leaves the weight store as it was and sets a NaN bias, which makes
			// classify return NaN.
			if (line == null) {
				log.debug(modelFile + " is empty.  Setting empty model vector with a bias of NaN");
				setBias(Double.NaN);
				return;
			}

			// Expected format: the feature count, then the bias, then one id-tab-weight line per
			// feature, matching what writeModelToFile writes.
			int numFeatures = Integer.parseInt(line);
			int numFeaturesFound = 0;

			// Line 2 is the bias

			line = br.readLine();
			if (line == null) {
				log.warn(modelFile + " ends before bias.  Setting a bias of NaN");
				setBias(Double.NaN);
				return;
			}
			setBias(Double.parseDouble(line));

			if (isSparse) {

				setsTheta(new HashMap<Integer,Double>());

				while ((line=br.readLine()) != null) {
					numFeaturesFound++;
					if (numFeaturesFound > numFeatures)
						throw new RuntimeException(modelFile + " has more than the " + numFeatures + " features it claims to have");
					int pos = line.indexOf("\t");
					int feature = Integer.parseInt(line.substring(0, pos));
					double weight = Double.parseDouble(line.substring(pos+1));
					// A repeated id keeps its first weight here, whereas the dense reader below
					// keeps its last.
					if (!sTheta.containsKey(feature))
						sTheta.put(feature, weight);
				}
			}
			else {

				// Every id in the file must be below the current alphabet size.
				setdTheta(new double[alphabet.size()]);

				while ((line=br.readLine()) != null) {
					numFeaturesFound++;
					if (numFeaturesFound > numFeatures)
						throw new RuntimeException(modelFile + " has more than the " + numFeatures + " features it claims to have");
					int pos = line.indexOf("\t");
					int feature = Integer.parseInt(line.substring(0, pos));
					double weight = Double.parseDouble(line.substring(pos+1));
					dTheta[feature] = weight;
				}
			}

			br.close();

			// Both too many and too few weight lines are rejected, so the count line must match
			// exactly.
			if (numFeaturesFound < numFeatures)
				throw new RuntimeException(modelFile + " has fewer than the " + numFeatures + " features it claims to have");

		} catch(IOException ioe) {
			// IOExceptions are printed and swallowed, which leaves whatever was read so far in
			// place.
			System.out.println("While reading model file " + modelFile);
			System.out.println(ioe.getMessage());

		} finally {
			closeQuietly(br);
		}
	}

	public void writeModelToFile(File modelFile) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(modelFile);

			if (isSparse) { // sparse weights
				fw.write(sTheta.size() + "\n");  // save the number of non-zero parameters
				fw.write(String.format("%.8f\n", bias));  // save the bias
				// Entries are written in map iteration order, and %.8f rounds each weight.
				for (int fid : sTheta.keySet()) {
					fw.write(String.format("%d\t%.8f\n",fid,sTheta.get(fid))); // save each non-bias parameter
				}
			}
			else {		// dense weights			

				// Need to count the number of non-zero values

				int numNonZeros = 0;
				// Uses the same 1e-8 cutoff as the write loop, so the count equals the number of
				// weight lines and passes the check in readModelFromFile.
				for(int i = 0; i < dTheta.length; i++) 
					if(dTheta[i] < -1e-8 || dTheta[i] > 1e-8)
						numNonZeros++;
				
				fw.write(numNonZeros + "\n");  // save the number of non-zero parameters
				fw.write(String.format("%.8f\n", bias));   // save the bias
				for(int i = 0; i < dTheta.length; i++) { // save each non-zero, non-bias parameter
					if(dTheta[i] < -1e-8 || dTheta[i] > 1e-8)
						fw.write(String.format("%d\t%.8f\n",i,dTheta[i]));  
				}
			}
			fw.close();

		} catch (IOException e) {
			throw new RuntimeException("writeModelToFile("+modelFile+")",e);
		} finally {
			closeQuietly(fw);
		}
	}


	public double getBias() {
		return bias;
	}

	public void setBias(double bias) {
		this.bias = bias;
	}

	public double[] getdTheta() {
		return dTheta;
	}

	public void setdTheta(double[] dTheta) {
		this.dTheta = dTheta;
	}

	public Map<Integer, Double> getsTheta() {
		return sTheta;
	}

	public void setsTheta(Map<Integer, Double> sTheta) {
		this.sTheta = sTheta;
	}

	public boolean isSparse() {
		return isSparse;
	}

	public void setSparse(boolean isSparse) {
		this.isSparse = isSparse;
	}

	public Random getRand() {
		return rand;
	}

	public void setRand(Random rand) {
		this.rand = rand;
	}

	public double[] initializeArray(int size){
		double theta[] = new double[size];
		return theta;
	}

	public double[] getSumOfGrad() {
		return sumOfGrad;
	}

	public void setSumOfGrad(double[] sumOfGrad) {
		this.sumOfGrad = sumOfGrad;
	}

	public double[] getSumOfGradSq() {
		return sumOfGradSq;
	}

	public void setSumOfGradSq(double[] sumOfGradSq) {
		this.sumOfGradSq = sumOfGradSq;
	}

}
