package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;

/**
 * An Integrator integrates the outputs of different components together and writes
 * the result to the given Theo command output stream.
 */
public interface Integrator {

	/**
	 * The caller supplies iteration and dateString. MBLCore passes the values from its
	 * TinkerToyServices.
	 */
	public void integrate(TheoCommandOutputStream theoOut, int iteration, String dateString);

}
