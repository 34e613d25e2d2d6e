/*
 * Holds the reader's settings as static fields that every caller shares; init overlays values from
 * properties onto the defaults or earlier values, and a few settings can also be changed through
 * setters afterwards. Because the state is static, a second init or a setter call affects every
 * later reader of the getters.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.util.Properties;

/**
 * Settings of the factorie-based reader (main.MicroNell and micro.features), read from the
 * same-named property keys ("debug" for debugLevel). Each setting has a getter x() and a setter
 * x_$eq(v), the names its callers use.
 */
public class Config {
    /**
     * Defaults in force until init or a setter changes them; maxDocChars starts at
     * Integer.MAX_VALUE, maxNpMentions at 0.
     */
    static int debugLevel = 0, maxDocChars = Integer.MAX_VALUE, maxNpMentions = 0;
    static int relMinMentionCnt = 1, catMinMentionCnt = 1, maxLexLength = 10, maxSentLen = 100;
    /**
     * Booleans default to false until a property or setter sets them.
     */
    static boolean trainMode, processAsDocs, noWordFeats, useKBFeats;
    static boolean relateOnlyCatKbInsts, considerOnlyCatKbInsts, relateOnlyRelKbInsts, requireBothArgsInKB;
    /**
     * Fully qualified class name, overridable by the npFinderClassName key.
     */
    static String npFinderClassName = "edu.cmu.ml.rtw.micro.nps.TreeBasedNpFinder";

    /** Keys that are absent keep their current value. */
    public static void init(Properties p) {
        // Each key goes through intOf or boolOf, so a second init with a partial Properties only
        // changes the keys it names.
        debugLevel = intOf(p, "debug", debugLevel);
        maxDocChars = intOf(p, "maxDocChars", maxDocChars);
        maxNpMentions = intOf(p, "maxNpMentions", maxNpMentions);
        relMinMentionCnt = intOf(p, "relMinMentionCnt", relMinMentionCnt);
        catMinMentionCnt = intOf(p, "catMinMentionCnt", catMinMentionCnt);
        maxLexLength = intOf(p, "maxLexLength", maxLexLength);
        maxSentLen = intOf(p, "maxSentLen", maxSentLen);
        trainMode = boolOf(p, "trainMode", trainMode);
        processAsDocs = boolOf(p, "processAsDocs", processAsDocs);
        noWordFeats = boolOf(p, "noWordFeats", noWordFeats);
        useKBFeats = boolOf(p, "useKBFeats", useKBFeats);
        relateOnlyCatKbInsts = boolOf(p, "relateOnlyCatKbInsts", relateOnlyCatKbInsts);
        considerOnlyCatKbInsts = boolOf(p, "considerOnlyCatKbInsts", considerOnlyCatKbInsts);
        relateOnlyRelKbInsts = boolOf(p, "relateOnlyRelKbInsts", relateOnlyRelKbInsts);
        requireBothArgsInKB = boolOf(p, "requireBothArgsInKB", requireBothArgsInKB);
        // Strings bypass intOf and boolOf, so the null check is done here directly.
        if (p.get("npFinderClassName") != null) npFinderClassName = p.get("npFinderClassName");
    }

    /**
     * A present value is parsed by Properties; an absent one returns d, the current field value,
     * e.g. intOf(p, "maxSentLen", 100) gives 100 when maxSentLen is unset.
     */
    static int intOf(Properties p, String k, int d) { return p.get(k) == null ? d : p.getPropertyIntegerValue(k); }
    static boolean boolOf(Properties p, String k, boolean d) { return p.get(k) == null ? d : p.getPropertyBooleanValue(k); }

    public static int debugLevel() { return debugLevel; }
    public static int maxDocChars() { return maxDocChars; }
    public static int maxNpMentions() { return maxNpMentions; }
    public static int relMinMentionCnt() { return relMinMentionCnt; }
    public static int catMinMentionCnt() { return catMinMentionCnt; }
    public static int maxLexLength() { return maxLexLength; }
    public static int maxSentLen() { return maxSentLen; }
    public static boolean trainMode() { return trainMode; }
    public static boolean processAsDocs() { return processAsDocs; }
    public static boolean noWordFeats() { return noWordFeats; }
    public static boolean useKBFeats() { return useKBFeats; }
    public static boolean relateOnlyCatKbInsts() { return relateOnlyCatKbInsts; }
    public static boolean considerOnlyCatKbInsts() { return considerOnlyCatKbInsts; }
    public static boolean relateOnlyRelKbInsts() { return relateOnlyRelKbInsts; }
    public static boolean requireBothArgsInKB() { return requireBothArgsInKB; }
    public static String npFinderClassName() { return npFinderClassName; }

    /**
     * Setters exist only for these seven settings; the rest change only through init.
     */
    public static void relateOnlyCatKbInsts_$eq(boolean v) { relateOnlyCatKbInsts = v; }
    public static void considerOnlyCatKbInsts_$eq(boolean v) { considerOnlyCatKbInsts = v; }
    public static void relateOnlyRelKbInsts_$eq(boolean v) { relateOnlyRelKbInsts = v; }
    public static void requireBothArgsInKB_$eq(boolean v) { requireBothArgsInKB = v; }
    public static void maxLexLength_$eq(int v) { maxLexLength = v; }
    public static void npFinderClassName_$eq(String v) { npFinderClassName = v; }
    public static void maxSentLen_$eq(int v) { maxSentLen = v; }
}
