package edu.cmu.ml.rtw.users.matt;

import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the test inputs at the fixed paths the mains read, and removes everything it created
 * (files and the directories it had to make, with whatever the run wrote into them).
 */
public class FixedPaths {
  private final List<File> made = new ArrayList<File>();

  /** Copies a resource of this package to the path; skips the test if something is already there. */
  public File put(String resource, String path) throws IOException {
    File file = new File(path);
    assumeFalse("already present: " + path, file.exists());
    dir(file.getParentFile().getPath());
    InputStream in = FixedPaths.class.getResourceAsStream(resource);
    try {
      Files.copy(in, file.toPath());
    } finally {
      in.close();
    }
    made.add(file);
    return file;
  }

  /** Makes the directory, remembering the topmost one that was missing. */
  public File dir(String path) {
    File dir = new File(path).getAbsoluteFile();
    File top = null;
    for (File d = dir; d != null && !d.exists(); d = d.getParentFile()) top = d;
    if (top != null) {
      assumeTrue("cannot create " + path, dir.mkdirs());
      made.add(top);
    }
    return dir;
  }

  public static final String[] DOCS = {
      "Wes_Gardner.stanford", "Toronto_Blue_Jays.stanford", "Boston_Red_Sox.stanford"};

  /** The inputs WikipediaConfiguration names: documents, lists, NP mapping, categories, KB. */
  public void wikipediaBaseball() throws IOException {
    String base = "/home/user/data/wikipedia/baseball/";
    for (String doc : DOCS) put(doc, base + "merged_stanford/" + doc);
    dir(base + "mentions");
    put("ready_list.txt", base + "ready_list.txt");
    put("hand_annotated_list.txt", base + "hand_annotated_list.txt");
    put("nps_to_wiki.txt", "/home/user/wikipedia_mapping/mapping_files/nps_to_wiki.txt");
    put("new_categories.tsv", "/home/user/better_wiki_categories/new_categories.tsv");
    put("baseball_matrix.tsv",
        "/home/user/data/graphchi/wikipedia_baseball_from_freebase/matrix/baseball_matrix.tsv");
  }

  public void cleanUp() {
    for (int i = made.size() - 1; i >= 0; i--) delete(made.get(i));
    made.clear();
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    if (children != null) for (File c : children) delete(c);
    f.delete();
  }

  public static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }
}
