/*
 * Builds a Document from Stanford CoreNLP XML. createDocument parses the stream with a DOM parser
 * that has external entities and DTD loading turned off. It then converts each sentence element,
 * in document order, into a Sentence numbered from 1, filling in tokens, the parse tree and
 * collapsed dependencies before calling finalizeNodes. Coreference chains are read last, because
 * linking mentions needs each sentence's finished noun-phrase head map. When any wikipedialink
 * element exists, the file is treated as merged, which changes the POS and NER tag names and how
 * coreference elements are located.
 */
package edu.cmu.ml.rtw.users.matt.document;

import edu.cmu.ml.rtw.users.matt.util.Logger;
import edu.cmu.ml.rtw.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StanfordDocumentFactory extends DocumentFactory {

  @Override
  public Document createDocument(InputStream stream, String path) {
    javax.xml.parsers.DocumentBuilderFactory factory =
        DocumentBuilderFactory.newInstance();
    DocumentBuilder builder;
    try {
      // Do not resolve external entities or DTDs.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      // Configuration and parse failures are logged, printed and rethrown unchecked, so a caller
      // gets a RuntimeException rather than a null Document.
      Logger.log("ParserConfigurationException in createDocument");
      e.printStackTrace();
      throw new RuntimeException("Exception in createDocument");
    }
    org.w3c.dom.Document doc;
    try {
      doc = builder.parse(stream);
    } catch (SAXException e) {
      Logger.log("SAXException in createDocument");
      e.printStackTrace();
      throw new RuntimeException("SAXException in createDocument");
    } catch (IOException e) {
      Logger.log("IOException in createDocument");
      e.printStackTrace();
      throw new RuntimeException("IOException in createDocument");
    }

    NodeList wiki_test = doc.getElementsByTagName("wikipedialink");
    boolean is_merged = false;
    // A single wikipedialink anywhere in the file switches the whole document to the merged
    // layout.
    if (wiki_test.getLength() != 0) {
      is_merged = true;
    }

    List<Sentence> sentences = new ArrayList<Sentence>();
    Element sentencesElement = (Element) doc.getElementsByTagName("sentences").item(0);
    NodeList sentences_node = sentencesElement.getElementsByTagName("sentence");
    for (int i = 0; i < sentences_node.getLength(); i++) {
      // i + 1 gives 1-based sentence numbers, matching extractCorefRelations, which resolves a
      // mention's sentence with sentences.get(n - 1).
      sentences.add(extractSentence((Element) sentences_node.item(i), is_merged, i + 1));
    }

    Collection<CorefRelation> coref_relations = extractCorefRelations(sentences,
                                                                      doc,
                                                                      is_merged);
    return new Document(path, sentences, coref_relations);
  }

  private Sentence extractSentence(Element sentenceElement, boolean is_merged, int index) {
    String pos_name = "POS";
    String ner_name = "NER";
    if (is_merged) {
      pos_name = "pos";
      ner_name = "ner";
    }

    Sentence sentence = new Sentence(index);
    NodeList tokens = sentenceElement.getElementsByTagName("token");
    for (int j = 0; j < tokens.getLength(); j++) {
      Element tokenElement = (Element) tokens.item(j);
      // The id attribute becomes the token number that tree leaves, dependency arcs and
      // coreference heads all refer to.
      int num = Integer.parseInt(tokenElement.getAttribute("id"));
      String type = getStringField(tokenElement, "word");
      String lemma = getStringField(tokenElement, "lemma");
      // This is null when the token has no wikipedialink child, which holds for every token of a
      // non-merged file.
      String known_ref = getStringField(tokenElement, "wikipedialink");
      String pos = getStringField(tokenElement, pos_name);
      String ner = getStringField(tokenElement, ner_name);
      Token token = new Token(type, lemma, num, pos, ner, known_ref);

      sentence.addToken(token);
    }

    // Tokens should now be sorted in order of id, starting at 1, increasing without gaps.
    // Used below to construct the parse tree. 

    // Construct tree
    String sExpr = getStringField(sentenceElement, "parse");
    // The tree binds leaves to tokens by position, so every token must be added before this call.
    sentence.initializeTree(sExpr);

    String dStr = "collapsed-ccprocessed-dependencies";
    Element depsElement = (Element) sentenceElement.getElementsByTagName(dStr).item(0);
    NodeList deps = depsElement.getElementsByTagName("dep");
    for (int j = 0; j < deps.getLength(); j++) {
      Element depElement = (Element) deps.item(j);
      String label = depElement.getAttribute("type");
      int gov = Integer.parseInt(
          ((Element) depElement.getElementsByTagName("governor").item(0)).getAttribute("idx"));
      int dep = Integer.parseInt(
          ((Element) depElement.getElementsByTagName("dependent").item(0)).getAttribute("idx"));

      String governor = getStringField(depElement, "governor");
      String dependent = getStringField(depElement, "dependent");

      // Arcs can only be attached once the tree exists, because Tree looks up both endpoints by
      // token number among its terminals.
      sentence.addDependencyRelation(gov, dep, label);
    }
    sentence.finalizeNodes();

    return sentence;
  }

  private static Collection<CorefRelation> extractCorefRelations(List<Sentence> sentences,
      org.w3c.dom.Document doc, boolean is_merged) {
    Collection<CorefRelation> coref_relations = new ArrayList<CorefRelation>();

    NodeList corefs = null;
    int start;
    // In merged files, every coreference element is a chain candidate and the first one in
    // document order is skipped. Otherwise, chains are the coreference elements nested inside the
    // first coreference element, and a file without one yields no relations.
    if (is_merged) {
      corefs = doc.getElementsByTagName("coreference");
      start = 1;
    } else {
      Element corefsElement = (Element) doc.getElementsByTagName("coreference").item(0);
      if (corefsElement == null)
        return coref_relations;

      corefs = corefsElement.getElementsByTagName("coreference");
      start = 0;
    }
    for (int i = start; i < corefs.getLength(); i++) {
      Element corefElement = (Element) corefs.item(i);
      NodeList mentions_n = corefElement.getElementsByTagName("mention");

      Pair<Integer, Integer> ante_index = null;
      int ante_sent_idx = -1;
      int ante_idx = -1;
      Set<Pair<Integer, Integer>> seen =
          new HashSet<Pair<Integer, Integer>>();
      // The first mention is the antecedent. Each later mention at a new (sentence, head) position
      // is linked to it, and repeats of a position are ignored.
      for (int j = 0; j < mentions_n.getLength(); j++)  {
        Element mentionElement = (Element) mentions_n.item(j);
        String sent_str = getStringField(mentionElement, "sentence");
        int sentence = Integer.parseInt(sent_str);
        String head_str = getStringField(mentionElement, "head");
        int head = Integer.parseInt(head_str);

        Pair<Integer, Integer> index =
            new Pair<Integer, Integer>(sentence, head);
        if (!seen.contains(index)) {
          if (j == 0) {
            ante_index = index;
          } else {
            /* 
             * A relation is only kept when both the reference and the
             * antecedent head a noun phrase, so some coref relations are
             * missed here.
             */
            Sentence ref_sent = sentences.get(index.getLeft() - 1);
            TerminalNode ref_tn = ref_sent.getTerminalNode(index.getRight());

            Sentence ante_sent = sentences.get(ante_index.getLeft() - 1);
            TerminalNode ante_tn = ante_sent.getTerminalNode(ante_index.getRight());

            Node ref = ref_sent.getNpHeadedBy(ref_tn);
            Node ante = ante_sent.getNpHeadedBy(ante_tn);

            // Example: mentions at (1,3), (2,5), (2,5) yield at most one relation, from the NP
            // headed by token 5 of sentence 2 to the NP headed by token 3 of sentence 1. They
            // yield none if either token heads no kept phrase.
            if (ref != null && ante != null) {
              coref_relations.add(new CorefRelation(ref, ante));
            }
          }
          seen.add(index);
        }
      }
    }
    return coref_relations;
  }

  /**
   * Returns the trimmed text of the first child node of the first descendant with this tag, at any
   * depth, or null when no such tag exists.
   */
  private static String getStringField(Element element, String fieldName) {
    NodeList list = element.getElementsByTagName(fieldName);
    if (list.getLength() == 0) {
      return null;
    }
    org.w3c.dom.Node field = list.item(0);
    NodeList children = field.getChildNodes();
    org.w3c.dom.Node textNode = children.item(0);
    String text = textNode.getNodeValue();
    return text.trim();
  }

  /**
   * Parses one file from a fixed path and discards the resulting Document.
   */
  public static void main(String [] args) throws IOException {
    String test = "/home/user/data/wikipedia/baseball/stanford_hand_annotated/Wes_Gardner.stanford";
    InputStream stream = new FileInputStream(new File(test));
    StanfordDocumentFactory f = new StanfordDocumentFactory();
    f.createDocument(stream, test);
  }
}
