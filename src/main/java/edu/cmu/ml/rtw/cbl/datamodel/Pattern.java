/*
 * Represents a pattern candidate for a predicate and adds per-instance co-occurrence counts to
 * what Candidate provides. Counts are stored with setCooccurrenceCount and summed by
 * getTotalCooccurrenceCount. toXML writes them as one pattern XML element, together with the hit
 * count, attributes and features.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.util.XmlUtility;

import gnu.trove.TObjectDoubleIterator;
import gnu.trove.TObjectLongHashMap;
import gnu.trove.TObjectLongIterator;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;

public class Pattern extends Candidate {
	/**
	 * Maps a candidate instance name to its co-occurrence count with this pattern.
	 */
	protected TObjectLongHashMap<String> cooccurrenceCounts = new TObjectLongHashMap<String>();
	
	public Pattern(String name, Predicate parent) {
		super(name, parent);
	}

	@Override
	public void setCooccurrenceCount(String candInstance, long cnt) {
		// A later call for the same instance replaces the earlier count instead of adding to it.
		this.cooccurrenceCounts.put(candInstance, cnt);
	}

	@Override
	public TObjectLongHashMap<String> getCooccurrenceCounts() {
		return this.cooccurrenceCounts;
	}

	@Override
	public Long getTotalCooccurrenceCount() {
		// An empty map yields 0; counts of 3 and 4 sum to 7.
		long sum = 0;
		TObjectLongIterator<String> cit = this.cooccurrenceCounts.iterator();
		while (cit.hasNext()) {
			cit.advance();
			sum += cit.value();
		}
		return sum;
	}
	
	@Override
	protected long smoothed(Long unsmoothed) {
		long min = this.parent.getMinPatternHitCount();
		// Raises small counts to the parent predicate's minimum pattern hit count: with a minimum
		// of 5, an unsmoothed 2 becomes 5 while 8 stays 8.
		return Math.max(unsmoothed, min);
	}

	@Override
	public String toString() {
		return "'"+ this.name + "'";
	}

	@Override
	public String toStringWithConfidence() {
		return this.toStringWithFeatures(Arrays.asList(new String[] { parent.candidatePatternPromotionFeature }));
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(
					"      <pattern name=\"%s\" hitcount=\"%s\">\n",
		                    XmlUtility.escapeXmlString(this.getName()),
					this.getHitCount()
					)
				);
		// Copying into a TreeMap writes the attributes in sorted name order, while features and
		// co-occurrence counts below follow the hash maps' iteration order.
		SortedMap<String, String> tempmap = new TreeMap<String, String>(this.getAttributes());
		for (String a : tempmap.keySet()) {
			sb.append(String.format(
					 "        <attribute name=\"%s\" value=\"%s\" />\n",
		                         XmlUtility.escapeXmlString(a),
		                         XmlUtility.escapeXmlString(this.getAttributes().get(a))
		                         )
		                 );
		}

		TObjectDoubleIterator<String> fit = this.getFeatures().iterator();
		while (fit.hasNext()) {
			fit.advance();
			// Double.toString keeps full precision and ignores the locale, e.g. 0.5 becomes "0.5".
			sb.append(String.format(
					"        <feature name=\"%s\" value=\"%s\" />\n",
		                        XmlUtility.escapeXmlString( fit.key() ),
					Double.toString(fit.value())
					)
				);
		}
		TObjectLongIterator<String> cit = this.getCooccurrenceCounts().iterator();
		while (cit.hasNext()) {
			cit.advance();
			sb.append(String.format(
					"        <cooccurrenceCount reference=\"%s\" value=\"%s\" />\n",
		                        XmlUtility.escapeXmlString( cit.key() ),
					cit.value()
					)
				);
		}
		sb.append("      </pattern>\n");
		return sb.toString();
	}

}
