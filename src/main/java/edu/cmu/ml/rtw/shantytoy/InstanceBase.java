/*
 * Holds an instance's predicate, score and two arguments, each argument kept either as a quoted
 * string or as an RTWValue entity. toString renders them, and instanceBaseCopyInto lets a
 * subclass's makeCopy copy these fields.
 */
package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.kb.RTWValue;

/**  Common code for any concrete subclass of Instance
 * */
public abstract class InstanceBase implements Instance
{
	protected RTWValue predicate = null;
	/**
	 * NaN until setScore is called; toString then prints "NaN" through the %.4f format.
	 */
	protected double score = Double.NaN;
	
	protected String arg1 = null;
	protected RTWValue ent1 = null;
	protected String arg2 = null;
	protected RTWValue ent2;
	
	public RTWValue getPredicate()
	{
		return predicate;
	}
	
	public void setPredicate(RTWValue predicate)
	{
		this.predicate = predicate;
	}
	
	public double getScore() {
		return score;
	}
	
	public void setScore(double score) {
		this.score = score;
	}
	
	public String getArg1()
	{
		return arg1;
	}
	
	public RTWValue getEnt1()
	{
		return ent1;
	}
	
	public void setArg1(String arg1)
	{
		this.arg1 = arg1;
		// Setting one form of an argument clears the other, so at most one of arg1 and ent1 is
		// non-null.
		ent1 = null;
	}
	
	public void setEnt1(RTWValue ent1)
	{
		this.arg1 = null;
		this.ent1 = ent1;
	}
	
	public String getArg2() {
		return arg2;
	}
	
	public RTWValue getEnt2()
	{
		return ent2;
	}
	
	public void setArg2(String arg2)
	{
		this.arg2 = arg2;
		this.ent2 = null;
	}
	
	public void setEnt2(RTWValue ent2)
	{
		this.arg2 = null;
		this.ent2 = ent2;
	}
	
	@Override
	abstract public String getCompoundProvenance();
	
	@Override
	public String toString()
	{
		String s1, s2;
		if (ent1 == null) {
			if (arg1 == null)
				s1 = "<null>";
			else
				s1 = "\"" + arg1 + "\"";
		} else
			s1  = ent1.toString();
		// When both forms of the second argument are null, s2 stays null and the ", " part is left
		// out, giving for example "[p ("x") 0.5000]".
		if (ent2 == null) {
			if (arg2 == null)
				s2 = null;
			else
				s2 = "\"" + arg2 + "\"";
		} else
			s2  = ent2.toString();
		StringBuilder sb = new StringBuilder();
		sb.append("[")
			.append(predicate).append(" (").append(s1);
		if (s2 != null)
			sb.append(", ").append(s2);
		sb.append(")")
			.append(String.format(" %.4f]", score));
		return sb.toString();
	}
	
	/**
	 * Field assignment copies references, so dst shares the same predicate and entity objects.
	 */
	protected void instanceBaseCopyInto(InstanceBase dst)
	{
		dst.predicate = predicate;
		dst.score = score;
		dst.arg1 = arg1;
		dst.ent1 = ent1;
		dst.arg2 = arg2;
		dst.ent2 = ent2;
	}
}
