package edu.cmu.ml.rtw.morph;

/**
 * Names the settings shared by the orthographic category classifiers (CMC, CMC2, CMC3 and
 * LogRegCMC): each loads MorphologyEvaluator.properties and logs under this class.
 */
public class MorphologyEvaluator {
}
