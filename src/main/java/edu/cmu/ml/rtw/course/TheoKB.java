package edu.cmu.ml.rtw.course;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.kb.KBPermutation;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWImmutableListValue;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.shantytoy.TraditionalPredicateConsumer;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.SimpleIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Read-only helpers over the KB, plus a candidate channel that hands new values to a
 * TraditionalPredicateConsumer on its own thread once useTinkerToyServices has been called. Direct
 * KB access via useKB and TinkerToyServices exclude each other.
 */
public class TheoKB {
	private static Logger log = Logger.getLogger(TheoKB.class);
	
	// Adapts the KB's value iterators so that they yield plain Strings.
	protected class CategoryIterator implements Iterator<String>
		{
		final Iterator<RTWValue> wrappedIterator;
		
		protected CategoryIterator(Iterator<RTWValue> it) { wrappedIterator = it; }
		@Override public boolean hasNext() { return wrappedIterator.hasNext(); }
		@Override public String next() { return wrappedIterator.next().asString(); }
		@Override public void remove() { wrappedIterator.remove(); }
		}
	
	/**
	 * Yields each relation instance as (primitive entity, last slot of the location) from the
	 * wrapped pair iterator.
	 */
	protected class RelationIterator implements Iterator<Pair<String,String>>
		{
		final RelationPairIterator wrappedIterator;
		
		protected RelationIterator(RelationPairIterator it) { wrappedIterator = it; }
		@Override public boolean hasNext() { return wrappedIterator.hasNext(); }
		@Override public Pair<String,String> next()
			{
			RTWLocation loc = wrappedIterator.next();
			return new Pair<String,String>(loc.getPrimitiveEntity(), loc.lastAsSlot());
			}
		@Override public void remove() { wrappedIterator.remove(); }
		}
	
	/**
	 * Copies the given collection into a list, so index n stays the same across getProbability(n)
	 * and getSource(n); n runs from 0 to size()-1.
	 */
	public class SPInfo
		{
		protected List<SourceProb> sps;
		
		protected SPInfo(Collection<SourceProb> sps)
			{
			this.sps = new ArrayList<>(sps.size());
			this.sps.addAll(sps);
			}
		
		public int size() { return sps.size(); } 
		public Double getProbability(int n) { return sps.get(n).getProb(); }
		public String getSource(int n) { return sps.get(n).getCompoundSource(); }
		}

	/**
	 * Single consumer of submitted candidates. Callers enqueue instances and run() drains them on
	 * the consumer thread.
	 */
	protected class TPCRunnable implements Runnable
		{
		protected class OurIterator<SimpleInstance> extends SimpleIterator<SimpleInstance>
			{
			public OurIterator()
				{
				primeSimpleIterator();
				}
			
			@Override
			protected SimpleInstance getNext()
				{
				try
					{
					// take() blocks until an instance is available, so the consumer waits for the
					// next candidate instead of ending early.
					SimpleInstance next = (SimpleInstance)q.take();
					// Compared by identity, so only the sentinel object created by this runnable
					// ends the stream. Any other instance, even one with equal fields, is passed
					// on.
					if(next != endOfInstances)
						{
						return next;
						}
					else
						{
						sawEnd = true;
						return null;
						}
					}
				catch(Exception e)
					{
					throw new RuntimeException("getNext()",e);
					}
				}
			}
		protected class OurIterable<SimpleInstance> implements Iterable<SimpleInstance>
			{
			@Override
			public Iterator<SimpleInstance> iterator()
				{
				return new OurIterator<SimpleInstance>();
				}
			}
		
		// sentinel that marks the end of the submitted instances
		protected final SimpleInstance endOfInstances = new SimpleInstance();
		/**
		 * Bounded to 100 entries: once 100 instances are waiting, put() blocks the submitting
		 * thread until the consumer catches up.
		 */
		protected BlockingQueue<SimpleInstance> q = new ArrayBlockingQueue<SimpleInstance>(100);
		
