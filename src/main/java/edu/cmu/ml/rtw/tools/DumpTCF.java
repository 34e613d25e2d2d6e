/*
 * Converts a Theo commands file into tab-separated lines, grouped by predicate and sorted. dumpTCF
 * sets the filter flags from a string of type letters and then passes every command read to
 * accumulate. The accumulate methods file each kept command as a line in bigMap under its
 * predicate and record whether that predicate is a category or a relation. Once the whole input
 * has been read, dumpThem writes all lines in key order to one output and can also append them to
 * per-predicate files. run parses the command line and main turns any exception into exit code 2.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.TheoCommand;
import edu.cmu.ml.rtw.kb.TheoCommandsFileReader;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
@brief Like a modernized src/scripts/mbl/mbl_commands_to_tsv.pl on steroids.
*/
public class DumpTCF {
	private static final Logger log = Logger.getLogger(DumpTCF.class);

	/**
	 * One flag per letter of the types string, set by dumpTCF before any command is accumulated;
	 * the accumulate methods consult them to decide which commands to keep.
	 */
	protected boolean doCVNovel, doCVRevision, doCVAll, doCVDelete, doPNovel, doPRevision, doPAll, doPDelete, doModels;

	// Top-level is per-predicate
	// Second-level maps distinct values/features into their lines
	// Accumulate everything in memory, then sort and emit at the end
	protected TreeMap<String, TreeMap<String, String>> bigMap = new TreeMap<String, TreeMap<String, String>>();
	// Which predicates are categories vs relations.
	protected Set<String> catSet = new HashSet<String>();
	protected Set<String> relSet = new HashSet<String>();

	/**
	 * Drops everything up to and including the first colon, so "concept:athlete" becomes
	 * "athlete", while a name with no colon is returned unchanged.
	 */
	protected String strip(String pred) {
		int pos = pred.indexOf(":");
		if (pos < 0) return pred;
		return pred.substring(pos+1);
	}

	/**
	 * Walks bigMap in sorted key order and writes each predicate's lines in the order of their
	 * inner keys. With a prefix, it also appends the lines of each category or relation to that
	 * predicate's own file, and opens and closes one such file per predicate.
	 */
	protected void dumpThem(Writer out, String perPredPrefix) {
		try {
			for (String key : bigMap.keySet()) {
				BufferedWriter perPredOut = null;
				if (perPredPrefix != null) {
					String perPredName = null;
					// Model keys ("slot predicate") never name a category or relation file.
					String stripKey = key.contains(" ") ? null : strip(key);
					// For example, prefix "out" and key "concept:city" give "out.cat.city.tcf.csv"
					// when city is in catSet; a key found in neither set gets no per-predicate
					// file.
					if (catSet.contains(stripKey)) perPredName = perPredPrefix + ".cat." + stripKey + ".tcf.csv";
					else if (relSet.contains(stripKey)) perPredName = perPredPrefix + ".rel." + stripKey + ".tcf.csv";
					if (perPredName != null)
						perPredOut = new BufferedWriter(new FileWriter(perPredName, true)); // Always append
				}
				TreeMap<String, String> map = bigMap.get(key);
				for (String line : map.values()) {
					out.write(line);
					if (perPredOut != null) perPredOut.write(line);
				}
				// The per-predicate file is closed before the next key so only one extra file is
				// open at a time; the main writer is left open for the caller to close.
				if (perPredOut != null) perPredOut.close();
			}
		}
		catch (Exception e) {
			// Any I/O failure aborts the whole dump, and the prefix is included in the message.
			throw new RuntimeException("dumpThem(<out>, \"" + perPredPrefix + "\")", e);
		}
	}

