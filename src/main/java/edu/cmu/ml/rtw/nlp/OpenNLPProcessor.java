/*
 * Wraps OpenNLP models for sentence detection, tokenization, part-of-speech tagging, chunking and
 * constituency parsing. The constructors load four models, either from classpath resources or from
 * file paths, and wrap any failure in a RuntimeException. The parser model is loaded lazily on the
 * first parseSentence call. Tagging runs the tokenizer and then the tagger on the space-joined
 * tokens. This yields word/TAG tokens that chunkTaggedSentence splits back into words and tags.
 * main applies tag, chunk or parse to each line of a file or standard input.
 */
package edu.cmu.ml.rtw.nlp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;

import opennlp.tools.chunker.Chunker;
import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.cmdline.parser.ParserTool;
import opennlp.tools.parser.Parse;
import opennlp.tools.parser.Parser;
import opennlp.tools.parser.ParserFactory;
import opennlp.tools.parser.ParserModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetector;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.Tokenizer;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

import org.apache.log4j.Logger;

/**
 * Read in plaintext sentences, and output sentence splitting, POS tagging,
 * chunking, and parsing results.
 **/
public class OpenNLPProcessor {

  private static final Logger log =
    Logger.getLogger(OpenNLPProcessor.class);

  SentenceDetector sdetector;
  Tokenizer        tokenizer;
  Chunker          chunker;
  POSTagger        tagger;
  /**
   * Null until getParser loads it on first use.
   */
  Parser           parser;

  public OpenNLPProcessor() {
    try {
      sdetector = new SentenceDetectorME(new SentenceModel(
              getClass().getResourceAsStream("/data/nlp/opennlp.models/en-sent.bin")));
      tokenizer = new TokenizerME(new TokenizerModel(getClass().getResourceAsStream(
              "/data/nlp/opennlp.models/en-token.bin")));
      chunker = new ChunkerME(new ChunkerModel(getClass().getResourceAsStream(
              "/data/nlp/opennlp.models/en-chunker.bin")));
      tagger = new POSTaggerME(new POSModel(getClass().getResourceAsStream(
              "/data/nlp/opennlp.models/en-pos-maxent.bin")));
    } catch (Exception e) {
      throw new RuntimeException("OpenNLPProcessor()", e);
    }
  }

  public OpenNLPProcessor(String sdpath, String tokpath, String chunkerpath, String taggerpath) {
    // try-with-resources closes all four streams once the models are read, even when loading
    // fails.
    try (InputStream sdin = new FileInputStream(sdpath);
         InputStream tokin = new FileInputStream(tokpath);
         InputStream chunkerin = new FileInputStream(chunkerpath);
         InputStream taggerin = new FileInputStream(taggerpath)) {
      sdetector = new SentenceDetectorME(new SentenceModel(sdin));
      tokenizer = new TokenizerME(new TokenizerModel(tokin));
      chunker = new ChunkerME(new ChunkerModel(chunkerin));
      tagger = new POSTaggerME(new POSModel(taggerin));
    } catch (Exception e) {
      throw new RuntimeException("OpenNLPProcessor("
        +"\"" + sdpath + "\", "
        +"\"" + tokpath + "\", "
        +"\"" + chunkerpath + "\", "
        +"\"" + taggerpath + "\")", e);
    }
  }

  /**
   * The input is passed straight to the tagger, so it must already be space-separated tokens.
   */
  public String tag(String in) {
    return tagger.tag(in);
  }

  public String tagSentence(String sentence) {
    String[] t = tokenizer.tokenize(sentence);
    // Tokens are joined with single spaces because the tagger splits its input on whitespace and
    // returns "word/TAG" pairs.
    String tagged = tagger.tag(combineTokensIntoString(t));
    // Re-tag a quote that was tagged as a possessive when a matching closing quote follows
    return tagged.replaceAll( "([^s]/NN\\S* '/)POS((?: \\S+/[^'\\s]+)+) '/''", "$1''$2 '/''");
  }

  public String tagTokenizedSentence(String[] tokenizedSentence) {
    return tagger.tag(combineTokensIntoString(tokenizedSentence));
  }

  // Chunk a sentence given as space separated word/TAG tokens
  public String[] chunkTaggedSentence(String in) {
    // Empty input returns an empty array instead of chunking one empty token.
    if (in.length() == 0)
      return new String[0];
    String[] taggedTokens = in.split(" ");
    String[] toks = new String[taggedTokens.length];
    String[] tags = new String[taggedTokens.length];
    for (int i=0; i<taggedTokens.length; i++) {
      // Splits at the last slash, so "1/2/CD" gives word "1/2" and tag "CD". Every token must
      // contain a slash, or substring gets index -1 and throws.
      toks[i] = taggedTokens[i].substring(0, taggedTokens[i].lastIndexOf("/"));
      tags[i] = taggedTokens[i].substring(taggedTokens[i].lastIndexOf("/")+1);
    }
    // Returns one chunk label per token, aligned by index with toks.
    return chunker.chunk(toks, tags);
  }

  // Tokenize a sentence only returning array of tokens
  public String[] tokenizeSentence(String in) {
      return tokenizer.tokenize(in);
  }

