package edu.cmu.ml.rtw.kbp2013.document;

import com.google.common.base.Preconditions;

/**
 * Mentions in KBP documents are specified by token indexes,
 * which can be offset differently in the predefined tokenizations
 * and the Stanford tokenization.  
 */
public class KbpMention {
  // KBP indexes tokens starting at 1, unlike Java libraries.
  private final int startTokenIndex;
  /**
   * The end index must be at least 2. Nothing checks that it follows the start.
   */
  private final int endTokenIndex;
	
  // Surface form of the mention.
  private final String text;
	
	public KbpMention(int startTokenIndex, int endTokenIndex, String text) {
	  try {
	    Preconditions.checkArgument(startTokenIndex >= 1);
	    Preconditions.checkArgument(endTokenIndex >= 2);
	    this.startTokenIndex = startTokenIndex;
	    this.endTokenIndex = endTokenIndex;
	    this.text = Preconditions.checkNotNull(text);
	  } catch (Exception e) {
	    // Any failed check is rethrown with all three arguments in the message, so the offending
	    // input can be found.
	    throw new RuntimeException("KbpMention(" + startTokenIndex + ", " + endTokenIndex + ", \"" +
	        text + "\")", e);
	  }
	}

	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	public String getText() {
		return text;
	}
}
