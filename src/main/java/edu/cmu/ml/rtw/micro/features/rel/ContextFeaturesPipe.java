/*
 * Builds word n-gram features around both arguments of a two-argument belief. The arguments are
 * ordered by start token. For each argument, up to three words on either side are collected, with
 * an ARG1 or ARG2 marker standing in for the argument. Sliding 3- and 4-grams over that list
 * become string tokens.
 */
package edu.cmu.ml.rtw.micro.features.rel;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContextFeaturesPipe extends Pipe {
  public Instance pipe(Instance carrier) {
    TokenSequence ts = (TokenSequence)carrier.getData();
    Sentence sent = (Sentence)carrier.getSource();
    Belief b = (Belief)carrier.getName();
    boolean arg1First = true;
    
    Span firstSpan, secondSpan;
    if (b.getArg(0).startTokenIndex < b.getArg(1).startTokenIndex) {
      firstSpan = b.getArg(0);
      secondSpan = b.getArg(1);
    } else {
      arg1First = false;
      firstSpan = b.getArg(1);
      secondSpan = b.getArg(0);
    }
    
    // Limits keep each window from reaching into the other argument: the left argument stops
    // before the right one starts, and the right one starts after the left one ends.
    addContextFeatsAroundArg(sent, firstSpan, ts, arg1First ? "1" : "2", 0, secondSpan.startTokenIndex - 1);
    addContextFeatsAroundArg(sent, secondSpan, ts, arg1First ? "2" : "1", firstSpan.endTokenIndex + 1, 
      sent.size() - 1);
    
    return carrier;
  }
  
  public static void addContextFeatsAroundArg(Sentence sent, Span arg, TokenSequence ts, String argNum,
      int leftLimit, int rightLimit) {
    List<String> cf = new ArrayList<String>();
    
    String argFeat = "ARG" + argNum;
    
    for(int i = arg.startTokenIndex - 1, j = 1; i >= leftLimit && j <= 3; i--, j++) {
      String wd = sent.getWord(i);
      if(wd == null) 
        wd = "null";
      cf.add(wd);
    }
    
    // Left words were gathered nearest-first, so reversing puts them in sentence order ahead of
    // the marker.
    Collections.reverse(cf);
    cf.add(argFeat);
    
    for(int i = arg.endTokenIndex + 1, j = 1; i <= rightLimit && j <= 3; i++, j++) {
      String wd = sent.getWord(i);
      if(wd == null) 
        wd = "null";
      cf.add(wd);
    }
    
    // With only the marker and one word, no 3-gram fits, so nothing is added.
    if(cf.size() < 3)
      return;
    
    StringBuilder sb = new StringBuilder();
    // For cf = [a, b, ARG1, c, d] this adds a_b_ARG1, a_b_ARG1_c, b_ARG1_c, b_ARG1_c_d and
    // ARG1_c_d.
    for(int i = 0; i < cf.size() - 2; i++) {
      boolean argIncluded = false;
      if(i == cf.size() - 3 && i > 0 && cf.get(i-1).equals(argFeat)) {
        // last window right after the arg: replace its first word with the arg marker
        sb.append(argFeat + "__"); 
      }
      else {
        sb.append(cf.get(i));
        if(cf.get(i).equals(argFeat))
          argIncluded = true;
      }
      sb.append("_");
      sb.append(cf.get(i+1));
      if(cf.get(i+1).equals(argFeat))
        argIncluded = true;
      sb.append("_");
      if(i != 0 || argIncluded || cf.get(i+2).equals(argFeat)) {
        sb.append(cf.get(i+2));
        ts.add(sb.toString());  // on all but first window, or when arg in 3rd element, add 3-gram alone
      }
      else {
        // first window without the arg: add its first two words followed by the arg marker
        ts.add(sb.toString() + "__" + argFeat);
        sb.append(cf.get(i+2));
      }
      if(i < cf.size() - 3) {
        sb.append("_");
        sb.append(cf.get(i+3));
        ts.add(sb.toString());
      }  
      sb.delete(0, sb.length());
    }
  }
}
