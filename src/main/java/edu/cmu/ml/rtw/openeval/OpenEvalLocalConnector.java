/*
 * Runs OpenEval in-process for two jobs. retrain rebuilds the working directory and training data,
 * then trains one model per predicate on a fixed-size thread pool, oldest models first.
 * scoreInstance borrows a loaded model for the instance's predicate, evaluates the instance, and
 * parses a probability and provenance out of the textual result. Loaded models are pooled per
 * predicate in modelLists, while modelCounts caps how many are created and records failed loads as
 * -1. retrain must run before any model is loaded, since it refuses once modelCounts is non-empty.
 */
package edu.cmu.ml.rtw.openeval;

import OpenEval.Shared.bscFunctions;
import OpenEval.factEvaluator.Train.trainSimpleIterative;
import OpenEval.factEvaluator.parseAndExtract.retTestResult;
import OpenEval.factEvaluator.test.bernoulli.testBernoulliStatic;
import OpenEval.user.userInfo;

import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.ml.rtw.users.msamadi.constructTrainingData;
import edu.cmu.ml.rtw.users.msamadi.trainData;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs OpenEval in-process to train predicate models and to score instances with them.
 */
public class OpenEvalLocalConnector {
  
  private static final Logger log = 
      Logger.getLogger(OpenEvalLocalConnector.class);

  protected final String oeUser = "NELL";
  /**
   * Written into userpass.txt on the line after each predicate name during retrain.
   */
  protected final String oePassword = "test";
  
  protected Properties properties;
  protected boolean verboseLogging;
  protected String oeHomeDir;
  protected int numThreads;
  /**
   * A value of zero or less means no time limit, because retrain only checks the limit when this
   * is positive.
   */
  protected double maxTrainHours;
  /**
   * Per-predicate pools of idle loaded models. A model is taken out by getTestStaticObj and put
   * back by releaseTestStaticObj, so one model is never used by two threads at once.
   */
  protected Map<String, List<testBernoulliStatic>> modelLists = new HashMap<String, List<testBernoulliStatic>>();
  /**
   * Per predicate, the number of models created so far, or -1 once a load has failed. After a
   * failure, every later request for that predicate returns null without trying to load again.
   */
  protected Map<String, Integer> modelCounts = new HashMap<String, Integer>();
  /**
   * Caps the number of models created for each predicate, so that no more than numThreads models
   * per predicate are ever in memory.
   */
  protected Integer maxNumTestStaticObjs = null; // set from numThreads in the constructor
  
  /**
   * Trains the OpenEval model for a single predicate.
   */
  protected class TrainRunnable implements Runnable {
    protected String predicate; 
    
    public TrainRunnable(String predicate) {
      this.predicate = predicate;
    }

    /**
     * Any failure during training, including an Error, is logged as fatal and ends the whole JVM
     * with exit code 1, rather than only ending this pool thread.
     */
    public void run() {
      try {
        Timer t = new Timer();
        t.start();
        long totalMemory = Runtime.getRuntime().totalMemory() / (1024*1024);
        long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / (1024*1024);
        log.info("Training " + predicate + "..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

        // To instantiate a userInfo object and train the model.
        userInfo userInfoObj = new userInfo(predicate, "test");
        userInfoObj.setShowExtractedFeatures(false);
        userInfoObj.setShouldMergeSteps( false );
        userInfoObj.setSearchEngineName("Google3");
        // noTrainingIter and noPages are passed to callEachCatRel along with the literal 15000 and
        // false.
        int noTrainingIter=1;
        int noPages=20;
        // Sets a global OpenEval parameter that is shared by all training threads, not just this
        // predicate.
        bscFunctions.gParam.setSVMKernelType(0);
        trainSimpleIterative trainObj = new trainSimpleIterative(userInfoObj, null, -1, -1);
        trainObj.callEachCatRel(noTrainingIter, noPages, 15000, false);
        log.info("Training " + predicate + " took " + t.getElapsedTimeFracHr());
      } catch (Throwable e) {
        log.fatal("run() for " + predicate, e);
        System.exit(1);
      }
    }
  }
  
  /**
   * @param pred The predicate name.
   * @return null if the model could not be loaded, a testBernoulliStatic object otherwise.
   */
  protected testBernoulliStatic loadTestStaticObj(String pred) {
    // A FileNotFoundException is treated as "no model exists for this predicate" and gives null.
    // Any other failure is wrapped and rethrown to the caller.
    try {
      log.info("Loading a new model for " + pred + "...");
      userInfo userInfoObj = new userInfo(pred, "test");
      userInfoObj.setSearchEngineName("Google3");
      
      return new testBernoulliStatic(userInfoObj, null);
    } catch (FileNotFoundException e) {
      log.info("Failed to load model for " + pred, e);
      return null;
    } catch (Throwable e) {
      throw new RuntimeException("loadTestStaticObj(" + pred + ")", e);
    }
  }
  
