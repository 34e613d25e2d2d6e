/*
 * Adds one row's features to the instance's vector: a binary category feature, the promotion
 * iteration and probability as real values, and source features. The source features take the text
 * inside the Source column's last parentheses, first whole and then split on commas, with CBL
 * renamed CPL and Morph renamed CMC.
 */
package edu.cmu.ml.rtw.active;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;

import java.util.HashMap;

public class NELLFeatures extends Pipe {
	private static final long serialVersionUID = 1L;

	@Override
	public Instance pipe (Instance carrier) {
		AugmentableFeatureVector fv = (AugmentableFeatureVector) carrier.getData();
		HashMap<String, String> src = (HashMap<String, String>) carrier.getSource();
		try {
			fv.add("CAT="+src.get("Value"),1);
			fv.add("ITER",Double.parseDouble(src.get("Iteration of Promotion")));
			fv.add("CONF",Double.parseDouble(src.get("Probability")));
			String mySrc = src.get("Source").replaceAll("^.*\\(","").replaceAll("\\).*$","").replace("CBL","CPL").replace("Morph","CMC");  
			fv.add("SRC="+mySrc,1);
			for (String string : mySrc.split(",")) {
				fv.add("SRC="+string,1);
			}
		} catch (NumberFormatException nfe) {
			// If a number fails to parse, the row is printed and the instance keeps only the
			// features added before the failure.
			System.out.println("##################");
			for (String key : src.keySet()) 
				System.out.println(key+" :\t"+src.get(key));
			nfe.printStackTrace();
		}

		return(carrier); 
	}
}
