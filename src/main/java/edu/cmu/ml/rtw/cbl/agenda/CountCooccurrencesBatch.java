package edu.cmu.ml.rtw.cbl.agenda;

import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.util.AllPairsReader;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Counts, for all the predicates populated this iteration at once, how often each candidate and
 * belief co-occurs with each reference (an instance with patterns, a pattern with instances), and
 * how often it occurs at all (its hit count).  The queries of every predicate (see
 * CountCooccurrences.writeCooccurrenceQueries) go to one queries file, one pass over the all-pairs
 * files answers them in a counts file of lines "key TAB -#-hitcount TAB reference-#-count ...",
 * and CountCooccurrences.setCooccurrenceCounts hands the counts to each predicate.
 */
public class CountCooccurrencesBatch implements Task {

	private static Logger log = Logger.getLogger(CountCooccurrencesBatch.class);

	protected static final String[] files = { "cat_pairs_np-idx.txt", "cat_pairs_cont-idx.txt",
		"rel_pairs_np-idx.txt", "rel_pairs_cont-idx.txt" };

	@Override
	public void execute(Ontology ontology, int iteration, String pathToAllPairsData) {
		CountCooccurrences cc = new CountCooccurrences();
		String queriesFile = "cblWorkingMemoryDir/cooccurrence_queries.txt";
		String countsFile = "cblWorkingMemoryDir/cooccurrence_counts.txt";
		new File(queriesFile).delete();
		int queries = 0;
		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			queries += cc.writeCooccurrenceQueries(queriesFile, p, iteration, "instances");
			queries += cc.writeCooccurrenceQueries(queriesFile, p, iteration, "patterns");
			p.clearCandidates();
		}
		log.info(queries + " co-occurrence queries");
		try {
			Set<String> keys = new HashSet<String>();
			if (new File(queriesFile).exists())
				for (String line : FileUtility.readFileIntoList(queriesFile))
					keys.add(line.substring(0, line.indexOf('\t')));
			BufferedWriter out = new BufferedWriter(new FileWriter(countsFile));
			try {
			for (String f : files) {
				if (keys.isEmpty() || !new File(pathToAllPairsData + f).exists())
					continue;
				for (AllPairsReader.Row row : new AllPairsReader(pathToAllPairsData + f, keys)) {
					long hits = 0;
					StringBuilder sb = new StringBuilder();
					for (AllPairsReader.Value v : row) {
						hits += v.getInt();
						sb.append("\t").append(v.getString()).append("-#-").append(v.getInt());
					}
					out.write(row.getKey() + "\t-#-" + hits + sb + "\n");
				}
			}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Counting co-occurrences into " + countsFile, e);
		}
		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			cc.setCooccurrenceCounts(p, countsFile, 0, iteration);
			p.writeWorkingState();
			p.clearCandidates();
		}
	}
}
