/*
 * Holds one token with its annotations (POS, NER, TIMEX, dependency head and relation, coreference
 * id, character offsets) and the furthest PreProcessingLevel it has reached; unset strings hold '
 * ' and unset ints -1. write and readFields give a binary form with one fixed field order, mapping
 * null or empty strings to ' ' and reading ' ' back as null. toString prints the word followed by
 * '/'-separated annotations, and fromString rebuilds a token from such text by splitting on '/'
 * from the right, after handling date-like numbers, a '<start,end>:' prefix and tagged fractions.
 */
package edu.cmu.ml.rtw.micro.core;

import edu.cmu.ml.rtw.micro.core.Document.PreProcessingLevel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Token implements Serializable {
    int startChar = -1;
    int endChar = -1;
    String word = " ";
    String lemma = " ";
    String pos = " ";
    String ner = " ";
    String timex = " ";
    int head = -1;
    String depRel = " ";
    /**
     * The coll* fields are not written by write nor printed by toString.
     */
    int collHead = -1;
    String collDepRel = " ";
    int collCcProcHead = -1;
    String collCcProcDepRel = " ";
    int coRefID = -1;
    /**
     * Span.addToken takes this id as the token's index within the sentence.
     */
    int id;
    Sentence sent;
    /**
     * Starts at SEGMENTED; the constructors and fromString raise it to the deepest annotation they
     * set, and toString prints an empty head slot for tokens at PARSED or beyond.
     */
    PreProcessingLevel preProcessedLevel = PreProcessingLevel.SEGMENTED;

    /**
     * posPatt matches uppercase tags such as NN or PRP$; dateNumPatt whole strings like
     * 12/25/2001; charInfoPatt a leading '<start,end>:' prefix; posTaggedFraction a fraction
     * tagged CD such as 2/3/CD.
     */
    static Pattern posPatt = Pattern.compile("[A-Z$-]+");
    static Pattern dateNumPatt = Pattern.compile("^\\d+(/\\d+)+$");
    static Pattern charInfoPatt = Pattern.compile("^<(\\d+),(\\d+)>:.*");
    static Pattern posTaggedFraction = Pattern.compile("^(\\d+/\\d+)/(CD)");


    /**
     * Field order must match readFields exactly; the coll* fields and sent are not written.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(this.id);
        out.writeInt(this.startChar);
        out.writeInt(this.endChar);
        writeString(this.preProcessedLevel.name(), out);
        writeString(this.word, out);
        writeString(this.lemma, out);
        writeString(this.pos, out);
        writeString(this.depRel, out);
        writeString(this.ner, out);
        writeString(this.timex, out);
        out.writeInt(this.head);
        out.writeInt(this.coRefID);
    }

    /**
     * Reverses writeString's mapping, so ' ' (including the field defaults) and empty strings come
     * back as null, not ' '.
     */
    private String readString(DataInput in) throws IOException {
        String res = in.readUTF();
        if (res.equals(" ") || res.length() == 0)
            return null;
        return res;
    }

    private void writeString(String s, DataOutput out) throws IOException {
        if (s == null || s.length() == 0)
            out.writeUTF(" ");
        else
            out.writeUTF(s);
    }

    /**
     * After a round trip, unset string fields are null rather than ' ', so toString then omits
     * them. valueOf throws IllegalArgumentException when the stored name is not a
     * PreProcessingLevel constant.
     */
    public void readFields(DataInput in) throws IOException {
        this.id = in.readInt();
        this.startChar = in.readInt();
        this.endChar = in.readInt();
        this.preProcessedLevel = PreProcessingLevel.valueOf(in.readUTF());
        this.word = readString(in);
        this.lemma = readString(in);
        this.pos = readString(in);
        this.depRel = readString(in);
        this.ner = readString(in);
        this.timex = readString(in);
        this.head = in.readInt();
        this.coRefID = in.readInt();
    }

    public Token() {

    }

    public Token(int startChar, int endChar, String word) {
        this.startChar = startChar;
        this.endChar = endChar;
        this.word = word;
    }

    /**
     * Sets POS_TAGGED so the level agrees with the annotations supplied.
     */
    public Token(String word, String pos) {
        this.word = word;
        this.pos = pos;
        this.preProcessedLevel = PreProcessingLevel.POS_TAGGED;
    }

    public Token(String word, String pos, int head, String depRel) {
        this.word = word;
        this.pos = pos;
        this.head = head;
        this.depRel = depRel;
        // PARSED makes toString keep a head slot for this token even when head is -1.
        this.preProcessedLevel = PreProcessingLevel.PARSED;
    }

    public Token(String tok) {
        this.word = tok;
    }

    public String toFullString() {
        // The '<start,end>:' prefix is the form fromString strips back into the offsets.
        return String.format("<%s,%s>:%s", startChar, endChar, this.toString());
    }

    public String toShortString() {
        return this.word;
    }

    @Override
    public String toString() {
        return this.toString(true, true, true, true, true, true);
    }

    /**
     * Prints NER but never TIMEX, giving word/POS/NER/head/depRel/coref, the layout fromString
     * reads when it finds more than three annotations.
     */
    public String toString(boolean pos, boolean head, boolean depRel, boolean coref) {
        return this.toString(pos, true, false, head, depRel, coref);
    }

    /**
     * Each field is printed, after a "/", only when it is set (the head: or the token parsed) and its flag is true. Fields still
     * holding the " " default are not null, so they are printed.
     */
    public String toString(boolean _pos, boolean _ner, boolean _timex, boolean _head, boolean _depRel, boolean _coref) {
        StringBuilder sb = new StringBuilder();
        if (this.word == null)
            return "";
        sb.append(word.replace("\\/", "_SLASH_"));
        if (pos != null && _pos) {
            sb.append("/");
            sb.append(pos);
        }
        if (ner != null && _ner) {
            sb.append("/");
            sb.append(ner);
        }
        if (timex != null && _timex) {
            sb.append("/");
            sb.append(timex);
        }
        // a parsed token the parse leaves unattached (e.g. punctuation) keeps its head slot, empty,
        // so that fromString reads the fields after it in their places
        if (_head && (head != -1 || preProcessedLevel.compareTo(PreProcessingLevel.PARSED) >= 0)) {
            sb.append("/");
            if (head != -1) sb.append(head + "");
        }
        if (depRel != null && _depRel) {
            sb.append("/");
            sb.append(this.depRel);
        }
        if (coRefID != -1 && _coref) {
            sb.append("/");
            sb.append(this.coRefID + "");
        }
        return sb.toString();
    }

    /**
     * Any parse failure, such as a non-numeric head, is rethrown as IllegalArgumentException
     * naming the input.
     */
    public static Token fromString(String tokStr) {
        Token ret = new Token();
        try {
            // A date-like number such as 12/25/2001 is kept whole as the word rather than split on
            // its slashes.
            if (dateNumPatt.matcher(tokStr).matches()) {
                ret.word = tokStr;
                ret.preProcessedLevel = PreProcessingLevel.SEGMENTED;
                return ret;
            }

            Matcher m = charInfoPatt.matcher(tokStr);
            if (m.matches()) {
                ret.setStartChar(Integer.parseInt(m.group(1)));
                ret.setEndChar(Integer.parseInt(m.group(2)));
                // replaceAll removes every '<n,n>:' occurrence, not only the leading one.
                tokStr = tokStr.replaceAll("<\\d+,\\d+>:", "");
            }

            // check for POS tagged number "fractions" such as "2/3/CD"
            m = posTaggedFraction.matcher(tokStr);
            // matches() needs the whole string, so '2/3/CD' yields word '2/3' with POS CD, while
            // '2/3/CD/0/ROOT' falls through to the general split.
            if (m.matches()) {
                ret.word = m.group(1);
                ret.pos = m.group(2);
                ret.preProcessedLevel = PreProcessingLevel.POS_TAGGED;
                return ret;
            }

            StringBuilder sb = new StringBuilder();

            List<String> annotations = new ArrayList<String>();

            boolean seenLower = false;
            boolean seenPos = false;

            // A leading backslash-slash pair becomes _SLASH_ so it is not taken as a separator.
            tokStr = tokStr.replaceAll("^\\\\\\/", "_SLASH_");

            // Scans right to left, collecting annotations in reverse; the word is whatever remains
            // left of the last split.
            for (int i = tokStr.length() - 1; i >= 0; i--) {
                int c = tokStr.codePointAt(i);
                Integer prev = (i > 0) ? (Integer) tokStr.codePointAt(i - 1) : null;
                // A slash splits unless it is at position 0, or it is escaped by a preceding
                // backslash while not at position 1 and not the rightmost slash; so in '//VBG' the
                // first slash stays as the word '/'.
                if (c == '/' && prev != null && (prev != '\\' || i == 1 || annotations.size() == 0)) {
                    String ann = sb.reverse().toString();
                    annotations.add(ann);
                    if (posPatt.matcher(ann).matches()) {
                        seenPos = true;
                    }
                    sb = new StringBuilder();
                } else {
                    sb.appendCodePoint(c);
                    if (Character.isLowerCase(c)) {
                        seenLower = true;
                    }
                }
            }

            ret.word = sb.reverse().toString();
            ret.preProcessedLevel = PreProcessingLevel.SEGMENTED;

            if (annotations.size() == 0)
                return ret;

            // After reversing, annotations run left to right and the first is the POS tag, so
            // 'word/NN' alone reaches POS_TAGGED.
            Collections.reverse(annotations);
            ret.pos = annotations.get(0);
            ret.preProcessedLevel = PreProcessingLevel.POS_TAGGED;
            // More than three annotations are read as POS, NER, head, depRel and optional coref;
            // exactly three as POS, head, depRel; with two, the second is ignored. Empty fields,
            // like the empty head slot toString prints, keep the default.
            if (annotations.size() > 3) {
                if (annotations.get(1).length() > 0) {
                    ret.ner = annotations.get(1);
                    ret.preProcessedLevel = PreProcessingLevel.NER;
                }
                if (annotations.get(2).length() > 0) {
                    ret.head = Integer.parseInt(annotations.get(2));
                    ret.preProcessedLevel = PreProcessingLevel.PARSED;
                }
                if (annotations.get(3).length() > 0) {
                    ret.depRel = annotations.get(3);
                    ret.preProcessedLevel = PreProcessingLevel.PARSED;
                }
                if (annotations.size() > 4) {
                    if (annotations.get(4).length() > 0) {
                        ret.coRefID = Integer.parseInt(annotations.get(4));
                        ret.preProcessedLevel = PreProcessingLevel.COREF;
                    }
                }
            } else {
                // Example: 'this/NN/0/ROOT' gives annotations NN, 0, ROOT, so head 0 and depRel
                // ROOT at level PARSED.
                if (annotations.size() > 2) {
                    if (annotations.get(1).length() > 0) {
                        ret.head = Integer.parseInt(annotations.get(1));
                        ret.preProcessedLevel = PreProcessingLevel.PARSED;
                    }
                    if (annotations.get(2).length() > 0) {
                        ret.depRel = annotations.get(2);
                        ret.preProcessedLevel = PreProcessingLevel.PARSED;
                    }
                }
            }

            return ret;
        } catch (Exception e) {
            throw new IllegalArgumentException("Error creating token from input string: " + tokStr, e);
        }
    }

    public String getWord() {
        return this.word;
    }

    public String getPos() {
        return this.pos;
    }

    public String getNer() {
        return this.ner;
    }

    public String getTimex() {
        return this.timex;
    }

    public String getLemma() {
        return lemma;
    }

    public int getStartChar() {
        return startChar;
    }

    public void setStartChar(int startChar) {
        this.startChar = startChar;
    }

    public int getEndChar() {
        return endChar;
    }

    public void setEndChar(int endChar) {
        this.endChar = endChar;
    }

    public String getDepRel() {
        return depRel;
    }

    public int getHead() {
        return head;
    }

    public int getCoRefID() {
        return coRefID;
    }

    public void setCoRefID(int coRefID) {
        this.coRefID = coRefID;
    }
}
