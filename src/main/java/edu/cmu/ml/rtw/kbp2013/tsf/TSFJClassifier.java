package edu.cmu.ml.rtw.kbp2013.tsf;

/**
 * The micro-level temporal slot-filling classifier.  Its class name keys the settings file,
 * edu.cmu.ml.rtw.kbp2013.tsf.TSFJClassifier.properties, that TSFAggregator, TSFProvFixer and
 * TSFUtils read.
 */
public class TSFJClassifier {
}
