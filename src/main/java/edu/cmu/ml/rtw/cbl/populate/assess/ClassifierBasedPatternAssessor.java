/*
 * Builds a classifier-based assessor for predicate patterns. Its settings come from a properties
 * file chosen by config name, and it creates its prerequisite assessors by reflection. It supplies
 * the predicate's positive and negative patterns as training candidates, and the inherited
 * training and assessment logic does the rest.
 */
package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ClassifierBasedPatternAssessor extends ClassifierBasedAssessor {

	private static Logger log = Logger.getLogger(ClassifierBasedPatternAssessor.class);
	
	private Properties properties;
	
	public ClassifierBasedPatternAssessor(String configName) {
		// The file name is this class's full name, then the config name, then ".properties".
		properties = Properties.loadProperties(getClass().getName() + "." + configName + 
		    ".properties");
		
		this.prerequisiteAssessors = new ArrayList<CandidateAssessor>();
		
    folds = properties.getPropertyIntegerValue("folds");
    classifierName = properties.getProperty("classifierName");
    featureNames = Arrays.asList(properties.getPropertyValueArray("featureNames"));
    // Makes the base class select features from, and fall back on, the predicate's pattern feature
    // defaults.
    assessingPatterns = true;
		List<String> prerequisiteAssessorNames = Arrays.asList(
				properties.getPropertyValueArray("prerequisiteAssessorNames"));
		// Each name is a simple class name in this package, created with its no-argument
		// constructor; a failure is rethrown with the config and class name.
		for(String assrName : prerequisiteAssessorNames) {
		  String pkg = getClass().getPackage().getName();
      String assrClassName = pkg + "." + assrName;
		  try {
		    prerequisiteAssessors.add(
		        (CandidateAssessor)Class.forName(assrClassName).newInstance());
		  } catch (Exception e) {
		    throw new RuntimeException("ClassifierBasedPatternAssessor given configName " + 
		        configName + " and using assrClassName " + assrClassName, e);
		  }
		}
		
		learnerNamePrefix = "edu.cmu.ml.rtw.classify";
	}

  @Override
  protected Collection<? extends Candidate> getNegativeCandidates(Predicate p) {
    return p.getNegativePatterns().values();
  }

  @Override
  protected Collection<? extends Candidate> getPositiveCandidates(Predicate p) {
    // These candidates are the positive class (label 1) in the base class's training examples.
    return p.getPatterns().values();
  }
	
}
