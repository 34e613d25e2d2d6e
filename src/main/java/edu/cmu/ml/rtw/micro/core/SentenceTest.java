/*
 * Checks that addAnnotationsFrom copies head and dependency labels from a slash-annotated sentence
 * onto a plain one.
 */
package edu.cmu.ml.rtw.micro.core;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SentenceTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testAddAnnotations() {
		Sentence sent1 = Sentence.fromString("This is a test .");
		// Fields are word/tag/head/relation; position 1, "is", is the root.
		Sentence sent2 = Sentence.fromString("This/NN/1/SUBJ is/VBZ/0/ROOT a/DT/3/NMOD test/NN/1/OBJ ././1/P");
		sent1.addAnnotationsFrom(sent2);
		Assert.assertEquals("ROOT", sent1.getTokens().get(1).getDepRel());
	}

}
