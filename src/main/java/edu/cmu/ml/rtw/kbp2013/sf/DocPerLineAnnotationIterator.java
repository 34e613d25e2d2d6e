package edu.cmu.ml.rtw.kbp2013.sf;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.SimpleIterator;
import edu.stanford.nlp.pipeline.Annotation;

import java.util.Iterator;
import java.util.List;

/**
 * Class which iterates through a file where each 
 * line contains a tab-delimited row, with the 
 * text after the first tab containing a single 
 * document that is parsed into an Annotation 
 * object for the Stanford Core NLP.
 * @see edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader
 */
public class DocPerLineAnnotationIterator extends SimpleIterator<Annotation> 
                                          implements Iterator<Annotation> {
  
  protected Iterator<String> fileIterator;
  protected FileLineIterable fileLineIterable;
  
  /**
   * Constructor for a Iterator&lt;Annotation&gt; 
   * over one document per line
   * @param filename contains the documents to iterate over
   */
  public DocPerLineAnnotationIterator(String filename) {
    fileLineIterable = FileLineIterable.fromFilename(filename);
    fileIterator = fileLineIterable.iterator();
    // Fetches ahead before any caller asks, so an empty file is detected here.
    primeSimpleIterator();
  }
  
  @Override
  protected Annotation getNext() {
    if(!fileIterator.hasNext()) {
      // Closes the file as soon as the lines run out, so a fully read iterator holds no open
      // handle. Null marks the end of input.
      fileLineIterable.close();
      return null;
    }
    String line = fileIterator.next();
    // Only the first tab separates. Later tabs stay inside the document text.
    int tabpos = line.indexOf("\t");
    if(tabpos<0) {
      fileLineIterable.close();
      throw new RuntimeException("No tab delimiter: " + line);
    }
    line = line.substring(tabpos+1);

    List<Annotation> annotations = StanfordCoreNLPLoader.parseFromString(line);
    // A line that parses to zero documents or to several is rejected rather than skipped.
    if(annotations.size()!=1) {
      fileLineIterable.close();
      throw new RuntimeException("Not exactly one document on this line: " + line);
    }
    return annotations.get(0);
  }
}
