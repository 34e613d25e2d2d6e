/*
 * JUnit tests for TreeBasedNpFinder on sentences parsed from the resource test.sents.processed,
 * one per line. Before each test every line is turned into a Sentence; each test then runs the
 * finder on one sentence and checks the mention count and the text of chosen mentions. Expected
 * strings show the mention type, the full phrase and, in brackets, its base form.
 */
package edu.cmu.ml.rtw.micro.nps;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;

public class TreeBasedNpFinderTest {

	/**
	 * JUnit makes a new instance for each test method, so this list is refilled from the file
	 * every time instead of growing.
	 */
	List<Sentence> sents = new ArrayList<Sentence>();
	
	private void assertNP(int ith, String s, List<NounPhrase> result) {
		// The match is exact on toString, so spacing such as "China 's" must match the tokenized
		// text.
		Assert.assertEquals(s, result.get(ith).toString());
	}
	
	@Test
	public void testFindNps_1() throws Exception {
		
		TreeBasedNpFinder fixture = new TreeBasedNpFinder();
		// Index 0 is the first line of the resource file.
		List<NounPhrase> result = fixture.findNps(sents.get(0));
		
		Assert.assertNotNull(result);
		Assert.assertEquals(3, result.size());
		
		assertNP(0, "NOMINAL:Designation issue (base:Designation issue)", result);
		assertNP(1, "NOMINAL:further discussion : SEF official (base:further discussion)", result);
		assertNP(2, "NOMINAL:SEF official (base:SEF official)", result);
		
	}

	@Test
	public void testFindNps_2() throws Exception {
		TreeBasedNpFinder fixture = new TreeBasedNpFinder();

		List<NounPhrase> result = fixture.findNps(sents.get(1));
		
		Assert.assertNotNull(result);
		// The count fixes all 13 entries, but only positions 2 to 7 are compared by text.
		Assert.assertEquals(13, result.size());
		
		assertNP(2, "NOMINAL:Ying-jeou (base:Ying-jeou)", result);
		assertNP(3, "NAME:China (base:China)", result);
		assertNP(4, "NOMINAL:China 's top negotiator with Taiwan (base:China 's top negotiator)", result);
		assertNP(5, "NAME:Taiwan (base:Taiwan)", result);
		assertNP(6, "NOMINAL:their planned meeting in Taipei (base:their planned meeting)", result);
		assertNP(7, "NAME:Taipei (base:Taipei)", result);
		
	}
	
	@Test
	public void testFindNps_3() throws Exception {
		TreeBasedNpFinder fixture = new TreeBasedNpFinder();

		// Index 3 is the fourth line of the resource file.
		List<NounPhrase> result = fixture.findNps(sents.get(3));
		for(NounPhrase np : result){
			System.out.println(np);
		}
		Assert.assertNotNull(result);
		Assert.assertEquals(7, result.size());
		
		assertNP(4, "NOMINAL:most technical details (base:most technical details)", result);
	}

	@Before
	public void setUp() throws Exception {
		
		for(String sentStr : FileUtility.readFileIntoList(getClass().getResourceAsStream("test.sents.processed"))){
			sents.add(Sentence.fromString(sentStr));
		}
		
	}

	@After
	public void tearDown() throws Exception {
	}

	public static void main (String[] args) {
		new JUnitCore().run (TreeBasedNpFinderTest.class);
	}
}
