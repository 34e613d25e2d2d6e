/*
 * Checks that sampled loading keeps a per-type share of lexicon lines, using a temporary
 * tab-separated file written before each test and deleted after it.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TypedLexiconTest {

	String tmpLexFile;
	
	@Before
	public void setUp() throws Exception {
		// make a little test lexicon
		File tmp = File.createTempFile("lex", null);
		tmpLexFile = tmp.getAbsolutePath();
		
		List<String> lines = new ArrayList<String>();
		// Writes 15 type1 lines and 30 type2 lines as type, item, score, interleaved while i is
		// below 15.
		for(int i = 0; i < 30; i++) {
			if(i < 15)
				lines.add("type1\tinstT1_"+i+"\t1.0");
			lines.add("type2\tinstT2_"+i+"\t1.0");
		}
		
		FileUtility.writeListToFile(lines, tmpLexFile);
	}

	@Test
	public void testLoadFromFile() {
		double percEntries = 0.5;
		TypedLexicon lex = TypedLexicon.loadFromFile(tmpLexFile, TypedLexicon.defaultTaf, percEntries);
		
		// Half of 30 type2 lines gives 15, while half of 15 type1 lines gives ceil(7.5) = 8, which
		// the loader raises to its minimum of 10.
		Assert.assertTrue(Math.abs(lex.typeCnts.get("type2") - 15) == 0);
		Assert.assertTrue(Math.abs(lex.typeCnts.get("type1") - 10) == 0);
	}

	@After
	public void tearDown() throws Exception {
		if(tmpLexFile != null) new File(tmpLexFile).delete();
		
	}

}
