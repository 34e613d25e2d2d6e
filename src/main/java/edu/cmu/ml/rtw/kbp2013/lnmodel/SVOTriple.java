/*
 * Holds one extracted triple of arg1, predicate and arg2 with an optional source sentence, which
 * defaults to the empty string.
 */
package edu.cmu.ml.rtw.kbp2013.lnmodel;

public class SVOTriple {
  protected String arg1;
  protected String predicate;
  protected String arg2;
  protected String sentence = "";

  public SVOTriple(String arg1, String predicate, String arg2){
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.predicate = predicate;
  }

  public SVOTriple(String arg1, String predicate, String arg2, String sentence){
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.predicate = predicate;
    this.sentence = sentence;
  }

  /**
   * Reads tab fields in the order arg1, arg2, predicate, then an optional sentence, whereas
   * toString writes arg1, predicate, arg2. Fewer than three fields throws
   * ArrayIndexOutOfBoundsException.
   */
  public SVOTriple(String text){
    String[] parts = text.split("\t");
    this.arg1 = parts[0];
    this.arg2 = parts[1];
    this.predicate = parts[2];
    if(parts.length>3){
      this.sentence = parts[3];
    }
  }

  public String getArg1(){
    return this.arg1;
  }

  public String getArg2(){
    return this.arg2;
  }

  public String getPredicate(){
    return this.predicate;
  }

  public String getSentence(){
    return sentence;
  }

  public void setArg1(String arg1){
    this.arg1 = arg1;
  }

  public void setArg2(String arg2){
    this.arg2 = arg2;
  }

  public void setSentence(String sentence){
    this.sentence = sentence;
  }

  public void setPredicate(String predicate){
    this.predicate = predicate;
  }

  @Override
  public String toString(){
    // The sentence is not included in this output.
    return this.arg1+"\t"+this.predicate+"\t"+this.arg2;
  }

}
