/*
 * Exercises the static extractors of ExtractorBase on sentences written as space-separated
 * word/TAG tokens, split so that each array index is one token. Each test passes a token index and
 * the token array to one extractor, then checks the returned MatchData list: its size, the
 * beginInd and endInd token indices, and content, the words joined by spaces with their tags
 * dropped. For the instance extractors, the index given to extractInstanceAfterPattern is where
 * the instance starts, while the index given to extractInstanceBeforePattern is where it ends. The
 * phrase list is loaded before the tests run, and the phrase-list cases depend on it.
 */
package edu.cmu.ml.rtw.mapred.cbl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase.MatchData;

public class ExtractorBaseTest {

	@Before
	public void oneTimeSetUp() {
		ExtractorBase.initializePhraseTrie("data/phrase_list.txt");
	}
	
	@Test 
	public void testExtractingInstanceAfterPatternWithAbbreviation() {
		// Tokens are 0 The, 1 blah, 2 like, 3 St, 4 ., 5 Louis, 6 .; starting at 3, the
		// abbreviation period at 4 is expected inside the span, which ends at Louis, index 5,
		// leaving the sentence-final period out.
		String s = "The/DT blah/NN like/IN St/NNP ./. Louis/NNP ./.";
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(5, md.endInd);
		Assert.assertEquals("St . Louis", md.content);

		// Here the span is expected to run through ", Inc ." to index 8, keeping the suffix and
		// its period, while "blah" at 9 stays outside.
		s = "The/DT blah/NN like/IN St/NNP ./. Louis/NNP ,/, Inc/NNP ./. blah/DT ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(8, md.endInd);
		Assert.assertEquals("St . Louis , Inc .", md.content);
	
		s = "The/DT blah/NN like/IN St/NNP ./. Louis/NNP ,/, LLC/NNP ./. blah/DT ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(8, md.endInd);
		Assert.assertEquals("St . Louis , LLC .", md.content);
		
		// The conjunction at index 6 is expected to end the span at 5, so "Gov . Arnold" is not
		// joined to the first name.
		s = "The/DT blah/NN like/IN St/NNP ./. Louis/NNP and/IN Gov/NNP ./. Arnold/NNP ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(5, md.endInd);
		Assert.assertEquals("St . Louis", md.content);

		// Don't recognize abbreviation here because wrong tag.
		s = "The/DT blah/NN like/IN foo/JJ ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(0, mds.size());		
	}
	
