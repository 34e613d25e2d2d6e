/*
 * Appends one "CONTAINS=" token per lowercased word of the instance name, splitting on runs of
 * underscores; for example, "New__York" adds CONTAINS=new and CONTAINS=york.
 */
package edu.cmu.ml.rtw.clustering;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

public class TokenFeaturePipe extends Pipe {

  @Override
  public Instance pipe(Instance inst) {
    String nounPhrase = (String) inst.getName();
    TokenSequence ts = (TokenSequence) inst.getData();
    
    String[] words = nounPhrase.split("_+");
    
    for (int i = 0; i < words.length; i++) {
      ts.add("CONTAINS=" + words[i].toLowerCase());
    }
    return inst;
  }

}
