/*
 * Wraps a serialized CRF as a tagger that returns one label per whitespace-separated token. The
 * constructor loads the model and gives the first stage of its input pipe an OpenNLPProcessor.
 * tagSentence rebuilds a space-joined sentence, runs it through that pipe and transduces it.
 * String2List, PrettyPrint and SampleUse show the intended order of these calls.
 */
package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.fst.CRF;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Sequence;

import edu.cmu.ml.rtw.micro.nary.pipes.Sentence2TokenSequence;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Class that provides a temporal tagger for the use in
 * the KBP pipeline.
 * 
 */
public class KBPTemporalTagger {
	
	/**
	 * Remains null if the constructor's load fails with an IOException.
	 */
	CRF crf;
	
	public KBPTemporalTagger(String crfFile) {
		// Each tagger built this way creates its own OpenNLPProcessor.
		this(crfFile, new OpenNLPProcessor());
	}

	/**
	 * Construct a temporal tagger given a model file
	 * 
	 * @param crfFile
	 */
	public KBPTemporalTagger(String crfFile, OpenNLPProcessor nlp) {

		try {
			crf = loadCrf(new File(crfFile));
			// The saved input pipe must be a SerialPipes whose first stage is a
			// Sentence2TokenSequence; otherwise the casts throw ClassCastException, which is not
			// caught here.
			SerialPipes p = (SerialPipes)(crf.getInputPipe());
			((Sentence2TokenSequence)p.getPipe(0)).SetOpenNLPProcessor(nlp);
		} catch (IOException ioe) {
			// Only IOException is caught; crf is then left null.
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Tag a single sentence
	 * 
	 * @param input
	 * @return BIO encoding labels corresponding to the word tokens
	 */
	public ArrayList<String> tagSentence(String input) {
		// Runs of whitespace count as one separator; leading whitespace produces an empty first
		// token.
		String tokens[] = input.split("\\s+");
		ArrayList<String> inputList = new ArrayList<String>();
		for (String t : tokens) {
			inputList.add(t);
		}
		return tagSentence(inputList);
	}
	
	public ArrayList<String> tagSentence(ArrayList<String> tokens) {
		ArrayList<String> retList = new ArrayList<String>();
		// The tokens are joined with spaces and then trimmed, so [in, 1988, .] becomes "in 1988 ."
		// for the pipe to tokenize again.
		String senStr = "";
		for (int si = 0; si < tokens.size(); si++) {
			senStr = senStr + " " + tokens.get(si);
		}
		InstanceList ilist = new InstanceList(crf.getInputPipe());
		// The target is null because there are no gold labels at tagging time.
		ilist.addThruPipe(new Instance(senStr.trim(), null, "single_inst", null));
		Sequence data = (Sequence)ilist.get(0).getData();

        Sequence predLabs = crf.transduce(data);
        // These assertions are checked only when the JVM runs with -ea.
        assert(tokens.size() == predLabs.size());
        for (int li = 0; li < predLabs.size(); li++) {
        	retList.add((String) predLabs.get(li));
        }
		
		assert(tokens.size() == retList.size());
        return retList;
	}
	
	private static CRF loadCrf(File crfFile) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(crfFile));
        CRF crf = null;
        try {
                crf = (CRF) ois.readObject();
        } catch (ClassNotFoundException e) {
                System.err.println("Internal MALLET error: Could not read CRF from file "
                                + crfFile + "\n" + e);
                e.printStackTrace();
                throw new RuntimeException(e);
        } finally {
                // Closes the stream both on success and when readObject fails.
                ois.close();
        }
        return crf;
	}
	
	public static ArrayList<String> String2List(String inpStr) {
		assert(inpStr != null);
		String tokens[] = inpStr.split("\\s+");
		ArrayList<String> tokList = new ArrayList<String>();
		for (String t: tokens) {
			tokList.add(t);
		}
		return tokList;
	}

	public static void PrettyPrint(ArrayList<String> tokens, ArrayList<String>
			labels) {
		assert(tokens.size() == labels.size());
		for (int ti = 0; ti < tokens.size(); ti++) {
			System.out.println(tokens.get(ti) + "\t" + labels.get(ti));
		}
		System.out.print("\n");
	}
	
	public static void SampleUse(String crfModelFile) {
		KBPTemporalTagger tt = new KBPTemporalTagger(crfModelFile);
		String inpStr = "She was elected into the sport 's Hall of Fame" +
				" in 1988 .";
		ArrayList<String> tokList = String2List(inpStr);
		ArrayList<String> labels = tt.tagSentence(tokList);
		PrettyPrint(tokList, labels);
	}
		
	public static void main(String[] args) {
		SampleUse(args[0]);
	}
}
