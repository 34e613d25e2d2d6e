package edu.cmu.ml.rtw.micro.train;

import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.junit.After;
import org.junit.Assert;

/**
 * Shared harness for the job tests. A test loads the properties and builds a scratch nell dir
 * under the temp directory. It then stages fixtures, runs a Hadoop Tool locally, and compares
 * part-r-00000 line by line with an expected file.
 */
public class MicroNellTestBase {
  String workingDir;
  String localNellDir;
  String hdfsNellDir;
  String propsFilePath;
  Properties p;
  String prefix;
  String output;
  String expectedFile;
  
  @After
  public void tearDown() {
    // Clears Ontology state after every test, so the next prefix or class starts fresh.
    Ontology.reset();
  }
  
  public void initProps(String prefix) {
    propsFilePath = getFilePath(prefix + ".conf.properties");
    p = PropertiesLoader.loadProps(propsFilePath);
    // Remove the setting for using a contexts file so tests don't depend on that config setting
    p.remove("training.useContextsFile");
  }
  
  // requiredFilesProp can be a comma separated list of required files to copy over to set up test
  // environment
  public void setUpNellDir(String requiredFilesProp) throws Exception {
    // Set up the nell dir
    workingDir = System.getProperty("java.io.tmpdir") + "/microNellTest";
    // This fixed path is shared by every test and wiped on each setup, so two tests cannot run
    // against it at the same time.
    File d = new File(workingDir);
    FileUtils.deleteDirectory(d);
    // mkdir creates only the last level, so the temp directory itself must exist.
    d.mkdir();
    
    String nellDir = p.get("training.nellDir");
    localNellDir = workingDir + "/" + nellDir;
    hdfsNellDir = workingDir + "/hdfs/" + nellDir;
    new File(localNellDir).mkdir();
    if (requiredFilesProp != null) {
      if (p.get(requiredFilesProp) != null) {
        String[] files = p.get(requiredFilesProp).split(",");
        for (String f : files) {
          // Try to find the required file. Some may have HDFS files rather than local files
          String path = null;
          try {
            path = getFilePath(f);
          } catch(Exception e) {
            System.err.println(e);
          }
          if (path != null) {
            // Copy the file over (a file under onto/ needs its folder)
            new File(localNellDir + "/" + f).getParentFile().mkdirs();
            FileUtility.copyFile(path, localNellDir + "/" + f);
          }
        }
      }
    }
    
    // Reset the base directories (local and HDFS)
    p.setProperty("training.localBaseDir", workingDir);
    // Both base dirs point into workingDir before the properties are saved, so the job reads and
    // writes only inside the scratch tree.
    p.setProperty("training.hdfsBaseDir", workingDir + "/hdfs");
    
    // Save a properties file that has the relevant info for the phase
    PropertiesLoader.saveProps(p, workingDir + "/conf.properties");
  }
  
  public void checkTestOutput(int res) throws Exception {
    // Check that the test succeeded
    Assert.assertEquals(0, res);
    checkOutput(output, expectedFile);
  }
  
  public int launchLocalJob(Tool runnable, String[] args)
      throws Exception {
    Configuration conf = new Configuration();
    // Local filesystem and local job runner, so the "hdfs" tree is an ordinary directory under
    // workingDir.
    conf.set("fs.default.name", "file:///");
    conf.set("mapred.job.tracker", "local");
    conf.set("microNell.workingDirZip", localNellDir + ".zip");
    runnable.setConf(conf);
    int res = runnable.run(args);
    // This runs before checkOutput, so the ".new" copy exists even when the comparison then fails.
    if (res == 0) {
      // Move the actual output over to where its expected file will be for a new test
      FileUtility.copyFile(output, expectedFile + ".new");
    }
    return res;
  }
  
  /** Check that the output file matches the expected output line by line.
   */
  public void checkOutput(String outputFile, String expectedFile) throws Exception {
    BufferedReader out = new BufferedReader(new FileReader(outputFile));
    try {
      BufferedReader exp = new BufferedReader(new FileReader(expectedFile));
      try {
        String str1 = out.readLine();
        String str2 = exp.readLine();
        while (str1 != null && str2 != null) {
          Assert.assertEquals(str2, str1);
          str1 = out.readLine();
          str2 = exp.readLine();
        }
        // Catches output that is a strict prefix of the expected file, or the reverse.
        Assert.assertTrue("expected and output files not same length", (str1 == null && str2 == null));
      } finally {
        exp.close();
      }
    } finally {
      out.close();
    }
  }
  
  String getFilePath(String fileName) {
    try {
      // The name resolves against the package of the runtime class. A missing resource returns
      // null, and the resulting exception is wrapped with the file name.
      return getClass().getResource(fileName).getPath();
    } catch (Exception e) {
      throw new RuntimeException("Error locating file: " + fileName, e);
    }
  }
}
