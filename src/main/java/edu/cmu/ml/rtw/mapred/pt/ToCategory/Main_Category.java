package edu.cmu.ml.rtw.mapred.pt.ToCategory;

import edu.cmu.ml.rtw.mapred.pt.misc.Log;

public class Main_Category {
	public static void main(String[] args) throws Exception {

		// Errors are logged and printed, then rethrown to the caller.
		try {
			AllPairs_Category.buildAllPairs();
		} catch (Exception e) {
			Log.send("\nError on handling options");
			e.printStackTrace();
			throw e;
		}

	}

}
