// Stand-in for edu.cmu.minorthird.text.BasicTextBase (MinorThird; no registry serves it): named
// documents tokenized by one tokenizer.
package edu.cmu.minorthird.text;

import java.util.HashMap;
import java.util.Map;

public class BasicTextBase {
    private final RegexTokenizer tokenizer;
    private final Map<String, Span> documents = new HashMap<String, Span>();

    public BasicTextBase() {
        this(new RegexTokenizer());
    }

    public BasicTextBase(RegexTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    public RegexTokenizer getTokenizer() {
        return tokenizer;
    }

    /** Adds the document, replacing any earlier one with that id. */
    public void loadDocument(String documentId, String text) {
        int[][] offsets = tokenizer.tokenOffsets(text);
        documents.put(documentId, new Span(text, offsets, 0, offsets.length));
    }

    public Span documentSpan(String documentId) {
        return documents.get(documentId);
    }
}