		public void run()
			{
			// run() executes on the consumer thread, so tts must already be set when the thread
			// starts.
			checkTTS();
			TraditionalPredicateConsumer tpc = new TraditionalPredicateConsumer();
			tpc.initializeConsumer(tts, tts.getProperties());
			try { tpc.consumeInstances(new OurIterable<SimpleInstance>()); }
			catch(RuntimeException e)
				{
				failure = e;
				// keep taking queued instances up to the sentinel so that later puts do not block
				try { while(!sawEnd) { if(q.take() == endOfInstances) sawEnd = true; } }
				catch(InterruptedException ie) { Thread.currentThread().interrupt(); }
				}
			}
		
		// what stopped the consumer thread, thrown again by deinitializeTheo
		protected RuntimeException failure;
		
		// set on the consumer thread once the sentinel has been taken from the queue
		protected boolean sawEnd = false;
		
		public void submitInstance(SimpleInstance i)
			{
			try
				{
				// null is the end-of-input request. It is turned into the sentinel because the
				// queue itself does not accept null.
				if(i == null)
					{
					q.put(endOfInstances);
					}
				else
					{
					q.put(i);
					}
				}
			catch(Exception e)
				{
				throw new RuntimeException("submitInstance("+i+")",e);
				}
			}
		}
	
	/**
	 * The flag is static, so this guards the whole process across every TheoKB instance. A second
	 * call throws until deinitializeTheo clears it.
	 */
	public void initializeTheo() { if(initializedTheo) throw new RuntimeException("initializeTheo has already been called"); initializedTheo = true; }
	protected static boolean initializedTheo = false;
	
	public void deinitializeTheo()
		{
		// Order matters: the sentinel is queued behind every pending candidate, and join waits
		// until all of them are consumed. Only then is the KB closed and tts dropped, which run()
		// depends on.
		if(tpcRunnable != null)
			{
			log.info("Waiting for TraditionalPredicateConsumer to finish processing new candidate values...");
			tpcRunnable.submitInstance(null);
			try
				{
				tpcThread.join();
				}
			catch(Exception e)
				{
				log.error("Unexpected exception waiting for TraditionalPredicateConsumer to finish",e);
				}
			}
		if(useKBCalled) { unuseKB(); }
		if(tts != null) { unuseTinkerToyServices(); }
		initializedTheo = false;
		if(tpcRunnable != null && tpcRunnable.failure != null) throw tpcRunnable.failure;
		}
	
	public void useKB(String kbLocation)
		{
		if(tts != null) throw new RuntimeException("Cannot use useKB when using useTinkerToyServices");
		
		// Rejected before useKBCalled is set, so a failed call leaves the KB unmarked.
		if(kbLocation.contains("http://")) throw new RuntimeException("The Java code does not currently support accessing KBs over HTTP");
		
		useKBCalled = true;
		
		KbManipulation.setDbFilePath(kbLocation, true);
		}
	
	public void unuseKB()
		{
		if(useKBCalled) KbManipulation.closeDBs();
		useKBCalled = false;
		}
	
	
	// returns the token having this literal,
	// or an empty list if there is no such token
	public Collection<String> literalToTokens(String literalString)
		{
		// there is at most one token for a literal (maybe null)
		RTWValue token = KbUtility.getEntityHavingLiteral(literalString);
		
		if(token==null) {
			return Collections.EMPTY_LIST;
		}
		return Lists.newArrayList(token.asString());
		
		}

	// returns the promoted concepts (those having generalizations) for the literal
	public Collection<String> literalToConcepts(String literalString)
		{
		// there is at most one token for a literal (maybe null)
		RTWValue token = KbUtility.getEntityHavingLiteral(literalString);
		if(token == null)
			{
			return Collections.EMPTY_LIST;
			}
		
		// Only candidates that have generalizations count as promoted. The rest are filtered out,
		// so this can return fewer entries than literalToCandidateConcepts.
		RTWLocation v = KbManipulation.getValue("referstoconcept",token);
		ArrayList<String> concepts = new ArrayList<String>();
		for(RTWValue concept:v.iter())
			{
			if(!KBPermutation.get(concept, "generalizations").isEmpty())
				concepts.add(concept.asString());
			}
		return concepts;
		}
	
