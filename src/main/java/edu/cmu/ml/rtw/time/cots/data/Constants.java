/*
 * Shared string constants and the temporal relation enum: constraint-type tags, field delimiters,
 * and the keys under which score series are stored in a fact's property map.
 */
package edu.cmu.ml.rtw.time.cots.data;

public class Constants {
	/**
	 * SimpleDateFormat pattern; "HH" is the 24-hour field, as in the standard date string
	 * form.
	 */
	public static final String dateToStringFormat = "EEE MMM dd HH:mm:ss zzz yyyy";

	public static final String _kNoConstraintType = "NO_CONSTRAINT";
	public static final String _kFunctionalConstraintType = "FUNCTIONAL";
	public static final String _kPointConstraintType = "POINT";
	public static final String _kSingleBeginConstraintType = "SINGLE_SPAN";
	public static final String _kInterRelationConstraintType = "INTER_REL";
		
	public static final String _kInterRelationDelim = ":";
	public static final String _kWithinRelationDelim = ",";
	public static final String _kDelim = "\t";

    /**
     * These are keys into Fact.properties; FactGraph.PrintGraph reads the Google key and casts its
     * value to TimeSeries.
     */
    public static final String _kGoogleScoresIdentifier = "GOOG_SCORES";
    public static final String _kGigawordScoresIdentifier = "GIGA_SCORES";
    public static final String _kCombinedScoresIdentifier = "COMBO_SCORES";

	/**
	 * The loaders in this package create only BEFORE, AFTER and DURING edges.
	 */
	public enum TemporalRelationType {
		BEFORE, DURING, AFTER, ALIGNED, MUTEX
	}

}
