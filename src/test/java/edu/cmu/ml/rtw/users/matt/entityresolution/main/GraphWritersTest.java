/*
 * Runs the CreatePraGraph and CreateGraphChiGraph mains on the three parsed article fixtures,
 * which FixedPaths copies to the fixed home paths the mains read and removes again in tearDown.
 * praEdges places the documents, the ready list and the NP mapping, runs CreatePraGraph into a
 * temporary folder with any extra arguments, and returns the lines of pra_edges.tsv. The GraphChi
 * test first builds the PRA edges, then places the full Wikipedia inputs and compares the GraphChi
 * edge count with counts taken from the PRA edges.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.users.matt.FixedPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CreatePraGraph and CreateGraphChiGraph on the three parsed articles. */
public class GraphWritersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Records every file and directory it creates so that cleanUp can delete them, last first.
   */
  private final FixedPaths paths = new FixedPaths();

  @After
  public void tearDown() {
    paths.cleanUp();
  }

  /**
   * The range arguments are appended after the base flags; with none given, the main uses its
   * default range of documents.
   */
  private List<String> praEdges(String... range) throws Exception {
    String base = "/home/user1/data/wikipedia/baseball/";
    for (String doc : FixedPaths.DOCS) paths.put(doc, base + "merged_stanford/" + doc);
    paths.put("ready_list.txt", base + "ready_list.txt");
    paths.put("nps_to_wiki.txt", "/home/user1/wikipedia_mapping/mapping_files/nps_to_wiki.txt");
    File out = new File(tmp.getRoot(), "pra");
    List<String> args = new ArrayList<String>(Arrays.asList("-w", "-d", out.getPath() + "/"));
    args.addAll(Arrays.asList(range));
    CreatePraGraph.main(args.toArray(new String[0]));
    return Files.readAllLines(new File(out, "pra_edges.tsv").toPath());
  }

  @Test
  public void praGraphLinksTokensDependenciesAndCandidateEntities() throws Exception {
    List<String> edges = praEdges();
    // Token nodes are named document:position:word, and the first token of d1 is at position 1.
    assertTrue(edges.contains("in_doc\tc$d1:1:Wes\tc$d1"));
    // Each edge is also written in reverse, with the relation name prefixed by an underscore.
    assertTrue(edges.contains("_in_doc\tc$d1\tc$d1:1:Wes"));
    assertTrue(edges.contains("d:nsubj\tc$d1:3:pitched\tc$d1:2:Gardner"));
    assertTrue(edges.contains("_d:nsubj\tc$d1:2:Gardner\tc$d1:3:pitched"));
    // The candidate entities of a mention come from the NP mapping.
    assertTrue(edges.contains("can_refer_to\tc$d1:2:Gardner\tc$wes_gardner"));
    // "team" (sentence 2, after the 9 tokens of sentence 1) can be any of three teams.
    assertEquals(3, edges.stream().filter(e -> e.startsWith("can_refer_to\tc$d1:13:team\t")).count());
  }

  @Test
  public void praGraphTakesNumDocsListLinesFromTheStartLine() throws Exception {
    // One document, the second in the list (the Blue Jays).
    List<String> edges = praEdges("-s", "2", "-n", "1");
    // Takes the distinct document nodes, which are the third field of in_doc edges; "-s 2 -n 1"
    // must yield exactly one.
    assertEquals(1, edges.stream().filter(e -> e.startsWith("in_doc\t")).map(e -> e.split("\t")[2]).distinct().count());
  }

  @Test
  public void graphChiGraphHasThePraEdgesOneWayPlusTokenTypes() throws Exception {
    List<String> pra = praEdges();
    // Places the inputs that the GraphChi writer reads; these use different home paths from the
    // ones praEdges filled, so nothing is placed twice.
    paths.wikipediaBaseball();
    File out = new File(tmp.getRoot(), "chi");
    CreateGraphChiGraph.main(new String[] {"-w", "-d", out.getPath()});
    List<String> chi = Files.readAllLines(new File(out, "graph_chi_edges.tsv").toPath());

    // The GraphChi file holds each forward PRA edge once plus one extra edge per token, so with F
    // non-underscore edges and T in_doc edges it has F + T lines, each a pair of numeric ids.
    long forward = pra.stream().filter(e -> !e.startsWith("_")).count();
    long tokens = pra.stream().filter(e -> e.startsWith("in_doc\t")).count();
    assertEquals(forward + tokens, chi.size());
    for (String edge : chi) assertTrue(edge, edge.matches("\\d+\t\\d+"));
  }
}
