/*
 * Reads a tab-separated query file (name in the first column, query text in the third) and posts
 * its distinct non-empty queries in batches to a batch query service. The raw responses are saved
 * to an HTML result file, which is then split into per-result blocks, and the plain text of each
 * block is written as "name<TAB>text". The static vectors queries and queryNames are filled by
 * readQuery and stay parallel by input line. Each query is sent under its 1-based line number, so
 * processLine can map result numbers back to names. main must run readQuery, then the batches,
 * then readAndExtractText, because each step reads the file the previous one wrote.
 */
package edu.cmu.ml.rtw.time.cots.query;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.htmlparser.Parser;
import org.htmlparser.beans.StringBean;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;

class ClueWebLookup {
	/**
	 * The batch service address can be set with -Dclueweb.batchquery.url=... (e.g. a service on
	 * localhost).
	 */
	private static final String BATCH_CATB_BASEURL =
			System.getProperty("clueweb.batchquery.url", "http://query-service.example/batchquery/upload.cgi");
	/**
	 * Sent as the formattype form field of every batch request.
	 */
	private static final String FORMAT_TREC_EVAL = "1";


	/**
	 * Paths are relative to the working directory, and each stage reuses the input file's base
	 * name inside them, so query_clueweb/x.txt leads to result_clueweb_html/x.txt and
	 * result_clueweb_text/x.txt.
	 */
	private static String CLUEWEB_QUERY_DIRECTORY = "query_clueweb/";
	private static String CLUEWEB_RESULT_HTML_DIRECTORY = "result_clueweb_html/";
	private static String CLUEWEB_RESULT_TEXT_DIRECTORY = "result_clueweb_text/";

	/**
	 * Entry k holds the query text of input line k+1, or an empty string when that line had fewer
	 * than three columns; queryNames entry k holds its name, so query number k+1 maps to
	 * queryNames.get(k).
	 */
	private static Vector<String> queries = new Vector<String>();
	private static Vector<String> queryNames = new Vector<String>();
	/**
	 * False until the first write of the run, so the first batch or text line truncates an
	 * existing result file and later ones append to it.
	 */
	private static boolean html_append = false;
	private static boolean text_append = false;
	private static Logger log = Logger.getLogger(ClueWebLookup.class);
	
	public static void main(String[] args){
		// Only the last path component of the argument is used, and the query file is always
		// looked up under CLUEWEB_QUERY_DIRECTORY.
		String[] temp = args[0].split("/");
		String filename = CLUEWEB_QUERY_DIRECTORY+temp[temp.length-1];
		readQuery(filename);

		int querySize = queries.size();
		// Every query text already sent, across all batches, so a text repeated on a later line is
		// sent only once, under its first line number.
		Vector<String> qa = new Vector<String>();
		// sends the distinct non-empty queries in batches of up to 50
		for(int i=0;i<querySize;i++){
			int count = 0;
			Map<Integer,String> queriesa = new HashMap<Integer,String>();
			// Collects until 50 queries are taken or the lines run out. When the 50th is taken, i
			// stays on it and the outer loop's increment moves past it, so no line is read twice;
			// empty or repeated lines advance i without counting.
			while(count<50 && i<querySize){
				// Line numbers are 1-based because processLine subtracts 1 to find the name.
				int index = i + 1;
				boolean istherequery = false;
				String s = queries.get(i).trim();
				if((s.length()>0) && !(qa.contains(s))){
					queriesa.put(index, s);
					qa.add(s);
					istherequery = true;
				}
				if(istherequery){
					count++;
				}
				if(count<50){
					i++;
				}
			}
			// A tail made only of empty or repeated lines sends no request.
			if (queriesa.size()>0){
				log.info("Sending query " + (i-50+1) + " to " + i);
				sendBatchQuery(true, queriesa, filename);
			}
		}
		// Runs once after all batches, since every batch appends to the same HTML file.
		readAndExtractText(filename);
	}
	
	/*
	 * reads the saved HTML results and writes the text extracted from each result page
	 * as one line of the text result file
	 */
	private static void readAndExtractText(String filename) {
		String[] temp = filename.split("/");
		String htmlFilename = CLUEWEB_RESULT_HTML_DIRECTORY + temp[temp.length-1];
		File file = new File(htmlFilename);
	    FileInputStream fis = null;
	    DataInputStream dis = null;
	    BufferedReader br = null;
	    String input, line;
	    String[] inputs;
	    try {
		    fis = new FileInputStream(file);
		    dis = new DataInputStream(fis);
		    br = new BufferedReader(new InputStreamReader(dis));
		    Integer queryNumber = null;
		    boolean take;
		    line = "";
		    take = false;
		    // A line containing "Q0 clueweb" starts a new result, and its first token is the query
		    // number, e.g. "7 Q0 clueweb..." gives 7. The block collected so far belongs to the
		    // previous number and is flushed first. Lines before the first one starting with "<"
		    // are skipped, so only the HTML from that tag on is kept.
		    while ((input = br.readLine()) != null) {
		    	input = input.trim();
		    	if (input.contains("Q0 clueweb")) {
		    		inputs = input.split(" ");
	    			line = line.trim();
	    			if (line.length() > 0 && queryNumber != null) {
	    			processLine(htmlFilename, queryNumber, line); 
	    			}
	    			queryNumber = Integer.parseInt(inputs[0]);
	    			line = "";
	    			take = false;
	    		} else {
	    			if (!take) {
		    			if (input.startsWith("<")) {
		    				take = true;
		    				line += input + "\n";
		    			}
	    			} else {
	    			line += input + "\n";
	    			}
	    		}
	    	}
		    // Flushes the last block, which no later header closes.
		    line = line.trim();
			if (line.length() > 0 && queryNumber != null) {
				processLine(htmlFilename, queryNumber, line);
			}
		    br.close();
		} catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
	}

