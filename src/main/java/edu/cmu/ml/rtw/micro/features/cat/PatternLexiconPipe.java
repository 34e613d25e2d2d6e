/*
 * Adds type features for a belief's first argument from a pattern lexicon. It takes the sentence
 * from the instance source, which is either a pair whose left side is the sentence or the sentence
 * itself. It then looks up each textual context found around that argument, and appends one scored
 * token per distinct type to the instance's token sequence.
 */
package edu.cmu.ml.rtw.micro.features.cat;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.patternbased.train.Factzor;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PatternLexiconPipe extends Pipe {

  String name = "PATT_";
  TypedLexicon pattLexicon;
  
  public PatternLexiconPipe(TypedLexicon lex) {
    pattLexicon = lex;
  }
  
  @Override
  public Instance pipe(Instance carrier) {
    
    Object src = carrier.getSource();
    Sentence sent = null;
    if(src instanceof Pair) {
      @SuppressWarnings("unchecked")
      Pair<Sentence, Collection<NounPhrase>> srcPr = (Pair<Sentence, Collection<NounPhrase>>)src;
      sent = srcPr.getLeft();
    }
    else if(src instanceof Sentence) {
      sent = (Sentence)carrier.getSource();
    }
    else
      throw new RuntimeException("invalid type of source: " + carrier);
    
    TokenSequence ts = (TokenSequence)carrier.getData();
    Belief b = (Belief)carrier.getName();
    // The sentence is attached to the belief's own first span before it is wrapped, so the belief
    // is changed in place, and the span carries its sentence into the context search.
    b.getArg(0).sent = sent;

    NounPhrase n = new NounPhrase(b.getArg(0));
    Set<String> types = new HashSet<String>();

    for(String pt : Factzor.findContexts(n, sent)) {

      Set<TypedLexicon.TypeAssociation> res = pattLexicon.get(pt);
      if(res == null)
        continue;
      for(TypedLexicon.TypeAssociation ta : res) {
        // Only the first association seen for a type is kept; a later context naming the same type
        // adds nothing, even with a higher score.
        if(types.contains(ta.type))
          continue;
        Token t = new Token(name + ta.type);
        t.setFeatureValue("conf", ta.score);
        ts.add(t);
        types.add(ta.type);
      } 
    }


    return carrier;
  }
}
