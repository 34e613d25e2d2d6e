package edu.cmu.ml.rtw.time.cots.infer;

import java.util.Date;

/**
 * A span has a start and end date
 *
 */
public class TimeSpan {
	public Date startDate;
	public Date endDate;
	public TimeSpan(Date s,Date e){
		startDate = s;
		endDate = e;
	}
	/**
	 * Compares millisecond instants. A span whose start is after its end matches only its two
	 * endpoints.
	 */
	public boolean IsWithinSpan(Date d){
		// inclusive of both the start and end dates
		if((startDate.compareTo(d)==0) || (endDate.compareTo(d)==0) ||(startDate.before(d) && endDate.after(d)))
			return true;
		return false;
	}
}
