/*
 * Builds integer vocabularies for noun phrases (NPs) and contexts from corpus count files, then
 * re-encodes the NP–context co-occurrence file as length-delimited protocol buffer records keyed
 * by those integers. main first gathers seed instances and seed patterns from the knowledge base
 * so that seeds pass the frequency cut-offs. readNPs and readContexts then fill four Tokyo Cabinet
 * hash databases, a string-to-ID and an ID-to-string map per vocabulary, and also write plain
 * lexicon files. writeProtoBufferFile needs both vocabularies filled first, since it looks every
 * string up to get its ID. The databases are shared static state, opened at class load and closed
 * by closeDBs.
 */
package edu.cmu.ml.rtw.logisticregression;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.proto.NPContextPB;
import edu.cmu.ml.rtw.util.files.BufferedFileReader;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import tokyocabinet.HDB;

public class LogisticRegressionAllPairsPreprocessor {
  
  static final Logger log = Logger.getLogger(LogisticRegressionAllPairsPreprocessor.class);
  
  private static final String PREPROCESS_OUT_DIR = "/home/nelluser/gec_data/";
  
  private static final String PREPROCESS_OUT_PATH = PREPROCESS_OUT_DIR + "lbp_processed.txt";
  private static final String NP_OUT_PATH = PREPROCESS_OUT_DIR + "np_lexicon.txt";
  private static final String CONTEXT_OUT_PATH = PREPROCESS_OUT_DIR + "context_lexicon.txt";
  private static final String CONTEXT_DF_PATH = PREPROCESS_OUT_DIR + "category_context_docfreqs.txt";

  static final String PATH_TO_ALL_PAIRS_DATA = "/nell/data/all-pairs-dir/all-pairs-2010-02-11/";

  /**
   * Each line holds an NP, then tab-separated entries of the form "context -#- count".
   */
  static final String ALL_PAIRS_DATA_FILE =
      PATH_TO_ALL_PAIRS_DATA + "cat_pairs_np-idx.txt";
  static final String PATH_TO_NP_FILE =
      PATH_TO_ALL_PAIRS_DATA + "cat_nps.txt";
  static final String PATH_TO_CONTEXT_FILE =
      PATH_TO_ALL_PAIRS_DATA + "cat_contexts.txt";
  
  /**
   * Shared by every method here; the string-to-ID maps hold 4-byte integers read back with
   * bytesToInt, while the ID-to-string maps use the decimal ID text as key.
   */
  static HDB npStringToIntDB = new HDB();
  static HDB contextStringToIntDB = new HDB();
  static HDB npIntToStringDB = new HDB();
  static HDB contextIntToStringDB = new HDB();

