package edu.cmu.ml.rtw.micro.nary.pipes;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Mallet pipe that converts a String to a token sequence for Mallet.
*/
public class Sentence2TokenSequence extends Pipe implements Serializable {

  private OpenNLPProcessor textProcessor;

  static final long serialVersionUID = 1;

  /** Construct a pipe that takes a whitespace-tokenized sentence and yields a TokenSequence
  * with a word feature (lowercased, digits replaced by NUM) and a POS feature per token,
  * and a LabelSequence target.  The arguments are not used. */
  public Sentence2TokenSequence(boolean saveSource, boolean doDowncasing) {
    // This constructor leaves textProcessor null. SetOpenNLPProcessor must be called before pipe.
    super(new Alphabet(), new LabelAlphabet());
  }
  
  public Sentence2TokenSequence() {
    this(true, true);
    textProcessor = new OpenNLPProcessor();
  }

  /** Sets the OpenNLPProcessor used for POS tagging.
  */
  public void SetOpenNLPProcessor(OpenNLPProcessor tp) {
    textProcessor = tp;
  }

  @Override
  public Instance pipe(Instance carrier) {

    String sentence = (String)carrier.getData();
    String label = (String)carrier.getTarget();

    // The tagger output must split into one "word/TAG" entry per whitespace token, since
    // posTags[i] is read in step with tokens[i].
    String posTagStr = textProcessor.tag(sentence);
    String posTags[] = posTagStr.split("\\s+");
    String tokens[] = sentence.split("\\s+");
    String labels[] = null;
    if( label != null ) {
      // When labels are given, there must be at least one label per token. Without labels, every
      // token is "O".
      labels = label.split("\\s+");
    }

    // Add all the tokens.
    TokenSequence data = new TokenSequence(tokens.length);
    LabelSequence target = new LabelSequence((LabelAlphabet) getTargetAlphabet(), tokens.length);
    for(int i = 0; i < tokens.length; i++) {
      Token token = new Token(tokens[i]);

      // Each run of digits becomes NUM before lowercasing. For example, "1,200" becomes "num,num".
      String newTok = tokens[i].replaceAll("[0-9]*[0-9]", "NUM").toLowerCase();
      token.setFeatureValue("W=" + newTok, 1.0);
      token.setFeatureValue("POS=" + posTags[i].substring(posTags[i].lastIndexOf('/') + 1), 1.0);

      data.add(token);
      if( labels == null ) {
        target.add("O");
      } else target.add(labels[i]);
    }
    carrier.setData(data);
    carrier.setTarget(target);
    return carrier;
  }

  // Serialization: only a version number is written.
  private void writeObject (ObjectOutputStream out) throws IOException {
    out.writeInt(CURRENT_SERIAL_VERSION);
  }

  private static final int CURRENT_SERIAL_VERSION = 0;

  private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
    // textProcessor is not restored, so a deserialized pipe needs SetOpenNLPProcessor before use.
    in.readInt();
  }

}
