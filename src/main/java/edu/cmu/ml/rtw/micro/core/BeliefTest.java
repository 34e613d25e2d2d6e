/*
 * Checks contextString on a six-token sentence with two two-token arguments. Every token lies
 * within five of an argument, so the whole sentence appears with each argument bracketed. It is
 * followed by the score at two decimals, the short sentence and an empty memo after the last tab.
 */
package edu.cmu.ml.rtw.micro.core;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;

public class BeliefTest {
	
	@Test
	public void testContextString_0()
		throws Exception {
		Sentence s = Sentence.fromString("The/DT man/NN ate/VBD the/DT dog/nn ./.");
		Span sp1 = new Span(0,1,"The man");
		Span sp2 = new Span(3,4,"the dog");
		Belief fixture = new Belief("pred", Arrays.asList(sp1,sp2), 1,s,"");
		fixture.setSent(s);
		String result = fixture.contextString();
		Assert.assertEquals("pred\t1.00\tThe man || the dog\t--[ The man ]-- ate --[ the dog ]-- .\tThe man ate the dog .\t", result);
		Assert.assertNotNull(result);
	}
	
	@Before
	public void setUp()
		throws Exception {
	}
	
	@After
	public void tearDown()
		throws Exception {
	}
	
	/**
	 * Run the test case.
	 */
	public static void main(String[] args) {
		new JUnitCore().run(BeliefTest.class);
	}
}
