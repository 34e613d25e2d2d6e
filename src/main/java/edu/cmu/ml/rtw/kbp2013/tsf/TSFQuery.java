package edu.cmu.ml.rtw.kbp2013.tsf;

import edu.cmu.ml.rtw.kbp2013.sf.SFQuery;

import java.util.List;

/**
 * Container for info about a temporal slot filling query from the KBP2013 challenge
 */
public class TSFQuery extends SFQuery{
	
	public String slot;

	public String arg2;

	/**
	 * Neither list is initialised here; both stay null until assigned.
	 */
	public List<TSFAnswer> answers;
	
	public List<TSFAnswer> predictions;

}
