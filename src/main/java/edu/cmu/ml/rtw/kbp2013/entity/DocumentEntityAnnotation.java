package edu.cmu.ml.rtw.kbp2013.entity;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DocumentEntityAnnotation {
  private final List<SentenceEntityAnnotation> sentences;

  public DocumentEntityAnnotation(List<SentenceEntityAnnotation> sentences) {
    this.sentences = Preconditions.checkNotNull(sentences);
  }

  public static DocumentEntityAnnotation parseFromXmlString(String xmlString) {
    DocumentEntityAnnotation result = null;
    try {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Reject DOCTYPE declarations so no external entities are resolved.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(xmlString));

      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document xmlFile = dBuilder.parse(is);
      
      NodeList sentenceList = xmlFile.getElementsByTagName("sentenceMentions");
      List<SentenceEntityAnnotation> sentenceAnnotations = Lists.newArrayList();
      for (int i = 0; i < sentenceList.getLength(); i++) {
        NodeList mentionList = ((Element) sentenceList.item(i)).getChildNodes();
        List<EntityMention> parsedMentions = Lists.newArrayList();
        for (int j = 0; j < mentionList.getLength(); j++) {
          if (!(mentionList.item(j) instanceof Element)) {
            continue;
          }
          Element mentionElement = (Element) mentionList.item(j);
          if (mentionElement.getNodeName().equals("mentionSpan")) {
            parsedMentions.add(EntityMention.parseFromXmlElement(mentionElement));
          }
        }
        sentenceAnnotations.add(new SentenceEntityAnnotation(parsedMentions));
      }
      
      result = new DocumentEntityAnnotation(sentenceAnnotations);
    } catch (Exception e) {
      System.out.println("XML parsing exception: ");
      e.printStackTrace();
    }
    
    return result;
  }

  public List<SentenceEntityAnnotation> getSentences() {
    return sentences;
  }
}
