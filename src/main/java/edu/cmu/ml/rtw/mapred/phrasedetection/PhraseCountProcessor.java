/*
 * Scores candidate phrases from the candidates file by comparing each phrase's count with counts
 * stored in the phrase_counts table. main opens the shared static connection first. It then reads
 * lines of the form phrase, tab, count and keeps those with a count of at least 5. Each phrase is
 * split into alternating runs of capitalized and lowercase tokens, and some of those runs are
 * looked up through getCachedHitCount. The output is the phrase, a score, and the counts used to
 * compute it.
 */
package edu.cmu.ml.rtw.mapred.phrasedetection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import edu.cmu.ml.rtw.util.Properties;

public class PhraseCountProcessor {
	
	/**
	 * Only the first matching row is read, so a phrase stored more than once yields a single
	 * count.
	 */
	private static final String GET_HITCOUNT = "SELECT count FROM phrase_counts WHERE phrase=?";
	/** The database and the candidates file come from edu.cmu.ml.rtw.mapred.phrasedetection.PhraseCountProcessor.properties. */
	private static final Properties properties = Properties.loadFromClassName(PhraseCountProcessor.class.getName());
	private static String DATABASE_URI = properties.getProperty("databaseURI");
	/**
	 * Shared by every lookup; it stays null if createNewConnection fails on its first call.
	 */
	private static Connection connection = null;
	
	public static void main(String[] argv) 
	throws Exception
	{
		//Get connection to the phrase count database
		createNewConnection();
		String pathToCands = properties.getProperty("candidatesFile");
		BufferedReader reader = new BufferedReader(new FileReader(pathToCands));
		Set<String> allSmall = new HashSet<String>();
		String line;
		int c=0;
		while ((line = reader.readLine()) != null) {
			c++;
			// Over-long lines are dropped before the count is parsed.
			if (line.length() > 255)
				continue;
			List<String> chunks = new ArrayList<String>();
			boolean inUpper = true;
			String current = "";
			// The count is everything after the first tab. If a line has no tab, indexOf returns
			// -1, the whole line is parsed, and parseInt throws.
			int count = Integer.parseInt(line.substring(line.indexOf("\t")+1));
			double score = 1.0;
			if (count < 5)
				continue;
			line = line.substring(0, line.indexOf("\t")).trim();
			StringBuilder sb= new StringBuilder();
			String[] ts = line.split(" +");
			sb.append(count);
			sb.append('\t');
			// The score starts as the line's count and is divided by each looked-up count, so it
			// is count / (h1 * h2 * ...).
			score *= (double)count;
			for (String t : ts) {
				if (Character.isUpperCase(t.charAt(0))) {
					if (inUpper)
						current += " " + t;
					else {
						chunks.add(current.trim());
						current = t;
					}
					inUpper = true;
				} else {
					allSmall.add(t);
					// A lowercase token that ends a capitalized run closes that run, and only then
					// is the run looked up. A lowercase run that is followed by a capitalized
					// token is added to chunks but is never looked up.
					if (inUpper) {
						if (current.length() >0){
							chunks.add(current.trim());
							int hcUnit=getCachedHitCount(current.trim());
							score /= hcUnit;
							sb.append(hcUnit);
							sb.append('\t');
						}
						current = t;
					}
					else
						current += " " + t;
					inUpper = false;
				}
			}
			// The final run is always looked up, whether it is capitalized or lowercase.
			chunks.add(current.trim());
			int hcUnit=getCachedHitCount(current.trim());
			score /= hcUnit;
			sb.append(hcUnit);
			// For "Bank of America\t12": "Bank" is closed by "of" and looked up (h1), "of" is
			// closed by "America" without a lookup, and "America" is looked up at the end (h2).
			// The printed line is "Bank of America", 12/(h1*h2), 12, h1 and h2, separated by tabs.
			System.out.println(line+"\t"+score+"\t"+sb.toString());
		}
	}
	
    private static void createNewConnection(){
        try{
            // The driver must be loaded before DriverManager can resolve the MySQL URI.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            connection = DriverManager.getConnection(DATABASE_URI);
            if (!connection.isClosed())
                System.out.println("Successfully connected to " +"MySQL server using TCP/IP...");
        }
        catch (SQLException ex){
//          handle any errors
            System.out.println("SQLException: " + ex.getMessage());
            System.out.println("SQLState: " + ex.getSQLState());
            System.out.println("VendorError: " + ex.getErrorCode());
        }
        catch (Exception e){
          // Failures are only printed, so the connection keeps its previous value, possibly null.
          System.err.println("Exception: " + e.toString());
        }
    }
    
    public static void close(){
        try {
            if( connection != null && !connection.isClosed())
                connection.close();
        }
        catch (SQLException e) {
          System.err.println("Exception: " + e.getMessage());
        }
    }
    
    private static void ensureConnectionIsValid(){
        try {
            // A null connection makes isClosed throw; that is caught here, and the next
            // prepareStatement in getCachedHitCount then fails with a RuntimeException.
            if(connection.isClosed())
                createNewConnection();
        } catch(Exception e) {
            System.out.println(e.toString());
        }
    }
	
    /**
     * Each call runs the query against the database; nothing is kept between calls. An absent
     * phrase is written to stderr and counts as 0.
     */
    protected static int getCachedHitCount(String query){
        Integer res = null;
        ensureConnectionIsValid();
        PreparedStatement statement = null;
        ResultSet results = null;
        try {
            // execute the hit count query            
            statement = connection.prepareStatement(GET_HITCOUNT);
            statement.setString(1, query);
            results = statement.executeQuery();
            // get the hit count
            if(results.next()){
                res = results.getInt("count");
            }
            statement.close();
            results.close();
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
        if (res == null)
        	System.err.println(query);
        return res == null ? 0 : res;
    }

}