	// returns the candidate concepts for the literal
	public Collection<String> literalToCandidateConcepts(String literalString)
		{
		// there is at most one token for a literal (maybe null)
		RTWValue token = KbUtility.getEntityHavingLiteral(literalString);
		if(token == null)
			{
			return Collections.EMPTY_LIST;
			}
		return KbUtility.valueAsList(KBPermutation.get(token,"referstoconcept"));
		}
	
	// returns the literals in the token
	// will return tokenEntity if there are no literals involved
	public Collection<String> tokenToLiterals(String tokenEntity)
		{
		List<String> literals = KbUtility.valueAsList(KBPermutation.get(tokenEntity,"literalstring"));
		
		// A token with no literalstring stands for itself, so callers always get at least one
		// string.
		if(literals.size() == 0)
			return Lists.newArrayList(tokenEntity);
		return literals;
		}
	
	// returns the concepts referred to by the token
	public Collection<String> tokenToConcepts(String tokenEntity)
		{
		Collection<String> candidates = tokenToCandidateConcepts(tokenEntity);
		List<String> promoteds = new ArrayList<String>(candidates.size());
		
		for(String candidate:candidates)
			{
			if(!KBPermutation.get(candidate,"generalizations").isEmpty())
				{
				promoteds.add(candidate);
				}
			}
		
		return promoteds;
		}
	
	// returns the candidate concepts for the token
	public Collection<String> tokenToCandidateConcepts(String tokenEntity) {
		RTWValue tokenEntityEntity = KbManipulation.gpe(tokenEntity);
		// Token categories and token relations map through their own slots. Any other entity is
		// treated as a token entity.
		if(KbUtility.isTokenCategory(tokenEntityEntity))
			{
			return KbUtility.valueAsList(KBPermutation.get(tokenEntityEntity,"conceptcategory"));
			}
		else if(KbUtility.isTokenRelation(tokenEntityEntity))
			{
			return KbUtility.valueAsList(KBPermutation.get(tokenEntityEntity,"conceptrelation"));
			}
		else
			{
			List<String> concepts = KbUtility.valueAsList(KBPermutation.get(tokenEntityEntity,"referstoconcept"));
			// With no concepts and no literal the name is probably not a token. Concepts passed by
			// mistake are reported by kind, and anything else yields an empty list.
			if((concepts.size() == 0) && KBPermutation.get(tokenEntityEntity,"literalstring").isEmpty())
				{
				if(KbUtility.isConceptEntity(tokenEntityEntity))
					{
					throw new RuntimeException(tokenEntity+" is a concept entity, not a token entity");
					}
				else if(KbUtility.isConceptCategory(tokenEntityEntity))
					{
					throw new RuntimeException(tokenEntity+" is a concept category, not a token entity");
					}
				else if(KbUtility.isConceptRelation(tokenEntityEntity))
					{
					throw new RuntimeException(tokenEntity+" is a concept relation, not a token entity");
					}
				else
					{
					return Collections.EMPTY_LIST;
					}
				}
			
			return concepts;
			}
		}
	
	// returns the literal strings associated with the concept
	public Collection<String> conceptToLiterals(String conceptEntity)
		{
		// resolve concept entity to tokens and get literals given the tokens
		List<String> tokens = KbUtility.valueAsList(KBPermutation.get(conceptEntity, "referredtobytoken"));
		// An empty referredtobytoken is treated as "no such concept", so this throws rather than
		// returning empty.
		if(tokens.size() == 0)
			{
			throw new RuntimeException(conceptEntity+" does not name an existent concept entity");
			}
		// A set, because several tokens can share a literal and each literal should appear once.
		HashSet<String> literals = new HashSet<String>();
		for(String token:tokens)
			{
			literals.addAll(tokenToLiterals(token));
			}
		return literals;
		}
	
