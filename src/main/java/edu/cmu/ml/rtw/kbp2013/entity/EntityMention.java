package edu.cmu.ml.rtw.kbp2013.entity;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EntityMention {
  private final int spanStart;
  private final int spanEnd;
  private final String nounPhrase;
  private final FreebaseEntity[] freebaseEntities;
  private final double[] freebaseConfidences;
  private final String[] nellCategories;
  private final double[] nellConfidences;

  public EntityMention(int spanStart, int spanEnd, String nounPhrase, FreebaseEntity[] freebaseEntities,
                       double[] freebaseConfidences, String[] nellCategories, double[] nellConfidences) {
    this.spanStart = spanStart;
    this.spanEnd = spanEnd;
    this.nounPhrase = Preconditions.checkNotNull(nounPhrase);
    this.freebaseEntities = Preconditions.checkNotNull(freebaseEntities);
    this.freebaseConfidences = Preconditions.checkNotNull(freebaseConfidences);
    Preconditions.checkArgument(freebaseEntities.length == freebaseConfidences.length);
    this.nellCategories = Preconditions.checkNotNull(nellCategories);
    this.nellConfidences = Preconditions.checkNotNull(nellConfidences);
    Preconditions.checkArgument(nellCategories.length == nellConfidences.length);
  }

  public static EntityMention parseFromXmlElement(Element xmlElement) {
    NodeList startTokenList = xmlElement.getElementsByTagName("startToken");
    NodeList endTokenList = xmlElement.getElementsByTagName("endToken");
    NodeList nounPhraseList = xmlElement.getElementsByTagName("nounPhrase");
    Preconditions.checkArgument(startTokenList.getLength() == 1);
    Preconditions.checkArgument(endTokenList.getLength() == 1);
    Preconditions.checkArgument(nounPhraseList.getLength() == 1);
    int startIndex = Integer.parseInt(startTokenList.item(0).getTextContent());
    int endIndex = Integer.parseInt(endTokenList.item(0).getTextContent());
    String nounPhrase = nounPhraseList.item(0).getTextContent();

    NodeList freebaseEntityList = xmlElement.getElementsByTagName("freebaseEntities");
    NodeList nellCategoryList = xmlElement.getElementsByTagName("nellCategories");

    List<FreebaseEntity> freebaseEntities = Lists.newArrayList();    
    List<Double> freebaseConfidences = Lists.newArrayList();
    if (freebaseEntityList.getLength() == 1) {
      NodeList entityList = ((Element) freebaseEntityList.item(0)).getChildNodes();
      for (int i = 0; i < entityList.getLength(); i++) {
        Element entityElement = (Element) entityList.item(i);
        if (entityElement.getNodeName().equals("entity")) {
          freebaseEntities.add(FreebaseEntity.parseFromXmlElement(entityElement));
          freebaseConfidences.add(Double.parseDouble(entityElement.getElementsByTagName(
              "confidence").item(0).getTextContent()));
        }
      }
    }

    List<String> nellCategories = Lists.newArrayList();
    List<Double> nellConfidences = Lists.newArrayList();
    if (nellCategoryList.getLength() == 1) {
      NodeList categoryList = ((Element) nellCategoryList.item(0)).getChildNodes();
      for (int i = 0; i < categoryList.getLength(); i++) {
        Element categoryElement = (Element) categoryList.item(i);
        if (categoryElement.getNodeName().equals("category")) {
          nellCategories.add(categoryElement.getElementsByTagName("categoryName")
              .item(0).getTextContent());
          nellConfidences.add(Double.parseDouble(categoryElement.getElementsByTagName("confidence")
              .item(0).getTextContent()));
        }
      }
    }
    
    return new EntityMention(startIndex, endIndex, nounPhrase,
        freebaseEntities.toArray(new FreebaseEntity[0]), Doubles.toArray(freebaseConfidences), 
        nellCategories.toArray(new String[0]), Doubles.toArray(nellConfidences));
  }

  public int getSpanStart() {
    return spanStart;
  }
  
  public int getSpanEnd() {
    return spanEnd;
  }
  
  public String getNounPhrase() {
    return nounPhrase;
  }

  public FreebaseEntity[] getFreebaseEntities() {
    return freebaseEntities;
  }
  
  public double[] getFreebaseConfidences() {
    return freebaseConfidences;
  }

  public String[] getNellCategories() {
    return nellCategories;
  }

  public double[] getNellConfidences() {
    return nellConfidences;
  }
  
  public static class FreebaseEntity {
    private final String id;
    private final String[] freebaseCategories;
    
    public FreebaseEntity(String id, String[] freebaseCategories) {
      this.id = id;
      this.freebaseCategories = freebaseCategories;
    }
    
    public static FreebaseEntity parseFromXmlElement(Element xmlElement) {
      String entityId = xmlElement.getElementsByTagName("entityId")
                                  .item(0).getTextContent();
      NodeList categoryList = xmlElement.getElementsByTagName("categories").item(0).getChildNodes();
      List<String> categories = Lists.newArrayList();
      for (int i = 0; i < categoryList.getLength(); i++) {
        categories.add(categoryList.item(i).getTextContent());        
      }
      return new FreebaseEntity(entityId, categories.toArray(new String[0]));
    }
    
    public String getId() {
      return id;
    }
    
    public String[] getFreebaseCategories() {
      return freebaseCategories;
    }
  }
}
