/*
 * Represents a contiguous run of tokens in a sentence, recording inclusive start and end token
 * indices, character offsets and the covered text, where -1 means a position is not yet known. A
 * span is either built from known indices through the constructors or grown one Token at a time
 * with addToken, which fills the start once and moves the end and text forward on each call. It
 * round-trips through a binary form (write, then readFields in the same order) and through
 * toString/fromString, and it can also be written out as XML; two spans are equal when their four
 * positions match. The static locate methods search a TokenArrays sentence for a phrase word by
 * word, optionally skipping determiners, and the category and relation variants first find the
 * whole context phrase and then pick argument spans lying inside it.
 */
package edu.cmu.ml.rtw.micro.core;

import edu.cmu.ml.rtw.micro.old.TokenArrays;
import edu.cmu.ml.rtw.util.Pair;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class Span implements Serializable {

    static Logger log = Logger.getLogger(Span.class.getName());

    /**
     * Token indices are inclusive at both ends and -1 means unset; addToken fills a start field
     * only while it is still -1, so the first token added fixes the start.
     */
    public int startTokenIndex = -1;
    public int endTokenIndex = -1;
    /**
     * Character offsets also use -1 for unknown; the index-only constructors leave them at -1, and
     * toXML prints them only when both are non-negative.
     */
    public int startCharacterOffset = -1;
    public int endCharacterOffset = -1;
    /**
     * head is carried by write, readFields and the copy constructor, but equals, hashCode,
     * toString and toXML all ignore it.
     */
    public int head = -1;
    /**
     * sentID and docID are set only by the constructors taking them; write, readFields and the
     * copy constructor do not carry them, and equality ignores them.
     */
    public int sentID = -1;
    public String docID = "";
    public StringBuilder text;
    public Sentence sent;
    /**
     * tokens is non-null only after the no-argument constructor or addToken; tokenSize counts it
     * when present and otherwise derives the size from the indices.
     */
    public List<Token> tokens;

    /**
     * Writes five ints and then the text, in the order readFields reads them back; sentID, docID,
     * sent and tokens are not written. writeUTF throws UTFDataFormatException when the text's
     * encoded form exceeds 65535 bytes.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(this.startTokenIndex);
        out.writeInt(this.endTokenIndex);
        out.writeInt(this.startCharacterOffset);
        out.writeInt(this.endCharacterOffset);
        out.writeInt(this.head);
        out.writeUTF(text.toString());
    }

    /**
     * Overwrites positions and text from a stream produced by write; fields that write leaves out
     * keep whatever values this object already had.
     */
    public void readFields(DataInput in) throws IOException {
        this.startTokenIndex = in.readInt();
        this.endTokenIndex = in.readInt();
        this.startCharacterOffset = in.readInt();
        this.endCharacterOffset = in.readInt();
        this.head = in.readInt();
        this.text = new StringBuilder(in.readUTF());
    }

    public Span() {
        this.tokens = new ArrayList<Token>();
        this.text = new StringBuilder();
    }

    /**
     * Copies positions, head and a new builder over the text, so appending to one span's text does
     * not change the other; tokens stays null, so tokenSize falls back to index arithmetic.
     */
    public Span(Span s) {
        this.startTokenIndex = s.startTokenIndex;
        this.endTokenIndex = s.endTokenIndex;
        this.startCharacterOffset = s.startCharacterOffset;
        this.endCharacterOffset = s.endCharacterOffset;
        this.head = s.head;
        this.text = new StringBuilder(s.text);
    }

    public Span(int startTokenIndex, int endTokenIndex, String text) {
        this(startTokenIndex, endTokenIndex, -1, -1, text);
    }

    public Span(int sentID, int startTokenIndex, int endTokenIndex, String text) {
        this(startTokenIndex, endTokenIndex, -1, -1, text);
        this.sentID = sentID;
    }

    public Span(String docID, int sentID, int startTokenIndex, int endTokenIndex, String text) {
        this(startTokenIndex, endTokenIndex, -1, -1, text);
        this.sentID = sentID;
        this.docID = docID;
    }

    /**
     * The other positional constructors delegate here; tokens is left null.
     */
    public Span(int startTokenIndex, int endTokenIndex, int startCharOffset, int endCharOffset, String text) {
        this.startTokenIndex = startTokenIndex;
        this.endTokenIndex = endTokenIndex;
        this.startCharacterOffset = startCharOffset;
        this.endCharacterOffset = endCharOffset;
        this.text = new StringBuilder(text);
    }

    /**
     * Example: on an empty span, adding token 3 'New' (chars 10-13) then token 4 'York' (chars
     * 14-18) gives indices (3,4), offsets <10,18> and text 'New York'. The end fields are
     * overwritten on each call, so tokens added out of order leave the end at the last one added.
     */
    public void addToken(Token t) {
        if (tokens == null) {
            tokens = new ArrayList<Token>();
        }
        tokens.add(t);
        if (startTokenIndex == -1) {
            startTokenIndex = t.id;
        }
        if (startCharacterOffset == -1) {
            startCharacterOffset = t.startChar;
        }
        endTokenIndex = t.id;
        endCharacterOffset = t.endChar;
        // A space goes in only when text is non-empty, so a span created with text gets each new
        // word appended after it.
        if (text.length() > 0) {
            text.append(" ");
        }
        text.append(t.word);
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String text) {
        this.text = new StringBuilder(text);
    }

    /**
     * Without a token list, a span (2,4) reports 3; a span from the no-argument constructor
     * reports 0 until tokens are added, since its list exists but is empty.
     */
    public int tokenSize() {
        if (tokens != null) {
            return tokens.size();
        }
        return (endTokenIndex - startTokenIndex) + 1;
    }

    public int getStartTokenIndex() {
        return startTokenIndex;
    }

    public void setStartTokenIndex(int startTokenIndex) {
        this.startTokenIndex = startTokenIndex;
    }

    public int getEndTokenIndex() {
        return this.endTokenIndex;
    }

    public void setEndTokenIndex(int endTokenIndex) {
        this.endTokenIndex = endTokenIndex;
    }

    public int getStartCharacterOffset() {
        return this.startCharacterOffset;
    }

    public void setStartCharacterOffset(int startCharacterOffset) {
        this.startCharacterOffset = startCharacterOffset;
    }

    public int getEndCharacterOffset() {
        return this.endCharacterOffset;
    }

    public void setEndCharacterOffset(int endCharacterOffset) {
        this.endCharacterOffset = endCharacterOffset;
    }

    /**
     * True when either endpoint of this span lies inside s, or s lies inside this span, bounds
     * inclusive.
     */
    public boolean tokenOverlaps(Span s) {
        // Sharing one boundary index counts as overlap: this (2,5) against s (5,8) returns true at
        // this first test.
        if (endTokenIndex >= s.startTokenIndex && endTokenIndex <= s.endTokenIndex) {
            return true;
        }
        if (startTokenIndex <= s.endTokenIndex && startTokenIndex >= s.startTokenIndex) {
            return true;
        }
        if (startTokenIndex <= s.startTokenIndex && endTokenIndex >= s.endTokenIndex) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // deserialPatt parses this exact layout back in fromString.
        return String.format("%s (%d,%d) <%d,%d>", text, startTokenIndex, endTokenIndex, startCharacterOffset, endCharacterOffset);
    }

    /**
     * Example: new Span(1, 2, "a b") yields only text and token elements, because its offsets are
     * -1.
     */
    public String toXML() {
        return String.format("<text>%s</text><startToken>%d</startToken><endToken>%d</endToken>%s",
                StringEscapeUtils.escapeXml(text.toString()), startTokenIndex, endTokenIndex,
                (startCharacterOffset >= 0 && endCharacterOffset >= 0) ?
                        String.format("<startChar>%d</startChar><endChar>%d</endChar>", startCharacterOffset, endCharacterOffset) : "");
    }

    /**
     * Groups are text, start and end token, then start and end character; the greedy text group
     * lets the text contain parentheses, since the numeric suffix must end the string.
     */
    static final Pattern deserialPatt = Pattern.compile("(.*) \\((-?\\d+),(-?\\d+)\\) <(-?\\d+),(-?\\d+)>");

    /**
     * Prints to standard error and returns null when str does not match; the text is trimmed, so
     * leading or trailing spaces do not survive a toString/fromString round trip.
     */
    public static Span fromString(String str) {
        Matcher m = deserialPatt.matcher(str);
        if (m.matches()) {
            return new Span(Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)),
                    m.group(1).trim());
        } else {
            System.err.println("Invalid serialized Span: " + str);
            return null;
        }
    }

    /**
     * Uses the same four positions as equals, so spans with equal positions but different text or
     * sentence hash alike and compare equal.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + this.startTokenIndex;
        hash = 31 * hash + this.endTokenIndex;
        hash = 31 * hash + this.startCharacterOffset;
        hash = 31 * hash + this.endCharacterOffset;
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class test means an instance of a subclass never equals a plain Span.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Span s = (Span) o;
        if (this.startTokenIndex == s.startTokenIndex &&
                this.endTokenIndex == s.endTokenIndex &&
                this.startCharacterOffset == s.startCharacterOffset &&
                this.endCharacterOffset == s.endCharacterOffset) {
            return true;
        }
        return false;
    }


    /**
     * Fills each '_' in context with np, takes the first occurrence of that phrase, and returns an
     * occurrence of np inside it; returns null when either search finds nothing.
     */
    public static Span locateCatNpicInTokenizedSentence(String np, String context, TokenArrays ta) {
        String npic = context.replace("_", np);

        Span npicSpan = null;
        Span arg1Span = null;

        List<Span> spanSet = Span.locateStringInTokenizedSentence(npic, ta);
        if (spanSet.size() == 0)
            return null;
        npicSpan = spanSet.get(0);

        spanSet = Span.locateStringInTokenizedSentence(np, ta);
        // Each contained match overwrites the previous one, so the last contained occurrence in
        // start order is returned.
        for (Span s : spanSet) {
            if (s.startTokenIndex >= npicSpan.startTokenIndex && s.endTokenIndex <= npicSpan.endTokenIndex)
                arg1Span = s;
        }

        return arg1Span;
    }

    /**
     * npPair must contain the ' || ' separator, since parts[1] is read; 'arg1' then 'arg2' in
     * context are replaced by the two parts. Returns null when the filled context or either
     * argument inside it cannot be found.
     */
    public static Pair<Span, Span> locateRelNpicInTokenizedSentence(String npPair, String context, TokenArrays ta) {
        String[] parts = npPair.split(" \\|\\| ");
        String npic = context.replace("arg1", parts[0]).replace("arg2", parts[1]);
        List<Span> spanSet = Span.locateStringInTokenizedSentence(npic, ta);

        Span npicSpan = null;
        Span arg1Span = null;
        Span arg2Span = null;

        if (spanSet.size() == 0) {
            System.err.println("couldn't locate rel npic! instance: " + npPair + ", context:" + context + ", sent: " + ta.toFlatTaggedString());
            return null;
        }

        npicSpan = spanSet.get(0);

        spanSet = Span.locateStringInTokenizedSentence(parts[0], ta);
        for (Span s : spanSet) {
            if (s.startTokenIndex >= npicSpan.startTokenIndex && s.endTokenIndex <= npicSpan.endTokenIndex) {
                // Keeps the widest contained match; on equal width the earlier one stays because
                // the comparison is strict.
                if (arg1Span == null || (arg1Span.endTokenIndex - arg1Span.startTokenIndex) <
                        (s.endTokenIndex - s.startTokenIndex))
                    arg1Span = s;
            }
        }

        if (arg1Span == null)
            return null;

        spanSet = Span.locateStringInTokenizedSentence(parts[1], ta);
        for (Span s : spanSet) {
            if (s.startTokenIndex >= npicSpan.startTokenIndex && s.endTokenIndex <= npicSpan.endTokenIndex) {
                if (arg2Span == null || (arg2Span.endTokenIndex - arg2Span.startTokenIndex) <
                        (s.endTokenIndex - s.startTokenIndex))
                    arg2Span = s;
            }
        }

        if (arg2Span == null)
            return null;

        return Pair.create(arg1Span, arg2Span);
    }

    // Finds every token span whose words spell str, with or without determiners.
    public static List<Span> locateStringInTokenizedSentence(String str, TokenArrays ta) {
        List<Span> ret = new ArrayList<Span>();

        int j = 0;
        for (int i = 0; i < ta.size(); i++) {
            j = 0;
            String s_inst = "";
            String s_inst_no_det = "";
            String correct = "";
            // For start i, j grows one token at a time; correct holds the words accepted so far,
            // and both candidates are rebuilt from it at each step.
            while (i + j < ta.size()) {
                s_inst = correct;
                s_inst_no_det = correct;
                // A token tagged DT is added to s_inst but not to s_inst_no_det, so str can match
                // with or without determiners.
                if (ta.getPos(i + j).equals("DT")) {
                    if (s_inst.length() > 0)
                        s_inst += " ";
                    s_inst += ta.getWord(i + j);
                } else {
                    if (s_inst.length() > 0)
                        s_inst += " ";
                    s_inst += ta.getWord(i + j);
                    if (s_inst_no_det.length() > 0)
                        s_inst_no_det += " ";
                    s_inst_no_det += ta.getWord(i + j);
                }

                // The first match ends the inner loop, so each start index adds at most one span,
                // the shortest, with character offsets at -1.
                if (s_inst.equals(str) || s_inst_no_det.equals(str)) {
                    ret.add(new Span(i, i + j, str));
                    break;
                }

                // The trailing space is added only while str is at least two characters longer, so
                // the prefix test rejects a partial word, e.g. 'big ' is not a prefix of 'bigger'.
                if (str.length() > s_inst.length() + 1)
                    s_inst += " ";
                if (str.length() > s_inst_no_det.length() + 1 && s_inst_no_det.length() > 0) {
                    s_inst_no_det += " ";
                }
                // Example: for 'the big dog' tagged DT JJ NN and str 'big dog', start 0 accepts
                // 'the' via the empty determiner-free prefix, then 'big', then matches at j 2,
                // giving (0,2); start 1 gives (1,2); start 2 fails.
                if (str.startsWith(s_inst)) {
                    correct = s_inst.trim();
                    j++;
                } else if (str.startsWith(s_inst_no_det)) {
                    correct = s_inst_no_det.trim();
                    j++;
                } else {
                    break;
                }
            }
        }
        return ret;
    }
}