	// returns the list of tokens associated with this concept
	// exactly like conceptToLiterals, but without the conversion to literals at the end
	public Collection<String> conceptToTokens(String conceptEntity) {
		// resolve concept entity to tokens
		List<String> tokens = KbUtility.valueAsList(KBPermutation.get(conceptEntity,"referredtobytoken"));
		if(tokens.size() == 0)
			{
			throw new RuntimeException(conceptEntity+" does not name an existent concept entity");
			}
		return tokens;
	}
	
	// the relations of this entity that have values
	public Collection<String> getRelations(String entity)
		{
		Collection<String> slots = getSlots(entity);
		
		if(slots == null)
			{
			throw new RuntimeException(entity+" does not name an existent entity");
			}
		
		List<String> relations = new ArrayList<String>(slots.size());
		for(String slot:slots)
			{
			if(KbUtility.isRelation(slot) && !KBPermutation.get(entity,slot).isEmpty())
				{
				relations.add(slot);
				}
			}
		
		return relations;
		}
	
	// all relation slots of this entity, whether or not they have values
	public Collection<String> getCandidateRelations(String entity)
		{
		Collection<String> slots = getSlots(entity);
		
		if(slots == null)
			{
			throw new RuntimeException(entity+" does not name an existent entity");
			}
		
		List<String> relations = new ArrayList<String>(slots.size());
		for(String slot:slots)
			{
			if(KbUtility.isRelation(slot))
				{
				relations.add(slot);
				}
			}
		
		return relations;
		}
	
	// the existing slots of this entity, or null if it is not an entity
	public Collection<String> getSlots(String entity)
		{
		if(KbManipulation.isEntity(entity))
			{
			return KbManipulation.getSubSlots(KbManipulation.getLoc(entity));
			}
		else
			{
			return null;
			}
		}

	// gives null if there are no values, otherwise a collection of values
	@SuppressWarnings("unchecked")
	public Collection<RTWValue> getValues(String entity, String slot)
		{
		RTWLocation loc = KbManipulation.getValue(slot, entity);
		if(loc.isEmpty())
			{
			return null;
			}
		return new RTWImmutableListValue(loc);
		}
	
	// this gets the candidate values in the specified slot of entity
	// if there are none, then it falls back to getValues
	@SuppressWarnings("unchecked")
	public Collection<RTWValue> getCandidateValues(String entity, String slot)
		{
		RTWLocation loc = KbManipulation.getCandidateValues(entity,slot);
		if(loc.isEmpty())
			{
			return getValues(entity,slot);
			}
		return new RTWImmutableListValue(loc);
		}
	
	// gives null if there is no such entry, otherwise, a probability
	public Double getProbability(String entity, String slot, RTWValue value)
		{
		if(KbUtility.isRelation(slot) && !isMasterRelation(slot))
			{
			String tmp = entity;
			entity = value.asString();
			slot = KBPermutation.get(slot, "inverse").needString();
			value = KbManipulation.gpe(tmp);
			}
		
		// Only the promoter's source probability is read here.
		SourceProb sp = KbManipulation.getPromoterSourceProb(KbManipulation.getLoc(entity, slot), value);
		
		if(sp != null)
			{
			return sp.getProb();
			}
		else
			{
			return null;
			}
		}
	
	// gives null if there is no such entry, otherwise, a String that names the sp agent and its provenance
	public String getSource(String entity, String slot, RTWValue value)
		{
		if(KbUtility.isRelation(slot) && !isMasterRelation(slot))
			{
			String tmp = entity;
			entity = value.asString();
			slot = KBPermutation.get(slot, "inverse").needString();
			value = KbManipulation.gpe(tmp);
			}
		
		SourceProb sp = KbManipulation.getPromoterSourceProb(KbManipulation.getLoc(entity, slot), value);
		if(sp == null)
			{
			return null;
			}
		else
			{
			return sp.getCompoundSource();
			}
		}
	
