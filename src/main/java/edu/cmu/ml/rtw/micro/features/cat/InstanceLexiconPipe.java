/*
 * Adds knowledge-base type features for the belief's first argument by looking its text up in a
 * TypedLexicon.
 */
package edu.cmu.ml.rtw.micro.features.cat;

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
	TypedLexicon instLex;

	public InstanceLexiconPipe(TypedLexicon lex) {
		this.instLex = lex;
	}

	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence)carrier.getData();
		Belief b = (Belief)carrier.getName();
		Span s = b.getArg(0);

		// The lookup key is the trimmed argument text with underscores turned back into spaces. A
		// null result leaves the instance unchanged.
		Set<TypedLexicon.TypeAssociation> res = instLex.get(s.getText().trim().replace("_", " "));
		if (res == null)
			return carrier;

		// Each type association becomes a token "INST_<type>" whose "conf" feature value carries
		// the association score. A type "city" with score 0.8, for example, gives token INST_city
		// with conf 0.8.
		for ( TypedLexicon.TypeAssociation ta : res ) {
			Token t = new Token(this.name + ta.type);
			t.setFeatureValue("conf", ta.score);
			ts.add(t); 
		}
		return carrier;
	}
}
