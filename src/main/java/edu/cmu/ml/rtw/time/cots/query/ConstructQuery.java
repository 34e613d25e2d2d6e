/*
 * Turns fact files into query lines for three back ends. Relation metadata is first read into five
 * parallel vectors, then the list of fact file paths is read. For each fact line, the relation
 * selects its metadata row, and the two arguments are cleaned and formatted into one Google n-gram
 * query, one Gigaword query and one ClueWeb query. Each query is appended to a file with the fact
 * file's base name in the matching query directory. Every output line starts with arg1_arg2 and
 * arg1, and the query follows in the third column, the layout ClueWebLookup reads. The written
 * flags are reset per fact file, so the first line written truncates each output file.
 */
package edu.cmu.ml.rtw.time.cots.query;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.log4j.Logger;

class ConstructQuery {
	private static String META_RELATIONS_INFO = "manual_input/relationsMetaInfo.txt";
	private static String FACT_FILES = "manual_input/facts.txt";
	private static String GOOGLE_QUERY_DIRECTORY = "query_google/";
	private static String GIGA_QUERY_DIRECTORY = "query_giga/";
	private static String CLUEWEB_QUERY_DIRECTORY = "query_clueweb/";
	
	/**
	 * One entry per metadata row, in file order; the other four vectors are read at the index
	 * relations.indexOf returns.
	 */
	private static Vector<String> relations = new Vector<String>();
	/**
	 * "yes" makes a fact's second argument be replaced by the relation's format_second_argument
	 * value.
	 */
	private static Vector<String> is_date_relations = new Vector<String>();
	/**
	 * "last" keeps only the last word of the cleaned first argument in Google queries.
	 */
	private static Vector<String> format_first_argument = new Vector<String>();
	private static Vector<String> format_second_argument = new Vector<String>();
	/**
	 * "yes" means the second argument is a "|"-separated list that is left uncleaned and split by
	 * the query builders.
	 */
	private static Vector<String> multiple_second_argument = new Vector<String>();
	private static Vector<String> fact_files = new Vector<String>();
	
	/**
	 * False before the first line written for the current fact file, so that line truncates the
	 * output file.
	 */
	private static boolean writtenGoogle = false, writtenGiga = false, writtenClueWeb = false;
	/**
	 * Read by every create*Query method for logging and to name its output file.
	 */
	private static String processing_file;
	private static Logger log = Logger.getLogger(ConstructQuery.class);
	
	public static void main(String[] args){	
		log.info("Reading meta information");
		readMetaInfo();
		
		log.info("Reading fact files");
		readFactFiles();
		
		for (String fact_file: fact_files) {
			log.info("Processing "+fact_file);
			processing_file = fact_file;
			writtenGoogle = false;
			writtenGiga = false;
			writtenClueWeb = false;
			readFactAndWriteQuery();
		}	
	}
	
	
	
