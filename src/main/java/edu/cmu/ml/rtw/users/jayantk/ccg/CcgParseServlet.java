/*
 * Serves CCG parses over HTTP. init builds one supertagging parser from two serialized models and
 * from numeric settings read from the servlet context init parameters. doGet takes a POS-tagged
 * sentence from the q parameter and splits it into words and tags. It then tags mentions, parses
 * the sentence and writes the result as HTML. doGet relies on init having set the parser field
 * first.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.cli.ParseCcg;
import com.jayantkrish.jklol.util.IoUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CcgParseServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  /**
   * Request parameter that carries the POS-tagged sentence text.
   */
  private static final String GET_SENTENCE_VAR = "q";

  /**
   * Built once in init and then used by every request.
   */
  private SupertaggingMentionCcgParser parser;

  public void init() {
    MentionCcgParser semanticParser = IoUtils.readSerializedObject(
        getServletContext().getInitParameter("parserModel"), MentionCcgParser.class);
    Supertagger supertagger = IoUtils.readSerializedObject(
        getServletContext().getInitParameter("supertaggerModel"), Supertagger.class);
    int beamSize = 100;
    // Integer.parseInt throws NumberFormatException if the parameter is missing or not an integer,
    // so init fails instead of running with a default.
    int maxParseTimeMillis = Integer.parseInt(getServletContext().getInitParameter("maxParseTimeMillis"));
    int maxChartSize = Integer.parseInt(getServletContext().getInitParameter("maxChartSize"));

    // The parameter is a comma-separated list of numbers. For example, "0.01,0.001" becomes {0.01,
    // 0.001}, one threshold for each entry.
    String[] multitagThresholdsString = getServletContext().getInitParameter(
        "supertaggerMultitagThresholds").split(",");
    double[] multitagThresholds = new double[multitagThresholdsString.length];
    for (int i = 0; i < multitagThresholds.length; i++) {
      multitagThresholds[i] = Double.parseDouble(multitagThresholdsString[i]);
    }

    parser = new SupertaggingMentionCcgParser(semanticParser, beamSize, maxParseTimeMillis,
        maxChartSize, false, null, supertagger, multitagThresholds);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    String sentence = req.getParameter(GET_SENTENCE_VAR);
    // A request without q fails here with IllegalArgumentException before any parsing work.
    Preconditions.checkArgument(sentence != null);

    // Splits on runs of whitespace. Leading whitespace would produce an empty first token.
    List<String> input = Lists.newArrayList(sentence.split("\\s+"));
    
    List<String> sentenceToParse = Lists.newArrayList();
    List<String> posTags = Lists.newArrayList();
    // Fills the two empty lists in parallel, one word and one POS tag for each input token, in the
    // format ParseCcg expects.
    ParseCcg.parsePosTaggedInput(input, sentenceToParse, posTags);

    SupertaggedSentence supertaggedSentence = ListSupertaggedSentence
        .createWithUnobservedSupertags(sentenceToParse, posTags);
    List<TypedMention> typedMentions = TestCcg.tagMentionsInSentenceUsingKod(sentenceToParse,
        posTags, false);

    MentionTaggedSentence mentionTaggedSentence = new MentionTaggedSentence(supertaggedSentence,
        null, typedMentions);

    CcgParse parse = parser.parse(mentionTaggedSentence);
    List<CcgParse> parses = Lists.newArrayList();
    // A null parse leaves the list empty, so printHtml receives zero parses instead of a null.
    if (parse != null) {
      parses.add(parse);
    }
    
    PrintStream out = new PrintStream(res.getOutputStream());
    TestCcg.printHtml(mentionTaggedSentence, parses, out);
  }
}
