/*
 * Inspects Stanford CoreNLP coreference output for KBP documents. getCorefsInSentences turns a
 * document's coreference chains into, for each zero-based sentence index, a map from mention text
 * to the text of its chain's representative mention. printCorefsBySentence prints those maps next
 * to the space-joined sentence text. checkOneDoc walks a directory tree, reads the XML from the
 * first line of a gzipped file, parses it with StanfordCoreNLPLoader and prints the first
 * resulting document, stopping after that one file.
 */
package edu.cmu.ml.rtw.kbp2013.lnmodel;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.stanford.nlp.dcoref.CorefChain;
import edu.stanford.nlp.dcoref.CorefCoreAnnotations;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.IntPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class StanfordCoref {


    /**
     * Returned as is for every document without a chain annotation, so all such callers share this
     * one map.
     */
    static HashMap<Integer, HashMap<String, String>> emptyCoref = new HashMap<Integer, HashMap<String, String>>();

    /**
     * If an exception is thrown, it is printed. The method then returns null when the chain
     * annotation was never read, or the partly filled map otherwise.
     */
    public static HashMap<Integer, HashMap<String,String>> getCorefsInSentences(Annotation document) {
        HashMap<Integer, HashMap<String, String>> sentenceCorefs = null;
        try {
            // Map each mention to its chain's representative mention, grouped by sentence index
            Map<Integer, CorefChain> corefGraph = document.get(CorefCoreAnnotations.CorefChainAnnotation.class);
            if(corefGraph == null){
                return emptyCoref;
            } else {
                sentenceCorefs = new HashMap<>();
            }

            for(int corefID : corefGraph.keySet()){
                CorefChain chain = corefGraph.get(corefID);

                Map<IntPair, Set<CorefChain.CorefMention>> mentionMap = chain.getMentionMap();

                for(Set<CorefChain.CorefMention> ms : mentionMap.values()){

                    for(CorefChain.CorefMention m : ms){
                        // sentNum counts from one, so subtracting one makes it match the
                        // zero-based counter in printCorefsBySentence.
                        int sentid = m.sentNum-1;
                        List<CorefChain.CorefMention> corefs = new ArrayList<>();
                        for(Set<CorefChain.CorefMention> coreferentSet : mentionMap.values()){
                            corefs.addAll(coreferentSet);
                        }

                        if(sentenceCorefs.get(sentid) == null){
                            sentenceCorefs.put(sentid, new HashMap<String, String>());
                        }

                        // Keyed by span text, so two mentions with the same text in one sentence
                        // share one entry and the chain processed last wins.
                        sentenceCorefs.get(sentid).put(m.mentionSpan,
                                chain.getRepresentativeMention().mentionSpan);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sentenceCorefs;
    }


    public void printCorefsBySentence(Annotation document){
        // Print out the corefs in each sentence

        HashMap<Integer, HashMap<String, String>> sentenceCorefs = getCorefsInSentences(document);
        List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
        int sentenceId = 0;
        for(CoreMap sentence : sentences) {

            String sentenceString = getSentence(sentence);
            // Sentences with no mention entries are not printed at all.
            if (sentenceCorefs.get(sentenceId) != null) {
                System.out.println(sentenceString);
                for(String mention : sentenceCorefs.get(sentenceId).keySet()){
                    System.out.println("\t" + mention + "\t aka " + sentenceCorefs.get(sentenceId).get(mention));
                }
            }
            sentenceId++;
        }

    }


    /**
     * Joins token text with single spaces, leaving a trailing space after the last token.
     */
    private String getSentence(CoreMap sentence) {

        List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
        StringBuilder sb = new StringBuilder();
        for (CoreLabel token : tokens) {
            String word = token.get(CoreAnnotations.TextAnnotation.class);
            sb.append(word + " ");
        }
        String res = " ";
        res = sb.toString();
        return res;
    }

    /**
     * Returns an empty string for names not ending in gz. Otherwise only the first line is read,
     * and its second tab-separated field is taken as the XML. The reader, and with it the gzip
     * stream, is closed even if reading fails.
     */
    private String getGZKBPDocumentContent(String inputFileName) throws FileNotFoundException, IOException{
        String result = "";

        if(!inputFileName.endsWith("gz")) return result;

        GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(inputFileName));
        BufferedReader reader = new BufferedReader(new InputStreamReader(gzip));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            if ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t");
                String xmlString = parts[1];
                sb.append(xmlString);
            }
        } finally {
            reader.close();
        }
        result = sb.toString();
        return result;
    }

    /**
     * Depth-first walk that appends the absolute path of every non-directory under dir to the
     * given list and returns that same list.
     */
    private List<String> listFiles(File dir, List<String> fileVectorList)
    {
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            for (int i=0; i<files.length; i++)
                listFiles(files[i],fileVectorList);
        }
        else
        {
            fileVectorList.add(dir.getAbsolutePath());
        }
        return fileVectorList;
    }


    public void checkOneDoc() throws FileNotFoundException, IOException {
        for(String path : new String[]{"/nell/data/parses/LDC2011T07-KBP2013"}){
            List<String> files = listFiles(new File(path), new ArrayList<String>());

            for(String file : files){
                String content = getGZKBPDocumentContent(file);
                List<Annotation> documents = StanfordCoreNLPLoader.parseFromString(content, /*validating=*/false);
                // Only the first parsed document of the first listed file is printed, and the
                // breaks end both loops after it.
                printCorefsBySentence(documents.get(0));
                break;
            }
            break;
        }
    }

    public static void main(String[] args) throws FileNotFoundException, IOException {
        StanfordCoref me = new StanfordCoref();
        me.checkOneDoc();
    }



}