	@Test 
	public void testExtractingInstanceBeforePatternWithPhraseList() {
		// Tokens are 0 I, 1 donated, 2 to, 3 the, 4 ACM through 10 Work; the expected span starts
		// at the determiner 3 although content omits "the", and the lowercase "on" stays inside
		// the name.
		String s = "I/PRP donated/VBG to/TO the/DT ACM/NNP Conference/NNP on/IN Computer/NNP Supported/NNP Cooperative/NNP Work/NNP last/JJ year/NN ./.";
		String[] tokens = s.split(" ");		
		// Index 10 is the last token of the instance, so the search runs backwards from "Work".
		List<MatchData> mds = ExtractorBase.extractInstanceBeforePattern(10, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(10, md.endInd);
		Assert.assertEquals("ACM Conference on Computer Supported Cooperative Work", 
			md.content);
	}

	
	@Test 
	public void testExtractingInstanceAfterPatternWithPhraseList() {
		String s = "I/PRP donated/VBG to/TO the/DT ACM/NNP Conference/NNP on/IN Computer/NNP Supported/NNP Cooperative/NNP Work/NNP last/JJ year/NN ./.";
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(10, md.endInd);
		Assert.assertEquals("ACM Conference on Computer Supported Cooperative Work", 
			md.content);
	}
	
	@Test 
	public void testExtractingInstanceBeforePatternWithAbbreviation() {
		// Tokens are 0 The, 1 St, 2 ., 3 Louis; beginInd is expected at the determiner 0 while
		// content starts at St.
		String s = "The/DT St/NNP ./. Louis/NNP like/IN blah/NN ./.";
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractInstanceBeforePattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(0, md.beginInd);
		Assert.assertEquals(3, md.endInd);
		Assert.assertEquals("St . Louis", md.content);		

		// Index 6 is the period after LLC, so that period is the last token of the instance and
		// the span reaches back to 0.
		s = "The/DT St/NNP ./. Louis/NNP ,/, LLC/NNP ./. like/IN blah/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceBeforePattern(6, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(0, md.beginInd);
		Assert.assertEquals(6, md.endInd);
		Assert.assertEquals("St . Louis , LLC .", md.content);		
	}
	
	@Test 
	public void testExtractingInstanceBeforePatternWithStopWordAtStart() {
		// The IN-tagged "If" at 0 is left out entirely: beginInd is 1. A leading DT, by contrast,
		// was counted in beginInd in the earlier cases.
		String s = "If/IN Hillary/NNP Clinton/NNP wins/VBG the/DT nomination/NN ,/,";
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractInstanceBeforePattern(2, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(1, md.beginInd);
		Assert.assertEquals(2, md.endInd);
		Assert.assertEquals("Hillary Clinton", md.content);

		s = "If/IN Hillary/NNP wins/VBG the/DT nomination/NN ,/,";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceBeforePattern(1, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(1, md.beginInd);
		Assert.assertEquals(1, md.endInd);
		Assert.assertEquals("Hillary", md.content);
	}
	
	@Test 
	public void testExtractingPossessiveModifiers() {
		// Tokens are 0 The, 1 people, 2 in, 3 soldiers, 4 ', 5 hats; the possessive marker at 4 is
		// expected to separate the two nouns in both directions.
		String s = "The/DT people/NN in/IN soldiers/NNS '/POS hats/NNS look/VBP funny/JJ ./.";
		
		// Test extracting after
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(3, md.endInd);
		Assert.assertEquals("soldiers", md.content);
		
		// Test extracting before
		mds = ExtractorBase.extractInstanceBeforePattern(5, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(5, md.beginInd);
		Assert.assertEquals(5, md.endInd);
		Assert.assertEquals("hats", md.content);
	
		// Test the complexities in this case.
		s = "I/PRP like/VBP A/NNP Bug/NNP 's/POS Life/NNP ./.";
		
		// Test extracting after
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceAfterPattern(2, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(2, md.beginInd);
		Assert.assertEquals(5, md.endInd);
		Assert.assertEquals("A Bug 's Life", md.content);		
		
		// Test extracting before
		mds = ExtractorBase.extractInstanceBeforePattern(5, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(2, md.beginInd);
		Assert.assertEquals(5, md.endInd);
		Assert.assertEquals("A Bug 's Life", md.content);		
		
		// Treating Bug at 3 as the end of an instance is expected to yield no pattern at all.
		mds = ExtractorBase.extractPatternsAfterInstance(3, tokens);
		Assert.assertEquals(0, mds.size());
	}
	
	@Test 
	public void testExtractingInstanceAfterPattern() {
		String s = "The/DT blah/NN like/IN foo/NN ./.";
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(3, md.endInd);
		Assert.assertEquals("foo", md.content);

		// The span starts at "the", index 3, but content drops it, giving "angry foo" with endInd
		// 5.
		s = "The/DT blah/NN like/IN the/DT angry/JJ foo/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(5, md.endInd);
		Assert.assertEquals("angry foo", md.content);
	
		s = "The/DT blah/NN like/IN the/DT angry/JJ evil/NN foo/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractInstanceAfterPattern(3, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(3, md.beginInd);
		Assert.assertEquals(6, md.endInd);
		Assert.assertEquals("angry evil foo", md.content);
	}

	@Test 
	public void testExtractingPatternsBeforeInstance() {
		// Index 3 is the last pattern token, "for"; the instance Foo at 4 appears as "_" in
		// content, and the pattern reaches back to index 0.
		String s = "they/PRP were/VBD held/VBN for/IN Foo/NNP ./.";
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractPatternsBeforeInstance(3, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(0, md.beginInd);
		Assert.assertEquals(3, md.endInd);
		Assert.assertEquals("they were held for _", md.content);
		
		// test earliest boundary
		s = "to/TO people/NNS such/JJ as/IN Foo/NNP ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsBeforeInstance(3, tokens);		
		Assert.assertEquals(1, mds.size());
		md = mds.get(0);
		Assert.assertEquals(1, md.beginInd);
		Assert.assertEquals(3, md.endInd);
		Assert.assertEquals("people such as _", md.content);

		// test multiple part-of-speech tags extracted
		s = "great/JJ people/NNS such/JJ as/IN Foo/NNP ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsBeforeInstance(3, tokens);		
		// Two patterns are expected here, one starting at 0 and one at 1, both ending at 3.
		// List.contains compares through MatchData.equals.
		Assert.assertEquals(2, mds.size());

		// this one starts with "great" because there is no modal or past tense verb before it
		Assert.assertTrue(mds.contains(new MatchData("great people such as _", 0, 3)));

		// this one starts with "people" because there is a modal or past tense verb before it
		Assert.assertTrue(mds.contains(new MatchData("people such as _", 1, 3)));

		// don't disregard reset after modal or past tense verb
		s = "a/DT great/JJ person/NN like/IN Foo/NNP ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsBeforeInstance(3, tokens);		
		Assert.assertEquals(2, mds.size());

		Assert.assertTrue(mds.contains(new MatchData("great person like _", 1, 3)));
		Assert.assertTrue(mds.contains(new MatchData("person like _", 2, 3)));

		// test extended known patterns
		s = "a/DT great/JJ person/NN like/IN the/DT Foo/NNP ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsBeforeInstance(3, tokens);		
		Assert.assertEquals(2, mds.size());

		Assert.assertTrue(mds.contains(new MatchData("great person like _", 1, 3)));
		Assert.assertTrue(mds.contains(new MatchData("person like _", 2, 3)));
		
		// test not getting anything with the wrong preposition or contraction
		s = "to/TO hold/VB because/IN Foo/NNP ./.";
		tokens = s.split(" ");		
		// Index 2 is "because"; with this preposition no pattern is expected.
		mds = ExtractorBase.extractPatternsBeforeInstance(2, tokens);		
		Assert.assertEquals(0, mds.size());

		s = "to/TO hold/VB that/IN Foo/NNP ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsBeforeInstance(2, tokens);		
		Assert.assertEquals(0, mds.size());

		// test not getting anything with the wrong part-of-speech tag
		s = "5/CD a/DT great/JJ person/NN like/IN Foo/NNP ./.";
		tokens = s.split(" ");		
		// Index 2 lands on great/JJ after a CD token, and no pattern is expected.
		mds = ExtractorBase.extractPatternsBeforeInstance(2, tokens);		
		Assert.assertEquals(0, mds.size());
	}
	
	@Test 
	public void testExtractingPatternsAfterInstances() {
		// Foo at 0 is the instance and index 1 is the first pattern token; the pattern runs to
		// "record" at 4.
		String s = "Foo/NNP had/VBD held/VBN the/DT record/NN ./.";
		String[] tokens = s.split(" ");		
		List<MatchData> mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		Assert.assertEquals(1, mds.size());
		MatchData md = mds.get(0);
		Assert.assertEquals(1, md.beginInd);
		Assert.assertEquals(4, md.endInd);
		Assert.assertEquals("_ had held the record", md.content);
		
		// Test earliest boundary
		s = "Foo/NNP held/VBN record/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		Assert.assertEquals(1, mds.size());
		Assert.assertTrue(mds.contains(new MatchData("_ held record", 1, 2)));

		s = "Foo/NNP held/VBN the/DT record/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		Assert.assertEquals(1, mds.size());
		Assert.assertTrue(mds.contains(new MatchData("_ held the record", 1, 3)));
		
		s = "Foo/NNP held/VBN the/DT world/JJ record/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		Assert.assertEquals(1, mds.size());
		Assert.assertTrue(mds.contains(new MatchData("_ held the world record", 1, 4)));
		
		// A pattern may end on an IN-tagged particle: "in" at 2 is kept.
		s = "Foo/NNP gave/VBN in/IN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		Assert.assertEquals(1, mds.size());
		Assert.assertTrue(mds.contains(new MatchData("_ gave in", 1, 2)));

		// The pattern starts at the possessive 's, index 1, and stops at "birthday", 3; "is
		// tomorrow" is excluded.
		s = "Foo/NNP 's/POS golden/JJ birthday/NN is/VBZ tomorrow/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		Assert.assertEquals(1, mds.size());
		Assert.assertTrue(mds.contains(new MatchData("_ 's golden birthday", 1, 3)));

		s = "I/PRP like/VBP Winnie/NNP the/DT Pooh/NNP 's/POS belly/NN ./.";
		tokens = s.split(" ");		
		// Index 5 is the 's following "Pooh" at 4, so the multiword instance before it is replaced
		// by "_".
		mds = ExtractorBase.extractPatternsAfterInstance(5, tokens);		
		Assert.assertEquals(1, mds.size());
		Assert.assertTrue(mds.contains(new MatchData("_ 's belly", 5, 6)));

		List<MatchData> expectedMdsList = new ArrayList<MatchData>();
		
		// test not getting anything with the wrong preposition or contraction
		s = "Foo/NNP held/VBN that/IN record/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		// After the verb, "that" produces no pattern, just as "to" does in the next case.
		Assert.assertEquals(0, mds.size());

		s = "Foo/NNP held/VBN to/TO record/NN ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(1, tokens);		
		Assert.assertEquals(0, mds.size());
		
		// Make sure possessive is not extracted without anything after.
		s = "I/PRP like/VBP Winnie/NNP the/DT Pooh/NNP 's/POS ./.";
		tokens = s.split(" ");		
		mds = ExtractorBase.extractPatternsAfterInstance(5, tokens);		
		Assert.assertEquals(0, mds.size());		
	}
}
