/*
 * Reads a tab-separated Wikipedia location table, skipping its header row. For each row it sends
 * both the name and the title, with underscores replaced by spaces, through the inherited
 * addPlace, so matching query keys gather the row's coordinates. main runs load, scan and output
 * in the same order as Locator.
 */
package edu.cmu.ml.rtw.latlong;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * For use with NELL: code for geolocating query nodes
 * based on the constructed Wikipedia lat/lon database.
 * 
 * @see Locator
 *
 */
public class WikipediaWeightedLocator extends Locator {
	
	private static final Logger log = Logger.getLogger(WikipediaWeightedLocator.class);
	

	@Override
	public void scanLocations(String filename) throws IOException, NumberFormatException {
		BufferedReader in = new BufferedReader(new FileReader(filename));
		String line;
		int lineNum=0;
		try {
		while ((line = in.readLine())!=null) {
			lineNum++;
			// skip the header line
			if (lineNum==1)
				continue;
			
			if (lineNum % 50000 == 0) { 
				log.info("% processed "+lineNum+" locations from "+filename);
			} 
			try {				
				String[] parts = line.split("\t",-1);
				// Columns are 0 name, 1 weight, 2 title, 3 lat, 4 lon; a short row or an
				// unparsable number ends in the catch below.
				double thisLat = Double.parseDouble(parts[3]);
				double thisLon = Double.parseDouble(parts[4]);
				double thisWt = Double.parseDouble(parts[1]);
				// A zero weight drops the whole row, title included.
				if (thisWt==0) continue;
				String thisPlace = parts[0].toLowerCase();
				addPlace( thisPlace, thisLat, thisLon, thisWt);
				
				thisPlace = parts[2].toLowerCase().replaceAll("_", " ");
				// The title is added with the default weight 1.0, not the row's weight.
				addPlace( thisPlace, thisLat, thisLon);


			} catch (Exception ex) {
				// A bad row is logged and skipped, so the scan goes on.
				log.error("Bad line #"+lineNum+": "+line);
				log.error(ex);
			}
		}
		} finally {
			in.close();
		}
		log.info("% "+lineNum+" locations processed");
	}
	
	
	public static void main(String[] argv) throws IOException {
		Locator loctor = new WikipediaWeightedLocator();
		if (argv.length!=2) {
			System.err.println("usage: java [-Dsubstring=true] [-Dverbose=N] WikipediaWeightedLocator <queryFile> <locationParentDirectory>");
			System.exit(1);
		}
		loctor.loadExtractions(argv[0]);
		loctor.scanLocations(argv[1]);
		loctor.output();
	}
}
