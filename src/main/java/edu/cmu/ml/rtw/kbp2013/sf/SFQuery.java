package edu.cmu.ml.rtw.kbp2013.sf;

import java.util.List;
import java.util.Set;

/**
 * A data class for holding all information about a particular entity
 * query in a slot filling task.
 */
public class SFQuery {
  // Properties of the query itself
  public String id;
  public String arg1;
  public String docid;
  public int arg1Begin;
  public int arg1End;
  public String entType;

  public String nodeID;

  // relations to be ignored for this query
  public Set<String> ignoreRelations;

  // known answers
  public List<SFAnswer> answers;

  // answers used only for evaluation
  public List<SFAnswer> evalOnlyAnswers;

  // answers known to be wrong
  public List<SFAnswer> wrongAnswers;

  // the predicted answers
  public List<SFAnswer> predictions;

  // predictions that could not be assessed
  public List<SFAnswer> unassessablePredictions;
}
