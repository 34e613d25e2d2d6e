/*
 * Trains a CRF sequence labeller on a tab-separated training file, scores it on a separate test
 * file, and writes both a readable dump and a serialized model. getVocabPipe builds a single
 * feature pipe that turns each line's text into a feature-vector sequence, and the training and
 * test lists both run through it. main reads and pipes the training lines, then the test lines. It
 * builds CRF states from the training labels, trains, evaluates on both lists and prints timings.
 * It then saves the model and finally stops the dependency parse held by the pipe's first stage.
 */
package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.fst.CRF;
import cc.mallet.fst.CRFTrainerByLabelLikelihood;
import cc.mallet.fst.MultiSegmentationEvaluator;
import cc.mallet.fst.SegmentationEvaluator;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureVectorSequence;
import cc.mallet.pipe.tsf.LexiconMembership;
import cc.mallet.pipe.tsf.OffsetFeatureConjunction;
import cc.mallet.pipe.tsf.RegexMatches;
import cc.mallet.pipe.tsf.TrieLexiconMembership;
import cc.mallet.share.upenn.ner.FeatureWindow;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.micro.nary.pipes.Sentence2TokenSequence2;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

/** Supervised version 
 * 
 */
public class KBPTemporalTaggerTrainer2 {
    /**
     * The fixed seed makes the shuffle of the training list repeat from run to run.
     */
    public static Random rand = new Random(27);
	public KBPTemporalTaggerTrainer2 () {
	}
	
	
	/**
	 * Arguments are the training file, the output model path and the test file, in that order.
	 */
	public static void main(String[] args) throws FileNotFoundException, Exception {
		String trainFile = args[0];
		String modelFile = args[1];
		String testFile = args[2];
		Pipe myPipe = getVocabPipe();

		long trainFeatGenTimeStart = 0;
		long trainFeatGenTimeEnd = 0;
		long testFeatGenTimeStart = 0;
		long testFeatGenTimeEnd = 0;
		long trainStartTime = 0;
		long trainEndTime = 0;
		
		System.out.println("Loading data files...");

		InstanceList ilist = new InstanceList(myPipe);
		// The test list uses the very pipe of the training list, so test tokens are mapped into
		// the same feature and label alphabets the CRF is trained on.
		InstanceList testList = new InstanceList(ilist.getPipe());

		try {
			// Open the file that is the first 
			// command line parameter
			FileInputStream fstream = new FileInputStream(trainFile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Line format: sentence [TAB extra features] TAB labels
			int ct = 0;
			trainFeatGenTimeStart = System.currentTimeMillis();
			while ((strLine = br.readLine()) != null)   {			  
			    String[] fields = strLine.split("\t", -1);
			    assert fields.length >= 2;
			    // With three or more fields the first two are rejoined with a tab, and the last
			    // field is always the labels. For example "He left in 2003<TAB>X<TAB>O O O
			    // B-OccursAt" gives text "He left in 2003<TAB>X". With exactly two fields only
			    // fields[0] is text, and any fields between index 1 and the last are dropped. The
			    // asserts run only when assertions are enabled.
			    String sent = fields[0] + (fields.length > 2 ? "\t"+fields[1] : "");
			    String labelLine = fields[fields.length - 1];
				assert ( labelLine != null );
				// addThruPipe runs every pipe stage immediately, so the time measured around this
				// loop is the feature-generation cost.
				ilist.addThruPipe(new Instance(sent, labelLine, "train_inst"+ct, null));
				ct++;
			}
			trainFeatGenTimeEnd = System.currentTimeMillis();
			//Close the input stream
			in.close();

			FileInputStream  fstreamTest = new FileInputStream(testFile);
            // Get the object of DataInputStream
            DataInputStream inTest = new DataInputStream(fstreamTest);
            BufferedReader brTest = new BufferedReader(new InputStreamReader(inTest));
            ct = 0;
            testFeatGenTimeStart = System.currentTimeMillis();
            while ((strLine = brTest.readLine()) != null)   {           
                String[] fields = strLine.split("\t", -1);
                assert fields.length >= 2;
                String sent = fields[0] + (fields.length > 2 ? "\t"+fields[1] : "");
                String labelLine = fields[fields.length - 1];
                assert ( labelLine != null );
                testList.addThruPipe(new Instance(sent, labelLine, "test_inst"+ct, null));
                ct++;
            }
            testFeatGenTimeEnd = System.currentTimeMillis();
            //Close the input stream
            inTest.close();

		} catch (Exception e) {//Catch exception if any
			// On a read error, the error is reported and rethrown, so no model is trained or written.
			System.err.println("Error: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		


		// create 5-fold cross validation data
		int numFolds = 5;
		ilist.crossValidationIterator(numFolds, 27);
            
        int fold = 0;
        // The whole training file is used for training and the separate test file for evaluation.
        // fold only labels the printed results.
        InstanceList poolData = ilist;
        InstanceList evalData = testList;

              
        // shuffle the training data
        poolData.shuffle(rand);
              
        // train CRF
        CRF crf = new CRF(ilist.getPipe(), (Pipe)null);
        // Creates one state per label and allows only transitions between label pairs seen next to
        // each other in the training sequences. A label that appears only in the test file gets no
        // state.
        crf.addStatesForLabelsConnectedAsIn(poolData);
        crf.addStartState();

        // This start time covers training plus the two MultiSegmentationEvaluator runs, so the
        // "time elapsed" line includes both.
        long startTime = new java.util.Date().getTime();
        CRFTrainerByLabelLikelihood trainer = new CRFTrainerByLabelLikelihood(crf);

        // NOTE: this is SIGMA^2, not SIGMA
        trainer.setGaussianPriorVariance(10.0);
        trainStartTime = System.currentTimeMillis();
        // Trains for at most 300 optimizer iterations, and it can stop earlier once the likelihood
        // converges.
        trainer.train(poolData, 300);
        trainEndTime = System.currentTimeMillis();

        // Segments are scored per type: a segment starts at a B- tag and continues through the
        // matching I- tags. Entry i of the first array pairs with entry i of the second, so both
        // arrays must stay in the same order.
        MultiSegmentationEvaluator eval = new MultiSegmentationEvaluator(evalData, null,
                                                                         new String[] {"B-OccursAt", "B-HoldsAt", "B-HoldsWithin", "B-HoldsThroughout",
                                                                         "B-personOfPTIO",
                                                                         "B-titleOfPTIO",
                                                                         "B-organizationOfPTIO",
                                                                         "B-subjectOfHasEmployer",
                                                                         "B-objectOfHasEmployer",
                                                                         "B-subjectOfBelongsToHumanOrganization"
                                                                         },
                                                                       new String[] {"I-OccursAt", "I-HoldsAt", "I-HoldsWithin", "I-HoldsThroughout",
                                                                         "I-personOfPTIO",
                                                                         "I-titleOfPTIO",
                                                                         "I-organizationOfPTIO",
                                                                         "I-subjectOfHasEmployer",
                                                                         "I-objectOfHasEmployer",
                                                                         "I-subjectOfBelongsToHumanOrganization"
                                                                         }
                                                                       );
        
        // The training-set score uses the shuffled training list, which is the same data the model
        // was fit on.
        eval.evaluateInstanceList(trainer,poolData,  "SUPERVISED TRAIN_FOLD #" +  fold);
        eval.evaluateInstanceList(trainer,evalData,  "SUPERVISED EVAL_FOLD #" +  fold);
        System.out.println("time elapsed: " + (new java.util.Date().getTime() - startTime));
        
        SegmentationEvaluator allLabEval = new SegmentationEvaluator(evalData, "all_label_eval");
        allLabEval.evaluateInstanceList(trainer,poolData,  "SUPERVISED ALL LABELS TRAIN_FOLD #" +  fold);
        allLabEval.evaluateInstanceList(trainer,evalData,  "SUPERVISED ALL LABELS EVAL_FOLD #" +  fold);
        
        // Integer division truncates to whole seconds, so 1999 ms prints as 1.
        System.out.println("\nTIMING TRAIN_FEAT_GEN_TIME: " + (trainFeatGenTimeEnd - trainFeatGenTimeStart)/1000 + " (sec)");
        System.out.println("TIMING TEST_FEAT_GEN_TIME: " + (testFeatGenTimeEnd - testFeatGenTimeStart)/1000 + " (sec)");
        System.out.println("TIMING TRAIN_TIME: " + (trainEndTime - trainStartTime)/1000+ " (sec)" + "\n");
        fold ++;

        // The readable dump goes to modelFile with "_pretty" appended. The serialized model
        // written below is the kind of file KBPTemporalTagger2 loads with loadCrf.
        PrintWriter pw = new PrintWriter( new OutputStreamWriter (new PrintStream(modelFile+"_pretty")), true );
        crf.print(pw);
        pw.close();

        // SAVE
        System.out.println("Writing CRF model to file: " + modelFile);
        crf.write(new File(modelFile));
        // After saving, the first pipe stage is cast back to Sentence2TokenSequence2 so its
        // dependency parse can be stopped. That cast holds only while that class stays first in
        // getVocabPipe.
        System.out.println("done");
        ((Sentence2TokenSequence2)((SerialPipes)myPipe).getPipe(0)).StopDependencyParse();
	}

	/**
	 * Lexicon files are read when their pipes are constructed, from paths relative to the working
	 * directory. Any failure, such as a missing file, comes back to the caller as a
	 * RuntimeException.
	 */
	public static Pipe getVocabPipe() {
		Pipe pipe = null;

        int[][] conjunctions = new int[2][];
        conjunctions[0] = new int[] { -1 };
        conjunctions[1] = new int[] { 1 };

		try {
			// Stage order matters. The conjunctions can only find MONTH_LIST, DATE_OF_MONTH and
			// YEAR if the stages that set them run earlier. FeatureWindow(1,1) then copies each
			// token's neighbours' features, including the conjunctions, and vector conversion must
			// be last. The Trie lexicons can match multi-token entries, whereas LexiconMembership
			// matches single tokens. The true flag makes both ignore case. Several RegexMatches
			// share one feature name, so any of their patterns sets it. For example "07" matches
			// [0-2][0-9], "31" matches 3[0-1] and "2003" gets YEAR. With offsets {-1, 0}, "June 5"
			// puts MONTH-1_&_DOM on "5".
			pipe = new SerialPipes
				(
				 new Pipe[] {
                         new Sentence2TokenSequence2 (),
                         
                         new LexiconMembership("MONTH_LIST", new File("../../data/KBP/month_list"), true),
                         new LexiconMembership("DAY_LIST", new File("../../data/KBP/day_list"), true),

                         new TrieLexiconMembership("PERSON_LIST", new File("../../data/KBP/nell_person"), true),
                         new TrieLexiconMembership("PERSON_LIST_FreeBase", new File("../../data/freebase/employment_tenure_person.tsv"), true),
                         new TrieLexiconMembership("ORG_LIST", new File("../../data/KBP/nell_professional_org"), true),
                         new TrieLexiconMembership("JOB_POSITION_LIST", new File("../../data/KBP/nell_job_positions"), true),
                         new TrieLexiconMembership("JOB_POSITION_LIST_FreeBase", new File("../../data/freebase/employment_tenure_titles.tsv"), true),

                         new RegexMatches("DATE_OF_MONTH", Pattern.compile("n")),
                         new RegexMatches("DATE_OF_MONTH", Pattern.compile("nn")),
                         new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-9]")),
                         new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-2][0-9]")),
                         new RegexMatches("DATE_OF_MONTH", Pattern.compile("3[0-1]")),
                     
                         new RegexMatches("YEAR", Pattern.compile("[0-9][0-9][0-9][0-9]")),
                         new RegexMatches("YEAR", Pattern.compile("nnnn")),
                     
                         new OffsetFeatureConjunction("MONTH-1_&_DOM", new String[]{"MONTH_LIST","DATE_OF_MONTH"}, new int[] { -1, 0 }, false),
                         new OffsetFeatureConjunction("MONTH_&_DOM+1", new String[]{"MONTH_LIST","DATE_OF_MONTH"}, new int[] { 0, 1 }, false),
                         new OffsetFeatureConjunction("MONTH-1_&_YEAR", new String[]{"MONTH_LIST","YEAR"}, new int[] { -1, 0 }, false),
                         new OffsetFeatureConjunction("MONTH_&_YEAR+1", new String[]{"MONTH_LIST","YEAR"}, new int[] { 0, 1 }, false),
                     
                         new RegexMatches("CAPITALIZED", Pattern.compile("^\\p{Lu}.*")),
                         
                         new RegexMatches("NUM", Pattern.compile("[0-9]*[0-9]")),
                         new RegexMatches("DATE_LIKE", Pattern.compile("[0-9]*[0-9]\\/[0-9]*[0-9]\\/[0-9]*[0-9]")),
                         
                         new FeatureWindow(1,1),
                         
                         new TokenSequence2FeatureVectorSequence(true, true),
						}
				);

			
		} catch (Exception e) {
			// The failure is reported and passed to the caller with its original cause.
			System.err.println("ERROR: " + e);
			throw new RuntimeException(e);
		}

		return pipe;
	}
	
}
