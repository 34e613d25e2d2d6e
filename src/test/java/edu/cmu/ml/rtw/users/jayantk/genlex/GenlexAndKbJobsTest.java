/*
 * Checks the counts that the FastKb loader prints, lexicon generation over CCG derivations, the
 * dependency-parse grep, how SyntacticCategory compares categories, and how CcgParseReader reads a
 * word that contains a quote.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import static edu.cmu.ml.rtw.users.jayantk.Jobs.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.users.jayantk.Jobs;
import edu.cmu.ml.rtw.users.jayantk.grounding.data.DependencyParseGrep;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;

import org.junit.Test;

/** The KB loader, lexicon generation over CCG derivations and the parse grep. */
public class GenlexAndKbJobsTest {

  @Test
  public void fastKbLoadsAFreebaseStyleDump() throws Exception {
    String out = Jobs.runCapturingOut(() -> FastKb.main(new String[] {data("ontology.txt"), data("kb_freebase.txt")}));
    // All three counts are checked together, so a change in any one of them fails the test.
    assertTrue(out, out.contains("3 concepts") && out.contains("2 literal strings") && out.contains("1 relation instances"));
  }

  @Test
  public void genlexUnifiesTheVariablesOfADerivation() throws Exception {
    String out = Jobs.runCapturingOut(() -> Genlex.main(new String[] {data("ccgsentences.txt"),
        data("ontology.txt"), data("kb.txt")}));
    // The words of the parsed sentence are printed as a list.
    assertTrue(out, out.contains("Ruth, played, for, yankees]"));
    // "for" takes "yankees" as its NP argument.
    assertTrue(out, out.contains("(NP:3-3.1, NP:4-4.0)=(NP:3-3.1,NP:4-4.0)"));
  }

  @Test
  public void dependencyParseGrepPrintsSentencesStartingWithOneQueryAndHoldingAnother() throws Exception {
    // The queries come from a file, and the parses file is the single positional argument.
    String out = Jobs.runCapturingOut(() -> DependencyParseGrep.main(new String[] {"--queries", data("queries.txt"),
        data("parses.txt")}));
    assertTrue(out, out.contains("Jeter met Ortiz"));
    // A sentence that fails either condition of a query must be left out.
    assertFalse(out, out.contains("Ruth visited boston"));
  }

  @Test
  public void categoriesMatchIgnoringMissingOrVariableFeatures() {
    SyntacticCategory np = SyntacticCategory.parseSyntacticTypeString("NP", 1, 1);
    // A feature missing on one side still matches a feature present on the other.
    assertTrue(np.hasSameSyntacticType(SyntacticCategory.parseSyntacticTypeString("NP[nb]", 2, 2)));
    // The variable feature X matches the concrete feature dcl.
    assertTrue(SyntacticCategory.parseSyntacticTypeString("(S[X]\\NP)", 1, 1).hasSameSyntacticType(
        SyntacticCategory.parseSyntacticTypeString("S[dcl]\\NP", 2, 2)));
    // Two different concrete features do not match.
    assertFalse(SyntacticCategory.parseSyntacticTypeString("S[dcl]\\NP", 1, 1).hasSameSyntacticType(
        SyntacticCategory.parseSyntacticTypeString("S[b]\\NP", 1, 1)));
    // The same head type with a different structure does not match.
    assertFalse(np.hasSameSyntacticType(SyntacticCategory.parseSyntacticTypeString("NP/N", 1, 1)));
  }

  /** A word holding an escaped quote, such as O'Neal, is read whole and unescaped. */
  @Test
  public void wordWithAnEscapedQuoteIsReadWhole() {
    // The Java literal puts a backslash before the quote inside 'O\'Neal', and the reader must
    // undo that escape.
    CcgParse parse = CcgParseReader.getCcgDerivation("ccg(1, fa('N', lf(1,1,'N/N'), lf(1,2,'N'))).\n"
        + "w(1, 1, 'O\\'Neal', 'O\\'Neal', 'NNP', 'I-NP', 'I-PER', 'N/N').\n"
        + "w(1, 2, 'Shaquille', 'Shaquille', 'NNP', 'I-NP', 'I-PER', 'N').");
    // The span from 1 to 1 is the first word, and it must read back without the backslash.
    assertEquals("O'Neal", parse.getParseForSpan(1, 1).getValue().getWord());
  }
}
