package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.LogAndAbortOnUncaughtException;
import edu.cmu.ml.rtw.util.StringUtility;
import edu.cmu.ml.rtw.util.XmlUtility;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utility to read feedback from the SQL database of the KB browser and 
 * output it in the format used by spreadsheet edits of the KB.
 */
public class SQLFeedbackToSS {

	/** Logger for this class. */
	private static Logger log = Logger.getLogger(SQLFeedbackToSS.class);
	
	/** MySQL database connection. */
	protected Connection dbCon;
	
	/** Prefix for tables for a particular browser ID. */
	protected String tablePrefix;
	
	/** A tuple-like object that allows holding a group of values together: entity, slot, and
	 * value, but also iteration number and timestamp */
	protected static class Entry {
		/**
		 * Constructors that omit the iteration leave it null. The RIE comparisons treat a null
		 * iteration as "no entry yet".
		 */
		public Entry() { }
		public Entry(String e, String s, String v) {
			entity = e;
			slot = s;
			value = v;
		}
		public Entry(String e, String s, String v, int i) {
			entity = e;
			slot = s;
			value = v;
			iteration = i;
		}
		public Entry(String e, String s, String v, int i, String as, String t) {
			entity = e;
			slot = s;
			value = v;
			iteration = i;
			actionSource = as;
			timestamp = t;
		}
		public String entity;
		public String slot;
		public String value;
		public Integer iteration;
		public String actionSource;
		public String timestamp;
	}
	
	/** If true, skip the MySQL writes that would modify data (expunging old feedback). */
	protected boolean dryWrites = false;
	
	/** Table of rie slot entries to output.  The key is the predicate concerned.  This Map is used
	 * because we want to know the highest-iteration RIE for each predicate. */
	protected Map<String, Entry> rieTable = new HashMap<String, Entry>();
	
	/** Date before which (not inclusive) to expunge older feedback commands. */
	protected Date expungeDate = null;
	
	/**
	 * Get a MySQL database connection.
	 * 
	 * @param host  Host running the MySQL database
	 * @param db  Database name (e.g., "kbbrowser1").
	 * @param user  Username.
	 * @param password  Password.
	 * @return  A MySQL connection.
	 */
	Connection getConnection(String host, String db, String user, String password) {
		try {
			String dbSpec = "jdbc:mysql://" + host + "/" + db;
			log.info("Connecting to '" + dbSpec + "' with username '" + user + "'");
			return DriverManager.getConnection(dbSpec, user, password);
		} catch (Exception e) {
			throw new RuntimeException("connect(\"" + host + "\", \"" + db + "\", \"" + "\", \"" +
				user + "\", \"<password>\")", e);
		}
	}
	
	/** Get the table prefix and lock the tables used for processing.
	 * @param browserID a string indicating the ID of the KB browser from which the table prefix 
	 *   string should be read (table prefixes are associated with IDs such as "default" in the
	 *   prefixmap table).
	 * @return The table prefix. 
	 */
	protected String getTablePrefix(String browserID) {
		try {
			PreparedStatement stmt = null;
			String prefix = null;
			try {
				stmt = dbCon.prepareStatement("LOCK TABLE prefixmap READ");
				ResultSet rs = stmt.executeQuery();
				stmt.close();

				stmt = dbCon.prepareStatement("SELECT prefix FROM prefixmap " +
					"WHERE browserid = ?");
				stmt.setString(1, browserID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					prefix = rs.getString(1);
				} else {
					throw new RuntimeException("Browser ID not found in that database");
				}
				// A new LOCK TABLES replaces the locks already held, and the prefixmap lock is no
				// longer needed once the prefix is read.
				stmt.close();
				unlockTables();
				
				// Lock the tables read and written while processing feedback
				stmt = dbCon.prepareStatement("LOCK TABLES " +
					prefix  + "feedback WRITE, " + 
					prefix + "facts AS f READ, " + 
					prefix + "entities AS e READ, " +
					prefix + "entities AS e2 READ, " +
					prefix + "predicates AS p READ, " + 
					prefix + "pfeedback WRITE");
				rs = stmt.executeQuery();
			} finally {
				if (stmt != null) { stmt.close(); }
			}
			return prefix;
		} catch (Exception e) {
			throw new RuntimeException("getTablePrefix(\"" + browserID + "\")", e);
		}
	}
	
