package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.fst.CRF;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Sequence;

import edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase;
import edu.cmu.ml.rtw.micro.nary.pipes.Sentence2TokenSequence2;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class KBPMultiCRFTagger {

    ArrayList<CRF> crfs;
    DependencyParserBase dp;
    static Logger log = Logger.getLogger(KBPMultiCRFTagger.class);

	public KBPMultiCRFTagger(String crfFile)
	{
		this(crfFile, new OpenNLPProcessor());
	}

	public KBPMultiCRFTagger(String crfModelDir, OpenNLPProcessor nlp)
	{  
		try
		{
			File dir = new File(crfModelDir);
			File[] modelFiles = dir.listFiles();
			
			crfs = new ArrayList<CRF>();
			for(int mi = 0; mi < modelFiles.length; mi++)
			{
				// skips the readable dump the trainer writes beside each model
				if(modelFiles[mi].isFile() && !modelFiles[mi].getName().endsWith("_pretty"))
				{
					log.info("Going to load model from " + modelFiles[mi].getName());

					CRF singleCRF = loadCrf(modelFiles[mi]);
					SerialPipes p = (SerialPipes) singleCRF.getInputPipe();
					((Sentence2TokenSequence2) p.getPipe(0)).SetOpenNLPProcessor(nlp);
					crfs.add(singleCRF);
				}	
			}
		
			log.info("Total CRF Models: " + modelFiles.length);
		}	
		catch(IOException ioe)
		{
			throw new RuntimeException("Could not load CRF models from " + crfModelDir, ioe);
		}
	}

	public ArrayList<HashSet<String>> tagSentence(String sentStr, String microFeats) {	
		
		
		ArrayList<HashSet<String>> retList = new ArrayList<HashSet<String>>(); //List of CRF outputs per position
		
		for(CRF c : crfs)
		{
			InstanceList ilist = new InstanceList(c.getInputPipe());
			ilist.addThruPipe(new Instance(sentStr + "\t" + microFeats, null, "single_inst", null));
			
			Sequence data = (Sequence)ilist.get(0).getData();
			Sequence predLabs = c.transduce(data);
			if(retList.size() == 0) //One time initialization 
			{
				for(int l_i = 0; l_i < predLabs.size(); l_i++)
				{
							retList.add(new HashSet<String>());		
				}
			}	
			//Append to the list
			for(int l_i = 0; l_i < predLabs.size(); l_i++)
			{
			retList.get(l_i).add((String)predLabs.get(l_i));
			}
		}
		
		return retList;
	}

	private static CRF loadCrf(File crfFile) throws IOException {
		ObjectInputStream ois =
			new ObjectInputStream(new FileInputStream(crfFile));
		CRF crf = null;
		try {
			crf = (CRF) ois.readObject();
		} catch (ClassNotFoundException e) {
			System.err
				.println("Internal MALLET error: Could not read CRF from file " + crfFile
					+ "\n" + e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			ois.close();
		}
		return crf;
	}

	public static ArrayList<String> String2List(String inpStr){
		assert inpStr != null;
		String [] tokens = inpStr.split("\\s+");
		ArrayList<String> tokList = new ArrayList<String>();
		for(String t:tokens)
			tokList.add(t);
		
		return tokList;
	}

	public static void PrettyPrint(ArrayList<String> tokens, ArrayList<HashSet<String>> labels, String [] goldLabels)
	{
		assert tokens.size() == labels.size();
		for(int ti = 0; ti < tokens.size(); ti++)
		{
			System.out.println(tokens.get(ti) + "\t" + labels.get(ti).toString() + (goldLabels != null ? "\t" + goldLabels[ti] : ""));
		}
		System.out.print("\n");	
	}

	/**
	 * Tags each line of a tab-separated input file with all CRF models and prints the results.
	 *
	 * @param crfModelFiles directory containing the CRF model files
	 * @param inputFile tab-separated input file
	 * @param textIdx index of the text field; the next field holds the micro features and an
	 *            optional field after it holds gold labels
	 */
	public static void SampleUse(String crfModelFiles, String inputFile, int textIdx) {
		KBPMultiCRFTagger tt = new KBPMultiCRFTagger(crfModelFiles);
		ArrayList<String> lines = IoUtil.LoadFile(inputFile);
		long startTime = System.currentTimeMillis();
		
		for (String inpStr : lines) {
			String[] fields = inpStr.split("\t", -1);
			ArrayList<String> tokList = new ArrayList<String>();
			for (String t : fields[textIdx].split("\\s+"))
				tokList.add(t);
			ArrayList<HashSet<String>> labels = tt.tagSentence(fields[textIdx], fields[textIdx + 1]);
			PrettyPrint(tokList, labels, fields.length > textIdx + 2 ? fields[textIdx + 2].split("\\s+"): null);
		}
		long endTime = System.currentTimeMillis();
		double timeTaken = (endTime - startTime)/1000.0;
		System.out.println("TOTAL_TIME_IN_TAGGING(sec): " + timeTaken + " PER_INST: " + 1.0 * timeTaken/lines.size());
		
		if(tt.dp != null)	
			tt.dp.terminate();

	}

	/**
	 * Argument 0 - directory containing the CRF model files
	 * Argument 1 - tab-separated input file
	 * Argument 2 - index of the text field in each input line
	*/ 
	public static void main(String args[])
	{
		SampleUse(args[0], args[1], Integer.parseInt(args[2]));
	}
}
