/*
 * A MALLET Pipe that turns a raw line, "entity", a tab, then tab-separated "context -#- count"
 * features, into an Instance named after the entity. The Instance's target becomes a LabelVector
 * giving each of the entity's correct labels weight 1.0, and its data becomes a sparse
 * FeatureVector of context indices and counts. The first constructor seeds and freezes the label
 * alphabet and supplies no label map, so every labeling is empty. The second takes a data
 * alphabet, an entity-to-labels map and an optional hash size. minValue is shared across every
 * pipe call on the same object.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;

import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CharSequence2NELLFeatureVector extends Pipe{
	
	/**
	 * Smallest co-occurrence count among all features kept so far; it stays at positive infinity
	 * if no feature is ever kept.
	 */
	public double minValue = Double.POSITIVE_INFINITY;
	
	private static final long serialVersionUID = 1L;

	protected Logger log = Logger.getLogger(CharSequence2NELLFeatureVector.class);
	
	protected Alphabet featAlph;
	protected Multimap<String, String> ent2CorLbls;
	protected boolean makeContextAlphabet;
	protected boolean makeLabelAlphabet;
	
	// if zero, turn off
	protected int hashBins;
	
	
	public CharSequence2NELLFeatureVector(Alphabet labelDictionary) {
		// Assume target alphabet would grow - build the Dictionary for it
		// 假定目标字符表需要增长,构建包含它的字典
		super(new Alphabet(), new LabelAlphabet());
		log.setLevel(Level.INFO);
		
		Iterator<?> labelIter = labelDictionary.iterator();
		LabelAlphabet targetAlphabet = (LabelAlphabet) super.getTargetAlphabet();
		while (labelIter.hasNext()) {
			Object next = labelIter.next();
			targetAlphabet.lookupIndex(next);
		}
		
		// The label set is fixed here, in the order given by the dictionary's iterator.
		targetAlphabet.stopGrowth(); // we should don't need to make any more labels
		
		featAlph = super.getDataAlphabet();
		makeContextAlphabet = true;
		hashBins = 0;
	}
	
	
	public CharSequence2NELLFeatureVector(Alphabet dataDict, Multimap<String, String> ent2corLbls, int hashBins) {
		super(dataDict, new LabelAlphabet());
		log.setLevel(Level.INFO);
		
		featAlph = super.getDataAlphabet();
		// Halved because the remainder of a possibly negative hashCode runs from -(n-1) to n-1;
		// e.g. 1000 becomes 500, giving 999 distinct keys from -499 to 499.
		this.hashBins = hashBins / 2;
		log.info("[CharSequence2NELLFeatureVector] hashBins:  "+hashBins+" --- >"+this.hashBins);
		// Contexts are added only when the given alphabet starts out empty; with a filled
		// alphabet, unseen contexts get index -1 and are dropped below.
		makeContextAlphabet = (featAlph.size() == 0);

		ent2CorLbls = ent2corLbls;
		makeLabelAlphabet = (ent2CorLbls == null || ent2CorLbls.size() == 0);		
		
		
		
		log.info("Making alphabet?:    "+makeLabelAlphabet);
		
	}
	
	@Override
	public Instance pipe(final Instance carrier) {
		final String underlying = carrier.getData().toString();
		
		final int firstTab = underlying.indexOf("\t");
		if (firstTab == -1) {
			String err = "[pipe] ILLEGAL ARG: No first tab!!! Instance is not in correct format: " + underlying + "\n\n";
			log.fatal(err);
			throw new RuntimeException(err);
		}
		final String entity = underlying.substring(0, firstTab); // the entity
		carrier.setName(entity);


		// grab the sequence of input tokens
		final String[] bits = underlying.substring(firstTab+1).split("\\t");


		final int numFeatures = bits.length;

		// An entity absent from the map, or any entity when there is no map, gets an empty labeling.
		final Collection<String> labels = ent2CorLbls == null ? Collections.<String>emptySet() : ent2CorLbls.get(entity);
		
		// need to find the index of each correct label of the entity
		final LabelAlphabet targetAlphabet = (LabelAlphabet) super.getTargetAlphabet();
		final int numLabels = labels.size();
		int i = 0;
		final int[] labelIndices = new int[numLabels];
		final double[] labelValues = new double[numLabels];
		for (final String label : labels) {
			// Labels are looked up with growth allowed, so they are added to the target alphabet
			// while it can still grow.
			final int labelIndex = targetAlphabet.lookupIndex(label, true);
			
			labelIndices[i] = labelIndex;
			labelValues[i] = 1.0;
			++i;
		}
		final LabelVector labeling = new LabelVector(targetAlphabet, labelIndices, labelValues);
		carrier.setTarget(labeling);
		if (log.isDebugEnabled()) log.debug("Instance:   "+entity+"\t\tADDED LABELING:\n"+labeling);

		// now we gotta actually iterate over these things...
		final List<Integer> ctxIndces = new ArrayList<Integer>();
		final List<Double> ctxCocurs = new ArrayList<Double>();

		for (i = 0; i < numFeatures; ++i) {
			final String[] featureBits = bits[i].split(" -#- ");
			
			// A feature must split into exactly two parts on " -#- "; any other count fails the
			// whole instance with a RuntimeException.
			if (featureBits.length != 2) {
				String err = "[pipe] ILLEGAL ARG: No -#- for context-cooccurrence feature!!!\t"+bits[i] +
						"\nInstance is not in correct format: " + underlying + "\n\n";
				log.fatal(err);
				throw new RuntimeException(err);				
			}
			
			String context = featureBits[0]; // co-context
			
			final double cocurCount;

			try {
				cocurCount = Double.parseDouble(featureBits[1].trim());
			} catch (final NumberFormatException nfe) {
				String err = "[pipe] ILLEGAL ARG: Co-occurrence count is *NOT* a number!!!\t\""+featureBits[1] +
						"\"w\nInstance is not in correct format: " + underlying + "\n\n";
				log.fatal(err);
				throw new RuntimeException(err);				
			}
			
			// With hashing on, the context is replaced by its bucket number as a string, and that
			// string is looked up like any other context.
			if (hashBins != 0)
				context = (context.hashCode() % hashBins) + "";
			
			final int contextIndex = featAlph.lookupIndex(context, makeContextAlphabet);
			if (contextIndex > -1) {
				ctxIndces.add( contextIndex);
				// Only counts of kept features lower minValue, so dropped contexts never affect
				// it.
				if (cocurCount < minValue) minValue = cocurCount;
				ctxCocurs.add(cocurCount);
			}
		}
		
		final int numUnfiltContx = ctxIndces.size();
		final int[] contextIndices = new int[numUnfiltContx];
		final double[] contextCocurs = new double[numUnfiltContx];
		for (i = 0; i < numUnfiltContx; ++i) {
			contextIndices[i] = ctxIndces.get(i);
			contextCocurs[i] = ctxCocurs.get(i);
		}
		
		// The FeatureVector is built from two parallel arrays, so each count must stay at the same
		// position as its index.
		WSpace.sortKeysInAscendingOrder(contextIndices, contextCocurs);

		final FeatureVector fv = new FeatureVector(featAlph ,contextIndices, contextCocurs);
		carrier.setData(fv);
		
		return carrier;
	}
}
