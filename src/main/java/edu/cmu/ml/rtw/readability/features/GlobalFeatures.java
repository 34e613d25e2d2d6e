/*
 * Adds document-level counts and readability statistics to the AugmentableFeatureVector already
 * held as the instance data, reading the paragraph list from the instance source. A shared OpenNLP
 * processor splits paragraphs into sentences. The joined text drives the capital, word, character
 * and syllable counts and the readability scores. Each trimmed sentence is then tokenized,
 * part-of-speech tagged and chunked to count noun phrases and tag frequencies. The cast means an
 * earlier step has to set that vector as the data.
 */
package edu.cmu.ml.rtw.readability.features;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GlobalFeatures extends Pipe implements Serializable {
  
  /**
   * Static, so every instance of this pipe uses one processor and it is not written out when the
   * pipe is serialized.
   */
  private static OpenNLPProcessor nlp = new OpenNLPProcessor();
  
  @SuppressWarnings("unchecked")
  @Override
  public Instance pipe(Instance carrier) {
    
    AugmentableFeatureVector fv = (AugmentableFeatureVector)carrier.getData();
    List<String> pars = (List<String>)carrier.getSource();
    
    List<String> sents = new ArrayList<String>();
    String fullText = "";
    int nPars = pars.size();
    int nSents = 0;
    for(String par : pars) {
      List<String> mySents = nlp.detectSentences(par);
      nSents += mySents.size();
      for(String sent : mySents) {
        // Two spaces after each sentence keep sentences apart, so the whitespace split below never
        // joins the last word of one sentence to the first word of the next.
        fullText += sent + "  ";
        sents.add(sent.trim());
      }
    }

    fv.add("PARAGRAPHS", nPars);
    fv.add("SENTENCES", nSents);
    
    int nCaps = fullText.replaceAll("[^A-Z]", "").length();
    int nWords = fullText.split("\\s+").length;
    int nChars = fullText.length();
    // Only letters, digits and underscores remain, so punctuation is left out of CHARS/WORD.
    int nWordChars = fullText.replaceAll("\\W+", "").length();
    // Syllables are estimated as runs of lowercase vowels including y: "reading" has the runs "ea"
    // and "i", giving 2; uppercase vowels are not counted.
    int nSyllables = fullText.replaceAll("[aeiouy]+", "a").replaceAll("[^a]", "").length();

    fv.add("CAPITALS", nCaps);
    
    double sentPar = (double)nSents / nPars;
    double wordSent = (double)nWords / nSents;
    double charWord = (double)nWordChars / nWords;
    double syllWord = (double)nSyllables / nWords;
    
    // Flesch reading ease, with Flesch-Kincaid grade and the Automated Readability Index below; 15
    // words per sentence and 1.5 syllables per word give 206.835 - 15.225 - 126.9 = 64.71, and a
    // grade of round(7.96) = 8.
    double flesch = 206.835 - 1.015 * wordSent - 84.6 * syllWord;
    
    int fleschGrade = (int)Math.round(0.39 * wordSent + 11.8 * syllWord - 15.59);
    int ari = (int)Math.round(4.71 * charWord + 0.5 * wordSent - 21.43);

    fv.add("SENTS/PAR", sentPar);
    fv.add("WORDS/SENT", wordSent);
    fv.add("CHARS/WORD", charWord);
    fv.add("SYLLS/WORD", syllWord);
    fv.add("FLESCH", flesch);
    fv.add("FLESCH_GRADE", fleschGrade);
    fv.add("ARI", ari);
    
    int npChunks = 0;
    int npChunkWords = 0;
    int npChunkChars = 0;
    
    HashMap<String, Integer> tagDist = new HashMap<String, Integer>();
    
    for(String sent : sents) {
      if(sent.equals("")) continue;
      
      String[] tokens = nlp.tokenizeSentence(sent);
      
      String tagged = nlp.tagTokenizedSentence(tokens).trim();
      String[] chunks = nlp.chunkTaggedSentence(tagged);
      for(int j = 0; j < chunks.length; j++) {
        if(chunks[j].equals("B-NP")) npChunks++;
        // B-NP opens a noun-phrase chunk, so npChunks counts phrases, while any label ending in NP
        // counts its word and adds that token's length; chunk j is paired with token j.
        if(chunks[j].endsWith("NP")) {
          npChunkWords++;
          npChunkChars += tokens[j].length();
        }
      }

      String[] tagWords = tagged.split(" ");
      String[] tags = new String[tagWords.length];
      for(int i = 0; i < tagWords.length; i++) {
        // The tag is the text after the last slash of each word/TAG pair, so words that contain
        // slashes still give the right tag; counts build up across all sentences.
        String tag = tagWords[i].substring(tagWords[i].lastIndexOf("/") + 1);
        tags[i] = tag;
        if(tagDist.containsKey(tag)) {
          tagDist.put(tag, tagDist.get(tag) + 1);
        } else {
          tagDist.put(tag, 1);
        }
      }
      
    }

    // Averages per noun phrase use totals over the whole document.
    double wordNP = (double)npChunkWords / npChunks;
    double charNP = (double)npChunkChars / npChunks;

    fv.add("NPS", npChunks);
    fv.add("WORDS/NP", wordNP);
    fv.add("CHARS/NP", charNP);
    
    for(String tag : tagDist.keySet()) {
      // Each tag seen becomes its own feature, such as POS=NN with its count.
      fv.add("POS=" + tag, tagDist.get(tag));
    }
    
    return carrier;
    
  }

}
