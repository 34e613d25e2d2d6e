/*
 * Holds an ordered list of Items with support counts per pattern, and builds longer itemsets by
 * joining two that share all but their last item. Support maps a pattern id to how often the
 * itemset was seen for it, and both constructors start that pattern at 1. equals and compareTo
 * compare items position by position by reference. Several string forms (ids, texts, cleaned text,
 * display) serve as keys or output.
 */
package edu.cmu.ml.rtw.users.nak.itemsets;

import edu.cmu.ml.rtw.users.nak.util.FinalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Itemset implements Comparable<Itemset> {

  private List<Item> items = new ArrayList<Item>();
  /**
   * Pattern id to occurrence count; size() is the number of distinct patterns.
   */
  private HashMap<Integer, Integer> support = new HashMap<Integer, Integer>();
  private int id;

  /**
   * Items are copied into this itemset's own list.
   */
  public Itemset(int patternid, Item... items) {
    for (Item e: items) {
      this.items.add(e);
    }
    support.put(patternid, 1);
  }

  public Itemset(int patternid, List<Item> items) {
    for (Item e : items) {
      this.items.add(e);
    }
    support.put(patternid, 1);
  }

  public int id() {
    return id;
  }
  public void setId(int id) {
    this.id = id;
  }

  public HashMap<Integer, Integer> support() {
    return support;
  }
  public void addSupport(int patternid) {
    if (support.get(patternid) == null) {
      support.put(patternid, 1);
    } else {
      support.put(patternid, support.get(patternid) + 1);
    }
  }
  public void addNegativeSupport(int patternid) {
  }
  public List<Item> items() {
    return items;
  }
  public void setItem(int pos, Item item) {
    items.set(pos, item);
  }

  public void addItem(Item item) {
    items.add(item);
  }

  /**
   * contains calls Object.equals, which Item does not override (its equals takes an Item), so only
   * the same Item objects count as duplicates.
   */
  public void addItems(ArrayList<Item> items) {
    for (Item item : items) {
      if (!this.items.contains(item)) {
        this.items.add(item);
      }
    }
  }

  /**
   * Ids, each followed by "_", e.g. ids 3 and 7 give "3_7_".
   */
  public String hash() {
    StringBuilder b = new StringBuilder("");
    for (Item item : items) {
      b.append(item.id + "_");
    }
    return b.toString();
  }

  public String texthash() {
    StringBuilder b = new StringBuilder("");
    for (Item item : items) {
      b.append(item.text() + " ");
    }
    return b.toString().trim();
  }

  /**
   * Keeps "[[" tags as they are, strips other words to letters and @, and keeps those only if they
   * start lowercase. If every kept word is a tag, or none is kept, it returns "". E.g.
   * "[[X]]","Paris","of,"" gives "[[X]] of".
   */
  public String textHashCleanItemset() {
    StringBuilder b = new StringBuilder("");
    int tags = 0;
    int words = 0;
    for (Item item : items) {
      String word = item.text();
      if (word.startsWith("[[")) {
        b.append(word + " ");
        tags++;
        words ++;
      }else {
        word = word.replaceAll("[^a-zA-Z@]","");
        //check for starting lower case
        if(word.length() > 0 && Character.isLowerCase(word.charAt(0))){
          b.append(word + " ");
          words ++;
        }
      }
    }
    if (tags == words)
      return "";
    return b.toString().trim();
  }

  /**
   * Items are compared with !=, so equal lists must hold the same Item objects.
   */
  public boolean equals(Itemset itemset) {
    if (itemset.items.size() != items.size()) return false;
    for(int j = 0; j < itemset.items.size(); j++){
      if (items.get(j) != itemset.items.get(j)) return false;
    }
    return true;
  }

  /**
   * Returns 0 for the same items in the same order and -1 for anything else, whichever side is
   * larger.
   */
  public int compareTo(Itemset itemset) {
    if (itemset.items.size() != items.size()) return -1;
    for(int j = 0; j < itemset.items.size(); j++){
      if (items.get(j) != itemset.items.get(j)) return -1;
    }
    return 0;
  }

  /**
   * True when every item is "*", and also for an empty itemset.
   */
  public boolean isWildCard() {
    for(Item t: items){
      if (t.text().compareTo("*") != 0)
        return false;
    }
    return true;
  }

  public boolean isStopwordItemset() { 
    for (Item t: items) {
      String word = t.text();
      word = word.replaceAll("[^a-zA-Z@]","");
    	// Returns false at the first content word: not a stopword in either list after stripping,
    	// not "*", not empty, not a tag, not capitalized and not "SUBJ".
    	if(!FinalData.stopWords.contains(word.trim()) &&
          t.text().compareTo("*") != 0 &&
          !FinalData.otherStopwords.contains(word.trim()) && 
          word.trim().length() != 0 && 
          !t.text().startsWith("[[") &&
        !Character.isUpperCase(t.text().charAt(0)) &&
        t.text().compareTo("SUBJ") != 0)
        return false;
    }
    return true;
  }

  /**
   * null gives false, and the empty string gives true.
   */
  public static boolean isUpperCaseOnly (String str) {

    if (str == null) {
      return false;
    }

    int sz = str.length();

    for (int i = 0; i < sz; i++) {

      if (!Character.isUpperCase(str.charAt(i))) {
        return false;
      }

    }

    return true;
  }

  /**
   * Gives s1's items plus s2's last item, e.g. [a,b] and [a,c] give [a,b,c]; the pattern's support
   * ends at 2, since the constructor sets 1 and addSupport adds 1.
   */
  public static Itemset joinItemsets(int patternid, Itemset s1, Itemset s2) {
    Itemset result = null;
    result = new Itemset(patternid, s1.items());
    result.addItem(s2.items().get(s2.items().size() - 1));
    result.addSupport(patternid);
    return result;
  }

  /**
   * True when sizes match and every item but the last is the same object; any two single-item sets
   * pass.
   */
  public boolean differInLastItem(Itemset s2) {
    if (items.size() != s2.items().size()) return false;
    for (int i = 0; i < items.size() - 1; i++) {
      if (items().get(i) != s2.items().get(i))
        return false;
    }
    return true;
  }

  public String write() {
    StringBuilder b = new StringBuilder("[");
    for(Item t: items)
      b.append(t.text()+" ");

    b.append("]");
    // trim removes only outer spaces, so [a,b] gives "[a b ]".
    return b.toString().trim();
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder("[Itemset: "+id+"] ");
    for(Item t: items)
      b.append(t.text()+"|");
    // Drops the trailing "|" (or the header's space when there are no items) before adding the
    // distinct pattern count.
    b.deleteCharAt(b.length() - 1);
    b.append("\t["+support().size()+"]");
    b.append("\n");
    return b.toString();
  }
  
}
