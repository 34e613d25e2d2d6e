/*
 * For each comma-separated input path, parses the file's sentences into path_parsed and writes the
 * distinct second fields of lines whose fourth tab field starts with N to path_nouns. An
 * IOException is printed and stops the files that remain.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

public class ParseDocument {
	private static OpenNLPProcessor nlp = new OpenNLPProcessor();

	
	public static void Process(String inpFiles) {
		try {
			for (String inpFile : inpFiles.split(",")) {
				BufferedWriter pbw = new BufferedWriter(new FileWriter(inpFile + "_parsed"));
				HashSet<String> nouns = new HashSet<>();
				try {
				for (String ps : NLPUtils.ParseSentences(IoUtil.LoadFile(inpFile))) {
					pbw.write(ps + "\n");
					// Empty lines are written through but are not split for nouns.
					if (ps.length() > 0) {
						String[] fields = ps.split("\t");
						if (fields[3].startsWith("N")) 
							nouns.add(fields[1]);
					}
				}
				} finally {
					pbw.close();
				}
				String nounOpFile = inpFile + "_nouns";
				BufferedWriter bw = new BufferedWriter(new FileWriter(nounOpFile));
				for (String noun : nouns) {
					bw.write(noun + "\n");
				}
				bw.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	public static void main(String[] args) {
		Process(args[0]);
	}
	
}
