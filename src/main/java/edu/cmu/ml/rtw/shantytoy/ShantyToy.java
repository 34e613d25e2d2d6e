package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/** 
 *  A TinkerToy that processes knowledge as instances of unary or binary
 *  relations, built from three kinds of pieces:
 *  <ul>
 *  <li> Generator -- creates instances.
 *  <li> Scorer -- rescores existing instances; any number may be chained
 *       after the generator.
 *  <li> Consumer -- takes the final instances and acts on them.
 *  </ul>
 *  Each piece comes in an Instance-oriented and a Predicate-oriented form;
 *  this class adapts between them where possible.  Subclasses override
 *  setGeneratorScorerConsumer() to choose the pieces.
 */
public class ShantyToy
         implements TinkerToy
{
	private static final Logger log = Logger.getLogger(ShantyToy.class);
	
	/**  This class wraps a PredicateGenerator and iterates over all
	 *   predicates in a given Iterator.
	 */
	protected class PredicateToInstanceGenerator
	         implements InstanceGenerator
	{
		protected class IterImpl implements Iterator<Instance>
		{
			/**
			 * Predicates come from the outer iterator, which is shared and captured at
			 * construction. A second pass therefore resumes where the first stopped instead of
			 * starting over.
			 */
			protected Iterator<Instance> instances = null;
			@Override
			public boolean hasNext()
			{
				// Predicates whose generator yields nothing are skipped. Each predicate is
				// generated only when the previous one is used up.
				while (instances == null || !instances.hasNext()) {
					if (predicates.hasNext())
						instances = generator.generateInstances(predicates.next()).iterator();
					else
						return false;
				}
				return true;
			}
			@Override
			public Instance next() throws NoSuchElementException
			{
				while (instances == null || !instances.hasNext()) {
					if (predicates.hasNext())
						instances = generator.generateInstances(predicates.next()).iterator();
					else
						throw new NoSuchElementException();
				}
				return instances.next();
			}
			@Override
			public void remove() throws UnsupportedOperationException
			{
				throw new UnsupportedOperationException();
			}
		}
		protected class IterableImpl implements Iterable<Instance>
		{
			@Override
			public Iterator<Instance> iterator()
			{
				return new IterImpl();
			}
		}
		
		protected PredicateGenerator generator;
		/**
		 * Consumed lazily, one predicate per exhausted instance stream.
		 */
		protected Iterator<RTWValue> predicates;
		
		public PredicateToInstanceGenerator(PredicateGenerator generator, Iterable<RTWValue> predicates)
		{
			this.generator = generator;
			this.predicates = predicates.iterator();
		}
		
		@Override
		public void initializeGenerator()
		{
			generator.initializeGenerator();
		}

		@Override
		public Iterable<Instance> generateInstances()
		{
			return new IterableImpl();
		}
	}
	/**  Buffers all instances by predicate and then hands them to a
	 *   PredicateConsumer one predicate at a time, in sorted order.
	 */
	protected class PredicateToInstanceConsumer
	         implements InstanceConsumer
	{
		PredicateConsumer wrappedConsumer;
		/**
		 * Holds every instance in memory until the whole input stream has been read.
		 */
		protected Map<RTWValue,Collection<Instance>> bufferMap;
		
		/**
		 * Keys are sorted, so RTWValue must be Comparable. Each entry is removed once sent so its
		 * instances can be freed, and progress is logged every 50 predicates, at 0, 50, 100 and so
		 * on.
		 */
		protected void sendInstances()
		{
			List<RTWValue> sortedPredicates = new ArrayList<RTWValue>(bufferMap.keySet().size());
			sortedPredicates.addAll(bufferMap.keySet());
			Collections.sort(sortedPredicates);
			int totalPredicates = sortedPredicates.size();
			int numPredicates = 0;
			log.info("Sending buffered instances to per-predicate PredicateConsumer...");
			for (RTWValue pred: sortedPredicates) {
				if (numPredicates%50 == 0)
					log.info("Sending instances for predicate " + numPredicates + " of " + totalPredicates + "...");
				numPredicates++;
				wrappedConsumer.consumeInstances(bufferMap.get(pred), pred);
				bufferMap.remove(pred);
			}
			log.info("Done sending buffered instance to per-predicate PredicateConsumer");
		}
		
		protected void consumeInstance(Instance instance)
		{
			try {
				RTWValue pred = instance.getPredicate();
				// A null predicate could not be grouped, so it is rejected. The wrapper below adds
				// the offending instance to the message.
				if (pred == null)
					throw new RuntimeException("Null predicate");
				Collection<Instance> collection = bufferMap.get(pred);
				if (collection == null) {
					collection = new ArrayList<Instance>();
					bufferMap.put(pred, collection);
				}
				collection.add(instance);
			} catch (Exception e) {
				throw new RuntimeException("consumeInstance(" + instance + ")", e);
			}
		}
		
		public PredicateToInstanceConsumer(PredicateConsumer pc)
		{
			wrappedConsumer = pc;
		}

		@Override
		public void initializeConsumer(TinkerToyServices tts, Properties p)
		{
			// The buffer is created here, so consumeInstances fails unless this has run first.
			bufferMap = new HashMap<RTWValue,Collection<Instance>>();
			wrappedConsumer.initializeConsumer(tts, p);
		}
		@Override
		public void consumeInstances(Iterable<Instance> instances)
		{
			for (Instance instance: instances)
				consumeInstance(instance);
			// Nothing reaches the wrapped consumer until the input is exhausted.
			sendInstances();
		}
		
	}
	
	/**  A Wrapper for InstanceGenerator and InstanceScorer that functions as an
	 *   InstanceGenerator.  getCompoundGenerator() returns these under the
	 *   appropriate circumstances.
	 */
	protected class ChainedInstanceGenerator
             implements InstanceGenerator
    {
		protected InstanceGenerator generator;
		protected InstanceScorer scorer;
		
		public ChainedInstanceGenerator(InstanceGenerator generator, InstanceScorer scorer)
		{
			this.generator = generator;
			this.scorer = scorer;
		}
		
		@Override
		public void initializeGenerator()
		{
			// The generator is initialized before the scorer, the same order the chain runs in.
			generator.initializeGenerator();
			scorer.initializeScorer();
		}

		@Override
		public Iterable<Instance> generateInstances()
		{
			return scorer.scoreInstances(generator.generateInstances());
		}
	}
	/**  Wrapper for a PredicateGenerator and a PredicateScorer that creates a new PredicateGenerator.
	 *   getCompoundGenerator returns these as appropriate.
	 */
	protected class ChainedPredicateGenerator
             implements PredicateGenerator
    {
		protected PredicateGenerator generator;
		protected PredicateScorer scorer;
		
		public ChainedPredicateGenerator(PredicateGenerator generator, PredicateScorer scorer)
		{
			this.generator = generator;
			this.scorer = scorer;
		}
	
		@Override
		public void initializeGenerator()
		{
			// The generator is initialized before the scorer, matching the order of evaluation.
			generator.initializeGenerator();
			scorer.initializeScorer();
		}
		
		@Override
		public Iterable<Instance> generateInstances(RTWValue predicate)
		{
			return scorer.scoreInstances(generator.generateInstances(predicate), predicate);
		}
	}
	
	/**
	 * Holds an InstanceGenerator or a PredicateGenerator. tinkerToyRun replaces it with the
	 * chained result.
	 */
	protected Object generator = null;
	protected List<Object> scorers = new ArrayList<Object>();
	protected Object consumer = null;
	
	/**  @return either an InstanceGenerator or a PredicateGenerator with the given Scorer appended to the current Generator.
	 *   @param predicates 
	 *            The predicates to iterate over when a PredicateGenerator has to be adapted into an InstanceGenerator.
	 *   @throws RuntimeException
	 *            If a non-recognized type is passed to this method, or if an Instance-oriented Generator is mated with a
	 *            Predicate-oriented Scorer.
	 */
	protected Object getCompoundGenerator(Object g, Object s, Iterable<RTWValue> predicates)
	{
		try {
			if (g instanceof InstanceGenerator) {
				InstanceGenerator ig = (InstanceGenerator)generator;
				if (s instanceof InstanceScorer)
					return new ChainedInstanceGenerator(ig, (InstanceScorer)s);
				else if (s instanceof PredicateScorer)
					throw new RuntimeException("Cannot mate an InstanceGenereator to a PredicateScorer");
				else
					throw new RuntimeException("Unrecognized type of Scorer");
			} else if (g instanceof PredicateGenerator) {
				PredicateGenerator pg = (PredicateGenerator)generator;
				if (s instanceof InstanceScorer)
					return new ChainedInstanceGenerator(new PredicateToInstanceGenerator(pg, predicates), (InstanceScorer)s);
				else if (s instanceof PredicateScorer)
					return new ChainedPredicateGenerator(pg, (PredicateScorer)s);
				else
					throw new RuntimeException("Unrecognized type of Scorer");
			} else
				throw new RuntimeException("Unrecognized type of Generator");
		} catch (Exception e) {
			throw new RuntimeException("getCompoundGenerator(<" +
			                            g.getClass().getName() + ">, <" +
			                            s.getClass().getName() + ">, <predicates>)", e);
		}
	}
	
	/**  Subclasses must override this to assign the generator, scorer(s), and
	 *   consumer.
	 *   
	 *  @return appropriate Properties object
	 *  @throws RuntimeException if not overridden
	 */
	protected Properties setGeneratorScorerConsumer(TinkerToyServices tts)
	{
		// Always throws, so a subclass must assign a generator here and return the Properties
		// passed to the consumer.
		throw new RuntimeException("Uh-oh!  Looks like SOMEBODY forgot to override this method~~");
	}
	
	/**  
	 *  @param use_concepts
	 *     if true, concept predicates are returned, otherwise token predicates.
	 *  @param use_categories
	 *     whether to include categories.
	 *  @param use_relations
	 *     whether to include relations.
	 *  @return
	 *     A list of categories, relations, or both, each group sorted.
	 */
	protected Iterable<RTWValue> getPredicates(
	                                   boolean use_concepts,
	                                   boolean use_categories,
	                                   boolean use_relations)
	{
		// Categories come before relations, and each group is sorted on its own, so the combined
		// list is not sorted as a whole.
		List<RTWValue> predicates = new ArrayList<RTWValue>();
		// Reused for both groups, which is why it is cleared before each.
		List<RTWValue> tmp       = new ArrayList<RTWValue>();
		if (use_categories) {
			tmp.clear();
			if (use_concepts)
				tmp.addAll(KbUtility.getConceptCategories(true));
			else
				tmp.addAll(KbUtility.getTokenCategories(true));
			Collections.sort(tmp);
			predicates.addAll(tmp);
		}
		if (use_relations) {
			tmp.clear();
			if (use_concepts)
				tmp.addAll(KbUtility.getConceptRelations(true));
			else
				tmp.addAll(KbUtility.getTokenRelations(true));
			Collections.sort(tmp);
			predicates.addAll(tmp);
		}
		return predicates;
	}
	/**  @return sorted concept categories followed by sorted concept relations.
	 */
	protected Iterable<RTWValue> getPredicates()
	{
		return getPredicates(true, true, true);
	}
	
	public void setGenerator(Object generator)
	{
		if (generator != null) {
			if (!( (generator instanceof InstanceGenerator)
			  || (generator instanceof PredicateGenerator)))
				throw new RuntimeException("Unrecognized generator class " +
			     generator.getClass().getName());
		}
		// null is accepted and clears the generator.
		this.generator = generator;
	}
	
	public void setConsumer(Object consumer)
	{
		if (consumer != null) {
			if (!( (consumer instanceof InstanceConsumer)
			  || (consumer instanceof PredicateConsumer)))
				throw new RuntimeException("Unrecognized consumer class " +
			     consumer.getClass().getName());
		}
		// null is accepted, and tinkerToyRun then substitutes TraditionalPredicateConsumer.
		this.consumer = consumer;
	}
	
	public void addScorer(Object scorer)
	{
		// Unlike the setters, this has no null branch. Scorers are applied in the order they are
		// added.
		if (!( (scorer instanceof InstanceScorer)
		  || (scorer instanceof PredicateScorer)))
			throw new RuntimeException("Unrecognized scorer class " +
		     scorer.getClass().getName());
		scorers.add(scorer);
	}

	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception
	{
		Properties properties = setGeneratorScorerConsumer(tts);
		Iterable<RTWValue> predicates;
		// A new list is built on each call, so it can be iterated more than once by the adaptors
		// and the final loop.
		predicates = getPredicates();
		if (generator == null)
			throw new RuntimeException("Default generator(s) not implemented yet.");
		// Each scorer wraps the result of the previous one, so the first one added runs first.
		for (Object s: scorers)
			generator = getCompoundGenerator(generator, s, predicates);
		if (consumer == null) {
			consumer = new TraditionalPredicateConsumer();
		}
		
		// In every branch the generator is initialized before the consumer, and consumption comes
		// only after both.
		if (generator instanceof InstanceGenerator) {
			InstanceGenerator ig = (InstanceGenerator)generator;
			if (consumer instanceof InstanceConsumer) {
				InstanceConsumer ic = (InstanceConsumer)consumer;
				ig.initializeGenerator();
				ic.initializeConsumer(tts, properties);
				ic.consumeInstances(ig.generateInstances());
			} else if (consumer instanceof PredicateConsumer) {
				// Buffers the whole instance stream before the PredicateConsumer sees any
				// predicate.
				InstanceConsumer ic = new PredicateToInstanceConsumer((PredicateConsumer)consumer);
				ig.initializeGenerator();
				ic.initializeConsumer(tts, properties);
				ic.consumeInstances(ig.generateInstances());
			} else
				throw new RuntimeException("Unrecognized type of Consumer");
		} else if (generator instanceof PredicateGenerator) {
			PredicateGenerator pg = (PredicateGenerator)generator;
			if (consumer instanceof InstanceConsumer) {
				InstanceConsumer ic = (InstanceConsumer)consumer;
				InstanceGenerator ig = new PredicateToInstanceGenerator(pg, predicates);
				ig.initializeGenerator();
				ic.initializeConsumer(tts, properties);
				ic.consumeInstances(ig.generateInstances());
			} else if (consumer instanceof PredicateConsumer) {
				PredicateConsumer pc = (PredicateConsumer)consumer;
				pg.initializeGenerator();
				pc.initializeConsumer(tts, properties);
				// Streams directly, one predicate at a time, without buffering. Failures are
				// rewrapped to name the predicate.
				for (RTWValue predicate: predicates) {
					try {
						pc.consumeInstances(pg.generateInstances(predicate), predicate);
					} catch (Exception e) {
						throw new RuntimeException("For predicate " + predicate, e);
					}
				}
			} else
				throw new RuntimeException("Unrecognized type of Consumer");
		} else
			throw new RuntimeException("Unrecognized type of Generator");
	}
}
