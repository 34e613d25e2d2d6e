/*
 * Static helpers that read the knowledge base through KbManipulation and KbUtility and either
 * return collections or write tab-separated dumps to files. Each dump method opens its own
 * FileWriter, walks a KB iterator or the relation list, writes one line per item and closes the
 * writer at the end. The long scans print a running count to standard output every 10000 items.
 * main points the KB at a store file with setDbFilePath before calling a dump.
 */
package edu.cmu.ml.rtw.users.matt.util;

import edu.cmu.ml.rtw.kb.EntityIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class KbQuery {
  private static Logger log = Logger.getLogger(KbQuery.class);
  protected static Properties properties;
  
  /**
   * Walks every relation under relatedTo and emits one "relation --> flag" line per nrofvalues
   * entry, so a relation with several entries yields several lines and one with none yields
   * nothing.
   */
  public static Collection<String> getFunctionalRelations() {
    Collection<String> results = new ArrayList<String>();
    RTWValue rootRelation = KbManipulation.getValue("conceptRelation", "relatedTo").needScalar();
    EntityIterator rit = KbUtility.getRelationIterator(rootRelation);
    while (rit.hasNext()) {
      String relation = rit.next().asString();
      RTWLocation loc = KbManipulation.getValue("nrofvalues", relation);
      Iterator<RTWValue> iter = loc.iter().iterator();
      while (iter.hasNext()) {
        RTWValue v = iter.next();
        // A value equal to "any" is reported as false, every other value as true.
        if (v.equals("any")) {
          results.add(relation + " --> false");
        } else {
          results.add(relation + " --> true");
        }
      }
    }
    return results;
  }
  
  /**
   * Also echoes each instance to standard output as it is collected.
   */
  public static Collection<RTWValue> getCategoryInstances(RTWValue category) {
    Collection<RTWValue> results = new ArrayList<RTWValue>();
    Iterator<RTWValue> iter = KbUtility.getCategoryInstanceIterator(category, true, false, true);
    while (iter.hasNext()) {
      RTWValue v = iter.next();
      results.add(v);
      System.out.println(v);
    }
    return results;
  }
  
  /**
   * Writes relation, arg1 literal and arg2 literal per line for every concept-to-concept pair
   * under relatedTo, leaving out pairs listed in the test files under testDir; a null testDir
   * skips the exclusion.
   */
  public static void getNellSvoTable(
      String testDir, String outfile) throws IOException {
    System.out.println("Getting relation instances");
    Set<Pair<String, String>> testInstances =
        new HashSet<Pair<String, String>>();
    if (testDir != null) { 
      // testDir is joined by plain concatenation, so it must end with a path separator.
      String relationsFile = testDir + "relations_to_run.tsv";
      BufferedReader reader = new BufferedReader(new FileReader(relationsFile));
      String line;
      while ((line = reader.readLine()) != null) {
        // Relation names map to directory names by turning each slash into an underscore, so a/b
        // is read from a_b/testing.tsv.
        String relation = line.replace("/", "_");
        String relationFile = testDir + relation + "/testing.tsv";
        List<Pair<String, String>> instances =
            new FileUtil().readStringPairsFromFile(relationFile);
        testInstances.addAll(instances);
      }
      reader.close();
    }
    RTWValue root_relation =
        KbManipulation.getValue("conceptRelation","relatedTo").needScalar();
    RelationPairIterator rit = KbUtility.getRelationPairIterator(
        root_relation, true, false, true);
    int i = 0;
    System.out.println("Starting iteration");
    FileWriter writer = new FileWriter(outfile);
    while (rit.hasNext()) {
      ++i;
      if (i % 10000 == 0) {
        System.out.println(i);
      }
      RTWLocation pair = rit.next();
      String arg1 = pair.getPrimitiveEntity();
      RTWValue arg1V = KbManipulation.gpe(arg1);
      String relation = pair.lastAsSlot();
      RTWValue relationV = KbManipulation.gpe(relation);
      for (RTWValue arg2V : KbManipulation.getValue(relation, arg1).iter()) {
        String arg2 = arg2V.asString();
        // Only arguments that are concepts are written; literal-valued slots are skipped.
        if (!arg2.startsWith("concept")) {
          continue;
        }
        // Pairs from any relation's testing.tsv are excluded for every relation, since
        // testInstances does not record which relation they came from.
        if (testInstances.contains(new Pair(arg1, arg2))) {
          System.out.println(
              "Skipping relation between " + arg1 + " and " + arg2);
          continue;
        }
        // Writes the cross product of literals: 2 strings for arg1 and 3 for arg2 give 6 lines for
        // one pair.
        for (String arg1Literal : KbUtility.getLiteralStrings(arg1V, null)) {
          for (String arg2Literal :
               KbUtility.getLiteralStrings(arg2V, relationV)) {
            writer.write(relation + "\t" + arg1Literal + "\t" + arg2Literal + "\n");
          }
        }
      }
    }
    writer.close();
  }
  
  /**
   * Each output line is the entity id followed by its literal strings, tab separated; an entity
   * with no literals still gets a line with just its id.
   */
  public static void getNpConceptDump(String outfile) throws IOException {
    RTWValue rootCategory = KbManipulation.getValue("conceptCategory", "everyPromotedThing").needScalar();
    Iterator<RTWValue> cit = KbUtility.getExhaustiveCategoryInstanceIterator(rootCategory, true);
    int i = 0;   
    FileWriter writer = new FileWriter(outfile);
    while (cit.hasNext()) {
      ++i;
      if (i % 10000 == 0) {
        System.out.println(i);
      }
      RTWValue entity = cit.next();
      Collection<String> literals = KbUtility.getLiteralStrings(entity, null);
      writer.write(entity.asString());
      for (String literal : literals) {
        writer.write("\t" + literal);
      }
      writer.write("\n");
    }
    writer.close();
  }

  /**
   * One line per relation: the relation followed by each ancestor relation, tab separated.
   */
  public static void getRelationHierarchy(String outfile) throws IOException {
    FileWriter out = new FileWriter(outfile);
    for (RTWValue relation : KbUtility.getRelations(false)) {
      Set<RTWValue> ancestors = KbUtility.getAncestorRelations(relation);
      out.write(relation.asString());
      for (RTWValue ancestor : ancestors) {
        out.write('\t' + ancestor.asString());
      }
      out.write('\n');
    }
    out.close();
  }

  public static void getRelationInverses(String outfile) throws IOException {
    getRelationProperty(outfile, "inverse");
  }

  /**
   * One line per relation: the relation and the scalar value of the named property, such as
   * inverse, domain or range.
   */
  public static void getRelationProperty(String outfile, String propertyStr)
      throws IOException {
    FileWriter out = new FileWriter(outfile);
    for (RTWValue relation : KbUtility.getRelations(false)) {
      RTWValue property = KbManipulation.getValue(
          propertyStr, relation).needScalar();
      out.write(relation.asString() + "\t" + property.asString() + "\n");
    }
    out.close();
  }

  /**
   * outdir is concatenated directly with the file names, so it must end with a separator.
   */
  public static void getRelationDomainsAndRanges(String outdir)
      throws IOException {
    getRelationProperty(outdir + "domains.tsv", "domain");
    getRelationProperty(outdir + "ranges.tsv", "range");
  }

  /**
   * Prints concept pairs under canreferto; since the counter is checked before the pair is read,
   * it returns on the 100th step having printed from only the first 99 pairs.
   */
  public static void test() {
    RTWValue root_relation =
      KbManipulation.getValue("conceptRelation", "canreferto").needScalar();
    RelationPairIterator rit = KbUtility.getRelationPairIterator(
        root_relation, true, false, true);
    int i = 0;
    System.out.println("Starting iteration");
    while (rit.hasNext()) {
      ++i;
      if (i % 100 == 0) {
        System.out.println(i);
        return;
      }
      RTWLocation pair = rit.next();
      String arg1 = pair.getPrimitiveEntity();
      String relation = pair.lastAsSlot();
      for (RTWValue arg2 : KbManipulation.getValue(relation, arg1).iter()) {
        if (!arg2.asString().startsWith("concept")) {
          continue;
        }
        // The explicit newline plus println leaves a blank line after each entry.
        System.out.println(arg1 + "\t" + arg2.asString() + "\t" + relation + "\n");
      }
    }
  }

  public static void main(String[] args) throws Exception {
    String filename = "/dev/shm/NELL-830-kb.tch";
    KbManipulation.setDbFilePath(filename, true);
    // Runs only the concept dump against the store set on the previous line.
    getNpConceptDump("/home/kbuser/data/NELL_dumps/concepts_to_nps_830.tsv");
  }
}