	/**
	 * Turns a delete command into a DEL line, and recurses into batches. Unknown delete types and
	 * types whose flag is off are dropped without output.
	 */
	protected void accumulate(RTWDeleteCommand cmd) {
		String predicate;
		String args;
		// In this branch the location is read as entity, predicate, value; for a generalizations
		// delete the category is the third element and the entity alone forms the args.
		if (cmd.deleteType.equals("agentsp")) {
			if (!doCVDelete) return;
			predicate = cmd.location.get(1);
			if (predicate.equals("generalizations")) {
				predicate = cmd.location.get(2);
				args = cmd.location.get(0);
				catSet.add(strip(predicate));
			}
			else {
				args = "(" + cmd.location.get(0) + ", " + cmd.location.get(2) + ")";
				relSet.add(strip(predicate));
			}
		}
		else if (cmd.deleteType.equals("depromoteCat")) {
			if (!doPDelete) return;
			predicate = cmd.location.get(0);
			args = cmd.value.asString();
			catSet.add(strip(predicate));
		}
		else if (cmd.deleteType.equals("depromoteRel")) {
			if (!doPDelete) return;
			predicate = cmd.predicate.asString();
			args = "(" + cmd.location.get(0) + ", " + cmd.value.asString() + ")";
			relSet.add(strip(predicate));
		}
		else if (cmd.deleteType.equals("batch")) {
			// Each command in the batch is filtered and stored on its own, so the batch itself
			// adds no line.
			for (RTWDeleteCommand c : cmd.batch) accumulate(c);
			return;
		}
		else return;
		// Deletes share the per-predicate inner map with put-value lines.
		TreeMap map = bigMap.get(predicate);
		if (map == null) bigMap.put(predicate, map = new TreeMap<String, String>());
		// Because the map only grows, "DEL" plus the current size differs from every earlier DEL
		// key. In the string ordering, keys starting with a digit sort before "DEL".
		String key = "DEL" + map.size();
		if (map.containsKey(key)) throw new RuntimeException("How do we have duplicate key \"" + key + "\"?");
		// The two "?" fields fill the probability and source columns, which a delete doesn't have,
		// so DEL lines keep the same column layout as put-value lines.
		String line = predicate + "\tDEL\t?\t?\t" + args + "\t" + cmd.justification + "\n";
		map.put(key, line);
	}

	/**
	 * Files one put-value command by slot. candidateValues and generalizations map to categories
	 * or relations, the model slots keep their own key, and concept: slots are relations. A slot
	 * not listed is ignored.
	 */
	protected void accumulate(RTWPutValueCommand cmd) {
		if (cmd.getSlot().equals("candidateValues")) {
			// Letter i keeps every candidate; otherwise only candidates whose command comment is
			// exactly "novel" or "revision" pass, and only when n or r was requested.
			boolean skip = !doCVAll;
			if (skip) {
				if (doCVNovel && cmd.getCommandComment().equals("novel")) skip = false;
				else if (doCVRevision && cmd.getCommandComment().equals("revision")) skip = false;
			}
			if (skip) return;
			List<String> entity = cmd.getEntity();
			String predicate = entity.get(1);
			String args;
			// A generalizations candidate names a category as its value, so the value becomes the
			// predicate and the entity alone is the args.
			if (predicate.equals("generalizations")) {
				predicate = cmd.getValue().asString();
				args = entity.get(0);
				catSet.add(strip(predicate));
			}
			else {
				args = "(" + entity.get(0) + ", " + cmd.getValue().asString() + ")";
				relSet.add(strip(predicate));
			}
			TreeMap map = bigMap.get(predicate);
			if (map == null) bigMap.put(predicate, map = new TreeMap<String, String>());
			// The inner key is the probability's string form, so lines sort by that text and not
			// numerically: "0.75" comes before "0.9".
			String origKey = cmd.getProbability().toString();
			String key = origKey;
			// On a collision, the first retry appends the args and each later retry appends the
			// map size. For example, "0.9" taken becomes "0.9 (a, b)"; if that is taken too and
			// the map holds 5 entries, it becomes "0.9 (a, b) 5".
			while (map.containsKey(key)) {
				// The identity check is true only for the untouched key, because each append
				// creates a new string; that is why the args are added at most once.
				if (key == origKey) key = key + " " + args;
				else key = key + " " + map.size();
			}
			String line =
				predicate + "\t" +
				cmd.getProbability().toString() + "\t" +
				cmd.getSourceName() + "\t" +
				cmd.getCommandComment() + "\t" +
				args + "\t" +
				cmd.getComment() + "\n";
			map.put(key, line);
		}
		else if (cmd.getSlot().equals("generalizations")) {
			boolean skip = !doPAll;
			if (skip) {
				if (doPNovel && cmd.getCommandComment().equals("novel")) skip = false;
				else if (doPRevision && cmd.getCommandComment().equals("revision")) skip = false;
			}
			if (skip) return;
			List<String> entity = cmd.getEntity();
			String args = entity.get(0);
			// A promotion to generalizations names the category in its value, so the value is the
			// predicate.
			String predicate = cmd.getValue().asString();
			catSet.add(strip(predicate));
			TreeMap map = bigMap.get(predicate);
			if (map == null) bigMap.put(predicate, map = new TreeMap<String, String>());
			String origKey = cmd.getProbability().toString();
			String key = origKey;
			while (map.containsKey(key)) {
				if (key == origKey) key = key + " " + args;
				else key = key + " " + map.size();
			}
			String line =
				predicate + "\t" +
				cmd.getProbability().toString() + "\t" +
				cmd.getSourceName() + "\t" +
				cmd.getCommandComment() + "\t" +
				args + "\t" +
				cmd.getComment() + "\n";
			map.put(key, line);
		}
		else if (cmd.getSlot().equals("cmcFeatures") ||
			cmd.getSlot().equals("extractionPatterns") ||
			cmd.getSlot().equals("praModel")) {
			if (!doModels) return;
			String slot = cmd.getSlot();
			String predicate = cmd.getEntity().get(0);
			String value = cmd.getValue().asString();
			// The space in this key keeps model entries out of the per-predicate files in
			// dumpThem.
			String bigKey = slot + " " + predicate;
			TreeMap map = bigMap.get(bigKey);
			if (map == null) bigMap.put(bigKey, map = new TreeMap<String, String>());
			String origKey = cmd.getProbability().toString();
			String key = origKey;
			while (map.containsKey(key)) {
				if (key == origKey) key = key + " " + value;
				else key = key + " " + map.size();
			}
			// Model lines carry an extra leading slot column compared with the predicate lines.
			String line =
				slot + "\t" +
				predicate + "\t" +
				cmd.getProbability().toString() + "\t" +
				cmd.getSourceName() + "\t" +
				cmd.getCommandComment() + "\t" +
				value + "\t" +
				cmd.getComment() + "\n";
			map.put(key, line);
		}
		else if (cmd.getSlot().startsWith("concept:")) {
			boolean skip = !doPAll;
			if (skip) {
				if (doPNovel && cmd.getCommandComment().equals("novel")) skip = false;
				else if (doPRevision && cmd.getCommandComment().equals("revision")) skip = false;
			}
			if (skip) return;
			List<String> entity = cmd.getEntity();
			String args = "(" + entity.get(0) + ", " + cmd.getValue().asString() + ")";
			String predicate = cmd.getSlot();
			relSet.add(strip(predicate));
			TreeMap map = bigMap.get(predicate);
			if (map == null) bigMap.put(predicate, map = new TreeMap<String, String>());
			String origKey = cmd.getProbability().toString();
			String key = origKey;
			while (map.containsKey(key)) {
				if (key == origKey) key = key + " " + args;
				else key = key + " " + map.size();
			}
			String line =
				predicate + "\t" +
				cmd.getProbability().toString() + "\t" +
				cmd.getSourceName() + "\t" +
				cmd.getCommandComment() + "\t" +
				args + "\t" +
				cmd.getComment() + "\n";
			map.put(key, line);
		}
	}

