/*
 * Constituent that carries a fixed string, returned unchanged as both its text and root string.
 */
package edu.cmu.ml.rtw.users.nak.extractors.clausie;

public class TextConstituent extends Constituent {
  String text;

  public TextConstituent(String t, Type type) {
    super(type);
    this.text = t;
  }
  
  public String text() { return text; }
  public String rootString() { return text; }
}
