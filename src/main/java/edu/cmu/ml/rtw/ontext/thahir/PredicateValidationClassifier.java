/*
 * Turns a candidate predicate into a vector of 17 doubles, working from its domain and range
 * category-count maps, its instance map, a cluster count and two head categories. getFeatures
 * walks the domain map and then the range map. It takes each category's instance count from
 * ExtractCategoryData.catInsCountMap and scores the category with ambiguity and patPrec. It then
 * scales sizes by ExtractCategoryData.maxcount and coverage by
 * ExtractRelationCategoryInstances.catCount. These static tables are only read here, so they must
 * be filled before getFeatures runs, and findHeaders orders the two heads by how many domain
 * categories list each.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PredicateValidationClassifier {
	public static void main(String args[]) {

	}

	/**
	 * Predicate specific features
	 */
	public static ArrayList<Double> getFeatures(HashMap<String, Double> itemMap, HashMap<String, Integer> domain,
			HashMap<String, Integer> range, int numclus, String head1, String head2) {
		// Values are appended in a fixed order: avg1, avg2, max1, max2, max_f, common1, common2,
		// maxcat1, maxcat2, maxcat_f, the two pattern precisions, coverage, three ambiguity values
		// and the inverted share; changing one entry shifts every later position.
		ArrayList<Double> list = new ArrayList<Double>();
		System.out.println("Item map size = " + itemMap.size() + " domain size = " + domain.size() + " range size = "
				+ range.size());
		try {
			// get the average membership
			int sum = 0, max = 0;
			int sum_cnt = 0;
			Iterator<String> it_d = domain.keySet().iterator();
			double maxcat1 = 0, maxcat2 = 0;
			double avg_prec_pat1 = 0, avg_prec_pat2 = 0;
			double sum_prec_pat1 = 0, sum_prec_pat2 = 0;
			double sum_ambig_domain = 0, sum_ambig_range = 0;
			double avg_ambig_domain = 0, avg_ambig_range = 0;
			String max_dom = "", max_range = "";
			while (it_d.hasNext()) {
				String cat = it_d.next();
				// get count of no of items in the category
				int cnt1 = 0;
				if (ExtractCategoryData.catInsCountMap.containsKey(cat)) {
					cnt1 = ExtractCategoryData.catInsCountMap.get(cat);
				}
				sum_cnt += cnt1;
				int val = domain.get(cat);
				// Strict comparison keeps the first category seen on a tie, in unspecified HashMap
				// order; if no count exceeds 0, max_dom stays empty and maxcat1 stays 0.
				if (max < val) {
					max_dom = cat;
					maxcat1 = cnt1;
					max = val;
				}
				sum_ambig_domain += ambiguity(cat, head1);
				sum_prec_pat1 += patPrec(cat, head1);
				sum += val;

			}
			// These divisions are floating point, so an empty domain map yields NaN features
			// instead of an exception.
			avg_ambig_domain = sum_ambig_domain / domain.size();
			double avg1 = (double) sum / domain.size();
			// The top domain count is divided by the range size, and max2 below divides the top
			// range count by the domain size; for domain {a:3, b:5} and 4 range categories, avg1 =
			// 8/2 = 4.0 and max1 = 5/4 = 1.25.
			double max1 = (double) max / range.size();
			double common1 = (double) sum_cnt / domain.size();
			max = 0;
			sum = 0;
			sum_cnt = 0;
			Iterator<String> it_r = range.keySet().iterator();
			while (it_r.hasNext()) {
				String cat = it_r.next();
				int cnt1 = 0;
				if (ExtractCategoryData.catInsCountMap.containsKey(cat)) {
					cnt1 = ExtractCategoryData.catInsCountMap.get(cat);
				}
				sum_cnt += cnt1;
				int val = range.get(cat);
				if (max < val) {
					max_range = cat;
					maxcat2 = cnt1;
					max = val;
				}
				sum += val;
				sum_ambig_range += ambiguity(cat, head2);
				sum_prec_pat2 += patPrec(cat, head2);
			}
			avg_ambig_range = sum_ambig_range / range.size();
			double common2 = (double) sum_cnt / range.size();
			double avg2 = (double) sum / range.size();
			double max2 = (double) max / domain.size();
			avg_prec_pat1 = sum_prec_pat1 / domain.size();
			avg_prec_pat2 = sum_prec_pat2 / range.size();
			common1 = common1 / ExtractCategoryData.maxcount;
			common2 = common2 / ExtractCategoryData.maxcount;
			maxcat1 = maxcat1 / ExtractCategoryData.maxcount;
			maxcat2 = maxcat2 / ExtractCategoryData.maxcount;
			System.out.println("Max domain item = " + max_dom + " Max range item = " + max_range);
			// first & second type features
			list.add(avg1);
			list.add(avg2);
			double max_f = 0, maxcat_f = 0;
			if (max1 > max2) {
				maxcat_f = maxcat1;
				max_f = max1;
			} else {
				maxcat_f = maxcat2;
				max_f = max2;
			}
			// find the best percentage coverage for the learnt category
			double max_perc_coverd = -1, perc_covered1 = -1, perc_covered2 = -1;
			try {
				// for domain
				perc_covered1 = (double) (numclus * domain.size())
						/ ((double) ExtractRelationCategoryInstances.catCount.get(head1));
				perc_covered2 = (double) (numclus * range.size())
						/ ((double) ExtractRelationCategoryInstances.catCount.get(head2));
			} catch (Exception e) {
				System.out.println("Error in getting perc coverage for " + head1);
			}
			// Range coverage is recomputed on its own because a failed domain lookup above skips
			// its assignment; a lookup that still fails leaves the value at -1.
			try {
				// for range
				perc_covered2 = (double) (numclus * range.size())
						/ ((double) ExtractRelationCategoryInstances.catCount.get(head2));
			} catch (Exception e) {
				System.out.println("Error in getting perc coverage for " + head2);
			}
			if (perc_covered1 < perc_covered2) {
				max_perc_coverd = perc_covered2;
			} else {
				max_perc_coverd = perc_covered1;
			}
			// interm_max_dom_prec
			list.add(max1);
			// interm_max_range_prec
			list.add(max2);
			// f_max_dom_precision
			list.add(max_f);
			// average category size, normalized
			list.add(common1);
			list.add(common2);
			// size of the category with the highest membership, normalized
			list.add(maxcat1);
			list.add(maxcat2);
			list.add(maxcat_f);
			// f_avg_pat_prec_domain
			list.add(avg_prec_pat1);
			// f_avg_pat_prec_range
			list.add(avg_prec_pat2);
			// max perc coverage
			if (head1.equalsIgnoreCase(head2)) {
				list.add(-1.0);
			} else {
				list.add(max_perc_coverd);
			}
			// ambiguity
			double maxambig = avg_ambig_domain;
			list.add(avg_ambig_domain);
			list.add(avg_ambig_range);
			if (maxambig < avg_ambig_range) {
				maxambig = avg_ambig_range;
			}
			list.add(maxambig);
			// % of inverted instances
			Iterator<String> it = itemMap.keySet().iterator();
			int inverts = 0;
			// Counts items whose FindNewRelations.invertInstance form is also a key. If inversion
			// maps each member of a pair to the other, a pair is counted once from each side,
			// which the factor of 2 below offsets; for example, 10 items holding 3 such pairs give
			// 6/20 = 0.3.
			while (it.hasNext()) {
				String item = it.next();
				String invertItem = FindNewRelations.invertInstance(item);
				if (itemMap.containsKey(invertItem)) {
					inverts++;
				}
			}
			// An empty itemMap gives 0.0/0, which is NaN, but this share is kept only when the
			// heads match; otherwise 0.0 is added.
			double invertPerc = (double) inverts / (2 * itemMap.size());
			if (!head1.equalsIgnoreCase(head2)) {
				list.add(0.0);
			} else {
				list.add(invertPerc);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error in PREDICATE VALIDATION", e);
		}

		return list;

	}

	/**
	 * Average precision of category membership patterns with predicate seeds
	 */
	private static double patPrec(String cat, String head) {
		// Counts how many of the head's patterns occur in cat's pattern set and divides by that
		// set's size, so a pattern listed twice for the head counts twice. With 4 patterns for cat
		// and 2 of the head's among them, the result is 0.5, and missing or empty entries give 0.
		int cnt = 0;
		int total = 0;
		try {
			HashSet<String> pats = ExtractCategoryData.catPatternMap.get(cat);
			List<String> cur_pats = ExtractRelationCategoryInstances.getCategoryPatterns(head);
			if (pats == null || cur_pats == null) {
				return 0.0;
			}
			cnt = 0;
			total = pats.size();
			for (int i = 0; i < cur_pats.size(); i++) {
				if (pats.contains(cur_pats.get(i)))
					cnt++;
			}
		} catch (Exception e) {
			throw new RuntimeException("Error in PATPREC", e);
		}
		if (total == 0)
			return 0.0;
		else
			return (double) cnt / total;

	}

	/**
	 * Function which computes if the pattern belongs exclusively to one
	 * category or whether it can also be relevant to the other category
	 */
	private static double ambiguity(String cat, String head) {
		// cnt1 gathers matches against categories equal to the head, ignoring case, over the whole
		// loop, while cnt2 restarts for each other category and only its peak is kept in max_cnt2;
		// mutex exceptions of the head are skipped.
		int cnt1 = 0, cnt2 = 0;
		int max_cnt2 = 0;
		try {
			// check if pred cat is in exceptions map
			HashSet<String> mutex = new HashSet<String>();
			mutex.addAll(KbUtility.valueAsList(KbManipulation.getValue("mutexExceptions", head)));
			HashSet<String> pats = ExtractCategoryData.catPatternMap.get(cat);
			Iterator<RTWValue> it = ExtractRelationCategoryInstances.getCategories().iterator();
			while (it.hasNext()) {
				String head1 = it.next().asString();
				if (mutex.contains(head1)) {
					continue;
				}
				List<String> pats1 = ExtractRelationCategoryInstances.getCategoryPatterns(head1);
				// One category without a pattern list ends the computation with 0.0, discarding
				// any earlier matches.
				if (pats1 == null) {
					return 0.0;
				}
				cnt2 = 0;
				for (int i = 0; i < pats1.size(); i++) {
					if (pats.contains(pats1.get(i))) {
						if (head.equalsIgnoreCase(head1))
							cnt1++;
						else
							cnt2++;
					}
				}
				if (cnt2 > max_cnt2)
					max_cnt2 = cnt2;
			}
		} catch (Exception e) {
			// Any exception, such as cat missing from catPatternMap once a pattern is checked,
			// also yields 0.0.
			return 0.0;
		}
		// No overlap at all gives the neutral 0.5; otherwise cnt1 = 3 and max_cnt2 = 1 give
		// 1/(3+1) = 0.25, and overlap only with other categories gives 1.0.
		if (cnt1 == 0 && max_cnt2 == 0) {
			return 0.5;
		} else {
			System.out.println("MAX CNT2 = " + max_cnt2 + " CNT1 = " + cnt1 + " for " + cat);
			return (double) max_cnt2 / (double) (cnt1 + max_cnt2);
		}
	}

	/**
	 * Puts first whichever head appears in getCategories(cat) for more domain categories, with
	 * head2 first on a tie; the domain map's keys are scanned but its counts are not.
	 */
	private static ArrayList<String> findHeaders(String head1, String head2, HashMap<String, Integer> range,
			HashMap<String, Integer> domain) {
		ArrayList<String> headers = new ArrayList<String>();
		Iterator<String> it_d = domain.keySet().iterator();
		int cnt1 = 0, cnt2 = 0;
		while (it_d.hasNext()) {
			String cat = it_d.next();
			if (ExtractRelationCategoryInstances.getCategories(cat).contains(head1)) {
				cnt1++;
			}
			if (ExtractRelationCategoryInstances.getCategories(cat).contains(head2))
				cnt2++;
		}
		if (cnt1 > cnt2) {
			headers.add(head1);
			headers.add(head2);
		} else {
			headers.add(head2);
			headers.add(head1);
		}
		return headers;

	}

}