  /**
   * Returns an idle pooled model if one exists. Otherwise it creates a new one while the
   * predicate's count is below maxNumTestStaticObjs. Otherwise it polls the pool every 500 ms
   * until another thread releases a model. It returns null when an earlier load for the predicate
   * failed (count -1). For example, with numThreads 2, the first two concurrent callers each load
   * a model and a third caller waits.
   */
  protected testBernoulliStatic getTestStaticObj(String pred) {
    try {
      List<testBernoulliStatic> list = null;
      // The pool list is created under the modelLists lock, so concurrent first requests for a
      // predicate share one list. Later access locks only that list.
      synchronized (modelLists) {
        list = modelLists.get(pred);
        if (list == null) {
          list = new ArrayList<testBernoulliStatic>();
          modelLists.put(pred, list);
        }
      }
      synchronized (list) {
        if (list.size() > 0) {
          return list.remove(list.size() - 1);
        }
      }
      boolean createNew = false;
      synchronized (modelCounts) {
        Integer num = modelCounts.get(pred);
        if (num == null) {
          num = 1;
          modelCounts.put(pred, num);
          // The count is raised before the slow load happens, so other threads see the slot as
          // taken and do not start a duplicate load.
          createNew = true;
          log.info("Number of loaded models for " + pred + " now " + num + " and creating another");
        } else if (num < 0) {
          return null;
        } else if (num < maxNumTestStaticObjs) {
          modelCounts.put(pred, num = num + 1);
          createNew = true;
          log.info("Number of loaded models for " + pred + " now " + num + " and creating another");
        } else {
          log.info("Number of loaded models for " + pred + " now " + num);
        }
      }
      if (createNew) {
        testBernoulliStatic model = loadTestStaticObj(pred);
        if (model == null) {
          log.info("Got null model for " + pred);
          synchronized (modelCounts) {
            // Marking the predicate -1 makes later callers return null at once instead of retrying
            // a load that failed.
            modelCounts.put(pred, -1);
          }
        }
        log.info("Got a loaded model for " + pred);
        return model;
      }
      while (true) {
        synchronized (list) {
          if (list.size() > 0) {
            return list.remove(list.size() - 1);
          }
        }
        log.debug("Waiting for an OpenEval predictor for " + pred + " to become available...");
        Thread.sleep(500);
      }
    } catch (Throwable e) {
      throw new RuntimeException("getTestStaticObj(" + pred + ")", e);
    }
  }
  
  /**
   * Gives a model back to its predicate's pool for reuse. A null model is ignored. The pool list
   * must already exist, which holds for any model obtained from getTestStaticObj.
   */
  protected void releaseTestStaticObj(testBernoulliStatic ours, String pred) {
    if (ours != null) {
      List<testBernoulliStatic> list;
      synchronized (modelLists) {
        list = modelLists.get(pred);
      }
      synchronized (list) {
        list.add(ours);
      }
    }
  }

  /**
   * Walks the tree depth-first and deletes every empty regular file. It returns the number
   * deleted, which is 0 when dir is missing or is not a directory.
   */
  protected int deleteZeroLengthCacheFilesRecur(File dir) {
    int numDeleted = 0;
    if ((!dir.exists()) || (!dir.isDirectory())) {
      return numDeleted;
    }
    for (File file : dir.listFiles()) {
      if (file.isDirectory()) {
        numDeleted += deleteZeroLengthCacheFilesRecur(file);
      } else if (file.length() == 0) {
        log.info("Deleting zero-length cache file " + file);
        file.delete();
        ++numDeleted;
      }
    }
    return numDeleted;
  }
  
  protected void deleteZeroLengthCacheFiles() {
    String cacheDir = oeHomeDir + "/htmlCache";
    int numDeleted = deleteZeroLengthCacheFilesRecur(new File(cacheDir));
    if (numDeleted > 0) {
      log.warn(
          "Deleted a total of " + numDeleted + " zero-length files from OpenEval's " + cacheDir +
          " directory.  If that is a large number, it might be worth " +
          "checking the logs to verify that previous runs have not been hitting " +
          "timeouts from the search engine or something like that.");
    }
  }
  
