package edu.cmu.ml.rtw.kbp2013.document;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import java.util.List;

/**
 * Helpers over CoreNLP Annotations loaded by StanfordCoreNLPLoader.
 */
public class StanfordCoreNLPUtils {

    /**
     * The token words of all documents, one sentence per line, tokens separated by single spaces;
     * this is the text LuceneDocIndexer indexes under "tokens".
     */
    public static String getDocumentsAsString(List<Annotation> docs) {
        StringBuilder sb = new StringBuilder();
        for (Annotation doc : docs) {
            List<CoreMap> sentences = doc.get(CoreAnnotations.SentencesAnnotation.class);
            if (sentences == null) continue;
            for (CoreMap sentence : sentences) {
                boolean first = true;
                for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                    if (!first) sb.append(' ');
                    sb.append(token.get(CoreAnnotations.TextAnnotation.class));
                    first = false;
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
