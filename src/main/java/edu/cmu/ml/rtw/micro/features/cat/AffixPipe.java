/*
 * Adds prefix and suffix features of the belief's first argument to the instance's token sequence.
 * Spaces in the argument text become underscores first. Each configured length yields a PRE and a
 * SUF token only when the text is strictly longer than that length.
 */
package edu.cmu.ml.rtw.micro.features.cat;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Span;

public class AffixPipe extends Pipe {
	
	int[] affixLengths; 
	
	public AffixPipe(int[] affixLengths) {
		this.affixLengths = affixLengths; 
	}
	
	public AffixPipe() {
		this(new int[] {3,4});
	}

	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence)carrier.getData();
		Belief b = (Belief)carrier.getName();
		Span s = b.getArg(0);
		String w = s.getText().replace(" ", "_");
		int wlen = w.length();
		// With the default lengths {3,4}, "New York" becomes "New_York" (length 8) and yields
		// PRE=New, SUF=ork, PRE=New_ and SUF=York. A three-letter argument gets no length-3 pair.
		for(int j = 0; j < this.affixLengths.length; j++) {
			int alen = this.affixLengths[j];
			if (wlen > alen) {	
				ts.add("PRE=" + w.substring(0, alen).intern());
				ts.add("SUF=" + w.substring(wlen - alen, wlen).intern());
			}
		} 
		return carrier;
	}
}
