/*
 * Builds MALLET pipe chains that turn a sentence into a sequence of per-token feature vectors for
 * sequence labelling. Each factory wraps its stages in one SerialPipes, and the stages run in
 * array order on every instance: tokenizing first, then per-token features from word lists, regex
 * shapes and month conjunctions, then a neighbour window, and last the conversion of feature names
 * into indexed vectors. Order matters because conjunction stages read features set by earlier
 * stages, and the window copies only features that exist when it runs. The two vocab factories
 * read their word lists from paths relative to the working directory and throw
 * IllegalStateException when a stage can't be built, while the list-free factory prints the error
 * and returns null.
 */
package edu.cmu.ml.rtw.micro.nary.pipes;

import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureVectorSequence;
import cc.mallet.pipe.tsf.LexiconMembership;
import cc.mallet.pipe.tsf.OffsetFeatureConjunction;
import cc.mallet.pipe.tsf.RegexMatches;
import cc.mallet.pipe.tsf.TrieLexiconMembership;
import cc.mallet.share.upenn.ner.FeatureWindow;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Holds only static factories; each call builds a fresh chain of stage objects.
 */
public class KBPPipes {


    /**
     * Empty constructor; the class keeps no instance state.
     */
    public KBPPipes() {
    }
    

    //convert sentence to tokens (words and punct)
    //and convert it into vectors
    public static Pipe NoListsPipe() {
        // Stays null if any stage constructor throws, and that null is what the method returns.
        Pipe outputPipe = null;

        int[][] conjunctions = new int[2][];
        conjunctions[0] = new int[] { -1 };
        conjunctions[1] = new int[] { 1 };

        try {

            // RegexMatches sets its feature when the whole token text matches, so "1999" gets YEAR
            // and NUM, "31" gets DATE_OF_MONTH and NUM, and "12/05/2011" gets DATE_LIKE; several
            // patterns share one feature name, so a token carries DATE_OF_MONTH if any of those
            // patterns matches.
            outputPipe = new SerialPipes(new Pipe[] {
                  new Sentence2TokenSequence2(),  

                new RegexMatches("DATE_OF_MONTH", Pattern.compile("n")),
                new RegexMatches("DATE_OF_MONTH", Pattern.compile("nn")),
                new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-9]")),
                new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-2][0-9]")), 
                new RegexMatches("DATE_OF_MONTH", Pattern.compile("3[0-1]")), 

                new RegexMatches("YEAR", Pattern.compile("[0-9][0-9][0-9][0-9]")), 
                new RegexMatches("YEAR", Pattern.compile("nnnn")), 
                // conjunctions of month with date of month or year
                new OffsetFeatureConjunction("MONTH-1_&_DOM", new String[] {"MONTH_LIST", "DATE_OF_MONTH"}, new int[]{-1, 0}, false), 
                new OffsetFeatureConjunction("MONTH_&_DOM+1", new String[] {"MONTH_LIST", "DATE_OF_MONTH"}, new int[]{0, 1}, false),
                new OffsetFeatureConjunction("MONTH-1_&_YEAR", new String[] {"MONTH_LIST", "YEAR"}, new int[]{-1, 0}, false),
                new OffsetFeatureConjunction("MONTH_&_YEAR+1", new String[] {"MONTH_LIST", "YEAR"}, new int[]{0, 1}, false),

                new RegexMatches("CAPITALIZED", Pattern.compile("^\\p{Lu}.*")), 
                new RegexMatches("NUM", Pattern.compile("[0-9]*[0-9]")), 
                new RegexMatches("DATE_LIKE", Pattern.compile("[0-9]*[0-9]\\/[0-9]*[0-9]\\/[0-9]*[0-9]")),

                new FeatureWindow(1, 1), //only give window of features of the word, not of the word itself
                new TokenSequence2FeatureVectorSequence(true, true)
        
            });
        } catch (Exception e) {
            // The error is only printed here, so a failed build reaches the caller as a null pipe.
            System.err.println("ERROR: "+e);
        }

        // Callers must check for null before using the result.
        return outputPipe;
    }
    



    /**
     * Adds eight word-list membership stages ahead of the same regex, conjunction, window and
     * vector stages as NoListsPipe; the lists must come before the conjunctions because those read
     * MONTH_LIST. All list paths start with "../../data", so the pipe only builds from a directory
     * where that path resolves.
     */
    public static Pipe getVocabPipe() {
        Pipe vectorPipe = null;
        int[][] conjunctions = new int[2][];
        conjunctions[0] = new int[] { -1 };
        conjunctions[1] = new int[] { 1 };

        try {
            // LexiconMembership marks single tokens found in a list, and TrieLexiconMembership
            // marks token spans matching multi-word entries, so a two-word name can be tagged
            // PERSON_LIST as a whole; the final true makes both case-insensitive. For "March 5",
            // "March" gets MONTH_LIST, "5" gets DATE_OF_MONTH, so "5" receives MONTH-1_&_DOM and
            // "March" receives MONTH_&_DOM+1.
            vectorPipe = new SerialPipes(new Pipe[] {
                    new Sentence2TokenSequence2(),  

                    //word list membership features
                    new LexiconMembership("MONTH_LIST", new File("../../data/KBP/month_list"), true),
                    new LexiconMembership("DAY_LIST", new File("../../data/KBP/day_list"), true),
                    new TrieLexiconMembership("PERSON_LIST", new File("../../data/KBP/nell_person"), true),
                    new TrieLexiconMembership("PERSON_LIST_FreeBase", new File("../../data/freebase/employment_tenure_person.tsv"), true),
                    new TrieLexiconMembership("JOB_POSITION_LIST", new File("../../data/KBP/nell_job_positions"), true),
                    new TrieLexiconMembership("JOB_POSITION_LIST_FreeBase", new File("../../data/freebase/employment_tenure_titles.tsv"), true),

                    new TrieLexiconMembership("PERSON_LIST_ISI", new File("../../data/KBP/LISTS/mr-kbp-title-examples_ISI_person.txt"), true),
                    new TrieLexiconMembership("JOB_POSITION_LIST_ISI", new File("../../data/KBP/LISTS/mr-kbp-title-examples_ISI_titles.txt"), true),


                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("n")),
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("nn")),
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-9]")),
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-2][0-9]")), 
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("3[0-1]")), 

                    new RegexMatches("YEAR", Pattern.compile("[0-9][0-9][0-9][0-9]")), 
                    new RegexMatches("YEAR", Pattern.compile("nnnn")), 
                    // conjunctions of month with date of month or year
                    new OffsetFeatureConjunction("MONTH-1_&_DOM", new String[] {"MONTH_LIST", "DATE_OF_MONTH"}, new int[]{-1, 0}, false), 
                    new OffsetFeatureConjunction("MONTH_&_DOM+1", new String[] {"MONTH_LIST", "DATE_OF_MONTH"}, new int[]{0, 1}, false),
                    new OffsetFeatureConjunction("MONTH-1_&_YEAR", new String[] {"MONTH_LIST", "YEAR"}, new int[]{-1, 0}, false),
                    new OffsetFeatureConjunction("MONTH_&_YEAR+1", new String[] {"MONTH_LIST", "YEAR"}, new int[]{0, 1}, false),

                    new RegexMatches("CAPITALIZED", Pattern.compile("^\\p{Lu}.*")), 
                    new RegexMatches("NUM", Pattern.compile("[0-9]*[0-9]")), 
                    new RegexMatches("DATE_LIKE", Pattern.compile("[0-9]*[0-9]\\/[0-9]*[0-9]\\/[0-9]*[0-9]")),

                    new FeatureWindow(1, 1), //only give window of features of the word, not of the word itself
                    new TokenSequence2FeatureVectorSequence(true, true)

            });
        } catch (Exception e) {
            // A list file that can't be read lands here, and the error is passed to the caller.
            throw new IllegalStateException("Could not build the vocab pipe", e);
        }

        // Reached only when every stage was built.
        return vectorPipe;
    }
    
    
    
    /**
     * Builds the same stage list as getVocabPipe, the ISI person and title lists included; only
     * the exception message differs, so a change to one chain has to be copied to the other to
     * keep them alike.
     */
    public static Pipe getVocabISIPipe() {
        Pipe vectorPipe = null;
        int[][] conjunctions = new int[2][];
        conjunctions[0] = new int[] { -1 };
        conjunctions[1] = new int[] { 1 };

        try {
            // Among the digit patterns for DATE_OF_MONTH, "07" matches through [0-2][0-9] and "30"
            // through 3[0-1], while "35" matches none of them and gets only NUM. CAPITALIZED needs
            // just an uppercase first letter, so "NASA" and "Paris" both get it.
            vectorPipe = new SerialPipes(new Pipe[] {
                    new Sentence2TokenSequence2(),  

                    //word list membership features
                    new LexiconMembership("MONTH_LIST", new File("../../data/KBP/month_list"), true),
                    new LexiconMembership("DAY_LIST", new File("../../data/KBP/day_list"), true),
                    new TrieLexiconMembership("PERSON_LIST", new File("../../data/KBP/nell_person"), true),
                    new TrieLexiconMembership("PERSON_LIST_FreeBase", new File("../../data/freebase/employment_tenure_person.tsv"), true),
                    new TrieLexiconMembership("JOB_POSITION_LIST", new File("../../data/KBP/nell_job_positions"), true),
                    new TrieLexiconMembership("JOB_POSITION_LIST_FreeBase", new File("../../data/freebase/employment_tenure_titles.tsv"), true),

                    new TrieLexiconMembership("PERSON_LIST_ISI", new File("../../data/KBP/LISTS/mr-kbp-title-examples_ISI_person.txt"), true),
                    new TrieLexiconMembership("JOB_POSITION_LIST_ISI", new File("../../data/KBP/LISTS/mr-kbp-title-examples_ISI_titles.txt"), true),


                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("n")),
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("nn")),
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-9]")),
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("[0-2][0-9]")), 
                    new RegexMatches("DATE_OF_MONTH", Pattern.compile("3[0-1]")), 

                    new RegexMatches("YEAR", Pattern.compile("[0-9][0-9][0-9][0-9]")), 
                    new RegexMatches("YEAR", Pattern.compile("nnnn")), 
                    // conjunctions of month with date of month or year
                    new OffsetFeatureConjunction("MONTH-1_&_DOM", new String[] {"MONTH_LIST", "DATE_OF_MONTH"}, new int[]{-1, 0}, false), 
                    new OffsetFeatureConjunction("MONTH_&_DOM+1", new String[] {"MONTH_LIST", "DATE_OF_MONTH"}, new int[]{0, 1}, false),
                    new OffsetFeatureConjunction("MONTH-1_&_YEAR", new String[] {"MONTH_LIST", "YEAR"}, new int[]{-1, 0}, false),
                    new OffsetFeatureConjunction("MONTH_&_YEAR+1", new String[] {"MONTH_LIST", "YEAR"}, new int[]{0, 1}, false),

                    new RegexMatches("CAPITALIZED", Pattern.compile("^\\p{Lu}.*")), 
                    new RegexMatches("NUM", Pattern.compile("[0-9]*[0-9]")), 
                    new RegexMatches("DATE_LIKE", Pattern.compile("[0-9]*[0-9]\\/[0-9]*[0-9]\\/[0-9]*[0-9]")),

                    new FeatureWindow(1, 1), //only give window of features of the word, not of the word itself
                    new TokenSequence2FeatureVectorSequence(true, true)

            });
        } catch (Exception e) {
            // A failure here is passed to the caller.
            throw new IllegalStateException("Could not build the vocab ISI pipe", e);
        }

        // Reached only when every stage was built.
        return vectorPipe;
    }



}
