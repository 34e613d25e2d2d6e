/*
 * Parses one line at PARSED level with a tab separator and prints the resulting Document; it
 * asserts nothing.
 */
package edu.cmu.ml.rtw.micro.core;

import org.junit.Test;

public class DocumentTest {
	
	@Test
	public void testLoadFromString() {
		String s = "<176,176>://VBG/11/NMOD";
		Document d = Document.fromString(s, Document.PreProcessingLevel.PARSED, "\t", false);
		System.out.println(d);
	}
}
