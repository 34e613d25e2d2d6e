package edu.cmu.ml.rtw.kbp2013.sf;

/**
 * The micro-level slot-filling classifier.  Its class name keys the settings file,
 * edu.cmu.ml.rtw.kbp2013.sf.SFClassifier.properties, that SFAggregator and SFProvFixer read.
 */
public class SFClassifier {
}
