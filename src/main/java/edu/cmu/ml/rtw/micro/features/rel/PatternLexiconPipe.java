/*
 * Looks up word windows around a two-argument belief in one of two typed pattern lexicons, chosen
 * by which argument comes first. In each window the argument spans are replaced by the
 * placeholders arg1 and arg2. Each hit adds a feature of the form PATT_<type>=<pattern with
 * underscores>.
 */
package edu.cmu.ml.rtw.micro.features.rel;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;

import java.util.Set;

public class PatternLexiconPipe extends Pipe {
	String name = "PATT_";
	TypedLexicon arg1arg2patterns;
	TypedLexicon arg2arg1patterns;
	
	public PatternLexiconPipe(TypedLexicon arg1arg2patterns, TypedLexicon arg2arg1patterns) {
		this.arg1arg2patterns = arg1arg2patterns;
		this.arg2arg1patterns = arg2arg1patterns;
	}
	
	@Override
	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence)carrier.getData();
		Sentence sent = (Sentence)carrier.getSource();
		Belief b = (Belief)carrier.getName();
		boolean arg1First = true;

		Span firstSpan;
		Span secondSpan;
		// When both spans start at the same token, the else branch runs and arg2 is treated as
		// first.
		if (b.getArg(0).startTokenIndex < b.getArg(1).startTokenIndex) {
			firstSpan = b.getArg(0);
			secondSpan = b.getArg(1);
		}
		else {
			firstSpan = b.getArg(1);
			secondSpan = b.getArg(0);
			arg1First = false;
		}
		
		boolean addedGeneric = false;
		// Windows start from up to five tokens before the first span through its start, and each
		// one grows a token at a time until five tokens past the second span. Every prefix is
		// looked up. For example, with the first span at token 2, start values -3 to -1 are
		// skipped and windows start at tokens 0, 1 and 2.
		for (int i = firstSpan.startTokenIndex - 5; i <= firstSpan.startTokenIndex; i++) {	
			// Skip ahead to the sentence start
			if (i < 0) {
				// With i set to -1, the loop's i++ jumps straight to index 0.
				i = -1;
			}
			else {
				StringBuilder context = new StringBuilder();
				for (int j = i; j <= secondSpan.endTokenIndex + 5 && j < sent.size(); j++) {
					if (context.length() > 0) context.append(" ");					
					if (j == firstSpan.startTokenIndex) {
						context.append(arg1First ? "arg1" : "arg2");
						// Moving j to the span's end makes the loop continue after the span, so
						// the whole argument becomes one placeholder.
						j = firstSpan.endTokenIndex;
					}
					else if (j == secondSpan.startTokenIndex) {
						context.append(arg1First ? "arg2" : "arg1");
						j = secondSpan.endTokenIndex;
					}
					else
						context.append(sent.getWord(j));
					
					String str = context.toString();
					Set<TypedLexicon.TypeAssociation> res = arg1First ? arg1arg2patterns.get(str) : arg2arg1patterns.get(str);
					if (res != null) {
						for (TypedLexicon.TypeAssociation ta : res) {
							ts.add(this.name + ta.type + "=" + str.replace(' ', '_'));
							// The generic PATT_<type> feature is added only once per instance, for
							// the first type of the first match found.
							if (!addedGeneric) {
								ts.add(this.name + ta.type);
								addedGeneric = true;
							}
						}
					}
				}
			}
		}
		
		return carrier;
	}
}