	/**
	 * Only put-value and delete commands produce output; any other command type is skipped.
	 */
	protected void accumulate(TheoCommand cmd) {
		if (cmd instanceof RTWPutValueCommand) accumulate((RTWPutValueCommand)cmd);
		else if (cmd instanceof RTWDeleteCommand) accumulate((RTWDeleteCommand)cmd);
	}

	/**
	 * Reads the whole input into bigMap before writing anything, because output order depends on
	 * sorting across all commands. The type letters are case-sensitive: lowercase letters cover
	 * candidates and uppercase letters cover promotions.
	 */
	protected void dumpTCF(String inputFile, String outputFile, String types, String perPredPrefix) {
		try {
			doCVNovel = types.contains("n");
			doCVRevision = types.contains("r");
			doCVAll = types.contains("i");
			doCVDelete = types.contains("d");
			doPNovel = types.contains("N");
			doPRevision = types.contains("R");
			doPAll = types.contains("I");
			doPDelete = types.contains("D");
			doModels = types.contains("m");
			TheoCommandsFileReader in = new TheoCommandsFileReader(inputFile);
			int cnt = 0;
			while (in.hasNext()) {
				accumulate(in.next());
				// A progress line is logged every 100000 commands.
				if (++cnt % 100000 == 0) log.info("Read " + (cnt/1000) + "k commands...");
			}
log.info("Read " + cnt + " commands in total.");
			in.close();
			// The output file is truncated, unlike the per-predicate files, which dumpThem appends
			// to.
			Writer out = new BufferedWriter(new FileWriter(outputFile));
			dumpThem(out, perPredPrefix);
			out.close();
		}
		catch (Exception e) {
			throw new RuntimeException("dumpTCF(\"" + inputFile + "\", \"" + outputFile + "\", \"" + types + "\", \"" + perPredPrefix + "\")", e);
		}

	}

