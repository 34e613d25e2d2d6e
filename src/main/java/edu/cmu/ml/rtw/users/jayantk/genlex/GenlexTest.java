/*
 * Builds four small parsed sentences from derivation text and runs Genlex on one of them. Each
 * derivation string holds a nested tree of fa, ba and lex terms whose lf leaves give sentence id,
 * word position and lexical category, followed by one w fact per word. setUp parses them with
 * CcgParseReader and attaches two mentions to each sentence. testGenlex uses only sentence4, with
 * one two-argument assertion and an empty category map, so any entries come from the relation-free
 * call or the assertion branch. It prints the unified variables and generated entries and checks
 * nothing.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.collect.HashMultimap;

import edu.cmu.ml.rtw.users.jayantk.Assertion;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.semparse.AtomicType;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

public class GenlexTest extends TestCase {

    /**
     * Word positions in the w facts start at 1 and match the lf leaf positions. After the
     * position, each fact gives the word, lemma, part-of-speech tag, chunk tag, entity tag and a
     * category equal to that of the matching lf leaf. The Steven and Batman mentions at positions
     * 1 and 7 in setUp refer to these words.
     */
    String testParse1 = "ccg(8,\n" +
    " ba('S[dcl]',\n" +
    "  lex('N','NP',\n" +
    "   lf(8,1,'N')),\n" +
    "  fa('S[dcl]\\NP',\n" +
    "   lf(8,2,'(S[dcl]\\NP)/NP'),\n" +
    "   ba('NP',\n" +
    "    fa('NP[nb]',\n" +
    "     lf(8,3,'NP[nb]/N'),\n" +
    "     lf(8,4,'N')),\n" +
    "    fa('NP\\NP',\n" +
    "     lf(8,5,'(NP\\NP)/(S[dcl]\\NP)'),\n" +
    "     fa('S[dcl]\\NP',\n" +
    "      lf(8,6,'(S[dcl]\\NP)/NP'),\n" +
    "      lex('N','NP',\n" +
    "       lf(8,7,'N')))))))).\n" +
    "\n" +
    "w(8, 1, 'Steven', 'Steven', 'NNP', 'I-NP', 'I-PER', 'N').\n" +
    "w(8, 2, 'is', 'be', 'VBZ', 'I-VP', 'O', '(S[dcl]\\NP)/NP').\n" +
    "w(8, 3, 'the', 'the', 'DT', 'I-NP', 'O', 'NP[nb]/N').\n" +
    "w(8, 4, 'director', 'director', 'NN', 'I-NP', 'O', 'N').\n" +
    "w(8, 5, 'that', 'that', 'WDT', 'B-NP', 'O', '(NP\\NP)/(S[dcl]\\NP)').\n" +
    "w(8, 6, 'directed', 'direct', 'VBD', 'I-VP', 'O', '(S[dcl]\\NP)/NP').\n" +
    "w(8, 7, 'Batman', 'Batman', 'NNP', 'I-NP', 'I-PER', 'N').";

/**
 * Here Batman is word 5, the object of the modifier headed by in rather than of the verb.
 */
String testParse2 = "ccg(20,\n" +
" ba('S[dcl]',\n" +
"  lex('N','NP',\n" +
"   lf(20,1,'N')),\n" +
"  ba('S[dcl]\\NP',\n" +
"   fa('S[dcl]\\NP',\n" +
"    lf(20,2,'(S[dcl]\\NP)/NP'),\n" +
"    lex('N','NP',\n" +
"     lf(20,3,'N'))),\n" +
"   fa('(S[X]\\NP)\\(S[X]\\NP)',\n" +
"    lf(20,4,'((S[X]\\NP)\\(S[X]\\NP))/NP'),\n" +
"    lex('N','NP',\n" +
"     lf(20,5,'N')))))).\n" +
"\n" +
"w(20, 1, 'Steven', 'Steven', 'NNP', 'I-NP', 'I-PER', 'N').\n" +
"w(20, 2, 'played', 'play', 'VBD', 'I-VP', 'O', '(S[dcl]\\NP)/NP').\n" +
"w(20, 3, 'Bane', 'Bane', 'NNP', 'I-NP', 'I-LOC', 'N').\n" +
"w(20, 4, 'in', 'in', 'IN', 'I-PP', 'O', '((S[X]\\NP)\\(S[X]\\NP))/NP').\n" +
"w(20, 5, 'Batman', 'Batman', 'NNP', 'I-NP', 'I-LOC', 'N').";


/**
 * The root category is NP rather than S[dcl].
 */
