/*
 * Contract for extracting noun-phrase mentions from one parsed sentence.
 */
package edu.cmu.ml.rtw.micro.nps;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;

import java.util.List;

public interface NpFinder {

	public List<NounPhrase> findNps(Sentence sent);
}
