package edu.cmu.ml.rtw.users.jayantk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

import edu.cmu.ml.rtw.users.UsersJobs;

/** Runs the jobs of users/jayantk on the small data in src/test/resources for the tests. */
public class Jobs {

  /** The path of a test resource of this package tree, e.g. "ontology.txt" or "cobot/words.csv". */
  public static String data(String name) {
    return new File(Jobs.class.getResource("/edu/cmu/ml/rtw/users/jayantk/" + name).getPath()).getPath();
  }

  /** Runs a main that ends with System.exit in its own JVM; returns its output. */
  public static String runInJvm(Class<?> mainClass, String... args) throws Exception {
    return UsersJobs.runInJvm(new File("."), 0, Collections.<String>emptyList(), mainClass, args);
  }

  /** Runs a main in this JVM and returns what it printed to System.out. */
  public static String runCapturingOut(Main main) throws Exception {
    PrintStream original = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      main.run();
    } finally {
      System.setOut(original);
    }
    return bytes.toString("UTF-8");
  }

  public interface Main {
    void run() throws Exception;
  }
}
