/*
 * Collects rows of values as tab-separated strings plus an optional header of column names, and
 * renders them as text with one line per row, either to the log at info level, to a file, or as a
 * string. Column names and rows can be set in any order; output, write and toString each put the
 * header first. sync_add gives a synchronized route into add for threads sharing one instance.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.users.mwgreave.util.IO;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds and organizes log(s) of results for a format similar to tabbed .csv
 */
public class ResultOutputter {
	private static Logger log = Logger.getLogger(ResultOutputter.class);
	public List<String> rows;
	public List<String> columnNames;
	
	public ResultOutputter() {
		log.setLevel(Level.INFO);
		rows = new ArrayList<String>();
		columnNames = new ArrayList<String>();
	}

	/**
	 * Replaces any earlier names; each is turned into text with String.valueOf and trimmed, so a
	 * null column becomes "null".
	 */
	public void setColumnNames(Object... columns) {
		columnNames = new ArrayList<String>();
		for (Object col : columns) {
			columnNames.add(String.valueOf(col).trim());
		}
	}

	public String getColumnNames() {
		// With no columns the header is empty rather than a blank line.
		if (columnNames.size() == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (String col : columnNames) {
			sb.append(col + "\t");
		}
		// Trimming drops the trailing tab, so ("a","b") yields "a\tb\n".
		String cols = sb.toString().trim();
		cols += "\n";
		return cols;
	}

	/**
	 * Locks only against other sync_add calls on this instance; add itself takes no lock.
	 */
	public synchronized void sync_add(Object... elements){
		add(elements);
		
	}
	
	public void add(Object... elements) {
		StringBuilder sb = new StringBuilder();
		for (Object elt : elements) {
			sb.append(String.valueOf(elt).trim() + "\t");
		}

		// Trimming removes the final tab, and with it any empty trailing fields: add(1,"") gives
		// "1" while add(1,"",2) gives "1\t\t2".
		String row = sb.toString().trim();
		rows.add(row);
		log.debug(row);
	}

	public String getRows(){
		StringBuilder sb = new StringBuilder();
		for (String row : rows) {
			sb.append(row+"\n");
		}
		return sb.toString();
	}

	/**
	 * Logs the results at info level
	 */
	public void output(){
		log.info("\n\n\n" + getColumnNames() + getRows());
	}

	/**
	 * Prints results to the specified file
	 */
	public void write(String location) throws IOException {
		log.info("[write] Writing to:   " + location +'\n');
		// Writes the header, then the rows, then closes the writer so the buffered text reaches
		// the file.
		BufferedWriter bw = IO.writer(location);
		String colNames = getColumnNames();
		bw.write(colNames);
		String rows = getRows();
		bw.write(rows);
		bw.close();
	}
	
	public String toString() {
		return getColumnNames() + getRows();
	}

	/**
	 * Raises the logger to DEBUG so each added row is logged, runs test2, then exits with status
	 * 1.
	 */
	public static void main(String[] args) {
		log.setLevel(Level.DEBUG);
		System.out.println("starting");
		test2();

		System.out.println("exiting");
		System.exit(1);
	}

	public static void test1(){
		ResultOutputter ro = new ResultOutputter();
		ro.setColumnNames("hash","precision","recall","classified","proportion" );
		ro.add(50, 0.090909091, 0.006802721, 7, 0.079545455 );
		ro.output();
	}
	
	public static void test2(){
		ResultOutputter ro = new ResultOutputter();
		ro.setColumnNames("hash","precision","recall","classified","proportion" );
		ro.add(50, 0.091, 0.001, 7, 0.079545455 );
		ro.add(50, 0.090909091, 0.0802721, 7, 0.55);
		ro.add(50, 0.090909091, 0.02721, 7, 0.215);
		ro.add(50, 0.090909091, 0.021, 7, 0.662);
		ro.add(50, 0.090909091, 0.00721, 7, 0.432);
		
		ro.output();
	}
	


}