String testParse3 = "ccg(32,\n" +
" ba('NP',\n" +
"  lex('N','NP',\n" +
"   lf(32,1,'N')),\n" +
"  fa('NP\\NP',\n" +
"   fa('(NP\\NP)/(S[dcl]\\NP)',\n" +
"    lf(32,2,'((NP\\NP)/(S[dcl]\\NP))/N'),\n" +
"    lf(32,3,'N')),\n" +
"   fa('S[dcl]\\NP',\n" +
"    lf(32,4,'(S[dcl]\\NP)/NP'),\n" +
"    lex('N','NP',\n" +
"     lf(32,5,'N')))))).\n" +
"\n" +
"w(32, 1, 'Steven', 'Steven', 'NNP', 'I-NP', 'I-PER', 'N').\n" +
"w(32, 2, 'whose', 'whose', 'WP$', 'B-NP', 'O', '((NP\\NP)/(S[dcl]\\NP))/N').\n" +
"w(32, 3, 'face', 'face', 'NN', 'I-NP', 'O', 'N').\n" +
"w(32, 4, 'eats', 'eat', 'VBZ', 'I-VP', 'O', '(S[dcl]\\NP)/NP').\n" +
"w(32, 5, 'pizza', 'pizza', 'NN', 'I-NP', 'O', 'N').";

    /**
     * Batman (word 7) sits inside fa('N', N/N, N), so its one-word span still has the atomic
     * category N, as genlex requires.
     */
    String testParse4 = "ccg(21,\n" +
            " ba('S[dcl]',\n" +
            "  lex('N','NP',\n" +
            "   lf(21,1,'N')),\n" +
            "  fa('S[dcl]\\NP',\n" +
            "   lf(21,2,'(S[dcl]\\NP)/NP'),\n" +
            "   ba('NP',\n" +
            "    fa('NP[nb]',\n" +
            "     lf(21,3,'NP[nb]/N'),\n" +
            "     lf(21,4,'N')),\n" +
            "    fa('NP\\NP',\n" +
            "     fa('(NP\\NP)/(S[dcl]\\NP)',\n" +
            "      lf(21,5,'((NP\\NP)/(S[dcl]\\NP))/N'),\n" +
            "      fa('N',\n" +
            "       lf(21,6,'N/N'),\n" +
            "       lf(21,7,'N'))),\n" +
            "     fa('S[dcl]\\NP',\n" +
            "      lf(21,8,'(S[dcl]\\NP)/(S[adj]\\NP)'),\n" +
            "      lf(21,9,'S[adj]\\NP'))))))).\n" +
            "\n" +
            "w(21, 1, 'Steven', 'Steven', 'NNP', 'I-NP', 'I-PER', 'N').\n" +
            "w(21, 2, 'is', 'be', 'VBZ', 'I-VP', 'O', '(S[dcl]\\NP)/NP').\n" +
            "w(21, 3, 'the', 'the', 'DT', 'I-NP', 'O', 'NP[nb]/N').\n" +
            "w(21, 4, 'director', 'director', 'NN', 'I-NP', 'O', 'N').\n" +
            "w(21, 5, 'whose', 'whose', 'WP$', 'B-NP', 'O', '((NP\\NP)/(S[dcl]\\NP))/N').\n" +
            "w(21, 6, 'movie', 'movie', 'NN', 'I-NP', 'O', 'N/N').\n" +
            "w(21, 7, 'Batman', 'Batman', 'NNP', 'I-NP', 'I-PER', 'N').\n" +
            "w(21, 8, 'was', 'be', 'VBD', 'I-VP', 'O', '(S[dcl]\\NP)/(S[adj]\\NP)').\n" +
            "w(21, 9, 'awesome', 'awesome', 'JJ', 'I-ADJP', 'O', 'S[adj]\\NP').\n";

    Sentence sentence1;
    Sentence sentence2;
    Sentence sentence3;
    Sentence sentence4;

    /**
     * One atomic type used twice gives a two-argument relation, matching the two mentions per
     * sentence so that getArgList(2) has slots for mention indices 0 and 1.
     */
    AtomicType atomicType = new AtomicType("foo", Collections.emptyList());
    Assertion assertion = Assertion.create(RelationType.createWithNewAtomicType("theRelation", Arrays.asList(atomicType, atomicType)));

    /**
     * Mentions take text, concept and start and end word positions; each sentence gets fresh
     * Mention objects because arg1 and arg2 are reassigned.
     */
    public void setUp() {
        Mention arg1 = new Mention("Steven", "concept:steven", 1, 1);
        Mention arg2 = new Mention("Batman", "concept:batman", 7, 7);
        sentence1 = new Sentence("", CcgParseReader.getCcgDerivation(testParse1), Arrays.asList(arg1, arg2));

        arg1 = new Mention("Steven", "concept:steven", 1, 1);
        arg2 = new Mention("Batman", "concept:batman", 5, 5);
        sentence2 = new Sentence("", CcgParseReader.getCcgDerivation(testParse2), Arrays.asList(arg1, arg2));

        arg1 = new Mention("Steven", "concept:steven", 1, 1);
        arg2 = new Mention("red", "concept:batman", 5, 5);
        sentence3 = new Sentence("", CcgParseReader.getCcgDerivation(testParse3), Arrays.asList(arg1, arg2));

        arg1 = new Mention("Steven", "concept:steven", 1, 1);
        arg2 = new Mention("Batman", "concept:batman", 7, 7);
        sentence4 = new Sentence("", CcgParseReader.getCcgDerivation(testParse4), Arrays.asList(arg1, arg2));
    }

    /**
     * Works as a smoke test that passes unless parsing or genlex throws.
     */
    public void testGenlex() {
        System.out.println(sentence4.getCcgParse().getUnifiedVariables());
        Genlex genlex = new Genlex();
        genlex.genlex(sentence4, Arrays.asList(assertion), HashMultimap.<String, RelationType>create());
    }
}
