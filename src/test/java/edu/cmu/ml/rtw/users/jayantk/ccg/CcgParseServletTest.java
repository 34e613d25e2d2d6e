package edu.cmu.ml.rtw.users.jayantk.ccg;

import static edu.cmu.ml.rtw.users.jayantk.Jobs.data;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jayantkrish.jklol.ccg.supertag.FrequencySupertagger;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.pra.on_demand.PRARMI;
import edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory;
import edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl;
import edu.cmu.ml.rtw.users.jayantk.extract.GenlexDepParseMalt;
import edu.cmu.ml.rtw.users.jayantk.extract.TrainCcgWeakSup;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CcgParseServletTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Process jetty;

  private String get(int port, String query) throws Exception {
    InputStream in = new URL("http://127.0.0.1:" + port + query).openStream();
    String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    in.close();
    return s;
  }

  @After
  public void stop() throws Exception {
    if (jetty != null) {
      jetty.destroy();
      jetty.waitFor();
    }
    KbManipulation.closeDBs();
    Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl.properties", null);
    Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory.properties", null);
  }

  /**
   * The servlet in Jetty, hosted by the shipped web.xml in a run folder holding its models, parses a
   * POS-tagged sentence with a trained model, tagging mentions through the KB service; the same
   * host answers JSON0 queries from the run folder's KB.
   */
  @Test
  public void servletParsesATaggedSentence() throws Exception {
    // A parser model and a supertagger trained on the test data
    File lexicon = tmp.newFile(), rules = tmp.newFile(), entities = tmp.newFile();
    GenlexDepParseMalt.main(new String[] {"--data", data("genlex-malt.txt"), "--equivalences", data("equivalences.txt"),
        "--ontology", data("ontology.txt"), "--lexiconOut", lexicon.getPath(), "--rulesOut", rules.getPath(),
        "--entityOut", entities.getPath(), "--ccgbankLexicon", data("ccgbank-lexicon.csv")});
    File ccg = tmp.newFolder("ccg"), model = new File(ccg, "parser.ser"), supertagger = new File(ccg, "supertagger.ser");
    TrainCcgWeakSup.main(new String[] {"--output", model.getPath(), "--ontology", data("ontology.txt"),
        "--entityLexicon", entities.getPath(), "--semanticLexicon", lexicon.getPath(),
        "--typeCategoryMap", data("type-categories.txt"), "--lexicon", data("ccgbank-lexicon.csv"), "--rules", data("ccg-rules.csv"),
        "--weakSupData", data("weaksup.txt"), "--iterations", "1", "--disallowPredicateWordDependencies"});
    FrequencySupertagger.main(new String[] {"--trainingData", data("ccgbank-trees.txt"), "--syntaxMap",
        data("syntax-map.txt"), "--output", supertagger.getPath()});

    // The KB query service on a small city KB and the seed KB of README's start, through RMI on this machine
    String kb = new File(tmp.getRoot(), "working_kb.tch").getPath();
    KbManipulation.setDbFilePath(kb, false);
    KBfromTextFile.kbFromRTWPutValueTheoCommands(
        new File(getClass().getResource("/edu/cmu/ml/rtw/clustering/city_kb.tcf").toURI()).getPath());
    KBfromTextFile.kbFromRTWPutValueTheoCommands(new File("src/main/resources/run/seed_kb.tcf").getPath());
    KbManipulation.closeDBs();
    int rmiPort;
    try (ServerSocket s = new ServerSocket(0)) { rmiPort = s.getLocalPort(); }
    Properties service = new Properties();
    service.put("kb", kb);
    service.put("modelSets", "kbonly");
    service.put("rmiPort", "" + rmiPort);
    Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIImpl.properties", service);
    Properties client = new Properties();
    client.put("rmiPort", "" + rmiPort);
    Properties.setPerFileOverride("edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory.properties", client);
    PRARMIFactory.properties = Properties.loadFromClassName(PRARMIFactory.class.getName());
    Thread t = new Thread(() -> PRARMIImpl.main(new String[] {"server"}));
    t.setDaemon(true);
    t.start();
    PRARMI pra = null;
    for (int i = 0; i < 100 && pra == null; i++) {
      try { pra = PRARMIFactory.getPRARMI(); } catch (RuntimeException e) { Thread.sleep(200); }
    }
    assertNotNull(pra);

    // The host, started in the run folder as README says; it finds the KB service by the folder's settings
    FileUtility.writeListToFile(Arrays.asList("rmiPort=" + rmiPort),
        new File(tmp.getRoot(), "edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory.properties"));
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    File log = new File(tmp.getRoot(), "jetty.log");
    jetty = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "org.mortbay.jetty.Main", "127.0.0.1:" + port,
        "-webapp", new File("src/main/webapp").getAbsolutePath())
        .directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
    boolean up = false;
    for (int i = 0; i < 300 && jetty.isAlive() && !up; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) { up = true; } catch (IOException e) { Thread.sleep(200); }
    }
    assertTrue(FileUtility.readFileIntoString(log.getPath()), up);

    // README's example: the KB's mentions, typed by the type category map, and the trained verb give
    // one tree over the sentence and a logical form with its relation
    String html = get(port, "/parse?q=Sidney/NNP+Crosby/NNP+played/VBD+for/IN+Penguins/NNPS");
    assertTrue(html, html.startsWith("HTML:\n<div class=\"outputDiv\">"));
    assertTrue(html, html.contains("<ul><li>S[dcl]{0} [Sidney, Crosby, played, for, Penguins]"));
    assertTrue(html, html.contains("<span class=\"pred\">concept:athleteplaysforteam</span>(<span class=\"arg\">sidney crosby</span>, <span class=\"arg\">penguins</span>)"));
    // A word no lexicon has: the answer holds the sentence but no parse
    html = get(port, "/parse?q=ran/VBD");
    assertTrue(html, html.contains("<span class=\"sentence\">ran</span>"));
    assertFalse(html, html.contains("Syntactic Tree"));
    String json = get(port, "/json0?ent1=pittsburgh&predicate=city");
    assertTrue(json, json.startsWith("{\"kind\":\"NELLQueryDemoJSON0\",\"items\":[{\"ent1\":\"concept:city:pittsburgh\""));
  }
}
