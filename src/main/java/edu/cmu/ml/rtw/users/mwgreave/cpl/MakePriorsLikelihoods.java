/*
 * Builds the feature space that the category learner uses and writes the all-pairs data, as
 * preprocessed feature vectors, to a gzipped text file. parseProperties fills the thresholds and
 * paths first. tinkerToyRun then takes the category labels from the KB, builds the context
 * alphabet and IDF weights from the contexts-plus file and streams the all-pairs file through an
 * AllPairsIterator. Each entity with at least one feature becomes one output line. The process
 * exits once that file is written.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class MakePriorsLikelihoods implements TinkerToy {
	protected Logger log = Logger.getLogger(MakePriorsLikelihoods.class);
	
	protected double alpha;
	/**
	 * The entity count that finalizeContextIDFs receives when the IDF weights are computed; if it
	 * is not set in the properties, it is counted from the all-pairs file.
	 */
	protected int numEntities;
	protected int preprocessing, psuedoCount,
				  uniquenessThreshold, frequencyThreshold;
	protected String workingDir, trainDir, labelCorrectDir, allPairsPath, contextsPlusPath, prefix;
	
	protected TheoKB kb;
	protected Alphabet labelAlph, contxAlph;
	protected Map<String, Double> idf;
	
	
    public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    	log.setLevel((Level) Priority.DEBUG);
        log.debug("Started tinkerToyRun.......");
    	
    	parseProperties(tts);
        
        kb = new TheoKB();
        kb.useTinkerToyServices(tts);

        // Both maps start each category at 0.0 and have an initial capacity of 254.
        Map<String, Double> negativeLabelCounts = new HashMap<String, Double>(254),
        					positiveLabelCounts = new HashMap<String, Double>(254);
        
        Set<String> categories = new TreeSet<String>();
        labelAlph = new Alphabet();
        for(String s : kb.getCategories()) {
        	// Drops everything up to and including the first colon, so "a:b" becomes "b"; a name
        	// with no colon gives indexOf -1, and the whole name is kept.
        	String p = s.substring(s.indexOf(":") + 1);
        	labelAlph.lookupIndex(p, true);
        	categories.add(p);
        	positiveLabelCounts.put(p, 0.0);
        	negativeLabelCounts.put(p, 0.0);
        	log.debug(p);
        }
        // Freezing the alphabet stops later lookups from adding new labels to it.
        labelAlph.stopGrowth();
            
        log.info("Making context alphabet.");
        contxAlph = new Alphabet();
        idf = new HashMap<String, Double>();
        // Fills the context alphabet and the raw IDF map together, using the uniqueness and
        // frequency thresholds from the properties to decide which contexts are admitted.
        CPL.addFromContextsPlus(contxAlph, idf, contextsPlusPath, uniquenessThreshold, frequencyThreshold);
        contxAlph.stopGrowth();
        // Runs only after the alphabet is frozen, so the IDF values are final for exactly the
        // admitted contexts.
        CPL.finalizeContextIDFs(idf, numEntities);

        AllPairsIterator apItr = new AllPairsIterator(allPairsPath, preprocessing, contxAlph, idf, null);


        String writing = WSpace.data() + "cat/tfidf_freebase_eval_10000/cat_pairs_np-idx.txt.gz";
        
        BufferedWriter bw = IO.gzipWriter(writing);
        
        // One builder is reused for every entity and cleared with setLength(0) after each write,
        // so no text carries over between lines.
        StringBuilder sb = new StringBuilder(10000);
        
        log.info("Going through all-pairs data & pre-processing:\t" + allPairsPath);
        while(apItr.hasNext()) {
        	Pair<String, FeatureVector> next = apItr.next();
        	FeatureVector fv = next.getRight();
        	int[] indices = fv.getIndices();
        	double[] values = fv.getValues();
        	// Entities whose vectors have no features after preprocessing produce no output line.
        	if (indices.length == 0) {
        		continue;
        	}
        	sb.append(next.getLeft());
        	for(int i = 0; i < indices.length; i++) {
        		// Each feature is written as a tab, the context string looked up from its alphabet
        		// index, " -#- " and its weight, for example "\tctx -#- 0.5".
        		sb.append("\t" + (String) contxAlph.lookupObject(indices[i]) + " -#- " + values[i]);
        	}
        	sb.append("\n");
        	
        	bw.write(sb.toString());
        	sb.setLength(0);
        }
        bw.close();
        
        log.info("\n\n\tWrote it all to:\n\t" + writing);
        
        System.exit(1);
        
        log.setLevel((Level) Priority.WARN);
        NaiveBayes catNB = new NaiveBayes(labelAlph,        
        								  contxAlph,        
        								  negativeLabelCounts,
            							  positiveLabelCounts,
            							  alpha,
            							  psuedoCount,
            							  false,
            							  log);     

        Evaluator eval = new Evaluator(labelAlph,
        							   kb,
        							   true,  // category eval
        							   log);       
        catNB.train(apItr, eval);
        log.setLevel((Level) Priority.INFO);

        catNB.writeLearnedInformationPlainTextGZIP(workingDir, prefix, true);
        
        kb.deinitializeTheo();
        log.info("Done. Wrote information to:\t" + workingDir);
    }

    /**
     * The order of these steps matters: trainDir and prefix must be read before the all-pairs and
     * contexts-plus paths are built, and allPairsPath must exist before it is counted to supply
     * the default numEntities.
     */
    private void parseProperties(TinkerToyServices tts) throws IOException {
        Properties props = tts.getProperties();
        
        preprocessing = WSpace.ppname2ppint(props.getProperty("preprocessing"));
        frequencyThreshold = props.getPropertyIntegerValue("frequencyThreshold");
        uniquenessThreshold = props.getPropertyIntegerValue("uniquenessThreshold");
        alpha = props.getPropertyDoubleValue("alpha");
        psuedoCount = props.getPropertyIntegerValue("psuedoCount");
        workingDir = WSpace.initializeWorkingDir(props.getProperty("workingDir"), log);
        trainDir = WSpace.formatDir(props.getProperty("trainDir"));
        prefix = props.getProperty("prefix");
        
        allPairsPath = trainDir + prefix + "_pairs_np-idx.txt.gz";
        contextsPlusPath = trainDir + prefix + "_contexts_plus.txt.gz";
        
        numEntities = props.getPropertyIntegerValue("numEntities", WSpace.countAllPairsInstances(allPairsPath));
        // If labelCorrectDir is not set, its default is null, and the log message below then says
        // that the KB supplies the correct categories.
        labelCorrectDir = WSpace.formatDir(props.getProperty("labelCorrectDir", null));

        String ccDirMsg = (labelCorrectDir == null) ?
        						"\tUsing KB for correct categories information.\n" :
        						"\tcatCorrectDir = " + labelCorrectDir + "\n";
        log.info(
                  "Properties:\n"
                + "\tpreprocessing = " + preprocessing + "\n"
                + "\tfrequencyThreshold = " + frequencyThreshold + "\n"
                + "\tuniquenessThreshold = " + uniquenessThreshold + "\n" 
                + "\talpha = " + alpha + "\n"
                + "\tpsuedoCount = " + psuedoCount + "\n"
                + "\tworkingDir = " + workingDir + "\n"
                + "\tcatAllPairsPath = " + allPairsPath + "\n"
                + "\tnumNPs = " + numEntities + "\n"
                + "\tcatContextsPlusPath = " + contextsPlusPath + "\n"
                + ccDirMsg
              );
    }
	
    /**
     * Hands a new instance to TinkerToyServices, which supplies the properties and calls
     * tinkerToyRun.
     */
    public static void main(String[] args) {
        TinkerToyServices.runTinkerToy(new MakePriorsLikelihoods(), args);
    }
	
}
