/*
 * Adds lexicon features for a two-argument belief from three lookups: the pair text joined as arg1
 * || arg2 in the instance lexicon, and each argument's text alone in its own lexicon. Each
 * matching type becomes a token carrying its score as conf, suffixed _ARG1 or _ARG2 for the
 * single-argument lookups.
 */
package edu.cmu.ml.rtw.micro.features.rel;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;

import java.util.Set;

public class InstanceLexiconPipe extends Pipe {
  String name = "INST_";
  TypedLexicon lex;
  /**
   * These empty defaults are replaced by the constructor's arguments.
   */
  TypedLexicon arg1s = new TypedLexicon();
  TypedLexicon arg2s = new TypedLexicon();
  
  public InstanceLexiconPipe(TypedLexicon instLexicon, TypedLexicon arg1s, TypedLexicon arg2s) {
    this.lex = instLexicon;
    this.arg1s = arg1s;
    this.arg2s = arg2s;
  }
  
  public Instance pipe(Instance carrier) {
    TokenSequence ts = (TokenSequence)carrier.getData();
    Belief b = (Belief)carrier.getName();

    Span span1 = b.getArg(0);
    Span span2 = b.getArg(1);
    
    StringBuilder inst = new StringBuilder();
    inst.append(span1.text);
    inst.append(" || ");
    inst.append(span2.text);
    
    // State whole instance
    Set<TypedLexicon.TypeAssociation> res = lex.get(inst.toString());
    // A null lookup means no entry and adds nothing; types repeated across the three lookups are
    // not filtered, so one type can yield several tokens.
    if(res != null) {
      for(TypedLexicon.TypeAssociation ta : res) {
        Token t = new Token(name + ta.type);
        t.setFeatureValue("conf", ta.score);
        ts.add(t);
      } 
    }
    
    res = arg1s.get(span1.getText());
    if(res != null) {
      for(TypedLexicon.TypeAssociation ta : res) {
        Token t = new Token(name + ta.type + "_ARG1");
        t.setFeatureValue("conf", ta.score);
        ts.add(t);
      } 
    }
    
    res = arg2s.get(span2.getText());
    if(res != null) {
      for(TypedLexicon.TypeAssociation ta : res) {
        Token t = new Token(name + ta.type + "_ARG2");
        t.setFeatureValue("conf", ta.score);
        ts.add(t);
      } 
    }
    
    
    return carrier;
  }
}
