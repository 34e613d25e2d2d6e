/*
 * Tests the mapper and reducer of AllPairsRelationExtractor against in-memory collectors. The
 * first test maps one tagged sentence with an empty value, strips the N or C mark from each key,
 * and checks that every expected (key, value) pair was emitted exactly as often as expected and
 * that nothing else was emitted. The second test checks that the reused document-id buffer is
 * cleared between map calls, and that the reducer's final #CNT# line carries ids that arrive after
 * the filters pass.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AllPairsRelationExtractorTest {
	
	/**
	 * Counts how often each (key, value) pair was emitted; pairs that are equal under Pair's
	 * equality share one entry, so two identical emissions give a count of 2.
	 */
	private <K, V> Map<Pair<K,V>, Integer> sumCounts(TestOutputCollector<K,V> t) {
		Map<Pair<K,V>, Integer> pairCounts = Maps.newHashMap();
		for (Pair<K,V> p : t.getOutput()) {
			int oldCount = 0;
			if (pairCounts.containsKey(p)) {
				oldCount = pairCounts.get(p);
			}
			pairCounts.put(p, oldCount + 1);
		}
		return pairCounts;
	}
	
	/**
	 * Runs before every test, and reduce clears the phrase trie, so reloading it here gives each
	 * test a loaded trie.
	 */
	@Before
	public void oneTimeSetUp() {
		ExtractorBase.initializePhraseTrie("data/phrase_list.txt");
	}

	/**
	 * A repeated (k, v) overwrites the earlier count instead of adding to it.
	 */
	private void addPairCount(String k, String v, int c, Map<Pair<Text, Text>, Integer> m) {
		Pair<Text, Text> p = Pair.create(new Text(k), new Text(v));
		m.put(p, c);
	}
	
	@Test 
	public void testAllPairsRelationExtractor1() {
		String value = "The/DT baseball/NN game/NN in/IN which/WDT Babe/NNP Ruth/NNP hit/VBD a/DT homer/NN ./.";
	
		Map<Pair<Text, Text>, Integer> expectedPairCounts = Maps.newHashMap();
		addPairCount("arg1 hit arg2", "#CNT#", 1, expectedPairCounts);
		addPairCount("arg1 in which Babe Ruth hit arg2", "#CNT#", 1, expectedPairCounts);
		addPairCount("arg1 Ruth hit arg2", "#CNT#", 1, expectedPairCounts);
		addPairCount("arg2 game in which arg1", "#CNT#", 1, expectedPairCounts);
		addPairCount("arg2 game in which Babe arg1", "#CNT#", 1, expectedPairCounts);
		addPairCount("arg2 in which Babe arg1", "#CNT#", 1, expectedPairCounts);
		addPairCount("Babe || homer", "#CNT#", 1, expectedPairCounts);
		addPairCount("Babe Ruth || baseball", "#CNT#", 1, expectedPairCounts);
		addPairCount("Babe Ruth || baseball game", "#CNT#", 1, expectedPairCounts);
		addPairCount("Babe Ruth || homer", "#CNT#", 1, expectedPairCounts);
		addPairCount("baseball game || homer", "#CNT#", 1, expectedPairCounts);
		addPairCount("Ruth || baseball", "#CNT#", 1, expectedPairCounts);
		addPairCount("Ruth || baseball game", "#CNT#", 1, expectedPairCounts);
		addPairCount("Babe Ruth || homer", "arg1 hit arg2", 1, expectedPairCounts);
		addPairCount("Babe || homer", "arg1 Ruth hit arg2", 1, expectedPairCounts);
		addPairCount("baseball game || homer", "arg1 in which Babe Ruth hit arg2", 1, expectedPairCounts);
		addPairCount("Babe Ruth || baseball", "arg2 game in which arg1", 1, expectedPairCounts);
		addPairCount("Ruth || baseball game", "arg2 in which Babe arg1", 1, expectedPairCounts);
		addPairCount("Ruth || baseball", "arg2 game in which Babe arg1", 1, expectedPairCounts);
		
		runTest(value, expectedPairCounts);
	}
	
	/**
	 * A sentence without doc IDs after one with IDs carries none, and a pair's #CNT# IDs that
	 * arrive after the filters pass keep a space after the count.
	 */
	@Test
	public void testDocIds() throws IOException {
		AllPairsRelationExtractor.MapClass mc = new AllPairsRelationExtractor.MapClass();
		mc.configure(new JobConf());
		TestOutputCollector<Text, Text> t = TestOutputCollector.create();
		// The text after the first space, "d1", becomes the document ids, so every value from this
		// call ends in a tab and "d1".
		mc.map(new Text("Babe/NNP Ruth/NNP hit/VBD a/DT homer/NN ./."), new Text("1 d1"), t, null);
		int first = t.getOutput().size();
		// "1" has no space, so the buffer is cleared and stays empty, and no value may still hold
		// "d1".
		mc.map(new Text("Babe/NNP Ruth/NNP hit/VBD a/DT homer/NN ./."), new Text("1"), t, null);
		for (Pair<Text, Text> p : t.getOutput().subList(first, t.getOutput().size()))
			Assert.assertEquals(-1, p.getRight().find("d1"));

		JobConf conf = new JobConf();
		// A factor of 0.2 makes both thresholds (int)(5 * 0.2) = 1.
		conf.set("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor", "0.2");
		AllPairsRelationExtractor.Reduce r = new AllPairsRelationExtractor.Reduce();
		r.configure(conf);
		TestOutputCollector<Text, Text> out = TestOutputCollector.create();
		// The first #CNT# sets the occurrence count to 1, and "arg1 hit arg2" adds one context, so
		// the filters pass before the third value. That value is handled in the second loop, where
		// it raises the count to 2 and records "d2", giving "2 d2" on the last line.
		r.reduce(new Text("NBabe || homer"), java.util.Arrays.asList(new Text("#CNT#"), new Text("arg1 hit arg2"),
				new Text("#CNT#\td2")).iterator(), out, null);
		Assert.assertEquals(new Text("2 d2"), out.getOutput().get(out.getOutput().size() - 1).getRight());
	}

	private void runTest(String taggedSentence, Map<Pair<Text, Text>, Integer> expectedPairCounts) {
		AllPairsRelationExtractor.MapClass mc = new AllPairsRelationExtractor.MapClass();
		mc.configure(new JobConf());
		TestOutputCollector<Text, Text> t = TestOutputCollector.create();
		try {
		  // An empty value has no space, so the values carry no document ids.
		  mc.map(new Text(taggedSentence), new Text(""), t, null);
		} catch (IOException e) {
		   throw new RuntimeException(e);
		}
		for (Pair<Text, Text> p : t.getOutput()) {
			System.out.println(p.getLeft() + " -#- " + p.getRight());
		}
		// Keys carry the mapper's N (noun phrase) or C (context) mark; the expectations leave it out.
		for (Pair<Text, Text> p : t.getOutput()) p.setLeft(new Text(p.getLeft().toString().substring(1)));
		Map<Pair<Text, Text>, Integer> observedCounts = sumCounts(t);
		for (Pair<Text, Text> p : expectedPairCounts.keySet()) {
			int expectedCount = expectedPairCounts.get(p);
			// Entries with a count of zero or less are not checked for presence.
			if (expectedCount > 0) {
				Assert.assertTrue("No observed counts for expected pair: " + p.toString(), observedCounts.containsKey(p));
				Assert.assertTrue("Unequal counts for pair: " + p.toString() + " observed: " + observedCounts.get(p) + " expected: " + expectedCount, observedCounts.get(p) == expectedCount);
			}
		}
		
		// This reverse check fails on any emitted pair that has no expectation.
		for (Pair<Text, Text> p : observedCounts.keySet()) {
			Assert.assertTrue("No expected count for observed pair: " + p.toString(), expectedPairCounts.containsKey(p));
		}
		
	}
	
}
