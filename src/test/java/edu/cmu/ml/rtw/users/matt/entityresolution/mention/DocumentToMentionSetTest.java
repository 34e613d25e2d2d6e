/*
 * The first test copies one parsed article to the fixed input path that DocumentToMentionSet.main
 * reads, runs main with no arguments, and parses the mention file it writes back with
 * MentionSet.fromFile. It then checks the mention count, a pronoun's referent, lookup strings and
 * coreference pairs. The second test parses a hand-written mention file and checks that printing
 * it with the same dictionaries gives the exact input text back. FixedPaths removes everything it
 * placed after each test.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.users.matt.FixedPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

/** DocumentToMentionSet's main turns a parsed article into a mention file. */
public class DocumentToMentionSetTest {
  private final FixedPaths paths = new FixedPaths();

  @After
  public void tearDown() {
    paths.cleanUp();
  }

  @Test
  public void writesMentionsWithReferentsAndCoreference() throws Exception {
    // main reads this input name but writes its output as test.stanford in the sibling mention
    // directory, which has to exist beforehand.
    paths.put("Wes_Gardner.stanford",
        "/home/user1/data/corpus_a/merged_stanford/yn_08Oct08_file_0.stanford");
    paths.dir("/home/user1/data/corpus_a/mention");

    DocumentToMentionSet.main(new String[0]);

    File file = new File("/home/user1/data/corpus_a/mention/test.stanford");
    Dictionary dict = new Dictionary();
    // The same Dictionary serves both dictionary arguments here, so lookup strings and features
    // share one index space.
    MentionSet mentions = MentionSet.fromFile(file, new WikipediaEntityFactory(new HashMap<String, String>()), dict, dict);
    // Wes Gardner, the Boston Red Sox / He, the team (1986 has no noun head) / The Red Sox,
    // Gardner, the San Diego Padres.
    assertEquals(7, mentions.numMentions());
    // Mentions are numbered in document order, so index 2 is "He", the first mention of the second
    // sentence.
    Mention he = mentions.getMention(2);
    assertTrue(he.isPronoun());
    assertEquals("wes_gardner", he.getKnownReferent().getName());
    assertEquals("gardner", dict.getString(mentions.getMention(5).getLookupString("expanded head")));
    assertEquals("san diego padres", dict.getString(mentions.getMention(6).getLookupString("expanded proper head")));
    // Two chains of three mentions each give two pairs each; "He" goes back to "Wes Gardner".
    assertEquals(4, mentions.getCorefMentions().size());
    // Each pair is written as "later earlier" under the header, and the pronoun's pair comes
    // first.
    assertTrue(FixedPaths.read(file).contains("\nCoreference Relations:\n2 0\n"));
  }

  @Test
  public void aMentionFileReadsIntoADictionaryInUseAndPrintsBackUnchanged() throws Exception {
    Dictionary dict = new Dictionary();
    // Takes index 0 before parsing, so the indices the file's strings receive differ from
    // positions in a fresh dictionary; the round trip has to go through strings, not raw numbers.
    dict.getIndex("unrelated");
    String text = "Mentions:\nMention: 0\nSemantic Feature: proper-head --> Gardner\n"
        + "Discourse Feature: 0 --> proper-bias\nLookup String: expanded head: gardner\n"
        + "Is pronoun: false\nIs proper: true\nHead word: Gardner\nKnown referent: wes_gardner\n\n"
        + "Mention: 1\nDiscourse Feature: 0 --> sentence-distance-1-5\nIs pronoun: true\nIs proper: false\n"
        + "Head word: He\nDeterministic Antecedent: 0\n\nCoreference Relations:\n1 0\n";
    EntityFactory factory = new WikipediaEntityFactory(new HashMap<String, String>());
    // Discourse feature names get a dictionary of their own.
    Dictionary discourse = new Dictionary();
    MentionSet set = MentionSet.fromReader(new BufferedReader(new StringReader(text)), "doc", factory, dict, discourse);
    assertEquals("gardner", dict.getString(set.getMention(0).getLookupString("expanded head")));
    // Printing with the dictionaries used for reading must reproduce every line, the blank
    // separators and the coreference section.
    assertEquals(text, set.printToString(dict, discourse));
  }
}
