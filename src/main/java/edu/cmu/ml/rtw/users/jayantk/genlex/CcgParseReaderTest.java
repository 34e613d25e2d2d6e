/*
 * Reads three inline derivations with CcgParseReader: a relative clause, a coordination and a null
 * derivation. It then runs CcgParse span lookup and CcgVariableSet path finding on the first one.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import java.util.List;

import junit.framework.TestCase;

public class CcgParseReaderTest extends TestCase {
  String testParse = "ccg(2, ba('NP', fa('NP[nb]', lf(2,1,'NP[nb]/N'), lf(2,2,'N')), fa('NP\\NP', lf(2,3,'(NP\\NP)/(S[dcl]\\NP)'), fa('S[dcl]\\NP', lf(2,4,'(S[dcl]\\NP)/NP'), fa('NP[nb]', lf(2,5,'NP[nb]/N'), lf(2,6,'N')))))).\n" + 
      "w(2, 1, 'the', 'the', 'DT', 'I-NP', 'O', 'NP[nb]/N').\n" + 
      "w(2, 2, 'director', 'director', 'NN', 'I-NP', 'O', 'N').\n" +
      "w(2, 3, 'that', 'that', 'WDT', 'B-NP', 'O', '(NP\\NP)/(S[dcl]\\NP)').\n" +
      "w(2, 4, 'directed', 'direct', 'VBD', 'I-VP', 'O', '(S[dcl]\\NP)/NP').\n" +
      "w(2, 5, 'the', 'the', 'DT', 'I-NP', 'O', 'NP[nb]/N').\n" +
      "w(2, 6, 'movie', 'movie', 'NN', 'I-NP', 'O', 'N').";
  
  String testParse2 = "ccg(2,\n" +
  		" ba('NP',\n" +
  		"  lex('N','NP',\n" +
  		"   lf(2,1,'N')),\n" +
  		"  conj('conj','NP','NP\\NP',\n" +
  		"   lf(2,2,'conj'),\n" +
  		"   lex('N','NP',\n" +
  		"    lf(2,3,'N'))))).\n" +
  		"\n" +
  		"w(2, 1, 'Batman', 'Batman', 'NNP', 'I-NP', 'I-PER', 'N').\n" +
  		"w(2, 2, 'and', 'and', 'CC', 'I-NP', 'I-PER', 'conj').\n" +
  		"w(2, 3, 'RObin', 'RObin', 'NNP', 'I-NP', 'I-PER', 'N').\n";
  
  /**
   * The null() rule takes no arguments, so readNode returns a null parse and getCcgDerivation
   * passes it back unchanged; the w lines are still read.
   */
  String testParseNull = "ccg(3,\n" +
  		" null())\n" +
  		"w(2, 1, 'Batman', 'Batman', 'NNP', 'I-NP', 'I-PER', 'N').\n" +
  		"w(2, 2, 'and', 'and', 'CC', 'I-NP', 'I-PER', 'conj').\n" +
  		"w(2, 3, 'RObin', 'RObin', 'NNP', 'I-NP', 'I-PER', 'N').\n";
  
  /**
   * Prints results rather than asserting them, so this test fails only if reading, span lookup or
   * graph building throws.
   */
  public void testGetCcgDerivation() {
    CcgParse parse = CcgParseReader.getCcgDerivation(testParse);

    System.out.println(parse.getVariableNodeGraph());
    // maps each var to other var
    System.out.println(parse.getUnifiedVariables());
    
    CcgVariableSet varSet = parse.getVariables();
    
    // Get nodes spanning "director" and "movie".
    CcgParse director = parse.getParseForSpan(2, 2);
    CcgParse movie = parse.getParseForSpan(6, 6);
    System.out.println(director);
    System.out.println(movie);
    
    LexicalVariable directorVariable = director.getValue().getSyntacticCategory()
        .getTerminalsLeftToRight().get(0);
    
    LexicalVariable movieVariable = movie.getValue().getSyntacticCategory()
        .getTerminalsLeftToRight().get(0);
    
    // Find a path between the director and movie variables.
    List<CcgVariableSet.VarEdge> path = varSet.findPath(directorVariable, movieVariable);
    System.out.println(path);
  }

  public void testCcgConjunction() {
    CcgParseReader.getCcgDerivation(testParse2);
  }

  /**
   * The ccg check runs on the trimmed text. The first comma in the untrimmed text is still the one
   * after the sentence number, so a leading newline still yields a parse.
   */
  public void testLeadingNewline() {
    assertNotNull(CcgParseReader.getCcgDerivation("\n" + testParse));
  }

  public void testCcgNull() {
    CcgParse parse = CcgParseReader.getCcgDerivation(testParseNull);

    assertTrue(parse == null);
  }
}
