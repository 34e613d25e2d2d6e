/*
 * Unit tests that run single POS-tagged sentences through the AllPairsExtractor mapper and compare
 * everything it emits against hand-built tables of pair counts. Each test fills its table with
 * addPairCount and passes it, along with the sentence, to runTest. runTest configures a fresh
 * mapper and collects its output in memory. It then drops the first character of every emitted
 * key, tallies repeats with sumCounts and checks both directions: each expected pair with a
 * positive count must appear exactly that many times, and each emitted pair must be in the table.
 * A static phrase trie is initialized from data/phrase_list.txt before each test.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AllPairsExtractorTest {
  /**
   * Turns the collector's list of emitted pairs into a multiset in which each distinct pair maps
   * to how many times it was emitted; for example, two emissions of (construction, #CNT#) give 2.
   * Pairs merge only when the Pair type treats them as equal, and an empty output gives an empty
   * map.
   */
  private <K, V> Map<Pair<K, V>, Integer> sumCounts(TestOutputCollector<K, V> t) {
    Map<Pair<K, V>, Integer> pairCounts = Maps.newHashMap();
    for (Pair<K, V> p : t.getOutput()) {
      // A pair seen for the first time starts from zero, because unboxing the null that get
      // returns for a missing key would throw.
      int oldCount = 0;
      if (pairCounts.containsKey(p)) {
        oldCount = pairCounts.get(p);
      }
      pairCounts.put(p, oldCount + 1);
    }
    return pairCounts;
  }

  /**
   * JUnit runs this before every test method, not once per class, so the trie is initialized again
   * for each test; the relative path is resolved against the directory the tests run from.
   */
  @Before
  public void oneTimeSetUp() {
    ExtractorBase.initializePhraseTrie("data/phrase_list.txt");
  }

  /**
   * Builds the key from two Text values so it can match the mapper's output types. put replaces
   * any earlier count for the same pair, so calling this twice for one pair keeps only the last
   * count rather than adding the two.
   */
  private void addPairCount(String k, String v, int c, Map<Pair<Text, Text>, Integer> m) {
    Pair<Text, Text> p = Pair.create(new Text(k), new Text(v));
    m.put(p, c);
  }

  @Test
  public void testNumbers() {
    // The input is space-separated word/TAG tokens, with punctuation tagged as itself.
    String value = "As/IN of/IN December/NNP 2004/CD ,/, "
        + "he/PRP is/VBZ well/RB on/IN his/PRP$ way/NN to/TO "
        + "achieving/VBG his/PRP$ regional/JJ athlete/JJ "
        + "population/NN goal/NN of/IN 523,250/CD ./.";
    // Entries whose second element is #CNT# expect a lone noun phrase or context. The other
    // entries expect a noun phrase paired with a context whose _ it fills, as 523,250 completes
    // goal of _.
    Map<Pair<Text, Text>, Integer> expectedPairCounts = Maps.newHashMap();
    addPairCount("way to _", "#CNT#", 1, expectedPairCounts);
    addPairCount("he is well on _", "#CNT#", 1, expectedPairCounts);
    addPairCount("_ is well on", "#CNT#", 1, expectedPairCounts);
    addPairCount("goal of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("population", "#CNT#", 1, expectedPairCounts);
    addPairCount("population goal of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("athlete population goal of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("regional athlete population goal of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("way", "#CNT#", 1, expectedPairCounts);
    // Same key as the line above, so the table still holds a single entry for way with count 1.
    addPairCount("way", "#CNT#", 1, expectedPairCounts);
    addPairCount("2004", "#CNT#", 1, expectedPairCounts);
    addPairCount("December", "#CNT#", 1, expectedPairCounts);
    addPairCount("December 2004", "#CNT#", 1, expectedPairCounts);
    addPairCount("population goal", "#CNT#", 1, expectedPairCounts);
    addPairCount("regional athlete population", "#CNT#", 1, expectedPairCounts);
    addPairCount("athlete population", "#CNT#", 1, expectedPairCounts);
    addPairCount("athlete population goal", "#CNT#", 1, expectedPairCounts);
    addPairCount("goal", "#CNT#", 1, expectedPairCounts);
    addPairCount("regional athlete population goal", "#CNT#", 1, expectedPairCounts);
    addPairCount("523,250", "#CNT#", 1, expectedPairCounts);
    // 523,250 is expected with four contexts that share the ending goal of _ and grow by one word
    // each toward the left.
    addPairCount("523,250", "regional athlete population goal of _", 1, expectedPairCounts);
    addPairCount("523,250", "athlete population goal of _", 1, expectedPairCounts);
    addPairCount("523,250", "population goal of _", 1, expectedPairCounts);
    addPairCount("523,250", "goal of _", 1, expectedPairCounts);
    
    runTest(value, expectedPairCounts);
  }

  @Test
  public void testSports() {
    String value = ("BETTER/NN DECEMBER/NNP :/: The/DT Irish/NNP finished/VBD "
      + "up/RP the/DT month/NN of/IN December/NNP with/IN a/DT 4-0-0/JJ record/NN ,/, "
      + "out/IN scoring/VBG the/DT opposition/NN by/IN an/DT 11-5/CD margin/NN (/-LRB- "
      + "2.75/CD to/TO 1.25/CD )/-RRB- ./.");

    // Only two of the expected entries here pair a noun phrase with a context; every other entry
    // is a #CNT# entry.
    Map<Pair<Text, Text>, Integer> expectedPairCounts = Maps.newHashMap();
    addPairCount("1.25", "#CNT#", 1, expectedPairCounts );
    addPairCount("2.75", "#CNT#", 1, expectedPairCounts );
    addPairCount("margin", "#CNT#", 1, expectedPairCounts );
    addPairCount("11-5 margin", "#CNT#", 1, expectedPairCounts );
    addPairCount("11-5", "#CNT#", 1, expectedPairCounts );
    addPairCount("opposition", "#CNT#", 1, expectedPairCounts );
    addPairCount("record", "#CNT#", 1, expectedPairCounts );
    addPairCount("4-0-0 record", "#CNT#", 1, expectedPairCounts );
    addPairCount("December", "#CNT#", 1, expectedPairCounts );
    addPairCount("month", "#CNT#", 1, expectedPairCounts );
    addPairCount("Irish", "#CNT#", 1, expectedPairCounts );
    addPairCount("BETTER DECEMBER", "#CNT#", 1, expectedPairCounts );
    addPairCount("DECEMBER", "#CNT#", 1, expectedPairCounts );
    addPairCount("BETTER", "#CNT#", 1, expectedPairCounts );
    addPairCount("_ scoring the opposition", "#CNT#", 1, expectedPairCounts );
    addPairCount("opposition by _", "#CNT#", 1, expectedPairCounts );
    addPairCount("record , out _", "#CNT#", 1, expectedPairCounts );
    // The expected context spells 4-0-0 as D-D-D, while the noun phrase key 4-0-0 record keeps its
    // digits. So this test expects digits to be masked only inside contexts.
    addPairCount("D-D-D record , out _", "#CNT#", 1, expectedPairCounts );
    addPairCount("month of _", "#CNT#", 1, expectedPairCounts );
    addPairCount("Irish finished _", "#CNT#", 1, expectedPairCounts );
    addPairCount("11-5 margin", "opposition by _", 1, expectedPairCounts );
    addPairCount("December", "month of _", 1, expectedPairCounts );
    
    runTest(value, expectedPairCounts);
  }
  
  @Test
  public void testDate() {
    String value = "They/PRP remained/VBD from/IN 25/CD November/NNP until/IN late/JJ December/NNP at/IN least/JJS ./.";
    // Here one noun phrase-context pair is expected, with a context that starts at the first word
    // of the sentence.
    Map<Pair<Text, Text>, Integer> expectedPairCounts = Maps.newHashMap();
    addPairCount("They remained from _", "#CNT#", 1, expectedPairCounts );
    addPairCount("_ remained from", "#CNT#", 1, expectedPairCounts );
    addPairCount("25", "#CNT#", 1, expectedPairCounts );
    addPairCount("November", "#CNT#", 1, expectedPairCounts );
    addPairCount("25 November", "#CNT#", 1, expectedPairCounts );
    addPairCount("late December", "#CNT#", 1, expectedPairCounts );
    addPairCount("December", "#CNT#", 1, expectedPairCounts );
    addPairCount("25 November", "They remained from _", 1, expectedPairCounts );
    
    runTest(value, expectedPairCounts);
  }

  @Test
  public void testAllPairsExtractor3() {
    String value = "However/RB ,/, corporations/NNS have/VBP the/DT option/NN of/IN "
        + "setting/VBG up/RP their/PRP$ own/JJ activation/NN servers/NNS ,/, which/WDT "
        + "will/MD activate/VB a/DT certain/JJ number/NN of/IN Vista/NNP "
        + "installations/NNS without/IN needing/VBG to/TO connect/VB to/TO "
        + "Microsoft/NNP ./.";
    Map<Pair<Text, Text>, Integer> expectedPairCounts = Maps.newHashMap();
    addPairCount("corporations", "#CNT#", 1, expectedPairCounts);
    addPairCount("option", "#CNT#", 1, expectedPairCounts);
    addPairCount("own activation servers", "#CNT#", 1, expectedPairCounts);
    addPairCount("own activation", "#CNT#", 1, expectedPairCounts);
    addPairCount("activation", "#CNT#", 1, expectedPairCounts);
    addPairCount("activation servers", "#CNT#", 1, expectedPairCounts);
    addPairCount("servers", "#CNT#", 1, expectedPairCounts);
    addPairCount("certain number", "#CNT#", 1, expectedPairCounts);
    addPairCount("number", "#CNT#", 1, expectedPairCounts);
    addPairCount("Vista", "#CNT#", 1, expectedPairCounts);
    addPairCount("Vista installations", "#CNT#", 1, expectedPairCounts);
    addPairCount("installations", "#CNT#", 1, expectedPairCounts);
    addPairCount("Microsoft", "#CNT#", 1, expectedPairCounts);
    addPairCount("corporations have _", "#CNT#", 1, expectedPairCounts);
    addPairCount("_ have the option", "#CNT#", 1, expectedPairCounts);
    addPairCount("_ activate a certain number", "#CNT#", 1, expectedPairCounts);
    addPairCount("option of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("number of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("certain number of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("Vista installations without _", "#CNT#", 1, expectedPairCounts);
    addPairCount("installations without _", "#CNT#", 1, expectedPairCounts);
    // Vista installations is expected with both number of _ and certain number of _, so each
    // left-hand context length pairs separately.
    addPairCount("Vista installations", "number of _", 1, expectedPairCounts);
    addPairCount("Vista installations", "certain number of _", 1, expectedPairCounts);
    // The option and corporations pairs cover both sides: the _ can end the context, after the
    // words before the phrase, or begin it, before the words after it.
    addPairCount("option", "corporations have _", 1, expectedPairCounts);
    addPairCount("corporations", "_ have the option", 1, expectedPairCounts);
    runTest(value, expectedPairCounts);
  }

  @Test
  public void testAllPairsExtractor2() {
    String value = "10/CD months/NNS later/RB they/PRP continued/VBD on/IN "
        + "to/TO Jamestown/NNP ,/, leaving/VBG several/JJ men/NNS behind/IN "
        + "on/IN the/DT archipelago/NN to/TO establish/VB possession/NN "
        + "of/IN it/PRP ./.";
    Map<Pair<Text, Text>, Integer> expectedPairCounts = Maps.newHashMap();
    addPairCount("archipelago", "#CNT#", 1, expectedPairCounts);
    addPairCount("Jamestown", "#CNT#", 1, expectedPairCounts);
    addPairCount("men", "#CNT#", 1, expectedPairCounts);
    addPairCount("10", "#CNT#", 1, expectedPairCounts);
    addPairCount("10 months", "#CNT#", 1, expectedPairCounts);
    addPairCount("months", "#CNT#", 1, expectedPairCounts);
    addPairCount("possession", "#CNT#", 1, expectedPairCounts);
    addPairCount("several men", "#CNT#", 1, expectedPairCounts);
    addPairCount("_ continued on", "#CNT#", 1, expectedPairCounts);
    addPairCount("_ establish possession", "#CNT#", 1, expectedPairCounts);
    addPairCount("_ leaving several men", "#CNT#", 1, expectedPairCounts);
    addPairCount("Jamestown , leaving several _", "#CNT#", 1, expectedPairCounts);
    addPairCount("archipelago to _", "#CNT#", 1, expectedPairCounts);
    addPairCount("men behind on _", "#CNT#", 1, expectedPairCounts);
    addPairCount("possession of _", "#CNT#", 1, expectedPairCounts);
    addPairCount("several men behind on _", "#CNT#", 1, expectedPairCounts);
    addPairCount("they continued on to _", "#CNT#", 1, expectedPairCounts);
    addPairCount("archipelago", "men behind on _", 1, expectedPairCounts);
    addPairCount("archipelago", "several men behind on _", 1, expectedPairCounts);
    addPairCount("Jamestown", "they continued on to _", 1, expectedPairCounts);
    addPairCount("men", "Jamestown , leaving several _", 1, expectedPairCounts);
    runTest(value, expectedPairCounts);
  }
  
  @Test
  public void testAllPairsExtractor1() {
    String value = "The/DT construction/NN man/NN works/VBZ for/IN a/DT "
        + "construction/NN company/NN such/IN as/IN Dinoco/NNP and/CC "
        + "Bob/NNP works/VBZ for/IN John/NNP ./.";
    Map<Pair<Text, Text>, Integer> expectedPairCounts = Maps.newHashMap();
    addPairCount("Bob", "#CNT#", 1, expectedPairCounts);
    addPairCount("company", "#CNT#", 1, expectedPairCounts);
    // construction occurs twice in the sentence (construction man, construction company), so its
    // #CNT# count is 2 while each longer phrase counts 1.
    addPairCount("construction", "#CNT#", 2, expectedPairCounts);
    addPairCount("construction company", "#CNT#", 1, expectedPairCounts);
    addPairCount("construction man", "#CNT#", 1, expectedPairCounts);
    addPairCount("Dinoco", "#CNT#", 1, expectedPairCounts);
    addPairCount("John", "#CNT#", 1, expectedPairCounts);
    addPairCount("man", "#CNT#", 1, expectedPairCounts);
    addPairCount("Bob works for _", "#CNT#", 1, expectedPairCounts);
    addPairCount("company such as _", "#CNT#", 1, expectedPairCounts);
    addPairCount("construction company such as _", "#CNT#", 1, expectedPairCounts);
    addPairCount("construction man works for _", "#CNT#", 1, expectedPairCounts);
    addPairCount("man works for _", "#CNT#", 1, expectedPairCounts);
    // Two phrases fill this context, construction man and Bob, giving a count of 2.
    addPairCount("_ works for", "#CNT#", 2, expectedPairCounts);
    addPairCount("Bob", "_ works for", 1, expectedPairCounts);
    addPairCount("construction company", "construction man works for _", 1, expectedPairCounts);
    addPairCount("construction company", "man works for _", 1, expectedPairCounts);
    addPairCount("construction man", "_ works for", 1, expectedPairCounts);
    addPairCount("Dinoco", "company such as _", 1, expectedPairCounts);
    addPairCount("Dinoco", "construction company such as _", 1, expectedPairCounts);
    addPairCount("John", "Bob works for _", 1, expectedPairCounts);
    runTest(value, expectedPairCounts);
  }

  /**
   * Runs one map call and asserts that the emitted pairs equal expectedPairCounts as a multiset.
   * Table entries with a count of zero or less are not required to appear, but they still allow
   * the pair.
   */
  private void runTest(String taggedSentence, Map<Pair<Text, Text>, Integer> expectedPairCounts) {
    // A new mapper is built on every call, so no instance state carries over between tests, and
    // configure with an empty JobConf runs before map.
    AllPairsExtractor.MapClass mc = new AllPairsExtractor.MapClass();
    mc.configure(new JobConf());
    // Run the map function.
    TestOutputCollector<Text, Text> t = TestOutputCollector.create();
    try {
      // The sentence is the key (the job reads KeyValueTextInputFormat); the value holds no doc
      // IDs, and the reporter is null, so the map method must not use it for this test to run.
      mc.map(new Text(taggedSentence), new Text(""), t, null);
    } catch (IOException e) {
      // runTest declares no checked exceptions, so the IOException is wrapped and the test fails
      // with the original cause attached.
      throw new RuntimeException(e);
    }

    // Print results.
    for (Pair<Text, Text> p : t.getOutput()) {
      // Printing happens before the keys are trimmed, so the raw keys with their leading character
      // show up in the test output when an assertion fails.
      System.out.println(p.getLeft() + " -#- " + p.getRight());
    }

    // Sum up observed pair counts
    // Keys carry the mapper's N (noun phrase) or C (context) mark; the expectations leave it out.
    for (Pair<Text, Text> p : t.getOutput()) p.setLeft(new Text(p.getLeft().toString().substring(1)));
    // Counting must follow the trim above, because the expected keys lack that leading character
    // and untrimmed keys would match nothing. substring(1) would throw on an empty key.
    Map<Pair<Text, Text>, Integer> observedCounts = sumCounts(t);

    // Make sure the pair counts are what we're expecting.
    for (Pair<Text, Text> p : expectedPairCounts.keySet()) {
      // Entries with a count of zero or less are skipped here, but as keys of the table they still
      // pass the reverse check below.
      int expectedCount = expectedPairCounts.get(p);
      if (expectedCount > 0) {
        Assert.assertTrue("No observed counts for expected pair: " + p.toString(), observedCounts
            .containsKey(p));
        // get returns an Integer, and comparing it with the int expectedCount unboxes it, so the
        // two values are compared numerically rather than by reference.
        Assert.assertTrue(
            "Unequal counts for pair: " + p.toString() + " observed: "
            + observedCounts.get(p) + " expected: " + expectedCount, observedCounts
            .get(p) == expectedCount);
      }
    }
    // The reverse check catches extra emissions: any observed pair missing from the table fails,
    // whatever its count.
    for (Pair<Text, Text> p : observedCounts.keySet()) {
      Assert.assertTrue("No expected count for observed pair: " + p.toString(),
          expectedPairCounts.containsKey(p));
    }
  }
}
