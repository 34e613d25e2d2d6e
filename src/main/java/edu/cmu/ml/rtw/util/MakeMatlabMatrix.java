/*
 * Runs as a TinkerToy job that turns an all-pairs file into Matlab matrix output. tinkerToyRun
 * starts the Theo knowledge base and reads its settings from properties. It then makes one full
 * pass over the file with findAllContexts to collect every row key and context, and a second pass
 * through AllPairsGrep into a MatlabMatrixAllPairsAccumulator restricted to those contexts.
 * pathToAllPairs is set in tinkerToyRun and read by both finder methods, so they can only run
 * after it. findContextsWithLabeledData instead picks contexts by mutual information with category
 * labels from the knowledge base.
 */
package edu.cmu.ml.rtw.util;

import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MakeMatlabMatrix implements TinkerToy {
    private static Logger log = Logger.getLogger(MakeMatlabMatrix.class);
    private String pathToAllPairs;
    /**
     * Created with the object, but initialized only at the start of tinkerToyRun and deinitialized
     * at its end.
     */
    TheoKB theoKB = new TheoKB();

    Properties properties;

    @Override
    public void tinkerToyRun(TinkerToyServices tts) throws Exception {
        theoKB.initializeTheo();
        theoKB.useTinkerToyServices(tts);

        properties = Properties.loadFromClassName(MakeMatlabMatrix.class
		.getName());

        pathToAllPairs = properties.getProperty("pathToAllPairsData");
        properties.getPropertyIntegerValue("numContexts");
        int minNpOccurrences = properties
		.getPropertyIntegerValue("minNpOccurrences");
        int minEntryCount = properties.getPropertyIntegerValue("minEntryCount");
        boolean logCounts = properties.getPropertyBooleanValue("useLogCounts");
        String outputDirectory = properties
		.getProperty("matlabMatrixOutputDir");
        String npKeyFilter = properties.getProperty("npKeyFilter", null);
        String categorySetString = properties.getProperty("categories", null);
        Set<String> categories = null;
        // A list such as "person,city" becomes {person, city}, and any space after a comma stays
        // part of the name. Below, only whether the set is non-null is checked.
        if (categorySetString != null) {
            categories = Sets.newHashSet(Arrays.asList(categorySetString.trim()
		    .split(",")));
        }

        Set<String> nps = Sets.newHashSet();
        // As a side effect, nps is filled with every row key read; normalization is off, and
        // minEntryCount is passed as the per-entry minimum.
        Set<String> contexts = findAllContexts(nps, logCounts, false, minEntryCount);

        MatlabMatrixAllPairsAccumulator accum = new MatlabMatrixAllPairsAccumulator(
		outputDirectory, minNpOccurrences, minEntryCount, contexts);
        AllPairsGrep apg = new AllPairsGrep();
        // A key filter file takes priority over the category setting; without either one, every
        // row is extracted.
        if (npKeyFilter != null) {
            KeyFilter filter = new TrieKeyFilter(IoUtil.LoadFile(npKeyFilter));
            apg.performExtractionFromFiles(filter, pathToAllPairs, accum);
        } else if (categories != null) {
            // With categories set, the filter admits exactly the row keys that findAllContexts
            // saw, not keys tied to those categories.
            KeyFilter filter = new TrieKeyFilter(nps);
            apg.performExtractionFromFiles(filter, pathToAllPairs, accum);
        } else {
            apg.performExtractionFromFiles(pathToAllPairs, accum);

        }

        theoKB.deinitializeTheo();
    }

    /**
     * Grab all the contexts--kinda slow.
     */
    private Set<String> findAllContexts(Set<String> nps, boolean logCounts,
	    boolean normalizeRows, int minCount) {
        Set<String> contexts = Sets.newHashSet();
        AllPairsReader reader = new AllPairsReader(pathToAllPairs);
        reader.setRowSettings(logCounts, normalizeRows, minCount);
        // Walks the whole file once, and both nps and the returned set grow with it, so memory
        // scales with the number of distinct keys and contexts.
        for (AllPairsReader.Row row : reader) {
            nps.add(row.getKey());
            for (AllPairsReader.Value value : row) {
                contexts.add(value.getString());
            }
        }
        return contexts;
    }

    /**
     * The 'old' way to get contexts for vectorization --uses labeled data
     * (should replace with something better) -1st, create a lookup table for
     * word Senses ont train/validate/test literals/labels -2nd, make an
     * exhaustive pass on the data to get reasonable contexts -3rd, Grab most
     * informative contexts for your training set of literals.. -Lastly, perform
     * actual vectorization.
     */
    private Set<String> findContextsWithLabeledData(Set<String> categoryNames,
	    int numContexts, boolean logCounts, boolean normalizeRows,
	    int minCount, Set<String> nps) {
        // Grab ALL labels and literals to create a lookup table, which we'll
        // use to find good contexts for vectorztion.
        Map<String, Set<String>> posCounts = new HashMap<String, Set<String>>();
        Map<String, Set<String>> negCounts = new HashMap<String, Set<String>>();
        Set<RTWValue> categories = KbUtility.getTokenCategories(false);
        // categories is rebound to a new set holding only the requested names, while the loop runs
        // over the original set kept in categoriesCopy.
        if (categoryNames != null) {
            Set<RTWValue> categoriesCopy = categories;
            categories = Sets.newHashSet();
            for (RTWValue value : categoriesCopy) {
                if (categoryNames.contains(value.asString())) {
                    categories.add(value);
                }
            }
            log.info("Using categories: " + categories);
        }
        Iterator<CategoryTrainingExample> catDataIter = KbUtility
		.getCategoryTrainingDataIterator(categories, true, null);
        while (catDataIter.hasNext()) {
            CategoryTrainingExample example = catDataIter.next();
            Set<String> literals = example.getLiterals();
            // Every literal of an example maps to that example's category names, and a literal
            // seen in a later example overwrites its earlier entry.
            for (String literal : literals) {
                Set<String> posCats = new HashSet<String>();
                for (RTWValue cat : example.getPositiveCategories()) {
                    posCats.add(cat.asString());
                }
                posCounts.put(literal, posCats);
                Set<String> negCats = new HashSet<String>();
                for (RTWValue cat : example.getNegativeCategories()) {
                    negCats.add(cat.asString());
                }
                negCounts.put(literal, negCats);
            }
        }

        // TODO: make it faster.
        Set<String> allKeys = new HashSet<String>(posCounts.keySet());
        // Both maps get an entry for every literal, even when its set is empty, so allKeys and the
        // nps added below hold all training literals, not only positively labeled ones.
        allKeys.addAll(negCounts.keySet());

        // TODO: this could cause issues if training/dev/test data are
        // intertwined..
        nps.addAll(posCounts.keySet());

        // First grab all the untrimmed contexts..
        AllPairsReader reader = new AllPairsReader(pathToAllPairs, allKeys);
        reader.setRowSettings(logCounts, normalizeRows, minCount);
        MutualInformationAccumulator mutualInformation = MutualInformationAccumulator
		.createFromLabelMaps(posCounts, negCounts);
        for (AllPairsReader.Row row : reader) {
            mutualInformation.processRow(row);
        }
        Set<String> contextsToUse = new HashSet<String>();
        // Each category contributes its numContexts top contexts and the union is returned: with 2
        // categories and numContexts 100 the result has at most 200 contexts, fewer when the
        // categories share contexts.
        for (RTWValue category : categories) {
            log.info("category: " + category);
            Set<String> bestContexts = mutualInformation
		    .getMostInformativeContexts(numContexts, category.asString());
            for (String best : bestContexts) {
                log.info(best + " ( "
			+ mutualInformation.getMutualInformation(best,
				category.asString()));
            }
            contextsToUse.addAll(bestContexts);
        }
        log.info("Using " + contextsToUse.size() + " contexts");
        return contextsToUse;
    }

    public static void main(String[] args) throws Exception {
        TinkerToyServices.runTinkerToy(new MakeMatlabMatrix(), args);
        // System.exit ends the JVM even if non-daemon threads started during the run are still
        // alive.
        System.exit(0);
    }

}