	// gives null if there is no such entry, otherwise an SPInfo with the evidence
	// source probabilities, or the promoter ones if there is no evidence
	public SPInfo getCandidateSP(String entity, String slot, RTWValue value)
		{
		if(KbUtility.isRelation(slot) && !isMasterRelation(slot))
			{
			String tmp = entity;
			entity = value.asString();
			slot = KBPermutation.get(slot, "inverse").needString();
			value = KbManipulation.gpe(tmp);
			}
		
		// Evidence source probabilities take precedence. Promoter ones are used only when no
		// evidence exists.
		Collection<SourceProb> sps = KbManipulation.getSourceProbs(KbManipulation.getLoc(entity, slot),value,SourceProb.AgentType.EVIDENCE);
		if(sps.size() == 0)
			{
			sps = KbManipulation.getSourceProbs(KbManipulation.getLoc(entity,slot),value,SourceProb.AgentType.PROMOTER);
			}
		if(sps.size() == 0)
			{
			return null;
			}
		else
			{
			return new SPInfo(sps);
			}
		}
	
	// returns all of the relations in the KB
	public Collection<String> getRelations()
		{
		Collection<RTWValue> x = KbUtility.getConceptRelations(false);
		List<String> relations = new ArrayList<String>(x.size());
		for(RTWValue v:x)
			{
			relations.add(v.asString());
			}
		return relations;
		}
	
	// returns all of the categories in the KB
	public Collection<String> getCategories()
		{
		Collection<RTWValue> x = KbUtility.getConceptCategories(false);
		List<String> categories = new ArrayList<String>(x.size());
		for(RTWValue v:x)
			{
			categories.add(v.asString());
			}
		return categories;
		}
	
	public String getRootCategory() { return "concept:everypromotedthing"; }
	public String getRootRelation() { return "concept:relatedto"; }
	
	// returns true if the relation maintains its inverse or is its own inverse
	public boolean isMasterRelation(String relation) {
		if(!KbUtility.isRelation(relation)) throw new RuntimeException(relation+" is not a relation");
	
		if(!KBPermutation.get(relation,"maintaininverse").needString().equals("true") &&
		   !KBPermutation.get(relation,"inverse").needString().equals(relation))
			return false;
		else
			return true;
		}
	
	public Collection<String> getSubPredicates(String predicate) {
		boolean isCategory = KbUtility.isCategory(predicate);
		if(!isCategory && !KbUtility.isRelation(predicate)) throw new RuntimeException(predicate+" is not a predicate");
		RTWLocation loc = KbManipulation.getLoc(predicate,"specializations");
		List<String> l = new ArrayList<String>();
		for(RTWValue g:loc.iter())
			if((isCategory && KbUtility.isCategory(g)) ||
			   KbUtility.isRelation(g))
				l.add(g.asString());
		return l;
		}

	public Collection<String> getSuperPredicates(String predicate) {
		boolean isCategory = KbUtility.isCategory(predicate);
		if(!isCategory && !KbUtility.isRelation(predicate)) throw new RuntimeException(predicate+" is not a predicate");
		RTWLocation loc = KbManipulation.getLoc(predicate,"generalizations");
		List<String> l = new ArrayList<String>();
		for(RTWValue g:loc.iter())
			if((isCategory && KbUtility.isCategory(g)) ||
			   KbUtility.isRelation(g))
				l.add(g.asString());
		return l;
		}
	
	@SuppressWarnings("unchecked")
	public Iterator<String> getCategoryInstances(String category, boolean includeCandidates, boolean includeDescendents) {
		return new CategoryIterator(KbUtility.getExhaustiveCategoryInstanceIterator(KbManipulation.gpe(category),includeDescendents));
		}
	