	/** Unlock all tables currently locked by this connection. */
	protected void unlockTables() {
		try {
			PreparedStatement stmt = null;
			String prefix = null;
			try {
				stmt = dbCon.prepareStatement("UNLOCK TABLES");
				stmt.executeQuery();
			} finally {
				if (stmt != null) { stmt.close(); }
			}
		} catch (Exception e) {
			throw new RuntimeException("lockTables()", e);
		}
	}
	
	/**
	 * Return <code>str</code> surrounded with double quotes for use as a TSV field.
	 * @param str  String to quote.
	 */
	protected static String quoteForTSV(String str) {
		// A null field throws NullPointerException here, and emitFeedbackRow wraps it in a
		// RuntimeException.
		return "\"" + str.replaceAll("\"", "\\\\\"") + "\"";
	}
	
	/** Write one tab-separated row of quoted fields to <code>out</code>. */
	protected void emitFeedbackRow(Writer out, String entity, String slot, String value, 
		String iteration, String action, String actionSource, String actionDate) {
		try {
			String delimiter = "\t";
			// The column order is entity, slot, action, value, iteration, source, date, which
			// differs from the parameter order. It must match the header written in runCmdLine.
			out.write(quoteForTSV(entity));
			out.write(delimiter);
			out.write(quoteForTSV(slot));
			out.write(delimiter);
			out.write(quoteForTSV(action));
			out.write(delimiter);
			out.write(quoteForTSV(value));			
			out.write(delimiter);
			out.write(quoteForTSV(iteration));
			out.write(delimiter);
			out.write(quoteForTSV(actionSource));
			out.write(delimiter);
			out.write(quoteForTSV(actionDate));
			out.write("\n");
		} catch (Exception e) {
			throw new RuntimeException("emitFeedbackRow", e);
		}
	}
		
