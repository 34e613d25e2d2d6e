/*
 * Builds a classifier-based assessor for predicate instances. Its settings come from a properties
 * file chosen by config name, and it creates its prerequisite assessors by reflection. It supplies
 * the predicate's positive and negative instances as training candidates, and the inherited
 * training and assessment logic does the rest, reading instance feature defaults because
 * assessingPatterns is false.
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

public class ClassifierBasedInstanceAssessor extends ClassifierBasedAssessor {

	private static Logger log = Logger.getLogger(ClassifierBasedInstanceAssessor.class);
	
	private Properties properties;
	
	public ClassifierBasedInstanceAssessor(String configName) {
		// The file name is this class's full name, then the config name, then ".properties", so
		// each config gets its own settings file.
		properties = Properties.loadProperties(getClass().getName() + "." + configName + ".properties");
		
		this.prerequisiteAssessors = new ArrayList<CandidateAssessor>();
		
    folds = properties.getPropertyIntegerValue("folds");
    labelThreshold = properties.getPropertyDoubleValue("labelThreshold");
    classifierName = properties.getProperty("classifierName");
    featureNames = Arrays.asList(properties.getPropertyValueArray("featureNames"));
    assessingPatterns = false;
		List<String> prerequisiteAssessorNames = Arrays.asList(
				properties.getPropertyValueArray("prerequisiteAssessorNames"));
		// Each name is a simple class name in this package, created with its no-argument
		// constructor; a missing class or a failed cast is rethrown as a RuntimeException naming
		// the config and the class.
		for(String assrName : prerequisiteAssessorNames) {
		  String pkg = getClass().getPackage().getName();
      String assrClassName = pkg + "." + assrName;
		  try {
		    prerequisiteAssessors.add(
		        (CandidateAssessor)Class.forName(assrClassName).newInstance());
		  } catch (Exception e) {
		    throw new RuntimeException("Creating assessor given configName " + configName + 
		        " and using assrClassName " + assrClassName, e);
		  }
		}
		
		// The base class joins this prefix and classifierName with a dot when it first creates its
		// classifier during train.
		learnerNamePrefix = "edu.cmu.ml.rtw.classify";
	}

  @Override
  protected Collection<? extends Candidate> getNegativeCandidates(Predicate p) {
    // The base class labels a held-out candidate negative whenever it is not among the positives.
    return p.getNegativeInstances().values();
  }

  @Override
  protected Collection<? extends Candidate> getPositiveCandidates(Predicate p) {
    return p.getInstances().values();
  }
	
}
