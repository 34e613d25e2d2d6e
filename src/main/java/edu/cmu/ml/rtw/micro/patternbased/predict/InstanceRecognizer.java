/*
 * Loads per-predicate binary classifiers from a models file and scores candidate beliefs with
 * them, keeping only predictions that clear per-predicate thresholds and survive ranking against
 * same-predicate and mutually exclusive predictions. loadModels reads the optional thresholds
 * file, then a features file that fixes one shared feature index, then one classifier per
 * models-file line whose name is in labels. The pipe p and labels must be set before loading.
 * applyModelToInputGetPair pipes an instance once, runs every loaded classifier through the
 * single-predicate applyModelToInput, then prunes and optionally adds supertype beliefs. Static
 * helpers find noun-phrase spans through OpenNLP chunk tags or NELL extractor patterns, and merge
 * multi-token spans into single tokens.
 */
package edu.cmu.ml.rtw.micro.patternbased.predict;

import cc.mallet.classify.Classification;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.Labeling;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.micro.classify.Classifier;
import edu.cmu.ml.rtw.micro.classify.PerceptronClassifier;
import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.old.TokenArrays;
import edu.cmu.ml.rtw.micro.old.TokenArraysLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/*
 * InstanceRecognizer.java
 * 
 * Use the pattern-based system learned by MicroNell to recognize facts.
 * Loads the learned per-predicate classifiers and applies them to
 * candidate beliefs, keeping the best scoring, non-mutex predictions.
 */
public abstract class InstanceRecognizer {
	static Logger log = Logger.getLogger(InstanceRecognizer.class);

	/**
	 * Keyed by predicate name; rebuilt by loadModels and iterated by applyModelToInputGetPair.
	 * classifierClass is overwritten from properties in loadModels before any classifier is
	 * created.
	 */
	Map<String,Classifier> classifiers;
	String classifierClass = PerceptronClassifier.class.getName();

	/**
	 * Static, so it is shared by all recognizers; getOpenNlpNps creates it on first use if setNLP
	 * was never called.
	 */
	public static OpenNLPProcessor nlp;//dont bother initializing till needed
	/**
	 * Needed by loadModels, which passes it to each classifier's loadFromString, and by
	 * applyModelToInputGetPair, which pipes each instance through it before classification.
	 */
	Pipe p;
	/**
	 * Only models-file lines whose name is in this list get a classifier, so it must be non-null
	 * before loadModels.
	 */
	List<String> labels;
	Set<String> scope;
	/**
	 * Middle segment of every property key read in loadModels; with prefix "cat", for example, the
	 * models file comes from "inference.cat.modelsFile".
	 */
	String prefix = "";
	String workingDir = ".";

    /**
     * Threshold per predicate; a predicate with no entry is treated as threshold 0 in
     * applyModelToInput.
     */
    Map<String,Double> predThresholds;
    /**
     * Must be non-null once any belief reaches the ranking step of applyModelToInputGetPair, or
     * that method throws.
     */
    Map<String,Set<String> > mutexLists;
    Map<String,Set<String> > subpreds;
    /**
     * Read only when addSuperPredLabels is true, to add parent-predicate beliefs.
     */
    Map<String,Set<String> > superpreds;
    boolean addSuperPredLabels = false;
    boolean constrainArgumentTypes = false;
    boolean useThresholds = true;

    /**
     * Passed to tsDataFieldToMap when an instance's data is still a TokenSequence.
     */
    boolean normalizeInputVector;

	public InstanceRecognizer(Properties p) { props = p; }
	Properties props;
	boolean debug = false;
	boolean parserInitialized = false;
		
	public static void setNLP(OpenNLPProcessor _nlp) {
		nlp = _nlp;
	}

	public void setWorkingDir(String workingDir) { this.workingDir = workingDir; }
	public Map<String,Classifier> getClassifiers() { return classifiers; }

	/**
	 * Accepts names that do not start with "." and are not "pipe.obj".
	 */
	static FilenameFilter filter = new FilenameFilter() { 
		public boolean accept(File dir, String name) { 
			return (!(name.startsWith(".")) && !(name.equals("pipe.obj")));
		} 
	};
    
