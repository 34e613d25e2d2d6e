package edu.cmu.ml.rtw.latlong;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class BasicGeoLoc implements GeoLoc {
  
  private static final  Logger            log = Logger.getLogger(BasicGeoLoc.class);
  static DecimalFormat form = new DecimalFormat("0.0000000000000");
  static DecimalFormat exForm = new DecimalFormat("0.000");
  public                   Locator.WeightedAccumulator    lat = new Locator.WeightedAccumulator(); 
  public                   Locator.WeightedAccumulator    lon = new Locator.WeightedAccumulator(); 
  public                   int                    count     = 0;
  public                   ArrayList<String> explanation = null;
  private                  int                    EXPLANATION_SIZE;

  public int getCount() {
    return this.count;
  }
  
  public BasicGeoLoc(int explanationSize) {
    this.EXPLANATION_SIZE = explanationSize;
    this.explanation = new ArrayList<>(EXPLANATION_SIZE);
  }
  
  /** Add a location with a predetermined weight */
  public void add(String aMatch, double aLat, double aLon, double wt) {
    if (this.explanation.size() < this.EXPLANATION_SIZE)
      this.explanation.add(aMatch + "@" + exForm.format(aLat) + "," + exForm.format(aLon));

    this.lat.add(aLat, wt);
    this.lon.add(aLon, wt);

    // check for problem:
    if(this.lat.variance() < 0.0 || this.lon.variance() < 0.0) {
      log.error("Adding this location made the accumulator choke: " + Math.min(lat.variance(), lon.variance())
          + " " + aMatch + " " + wt + "@ " + aLat + ", " + aLon);
    }
    
    this.count++;
  }
  
  /** Empty the accumulating location */
  public void clear() {
    lat.clear();
    lon.clear();
    explanation.clear();
    count = 0;
  }

  /** Variance in miles.
      The larger of the latitude and longitude variances, scaled by 69 miles per degree (squared).
  */
  public double varInMiles() {
    return Math.max(this.lat.variance(), this.lon.variance()) * 69 * 69;
  }
  
  public String[] asCols() {
    if (this.count == 0) 
      return new String[0];
    
    double x = -1;
    double y = -1;
    double varx = 0, vary = 0;
    double varmi = 0;
    x = this.lat.mean();
    y = this.lon.mean();
    if (this.count > 1) {
      varx = this.lat.variance();
      vary = this.lon.variance();
      varmi = this.varInMiles();
    }
    return new String[]{
        form.format(varmi)
        + "\t" + form.format(varx) 
        + "\t" + form.format(vary) 
        + "\t" + form.format(x) 
        + "\t" + form.format(y)
        + "\t" + count
        + "\t" + explanationString()
    };
  }
  
  /** @return latitude -- except when count == 0, then we return -1
   * 
   */
  public double getLat() {
    return (this.count > 0 ? this.lat.mean() : -1);
  }

  /** @return longitude -- except when count == 0, then we return -1
  */
  public double getLon() {
    return (this.count > 0 ? this.lon.mean() : -1);
  }
  
  /** @return variance along the latitude axis, degrees^2
   */
  public double getVarLat() {
    return (this.count > 1 ? this.lat.variance() : 0);
  }
  
  /** @return variance along the longitude axis, degrees^2
   */
  public double getVarLon() {
    return (this.count > 1 ? this.lon.variance() : 0);
  }
  
  /** Concatenate all the matched variables' latlong.
   *  
   * @return tab-separated string
   */
  String explanationString() {
    StringBuffer buf = new StringBuffer("");
    
    for (int i = 0; i < explanation.size(); i++) {
      if (buf.length() > 0)
        buf.append("\t");
      buf.append(explanation.get(i));
    }
    return buf.toString();
  }
  
  /* Output the location and its variance for interactive debugging.
   */
  public String toString() {
    if (this.count == 0) {
      return "[Geo n=0]";
    }
    else if (this.count == 1) {
      return "[Geo n=1" 
      + " lat=" + this.lat.mean()
      + " lon=" + this.lon.mean() + "]";
    }
    
    
    StringBuffer buf = new StringBuffer("");
    
    buf.append("[Geo");
    buf.append(" var=").append(this.varInMiles());
    buf.append(" var(lat)=").append(this.lat.variance());
    buf.append(" var(lon)=").append(this.lon.variance());
    buf.append(" lat=" + this.lat.mean());
    buf.append(" lon=" + this.lon.mean());
    buf.append("]");
    
    return buf.toString();
  }

}
