/*
 * Prints three fixed label-to-number pairs from a sorted map, and returns a constant name from
 * getName.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.TreeMap;

public class NimbleAsAThimble {
  
  public String getName() {
    
    return "NimbleAsAThimble";
  }
  
  public static void main(String[] args) throws Exception {
    TreeMap<String,Double> map = new TreeMap<String,Double>();
    map.put("videogamesystem", 0.2 );
    map.put("politician", .7);
    map.put("chemical", .1);
    // TreeMap yields keys alphabetically, so chemical prints first and videogamesystem last.
    for(String k : map.keySet()) {
      System.out.println(k + " :" + map.get(k));
    }
  }

}