    public Pipe getPipe() { return p; };
    
	/**
	 * Load the pipe (and models if not loaded) and initialize the feature extractors etc
	 * 
	 * @param workingDir
	 * @param initPipe
	 */
	public abstract void init(String workingDir, boolean initPipe); 

    /**
     * Load the pipe and initialize the feature extractors etc
     * 
     * @param workingDir
     */	
	public void init(String workingDir) { init(workingDir,true); }

	public TypedLexicon getInstLexicon() { return instLexicon; }
	public TypedLexicon getPattLexicon() { return pattLexicon; }

    TypedLexicon instLexicon;
    TypedLexicon pattLexicon;

	public void loadModels(Properties props) { loadModels(props,true); }

	/**
	 * Reads the keys classifierClassName, modelsFile, thresholdsFile and featuresFile under
	 * "inference.<prefix>.", resolving file names against workingDir. Replaces classifiers and
	 * predThresholds each call, so earlier models are dropped.
	 */
	public void loadModels(Properties props, boolean initPipe) {

		//load the Classifier class name
		System.err.print("Loading MicroNell models .");
		classifierClass = props.get("inference."+prefix+".classifierClassName");
		if (debug) log.debug("using " + prefix + " classifier: " + classifierClass);

        //the models file must exist
        String modelsFileName =
                workingDir + "/" + props.get("inference."+prefix+".modelsFile");
        if (debug) log.debug("loading " + prefix + " models from: "+modelsFileName);
        // A missing models file throws, and so does any failure inside the try below.
        if (!(new File(modelsFileName)).exists()) {
        	throw new RuntimeException("models file doesn't exist: " + modelsFileName);
        }
        
        // Index 0 is "no" and index 1 is "yes"; applyModelToInput reads the score at index 1, so
        // this order matters.
        LabelAlphabet ldict = new LabelAlphabet();
        ldict.lookupIndex("no");
        ldict.lookupIndex("yes");
        
        classifiers = new HashMap<String,Classifier>();
        predThresholds = new HashMap<String,Double>();
        Reader r = null;
        try {
        	
        	// The debug blocks only log memory figures and do not change what is loaded.
        	if (debug) {
        		System.gc();
        		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
        		long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
        		log.debug("Before thresholds (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
        	}
        	
            //read in prediction thresholds
            String filename = "inference."+prefix+".thresholdsFile";
            // The thresholds file is optional; each line is "predicate<TAB>value", and a line
            // without a tab or with a non-numeric value throws, which the catch below rewraps.
            File pth = new File(workingDir+"/"+props.get(filename));
            if (pth.exists()) {
	            for (String line : FileUtility.readFileIntoList(pth.getPath())) {
	                String[] parts = line.split("\\t");
	                predThresholds.put(parts[0], Double.parseDouble(parts[1]));
	            }
            }
            
        	if (debug) {
        		System.gc();
        		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
        		long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
        		log.debug("Before initPipe(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
        	}

	        if (debug) {
	            System.gc();
	            long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
	            long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
	            log.debug("Before feats (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
	        }

	        // Only a missing target alphabet is filled in; a pipe that already has one keeps it.
	        if (p != null && p.getTargetAlphabet() == null) 
	        	p.setTargetAlphabet(ldict); //just replace the missing target alphabet
	        
	        
	        File d = new File(modelsFileName);
	        
	        int i = 0;
	        // Every classifier gets the same feature map: "<default>" is index 0, then each
	        // distinct first-column feature of the features file in order of first appearance.
	        // Lines "a", "b", "a" give a=1, b=2, and the repeat is ignored.
	        Map<String,Integer> featureIndices = new HashMap<String,Integer>();//need to get canonical feature indices for all and create feature vectors with all relevant features
	        List<String> features = new ArrayList<String>();
	        
	        featureIndices.put("<default>",i++);
	        features.add("<default>");
	        
	        for (String line : FileUtility.readFileIntoList(workingDir + "/" + props.get("inference."+prefix+".featuresFile"))) {
	        	String[] parts = line.split("\\t");
	        	String ft = new String(parts[0]);
	        	Integer ind = featureIndices.get(ft);
	        	if (ind == null) {
	        		featureIndices.put(ft, i++);
	        		features.add(ft);
	        	}
	        }
       	
	        
	        // A models file name ending in ".gz" is read through gzip decompression; any other is
	        // read as plain text.
	        if (modelsFileName.endsWith(".gz")) {
	            GZIPInputStream gzInputStream = new GZIPInputStream(new FileInputStream(d));
	            r = new InputStreamReader(gzInputStream);
	        }
	        else r = new FileReader(d);	           
	        
	        if (debug) {
	        	System.gc();
	        	long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
	        	long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
	        	log.debug("Before (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
	        }
	        
	        BufferedReader in = new BufferedReader(r);
	   	    
	        String line = "";
	        // Each line holds one classifier, named by the text before its first tab; a line with
	        // no tab makes substring throw. Names outside labels are skipped, and a repeated name
	        // replaces the earlier classifier.
	        while( (line=in.readLine())!=null ) {
	        	
	        	String name = new String(line.substring(0,line.indexOf("\t")));
	        	if (!labels.contains(name)) continue;
	        	
	        	System.err.print( "." );

	        	if (debug) log.debug("loading " + name + " classifier...");
	        	// The class is instantiated reflectively through its no-argument constructor, so
	        	// it must have one and implement Classifier.
	        	Classifier classifier = (Classifier)Class.forName(classifierClass).newInstance();
	        	classifier.setFeatureIndices(featureIndices,features);
	        	classifier.loadFromString(line, p);	    	
	        	classifiers.put(name,classifier);
	        	
	        	if (debug) {
		        	System.gc();
		        	long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		        	long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;		        	
		        	log.debug("Before (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
	        	}


	        }
	        
	        
	        // Ends the line of progress dots printed per loaded classifier.
	        System.err.println("\n");
	        
        } 
        catch (Exception e) {
            // Any failure while loading, including a bad thresholds or features file, is rethrown
            // with the prefix and models file name.
            throw new RuntimeException("Loading " + prefix + " models from " + modelsFileName, e);
        }
        finally {
            // The reader is closed on success and failure alike; a failure to close is only
            // printed.
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
		
	}
	
	/**
	 * The span covers tokens npStart through i-1 inclusive, with its text joined by single spaces;
	 * npStart 2 and i 5 give tokens 2, 3 and 4.
	 */
	private static void addNp(Set<Span> nps, Sentence sent, int npStart, int i) {
		String text = sent.getWord(npStart);
		int j = npStart+1;
		while (j<=i-1) {
			text = text + " " + sent.getWord(j++);
		}
		Span s = new Span(npStart,i-1,text);
		nps.add(s);
        log.trace("Found NP: " + s);
	}	
	
    /**
     * Walks BIO chunk tags: an open NP is closed at the first tag that is not I-NP, and a B-NP
     * then opens a new one, so back-to-back NPs separate. Tags B-NP I-NP O B-NP give spans (0,1)
     * and (3,3); an I-NP with no open NP is ignored, and an NP still open at the end is closed
     * after the loop.
     */
    public static Set<Span> getOpenNlpNps(Sentence sent) {
    	if (nlp == null) { nlp = new OpenNLPProcessor(); } 
        Set<Span> ret = new HashSet<Span>();
        String[] chunks = nlp.chunkTaggedSentence(sent.toString());
        int i=0, npStart = -1;
        for (String chunk : chunks) {
            log.trace("chunk label: " + chunk);
            if (npStart >= 0 && !chunk.equals("I-NP")) {
            	addNp(ret,sent,npStart,i);
                npStart = -1;
            } 
            if (chunk.equals("B-NP")) {
                npStart = i;
            }                
            i++;
        }
        if (npStart >= 0) {
        	addNp(ret,sent,npStart,i);            	
        }
        
        return ret;
    }

    /**
     * Gets all NPs from a sentence using the NELL extractor patterns (overlaps included),
     * ordered from shortest to longest span
     * 
     */
    public static Collection<Span> getNellNps(Sentence sent) {
	    // Candidate matches are first collected as MatchData in a list without repeats, then
	    // turned into spans; the returned list is sorted by token length only, so the order among
	    // equal-length spans follows the set's iteration order.
	    Set<Span> ret = new HashSet<Span>(); 

	    List<ExtractorBase.MatchData> nps = new ArrayList<ExtractorBase.MatchData>();	    
        String[] tokens = sent.toString(true, false, false, false).split(" ");

        // working from the back of the sentence toward the beginning
        for(int startIndex = tokens.length - 1; startIndex >= 0; startIndex--) {
        	//pattern "beginning of entity" first
            List<ExtractorBase.MatchData> mds = null;
            try {
            	// An extractor exception is printed and the start index is still processed; mds
            	// then keeps its earlier value, which the contains check keeps from being added
            	// twice.
            	mds = ExtractorBase.extractInstanceBeforePattern(startIndex, tokens);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            if (mds != null && mds.size() > 0) {
                for (ExtractorBase.MatchData md : mds) {
                	if (! nps.contains(md)) {
                		nps.add(md);
                	}
                }
            }
                        
            //then pattern "end of entity"
            try {
            	mds = ExtractorBase.extractInstanceAfterPattern(startIndex, tokens);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            if (mds != null && mds.size() > 0) {
                for (ExtractorBase.MatchData md : mds) {
                	if (! nps.contains(md)) {
                		nps.add(md);
                	}
                }
            }
        }

        for (ExtractorBase.MatchData np : nps) {
        	
        	StringBuilder sb = new StringBuilder();
        	// Match indices are inclusive, so the text includes the word at endInd.
        	for (int i=np.beginInd; i<=np.endInd; i++) {
        		if (i>np.beginInd) sb.append(" ");
        		sb.append(sent.getWord(i));
        	}
        	
            Span s = new Span(np.beginInd, np.endInd, sb.toString()); 
            log.trace("NP Span found: " + s);
            ret.add(s);        	
        }
        
        Comparator<Span> comp = new Comparator<Span>() {
			public int compare(Span s1, Span s2) {
				// Length is end minus start, so a one-token span has length 0 and sorts first.
				Integer len1 = s1.endTokenIndex-s1.startTokenIndex;
				Integer len2 = s2.endTokenIndex-s2.startTokenIndex;
				return len1.compareTo(len2);
			}
		};
		
		List<Span> ordered = new ArrayList<Span>(ret);
		Collections.sort(ordered,comp);
		return ordered;
	}
		
    /**
     * Ideally, a sentence will not have overlapping mentions 
     * so we collapse them in a sentence if parsed
     * 
     * @param ta - tokens
     * @param npSet - spans sorted shortest to longest
     */
    public TokenArrays glomNpsAndParse(TokenArrays ta, Set<Span> npSet) {
    	// For each span of more than one token, records every index except the span's last. Spans
    	// (1,3) and (5,6) give glomInds [1, 2, 5]; the glommed string is re-tagged into new
    	// TokenArrays.
    	List<Integer> glomInds = new ArrayList<Integer>();
		for (Span s : npSet) {
			int numTokens = s.endTokenIndex - s.startTokenIndex; 
			if (numTokens > 0) {
				for (int i=s.startTokenIndex; i<s.endTokenIndex; i++) {
					glomInds.add(i);
				}
			}
		}

        log.debug("glomInds: " + glomInds);
		String glommed = ta.toFlatGlommedString(glomInds);
        log.debug("glommed: " + glommed);
		ta = TokenArraysLoader.getTokenArraysTagged(glommed);
	    Collections.sort(glomInds);
		// Mutates the given spans in place: each start moves back by the number of recorded
		// indices below it, and end is set equal to start, so every span becomes one token. With
		// glomInds [1, 2, 5], span (5,6) becomes (2,2) and span (1,3) becomes (1,1).
		for (Span s : npSet) {
			int cnt = 0;
			for (Integer i : glomInds) {
				if (s.startTokenIndex <= i) {
					break;
				}
				cnt++;
			}
			if (cnt > 0) {
				s.startTokenIndex -= cnt;
			}
			s.endTokenIndex = s.startTokenIndex;			
	        log.debug("recognized np: " + s);
		}
		return ta;
	}
	
	protected Belief createBelief(Object nm, String label, double score, Object src, String memo) {
		// nm must be a Belief; the new belief copies its arguments and sentence and takes the
		// given label, score and memo.
		Belief b = (Belief)nm; 
		return new Belief(label,b.getArgs(),score,b.getSent(),memo);
	}

	public Belief applyModelToInput(String pred, Belief nm, Object src) {
		// Wraps the belief as the instance name with empty token data, so the pipe can fill in
		// features.
		return applyModelToInput(pred, new Instance(new TokenSequence(), null, nm, src));
	}

	/**
	 * Returning false makes applyModelToInput return null for that predicate before any
	 * classification.
	 */
	boolean passesConstraints(String pred, Instance inst) { return true; } 
	
	/**
	 * Called by applyModelToInput below; Applies model for the given string to the given instance and returns a belief
	 * 
	 * @param pred
	 * @param instance
	 * @return
	 */	
	public Belief applyModelToInput(String pred, Instance instance) {
		// setPredicate below changes the instance's own name belief, so it carries whichever
		// predicate was scored last.
		Belief nm = (Belief)instance.getName();		
    
		if (!passesConstraints(pred,instance)) {
			return null;
		}

		nm.setPredicate(pred);
        // pred must be a key of classifiers, since the classifier is used without a null check.
        Classifier classifier = classifiers.get(pred);
        int yesInd = 1;
        
        if (instance.getData() instanceof TokenSequence) {
            classifier.tsDataFieldToMap(instance,normalizeInputVector);
        }

        if (debug) log.debug("CLASSIFYING AS " + pred + ": " + nm);

        Classification c = classifier.classify(instance, true);
        if (c == null) {
            if (debug) log.debug("result: null");
            return null;
        }
        
        String featsWghts = classifier.getFeatureWeightsForInst(instance);

        if (debug) log.debug("\n"+featsWghts);
        
        Labeling l = c.getLabeling();
        // Index 1 is the "yes" label set up in loadModels, so the score is the positive-class
        // value.
        double score = l.value(yesInd); 

        if (debug) log.debug("raw classification score: " + score);
        if (debug) log.debug("result: " + score);
        Belief b = createBelief(instance.getName(),pred,score,instance.getSource(),featsWghts);

        // A score below the predicate's threshold returns null; otherwise the threshold is
        // subtracted and recorded in the memo. Score 0.7 with threshold 0.5 keeps the belief at
        // 0.2 with "\tthresh:0.500000" appended; a score equal to the threshold is kept at 0.
        if (useThresholds) {
	        Double thresh = predThresholds.get(pred);
	        thresh = (thresh == null ? 0 : thresh);
        	b.setMemo(String.format("%s\tthresh:%.6f", b.getMemo(), thresh));        

	        if (b.getScore() < thresh) {
	        	if (debug) log.debug("result: null because score < thresh");
	        	return null;
	        }
	        	
	        //treat the threshold as the "0" (lower bound) and the score as the relative value over that target level. 
	        //Therefore 0 now becomes the minimum value, and anything below it now has a negative evidence value 
	        b.setScore(b.getScore() - thresh);
        }    

		return b;
	}

	public Set<Belief> applyModelToInput(Belief nm, Object src) {
		return applyModelToInput(new Instance(new TokenSequence(), null, nm, src));
	}

	/**
	 * Given an instance, return a set of beliefs
	 * 
	 * @param inst
	 * @return
	 */
	public Set<Belief> applyModelToInput(Instance inst) {
		return applyModelToInputGetPair(inst).beliefs;
	}

	     
    /**
     * beliefs holds the predictions kept after pruning; topBel is the highest-scoring belief
     * before pruning; targetBel is the belief for the input's own predicate, which stays set even
     * if pruning removes it from beliefs. Both are null when no classifier returns a belief.
     */
    public static class RecognitionResult {
    	public Set<Belief> beliefs = new HashSet<Belief>();
    	public Belief topBel;
    	public Belief targetBel;    	
    }

    /**
	 * Given an instance, return the kept beliefs together with the top scoring
	 * belief and the belief for the instance's own predicate
	 * 
	 * @param inst
	 * @return
	 */
	public RecognitionResult applyModelToInputGetPair(Instance inst) {
		RecognitionResult ret = new RecognitionResult();
			
		// Read before the loop because applyModelToInput overwrites the name belief's predicate.
		String targetPred = ((Belief)inst.getName()).getPredicate();

		//do this once for all classifiers
	    inst = p.instanceFrom(inst); //as long as the name doesn't change.

	    for (Map.Entry<String,Classifier> e : classifiers.entrySet()) {
			String label = e.getKey();
		
			Belief b = applyModelToInput(label,inst);
			if (b == null) { 
				continue;
			}
				
			ret.beliefs.add(b);
								
			if (label.equals(targetPred)) {
				ret.targetBel = b;
			}
		}
		if (ret.beliefs.size() == 0) { 
			return ret;
		}

		Set<Belief> remove = new HashSet<Belief>();
	
	    // only keep the highest scoring predicate
	    List<Belief> sorted = new ArrayList<Belief>(ret.beliefs);
	    // Ascending order, so the last element is the top belief and higher indices count as
	    // ranked above lower ones.
	    Collections.sort(sorted, new Comparator<Belief>() {
		    public int compare(Belief b1, Belief b2) {
		    	Double r1 = b1.getScore();
		    	Double r2 = b2.getScore();
		    	return r1.compareTo(r2);
		    }
	    });
	    
	    ret.topBel = sorted.get(sorted.size()-1);
	    
	    Map<String,Double> topScores = new HashMap<String,Double>();
	    List<Integer> indicesToRem = new ArrayList<Integer>();
		// Walks from the highest score down. A belief is removed if its label already survived at
		// a higher score, or if any surviving belief ranked above shares its predicate or is in
		// its mutex list. For a mutex conflict the higher belief's margin shrinks to the score
		// gap: A at 0.9 over mutex B at 0.6 lowers a larger margin on A to 0.3. Only survivors are
		// recorded in topScores.
		for (int i=sorted.size()-1; i>=0; i--) {
			Belief bel = sorted.get(i);
			String label = bel.getPredicate();
			if (debug) log.debug("   "+bel);

			//if a higher scoring prediction is present then the given one is skipped (no predicate restrictions here)
			Double tp = topScores.get(label);
			if (tp != null && tp > bel.getScore()) {
				indicesToRem.add(i);
				continue;
			}
		
			// can only predict one mutex category
			boolean removing = false;
			if (mutexLists == null)
				throw new RuntimeException("null mutexLists for: " + label);
			Set<String> mutexPreds = mutexLists.get(label);
				
			for (int j=i+1; j<sorted.size(); j++) {
				if (indicesToRem.contains(j)) {
					continue;
				}
				Belief b = sorted.get(j);
				if (label.equals(b.getPredicate())) {
					indicesToRem.add(i);
					removing = true;
				}
				if (mutexPreds != null && mutexPreds.contains(b.getPredicate())) {
					if (debug) log.debug("removing " + bel + 
							"  because it is mutually exclusive with " + 
							b + ", which is ranked above it");
					if (b.getScore() - bel.getScore() < b.getMargin()) {
						b.setMargin(b.getScore() - bel.getScore());
					}
					indicesToRem.add(i);
					removing = true;
				}
			}
			if (!removing)
				topScores.put(label, bel.getScore());
		}
	   
		// Beliefs are removed by index collected above, so the pruning decisions made on the
		// sorted list carry over to the result set.
		for (Integer ind : indicesToRem) {
			remove.add(sorted.get(ind));
		}

	    for (Belief b : remove) { 
	    	ret.beliefs.remove(b); 
	    }
				
	    // in case super predicates weren't given
	    if (addSuperPredLabels) {
		    for (int i=sorted.size()-1; i>=0; i--) {
		    	if (indicesToRem.contains(i)) {
		    		continue;
		    	}
		    	Belief bel = sorted.get(i);
		    	String label = bel.getPredicate();
		    	Set<String> parents = null;
		    	try {
		    		parents = superpreds.get(label);
		    	} catch (Exception e) {
		    		throw new RuntimeException("problem: ", e);
		    	}
		    	if (parents != null) {
		    		for (String parent : parents) {
		    			Double tp = topScores.get(parent);
		    			if (parent.endsWith("thing") || (tp != null && tp > bel.getScore())) { //ignore insignificant supertypes
		    				continue;
		    			}
		    		
		    			Belief newbel = createBelief(inst.getName(),parent,bel.getScore(),inst.getSource(),bel.getMemo());
		    			newbel.setMargin(bel.getMargin());
		    			ret.beliefs.add(newbel);
		    			topScores.put(parent, bel.getScore());
		    		}
		    	}
		    }
	    }
	    
	    return ret;
	}

	/**
	 * Given a sentence, return predicates applied to noun phrases.
	 *  
	 * @param sent
	 * @return
	 */
	public abstract Set<Belief> applyModelToInput(Sentence sent);
	    
    /**
     * Matches the phrase's words in order within tokens start to end inclusive, allowing gaps
     * between them; the span runs from the first word's match to the last word's match. Phrase
     * "new york" over [the, new, big, york] with start 0 and end 3 gives span (1,3); if any word
     * goes unmatched the result is null.
     */
    public static Span findPhrase(String phrase, TokenArrays ta, int start, int end) {
        String[] toks = phrase.split("\\s+");
        int curr = 0;
        int startInd = -1, endInd = -1;
        for(int i=start; i<ta.size() && i<=end && curr < toks.length; i++) {
            if (ta.getWord(i).equals(toks[curr])) {
                if (curr == 0) startInd = i;
                if (curr+1 == toks.length) endInd = i;
                curr++;
            }
        }
        if (startInd >= 0 && endInd >= 0) return new Span(startInd, endInd, phrase);
        return null;                            
    }
    	
	
	/**
	 * Prints each instance's feature line to standard error and passes the instance on unchanged.
	 */
	public static class PrintOneLinePipe extends Pipe implements Serializable {
		private static final long serialVersionUID = 1L;
		@Override
        public Instance pipe(Instance carrier) {
			System.err.println(getFeatures(carrier));
			return carrier;
		}

		//one line: instance name, its feature names and the sentence
		public static String getFeatures(Instance carrier) {
			// The source must be a Sentence or a Pair whose left item is a Sentence, and the data
			// must already be a FeatureVector whose alphabet holds strings. The line is the name,
			// " -#- ", each feature name followed by a tab, " -#- ", then the sentence.
			Object src = carrier.getSource();
			Sentence sent = null;
			if (src instanceof Pair<?,?>) {
				@SuppressWarnings("unchecked")
				Pair<Sentence,Collection<Span>> srcPr = (Pair<Sentence,Collection<Span>>)src;
				sent = srcPr.getLeft();
			} else if (src instanceof Sentence) {
				sent = (Sentence)carrier.getSource();
			} else {
				throw new RuntimeException("invalid type of source: " + carrier);
			}
			FeatureVector fv = (FeatureVector)carrier.getData();
			StringBuilder sb = new StringBuilder();
			sb.append(carrier.getName());
			sb.append(" -#- ");
			int numLoc = fv.numLocations();
	        Alphabet dict = fv.getAlphabet();
			for (int i=0; i<numLoc; i++) {     	       
				int fi = fv.indexAtLocation(i);
				String name = (String) dict.lookupObject(fi);
				sb.append(name+"\t");
			}
	
			sb.append(" -#- ");
	
			sb.append(sent.toString());
			return sb.toString();
		}	
	}
}
