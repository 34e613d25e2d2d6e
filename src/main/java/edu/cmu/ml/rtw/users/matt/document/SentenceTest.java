/*
 * Checks Sentence.getDependencyPath on sentence 7 of the test document, and on a hand-built
 * two-token sentence whose governor links form a cycle.
 */
package edu.cmu.ml.rtw.users.matt.document;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class SentenceTest extends TestCase {
  private StanfordDocumentFactory factory = new StanfordDocumentFactory();
  private Document document = factory.createDocument(
      new File("data/test/matt/document/test_stanford_doc.xml"));
  private Sentence sentence = document.getSentence(7);

  public void testGetDependencyPath() {
    List<Node> nps = sentence.getNonDuplicateNounPhrases();
    // The first two NPs are "Abdul Karim al-Khawinay" and "editor".
    TerminalNode node1 = nps.get(0).getHead();
    TerminalNode node2 = nps.get(1).getHead();
    // editor's governor is al-Khawinay, so node1 lies on node2's chain. The single returned
    // relation is therefore that appos arc.
    DependencyPath path = sentence.getDependencyPath(node1, node2);
    assertEquals(1, path.getDependencies().size());
    DependencyRelation dependency = path.getDependencies().get(0);
    assertEquals("editor", dependency.getDependent().getToken().getType());
    assertEquals("al-Khawinay", dependency.getGovernor().getToken().getType());
    assertEquals("appos", dependency.getLabel());

    node2 = nps.get(2).getHead();
    path = sentence.getDependencyPath(node1, node2);
    // Al-Shura hangs from editor by prep_of, so the path has two relations, listed starting from
    // the node1 end.
    assertEquals(2, path.getDependencies().size());
    dependency = path.getDependencies().get(0);
    assertEquals("editor", dependency.getDependent().getToken().getType());
    assertEquals("al-Khawinay", dependency.getGovernor().getToken().getType());
    assertEquals("appos", dependency.getLabel());
    dependency = path.getDependencies().get(1);
    assertEquals("Al-Shura", dependency.getDependent().getToken().getType());
    assertEquals("editor", dependency.getGovernor().getToken().getType());
    assertEquals("prep_of", dependency.getLabel());
  }

  public void testGetDependencyPathWithCycle() {
    // A relative clause: "man" is the subject of "left", which modifies "man".
    Sentence cyclic = new Sentence(0);
    cyclic.addToken(new Token("man", "man", 1, "NN", "O", null));
    cyclic.addToken(new Token("left", "leave", 2, "VBD", "O", null));
    cyclic.initializeTree("(ROOT (NP (NN man) (VBD left)))");
    cyclic.addDependencyRelation(2, 1, "nsubj");
    cyclic.addDependencyRelation(1, 2, "rcmod");
    // The chain from man is [left, man] and the chain from left is [man, left]. At index 0
    // rightNode equals man, so right's one-relation rcmod path is returned flipped instead of the
    // walk looping.
    DependencyPath path = cyclic.getDependencyPath(cyclic.getTerminalNode(1), cyclic.getTerminalNode(2));
    assertEquals(1, path.getDependencies().size());
  }
}
