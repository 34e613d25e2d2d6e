/*
 * Represents a path into the KB that holds no values of its own. Every query, iterator and scalar
 * accessor looks the path up through KbManipulation.getValue(this) on each call and forwards to
 * the returned value, so results match the KB contents at the moment of the call. The constructors
 * pass the path to RTWLocationBase. newRTWLocation returns a KbMLocation, so locations the base
 * class builds through it are of this type as well.
 */
package edu.cmu.ml.rtw.kb;

import java.util.List;

import org.apache.log4j.Logger;

public class KbMLocation extends RTWLocationBase implements RTWLocation {

	private static final Logger log = Logger.getLogger(RTWLocation.class);  


	@Override
	protected KbMLocation newRTWLocation(Object[] list) {
		return new KbMLocation(list);
	}
	
	public KbMLocation(Object... list) {
		super(list);
	}

	public KbMLocation(List<String> list) {
		super(list);
	}

	public KbMLocation(String[] list) {
		super(list);
	}
	
	// Query state
	@Override
	public int getNumValues() {
		return KbManipulation.getValue(this).getNumValues();
	}
	@Override
	public String dump() {
		return KbManipulation.getValue(this).dump();
	}
	@Override
	public boolean isEmpty() {
		return KbManipulation.getValue(this).isEmpty();
	}
	@Override
	public boolean isScalar() {
		return KbManipulation.getValue(this).isScalar();
	}
	@Override
	public boolean isString() {
		return KbManipulation.getValue(this).isString();
	}
	@Override
	public boolean isInt() {
		return KbManipulation.getValue(this).isInt();
	}
	@Override
	public boolean isDouble() {
		return KbManipulation.getValue(this).isDouble();
	}
	@Override
	public boolean isBool() {
		return KbManipulation.getValue(this).isBool();
	}
	public boolean isEntity() {
		return KbManipulation.getValue(this).isEntity();
	}

	// Iterators
	@Override
	public Iterable<RTWValue> iter() {
		return KbManipulation.getValue(this).iter();
	}
	@Override
	public Iterable<RTWBooleanValue> boolIter() {
		return KbManipulation.getValue(this).boolIter();
	}
	@Override
	public Iterable<RTWDoubleValue> doubleIter() {
		return KbManipulation.getValue(this).doubleIter();
	}
	@Override
	public Iterable<RTWIntegerValue> intIter() {
		return KbManipulation.getValue(this).intIter();
	}
	@Override
	public Iterable<RTWStringValue> stringIter() {
		return KbManipulation.getValue(this).stringIter();
	}
	public Iterable<Entity> entityIter() {
		return KbManipulation.getValue(this).entityIter();
	}


	// Scalar accessors ------------------
	@Override
	public RTWValue intoScalar() {
		return KbManipulation.getValue(this).intoScalar();
	}
	@Override
	public String intoString() {
		return KbManipulation.getValue(this).intoString();
	}
	@Override
	public Integer intoInt() {
		return KbManipulation.getValue(this).intoInt();
	}
	@Override
	public Double intoDouble() {
		return KbManipulation.getValue(this).intoDouble();
	}
	@Override
	public Boolean intoBool() {
		return KbManipulation.getValue(this).intoBool();
	}
	public Entity intoEntity() {
		return KbManipulation.getValue(this).intoEntity();
	}	
	
	// Scalar accessors that throw error on non-scalar
	@Override
	public RTWValue needScalar() {
		return KbManipulation.getValue(this).needScalar();
	}
	@Override
	public boolean needBool() {
		return KbManipulation.getValue(this).needBool();
	}
	@Override
	public double needDouble() {
		return KbManipulation.getValue(this).needDouble();
	}
	@Override
	public int needInt() {
		return KbManipulation.getValue(this).needInt();
	}
	@Override
	public String needString() {
		return KbManipulation.getValue(this).needString();
	}
	public Entity needEntity() {
		return KbManipulation.getValue(this).needEntity();
	}	

	// Query operations
	@Override
	public boolean contains(RTWValue v) {
		return KbManipulation.getValue(this).contains(v);
	}
	
}
