package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Token;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * considers each input string to be a separate document and breaks that document into tokenized sentences
 */
public class PlainTxtSentsReader extends OpenNLPMaltPreProcessor {
	/**
	 * Static and built on first use, so all instances share one pipeline that only tokenizes and
	 * splits sentences.
	 */
	static StanfordCoreNLP pipeline;

	@Override
	public Document getDocument(String doc) {
    List<Sentence> sentences = new ArrayList<Sentence>();
	
    if(pipeline == null) {
	    // creates a StanfordCoreNLP object with tokenization and sentence splitting
	    Properties props = new Properties();
	    props.put("annotators", "tokenize, ssplit");
	    pipeline = new StanfordCoreNLP(props);
    }

	    // create an empty Annotation just with the given text
	    Annotation document = new Annotation(doc);
	    // run all Annotators on this text
	    pipeline.annotate(document);

	    List<CoreMap> sents = document.get(CoreAnnotations.SentencesAnnotation.class);
	    for(CoreMap sentence: sents) {
	      // Sentences and tokens are built with 0, 0 constructor arguments; only the sentence text
	      // and token words are filled in.
	      Sentence s = new Sentence(0, 0);
	      // Tokens come from CoreNLP's tokenizer, so this text need not equal the tokens joined by
	      // spaces.
	      s.setStr(sentence.get(CoreAnnotations.TextAnnotation.class));
	
	      List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
	      for (CoreLabel token: tokens) {
	        String word = token.get(CoreAnnotations.TextAnnotation.class);
		      s.getTokens().add(new Token(0, 0, word));
		    }
		    sentences.add(s);
		  }
  	  Document ret = new Document();
  	  ret.setSentences(sentences);
      return ret;
	}

	public static void main(String[] args) throws Exception {
		OpenNLPMaltPreProcessor.main(args, new PlainTxtSentsReader());
	}
}
