/*
 * Tests whether a date lies between startDate and endDate, counting both endpoints as inside the
 * span.
 */
package edu.cmu.ml.rtw.time.cots.data;

import java.util.Date;

public class TimeSpan
{
  public Date startDate, endDate;
  
  public TimeSpan(Date s, Date e)
  {
    startDate = s;
    endDate = e;
  }
  
  public boolean IsWithinSpan(Date d)
  {
    return (startDate.compareTo(d) == 0) || (endDate.compareTo(d) == 0) || (startDate.before(d) && endDate.after(d));
  }
}
