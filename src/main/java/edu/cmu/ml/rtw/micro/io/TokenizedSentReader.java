package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a Document from a space-tokenized sentence; there is only one Sentence in the Document.
 */
public class TokenizedSentReader extends OpenNLPMaltPreProcessor {
	
	@Override
	public Document getDocument(String doc) {
		List<Sentence> sentences = new ArrayList<Sentence>();
		Sentence sent = new Sentence();
		for (String t : doc.split(" ")) {
			sent.addToken(new Token(t));
		}
		sentences.add(sent);
		Document ret = new Document();
		ret.setSentences(sentences);
		return ret;
	}
	
	public static void main(String[] args) throws Exception {
		main(args, new TokenizedSentReader());
	}
	
}
