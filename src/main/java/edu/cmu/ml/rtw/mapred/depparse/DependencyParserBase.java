package edu.cmu.ml.rtw.mapred.depparse;

import edu.cmu.ml.rtw.util.processexec.IncrementalInputProcessExecutor;
import edu.cmu.ml.rtw.util.processexec.ProcessConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Feeds sentences to one long-running parser process and collects its output. Calls must not
 * overlap, since they share the output buffer.
 */
public class DependencyParserBase extends IncrementalInputProcessExecutor {
  StringBuilder stdOutBuff = new StringBuilder();
  public DependencyParserBase(String javaCmd, String mcoFilePath, String maltJarFilePath) {
    List<String> cmd = Arrays.asList(new String[] { javaCmd, "-Xmx500m", "-jar", maltJarFilePath, "-c", mcoFilePath, "-i", "", "-o", "" });
    ProcessConfig config = new ProcessConfig("malt", cmd, "", "");
    setConfig(config);
  }
  
  @Override
  protected void processStdErr(String line) { System.err.println(line); }
  @Override
  protected void processStdOut(String line) {
    /*
     * format is 
     * ID FORM LEMMA CPOSTAG POSTAG FEATURES HEAD DEPREL PHEAD PDEPREL
     */
    if (line.equals("\n") || line.equals("")) {
      // an empty line marks the end of a sentence
      stdOutBuff.append("\n");
    } else {
      String[] parts = line.split("\t");
      // feature field has been ignored
      line = String.format("%s/%s/%s/%s", parts[1].replace("^", "_^_").replace("|", "_|_"), parts[3], parts[6], parts[7]);
      stdOutBuff.append(line);
      stdOutBuff.append(" ");
    }
  }

  public String parse(String taggedSentence) {
    int i=1;
    for (String tok : taggedSentence.split("\\s")) {
        String[] parts = tok.split("/(?=[^/]*$)");
        if (parts.length<2) throw new RuntimeException("invalid input to parser: "+taggedSentence);
        // Each "word/TAG" token becomes a row with an index starting at 1, the word, "_" as lemma,
        // the tag as both coarse and fine tag, and "_" as features. A token without a slash
        // throws, and the tag is the text after the last slash.
        feedInput(String.format("%d\t%s\t_\t%s\t%s\t_", i, parts[0], parts[1], parts[1]));
        i++;
    }
    // The blank line ends the sentence so the parser emits its result.
    feedInput("\n\n");
    sendInput();
    // Polls every 100 ms until the buffer ends in a newline, which processStdOut appends only at
    // the end of a sentence.
    for (int len=stdOutBuff.length(); len<1 || !stdOutBuff.substring(len-1).equals("\n"); len=stdOutBuff.length()) {
        // wait until the parser has finished the sentence; there is no timeout
        try { Thread.sleep(100L); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    String result = stdOutBuff.toString().trim();
    // Cleared so the next call starts with an empty buffer.
    stdOutBuff.setLength(0);
    return result;
  }
  
  public static void main(String[] args) throws Exception {
    // Reads one tagged sentence per line from standard input and writes one parse per line.
    System.err.println("Make sure you have created a symbolic link to data/nlp/malt-parser/engmalt.mco in the current directory.");
    DependencyParserBase dp = new DependencyParserBase("java", "engmalt.mco", "lib/malt-new.jar");
    dp.kickOff();
    System.err.println("Reading input from STDIN...");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));
    for (String line; (line=in.readLine())!=null; ) {
        out.write(dp.parse(line));
        out.write("\n");
    }
    in.close();
    out.close();
    dp.terminate();
  }
}
