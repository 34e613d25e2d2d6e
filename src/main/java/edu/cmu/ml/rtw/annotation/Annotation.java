package edu.cmu.ml.rtw.annotation;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * One annotation of a span of a document in the project's internal format: the character span,
 * what kind of annotation it is (e.g. "word", "pos", "sentence"), who made it, its value (a
 * string or a JSON value), a confidence, when it was made and why.  Written one JSON object per
 * line by toJsonString.
 */
public class Annotation {
    private final int spanStart;
    private final int spanEnd;
    private final String slot;
    private final String annotator;
    private final String documentId;
    private final String stringValue;
    private final Object jsonValue;
    private final double confidence;
    private final DateTime annotatorTime;
    private final String justification;

    public Annotation(int spanStart, int spanEnd, String slot, String annotator, String documentId,
            String stringValue, Object jsonValue, double confidence, DateTime annotatorTime,
            String justification) {
        this.spanStart = spanStart;
        this.spanEnd = spanEnd;
        this.slot = slot;
        this.annotator = annotator;
        this.documentId = documentId;
        this.stringValue = stringValue;
        this.jsonValue = jsonValue;
        this.confidence = confidence;
        this.annotatorTime = annotatorTime;
        this.justification = justification;
    }

    /** The annotation as one line of JSON; absent (null) members are left out. */
    public String toJsonString() {
        JSONObject o = new JSONObject();
        o.put("documentId", documentId);
        o.put("spanStart", spanStart);
        o.put("spanEnd", spanEnd);
        o.put("slot", slot);
        o.put("annotator", annotator);
        o.put("stringValue", stringValue);
        o.put("jsonValue", jsonValue);
        o.put("confidence", confidence);
        o.put("annotatorTime", annotatorTime == null ? null : annotatorTime.toString());
        o.put("justification", justification);
        return o.toString();
    }
}
