/*
 * Answers KeyTransform label queries from two maps given by the caller. It returns the stored set
 * itself for a known key and the immutable empty set otherwise, so callers must not modify the
 * results.
 */
package edu.cmu.ml.rtw.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MapKeyTransform implements KeyTransform {
    
    private Map<String,Set<String>> positiveLabels;
    private Map<String,Set<String>> negativeLabels;

    public MapKeyTransform(Map<String,Set<String>> positiveLabels,Map<String,Set<String>> negativeLabels) {
	this.positiveLabels = positiveLabels;
	this.negativeLabels = negativeLabels;
    }

    @Override
    public Set<String> getPositiveLabels(String str) {
	if (positiveLabels.containsKey(str)) {
	    return positiveLabels.get(str);
	} else {
	    return Collections.EMPTY_SET;
	}
    }

    @Override
    public Set<String> getNegativeLabels(String str) {
	if (negativeLabels.containsKey(str)) {
	    return negativeLabels.get(str);
	} else {
	    return Collections.EMPTY_SET;
	}
    }

}