	/** Process the commands of one row of the feedback table, writing the applicable ones to
	 * <code>out</code>, and update or delete the row so that only the kept commands remain.
	 * @param entity The MySQL tableprefix_entities.name value corresponding to arg1 of the fact
	 *   associated with this feedback.
	 * @param slot The MySQL tableprefix_predicates.name value corresponding to pid of the fact
	 *   associated with this feedback; or "generalizations", if the fact has no arg2 (in which
	 *   case <code>value</code> is the predicate).
	 * @param value  The MySQL tableprefix_entities.name value corresponding to arg2 of the fact
	 *   associated with this feedback, or the predicate name if the fact has no arg2.
	 * @param iteration The MySQL tableprefix_facts.iteration value of the fact associated with
	 *   this feedback. 
	 * @param fbstr  The current value of the fbstr column for this feedback. 
	 * @param fid  Value of the tableprefix_feedback.fid column for the row to be updated.
	 */
	protected void processFeedbackRow(Writer out, String entity, String slot, String value,
		int iteration, String fbstr, String fid) {
		try {
			String fidName = entity + " " + slot + " " + value;
			String pred;
			// pred is the rieTable key. For a generalizations row that is the category passed as
			// value, not the slot.
			if (slot.equals("generalizations")) {
				pred = value;
			} else {
				pred = slot;
			}
			
			String newFBStr = null;
			boolean gotANeg = false;
			for (String element : fbstr.split(" +")) { // Loop through all the commands
				// Each element has the form username||command||timestamp
				boolean forceKeepCmd = false; // Set true if this command is of a type that is to
				                              // be kept regardless of the expunge date
				String username = null;
				String command = null;
				String timestamp = null;
				String[] bits = element.split("\\|\\|");
				// An element without exactly three "||" parts is logged but still kept as it is.
				// Its command stays null, so it is neither output nor expunged.
				if (bits.length == 3) {
					username = bits[0];
					command = bits[1];
					timestamp = bits[2];
					
					// Strip prefixes and 001 suffixes from the concepts referenced
					int pos = entity.lastIndexOf(":");
					if (pos >= 0) {
						entity = entity.substring(pos + 1);
					}
					pos = value.lastIndexOf(":");
					if (pos >= 0) {
						value = value.substring(pos + 1);
					}
					int len = entity.length();
					if (len > 3 && entity.substring(len - 3, len).equals("001")) {
						entity = entity.substring(0, len - 3);
					}
					len = value.length();
					if (len > 3 && value.substring(len - 3, len).equals("001")) {
						value = value.substring(0, len - 3);
					}
				} else {
					log.error("Unable to interpret fbstr element '" + element + "' from " +
						fidName);
				}
				
				// Commands older than expungeDate are dropped from the stored fbstr and not
				// processed, unless they are y or n commands.
				boolean keepCmd = true;
				// y and n commands are never expunged, so they remain in the stored fbstr and are
				// output again on every run.
				if (command != null && (command.startsWith("y") || command.startsWith("n"))) {
					forceKeepCmd = true;
				}
				// When no expunge date is set, the element is malformed, or its date can't be
				// parsed, the command is always kept.
				if (expungeDate != null && timestamp != null && forceKeepCmd == false) {
					Date cmdDate = StringUtility.parseDate(timestamp);
					if (cmdDate == null) {
						log.warn("Ignoring unparsable date \"" + timestamp + "\" for feedback fid " +
							fid);
					} else {
						// The date is exclusive. A command is dropped only when it is strictly
						// earlier than expungeDate; one with exactly that date is kept.
						if (expungeDate.compareTo(cmdDate) > 0) {
							keepCmd = false;
						}
					}
				}
				
				if (keepCmd) {
					if (newFBStr == null) {
						newFBStr = element;
					} else {
						newFBStr = newFBStr + " " + element;
					}	

					if (command != null) {
						if (command.equalsIgnoreCase("rie")) {
							Integer curRIE = null;
							Entry entry = rieTable.get(pred);
							if (entry != null) {
								curRIE = entry.iteration;
							} 
							// rieTable is shared by both feedback tables, so a later rie= on the
							// predicate table can replace an entry from the main table. A strictly
							// higher iteration is needed to replace an entry, so on a tie the
							// first one seen is kept.
							if (curRIE == null || curRIE < iteration) {
								rieTable.put(pred, 
									new Entry(entity, slot, value, iteration, username, timestamp));
							}
						} else if (command.startsWith("x") ||	command.startsWith("-") ||
							command.startsWith("+") || command.startsWith("y") || 
							command.startsWith("n") || command.startsWith("l")){
							// Emit the command as a spreadsheet row
							if (command.startsWith("--")) {
								command = command.substring(1);
							}
							String iterationStr = Integer.toString(iteration);
							emitFeedbackRow(out, entity, slot, value, iterationStr, command, 
								username, timestamp);
						} else {
							log.error("Unrecognized feedback command '" + command + "' in element '" + 
								element + "' from " + fidName);
						}
					} // if (command != null) 
				}
			} // Loop for each element in feedback table
			
			// Kept elements are joined again with single spaces, so an fbstr with runs of spaces
			// is rewritten even when nothing was dropped. When newFBStr is null, every element was
			// expunged and the whole row is deleted. With -n the row is left as it is.
			if ((newFBStr == null || !newFBStr.equals(fbstr)) && !dryWrites) {
				if (newFBStr == null) {
					String sql = "DELETE FROM " + tablePrefix + "feedback " +
						"WHERE fid = " + fid;
					PreparedStatement stmt = null;
					try {
						stmt = dbCon.prepareStatement(sql);
						log.debug(sql);
						int result = stmt.executeUpdate();
						// Exactly one row is expected, because fid is the row key. Any other count
						// is only logged and processing goes on.
						if (result != 1) {
							log.error("Statement returned " + result + " instead of 1: " + sql);
						} 
					} finally {
						if (stmt != null) { stmt.close(); }
					}
				} else {
					String sql = "UPDATE " + tablePrefix + "feedback " +
						"SET fbstr = ? WHERE fid = " + fid;
					PreparedStatement stmt = null;
					try {
						stmt = dbCon.prepareStatement(sql);
						log.debug(sql);
						stmt.setString(1, newFBStr);
						int result = stmt.executeUpdate();
						if (result != 1) {
							log.error("Statement returned " + result + " instead of 1: " + sql);
						} 
					} finally {
						if (stmt != null) { stmt.close(); }
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("processFeedbackRow(<out>, \"" + entity + "\", \"" + slot +
				"\", \"" + value + "\", " + iteration + ", \"" + fbstr + "\")", e); 
		}
	}
	
	protected void processFeedbackRows(Writer out) {
		try {
			log.info("Processing main feedback table...");
			PreparedStatement stmt = null;
			try {
				String sql = "SELECT fbstr, e.name, p.name, e2.name, iteration, " + 
					tablePrefix + "feedback.fid FROM " + 
					tablePrefix + "feedback JOIN " + 
					tablePrefix + "facts AS f ON " + tablePrefix + "feedback.fid = f.fid " + 
					"LEFT JOIN " + tablePrefix + "entities AS e ON e.eid = f.arg1 " + 
					"LEFT JOIN " + tablePrefix + "predicates AS p ON p.pid=f.pid " + 
					"LEFT JOIN " + tablePrefix + "entities AS e2 ON e2.eid=f.arg2";
				stmt = dbCon.prepareStatement(sql);
				log.debug(sql);
				ResultSet rs = stmt.executeQuery();
				int cnt = 0;
				while (rs.next()) {
					try {
						// The progress log runs before the increment, so the first message reports
						// 0k.
						if (cnt % 1000 == 0) {
							log.info("Processed " + (cnt / 1000) + "k rows from main feedback table");
						}
						cnt++;
						// A null arg2 means the fact is a category membership. The slot becomes
						// "generalizations" and the predicate name is passed as the value.
						if (rs.getString(4) == null) {
							processFeedbackRow(out, rs.getString(2), "generalizations",
								rs.getString(3), rs.getInt(5), rs.getString(1), rs.getString(6));
						} else {
							processFeedbackRow(out, rs.getString(2), rs.getString(3),
								rs.getString(4), rs.getInt(5), rs.getString(1), rs.getString(6));
						}
					} catch (Exception e) {
						// Adding "fid=" so the fid gets printed out
						throw new RuntimeException("fid=" + rs.getString(6), e);
					}
				}
				log.info("Finished processing " + cnt + " rows");
			} finally {
				if (stmt != null) { stmt.close(); }
			}
		} catch (Exception e) {
			throw new RuntimeException("processFeedbackRows(<out>)", e); 
		}
	}
	
	/** Process the commands of one row of the pfeedback table, writing the applicable ones to
	 * <code>out</code>, and update or delete the row so that only the kept commands remain.
	 * @param pred  The tableprefix_predicates.name value corresponding to pid.
	 * @param relation  The tableprefix_predicates.relation value corresponding to pid. 
	 * @param fbstr  The current value of the fbstr column for this feedback. 
	 * @param pid  Value of the tableprefix_pfeedback.pid column for the row to be updated.
	 */
	protected void processPFeedbackRow(Writer out, String pred, boolean relation, String fbstr, 
		String pid) {
		try {			
			String newFBStr = null;
			for (String element : fbstr.split(" +")) {
				boolean forceKeepCmd = false;
				String username = null;
				String command = null;
				String timestamp = null;
				String[] bits = element.split("\\|\\|");
				if (bits.length == 3) {
					username = bits[0];
					command = bits[1];
					timestamp = bits[2];
				} else {
					log.error("Unable to interpret fbstr element '" + element + "' for " +
						pred);
				}

				// oki= commands and d commands other than dt are kept regardless of the
				// expunge date
				boolean keepCmd = true;
				if (command != null && command.toLowerCase().startsWith("oki=")) {
					forceKeepCmd = true;
				}
				// d commands other than dt are never expunged. dt commands are subject to the date
				// like any other command. The oki= test is case-insensitive, but the d test is
				// case-sensitive.
				if (command != null && command.startsWith("d") && !command.startsWith("dt")) {
					forceKeepCmd = true;
				}
				if (expungeDate != null && timestamp != null && forceKeepCmd == false) {
					Date cmdDate = StringUtility.parseDate(timestamp);
					if (cmdDate == null) {
						log.warn("Ignoring unparsable date \"" + timestamp + "\" for feedback pid " +
							pid);
					} else {
						if (expungeDate.compareTo(cmdDate) > 0) {
							keepCmd = false;
						}
					}
				}

				if (keepCmd) {
					if (newFBStr == null) {
						newFBStr = element;
					} else {
						newFBStr = newFBStr + " " + element;
					}
				
					if (command != null) {
						// The iteration is whatever follows "rie=", so "rie=180" gives 180. On a
						// parse failure the element has already been kept in newFBStr, and only
						// its processing is skipped.
						if (command.toLowerCase().startsWith("rie=")) {
							Integer newRIE = null;
							try {
								newRIE = Integer.valueOf(command.substring(4));
							} catch (Exception e) {
								log.error("Unable to parse RIE iteration from '" + command + "' in " +
									"element '" + element + "' for " + pred);
								command = null;
							}
							if (newRIE != null) {
								Integer curRIE = null;
								Entry entry = rieTable.get(pred);
								if (entry != null) {
									curRIE = entry.iteration;
								}
								if (curRIE == null || curRIE < newRIE) {
									// The placeholder entity and value exist only to fill the RIE
									// output row. emitTheRest writes relation RIEs with the value
									// "concept:dummy2" and category RIEs with the value "concept:"
									// plus the predicate.
									if (relation) {
										rieTable.put(pred, 
											new Entry("dummy1", pred, "dummy2", newRIE, username,
												timestamp));
									} else {
										rieTable.put(pred, 
											new Entry("dummy", "generalizations", pred, newRIE, 
												username, timestamp));
									}
								}
							}
						} else if (command.toLowerCase().startsWith("oki=")) {
							// Do nothing
						} else if (command.startsWith("d")) {
							// target is everything after the first '='. Without any '=', indexOf
							// gives -1 and the whole command is used.
							String target = command.substring(command.indexOf("=") + 1);
							String actionSource = username + " via DUALIST";
							if (command.startsWith("dt")) {
								// The third character is the action sign, so "dt+=..." gives "+".
								// A dt command shorter than three characters throws, and the
								// exception is rethrown with this row's details.
								String commandPrefix = command.substring(2, 3);
								if (relation == false) {
									target = XmlUtility.unescapeXmlString(target);
									// Everything up to the first ':' is dropped, so "concept:city"
									// becomes "city". A target without ':' is used unchanged.
									target = target.substring(target.indexOf(":") + 1);
									// Predicate-level rows have no fact behind them, so "-1" is
									// written as the iteration.
									emitFeedbackRow(out, target, "generalizations", pred, "-1",
										commandPrefix + pred, actionSource, timestamp);
								} else {
									// target holds two prefixed arguments separated by '='
									String[] args = target.split("=");
									String[] arg1 = XmlUtility.unescapeXmlString(args[0]).split(":");
									String[] arg2 = XmlUtility.unescapeXmlString(args[1]).split(":");
									emitFeedbackRow(out, arg1[1], pred, arg2[1], "-1",
										commandPrefix + pred + "," + arg1[0] + "," + arg2[0],
										actionSource, timestamp);
								}
							}
						} else {
							log.error("Unrecognized feedback command '" + command + "' in element '" + 
								element + "' for " + pred);
						}
					}
				}
			} // Loop over each element in fbstr
			if ((newFBStr == null || !newFBStr.equals(fbstr)) && !dryWrites) {
				if (newFBStr == null) {
					String sql = "DELETE FROM " + tablePrefix + "pfeedback " +
						"WHERE pid = " + pid;
					PreparedStatement stmt = null;
					try {
						stmt = dbCon.prepareStatement(sql);
						log.debug(sql);
						int result = stmt.executeUpdate();
						if (result != 1) {
							log.error("Statement returned " + result + " instead of 1: " + sql);
						}
					} finally {
						if (stmt != null) { stmt.close(); }
					}
				} else {
					String sql = "UPDATE " + tablePrefix + "pfeedback " +
						"SET fbstr = ? WHERE pid = " + pid;
					PreparedStatement stmt = null;
					try {
						stmt = dbCon.prepareStatement(sql);
						log.debug(sql);
						stmt.setString(1, newFBStr);
						int result = stmt.executeUpdate();
						if (result != 1) {
							log.error("Statement returned " + result + " instead of 1: " + sql);
						} 
					} finally {
						if (stmt != null) { stmt.close(); }
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("processPFeedbackRow(<out>, \"" + pred + "\", " +
				relation + ", \"" + fbstr + "\", \"" + pid + "\")", e);	
		}
	}
	
	protected void processPFeedbackRows(Writer out) {
		try {
			PreparedStatement stmt = null;
			try {
				log.info("Processing predicate-level feedback table...");
				String sql = "SELECT fbstr, name, relation, " + tablePrefix + "pfeedback.pid FROM " +
					tablePrefix + "pfeedback  LEFT JOIN " + 
					tablePrefix + "predicates p ON " + tablePrefix + "pfeedback.pid = p.pid";
				log.debug(sql);
				stmt = dbCon.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery();
				int cnt = 0;
				while (rs.next()) {
					cnt++;
					processPFeedbackRow(out, rs.getString(2), rs.getBoolean(3), rs.getString(1), 
						rs.getString(4));
				}
				log.info("Finished processing " + cnt + " rows");
			} finally {
				if (stmt != null) { stmt.close(); }
			}
		} catch (Exception e) {
			throw new RuntimeException("processFeedbackRows(<out>)", e); 
		}
	}
	
	protected void emitTheRest(Writer out) {
		// HashMap order is unspecified, so RIE rows come out in no fixed order. The map is cleared
		// afterwards so a second call writes nothing.
		for (String pred : rieTable.keySet()) {
			Entry entry = rieTable.get(pred);
			// Only the value gets the "concept:" prefix back. The entity is written as it was
			// stored.
			emitFeedbackRow(out, entry.entity, entry.slot, "concept:" + entry.value, 
				Integer.toString(entry.iteration), "RIE", entry.actionSource, entry.timestamp);
		}
		rieTable.clear();
	}
	
	protected void Usage(String progname) {
		System.out.print(
"Utility to read feedback from the SQL database of the KB browser and generate a \n" +
" TSV spreadsheet of edits of the sort that SpreadsheetEdits can process.        \n" +
"                                                                                \n" +
"Usage:                                                                          \n" +
" " + progname + " -h <mysql host> -u <mysql user> -p <mysql password>           \n" +
"   -d <mysql db> [-b <browser id>] [--expunge-date=<xdate>] [--expunge-kb=<kb>] \n" +
"   [-n]                                                                         \n" +
" <output TSV file>                                                              \n" +
"                                                                                \n" +
"where                                                                           \n" +
" -n                           Dry run; do not execute any MySQL statements that \n" +
"                                would modifiy data (such as expunging old       \n" +
"                                 feedback) but rather just log them.            \n" +
" <mysql host>                 Hostname where the MySQL server is running.       \n" +
" <mysql user>                 Username to use for accessing MySQL.              \n" +
" <mysql password>             Password to use for accessing MySQL.              \n" +
" <mysql db>                   KbSchema name to use from the MySQL server.       \n" +
" <browser id>                 ID string of the browser from which to read       \n" +
"                                feedback.  Defaults to 'default'.               \n" +
" <xdate>                      If specified, applicable feedback commands not    \n" +
"                                timestampped after this date will be expunged   \n" +
"                                from the SQL database.  Use with /dev/null as   \n" +
"                                the output file to perform only a manual expunge\n" +
"                                operation.                                      \n" +
" <kb>                         If specified, does what --expunge-date does, but  \n" +
"                                get the date by reading the oldest feedback date\n" +
"                                recorded during the most recent run of          \n" +
"                                SpreadsheetEdits.                               \n" +
" <output TSV file>            Where to write the TSV output.                    \n" +
"                                                                                \n" +
"Example:                                                                        \n" +
" " + progname + " -h dbhost.example -u kbbrowser -p password -d kbbrowser2     \n" +
"   -b default NELL.180.SSFeedback.csv                                           \n" +
"                                                                                \n" +
"Tables will be locked while the DB is being processed in order to make it safe  \n" +
" to use this at the same time as UpdateKBBrowser.                               \n");
	}
	
	/**
	 * Take in a commandline and run the program directly from the command line.
	 * @param args  Command-line arguments.
	 */
	protected void runCmdLine(String args[]) {
		String progname = this.getClass().getName().substring(
			this.getClass().getName().lastIndexOf('.') + 1);
		
		// Parse commandline options.
		String mysqlHost = null;
		String mysqlUser = null;
		String mysqlPassword = null;
		String mysqlDB = null;
		String browserID = "default";
		String outputFile = null;
		String kbLocation = null;
		
		StringBuffer longbuffer = new StringBuffer();
		LongOpt[] longopts = new LongOpt[3];
		// --help returns '|', which is not among the short options, so it cannot collide with
		// them.
		longopts[0]  = new LongOpt("help",         LongOpt.NO_ARGUMENT, null, '|');
		// Long options with a flag buffer make getopt return 0 and store their id ("1" or "2") in
		// longbuffer. case 0 dispatches on that id.
		longopts[1]  = new LongOpt("expunge-date", LongOpt.REQUIRED_ARGUMENT, longbuffer, 1);
		longopts[2]  = new LongOpt("expunge-kb",   LongOpt.REQUIRED_ARGUMENT, longbuffer, 2);
		
		int c;
		Getopt g = new Getopt(progname, args, "h:u:p:d:b:n", longopts);
		while ((c = g.getopt()) != -1) {
			switch (c)
			{
				case 'h':
					mysqlHost = g.getOptarg();
					break;
				case 'u':
					mysqlUser = g.getOptarg();
					break;
				case 'p':
					mysqlPassword = g.getOptarg();
					break;
				case 'd':
					mysqlDB = g.getOptarg();
					break;
				case 'b':
					browserID = g.getOptarg();
					break;
				case 'n':
					dryWrites = true;
					break;
				case 0:
					if (longbuffer.toString().equals("1")) {
						expungeDate = StringUtility.parseDate(g.getOptarg());
						if (expungeDate == null) {
							throw new RuntimeException("Unable to parse date \"" + g.getOptarg() + 
								"\"");
						}
					} else if (longbuffer.toString().equals("2")) {
						kbLocation = g.getOptarg();
					} else {
						throw new RuntimeException("Internal Error: Unrecognized " +
							"LongOpt id '" + longbuffer + "' from getopt");
					}
					break;
				case '|':
					Usage(progname);
					System.exit(0);
					break;
				case '?':
					System.exit(1);
					break;
				default:
					throw new RuntimeException("Internal Error: Unforseen return '" + (char)c +
						"' from getopt");
			}
 		}

		// Read remaining command-line arguments
		for (int i = g.getOptind(); i < args.length; i++) {
			String arg = args[i];
			if (outputFile == null) {
				outputFile = arg;
			} else {
				System.err.println("Too many commandline arguments.  Use --help for help.");
				System.exit(1);
			}
		}
		
		if (mysqlHost == null || mysqlUser == null || mysqlPassword == null || mysqlDB == null || 
			browserID == null || outputFile == null) {
			Usage(progname);
			System.exit(1);
		}
		
		try {
			// Determine the date to be used for expunging old feedback if --expunge-kb was given
			if (kbLocation != null) {
				KbManipulation.setDbFilePath(kbLocation, true);
				try {
					// --expunge-date and --expunge-kb are mutually exclusive, because both set
					// expungeDate.
					if (expungeDate != null) {
						throw new RuntimeException("Explicit expunge date my not be given " +
							"if expunge date is being read from a KB");
					}
					
					// When there is no earlier SpreadsheetEdits run, or no readable date for it,
					// expungeDate stays null and nothing is expunged.
					String eventEntity = KbUtility.getMostRecentHistoryEventForAgent("SpreadsheetEdits");
					if (eventEntity == null) {
						log.info("Not expunging old feedback: No previous run of " +
							"SpreadsheetEdits on record");
					} else {
						RTWValue dateStr = KbManipulation.getValue(
							"latestFBDate", eventEntity).intoScalar();
						if (dateStr.isNull()) {
							log.warn("Not expunging old feedback: Previous run of " +
								"SpreadsheetEdits contains no feedback timestamp (" + 
								eventEntity  + ")");
						} else {
							expungeDate = StringUtility.parseDate(dateStr.asString());
							if (expungeDate == null) {
								log.warn("Not expunging old feedback: Unable to parse date " +
									"\"" + dateStr + "\" from KB entity \"" + eventEntity + "\"");
							} else {
								log.info("Using " + dateStr + " for expunging feedback");
							}
						}
					}
				} finally {
					// The KB is closed before MySQL is opened, and it is closed on every path.
					KbManipulation.closeDBs();
				}
			}
			
			log.info("Writing output to '" + outputFile + "'");
			// The output file is opened, and truncated, before connecting, so a failed connection
			// still leaves it empty.
			Writer out = new BufferedWriter(new FileWriter(outputFile));
			dbCon = getConnection(mysqlHost, mysqlDB, mysqlUser, mysqlPassword);
			// The order matters: the header comes first, then both feedback tables, and the RIE
			// rows come last, because the highest iteration per predicate is only known after both
			// tables have been scanned.
			tablePrefix = getTablePrefix(browserID);
			emitFeedbackRow(out, "Entity", "Relation", "Value", "Iteration of Promotion",
				"Action", "Action Source", "Action Date");
			processFeedbackRows(out);
			processPFeedbackRows(out);
			emitTheRest(out);
			// The tables are unlocked only after every row has been rewritten and every output row
			// written.
			unlockTables();
			out.close();
			log.info("Done");
		} catch (Exception e) {
			throw new RuntimeException("runCmdLine", e);
		}
	}

	public static void main(String[] args) throws Exception {
		try{
			// Log all uncaught exceptions instead of printing them to stderr
			Thread.setDefaultUncaughtExceptionHandler(
				LogAndAbortOnUncaughtException.getInstance());
			// The exit status is 0 on success, 1 for usage errors, and 2 for any exception that
			// reaches main.
			SQLFeedbackToSS me = new SQLFeedbackToSS();
			me.runCmdLine(args);
			System.exit(0);
		} catch(Exception e) {
			// Log the exception before exiting
			log.fatal("Uncaught exception", e);
			System.exit(2);
		}
	}
}
