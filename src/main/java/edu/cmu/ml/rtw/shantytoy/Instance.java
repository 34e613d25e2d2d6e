package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.kb.RTWValue;

/**  A single assertion about the truth of a relation between one or two things.
 */
public interface Instance
{
	public RTWValue getPredicate();
	public void setPredicate(RTWValue predicate);
	public double getScore();
	public void setScore(double score);
	
	public String getArg1();
	public RTWValue getEnt1();
	public void setArg1(String arg1);
	public void setEnt1(RTWValue ent1);
	
	public String getArg2();
	public RTWValue getEnt2();
	public void setArg2(String arg2);
	public void setEnt2(RTWValue ent2);
	
	public String getCompoundProvenance();
	
	public String toString();
	
	/** Returns a copy of this instance. */
	public Instance makeCopy();
}
