package edu.cmu.ml.rtw.kbp2013.entity;

import com.google.common.base.Joiner;
import com.jayantkrish.jklol.cli.AbstractCli;

import edu.cmu.ml.rtw.users.jayantk.ccg.KbpDocumentMapper.KbpDocument;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionTaggedSentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.TestCcg;
import edu.cmu.ml.rtw.users.jayantk.ccg.TypedMention;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.util.Iterator;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class PrintMentionAnnotations extends AbstractCli {

  private OptionSpec<String> docFile;
  private OptionSpec<String> entityFile;
  private OptionSpec<Double> minScore;
  private OptionSpec<Void> useNer;

  public PrintMentionAnnotations() {
    super();
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    docFile = parser.accepts("docFile").withRequiredArg().ofType(String.class).required();
    entityFile = parser.accepts("entityFile").withRequiredArg().ofType(String.class).required();
    minScore = parser.accepts("minScore").withRequiredArg().ofType(Double.class).defaultsTo(0.0);
    useNer = parser.accepts("useNer");
  }

  @Override
  public void run(OptionSet options) {
    Iterator<String> docIter = FileLineIterable.fromFilename(options.valueOf(docFile)).iterator();
    Iterator<String> entityIter = FileLineIterable.fromFilename(options.valueOf(entityFile))
        .iterator();

    while (docIter.hasNext() && entityIter.hasNext()) {
      KbpDocument doc = TestCcg.readNextDocument(docIter, entityIter).parseDocument();
      printDocumentAnnotations(doc, options.valueOf(minScore), options.has(useNer));
    }
  }

  private static final void printDocumentAnnotations(KbpDocument doc, double minScore,
      boolean useNer) {
    List<MentionTaggedSentence> sentences = doc.getMentionTaggedSentences(minScore, useNer);
    for (MentionTaggedSentence sentence : sentences) {
      List<String> words = sentence.getWords();
      List<TypedMention> mentions = sentence.getMentions();

      for (TypedMention mention : mentions) {
        String mentionString = Joiner.on(" ").join(words.subList(mention.getStartIndex() - 1, mention.getEndIndex()));
        List<String> categories = mention.getCategories();
        double[] scores = mention.getCategoryScores();

        for (int i = 0; i < categories.size(); i++) {
          System.out.println(scores[i] + "\t" + mentionString + "\t" + categories.get(i) + "\t" + 
              words);
        }
      }
    }
  }

  public static void main(String[] args) {
    new PrintMentionAnnotations().run(args);
  }
}
