/*
 * Replaces the instance data with a word-shape string built from the source paragraphs, collapsing
 * each run of capitals, lowercase letters, digits or punctuation into a single symbol.
 */
package edu.cmu.ml.rtw.readability.features;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;

import java.util.ArrayList;

public class CharSequenceShaper extends Pipe {

  @SuppressWarnings("unchecked")
  @Override
  public Instance pipe(Instance carrier) {
    ArrayList<String> pars = (ArrayList<String>)carrier.getSource();
    StringBuffer sb = new StringBuffer();
    for(String string : pars) {
      String tokens[] = string.split("\\b");
      // For example "Hello" becomes "Aa" and "42." splits into "0" and "x"; whitespace tokens pass
      // through unchanged, and every token is followed by a space.
      for(String tok : tokens) sb.append(tok.replaceAll("[A-Z]+", "A").replaceAll("[a-z]+", "a").replaceAll("[0-9]+", "0").replaceAll("\\p{Punct}+", "x") + " ");
    }
    carrier.setData(sb.toString());
    return carrier;
  }

}