	private static void processLine(String filename, Integer queryNumber, String line) {
		String text = getTextFromHTML(line);
	    if (text!= null) {
	    	// Newlines become spaces so each page stays on one line of the tab-separated output.
	    	String textLine = text.replaceAll("\n"," ");
	 		String[] temp = filename.split("/");
	 		String textFilename = CLUEWEB_RESULT_TEXT_DIRECTORY+temp[temp.length-1];
			String queryName = queryNames.get(queryNumber-1);
			log.info("Writing and extracting text from " + queryNumber + " HTML page");
			writeToFile(queryName+"\t"+textLine,textFilename, text_append);
			text_append = true;
	    }
	}

	/**
	 * Opens and closes the file on every call, and append false truncates it. Exceptions are
	 * printed and the line is lost.
	 */
	private static void writeToFile(String toWrite,
									String filename, 
							  boolean append) {
		try {
			FileWriter fstream = new FileWriter(filename, append);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(toWrite+"\n");
			out.close();
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the parser throws; processLine then writes nothing for that result.
	 */
	private static String getTextFromHTML(String line) {
		String result = null;
		try {
			StringBean sb = new StringBean();
			Parser parser = new Parser(new Lexer(line));
			parser.visitAllNodesWith(sb);
			result = sb.getStrings();
		} catch (ParserException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Column 0 is the name and column 2 the query text; column 1 is not read. Lines without a
	 * third column still add an empty query, which keeps both vectors aligned with line numbers.
	 */
	private static void readQuery(String string) {
		File file = new File(string);
	    FileInputStream fis = null;
	    DataInputStream dis = null;
	    BufferedReader br = null;
	    String input;
	    String[] inputs;
	    try {
		    fis = new FileInputStream(file);
		    dis = new DataInputStream(fis);
		    br = new BufferedReader(new InputStreamReader(dis));
		    while ((input = br.readLine()) != null) {
		    	inputs = input.split("\t");
		    	queryNames.add(inputs[0]);
		    	if (inputs.length >= 3) {
		    	queries.add(inputs[2]);
		    	} else {
		    		queries.add("");
		    	}
		    }
		    br.close();
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
	}
	
    /**
     * Builds a parameters document with one query element per map entry, numbered by its key, and
     * posts it as the multipart file field infile together with fixed form fields. The response
     * body is written to the HTML result file named after filename's base name.
     */
    public static void sendBatchQuery(boolean fulltext, Map<Integer,String> querySet, String filename) {
        StringBuilder sb = new StringBuilder();
        sb.append("<parameters>");
        if (fulltext) {
            sb.append("<printDocuments>true</printDocuments>");
        }
		
        for (Map.Entry<Integer, String> e : querySet.entrySet()) {
            sb.append("<query>\n");
            sb.append("<number>").append(e.getKey()).append("</number>\n");
            sb.append("<text>").append(e.getValue()).append("</text>\n");
            sb.append("</query>\n");
        }
        sb.append("</parameters>");
        
        
    	
    	HttpClient httpclient = new DefaultHttpClient();
    	try {
    		HttpPost post = new HttpPost(BATCH_CATB_BASEURL);
    		InputStreamBody qparams = new InputStreamBody(new ReaderInputStream(new StringReader(sb.toString())), "text/plain", "query.txt");
    		MultipartEntity entity = new MultipartEntity();
    		entity.addPart("viewstatus", new StringBody("1"));
    		entity.addPart("indextype",  new StringBody("cataparams"));
    		entity.addPart("countmax", new StringBody("500"));
    		entity.addPart("formattype", new StringBody(FORMAT_TREC_EVAL));
    		entity.addPart("infile", qparams);
    		post.setEntity(entity);
    		HttpResponse response = httpclient.execute(post);
    		HttpEntity resentity = response.getEntity();
    		String[] temp = filename.split("/");
    		filename = temp[temp.length -1];
    		File result = new File(CLUEWEB_RESULT_HTML_DIRECTORY+filename);
    		FileOutputStream os = new FileOutputStream(result, html_append);
    		try {
    		String newline = "\n";
    		// Separates this batch's response from the previous one in the appended file.
    		if (html_append) {
        		os.write(newline.getBytes());
    		}
    		if (resentity != null) {
		        resentity.writeTo(os);
	        	// Only a non-null body switches later batches to appending.
	        	html_append = true;
		    }
    		} finally {
		    os.close();
    		}
		    EntityUtils.consume(resentity);
    	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
        	// Runs whether or not the request succeeded, so each batch uses its own client.
        	httpclient.getConnectionManager().shutdown();
        }
    }

}
