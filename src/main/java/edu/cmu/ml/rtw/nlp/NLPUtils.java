package edu.cmu.ml.rtw.nlp;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.util.ArrayList;
import java.util.List;

/* OpenNLP interface for tokenization, dependency parsing, etc.
 */
public class NLPUtils {

  /**
   * One shared processor, so the models load once per class load; a load failure surfaces as an
   * error during class initialization.
   */
  public static OpenNLPProcessor nlp = new OpenNLPProcessor();

	// Get the list of sentences from passage
	public static List<String> BreakIntoSentences(String text){
		return nlp.detectSentences(text);
	}

	// Split a sentence into tokens
	public static String[] Tokenize(String inpStr){
		// Tokenize using the OpenNLP tokenizer
		return nlp.tokenizeSentence(inpStr);
	}

	//Parse a single sentence
	public static String parseSentence(String sent){
	  DependencyParserBase dp = new DependencyParserBase(
		  "java", 
		  "engmalt.mco", 
		  "lib/malt-new.jar");
		dp.kickOff();
		try {
			String taggedSent = nlp.tagSentence(sent);
			return dp.parse(taggedSent);
		} finally {
			dp.terminate();
		}
	}

	// Parse the sentences using malt parser
	public static ArrayList<String> ParseSentences(List<String> sents){
		// Output is ten tab-separated columns per token, with an empty string after each sentence.
		ArrayList<String> depParses = new ArrayList<>();

		// Parse the sentence using the malt parser
		DependencyParserBase dp = new DependencyParserBase(
			"java", 
			"engmalt.mco", 
			"lib/malt-new.jar");
		dp.kickOff();
		for(String s: sents){
			// Skips empty entries, such as the "" that detectSentences appends, so no empty
			// sentence block is written.
			if( s.length() == 0) continue; //empty sentence
	
			// Get the string with POS tags
			String taggedSent = nlp.tagSentence(s);
	
			// Get the dependency parse
			String parsedSent = dp.parse(taggedSent);
			// num rises only for well-formed tokens, so ids stay consecutive after a malformed
			// token is dropped.
			int num=0;
			// Convert to one token per line format
			String[] taggedTokens = parsedSent.split("\\s+");
			for( String t: taggedTokens){
				// Split into token, POS, NE and head
				String fields[] = t.split("/");
	
				// Malformed tokens are printed and skipped
				if(fields.length != 4) {
					System.out.println(t);
				} else {
					// For example the token "a/b/c/d" as the first token becomes
					// "1\ta\t_\tb\t_\t_\tc\td\t_\t_".
					String line= String.format("%d\t%s\t_\t%s\t_\t_\t%s\t%s\t_\t_",++num, fields[0], fields[1], fields[2], fields[3]);
					depParses.add(line);
				}
			}

			// Add blank line at the end of sentence
			depParses.add("");
		}

		// One parser process serves every sentence in the list and is stopped only after the last
		// one.
		dp.terminate();
		return depParses;
	}

	public static DependencyParse[] ParseLine(String l){
		String[] tokens = l.split("\\s+");
		String[][] data = new String[5][tokens.length];
		for(int ti=0; ti < tokens.length; ti++)     {
			String[] fields = tokens[ti].split("/");
			// With assertions disabled, a token with fewer than four parts throws below; a word
			// containing "/" splits into extra parts.
			assert fields.length == 4;

			String pos= fields[1];
			data[0][ti] = fields[0];
			data[1][ti] = pos;
			data[2][ti] = fields[3];

			data[3][ti] = fields[2];

			data[4][ti] = fields[0];
		}
		DependencyParse parse = DependencyParse.processFN(data,0.0);
		return DependencyParse.getIndexSortedListOfNodes(parse);
	}

	// Join the words of the nodes from startIdx onwards
	public static String GetTokenString(DependencyParse[] nodes, int startIdx){
		StringBuffer sb = new StringBuffer();
		for( int li = startIdx; li < nodes.length; li++ ){
				sb.append(" "+ nodes[li].getWord());
		}
		return sb.toString().trim();
	}

	public static void PrintOneTokenPerLine(String l){
		String[] tokens = l.split("\\s+");
		for(int ti=0; ti < tokens.length; ti++)     {
			String[] fields = tokens[ti].split("/");
			assert fields.length == 4;
			String pos= fields[1];

			System.out.println(""+(ti+1)+" "+fields[0]+" _ "+fields[1] +" _ _ " + fields[2]+" "+fields[3]+" _ _");
		}
	}

	public static void Print(ArrayList<String> depParses){
		for( String p: depParses){
			System.out.println(p);
		}
	}

	public static void main(String args[]){
		// Load the passage
		String fileContent = IoUtil.LoadFileInOneLine(args[0]);
	
		// Get the list of sentences
		List<String> lines = BreakIntoSentences(fileContent);

		// Parse the sentences
		ArrayList<String> parsedSents = ParseSentences(lines);

		// Print one token per line for each sentence
		Print(parsedSents);
	}
}