  /**
   * Copies the working directory template into the OpenEval home directory.
   */
  protected void initializeWorkingDir() {
    try {
      String oeWorkingDirTemplate = properties.getProperty("oeWorkingDirTemplate");
      if (oeWorkingDirTemplate == null) {
        throw new RuntimeException("No oeWorkingDirTemplate defined in properties.");
      }
      
      // The template is copied over oeHomeDir, so OpenEval starts each retrain from the template's
      // files.
      FileUtility.copyDirectory(new File(oeWorkingDirTemplate), new File(oeHomeDir));
      
      // Delete zero-length cache files so they are not reused as cached pages.
      deleteZeroLengthCacheFiles();
    } catch (Exception e) {
      throw new RuntimeException("initializeWorkingDir()", e);
    }
  }
  
  public OpenEvalLocalConnector(Properties properties) {
    try {
      this.properties = properties;
      // numThreads sets both the size of the training pool and the per-predicate model cap. Both
      // default to 1.
      numThreads = properties.getPropertyIntegerValue("numThreads", 1);
      maxTrainHours = properties.getPropertyDoubleValue("maxTrainHours", -1.0);
      verboseLogging = properties.getPropertyBooleanValue("verboseLogging", true);
      maxNumTestStaticObjs = numThreads;

      // OpenEval.properties must define OpenEvalHome. Otherwise construction fails with a
      // RuntimeException.
      Properties oeProperties = Properties.loadProperties("OpenEval.properties", true);

      oeHomeDir = oeProperties.getProperty("OpenEvalHome");
      if (oeHomeDir == null) {
        throw new RuntimeException("No OpenEvalHome defined in OpenEval.properties");
      }
    } catch (Exception e) {
      throw new RuntimeException("OpenEvalLocalConnector()", e);
    }
  }
  
  /**
   * Returns null when no model can be loaded or when evaluation yields null. It returns NaN with
   * empty provenance when there is no "prob: " line. Otherwise it returns the parsed probability,
   * with the provenance as tab-separated snippet and URL pairs. The score becomes NaN whenever no
   * provenance could be parsed.
   */
  public Pair<Double, String> scoreInstance(Instance instance) {
    try {
      testBernoulliStatic ours = getTestStaticObj(instance.getPredicate().asString());
      if (ours == null) {
        return null;
      }
      retTestResult resObj;
      
      // Relations are passed as "arg1,arg2", categories as just arg1
      try {
      if (instance.getArg2() != null) {
        resObj = ours.evaluateSingleInstanceTime(instance.getArg1() + "," +
            instance.getArg2(), instance.getPredicate().asString(), 20, 1L);
      } else {
        resObj = ours.evaluateSingleInstanceTime(instance.getArg1(),
            instance.getPredicate().asString(), 20, 1L);
      }
      } finally {
      // The release sits in finally, so the model goes back to the pool even if evaluation throws.
      // Without it, waiting callers for this predicate could block forever.
      releaseTestStaticObj(ours, instance.getPredicate().asString());
      }
      if (resObj == null) {
        return null;
      }
      
      String response = resObj.toString("Reasons");
      
      int pos = response.indexOf("prob: "); // this is case-sensitive
      if (pos < 0) {
        // No probability found in the response
        if (verboseLogging) {
          log.debug("Empty response for " + instance);
        }
        return new Pair<Double, String>(Double.NaN, "");
      }
      pos += "prob: ".length();
      // The score is the text between "prob: " and the next newline. For example, "prob: 0.87\n"
      // gives 0.87.
      int pos2 = response.indexOf("\n", pos);
      String scoreStr = response.substring(pos, pos2);
      double score = Double.parseDouble(scoreStr);
      if (verboseLogging) {
        log.debug("Score for " + instance + " had OpenEval score " + score);
      }
      
      // The provenance is a tab-separated list alternating snippets and their URLs.
      final int maxProvLength = 10000;
      String prov = "";
      try {
        // Each pass takes the text after the next ")" as a snippet up to its link, then the href
        // value as the URL. Passes continue until no ")" remains, a link is malformed, or prov
        // reaches maxProvLength characters.
        for (; prov.length() < maxProvLength; ) {
          pos = response.indexOf(")", pos);
          if (pos < 0) {
            break;
          }
          ++pos;
          
          // Url is supposed to be the next thing
          int urlPos = pos;
          // URLs may also appear inside the snippet text, so skip ahead until the href is
          // followed by the sequence '"> Link </a>'.
          for (;;) {
            urlPos = response.indexOf("<a href=\"", urlPos);
            if (urlPos < 0) {
              log.warn("Missing URL after Reason in OpenEval response: " + response.substring(pos));
              // With no href left, the snippet runs to the end of the response. The closing-quote
              // search then starts past the end and fails, which ends the loop.
              urlPos = response.length() - 1;
              break;
            }
            int pos3 = response.indexOf("\">", urlPos);
            if (pos3 < 0) {
              log.warn("Missing '\">' after URL in OpenEval response: " + response.substring(urlPos));
              // Leaves the inner loop with urlPos at this href even though its '">' is missing.
              // The URL is then still read from it.
              break;
            }
            if (response.substring(pos3, pos3 + 12).equals("\"> Link </a>")) {
              break; // found something good
            }
            // The next search starts at the '">' just found, so the same href is not matched
            // again.
            urlPos = pos3; // String wasn't there, try a new position
          }
          // Tabs and every kind of line break are turned into spaces, so each snippet stays a
          // single field of the tab-separated provenance.
          String snippet = response.substring(pos, urlPos).replace("\t", " ").replace("\n", " ").replace("\r", " ").replace("\u0085", " ").replace("\u2028", " ").replace("\u2029", " ");
          if (prov.length() + snippet.length() > maxProvLength) {
            // Cuts the snippet so prov plus the snippet fits maxProvLength including "...". For
            // example, with prov at 9990 characters and a 20-character snippet, keepLength is 7,
            // so 7 characters plus "..." are added. The URL and tab that follow can still push
            // prov past the limit.
            int keepLength = maxProvLength - prov.length() - 3;
            if (keepLength < 0) {
              keepLength = 0;
            }
            snippet = snippet.substring(0, keepLength) + "...";
          }
          // The URL is the href attribute value
          pos = urlPos + "<a href=\"".length();
          pos2 = response.indexOf("\"", pos);
          if (pos2 < 0) {
            log.warn("Missing closing quote in OpenEval response after position" + pos + ": " + response);
            break;
          }
          String url = response.substring(pos, pos2);
          if (prov.length() > 0) {
            prov += "\t";
          }
          prov += snippet + "\t" + url;
        }
      } catch (Exception e) {
        // A parse error keeps whatever provenance was built before it. The score is still
        // returned, unless prov is empty.
        log.error("Exception parsing OE output", e);
      }
      if (prov.equals("")) {
        // Clamp to NaN if there is no provenance.
        log.warn("Clamping OpenEval score " + score + " to NaN due to empty provenance for " + instance);
        score = Double.NaN;
      }
      return new Pair<Double, String>(score, prov);
    } catch (Throwable e) {
      throw new RuntimeException("scoreInstance(" + instance + ")", e);
    }
  }