	/**
	 * Prints the help text to standard output; run calls it for --help.
	 */
	protected void Usage(String progname) {
		System.out.print(""+
"Like a modernized src/scripts/mbl/mbl_commands_to_tsv.pl on steroids.           \n" +
"                                                                                \n" +
"Usage:                                                                          \n" +
" " + progname + " [--per-pred-prefix=<ppprefix>] [--types=<typestring>]         \n" +
"  [<input> [<output>]]                                                          \n" +
"                                                                                \n" +
"where                                                                           \n" +
" <ppprefix>     Append outputs to per-predicate files named in a hardcoded      \n" +
"                  fashion based on the given filename prefix.                   \n" +
" <typestring>   Which kinds of commands to emit.  Any combination of the        \n" +
"                  following letters.  If this is not given, then the default    \n" +
"                  will be as if all of the following letters had been supplied. \n" +
"                  n          Candidate values marked as being novel.            \n" +
"                  r          Candidate values marked as being a revision.       \n" +
"                  i          All candidate values.                              \n" +
"                  d          Deletes of candidate values.                       \n" +
"                  N          Promotions marked as being novel.                  \n" +
"                  R          Promotions marked as bieng revisions.              \n" +
"                  I          All promotions.                                    \n" +
"                  D          Deletes of promoted values.                        \n" +
"                  m          Things known to this program to comprise learned   \n" +
"                               models.                                          \n" +
" <input>        The Theo commands file to use as input.  This will be read from \n" +
"                  stdin if not given.                                           \n" +
" <output>       Where to write the dump.  This will go to stdout if not given.  \n" +
"                                                                                \n" +
"This program will attempt to sort its output sensibly, such as by predicate and \n" +
"then by score.                                                                  \n" +
"                                                                                \n" +
"Example:                                                                        \n" +
" " + progname + " theoCommandsFiles/003.CPL.theoCmds.txt output.txt             \n" +
"                                                                                \n" +
"In this example, we are looking only at novel candidate values, and we are      \n" +
"piping through sed to see only every 50th candidate so as to get a quick sense  \n" +
"of instance quality:                                                            \n" +
" " + progname + " --types=n theoCommandsFiles/003.CPL.theoCmds.txt              \n" +
"  | sed -n '0~50p' | less -S                                                    \n" +
"");
	}

	/**
	 * Reads --help, --per-pred-prefix and --types, then up to two positional arguments for the
	 * input and output. A third positional argument makes the program exit with code 1.
	 */
	protected void run(String[] args) throws Exception {
		try {
			String progname = "DumpTCF";
			String perPredPrefix = null;
			String types = null;
			String inputFile = null;
			String outputFile = null;

			// For the two long options, getopt returns 0 and stores the id given in the LongOpt, 1
			// or 2, as text in this buffer; that is how they are told apart below.
			StringBuffer longbuffer = new StringBuffer();
			LongOpt[] longopts = new LongOpt[]{
				new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
				new LongOpt("per-pred-prefix", LongOpt.REQUIRED_ARGUMENT, longbuffer, 1),
				new LongOpt("types", LongOpt.REQUIRED_ARGUMENT, longbuffer, 2)
				};
			Getopt g = new Getopt(progname, args, "h", longopts);
			int c;
			while ((c = g.getopt()) != -1) {
				switch (c){
					case 0:
						break ;
					case 'h':
						Usage(progname);
						System.exit(0);
						break ;
					case '?':
						System.exit(1);
						break ;
					default:
						throw new RuntimeException("Internal Error: Unforseen return '" + (char)c + "' from getopt");
				}
				// Only long options reach this point, because h and ? exit in the switch above.
				if (longbuffer.toString().equals("1")) perPredPrefix = g.getOptarg();
				else if (longbuffer.toString().equals("2")) types = g.getOptarg();
				else {
					throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
				}
			}
			for (int i = g.getOptind(); i < args.length; ++i) {
				String arg = args[i];
				if (inputFile == null) inputFile = arg;
				else if (outputFile == null) outputFile = arg;
				else {
					System.err.println("Too many commandline arguments.  Use --help for help.");
					System.exit(1);
				}
			}
			// With no --types, every letter is set, so every kind of command is emitted.
			if (types == null) types = "nridNRIDm";
			// The missing files fall back to the device paths for stdin and stdout, so the same
			// file-based reader and writer handle pipes.
			if (inputFile == null) inputFile = "/dev/stdin";
			if (outputFile == null) outputFile = "/dev/stdout";
			dumpTCF(inputFile, outputFile, types, perPredPrefix);
		}
		catch (Exception e) {
			// Exceptions are logged here and rethrown, so main exits with code 2 for them.
			log.fatal("Uncaught Exception", e);
			throw e;
		}
	}

	/**
	 * Any exception from run ends the program with exit status 2.
	 */
	public static void main(String[] args) {
		try {
			DumpTCF me = new DumpTCF();
			me.run(args);
		} 
		catch (Exception e) {
			log.fatal("Uncaught exception", e);
			System.exit(2);
		}
	}
}
