package edu.cmu.ml.rtw.readability;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a document of the machine-reading readability corpus into its paragraphs.
 */
public class MRFileReader {

  /**
   * Paragraphs are the &lt;P&gt; elements when the document has them, else the blocks between
   * blank lines. Other markup is dropped and white space collapsed; empty paragraphs are left out.
   * An unreadable file gives an error message and no paragraphs.
   */
  public static List<String> readFile(String fileName) {
    List<String> pars = new ArrayList<String>();
    String text;
    try {
      text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
    } catch (IOException e) {
      System.err.println("Could not read '" + fileName + "': " + e);
      return pars;
    }
    List<String> blocks = new ArrayList<String>();
    Matcher m = Pattern.compile("(?is)<p\\b[^>]*>(.*?)(?=</?p\\b|</text|\\z)").matcher(text);
    while (m.find())
      blocks.add(m.group(1));
    if (blocks.isEmpty())
      blocks = Arrays.asList(text.split("\\n\\s*\\n"));
    for (String block : blocks) {
      String par = block.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
      if (par.length() > 0)
        pars.add(par);
    }
    return pars;
  }
}
