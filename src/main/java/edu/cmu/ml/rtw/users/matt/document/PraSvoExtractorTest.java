/*
 * Exercises PraSvoExtractor against a Stanford-annotated test document parsed by
 * StanfordDocumentFactory. Two sentences are taken from the document, and their deduplicated noun
 * phrases from Sentence.getNonDuplicateNounPhrases are addressed by position, so every assertion
 * depends on the order that method returns. One test checks the text truncateNp keeps for each
 * noun phrase. The others check how pathToString renders the dependency path that
 * Sentence.getDependencyPath finds between two noun-phrase heads, including null when no relation
 * is produced. JUnit 3 creates a fresh TestCase instance for each test method, so these field
 * initializers reparse the file once per test.
 */
package edu.cmu.ml.rtw.users.matt.document;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class PraSvoExtractorTest extends TestCase {
  private StanfordDocumentFactory factory = new StanfordDocumentFactory();
  /**
   * The path is relative, so it resolves against the working directory; the tests only find the
   * file when run from the directory that contains data/test.
   */
  private Document document = factory.createDocument(
      new File("data/test/matt/document/test_stanford_doc.xml"));
  private Sentence sentence1 = document.getSentence(7);
  private List<Node> nps1 = sentence1.getNonDuplicateNounPhrases();
  /**
   * This sentence is chosen by counting back from the end of the sentence list, so changing the
   * number of sentences in the test file changes which sentence is used.
   */
  private Sentence sentence2 = document.getSentence(document.getSentences().size() - 3);
  private List<Node> nps2 = sentence2.getNonDuplicateNounPhrases();
  private PraSvoExtractor extractor = new PraSvoExtractor();

  public void testTruncateNp() {
    // The indexes follow getNonDuplicateNounPhrases order, so nps1 must hold at least nine phrases
    // and nps2 at least thirteen. A change in tree traversal or head deduplication shifts every
    // expected value below.
    assertEquals("Abdul Karim al-Khawinay", extractor.truncateNp(nps1.get(0)));
    assertEquals("editor", extractor.truncateNp(nps1.get(1)));
    assertEquals("Al-Shura", extractor.truncateNp(nps1.get(2)));
    assertEquals("villagers", extractor.truncateNp(nps1.get(3)));
    assertEquals("Al-Khawlan area", extractor.truncateNp(nps1.get(4)));
    assertEquals("30 kilometers", extractor.truncateNp(nps1.get(5)));
    assertEquals("19 miles", extractor.truncateNp(nps1.get(6)));
    assertEquals("capital", extractor.truncateNp(nps1.get(7)));
    assertEquals("hospital", extractor.truncateNp(nps1.get(8)));

    assertEquals("journalists", extractor.truncateNp(nps2.get(0)));
    assertEquals("Yemen", extractor.truncateNp(nps2.get(1)));
    assertEquals("forms", extractor.truncateNp(nps2.get(2)));
    assertEquals("harassment", extractor.truncateNp(nps2.get(3)));
    assertEquals("beatings", extractor.truncateNp(nps2.get(4)));
    assertEquals("kidnappings", extractor.truncateNp(nps2.get(5)));
    assertEquals("letter-bombing", extractor.truncateNp(nps2.get(6)));
    assertEquals("newspaper editor", extractor.truncateNp(nps2.get(7)));
    assertEquals("Center", extractor.truncateNp(nps2.get(8)));
    assertEquals("Yemen", extractor.truncateNp(nps2.get(9)));
    assertEquals("Training", extractor.truncateNp(nps2.get(10)));
    assertEquals("Press Freedoms Protection", extractor.truncateNp(nps2.get(11)));
    assertEquals("watchdog", extractor.truncateNp(nps2.get(12)));
  }

  public void testConvertToSvo() {
    PraSvoExtractor extractor = this.extractor;
    // This path is the single appos relation checked in SentenceTest, and pathToString is expected
    // to render it as the label APPOSITIVE rather than as words.
    assertEquals("APPOSITIVE",
        this.extractor.pathToString(
          sentence1.getDependencyPath(nps1.get(0).getHead(), nps1.get(1).getHead())));
    // SentenceTest shows that this path is appos followed by prep_of, passing through editor.
    assertEquals("editor of",
        this.extractor.pathToString(
          sentence1.getDependencyPath(nps1.get(0).getHead(), nps1.get(2).getHead())));
    assertEquals("found by",
        this.extractor.pathToString(
          sentence1.getDependencyPath(nps1.get(0).getHead(), nps1.get(3).getHead())));
    assertEquals(null,
        this.extractor.pathToString(
          sentence1.getDependencyPath(nps1.get(0).getHead(), nps1.get(4).getHead())));
    assertEquals("taken to",
        this.extractor.pathToString(
          sentence1.getDependencyPath(nps1.get(0).getHead(), nps1.get(8).getHead())));

    assertEquals("in",
        this.extractor.pathToString(
          sentence2.getDependencyPath(nps2.get(0).getHead(), nps2.get(1).getHead())));
    assertEquals("faced",
        this.extractor.pathToString(
          sentence2.getDependencyPath(nps2.get(0).getHead(), nps2.get(2).getHead())));
  }

  public void testPathBetweenTwoConjunctsGivesNoRelation() {
    // The path from "kidnappings" to "letter-bombing" is two conj_and relations.
    assertEquals(null, extractor.pathToString(
        sentence2.getDependencyPath(nps2.get(5).getHead(), nps2.get(6).getHead())));
  }
}
