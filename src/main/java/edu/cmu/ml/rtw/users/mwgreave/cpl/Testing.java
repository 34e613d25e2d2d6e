/*
 * Runs two hand-built checks of the NaiveBayes classifier. A toy routine builds a one-label,
 * four-feature model directly from prior and likelihood tables, writes it out, and logs how it
 * scores a second feature vector. The main entry point instead gives a nested TinkerToy to
 * TinkerToyServices to run. That run fills a label alphabet with category names and loads feature
 * contexts and their IDF weights from compressed data files. It then trains NaiveBayes on one
 * pairs file, classifies a second against a small table of known entity labels, and logs micro and
 * macro evaluation results.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Multinomial;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.LoggedMultinomial;
import edu.cmu.ml.rtw.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Testing {
    
    
    
    
    
    /**
     * Shared static logger: main raises it to DEBUG before the run, and both the toy routine and
     * the nested tester report through it.
     */
    public static Logger log = Logger.getLogger(Testing.class);
    
    
    
    
    
    
    
    
    
    
    
    
    // Toy test on a single label and four features.
    public static void unittest_toyTest () {
        
	// Passing true to lookupIndex adds the entry if it is absent, so this single label gets index
	// 0.
	final Alphabet lblAlph = new Alphabet ();
	lblAlph.lookupIndex("hello world!", true);
	
	// Indices follow insertion order, so "how" is 0, "are" 1, "you" 2 and "today?" 3; the
	// hand-written indices array below relies on exactly this order.
	final Alphabet featAlph = new Alphabet ();
	featAlph.lookupIndex("how", true);
	featAlph.lookupIndex("are", true);
	featAlph.lookupIndex("you", true);
	featAlph.lookupIndex("today?", true);
	
	
	// Shaped [labels][2] to match the likelihood tables below, so each label's two slots are
	// filled side by side.
	final double[][] priors = new double[1][2];
	priors[0][0] = -1;
	priors[0][1] = -0.045757491;
	
	// Sparse vector data: each indices entry names a feature in featAlph and the value at the same
	// position is its count.
	int[] indices = new int[4];
	double[] values = new double[4];
	indices[0] = 0;
	values[0] = 50;
	indices[1] = 1;
	values[1] = 20;
	indices[2] = 2;
	values[2] = 300;
	indices[3] = 3;
	values[3] = 50000;
	
	final FeatureVector fv = new FeatureVector (featAlph, indices, values);
	
	// An m of 0 adds no m-estimate smoothing mass, so each estimate is the plain relative count;
	// with a total of 50+20+300+50000 = 50370, "today?" gets 50000/50370, about 0.993.
	final Multinomial.MEstimator[][] lblFeatCocur = new Multinomial.MEstimator[1][2];
	lblFeatCocur[0][1] = new Multinomial.MEstimator (featAlph, 0);
	lblFeatCocur[0][0] = new Multinomial.MEstimator (featAlph, 0);
	// Both slots count the same vector, so their likelihoods come out identical and the two slots
	// differ only in their priors.
	lblFeatCocur[0][1].increment(fv);
	lblFeatCocur[0][0].increment(fv);
	
	
	final LoggedMultinomial[][] likelihoods = new LoggedMultinomial[1][2];
	// Each count table is turned into a probability estimate before being wrapped, so the
	// classifier receives finished distributions, not counts.
	likelihoods[0][1] = new LoggedMultinomial (lblFeatCocur[0][1].estimate());
	likelihoods[0][0] = new LoggedMultinomial (lblFeatCocur[0][0].estimate());

	
	// Logging every label and feature entry shows the alphabets' contents and order before the
	// model is built from them.
	Iterator<?> lblItr = lblAlph.iterator();
	while (lblItr.hasNext()) {
	    log.info("LI:\t" + lblItr.next());
	}
	
	Iterator<?> featItr = featAlph.iterator();
	while (featItr.hasNext()) {
	    log.info("FI:\t" + featItr.next());
	}
	

	// Uses the constructor that takes ready-made priors and likelihoods, so no training pass runs;
	// the learned tables are then written as gzipped plain text into the given directory, with
	// "cat_" as the file prefix.
	final NaiveBayes nb = new NaiveBayes (lblAlph, featAlph, priors, likelihoods);
	nb.writeLearnedInformationPlainTextGZIP("/Users/exampleuser/research/rtw/NaiveBayes/cplWorkingDir_2/", "cat_", false);
	
	
	
	// The indices array is reused unchanged, so the same four features are addressed; these values
	// are assigned only after fv has been counted and estimated, so the estimators keep the first
	// counts.
	values[0] = 1;
	values[1] = 2;
	values[2] = 35000;
	values[3] = 3;

	// In this vector "you" dominates (35000 out of a 35006 total), while in the training vector
	// "today?" dominated.
	final FeatureVector fv2 = new FeatureVector (featAlph, indices, values);
	
	// The result is a set of label and score pairs, each logged on its own line below; an empty
	// set logs only the heading.
	Set<Pair<String,Double>> classification = nb.classify ("unobserved", fv2, 0.4, null);
	log.info("classified unobserved as:");
	
	for (Pair<String,Double> pair : classification) {
	    log.info("\t\t\t" + pair.getLeft() + " : " + pair.getRight());
	}
    }
    
    
    
    
    
    
    
    
    
    /**
     * Entry point for the evaluator run only; the toy routine above is not called from here.
     */
    public static void main (String[] args) {
	// In log4j 1.x the DEBUG constant is a Level instance, so the cast succeeds.
	log.setLevel((Level) Priority.DEBUG);
	System.out.println("Starting Testing...\n\n");
	
	
	// TinkerToyServices runs the tester with the command-line arguments, which reach tinkerToyRun
	// through its services object.
	TinkerToyServices.runTinkerToy(new NaiveBayesEvaluatorTester(), args);
	
	
	
	System.out.println("\n\n...exiting Testing.");
	// Exits the JVM explicitly once the run returns, with status 0.
	System.exit(0);
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Performs the full train-then-classify cycle; the label alphabet, feature alphabet and IDF
     * map built here are shared by training, classification and evaluation, so they must be filled
     * before NaiveBayes is constructed.
     */
    public static class NaiveBayesEvaluatorTester implements TinkerToy {
	
	@Override
	public void tinkerToyRun (TinkerToyServices tts) throws Exception {
	    
	    Alphabet lblAlph = new Alphabet ();
	    
	    
	    // Labels get indices in the order listed, starting at 0; reordering the list changes every
	    // label's index, and a repeated name would return its first index instead of adding an
	    // entry.
	    lblAlph.lookupIndex("academicfield", true);
		lblAlph.lookupIndex("awardtrophytournament", true);
		lblAlph.lookupIndex("boardgame", true);
		lblAlph.lookupIndex("book", true);
		lblAlph.lookupIndex("buildingmaterial", true);
		lblAlph.lookupIndex("cardgame", true);
		lblAlph.lookupIndex("celltype", true);
		lblAlph.lookupIndex("charactertrait", true);
		lblAlph.lookupIndex("chemical", true);
		lblAlph.lookupIndex("cognitiveactions", true);
		lblAlph.lookupIndex("conference", true);
		lblAlph.lookupIndex("mlconference", true);
		lblAlph.lookupIndex("currency", true);
		lblAlph.lookupIndex("date", true);
		lblAlph.lookupIndex("disease", true);
		lblAlph.lookupIndex("economicsector", true);
		lblAlph.lookupIndex("emotion", true);
		lblAlph.lookupIndex("ethnicgroup", true);
		lblAlph.lookupIndex("election", true);
		lblAlph.lookupIndex("sportsevent", true);
		lblAlph.lookupIndex("sportsgame", true);
		lblAlph.lookupIndex("eventoutcome", true);
		lblAlph.lookupIndex("geometricshape", true);
		lblAlph.lookupIndex("hobby", true);
		lblAlph.lookupIndex("medicalprocedure", true);
		lblAlph.lookupIndex("mlalgorithm", true);
		lblAlph.lookupIndex("mlarea", true);
		lblAlph.lookupIndex("mldataset", true);
		lblAlph.lookupIndex("mlmetric", true);
		lblAlph.lookupIndex("mlsoftware", true);
		lblAlph.lookupIndex("movie", true);
		lblAlph.lookupIndex("musicalbum", true);
		lblAlph.lookupIndex("musicgenre", true);
		lblAlph.lookupIndex("perceptionaction", true);
		lblAlph.lookupIndex("perceptionevent", true);
		lblAlph.lookupIndex("physicalaction", true);
		lblAlph.lookupIndex("physicalcharacteristic", true);
		lblAlph.lookupIndex("physicsterm", true);
		lblAlph.lookupIndex("profession", true);
		lblAlph.lookupIndex("protein", true);
		lblAlph.lookupIndex("religion", true);
		lblAlph.lookupIndex("sociopolitical", true);
		lblAlph.lookupIndex("sport", true);
		lblAlph.lookupIndex("visualartform", true);
		lblAlph.lookupIndex("visualartmovement", true);
		lblAlph.lookupIndex("weatherphenomenon", true);
		lblAlph.lookupIndex("animal", true);
		lblAlph.lookupIndex("invertebrate", true);
		lblAlph.lookupIndex("arthropod", true);
		lblAlph.lookupIndex("vertebrate", true);
		lblAlph.lookupIndex("amphibian", true);
		lblAlph.lookupIndex("bird", true);
		lblAlph.lookupIndex("fish", true);
		lblAlph.lookupIndex("mammal", true);
		lblAlph.lookupIndex("reptile", true);
		lblAlph.lookupIndex("musicartist", true);
		lblAlph.lookupIndex("company", true);
		lblAlph.lookupIndex("publication", true);
		lblAlph.lookupIndex("magazine", true);
		lblAlph.lookupIndex("newspaper", true);
		lblAlph.lookupIndex("radiostation", true);
		lblAlph.lookupIndex("recordlabel", true);
		lblAlph.lookupIndex("televisionstation", true);
		lblAlph.lookupIndex("website", true);
		lblAlph.lookupIndex("blog", true);
		lblAlph.lookupIndex("professionalorganization", true);
		lblAlph.lookupIndex("sportsleague", true);
		lblAlph.lookupIndex("sportsteam", true);
		lblAlph.lookupIndex("university", true);
		lblAlph.lookupIndex("person", true);
		lblAlph.lookupIndex("actor", true);
		lblAlph.lookupIndex("athlete", true);
		lblAlph.lookupIndex("celebrity", true);
		lblAlph.lookupIndex("ceo", true);
		lblAlph.lookupIndex("chef", true);
		lblAlph.lookupIndex("coach", true);
		lblAlph.lookupIndex("female", true);
		lblAlph.lookupIndex("journalist", true);
		lblAlph.lookupIndex("male", true);
		lblAlph.lookupIndex("mlauthor", true);
		lblAlph.lookupIndex("musician", true);
		lblAlph.lookupIndex("politician", true);
		lblAlph.lookupIndex("scientist", true);
		lblAlph.lookupIndex("visualartist", true);
		lblAlph.lookupIndex("writer", true);
		lblAlph.lookupIndex("bodypart", true);
		lblAlph.lookupIndex("buildingfeature", true);
		lblAlph.lookupIndex("clothing", true);
		lblAlph.lookupIndex("consumerelectronicitem", true);
		lblAlph.lookupIndex("food", true);
		lblAlph.lookupIndex("bakedgood", true);
		lblAlph.lookupIndex("beverage", true);
		lblAlph.lookupIndex("candy", true);
		lblAlph.lookupIndex("condiment", true);
		lblAlph.lookupIndex("fruit", true);
		lblAlph.lookupIndex("vegetable", true);
		lblAlph.lookupIndex("fungus", true);
		lblAlph.lookupIndex("furniture", true);
		lblAlph.lookupIndex("householditem", true);
		lblAlph.lookupIndex("kitchenitem", true);
		lblAlph.lookupIndex("mediatype", true);
		lblAlph.lookupIndex("musicinstrument", true);
		lblAlph.lookupIndex("officeitem", true);
		lblAlph.lookupIndex("personalcareitem", true);
		lblAlph.lookupIndex("plant", true);
		lblAlph.lookupIndex("product", true);
		lblAlph.lookupIndex("videogame", true);
		lblAlph.lookupIndex("sportsequipment", true);
		lblAlph.lookupIndex("tool", true);
		lblAlph.lookupIndex("vehicle", true);
		lblAlph.lookupIndex("building", true);
		lblAlph.lookupIndex("hotel", true);
		lblAlph.lookupIndex("monument", true);
		lblAlph.lookupIndex("museum", true);
		lblAlph.lookupIndex("restaurant", true);
		lblAlph.lookupIndex("stadiumoreventvenue", true);
		lblAlph.lookupIndex("city", true);
		lblAlph.lookupIndex("country", true);
		lblAlph.lookupIndex("lake", true);
		lblAlph.lookupIndex("landscapefeatures", true);
		lblAlph.lookupIndex("mountain", true);
		lblAlph.lookupIndex("mountainrange", true);
		lblAlph.lookupIndex("park", true);
		lblAlph.lookupIndex("river", true);
		lblAlph.lookupIndex("room", true);
		lblAlph.lookupIndex("stateorprovince", true);
		lblAlph.lookupIndex("street", true);
		lblAlph.lookupIndex("zipcode", true);
		lblAlph.lookupIndex("politicaloffice", true);
		lblAlph.lookupIndex("color", true);
		lblAlph.lookupIndex("automobileengine", true);
		lblAlph.lookupIndex("drug", true);
		lblAlph.lookupIndex("language", true);
		lblAlph.lookupIndex("tradeunion", true);
		lblAlph.lookupIndex("astronaut", true);
		lblAlph.lookupIndex("architect", true);
		lblAlph.lookupIndex("comedian", true);
		lblAlph.lookupIndex("model", true);
		lblAlph.lookupIndex("judge", true);
		lblAlph.lookupIndex("criminal", true);
		lblAlph.lookupIndex("monarch", true);
		lblAlph.lookupIndex("airport", true);
		lblAlph.lookupIndex("bridge", true);
		lblAlph.lookupIndex("shoppingmall", true);
		lblAlph.lookupIndex("hospital", true);
		lblAlph.lookupIndex("skyscraper", true);
		lblAlph.lookupIndex("cave", true);
		lblAlph.lookupIndex("skiarea", true);
		lblAlph.lookupIndex("nonprofitorganization", true);
		lblAlph.lookupIndex("software", true);
		lblAlph.lookupIndex("televisionshow", true);
		lblAlph.lookupIndex("musicsong", true);
		lblAlph.lookupIndex("bone", true);
		lblAlph.lookupIndex("nerve", true);
		lblAlph.lookupIndex("muscle", true);
		lblAlph.lookupIndex("lymphnode", true);
		lblAlph.lookupIndex("braintissue", true);
		lblAlph.lookupIndex("artery", true);
		lblAlph.lookupIndex("vein", true);
		lblAlph.lookupIndex("weapon", true);
		lblAlph.lookupIndex("filmfestival", true);
		lblAlph.lookupIndex("militaryconflict", true);
		lblAlph.lookupIndex("musicfestival", true);
		lblAlph.lookupIndex("convention", true);
		lblAlph.lookupIndex("race", true);
		lblAlph.lookupIndex("grandprix", true);
		lblAlph.lookupIndex("olympics", true);
		lblAlph.lookupIndex("highway", true);
		lblAlph.lookupIndex("planet", true);
		lblAlph.lookupIndex("archaea", true);
		lblAlph.lookupIndex("bacteria", true);
		lblAlph.lookupIndex("mollusk", true);
		lblAlph.lookupIndex("arachnid", true);
		lblAlph.lookupIndex("insect", true);
		lblAlph.lookupIndex("crustacean", true);
		lblAlph.lookupIndex("nut", true);
		lblAlph.lookupIndex("legume", true);
		lblAlph.lookupIndex("grain", true);
		lblAlph.lookupIndex("county", true);
		lblAlph.lookupIndex("videogamesystem", true);
		lblAlph.lookupIndex("zoo", true);
		lblAlph.lookupIndex("attraction", true);
		lblAlph.lookupIndex("programminglanguage", true);
		lblAlph.lookupIndex("automobilemaker", true);
		lblAlph.lookupIndex("automobilemodel", true);
		lblAlph.lookupIndex("governmentorganization", true);
		lblAlph.lookupIndex("politicalparty", true);
		lblAlph.lookupIndex("organization", true);
	    lblAlph.lookupIndex("terroristorganization", true);
	    lblAlph.lookupIndex("personafrica", true);
		lblAlph.lookupIndex("personantarctica", true);
		lblAlph.lookupIndex("personasia", true);
	    lblAlph.lookupIndex("personaustralia", true);
	    lblAlph.lookupIndex("personeurope", true);
	    lblAlph.lookupIndex("personnorthamerica", true);
	    lblAlph.lookupIndex("personsouthamerica", true);
	    lblAlph.lookupIndex("personus", true);
	    lblAlph.lookupIndex("personmexico", true);
	    lblAlph.lookupIndex("personcanada", true);
	    lblAlph.lookupIndex("politicianus", true);
	    lblAlph.lookupIndex("nongovorganization", true);
	    lblAlph.lookupIndex("politicsbill", true);
	    lblAlph.lookupIndex("politicsissue", true);
	    lblAlph.lookupIndex("politicsblog", true);
	    lblAlph.lookupIndex("beach", true);
	    lblAlph.lookupIndex("island", true);
	    lblAlph.lookupIndex("aquarium", true);
	    lblAlph.lookupIndex("trainstation", true);
	    lblAlph.lookupIndex("port", true);
	    lblAlph.lookupIndex("transportation", true);
	    lblAlph.lookupIndex("recipe", true);
	    lblAlph.lookupIndex("trail", true);
		lblAlph.lookupIndex("highschool", true);
		lblAlph.lookupIndex("director", true);
		lblAlph.lookupIndex("retailstore", true);
		lblAlph.lookupIndex("traditionalgame", true);
		lblAlph.lookupIndex("parlourgame", true);
		lblAlph.lookupIndex("researchproject", true);
		lblAlph.lookupIndex("meat", true);
		lblAlph.lookupIndex("professor", true);
		lblAlph.lookupIndex("placeofworship", true);
		lblAlph.lookupIndex("lyrics", true);
		lblAlph.lookupIndex("poem", true);
		lblAlph.lookupIndex("physiologicalcondition", true);
		lblAlph.lookupIndex("nondiseasecondition", true);
		lblAlph.lookupIndex("biotechcompany", true);
		lblAlph.lookupIndex("bank", true);
		lblAlph.lookupIndex("creditunion", true);
		lblAlph.lookupIndex("farm", true);
		lblAlph.lookupIndex("agriculturalproduct", true);
		
	    
	    // Both maps are keyed by label name and must hold an entry for each label in lblAlph,
	    // which the loop below guarantees.
	    final Map<String,Double> negLblCounts = new HashMap<> ();
	    final Map<String,Double> posLblCounts = new HashMap<> ();
	    
	    // Same counts for every label: 1 positive, 99 negative.
	    Iterator<?> lblitr = lblAlph.iterator();
	    while (lblitr.hasNext()) {
			// The cast holds because every entry added above is a String.
			String lbl = (String)lblitr.next();
			// The ratio is 1 to 99 for each label, that is 1 positive in 100.
			posLblCounts.put(lbl, 1.0);
			negLblCounts.put(lbl, 99.0);
	    }
	    
	    // Left empty here; addFromContextsPlus fills it and the IDF map from the gzipped contexts
	    // file.
	    final Alphabet featAlph = new Alphabet ();
	    
	    final Map<String,Double> featIDFs = new HashMap<> ();
	    String contxPlus = WSpace.data() + "cat/naivebayes_testing/cat_contexts_plus.txt.gz";
	    int firstFi = 0;
	    int minAbsolFeatFreq = 0;
	    // The same firstFi is later given to each AllPairsIterator, so feature indices read during
	    // training and classification line up with this alphabet.
	    CPL.addFromContextsPlus(featAlph, featIDFs, contxPlus, firstFi, minAbsolFeatFreq);
	    
	    
	    String allPairs = WSpace.data() + "cat/naivebayes_testing/cat_pairs_np-idx.txt.gz";
	    String allPairs1 = WSpace.data() + "cat/naivebayes_testing/1cat_pairs_np-idx.txt.gz";
	    String allPairs2 = WSpace.data() + "cat/naivebayes_testing/2cat_pairs_np-idx.txt.gz";
	    
	    
	    
	    // The instance count from the training pairs file becomes the document total that
	    // finalizeContextIDFs needs, so it must be computed after the contexts have been loaded.
	    int numNPs = WSpace.countAllPairsInstances(allPairs);
	    CPL.finalizeContextIDFs(featIDFs, numNPs);
	    
	    // Gold labels used by the Evaluator; each entity maps to every category it should receive.
	    Multimap<String,String> ent2CorLbls = HashMultimap.create();
	    ent2CorLbls.put("John F Kennedy", "politician"); ent2CorLbls.put("John F Kennedy", "person"); ent2CorLbls.put("John F Kennedy", "personus"); ent2CorLbls.put("John F Kennedy", "politicianus"); ent2CorLbls.put("John F Kennedy", "personnorthamerica");
	    ent2CorLbls.put("National Lymphedema Network", "organization"); ent2CorLbls.put("National Lymphedema Network", "professionalorganization");
	    // HashMultimap stores each key-value pair once, so this repeated pair still leaves the
	    // entity with two labels.
	    ent2CorLbls.put("National Lymphedema Network", "professionalorganization");
	    ent2CorLbls.put("Alex Atala", "person"); ent2CorLbls.put("Alex Atala", "chef");
	    ent2CorLbls.put("Thrombophlebitis", "physiologicalcondition"); ent2CorLbls.put("Thrombophlebitis", "disease");

	    
	    // The same Evaluator is passed to both training and classification below, so its counts
	    // cover both calls.
	    Evaluator eval = new Evaluator (lblAlph, ent2CorLbls);
	    
	    
	    double alpha = 1.0;
	    int psuedoCount = 1;
	    boolean constPriors = false;
	    // Built from the per-label positive and negative counts instead of precomputed tables,
	    // with alpha 1.0, a pseudo-count of 1 and constPriors off.
	    NaiveBayes nb = new NaiveBayes(lblAlph, featAlph, negLblCounts, posLblCounts, alpha, psuedoCount, constPriors);
	    
	    // Trains on the full pairs file; the iterator reads features through the same alphabet and
	    // IDF map built above.
	    nb.train(new AllPairsIterator (allPairs, firstFi, featAlph, featIDFs, null), eval);
	
	    
	    
	    // A posterior threshold very close to 1, passed with the second pairs file to
	    // classifyAllPairs.
	    double minPosterior = 0.999999;
	    // Classifies a different pairs file than the one used for training, so the Evaluator
	    // scores labels on instances from that second file.
	    nb.classifyAllPairs(new AllPairsIterator (allPairs2, firstFi, featAlph, featIDFs, null), minPosterior, null, eval);

	    // Logs the micro evaluation itself and then its summary, followed by the micro- and
	    // macro-averaged results.
	    log.info (eval.microEvaluation());
	    log.info (eval.microEvaluation().summarize());
	    log.info (eval.microAveraged());
	    log.info (eval.macroAveraged());

	}
    }
    
    
}
