package edu.cmu.ml.rtw.micro.accumulo;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Span;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;

public class BeliefViewerTest {

	@Test
	public void testReadSpan_1() throws Exception {
	  String id = "AFP_ENG_20080511.0171:1:0-1:1016";
	  Document d = Document.fromStanfordXMLString(docXMLStr, "\t", false);
	  Span result = BeliefViewer.readSpan(id, d.getSentence(0));

	  Assert.assertNotNull(result);
	  Assert.assertEquals("AFP_ENG_20080511.0171", result.docID);
	  Assert.assertEquals("The man", result.text.toString());
	  Assert.assertEquals(1, result.sentID);
	  Assert.assertEquals(0, result.startTokenIndex);
	  Assert.assertEquals(1, result.endTokenIndex);
	}
	
	  String docXMLStr =
	      "<?xml version=\"1.0\" encoding=\"UTF-8\"?><?xml-stylesheet href=\"CoreNLP-to-HTML.xsl\" type=\"text/xsl\"?><root>"
	        + "<document><sentences><sentence id=\"1\"><tokens><token id=\"1\"><word>The</word><lemma>the</lemma><CharacterOffsetBegin>0</CharacterOffsetBegin><CharacterOffsetEnd>3</CharacterOffsetEnd><POS>DT</POS><NER>O</NER></token><token id=\"2\"><word>man</word><lemma>man</lemma><CharacterOffsetBegin>4</CharacterOffsetBegin><CharacterOffsetEnd>7</CharacterOffsetEnd><POS>NN</POS><NER>O</NER></token><token id=\"3\"><word>ate</word><lemma>eat</lemma><CharacterOffsetBegin>8</CharacterOffsetBegin><CharacterOffsetEnd>11</CharacterOffsetEnd><POS>VBD</POS><NER>O</NER></token><token id=\"4\"><word>the</word><lemma>the</lemma><CharacterOffsetBegin>12</CharacterOffsetBegin><CharacterOffsetEnd>15</CharacterOffsetEnd><POS>DT</POS><NER>O</NER></token><token id=\"5\"><word>cow</word><lemma>cow</lemma><CharacterOffsetBegin>16</CharacterOffsetBegin><CharacterOffsetEnd>19</CharacterOffsetEnd><POS>NN</POS><NER>O</NER></token><token id=\"6\"><word>.</word><lemma>.</lemma><CharacterOffsetBegin>19</CharacterOffsetBegin><CharacterOffsetEnd>20</CharacterOffsetEnd><POS>.</POS><NER>O</NER></token></tokens><parse>(ROOT  (S    (NP (DT The) (NN man))    (VP (VBD ate)      (NP (DT the) (NN cow)))    (. .)))</parse><basic-dependencies><dep type=\"det\"><governor idx=\"2\">man</governor><dependent idx=\"1\">The</dependent></dep><dep type=\"nsubj\"><governor idx=\"3\">ate</governor><dependent idx=\"2\">man</dependent></dep><dep type=\"det\"><governor idx=\"5\">cow</governor><dependent idx=\"4\">the</dependent></dep><dep type=\"dobj\"><governor idx=\"3\">ate</governor><dependent idx=\"5\">cow</dependent></dep></basic-dependencies><collapsed-dependencies><dep type=\"det\"><governor idx=\"2\">man</governor><dependent idx=\"1\">The</dependent></dep><dep type=\"nsubj\"><governor idx=\"3\">ate</governor><dependent idx=\"2\">man</dependent></dep><dep type=\"det\"><governor idx=\"5\">cow</governor><dependent idx=\"4\">the</dependent></dep><dep type=\"dobj\"><governor idx=\"3\">ate</governor><dependent idx=\"5\">cow</dependent></dep></collapsed-dependencies><collapsed-ccprocessed-dependencies><dep type=\"det\"><governor idx=\"2\">man</governor><dependent idx=\"1\">The</dependent></dep><dep type=\"nsubj\"><governor idx=\"3\">ate</governor><dependent idx=\"2\">man</dependent></dep><dep type=\"det\"><governor idx=\"5\">cow</governor><dependent idx=\"4\">the</dependent></dep><dep type=\"dobj\"><governor idx=\"3\">ate</governor><dependent idx=\"5\">cow</dependent></dep></collapsed-ccprocessed-dependencies></sentence></sentences>"
	        + "</document></root>";

  @Before
  public void setUp() throws Exception {
  }

  @After
  public void tearDown() throws Exception {
  }

  public static void main(String args[]) {
    new JUnitCore().run(new Class[]{BeliefViewerTest.class});
  }

}