  /**
   * Produces one token array per sentence, in the same order as the input list.
   */
  private List<String[]> tokenizeToArray(List<String> sentences) {
    List<String[]> tokenizedSentences = new Vector<String[]>(sentences.size());
    for (String sentence : sentences) {
      String[] t = tokenizer.tokenize(sentence);
      tokenizedSentences.add(t);
    }
    return tokenizedSentences;
  }

  public List<String[]> tokenize(InputStream in) {
    List<String> sentences = detectSentences(in);
    return tokenizeToArray(sentences);
  }

  // Reads in lines one at a time and detects sentences; an empty entry
  // follows the sentences of each line
  public List<String> detectSentences(InputStream in) {
    BufferedReader inReader = new BufferedReader(new InputStreamReader(in));
    List<String> result = new Vector<String>();
    try {
      String line = inReader.readLine();
      while (line != null) {
        // A blank line skips detection but still adds the "" separator, so it yields a single
        // empty entry.
        if (line.length() != 0) {
          String sents[] = sdetector.sentDetect(line);
          for (int si=0,sn=sents.length; si<sn; si++) 
            result.add(sents[si]);
        }
        result.add("");
        line = inReader.readLine();
      }
      return result;
    } catch (Exception e) {
      throw new RuntimeException("detectSentences(<in>)", e);
    }
  }

  /**
   * The result always ends with "" and so always has at least one element. NLPUtils.ParseSentences
   * skips such empty entries.
   */
  public List<String> detectSentences(String line) {
    Vector<String> result = new Vector<String>();
    try {
      if (line.length() != 0) {
        String sents[] = sdetector.sentDetect(line);
        for (int si=0; si<sents.length; si++) 
          result.add(sents[si]);
      }
      result.add("");
      return result;
    } catch (Exception e) {
      throw new RuntimeException("detectSentences(\"" + line + "\")", e);
    }
  }


  /**
   * Joins with single spaces; an empty array gives "".
   */
  private String combineTokensIntoString(String[] tokens) {
    String result = "";
    if (tokens.length > 0)
      result = tokens[0];
    for (int ti=1,tn=tokens.length; ti<tn; ti++)
      result += (" " + tokens[ti]);
    return result;
  }

  /**
   * Loads the parser model once and caches it in the field; later calls reuse it.
   */
  private Parser getParser() {
    if (parser == null) {
      try {
        parser = ParserFactory.create(new ParserModel(
              getClass().getResourceAsStream("/data/nlp/opennlp.models/en-parser-chunking.bin")));
      } catch (Exception e) {
        throw new RuntimeException("getParser()", e);
      }
    }
    return parser;
  }

  public String parseSentence(String sentence) {
    Parser parser = getParser();
    // Asks ParserTool for one parse, so parses[0] is the best parse. show writes it as a bracketed
    // tree.
    Parse[] parses = ParserTool.parseLine(sentence, parser, 1);
    StringBuffer sb = new StringBuffer();
    parses[0].show(sb);
    return sb.toString();
  }

  public static void main(String[] args) throws Exception {
    // Needs exactly a command and an input; otherwise it prints usage and exits with status 0.
    if (args.length != 2) {
      String usage = "USAGE: OpenNLPProcessor tag|chunk|parse <inputSentencesFile>|-\n\n"
        + "  <inputSentencesFile>: file with one sentence per line\n"
        + "  Results are written to <inputSentencesFil>.<cmd> "
        + " If input file is \"-\", read from STDIN, write to STDOUT";
      System.out.println(usage);
      System.exit(0);
    }

    OpenNLPProcessor nlp = new OpenNLPProcessor();
    boolean stdInOut = args[1].equals("-");
    // "-" reads standard input and writes standard output; otherwise output goes to the input path
    // plus "." plus the command, e.g. in.txt.chunk.
    BufferedReader br = new BufferedReader((stdInOut) ? new InputStreamReader(System.in) :  new FileReader(args[1]));
    BufferedWriter bw = new BufferedWriter((stdInOut) ? new OutputStreamWriter(System.out) : new FileWriter(args[1] + "." + args[0]));
    String sentence = "";
    while ((sentence = br.readLine()) != null) {
      // An unknown command writes nothing, but each line is still read and the writer flushed.
      if (args[0].equals("tag")) {
        bw.write(nlp.tagSentence(sentence));
        bw.write("\n");
      } else if (args[0].equals("chunk")) {
        // word/TAG/CHUNK tokens, e.g. "The/DT/B-NP city/NN/I-NP"
        String tagged = nlp.tagSentence(sentence);
        // toks and chunks line up because chunkTaggedSentence splits the same tagged string on
        // single spaces.
        String[] toks = tagged.split(" "), chunks = nlp.chunkTaggedSentence(tagged);
        for (int i = 0; i < chunks.length; i++)
          bw.write((i > 0 ? " " : "") + toks[i] + "/" + chunks[i]);
        bw.write("\n");
      } else if (args[0].equals("parse")) {
        bw.write(nlp.parseSentence(sentence));
        bw.write("\n");
      }
      // Flushes after each line so results appear line by line when piped.
      bw.flush();
    }
    bw.close();
    br.close();
  }
}