  /**
   * Regenerates the training data and retrains the models.  This method may be slow to return.
   * It refuses to run once any models have been loaded.
   */
  public synchronized void retrain() {
    try {
      synchronized (modelCounts) {
        // Retraining replaces the model files on disk. Models already loaded into the pools would
        // then no longer match those files.
        if (modelCounts.size() > 0) {
          throw new RuntimeException("Not implemented: retraining models after any have been loaded");
        }
      }
      initializeWorkingDir();
      
      String tdDir = oeHomeDir + "/workspaceJAVA/FactEvaluator/DATA/all";
      String tdDirPredicates = tdDir + "/Predicates"; 
      // The shared data directory is deleted and recreated, so no stale training files from an
      // earlier run remain.
      File f = new File(tdDir); FileUtility.deleteDirectory(f); f.mkdirs();
      f = new File(tdDirPredicates); f.mkdirs();
      new File(tdDir+"/Test").mkdirs();
      log.info("Constructing training data for relations...");
      trainData td = constructTrainingData.getDataForRelations(null, 50, 150);
      log.info("Saving training data for relations...");
      constructTrainingData.saveAsOpenEvalFiles(td, 5000, tdDir, 50, 300, 0.8, "rel");
      log.info("Constructing training data for categories...");
      td = constructTrainingData.getDataForCategories(null, 50, 150);
      log.info("Saving training data for categories...");
      constructTrainingData.saveAsOpenEvalFiles(td, 5000, tdDir, 50, 300, 0.8, "cat");
      // that has already created the set of files listPredicates_cat.txt and listPredicates_rel.txt too.
      td = null;
      List<String> predLines = new ArrayList<String>();
      predLines.addAll(FileUtility.readFileIntoList(tdDir + "/listPredicates_cat.txt"));
      predLines.addAll(FileUtility.readFileIntoList(tdDir + "/listPredicates_rel.txt"));
      // They might look like:
      //  acquired, f,1-0_s,3-0_d,1-8_cd,NP AC MONEY MAC MONB FINB FinServB
      new File(oeHomeDir + "/workspaceJAVA/FactEvaluator/UsersInfo").mkdirs(); // so we can write a userpass.txt file into it
      
      // userpass.txt gets one predicate-name line followed by one oePassword line for every
      // predicate set up below.
      PrintStream ps = new PrintStream(oeHomeDir + "/workspaceJAVA/FactEvaluator/UsersInfo/userpass.txt");
      // Oldest models first
      PriorityQueue<Pair<String, Long>> predQueue = new PriorityQueue<Pair<String, Long>>(11, new Comparator() {
          public int compare(Object o1, Object o2) {
            return -  ((Pair<String, Long>) o1).getRight().compareTo(((Pair<String, Long>) o2).getRight());
          }
        });
      Long curTime = new Date().getTime();
      try {
      for (String predLine : predLines) {
        // The "posneg" header line in the category listing is skipped.
        if (predLine.equals("posneg")) {
          continue; // ignore this part of the category listing
        }
        // The predicate name is the text before the first ", ". A line with no ", " makes
        // substring throw, and retrain fails.
        String pred = predLine.substring(0, predLine.indexOf(", "));

        // Set up a folder to hold it
        String newDir = oeHomeDir + "/workspaceJAVA/FactEvaluator/DATA/" + pred;
        String newDirPredicates = newDir + "/Predicates";
        File g = new File(newDir); g.mkdirs();
        g = new File(newDirPredicates); g.mkdirs();
        new File(newDir + "/Test").mkdirs();
        new File(newDir + "/classifiers").mkdirs();
        String modelDir = newDir + "/conceptVectors";
        new File(modelDir).mkdirs();
        String modelFile = modelDir + "/CV-" + pred;
        Long age = curTime - new File(modelFile).lastModified();
        predQueue.add(new Pair<String, Long>(pred, age));
        
        // Move the data in.  It will only be training data -- since the above code only made that.
        FileUtility.copyFile(tdDirPredicates + "/posTr" + pred + ".txt", newDirPredicates + "/posTr" + pred + ".txt");
        FileUtility.copyFile(tdDirPredicates + "/negTr" + pred + ".txt", newDirPredicates + "/negTr" + pred + ".txt");

        // Create a file called listPredicates.txt with this format:
        {
          // Each predicate directory gets its own listing: the "posneg" header and then that
          // predicate's single line.
          PrintStream ps2 = new PrintStream(newDir + "/listPredicates.txt");
          ps2.println("posneg"); // header line that will be ignored
          ps2.println(predLine);
          ps2.close();
        }
        
        ps.println(pred);
        ps.println(oePassword);
      }
      } finally {
      ps.close();
      }

      ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(numThreads);
      
      Timer t = new Timer();
      t.start();
      // Every second, one new predicate is submitted while fewer than numThreads tasks are active.
      // The loop ends when the queue is empty or maxTrainHours has passed. Tasks already running
      // are not stopped.
      for (;;) {
        if (maxTrainHours > 0) {
          double timeSoFar = t.getElapsedMin() / 60.0;
          if (timeSoFar > maxTrainHours) {
            log.info("Hit the time limit of " + maxTrainHours + " hours.  Not scheduling any further predicates to be trained.");
            break;
          }
        }
        if (threadPool.getActiveCount() < numThreads) {
          Pair<String, Long> pair = predQueue.poll();
          if (pair == null) {
            break;
          }
          String pred = pair.getLeft();
          Long age = pair.getRight();
          // An age equal to curTime means the model file had lastModified 0, which is the case
          // when the file does not exist.
          if (age.equals(curTime)) {
            log.info(pred + " has never been trained");
          } else {
            // Milliseconds are integer-divided by 8,640,000, a tenth of a day, and then divided by
            // 10.0, which gives days to one decimal. For example, 172,800,000 ms gives 20, then
            // 2.0 days.
            double ageInDays = pair.getRight() / (24L * 3600 * 100) / 10.0;
            log.info(pred + " was last trained " + String.format("%.1f", ageInDays) + " days ago.");
          }
          threadPool.execute(new TrainRunnable(pair.getLeft()));
        }
        
        // sleep for a short time until the next check
        Thread.sleep(1000);
      }
      // shutdown lets the queued and running training tasks finish. The loop then blocks, checking
      // every 10 seconds, until all of them have ended.
      threadPool.shutdown();
      try {
        while (!threadPool.awaitTermination(10, TimeUnit.SECONDS)) {
        }
      } catch (InterruptedException e) {
        log.error("Interrupted!", e);
      }

    } catch (Throwable e) {
      throw new RuntimeException("retrain()", e);
    }
  }
}
