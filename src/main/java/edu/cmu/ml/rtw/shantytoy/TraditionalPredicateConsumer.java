package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**  The usual way for a TinkerToy to hand its instances to the KB: each predicate's instances are
 *   filtered and ranked, and the survivors are written as candidate values (with the toy as their
 *   LEARNER source) to the toy's Theo commands output.
 *
 *   Settings (from the Properties given to initializeConsumer):
 *   <ul>
 *   <li> topK (1000) -- at most this many instances per predicate, highest scores first.
 *   <li> minScore (0.0) -- instances scoring below this are dropped, unless they revise a
 *        candidate this toy already supports.
 *   <li> filterDerogatoryScores (true) -- drop instances scoring 0.5 or less, i.e. scores that
 *        speak against the instance rather than for it.
 *   <li> revisedScoresFree (false) -- instances that revise a candidate this toy already supports
 *        do not count toward topK.
 *   </ul>
 */
public class TraditionalPredicateConsumer
         implements PredicateConsumer
{
	private static final Logger log = Logger.getLogger(TraditionalPredicateConsumer.class);
	
	protected TinkerToyServices tts;
	protected int topK;
	protected double minScore;
	protected boolean filterDerogatoryScores;
	protected boolean revisedScoresFree;
	
	/** Instances waiting for writeTCF, by predicate in order of first appearance. */
	protected Map<RTWValue,List<Instance>> pending = new LinkedHashMap<RTWValue,List<Instance>>();
	
	@Override
	public void initializeConsumer(TinkerToyServices tts, Properties p)
	{
		this.tts = tts;
		if (p == null)
			p = tts.getProperties();
		topK = p.getPropertyIntegerValue("topK", 1000);
		minScore = p.getPropertyDoubleValue("minScore", 0.0);
		filterDerogatoryScores = p.getPropertyBooleanValue("filterDerogatoryScores", true);
		revisedScoresFree = p.getPropertyBooleanValue("revisedScoresFree", false);
	}
	
	/** Holds one instance until the next writeTCF. */
	public synchronized void consumeInstance(Instance instance)
	{
		if (instance.getPredicate() == null)
			throw new RuntimeException("Null predicate in " + instance);
		List<Instance> l = pending.get(instance.getPredicate());
		if (l == null) {
			l = new ArrayList<Instance>();
			pending.put(instance.getPredicate(), l);
		}
		l.add(instance);
	}
	
	@Override
	public void consumeInstances(Iterable<Instance> instances, RTWValue predicate)
	{
		consumeInstances(instances);
	}
	
	/** Takes a whole stream of instances, of any predicates, and writes them out at its end. */
	public void consumeInstances(Iterable<? extends Instance> instances)
	{
		for (Instance i: instances)
			consumeInstance(i);
		writeTCF();
	}
	
	/** Writes out the instances held so far, predicate by predicate, and forgets them. */
	public synchronized void writeTCF()
	{
		for (Map.Entry<RTWValue,List<Instance>> e: pending.entrySet()) {
			try {
				writePredicate(e.getKey(), e.getValue());
			} catch (Exception ex) {
				throw new RuntimeException("writeTCF() for predicate " + e.getKey(), ex);
			}
		}
		pending.clear();
	}
	
	protected void writePredicate(RTWValue predicate, List<Instance> instances)
	{
		boolean isCategory = KbUtility.isCategory(predicate);
		List<Instance> sorted = new ArrayList<Instance>(instances);
		Collections.sort(sorted, new Comparator<Instance>() {
			public int compare(Instance a, Instance b) { return Double.compare(b.getScore(), a.getScore()); }
		});
		int counted = 0, written = 0;
		for (Instance i: sorted) {
			double score = i.getScore();
			if (Double.isNaN(score) || (filterDerogatoryScores && score <= 0.5))
				continue;
			boolean revision = (score < minScore || revisedScoresFree) && isRevision(i, isCategory);
			if (score < minScore && !revision)
				continue;
			if (!(revision && revisedScoresFree)) {
				if (counted >= topK)
					continue;
				counted++;
			}
			tts.getTheoCommandOutputStream().write(makeCommand(i, isCategory));
			written++;
		}
		log.info("Wrote " + written + " of " + instances.size() + " instances of " + predicate);
	}
	
	/** A candidate value command for i: (arg1 generalizations) gets the category, (arg1 relation) gets arg2. */
	protected RTWPutValueCommand makeCommand(Instance i, boolean isCategory)
	{
		String arg1 = i.getEnt1() != null ? i.getEnt1().asString() : i.getArg1();
		RTWLocation loc = KbManipulation.getLoc(arg1, isCategory ? "generalizations" : i.getPredicate().asString());
		RTWValue value = isCategory ? i.getPredicate()
				: (i.getEnt2() != null ? i.getEnt2() : new RTWStringValue(i.getArg2()));
		String comment = i.getCompoundProvenance();
		RTWPutValueCommand cmd = new RTWPutValueCommand("candidateValues", loc, value, i.getScore(),
				tts.getTTName(), SourceProb.AgentType.LEARNER, tts.getDateString(), tts.getIteration(),
				comment == null ? "" : comment);
		cmd.setEntityIsLiteral(i.getEnt1() == null);
		cmd.setValueIsLiteral(!isCategory && i.getEnt2() == null);
		return cmd;
	}
	
	/** Whether this toy already has a source on i as a candidate in the KB. */
	protected boolean isRevision(Instance i, boolean isCategory)
	{
		RTWValue ent1 = i.getEnt1() != null ? i.getEnt1() : KbUtility.getEntityHavingLiteral(i.getArg1());
		if (ent1 == null)
			return false;
		RTWValue value = i.getPredicate();
		if (!isCategory) {
			value = i.getEnt2() != null ? i.getEnt2() : KbUtility.getEntityHavingLiteral(i.getArg2());
			if (value == null)
				return false;
		}
		RTWLocation loc = KbManipulation.getCandidateValues(ent1, isCategory ? "generalizations" : i.getPredicate().asString());
		return KbManipulation.getAgentSourceProb(loc, value, tts.getTTName()) != null;
	}
}