	private static void readFactAndWriteQuery() {
		File file = new File(processing_file);
	    FileInputStream fis = null;
	    DataInputStream dis = null;
	    BufferedReader br = null;
	    String input, clean_arg1, clean_arg2, relation_name, arg1, arg2;
	    String[] inputs;
	    try {
		    fis = new FileInputStream(file);
		    dis = new DataInputStream(fis);
		    br = new BufferedReader(new InputStreamReader(dis));
		    
		    int index_relation;
		    boolean is_arg2_date;
		    // Relation is in column 1 and the arguments in columns 2 and 3; column 0 is not read.
		    // The relation must appear in the metadata, since indexOf returns -1 otherwise and the
		    // vector lookup throws.
		    while ((input = br.readLine()) != null) {
		    		inputs = input.split("\t");
		    		relation_name = inputs[1];
		    		arg1 = inputs[2];
		    		arg2 = inputs[3];
		    		index_relation = relations.indexOf(relation_name);
		    		is_arg2_date = is_date_relations.get(index_relation).equalsIgnoreCase("yes");
		    		
		    		if (is_arg2_date) {
		    			arg2 = format_second_argument.get(index_relation);
		    		}
		    		
		    		clean_arg1 = clean(arg1);
		    		// A list-valued argument is left raw because clean would turn its "|"
		    		// separators into spaces.
		    		if (multiple_second_argument.get(index_relation).equalsIgnoreCase("no")) {
						clean_arg2 = clean(arg2);
					} else {
						clean_arg2 = arg2;
					}
		    		
		    		// Each builder writes exactly one line per fact, so the three output files
		    		// stay line-aligned.
		    		createGoogleQuery(relation_name, arg1, arg2, clean_arg1,
							clean_arg2, index_relation);
		    		
		    		createGigaQuery(relation_name, arg1, arg2, clean_arg1,
							clean_arg2, index_relation);
		    		
		    		createClueWebQuery(relation_name, arg1, arg2, clean_arg1,
							clean_arg2, index_relation);
		    		
		    }
		    br.close();
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
		
	}



	

	/**
	 * Lowercases, splits on "_", cuts each piece at its first apostrophe, turns other
	 * non-alphanumeric characters into spaces, drops one-character words and keeps only the first
	 * occurrence of each word. For example "Barack_Obama's_U.S." gives "barack" and "obama", while
	 * "u.s." becomes "u" and "s", which are dropped, so the result is "barack obama". Returns the
	 * string "null" when nothing is left, which createClueWebQuery tests for.
	 */
	private static String clean(String string) {
		String[] inputs;
		Vector<String> words = new Vector<String>();
		String s;
		String[] ss;
		
		inputs = string.toLowerCase().split("_");
		for (String temp: inputs) {
			// removes an apostrophe and anything behind it
			s = temp.replaceAll("'.*"," ");
			s = s.trim();
			// remove punctuation
			if (s.length() > 0) {
				s = s.replaceAll("[^A-Za-z0-9 ]", " ");
				while (s.contains("  ")) { // remove double spaces
					s = s.replace("  ", " ");
				}
				ss = s.split(" "); // remove one letter words
				s = "";
				for (String temp2: ss) {
					temp2 = temp2.trim();
					if (temp2.length() > 1) {
						s +=  temp2 + " ";
					}
				}
				s = s.trim();
			}
			if (s.length() > 0){
				ss = s.split(" ");
				for (String temp2: ss) {
					temp2 = temp2.trim();
					if (temp2.length() > 1) {
						if (!words.contains(temp2)) {
							words.add(temp2);
						}
					}
				}
			}
					
		}
		
		String q = "";
		for (String word: words) {
			q += word + " ";
		}
		q = q.trim();
		if (q.length() > 0) {
			return q;
		}
		return "null";
	}



	/**
	 * A multi-word cleaned first argument becomes "#1(...)", several list values become "<...>",
	 * and when both arguments have words the whole is wrapped in "#band(...)". For arg1
	 * "barack_obama" and a single-valued arg2 "hawaii", the tab-separated line is
	 * "barack_obama_hawaii", "barack_obama", "#band(#1(barack obama) hawaii)". If neither argument
	 * yields words, the third column is omitted, and ClueWebLookup then skips that line.
	 */
	private static void createClueWebQuery(String relation_name, String arg1,
			String arg2, String clean_arg1, String clean_arg2,
			int index_relation) {
		log.info("Creating clueWeb query from " + processing_file);
		String query = arg1.toLowerCase() + "_"+ arg2.toLowerCase() +"\t"+arg1.toLowerCase();
		String s = "";
		boolean first_arg_exist = false;
		boolean second_arg_exist = false;
		if (!clean_arg1.equalsIgnoreCase("null")) {
			if (clean_arg1.trim().length() > 0) {
				first_arg_exist = true;
			}
			if (clean_arg1.split(" ").length > 1) {
				s = "#1("+clean_arg1+")";
			} else {
				s = clean_arg1;
			}
		}
		if (!clean_arg2.equalsIgnoreCase("null")) {
			String[] temp_arg2s;
			int count_arg2;
			String temp_arg2 = "";
			// A single cleaned value is added without "#1" wrapping, even when it has several
			// words.
			if (multiple_second_argument.get(index_relation).equalsIgnoreCase("no")) {
				if (clean_arg2.trim().length() > 0) {
					second_arg_exist = true;
					temp_arg2 = clean_arg2;
				}
			} else {
				// List values are the raw "|"-separated parts, and blank parts are skipped; e.g.
				// "a b|c" gives "<#1(a b) c>".
				temp_arg2s = arg2.split("\\|");
				count_arg2 = 0;
				for(String temp: temp_arg2s) {
					if (temp.trim().length() > 0) {
						count_arg2 += 1;
						second_arg_exist = true;
						if (temp.split(" ").length > 1) {
							temp = "#1("+temp+")";
						}
						temp_arg2 += temp + " ";
					}
				}
				if (second_arg_exist) {
					if (count_arg2 > 1) {
						temp_arg2 = "<" + temp_arg2.trim() + ">";
					} else {
						temp_arg2 = temp_arg2.trim();
					}
				}
				
			}
			s += " " + temp_arg2;
		}
		
		s = s.trim();
		if (s .length() > 0) {
			if (first_arg_exist && second_arg_exist) {
				s = "#band("+s+")";
			}
			
			query += "\t" + s;
		}
		String[] temp = processing_file.split("/");
		writeToFile(query, CLUEWEB_QUERY_DIRECTORY+temp[temp.length-1], writtenClueWeb);
		writtenClueWeb = true;
	}



	/**
	 * Writes arg1_arg2, arg1 and a query requiring the quoted cleaned first argument AND the
	 * second. A list-valued second argument is split on "|" and its raw parts are joined with OR,
	 * e.g. "x|y" gives (+"x" OR +"y"); a single part gets no parentheses.
	 */
	private static void createGigaQuery(String relation_name, String arg1,
			String arg2, String clean_arg1, String clean_arg2,
			int index_relation) {
		String query;
		log.info("Creating gigaWord query from " + processing_file);
		if (multiple_second_argument.get(index_relation).equalsIgnoreCase("yes")) {
			String[] temp_arg2s = arg2.split("\\|");
			query = arg1.toLowerCase()+"_"+arg2.toLowerCase() +"\t"+arg1.toLowerCase()+"\t"+"+\""+clean_arg1+"\" AND ";
			String s = ""; 
			for (int i = 0; i < temp_arg2s.length; i++){
				if (s.length() > 0) {
					s += " OR +\"" + temp_arg2s[i] + "\"";
				} else {
					s += "+\"" + temp_arg2s[i] + "\"";
				}
			}
			if (temp_arg2s.length > 1) {
				s = "(" + s + ")";
			}
			query += s;
		} else {
			query = arg1.toLowerCase()+"_"+arg2.toLowerCase() +"\t"+arg1.toLowerCase()+"\t"+"+\""+clean_arg1+"\" AND +\""+clean_arg2+"\"";
		}
		
		
		String[] temp = processing_file.split("/");
		writeToFile(query, GIGA_QUERY_DIRECTORY+temp[temp.length-1], writtenGiga);
		writtenGiga = true;
	}



	/**
	 * Same layout as createGigaQuery, except that a "last" format in the metadata first cuts a
	 * cleaned argument to its last word, e.g. "barack obama" becomes "obama". For a list-valued
	 * second argument the cut applies to clean_arg2, while the query is built from the parts of
	 * arg2, which stay whole.
	 */
	private static void createGoogleQuery(String relation_name, String arg1,
			String arg2, String clean_arg1, String clean_arg2,
			int index_relation) {
		String query;
		log.info("Creating googleNGram query from " + processing_file);
		String format_arg1 = format_first_argument.get(index_relation);
		String format_arg2 = format_second_argument.get(index_relation);
		String[] temp;
		if (format_arg1.equalsIgnoreCase("last")) {
			temp = clean_arg1.split(" ");
			clean_arg1 = temp[temp.length-1];
		}
		if (format_arg2.equalsIgnoreCase("last")) {
			temp = clean_arg2.split(" ");
			clean_arg2 = temp[temp.length-1];
		}
		
		
		if (multiple_second_argument.get(index_relation).equalsIgnoreCase("yes")) {
			String[] temp_arg2s = arg2.split("\\|");
			query = arg1.toLowerCase()+"_"+arg2.toLowerCase() +"\t"+arg1.toLowerCase()+"\t"+"+\""+clean_arg1+"\" AND ";
			String s = ""; 
			for (int i = 0; i < temp_arg2s.length; i++){
				if (s.length() > 0) {
					s += " OR +\"" + temp_arg2s[i] + "\"";
				} else {
					s += "+\"" + temp_arg2s[i] + "\"";
				}
			}
			if (temp_arg2s.length > 1) {
				s = "(" + s + ")";
			}
			query += s;
		} else {
			query = arg1.toLowerCase()+"_"+arg2.toLowerCase() +"\t"+arg1.toLowerCase()+"\t"+"+\""+clean_arg1+"\" AND +\""+clean_arg2+"\"";
		}
		
		
		
		temp = processing_file.split("/");
		writeToFile(query, GOOGLE_QUERY_DIRECTORY+temp[temp.length-1], writtenGoogle);
		writtenGoogle = true;
		
	}



	/**
	 * Opens and closes the file on each call, and append false truncates it. Exceptions are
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
	 * Each line is taken as the path of one fact file, and the files are processed in list order.
	 */
	private static void readFactFiles() {
		File file = new File(FACT_FILES);
	    FileInputStream fis = null;
	    DataInputStream dis = null;
	    BufferedReader br = null;
	    String input;
	    try {
		    fis = new FileInputStream(file);
		    dis = new DataInputStream(fis);
		    br = new BufferedReader(new InputStreamReader(dis));
		    while ((input = br.readLine()) != null) {
		    		fact_files.add(input);
		    }
		    br.close();
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
    }

	/**
	 * The first line is skipped. Every other line needs five tab-separated columns: relation, date
	 * flag, first argument format, second argument format and multiple-values flag.
	 */
	private static void readMetaInfo() {
		File file = new File(META_RELATIONS_INFO);
	    FileInputStream fis = null;
	    DataInputStream dis = null;
	    BufferedReader br = null;
	    String input;
	    String[] inputs;
	    try {
		    fis = new FileInputStream(file);
		    dis = new DataInputStream(fis);
		    br = new BufferedReader(new InputStreamReader(dis));
		    br.readLine();
		    while ((input = br.readLine()) != null) {
		    	inputs = input.split("\t");
		    	relations.add(inputs[0]);
		    	is_date_relations.add(inputs[1]);
		    	format_first_argument.add(inputs[2]);
		    	format_second_argument.add(inputs[3]);
		    	multiple_second_argument.add(inputs[4]);
		    }
		    br.close();
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
	}
}
