/*
 * Parses one line, made of a document id, a tab and a run of pre-segmented sentence elements, into
 * a Document whose sentences carry character offsets and tokens. Sentence splitting and
 * tokenization come from the input, and each sentence's text is rebuilt from its token strings.
 */
package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*
 * Format BBN:  docID <TAB> <seg id="XX" start="N" end="M">.. string ..</seg>
 */
public class BBNSegmentedSentsReader extends OpenNLPMaltPreProcessor {
  static Logger log = Logger.getLogger(BBNSegmentedSentsReader.class);

  /**
   * Neither loop reads group 1, the segment id; groups 2 and 3 are character offsets, and group 4
   * is the body, matched lazily up to the first closing tag.
   */
  static Pattern sentPatt = Pattern.compile("<seg id=\"(\\d+)\" start=\"(\\d+)\" end=\"(\\d+)\">(.*?)<\\/seg>");
  static Pattern tokPatt = Pattern.compile("<token start=\"(\\d+)\" end=\"(\\d+)\" string=\"(.*?)\"\\/>");
  
  //Documents have been pre-chunked
  @Override
  public Document getDocument(String docStr) {
    // A line without a tab has no parts[1], and the lookup below throws.
    String [] parts = docStr.split("\\t");
    String docID = parts[0];
    Matcher m = sentPatt.matcher(parts[1]);
    
    List<Sentence> sentences = new ArrayList<Sentence>();
    while (m.find()) {
      int start = Integer.parseInt(m.group(2));
      int end = Integer.parseInt(m.group(3));
      StringBuilder sentStr = new StringBuilder();
      Sentence sent = new Sentence(start, end);
      
      String tokensStr = m.group(4);
      Matcher tm = tokPatt.matcher(tokensStr);
      while (tm.find()) {
        int tStart = Integer.parseInt(tm.group(1)), tEnd = Integer.parseInt(tm.group(2));
        String str = tm.group(3);
        Token t = new Token(tStart, tEnd, str);
        sent.addToken(t);
        
        // A space goes before each token that does not start at the sentence start, so with start
        // 10 and tokens "A" at 10 and "b" at 12 the text is "A b".
        if (tStart > start) sentStr.append(" ");
        sentStr.append(str);
      }
      sent.setStr(sentStr.toString());
      sentences.add(sent);
    }
    Document ret = new Document();
    ret.setID(docID);
    ret.setSentences(sentences);
    return ret;
  }

  public static void main(String [] args) throws Exception {
    // Hands this reader to the inherited main.
    main(args, new BBNSegmentedSentsReader());
  }
  
}
