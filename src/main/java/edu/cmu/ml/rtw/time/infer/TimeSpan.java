/*
 * Holds a date interval whose IsWithinSpan accepts a date equal to either end or strictly between
 * them.
 */
package edu.cmu.ml.rtw.time.infer;

import java.util.Date;

public class TimeSpan {
	public Date startDate;
	public Date endDate;

	public TimeSpan(Date s, Date e) {
		startDate = s;
		endDate = e;
	}
	
	public boolean IsWithinSpan(Date d) {
		return (startDate.compareTo(d) == 0) || (endDate.compareTo(d) == 0) ||
				(startDate.before(d) && endDate.after(d));
	}
}
