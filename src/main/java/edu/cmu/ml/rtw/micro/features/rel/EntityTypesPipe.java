package edu.cmu.ml.rtw.micro.features.rel;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;

/* Adds features based on the entity types of the endpoints, read from the belief memo
 */ 
public class EntityTypesPipe extends Pipe {

  @Override
  public Instance pipe(Instance carrier) {
    TokenSequence ts = (TokenSequence) carrier.getData();
    Belief b = (Belief) carrier.getName();
    
    try {
      // The memo must hold at least two tab-separated fields. Each field drops a six-character
      // prefix and then lists comma-separated entries; only the text before the first colon of an
      // entry is used.
      String a[] = b.getMemo().split("\\t");
      String labels = a[0].substring(6);
      
      // Add features for first argument types
      for(String a1 : labels.split(",")) {
        String[] parts1 = a1.split(":");
        ts.add("ARG1_TYPE_=" + parts1[0]);
      }
      
      labels = a[1].substring(6);
      
      // Add features for second arguments
      for(String a2 : labels.split(",")) {
        String[] parts2 = a2.split(":");
        ts.add("ARG2_TYPE_=" + parts2[0]);
      }
    }

    catch (Exception e) { 
      // A short or malformed memo aborts the pipe. Any ARG1 features already added stay in the
      // sequence.
      throw new RuntimeException("Error extracting features for: " + b, e);
    }

    return carrier;
  }
}
