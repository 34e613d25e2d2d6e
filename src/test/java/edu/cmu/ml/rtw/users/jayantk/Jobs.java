package edu.cmu.ml.rtw.users.jayantk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the jobs of users/jayantk on the small data in src/test/resources for the tests. */
public class Jobs {

  /** The path of a test resource of this package tree, e.g. "ontology.txt" or "cobot/words.csv". */
  public static String data(String name) {
    return new File(Jobs.class.getResource("/edu/cmu/ml/rtw/users/jayantk/" + name).getPath()).getPath();
  }

  /** Runs a main that ends with System.exit in its own JVM; returns its output. */
  public static String runInJvm(Class<?> mainClass, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), mainClass.getName()));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(process.waitFor(120, TimeUnit.SECONDS));
    assertEquals(output, 0, process.exitValue());
    return output;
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
