/*
 * Scores a candidate location against a query string using the HMM and regression model stored for
 * a type. The HMM's Viterbi alignment of the query with the location's clean name feeds the
 * regression's distance estimate, and the alignment and distance together form the returned
 * GeoPrediction.
 */
package edu.cmu.ml.rtw.latlong.geoNames;

import Structures.wordAlignmentHMM.AbbvGapsHMM;
import Structures.wordAlignmentHMM.HmmAlignment;
import Structures.wordAlignmentHMM.LocationPair;

import geoNames.GeoLoc;
import geoNames.GeoModel;
import geoNames.GeoPrediction;
import geoNames.RegressionModel;

/**
 * Geocoding model that makes predictions using the HMM and regression model for a given type.
 */

public class MultiModel extends GeoModel {

	public GeoPrediction predict(String type, GeoLoc matchLocation, String query) 
	{
		return predict(_typeHMM.get(type), _typeReg.get(type), matchLocation, query);
	}

	public GeoPrediction predict(AbbvGapsHMM hmm, RegressionModel reg, GeoLoc matchLocation, String query)
	{
		LocationPair pair = new LocationPair(query, matchLocation.getCleanName());
		HmmAlignment alignment = hmm.viterbi(pair);
		Double distance = reg.predict(pair, alignment);

		return new GeoPrediction(alignment, distance);
	}
}
