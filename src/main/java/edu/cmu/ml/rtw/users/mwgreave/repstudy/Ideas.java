/*
 * Trial run of naive Bayes category labeling on one fixed dataset under WSpace.data(). It builds a
 * label alphabet from WSpace.categories() and loads correct labels through an Evaluator. Each line
 * of a gzipped all-pairs file is piped into a feature vector and printed. Instances are split
 * 85/15, the first part trains NaiveBayes and the second is classified, and the micro- and
 * macro-averaged summaries come from the same Evaluator. A recursive helper collects every file
 * under given directories.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.PrintInputAndTarget;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Alphabet;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.cpl.NaiveBayes;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Ideas {
  
  protected static Logger log = Logger.getLogger(Ideas.class);
  
	public static void main(String[] args) throws IOException {
    log.setLevel(Level.DEBUG); 
    log.info("\n\n\n\t\t\tS T A R T I N G\n\n\n");
    String base = WSpace.data() + "cat/freebase_eval_10/";
    String allpairs = base + "cat_pairs_np-idx.txt.gz";
    String contextplus = base + "cat_contexts_plus.txt.gz";
    log.info("There are " + WSpace.countAllPairsInstances(allpairs) + " nounphrases in the allpairs data.");
    Alphabet labelAlph = new Alphabet();
    for (String l : WSpace.categories()) {
      labelAlph.lookupIndex(l, true);
    }
    log.info("making evaluator");
    Evaluator eval = new Evaluator(labelAlph, WSpace.freebaseCategoryDir(), WSpace.categoryAncestors());
    // Each instance becomes a feature vector built against labelAlph and is then printed with its
    // target by PrintInputAndTarget.
    Pipe instancePipe = new SerialPipes(new Pipe[]{ new CharSequence2NELLFeatureVector(labelAlph), new PrintInputAndTarget()} );
    
    InstanceList ilist = new InstanceList(instancePipe);    
     
    ilist.addThruPipe(new GZippedFileLineIterator(allpairs));
    // Split by proportion: about 85 percent for training (ilists[0]) and 15 percent for testing
    // (ilists[1]).
    InstanceList[]  ilists   = ilist.split(new double[] {.85, .15});
    
    
    log.info("Running naive bayes training.");
    // The classifier's label alphabet is built from the label values in the evaluator's
    // correct-label map, separate from labelAlph used by the feature pipe.
    Alphabet labels = new Alphabet();
    for (String label : eval.ent2CorLbls.values()) {
      labels.lookupIndex(label, true);
    }
    NaiveBayes nb = new NaiveBayes(labels, instancePipe.getDataAlphabet(), null, null, 1.0, 50, true);
    // The evaluator passed to both training and classification is also the source of the summaries
    // logged below.
    nb.train(ilists[0], eval);
    log.info("Classifying");
    nb.classify(ilists[1], 0.85, null, eval);
    
    log.info("Evaluation:");
    Evaluator.Summary s = eval.microAveraged();
    log.info(s);
    s = eval.macroAveraged();
    log.info(s);
    
    log.info("\n\n\n\t\t\t\tF I N I S H E D\n\n\n");
	}
  /**
   * directories should be directories of "directorized" categories
   * @param directories
   * @return all files found beneath the given directories
   */
  public static Set<File> recurseFileTree(File[] directories) {
    // A TreeSet orders files by path, and files reached through overlapping directories are
    // counted once.
    Set<File> fileList = new TreeSet<File>();
    for (File fi : directories) {
      recurseFileTree_help(fileList, fi);
    }
    return fileList;
  }

  public static void recurseFileTree_help(Set<File> fileList, File fi) {
    if (fi.isFile()) {
      fileList.add(fi);
    } else {
      File[] children = fi.listFiles();
      // listFiles returns null for a path that is neither a file nor a readable directory, so such
      // entries are skipped.
      if (children == null) {
        return;
      }
      for (File f : children) {
        recurseFileTree_help(fileList, f);
      }
    }
  }
}
