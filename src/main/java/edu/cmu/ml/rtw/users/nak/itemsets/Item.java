/*
 * Holds an item's integer id and its text; equals and compareTo look only at the id.
 */
package edu.cmu.ml.rtw.users.nak.itemsets;

public class Item implements Comparable<Item>{
  
  private String text;
  int id;
  
  public Item(int id, String txt){
    this.id = id;
    text = txt;
  }
  public void setText(String text){
    this.text = text;
  }
  public String text(){
    return text;
  }
  
  public boolean equals(Item i){
    return id == i.id;
  }
  @Override
  public int compareTo(Item i) {
    // Sorts by ascending id.
    if(id != i.id)
      return id > i.id ? 1 : -1;
    return 0;
  }

}
