/*
 * Checks the lexicon-entry generators of GenlexDepParse against small hand-built examples, each
 * parsed from one delimited string when the test object is created. Each test hands one example to
 * one generator and asserts both the exact number of entries and their text. Each entry is a row
 * of quoted, comma-separated fields: the word, a syntactic category with numbered heads, then
 * semantic dependencies. No test modifies the example fields.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.collect.Iterables;

import java.util.Set;

import junit.framework.TestCase;

import org.junit.Test;

public class TestGenlexDepParse extends TestCase {

  /**
   * Sections are separated by "#####": the relation instance, which is empty here so the example
   * has no relation; each entity id with its surface names; each entity's types; entity-linking
   * spans joined by "@@@"; and finally tokens written as word/tag/head/label. Heads and spans
   * count tokens from 1, with head 0 marking the root: alberta is linked at 8,8, and Alberta is
   * the eighth token.
   */
  GenlexExample noRelationExample = GenlexExample.parseFrom("" +
  		"#####/en/alberta,alberta###/en/canada,canada,CA#####" + // arguments and names 
  		"/en/alberta,concept:everypromotedthing,concept:location###" + // types of first argument
  		"/en/canada,concept:country#####" +  // types of second argument
      "alberta,/en/alberta,8,8@@@canada,/en/canada,3,3@@@@@" + // entity linking data
  		"Edmonton/NNP/2/SBJ is/VBZ/0/ROOT Canada/NNP/0/ROOT of/IN/3/NMOD capital/NN/6/NMOD province/NN/4/PMOD " +
  		"the/DT/8/NMOD Alberta/NNP/6/NMOD ././2/P"); // dep parse
  
  // This is a nominal compound noun phrase 
  GenlexExample nounCompoundExample = GenlexExample.parseFrom("" +
      "concept:citylocatedinstate,/en/albion_michigan,/en/michigan#####" +
      "/en/albion_michigan,albion###/en/michigan,michigan#####" +
  		"/en/albion_michigan,concept:everypromotedthing,concept:location,concept:abstractthing,concept:city,concept:geopoliticalorganization,concept:geopoliticalentity,concept:agent,concept:humanagent,concept:geopoliticallocation,concept:organization###" +
  		"/en/michigan,concept:everypromotedthing,concept:location,concept:abstractthing,concept:geopoliticalorganization,concept:geopoliticalentity,concept:agent,concept:stateorprovince,concept:humanagent,concept:geopoliticallocation,concept:organization#####" +
  		"albion,/en/albion_michigan,7,7@@@michigan,/en/michigan,9,9@@@@@" +
  		"Map/NNP/10/DEP of/IN/1/NMOD how/WRB/5/ADV to/TO/5/VMOD get/VB/2/PMOD " + 
  		"to/TO/5/ADV Albion/NNP/6/PMOD ,/,/7/P Michigan/NNP/7/NMOD ././0/ROOT");
  
  // An example of a transitive verb and how it interacts with its subject / object.
  GenlexExample verbSbjObjExample = GenlexExample.parseFrom("" +
  		"concept:fatherofperson,/en/abraham,/en/isaac#####" +
  		"/en/abraham,abraham###/en/isaac,isaac#####" +
  		"/en/abraham,concept:person,concept:everypromotedthing,concept:agent,concept:male,concept:humanagent###" + 
  		"/en/isaac,concept:person,concept:everypromotedthing,concept:agent,concept:male,concept:humanagent#####" +
  		"abraham,/en/abraham,7,7@@@isaac,/en/isaac,9,9@@@@@" +
  		"God/NNP/2/SBJ grants/VBZ/0/ROOT his/PRP$/4/NMOD wish/NN/2/OBJ " +
  		",/,/2/P and/CC/2/CC Abraham/NNP/8/SBJ has/VBZ/2/COORD Isaac/NNP/8/OBJ " +
  		"././2/P");
  
  // An example of a transitive verb and how it interacts with its prepositional phrase.
  GenlexExample verbSbjPrepExample = GenlexExample.parseFrom("" +
  		"concept:personattendsschool,/m/0bmf4h3,/en/columbia_university#####" +
  		"/m/0bmf4h3,terry belanger###/en/columbia_university,columbia university#####" +
  		"/m/0bmf4h3,concept:everypromotedthing,concept:person,concept:agent,concept:humanagent###" +
  		"/en/columbia_university,concept:person,concept:everypromotedthing,concept:school,concept:location,concept:abstractthing,concept:writer,concept:agent,concept:university,concept:humanagent,concept:academicfield,concept:organization#####" +
  		"terry belanger,/m/0bmf4h3,1,2@@@columbia university,/en/columbia_university,8,9@@@@@" +
      "Terry/NNP/2/NMOD Belanger/NNP/3/SBJ founded/VBD/0/ROOT " +
      "RBS/NNP/3/OBJ in/IN/3/ADV 1983/CD/5/PMOD at/IN/3/ADV Columbia/NNP/9/NMOD " +
      "University/NNP/7/PMOD ././3/P");
  
  // An example of a noun-noun prepositional phrase.
  GenlexExample nounExample = GenlexExample.parseFrom("" +
  		"concept:citylocatedincountry,/en/ahmedabad,/en/india#####" +
  		"/en/ahmedabad,ahmedabad###/en/india,india#####" + 
  		"/en/ahmedabad,concept:location,concept:city,###" +
  		"/en/india,concept:everypromotedthing,concept:location,concept:abstractthing," +
  				"concept:geopoliticalorganization,concept:geopoliticalentity,concept:agent,concept:country," +
  				"concept:humanagent,concept:geopoliticallocation,concept:organization" +
  		"#####ahmedabad,/en/ahmedabad,1,1@@@india,/en/india,8,8@@@@@" +
  		"Ahmedabad/NNP/2/SBJ is/VBZ/0/ROOT also/RB/2/ADV the/DT/6/NMOD " +
  		"textile/JJ/6/NMOD city/NN/2/PRD of/IN/6/NMOD India/NNP/7/PMOD ././2/P");
  
  // Parse of a simple preposition.
  GenlexExample prepExample = GenlexExample.parseFrom("" +
  		"concept:bookwriter,/en/blankets,/en/craig_thompson#####" +
  		"/en/blankets,blankets###/en/craig_thompson,craig thompson#####" +
  		"/en/blankets,concept:everypromotedthing,concept:abstractthing,concept:book,concept:creativework###" +
  		"/en/craig_thompson,concept:person,concept:everypromotedthing,concept:writer,concept:agent,concept:humanagent#####" +
  		"blankets,/en/blankets,3,3@@@craig thompson,/en/craig_thompson,5,6@@@@@" +
  		"First/NNP/2/SBJ is/VBZ/0/ROOT Blankets/NNP/4/AMOD by/IN/2/PRD Craig/NNP/6/NMOD Thompson/NNP/4/PMOD ././2/P");
  
  
  /**
   * The expected total of 4 equals one entry per surface name and type pair. /en/alberta has one
   * name and two types (2 entries), and /en/canada has two names, canada and CA, with one type (2
   * entries).
   */
  @Test
  public void testInitializeArguments() {
    Set<String> lexiconEntries = GenlexDepParse.initializeArguments(noRelationExample);
    
    assertEquals(4, lexiconEntries.size());
    assertTrue(lexiconEntries.contains("\"alberta\",\"N{0}\",\"0 concept:everypromotedthing\",\"concept:everypromotedthing 1 /en/alberta\""));
    assertTrue(lexiconEntries.contains("\"CA\",\"N{0}\",\"0 concept:country\",\"concept:country 1 /en/canada\""));
  }
  
  /**
   * "has" (token 8) heads both linked entities, with Abraham as SBJ and Isaac as OBJ. Its single
   * entry therefore makes the subject argument 1 and the object argument 2 of
   * concept:fatherofperson. "grants" heads neither entity, and the expected set has no entry for
   * it.
   */
  @Test
  public void testInitializeVerbsSbjObj() {
    Set<String> lexiconEntries = GenlexDepParse.initializeVerbs(verbSbjObjExample);
    assertEquals(1, lexiconEntries.size());
    
    String entry = Iterables.getOnlyElement(lexiconEntries);
    assertEquals("\"has\",\"((S{0}\\NP{1}){0}/NP{2}){0}\",\"0 concept:fatherofperson\",\"concept:fatherofperson 1 1\",\"concept:fatherofperson 2 2\"", entry);
  }
  
  /**
   * Belanger is the SBJ of "founded" (token 3), while Columbia University attaches through "at"
   * (token 7, ADV of founded). That yields a verb entry taking a PP and a separate entry for "at"
   * passing its NP through. "in" also hangs off founded, but it governs 1983, which is not linked;
   * the expected count of 2 leaves no entry for it.
   */
  @Test
  public void testInitializeVerbsSbjPrep() {
    Set<String> lexiconEntries = GenlexDepParse.initializeVerbs(verbSbjPrepExample);
    assertEquals(2, lexiconEntries.size());
    
    assertTrue(lexiconEntries.contains("\"founded\",\"((S{0}\\NP{1}){0}/PP{2}){0}\",\"0 concept:personattendsschool\",\"concept:personattendsschool 1 1\",\"concept:personattendsschool 2 2\""));
    assertTrue(lexiconEntries.contains("\"at\",\"(PP{1}/NP{1}){0}\",\"0 at\""));
  }
  
  /**
   * "city" is the PRD of "is", and "of India" modifies it. Both expected entries pair "city" with
   * a type of the first argument /en/ahmedabad, one each for concept:city and concept:location.
   */
  @Test 
  public void testInitializeNoun() {
    Set<String> lexiconEntries = GenlexDepParse.initializeNouns(nounExample);
    
    assertEquals(2, lexiconEntries.size());
    assertTrue(lexiconEntries.contains("\"city\",\"N{0}\",\"0 concept:city\""));
    assertTrue(lexiconEntries.contains("\"city\",\"N{0}\",\"0 concept:location\""));
  }

  /**
   * "by" (token 4) heads both Blankets (AMOD) and Thompson (PMOD). The two expected entries give
   * the same concept:bookwriter semantics with an N-modifier category and an NP-modifier category.
   * The println only shows the generated set while the test runs.
   */
  @Test 
  public void testInitializePreposition() {
    Set<String> lexiconEntries = GenlexDepParse.initializePrepositions(prepExample);
    
    System.out.println(lexiconEntries);
    assertEquals(2, lexiconEntries.size());
    assertTrue(lexiconEntries.contains("\"by\",\"((N{1}\\N{1}){0}/N{2}){0}\",\"0 concept:bookwriter\",\"concept:bookwriter 1 1\",\"concept:bookwriter 2 2\""));
    assertTrue(lexiconEntries.contains("\"by\",\"((NP{1}\\NP{1}){0}/NP{2}){0}\",\"0 concept:bookwriter\",\"concept:bookwriter 1 1\",\"concept:bookwriter 2 2\""));
  }
}