  static {
    // Old database files are removed on class load so every run starts with empty vocabularies and
    // IDs restart at 0.
    try {
      FileUtility.deleteFile(PREPROCESS_OUT_DIR + "np_int_to_string.tch");
      FileUtility.deleteFile(PREPROCESS_OUT_DIR + "np_string_to_int.tch");
      FileUtility.deleteFile(PREPROCESS_OUT_DIR + "contexts_int_to_string.tch");
      FileUtility.deleteFile(PREPROCESS_OUT_DIR + "contexts_string_to_int.tch");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // The first argument is the bucket array size, set large for tens of millions of records; -1
    // keeps the library defaults for alignment and free-block pool, and 0 sets no options.
    npStringToIntDB.tune(30000000, -1, -1, 0);
    contextStringToIntDB.tune(30000000, -1, -1, 0);
    
    npIntToStringDB.tune(30000000, -1, -1, 0);
    contextIntToStringDB.tune(30000000, -1, -1, 0);

    // Opening happens here at class load, so the databases are usable before main calls any
    // reader; OCREAT recreates the files just deleted.
    openDB(PREPROCESS_OUT_DIR + "np_string_to_int.tch", npStringToIntDB);
    openDB(PREPROCESS_OUT_DIR + "contexts_string_to_int.tch", contextStringToIntDB);
    openDB(PREPROCESS_OUT_DIR + "np_int_to_string.tch", npIntToStringDB);
    openDB(PREPROCESS_OUT_DIR + "contexts_int_to_string.tch", contextIntToStringDB);
  }

  /**
   * Turns the library's false return into an exception carrying its error message, so a failed
   * open stops the run instead of leaving a closed handle.
   */
  private static void openDB(String path, HDB db) {
    if (!db.open(path, HDB.OWRITER | HDB.OCREAT)) {
      int ecode = db.ecode();
      throw new RuntimeException("open error: " + HDB.errmsg(ecode));
    }
 
  }

  private static void closeDB(HDB db) {
    if (!db.close()) {
      int ecode = db.ecode();
      throw new RuntimeException("close error: " + HDB.errmsg(ecode));
    }
  }

  /**
   * Must run after writeProtoBufferFile; closing flushes each hash database to its file.
   */
  public static void closeDBs() {
    closeDB(npStringToIntDB);
    closeDB(contextStringToIntDB);
    closeDB(npIntToStringDB);
    closeDB(contextIntToStringDB);
  }


  public LogisticRegressionAllPairsPreprocessor() {
  }
  
  /**
   * Each kept NP gets the next consecutive ID from 0, so the returned count is also one past the
   * highest ID.
   */
  private static int readNPs(Set<String> seeds) {
    int npCount = 0;
    log.info("Reading NP file: " + PATH_TO_NP_FILE);
    try {
      BufferedWriter bw = new BufferedWriter(new FileWriter(NP_OUT_PATH));
      BufferedFileReader bfr = new BufferedFileReader(PATH_TO_NP_FILE);
      String line;
      int count = 0;
      while ( (line = bfr.readLine()) != null) {
        String[] tokens = line.split("\t");
        // Fragments matching these patterns, strings made only of digits and punctuation, and
        // strings shorter than 3 characters are dropped even if they are seeds.
        if (tokens[0].matches("trail [A-Z].*") ||
            tokens[0].matches("[A-Z][A-Z][A-Z] Note") ||
            tokens[0].matches("[,0-9:_\\-()\\[\\].]*") ||
            tokens[0].length() < 3) {
          continue;
        }

        // The second tab field is the corpus count; a line without it throws, and the exception is
        // rethrown as a RuntimeException.
        int c = Integer.parseInt(tokens[1]);
        // An NP is kept when its count exceeds 5000 or it is a seed instance, so rare seeds stay
        // in the vocabulary.
        if (c > 5000 || seeds.contains(tokens[0])) {
          count++;
          if (count % 5000000 == 0) log.info(count);

          String s = tokens[0];
          npStringToIntDB.addint(s, npCount++);
          // npCount was already post-incremented, so npCount-1 is the ID just stored; for the
          // first NP both maps record ID 0.
          npIntToStringDB.put((npCount-1) + "", s);
          bw.write(s);
          bw.newLine();
        }
      }
      bfr.close();
      bw.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
    return npCount;
  }
  
  /**
   * Works like readNPs with a lower threshold of 2500, using the seed extraction patterns as the
   * seed set; returns the number of contexts kept.
   */
  private static int readContexts(Set<String> seeds) {
    int contextCount = 0;
    log.info("Reading context file: " + PATH_TO_CONTEXT_FILE);
    try {
      BufferedWriter bw = new BufferedWriter(new FileWriter(CONTEXT_OUT_PATH));
      BufferedFileReader bfr = new BufferedFileReader(PATH_TO_CONTEXT_FILE);
      String line;
      int count = 0;
      while ( (line = bfr.readLine()) != null) {
        String[] tokens = line.split("\t");
        int c = Integer.parseInt(tokens[1]);
        if (c > 2500 || seeds.contains(tokens[0])) {
          // These exclusions are checked only after the threshold test, and they apply to seed
          // patterns as well.
          if (tokens[0].endsWith(" demo free _") || tokens[0].contains("demo Bejeweled"))
            continue;
          
          count++;
          if (count % 500000 == 0) log.info(count);
          contextStringToIntDB.addint(tokens[0], contextCount++);
          contextIntToStringDB.put((contextCount-1) + "", tokens[0]);
          bw.write(tokens[0]);
          bw.newLine();
        }
      }
      bfr.close();
      bw.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
    return contextCount;
  }
  
  /**
   * Reads the first four bytes as a little-endian int; for example bytes {0x2A, 0x01, 0, 0} give
   * 42 + 256 = 298.
   */
  private static int bytesToInt(byte[] b) {

    return (b[0] & 0xff) |
                 (b[1] & 0xff) << 8 |
                 (b[2] & 0xff) << 16 |
                 (b[3] & 0xff) << 24;
  }


  /**
   * The inverse of bytesToInt: 298 becomes {0x2A, 0x01, 0, 0}, least significant byte first.
   */
  private static byte[] intToBytes(int i) {
    byte[] b = new byte[4];

    b[0] = (byte) (i & 0xff);
    b[1] = (byte)((i >> 8) & 0xff);
    b[2] = (byte)((i >> 16) & 0xff);
    b[3] = (byte)((i >> 24) & 0xff);

    return b;
 }

  static TheoKB theoKB = new TheoKB();
  
  /**
   * Order matters: seeds must be collected before the readers run, and both vocabularies must
   * exist before writeProtoBufferFile looks strings up.
   */
  public static void main(String[] args) {

    Set<String> seeds = Sets.newHashSet();
    Set<String> seedPatterns = Sets.newHashSet();
    {
      // First initialize the theo KB
      theoKB.initializeTheo();
      theoKB.useKB("/home/nelluser/OntologyLearner/initial_kb.tch");
      Map<String, List<String>> positiveCategoryInstances = Maps.newHashMap();
      Map<String, List<String>> negativeCategoryInstances = Maps.newHashMap();
      // Only the map keys are used below; the instances from both maps become NP seeds.
      LogisticRegressionModelTrainer.getCategoryInstances(positiveCategoryInstances, negativeCategoryInstances);

      Set<RTWValue> categorySet = KbUtility.getTokenCategories(true);
      log.info("In CPL seed compatability mode");
      for (String k : positiveCategoryInstances.keySet()) {
        seeds.add(k);
        log.info("seed: " + k);
      }
      for (String k : negativeCategoryInstances.keySet()) {
        seeds.add(k);
        log.info("seed: " + k);
      }
      // Each category's seedExtractionPatterns value is gathered into one set; these patterns
      // become context seeds.
      for (RTWValue category : categorySet) {
        RTWListValue seedPatternsV = new RTWArrayListValue(KbManipulation.getValue("seedExtractionPatterns", category));
        if (seedPatternsV.size() > 0) {
          for (RTWValue v : seedPatternsV) {
            seedPatterns.add(v.asString());
            log.info("seed pattern: " + v.asString());
          }
        }
      }
    }

    int npCount = readNPs(seeds);
    log.info("Number of NPs: " + npCount);
    // Quick check of the NP round trip: string to ID via the first map, then ID text back to
    // string via the second.
    log.info("Microsoft ID: " + bytesToInt(npStringToIntDB.get("Microsoft".getBytes())));
    log.info(npIntToStringDB.get(bytesToInt(npStringToIntDB.get("Microsoft".getBytes())) + ""));


    int contextCount = readContexts(seedPatterns);
    log.info("Number of contexts: " + contextCount);
      
    log.info("companies like _ ID: " + bytesToInt(contextStringToIntDB.get("companies like _".getBytes())));

    writeProtoBufferFile();

    closeDBs();
    theoKB.deinitializeTheo();
  }
  
  /**
   * Streams the all-pairs file once, writing one record per known NP and counting, for each
   * context ID, how many entries across all lines name it.
   */
  private static void writeProtoBufferFile() {
    // Write as a protocol buffer
    log.info("Writing proto buffer file");

    // Context IDs run 0 to rnum-1 when each kept context string is distinct, so they index
    // contextCounts directly.
    int numContexts = (int)contextStringToIntDB.rnum();

    int[] contextCounts = new int[numContexts];

    try {

      BufferedFileReader bfr = new BufferedFileReader(ALL_PAIRS_DATA_FILE);
    
      OutputStream fos = new FileOutputStream(PREPROCESS_OUT_PATH);
      OutputStream bfw = new BufferedOutputStream(fos);
      String line;
      
      int lineCount = 0;
      while (( line = bfr.readLine())!= null) {
        
        lineCount++;
        if (lineCount % 250000 == 0) {
          log.info(lineCount);
        }
        
        String[] tokens = line.split("\t");
        // A line with no context entries is skipped, so such an NP gets no record.
        if (tokens.length < 2) continue;

        String entity = tokens[0];

        byte[] e = npStringToIntDB.get(entity.getBytes());

        if (e != null) {
          int entry = bytesToInt(e);  

          // The record holds the NP ID and two parallel lists, where position k of contextID pairs
          // with position k of count; an NP whose contexts are all unknown still gets a record
          // with empty lists.
          NPContextPB.NPContextCounts.Builder npContextCounts = NPContextPB.NPContextCounts.newBuilder();

          npContextCounts.setNpID(entry);

          for (int i = 1; i < tokens.length; i++ ) {
            // The context is the text before " -#- "; for "companies like _ -#- 12" it is
            // "companies like _".
            String context = tokens[i].substring(0, tokens[i].indexOf(" -#- "));
            
            if (context.equals("1")) continue; // skip entries whose context is "1"

            byte[] e2 = contextStringToIntDB.get(context.getBytes());
            
            if (e2 != null) {

              int entry2 = bytesToInt(e2);

              // The 5 skips the separator " -#- ", leaving "12" in the example above.
              String countString = tokens[i].substring(tokens[i].indexOf(" -#- ")+5);
              int count = Integer.parseInt(countString);
                
              npContextCounts.addContextID(entry2);
              npContextCounts.addCount(count);

              // Document frequency grows once per entry naming the context, whatever the pair's
              // count.
              contextCounts[entry2]++;
            }
          }
            
          NPContextPB.NPContextCounts c = npContextCounts.build();
          // Each record is written with a length prefix so a reader can split the stream back into
          // messages.
          c.writeDelimitedTo(bfw);
        } else {
          // Lines for NPs outside the vocabulary still add to context document frequencies, so
          // those counts cover the whole file and not only kept NPs.
          for (int i = 1; i < tokens.length; i++ ) {
            String context = tokens[i].substring(0, tokens[i].indexOf(" -#- "));
            
            if (context.equals("1")) continue; // skip entries whose context is "1"

            byte[] e2 = contextStringToIntDB.get(context.getBytes());
            
            if (e2 != null) {

              int entry2 = bytesToInt(e2);

              contextCounts[entry2]++;
            }
          }
        }
      }

      bfr.close();
      bfw.close();
      fos.close();
      
      BufferedWriter bw = new BufferedWriter(new FileWriter(CONTEXT_DF_PATH));
      
      // write the docfreqs
      for (int i = 0; i < numContexts; i++) {
        // Line i of the output holds the frequency for context ID i, matching the line order of
        // the context lexicon file.
        bw.write(contextCounts[i] + "");
        bw.newLine();
      }
      
      bw.close();
      
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Integer division by 1024*1024 truncates each figure to whole megabytes.
   */
  private static void printHeapInfo() {
    int mb = 1024*1024;

    //Getting the runtime reference from system
    Runtime runtime = Runtime.getRuntime();

    log.info("##### Heap utilization statistics [MB] #####");

    //Print used memory
    log.info("Used Memory:"
      + (runtime.totalMemory() - runtime.freeMemory()) / mb);

    //Print free memory
    log.info("Free Memory:"
      + runtime.freeMemory() / mb);

    //Print total available memory
    log.info("Total Memory:" + runtime.totalMemory() / mb);

    //Print Maximum available memory
    log.info("Max Memory:" + runtime.maxMemory() / mb);
  }

}
