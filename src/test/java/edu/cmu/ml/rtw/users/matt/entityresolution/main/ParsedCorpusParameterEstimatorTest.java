/*
 * Checks the counting step of ParsedCorpusParameterEstimator by calling
 * incrementFromParsedDocuments directly. The test writes one gzipped part whose single line is a
 * path, a title and the parsed article, and builds a category map with three teams and one player,
 * plus the NP mapping from the fixture. It then counts category features only, saves the category
 * parameters, and reads the team and player files back to check the counts. A single Dictionary is
 * shared by the mapping, the parameters and the readers, so feature indices agree from start to
 * end.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import static org.junit.Assert.assertEquals;

import edu.cmu.ml.rtw.users.matt.FixedPaths;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.WikipediaEntityFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.EntityParamFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.EntityParams;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.SemanticParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The work of ParsedCorpusParameterEstimator (whose main saves only from a shutdown hook): counts
 * the semantic features of a gzipped part of parsed documents into category parameters, which
 * are saved and read back in the parameter file format.
 */
public class ParsedCorpusParameterEstimatorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsFeaturesForTheCategoriesOfEveryCandidateEntity() throws Exception {
    File part = tmp.newFile("part-0.gz");
    Writer writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(part)), "UTF-8");
    String xml = FixedPaths.read(new File(FixedPaths.class.getResource("Wes_Gardner.stanford").toURI()));
    // Newlines are stripped so that the whole XML stays in the third tab-separated field of one
    // line.
    writer.write("baseball/Wes_Gardner\tWes_Gardner\t" + xml.replace("\n", "") + "\n");
    writer.close();
    File mappingFile = tmp.newFile("nps_to_wiki.txt");
    try (InputStream in = FixedPaths.class.getResourceAsStream("nps_to_wiki.txt")) {
      // REPLACE_EXISTING is required because newFile has already created the empty file, and
      // Files.copy would otherwise fail with FileAlreadyExistsException.
      Files.copy(in, mappingFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    Map<String, String> categories = new HashMap<String, String>();
    for (String team : new String[] {"boston_red_sox", "san_diego_padres", "toronto_blue_jays"}) {
      categories.put(team, "baseball_team");
    }
    categories.put("wes_gardner", "baseball_player");
    // Entities whose names are keys of this map get that category, so each team's features count
    // toward baseball_team.
    EntityFactory factory = new WikipediaEntityFactory(categories);
    Dictionary dict = new Dictionary();
    NpToEntityMapping mapping = NpToEntityMapping.fromFile(mappingFile, factory, dict);
    SemanticParameters params = SemanticParameters.lazyFromDirectory("/dev/null/", dict, new Entity("NULL_ENTITY", null));
    // Makes the estimator fill only per-category parameters, which are what saveCategoryParams
    // writes.
    params.setUseCategoriesOnly(true);

    ParsedCorpusParameterEstimator.incrementFromParsedDocuments(params, part, dict, mapping, factory);
    String out = tmp.newFolder("params").getPath() + "/";
    params.saveCategoryParams(out);

    // Each category is saved as a plain text file named after it, with "_CATEGORY" appended.
    EntityParams teams = new EntityParamFactory().fromPlainTextFile(new File(out + "baseball_team_CATEGORY"), dict);
    int proper = dict.getIndex("proper-head");
    // "Sox" is counted twice as a proper head and "Padres" once, matching how many times each team
    // is named in the article.
    assertEquals(2, teams.getCount(proper, dict.getIndex("Sox")));
    assertEquals(1, teams.getCount(proper, dict.getIndex("Padres")));
    // "the team" can be any of three teams, all in this category.
    assertEquals(3, teams.getCount(dict.getIndex("common-head"), dict.getIndex("team")));
    // The player's head words go to the player category only, so the team file has no count for
    // "Gardner", while the player file below has 2.
    assertEquals(0, teams.getCount(proper, dict.getIndex("Gardner")));
    EntityParams players = new EntityParamFactory().fromPlainTextFile(new File(out + "baseball_player_CATEGORY"), dict);
    assertEquals(2, players.getCount(proper, dict.getIndex("Gardner")));
  }
}
