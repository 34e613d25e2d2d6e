package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.fst.CRF;
import cc.mallet.fst.CRFTrainerByLabelLikelihood;
import cc.mallet.fst.MultiSegmentationEvaluator;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureVectorSequence;
import cc.mallet.pipe.tsf.LexiconMembership;
import cc.mallet.pipe.tsf.OffsetFeatureConjunction;
import cc.mallet.pipe.tsf.RegexMatches;
import cc.mallet.share.upenn.ner.FeatureWindow;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.micro.nary.pipes.Sentence2TokenSequence;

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

/**
 * Trains a CRF from a file of alternating sentence and label lines. It writes a serialized model
 * and a readable dump.
 */
public class KBPTemporalTaggerTrainer {
    /**
     * A fixed seed makes the training shuffle repeat identically between runs.
     */
    public static Random rand = new Random(27);
	public KBPTemporalTaggerTrainer () {
	}
	
	
	public static void main(String[] args) throws FileNotFoundException, Exception {
		String trainFile = args[0];
		String modelFile = args[1];

		Pipe myPipe = getVocabPipe();

		System.out.println("Loading data files...");

		InstanceList ilist = new InstanceList(myPipe);

		try {
			// Open the file that is the first 
			// command line parameter
			FileInputStream fstream = new FileInputStream(trainFile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Each instance is a sentence line followed by its label line
			int ct = 0;
			// Lines are read in pairs. With an odd line count the last sentence gets a null label
			// line, which the assert catches only when assertions are enabled.
			while ((strLine = br.readLine()) != null)   {
				String labelLine = br.readLine();
				assert ( labelLine != null );
				ilist.addThruPipe(new Instance(strLine, labelLine, "inst"+ct, null));
				ct++;
			}
			} finally {
				//Close the input stream
				in.close();
			}
		} catch (Exception e) {//Catch exception if any
			// On a read error, training stops and no model is written.
			System.err.println("Error: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		


		// create 5-fold cross validation data
		int numFolds = 5;
		InstanceList[] split = ilist.crossValidationIterator(numFolds, 27).next();
            
        int fold = 0;
        InstanceList poolData = split[0];
        InstanceList evalData = split[1];

              
        // shuffle the training data
        poolData.shuffle(rand);
              
        // train CRF
        CRF crf = new CRF(ilist.getPipe(), (Pipe)null);
        // Label states are created, and transitions are allowed only between labels seen adjacent
        // in poolData. A label pair never seen in training gets no transition.
        crf.addStatesForLabelsConnectedAsIn(poolData);
        crf.addStartState();

        long startTime = new java.util.Date().getTime();
        CRFTrainerByLabelLikelihood trainer = new CRFTrainerByLabelLikelihood(crf);

        // NOTE: this is SIGMA^2, not SIGMA
        trainer.setGaussianPriorVariance(10.0);
        // 200 is an upper bound on optimizer iterations; training may stop earlier once it
        // converges.
        trainer.train(poolData, 200);

        // Begin and inside tags are matched by array position, so the two arrays must stay in the
        // same order and length.
        MultiSegmentationEvaluator eval = new MultiSegmentationEvaluator(evalData, null,
                                                                       new String[] {"B-Time", "B-OccursAt", "B-HoldsAt", "B-HoldsWithin", "B-HoldsThroughout"},
                                                                       new String[] {"I-Time", "I-OccursAt", "I-HoldsAt", "I-HoldsWithin", "I-HoldsThroughout"}
                                                                       );
        
        eval.evaluateInstanceList(trainer,poolData,  "SUPERVISED TRAIN_FOLD #" +  fold);
        eval.evaluateInstanceList(trainer,evalData,  "SUPERVISED EVAL_FOLD #" +  fold);
        System.out.println("time elapsed: " + (new java.util.Date().getTime() - startTime));
        
        fold ++;

        // The readable dump goes to modelFile + "_pretty", next to the serialized model.
        PrintWriter pw = new PrintWriter( new OutputStreamWriter (new PrintStream(modelFile+"_pretty")), true );
        crf.print(pw);
        pw.close();

        // SAVE
        crf.write(new File(modelFile));
	}

	/**
	 * Order matters. Tokenizing comes first and the per-token lexicon and regex features follow.
	 * The conjunctions look up those feature names, so they must come after them. FeatureWindow
	 * copies neighbours' features, and conversion to vectors is last. Throws if building fails,
	 * for example when a lexicon file is missing.
	 */
	public static Pipe getVocabPipe() {
		Pipe pipe = null;

        int[][] conjunctions = new int[2][];
        conjunctions[0] = new int[] { -1 };
        conjunctions[1] = new int[] { 1 };

		try {
			pipe = new SerialPipes
				(
				 new Pipe[] {
                         new Sentence2TokenSequence (),
                     new LexiconMembership("MONTH_LIST", new File("month_list"), true),
                     new LexiconMembership("DAY_LIST", new File("day_list"), true),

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
