package edu.cmu.ml.rtw.latlong;

/** Interface for geo locations.
 *
 */
public interface GeoLoc {

	public abstract void add(String aMatch, double aLat, double aLon, double wt);
	public abstract double varInMiles();
	public abstract String[] asCols();
	public abstract int getCount();
	
	/** @return latitude -- except when count == 0, then we return -1
	 * 
	 */
	public double getLat();
	/** @return longitude -- except when count == 0, then we return -1
	 */
	public double getLon();

	/** @return variance along the latitude axis, degrees^2
	 */
	public double getVarLat();
	
	/** @return variance along the longitude axis, degrees^2
	 */
	public double getVarLon();
	
}
