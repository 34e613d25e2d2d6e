/*
 * Checks that NameEditDistance scores shortened forms of "john peter losman" as 1, with
 * underscores and repeated spaces as separators, and scores unrelated or altered names as 0.
 */
package edu.cmu.ml.rtw.clustering;

import junit.framework.TestCase;

public class NameEditDistanceTest extends TestCase {

	NameEditDistance dist;
	
	public void setUp() {
		dist = new NameEditDistance();
	}
	
	public void testPositive() {
		String[] examples = {
			    "j p losman",
			    "john peter losman",
			    "j losman",
			    "peter losman",
			    "jp losman",
			    "jpete",
			    "j p",
			    "jolo",
			    "jpl",
			    "j_losman",
			    "john_losman",
			    "j  p  losman",
			    "john p_ losman",
		};
		
		for (int i = 0; i < examples.length; i++) {
			// Each example goes in as s and the full name as t; score itself tries both
			// directions.
			assertEquals(1., dist.score(dist.prepare(examples[i]),
					dist.prepare("john peter losman")));

		}
	}
	
	public void testNegative() {
		String[] examples = {
			    "ohn",
			    "john os",
			    "john alosman",
			    "john foo",
			    "foo losman",
			    "john losmar",
		};
		
		for (int i = 0; i < examples.length; i++) {
			// "ohn" fails because kept parts must be word prefixes, and "john alosman" fails
			// because letters cannot be inserted.
			assertEquals(0., dist.score(dist.prepare(examples[i]),
					dist.prepare("john peter losman")));

		}
	}
}
