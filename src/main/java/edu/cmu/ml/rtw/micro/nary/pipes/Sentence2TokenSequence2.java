/*
 * Turns an instance whose data is a tab-separated line into a MALLET token sequence with per-token
 * features and a matching label sequence. The first field is the sentence, which the OpenNLP
 * processor tags into word/TAG tokens that fix the sequence length; an optional second field must
 * give one colon-joined feature group per token, in order. The target, if set, needs one
 * whitespace-separated label per token. The default constructor creates the processor; otherwise
 * SetOpenNLPProcessor must be called before pipe.
 */
package edu.cmu.ml.rtw.micro.nary.pipes;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Sentence2TokenSequence2 extends Pipe implements Serializable {
	private boolean useDependencyFeatures = false;
	private OpenNLPProcessor textProcessor;
	private DependencyParserBase dp;
	static final long serialVersionUID=1;
	private static final int CURRENT_SERIAL_VERSION = 0;
	
	public Sentence2TokenSequence2(boolean saveSource, boolean doDowncasing)
	{
		super (new Alphabet(), new LabelAlphabet());
	}


	public Sentence2TokenSequence2()
	{
		this(true,true);
		textProcessor = new OpenNLPProcessor();
		if(useDependencyFeatures){
			dp = new DependencyParserBase("java","engmalt.mco", "lib/malt-new.jar");
			dp.kickOff();
		}
	}
	
	public void SetOpenNLPProcessor(OpenNLPProcessor tp){
		textProcessor = tp;
	}
	
	public void SetDependencyParse(DependencyParserBase depParser){
		// Only the first parser given is kept, and StopDependencyParse does not clear it, so later
		// calls never replace a stored parser.
		if(dp == null)
			dp = depParser;
	}
	
	public void StopDependencyParse(){
		if(dp != null)
			dp.terminate();
	}
	

	public Instance pipe (Instance carrier)
	{
		String[] fields = ((String)carrier.getData()).split("\t");
		String sentence = fields[0];
		String label = (String)carrier.getTarget();
		String posTagStr = textProcessor.tag(sentence);
		String[] posTags = posTagStr.split("\\s+"); 
		String[] parsedToks = null;
		if(useDependencyFeatures){
			System.out.println("Using dependency feats");
			parsedToks = dp.parse(posTagStr).split("\\s+"); 
		}
		String[] microOutput=null;
		// Micro features are read only when the line has exactly two fields; a third field makes
		// the whole column ignored.
		if(fields.length==2) microOutput = fields[1].split("\\s+");
		
		String[] labels=null;
		if(label != null) labels = label.split("\\s+");
		TokenSequence data = new TokenSequence (posTags.length);
		LabelSequence target = new LabelSequence((LabelAlphabet)getTargetAlphabet(), posTags.length);
		for (int i = 0; i < posTags.length; i++) {
			// Tagger output is word/TAG per token, so parts[0] is the word and parts[1] the tag; the
			// tag follows the last '/', since the word itself may hold one (a date such as 6/12/2008).
			int sl = posTags[i].lastIndexOf('/');
			String[] parts = { posTags[i].substring(0, sl), posTags[i].substring(sl + 1) };
			Token token = new Token (parts[0]);
			// Each run of digits becomes NUM before lowercasing, so 6/12/2008 gives the feature
			// W=num/num/num and Room101 gives W=roomnum.
			String newTok=parts[0].replaceAll("[0-9]*[0-9]", "NUM").toLowerCase();
			token.setFeatureValue("W=" + newTok, 1.0);
			token.setFeatureValue("POS=" + parts[1], 1.0);
			
			if(useDependencyFeatures){
				String[] dpTokenFields = parsedToks[i].split("/");
				String headToken = "ROOT";
				String headPos = "ROOT";
				// Parser tokens are read as word/tag/head/relation with a 1-based head, so head 3
				// points at parsedToks[2] and head 0 gives -1, the ROOT case.
				int headIdx = Integer.parseInt(dpTokenFields[2]) - 1;
				if(headIdx != -1){
					String[] headDPTokenFeidls = parsedToks[headIdx].split("/");
					headToken = headDPTokenFeidls[0].toLowerCase();
					headPos = headDPTokenFeidls[1];
				}
				token.setFeatureValue("DEP_HEAD_TOKEN=" + headToken, 1.0);
				token.setFeatureValue("DEP_HEAD_TOKEN_AND_DEP_TYPE=" + headToken + "-##-" + dpTokenFields[3], 1.0);
				token.setFeatureValue("DEP_HEAD_POS=" + headPos, 1.0);
			}
			if (microOutput != null) {
				// Each colon-separated part becomes its own feature, so a:b adds MICRO:a and
				// MICRO:b.
				String[] microFeats=microOutput[i].split(":");
				for (String mf : microFeats) token.setFeatureValue("MICRO:" + mf, 1.0);
			}
			data.add(token);
			// Without a target every token is labelled O, keeping the label sequence as long as
			// the token sequence.
			if (labels == null) {
				target.add("O");
			} else target.add(labels[i]);
		}
		
		carrier.setData(data);
		carrier.setTarget(target);
		return carrier;
	}
	
	/**
	 * Only the version number is written and no field is saved, so a deserialized pipe has no
	 * processor or parser until the setters supply them.
	 */
	private void writeObject (ObjectOutputStream out) throws IOException {
		out.writeInt(CURRENT_SERIAL_VERSION);
	}
	
	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt ();
	}



}
