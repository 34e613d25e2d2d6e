package edu.cmu.ml.rtw.util;

import java.util.Set;

/**
 * Interface for transforming a key into a set of positive/negative labels.
 */
public interface KeyTransform {
    /**
     * Each method returns the label set for one key string. MapKeyTransform returns an empty set
     * for an unknown key.
     */
    public Set<String> getPositiveLabels(String str);
    public Set<String> getNegativeLabels(String str);
}
