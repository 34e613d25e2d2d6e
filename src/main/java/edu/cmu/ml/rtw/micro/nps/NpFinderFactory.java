/*
 * Builds an NpFinder reflectively from a class name; any failure becomes RuntimeException.
 */
package edu.cmu.ml.rtw.micro.nps;

public class NpFinderFactory {

	public static NpFinder createNpFinder(String className) {
		try {
			return (NpFinder) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