	@SuppressWarnings("unchecked")
	public Iterator<Pair<String,String>> getRelationInstances(String relation, boolean includeCandidates, boolean includeDescendents) {
		return new RelationIterator(KbUtility.getRelationPairIterator(KbManipulation.gpe(relation),true,true,includeDescendents));
		}

	
	protected TinkerToyServices tts = null;
	protected boolean useKBCalled = false;
	protected TPCRunnable tpcRunnable = null;
	protected Thread tpcThread = null;
	
	protected void checkTTS() { if(tts == null) throw new RuntimeException("useTinkerToyServices needs to have been called"); }
	
	/**
	 * Starts the consumer thread lazily on the first candidate, under the lock so only one thread
	 * is ever created. The put happens outside the lock, so a full queue blocks only this caller,
	 * not the monitor.
	 */
	protected void submitInstance(SimpleInstance i)
		{
		synchronized(this)
			{
			if(tpcRunnable == null)
				{
				tpcRunnable = new TPCRunnable();
				tpcThread = new Thread(tpcRunnable);
				tpcThread.start();
				}
			}
		tpcRunnable.submitInstance(i);
		}
	
	public void useTinkerToyServices(TinkerToyServices tts)
		{
		// Initializes Theo implicitly if needed. A later explicit initializeTheo would then throw.
		if(useKBCalled) throw new RuntimeException("Cannot use useKB when using useTinkerToyServices");
		if(!initializedTheo) initializeTheo();
		this.tts = tts;
		}
	
	public void unuseTinkerToyServices()
		{
		tts = null;
		}
	
	public void addCategoryCandidate(RTWValue entity, RTWValue generalization, double probability, String sourceComment)
		{
		checkTTS();
		SimpleInstance si = new SimpleInstance();
		// Only string entities can be submitted. Other value types throw before anything is
		// queued.
		if(entity instanceof RTWStringValue)
			{
			si.setArg1(entity.asString());
			}
		else
			{
			throw new RuntimeException("Unsupported entity type "+entity.getClass().getName());
			}
		si.setPredicate(generalization);
		si.setScore(probability);
		si.setCompoundProvenance(sourceComment);
		submitInstance(si);
		}
	
	public void addCategoryCandidate(String entity, String generalization, double probability, String sourceComment)
		{
		addCategoryCandidate(new RTWStringValue(entity), KbManipulation.gpe(generalization), probability, sourceComment);
		}
	
	/**
	 * Both arguments must be string values. A non-string arg1 or arg2 throws before submission, so
	 * nothing partial is queued.
	 */
	public void addRelationCandidate(RTWValue relation, RTWValue arg1, RTWValue arg2, double probability, String sourceComment)
		{
		checkTTS();
		SimpleInstance si = new SimpleInstance();
		si.setPredicate(relation);
		if(arg1 instanceof RTWStringValue)
			{
			si.setArg1(arg1.asString());
			}
		else
			{
			throw new RuntimeException("Unsupported entity type "+arg1.getClass().getName());
			}
		if(arg2 instanceof RTWStringValue)
			{
			si.setArg2(arg2.asString());
			}
		else
			{
			throw new RuntimeException("Unsupported entity type "+arg2.getClass().getName());
			}
		si.setScore(probability);
		si.setCompoundProvenance(sourceComment);
		submitInstance(si);
		}
	
	public void addRelationCandidate(String relation, String arg1, String arg2, double probability, String sourceComment)
		{
		addRelationCandidate(KbManipulation.gpe(relation), new RTWStringValue(arg1), new RTWStringValue(arg2), probability, sourceComment);
		}
	
	/**
	 * Same shutdown as deinitializeTheo: waits for queued candidates and releases the KB or
	 * services.
	 */
	@Override
	protected void finalize() throws Throwable
		{
		deinitializeTheo();
		super.finalize();
		}
	}
