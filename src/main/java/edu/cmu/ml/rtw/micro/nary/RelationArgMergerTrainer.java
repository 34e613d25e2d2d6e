/*
 * Trains a MALLET maximum-entropy classifier that labels pairs of argument spans from one sentence
 * with a relation and an ordered role pair, or NONE when they do not belong together. Each
 * tab-separated training line becomes positive instances from gold relation instances, plus NONE
 * instances from wrong predictions and sampled cross-instance pairs. train collects these per
 * sentence and caches them to disk, then runs 5-fold cross-validation over sentence ids so one
 * sentence's instances never span two folds. Features come from the pipe chain built by initPipe,
 * which reads static flags the constructor sets, so the constructor must run first. After
 * reporting pooled per-label precision, recall and F1, train fits a final model on all instances
 * and writes it with its weights, labels and features.
 */
package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.classify.Classification;
import cc.mallet.classify.ClassifierTrainer;
import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.classify.Trial;
import cc.mallet.classify.evaluate.ConfusionMatrix;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;

import edu.cmu.ml.rtw.micro.classify.MaxEntClassifier;
import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.io.KBPTrainingSentsReader;
import edu.cmu.ml.rtw.micro.nary.pipes.RelationInstanceRecognizerPipes;
import edu.cmu.ml.rtw.micro.patternbased.predict.InstanceRecognizer;
import edu.cmu.ml.rtw.pra.on_demand.LocallyCachedPRARMI;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.trove.TObjectIntHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class RelationArgMergerTrainer {
  static Logger log = Logger.getLogger(RelationArgMergerTrainer.class);

  Pipe pipe;		// Used to add features to the instances.
  LabelAlphabet targetDict;	// Labels
  Alphabet dataDict;		// Features
  /**
   * Unseeded, so the shuffled training order differs between runs, while fold assignment uses its
   * own fixed seed.
   */
  Random rand = new Random();
  /**
   * Instance count per label; filled while instances are built, then zeroed and reused in each
   * fold to record training and test counts.
   */
  TObjectIntHashMap<String> instCnts = new TObjectIntHashMap<String>();
  Properties p;
  /**
   * Static flags are shared with the static initPipe; they keep their defaults until a constructor
   * runs, and each new constructor overwrites them for the whole class.
   */
  boolean includeSingletonRelations=true;
  static boolean useContextFeats=true;
  static boolean useNPIdFeats=true;
  static boolean useExistingSplits=true;
  /**
   * When set, getInstancesFromSentence returns no instances and train only prints
   * KBPTrainingSentsReader.overlapMatrix, returning before any training.
   */
  public static boolean countGoldOverlap=false;
  /**
   * Probability of keeping each candidate non-singleton negative pair; 0.05 keeps about one in
   * twenty.
   */
  double sampleNegPerc = 0.05;

  String clsName = RelationArgMergerTrainer.class.getSimpleName();

  /**
   * A missing singleton list throws before any other setting is read; the parsed set goes into a
   * static field of RelationArgMerger, so it applies to every user of that class.
   */
  public RelationArgMergerTrainer(Properties p) {
    this.p = p;
    String singletonsStr = p.get("RelationArgMerger.singletonRelations");
    if (singletonsStr == null) {
      throw new RuntimeException("no comma-separated list of singleton relations in props file");
    }
    RelationArgMerger.singletons = new HashSet<String>(Arrays.asList(singletonsStr.split(",")));
    includeSingletonRelations = p.getPropertyBooleanValue(clsName + ".includeSingletonRelations");
    countGoldOverlap = p.getPropertyBooleanValue(clsName + ".countGoldOverlap");
    useContextFeats = p.getPropertyBooleanValue(clsName + ".useContextFeats");
    useNPIdFeats = p.getPropertyBooleanValue(clsName + ".useNPIdFeats");
    useExistingSplits = p.getPropertyBooleanValue(clsName + ".useExistingSplits");
    sampleNegPerc = p.getPropertyDoubleValue(clsName + ".sampleNegPerc");
  }

  /**
   * Chains feature pipes in order: dependency path always, then the optional context and
   * NP-content pipes, then one PRA pipe per entry of the PRAFeaturePipe.methods comma list and one
   * list-membership pipe per entry of the lexFiles list. A "NONE" entry stops its list, so any
   * entries after it are ignored.
   */
  public static Pipe initPipe(Properties p) {
    List<Pipe> subPipes = new ArrayList<Pipe>();
    subPipes.add(new RelationInstanceRecognizerPipes.DepPathPipe());
    if (useContextFeats) subPipes.add(new RelationInstanceRecognizerPipes.ContextFeaturesPipe());
    if (useNPIdFeats) subPipes.add(new RelationInstanceRecognizerPipes.NPContentPipe());
    String[] praMethods = p.get(RelationInstanceRecognizerPipes.PRAFeaturePipe.class.getSimpleName() +".methods").split(",");
    for (String method : praMethods) {
      if (method.equals("NONE")) break;
      // Each PRA pipe reads its single method from the shared Properties at construction, so the
      // key is set just before each pipe is built; afterwards p still holds the last method.
      p.setProperty(RelationInstanceRecognizerPipes.PRAFeaturePipe.class.getSimpleName()+".method", method);
      subPipes.add(new RelationInstanceRecognizerPipes.PRAFeaturePipe(p));
    }

    String[] lexFiles = p.get(RelationInstanceRecognizerPipes.InterArgumentTextListMembersip.class.getSimpleName() +".lexFiles").split(",");
    for (String lexFile : lexFiles) {
      if (lexFile.equals("NONE")) break;
      // Same pattern as above: one lexicon file per pipe, passed through the shared Properties.
      p.setProperty(RelationInstanceRecognizerPipes.InterArgumentTextListMembersip.class.getSimpleName()+".lexFile", lexFile);
      subPipes.add(new RelationInstanceRecognizerPipes.InterArgumentTextListMembersip(p));
    }

    return new SerialPipes(subPipes);
  }

  /**
   * Takes one tab-split line: parts[0] is the serialized sentence, parts[1] the gold BIO tags,
   * parts[2] the predicted BIO tags or the literal NONE. Returns labelled instances named by a
   * Belief. Their data is still null, except singleton positives, which are already piped; train
   * gives every instance a fresh vector later. Also raises instCnts for each label added and grows
   * targetDict.
   */
  List<Instance> getInstancesFromSentence(String[] parts) {
    List<Instance> ret = new ArrayList<Instance>();
    Sentence sent = Sentence.fromString(parts[0]);
    List<Belief> goldLabels =
        KBPTrainingSentsReader.getLabeledSpansFromBIOString(Arrays.asList(parts[1].split(" ")), sent);
    Map<Integer, Belief> goldInsts = KBPTrainingSentsReader.getGoldInsts(goldLabels, sent);
    List<Belief> predictedLabels = new ArrayList<Belief>();
    // Predicted labels are parsed only outside gold-overlap mode; in that mode the method returns
    // an empty list right after reading the gold labels.
    if (!countGoldOverlap) {
      // HACK: if predicted labels is empty (NONE), generate NONE candidates
      if (parts[2].equals("NONE")) {
        // The candidates are NPs that neither equal nor token-overlap either argument of the gold
        // instance keyed 0; each is wrapped as a one-span NONE Belief.
        Belief b = goldInsts.get(0);
        for (Span np : InstanceRecognizer.getNellNps(sent)) {
          if (!np.equals(b.getArg(0)) && !np.equals(b.getArg(1)) &&
              !np.tokenOverlaps(b.getArg(0)) && !np.tokenOverlaps(b.getArg(1))) {
            predictedLabels.add(new Belief("NONE", Arrays.asList(new Span[] { np }), 1.0, sent, ""));
          }
        }
      } else predictedLabels =
        KBPTrainingSentsReader.getLabeledSpansFromBIOString(Arrays.asList(parts[2].split(" ")), sent);
    }
    if (countGoldOverlap) return ret;
    // remove the predictedLabels identical to the goldLabels
    List<Belief> remove = new ArrayList<Belief>();
    // Gold predicates are rewritten to their first and third "__"-separated parts, so
    // "rel__x__role" becomes "rel__role"; a gold predicate needs at least three parts. Predicted
    // labels equal to a rewritten gold label are then dropped, so only the wrong predictions
    // remain as sources of negatives.
    for (Belief gl : goldLabels) {
      String[] a = gl.getPredicate().split("__");
      String relName = a[0];
      gl.setPredicate(relName + "__" + a[2]);
      for (Belief pl : predictedLabels) {
        if (gl.equals(pl)) remove.add(pl);
      }
    }
    predictedLabels.removeAll(remove);

    // add all the pairs as instances
    Set<Pair<Span, Span>> positives = new HashSet<Pair<Span, Span>>();    // set of positive span pairs
    Set<Pair<Span, Span>> negatives = new HashSet<Pair<Span, Span>>();    // set of negative span pairs
    for (Map.Entry<Integer, Belief> e : goldInsts.entrySet()) {
      Belief relInst = e.getValue();
      List<Span> args = relInst.getArgs();
      List<String> argRoles = relInst.getArgRoles();
      String relName = relInst.getPredicate();
      // A singleton relation has one argument, so the pair is that span with itself and the label
      // is the bare relation name.
      if (RelationArgMerger.singletons.contains(relName)) {
        // add input NPs as positive instances (for singletons)
        if (!includeSingletonRelations) continue;
        // add true label to dict
        targetDict.lookupIndex(relName, true);
        assert args.size() == 1 && argRoles.size() == 1;
        positives.add(Pair.create(args.get(0), args.get(0)));
        Belief b = new Belief(relInst.getPredicate(), Arrays.asList(new Span[] { args.get(0) }), 1.0, sent, null);
        b.setArgRoles(Arrays.asList(new String[] { argRoles.get(0) }));
        instCnts.adjustOrPutValue(relName, 1, 1);
        ret.add(pipe.instanceFrom(new Instance(new AugmentableFeatureVector(dataDict), targetDict.lookupLabel(relName), b, sent)));
        // add NONE instances for error cases
        for (Belief incorrectArg : predictedLabels) {
          String[] a = incorrectArg.getPredicate().split("__");
          if (!a[0].equals(relName)) continue;
          Pair<Span, Span> pr = Pair.create(incorrectArg.getArg(0), incorrectArg.getArg(0));
          if (!negatives.contains(pr) && !positives.contains(pr)) {
            negatives.add(pr);
            Belief negInst = new Belief("NONE", Arrays.asList(
                new Span[] { incorrectArg.getArg(0) }), 0.0, sent, null);
            negInst.setArgRoles(Arrays.asList(new String[] { incorrectArg.getPredicate() }));
            instCnts.adjustOrPutValue("NONE", 1, 1);
            ret.add(new Instance(null, "NONE", negInst, sent));
          }
        }
      } else {
        // add positive instances
        for (int i=0; i<args.size()-1; i++) {
          for (int j=i+1; j<args.size(); j++) {
            String role1 = argRoles.get(i);
            String role2 = argRoles.get(j);
            if (role1.equals(role2)) continue;
            Span arg1 = args.get(i);
            Span arg2 = args.get(j);
            // make role names in alphabetical order
            if (role1.compareTo(role2) > 0) {
              role1 = argRoles.get(j);
              role2 = argRoles.get(i);
              arg1 = args.get(j);
              arg2 = args.get(i);
            }
            String label = relName+"_" + role1 + "_"+role2;
            targetDict.lookupIndex(label, true);
            positives.add(Pair.create(arg1, arg2));
            Belief b = new Belief(relInst.getPredicate(), Arrays.asList(new Span[] { arg1, arg2 }), 1.0, sent, null);
            b.setArgRoles(Arrays.asList(new String[] { role1, role2 }));
            instCnts.adjustOrPutValue(label, 1, 1);
            ret.add(new Instance(null, label, b, sent));
          }
        }
      }
    }
    // add all negative instances
    for (Map.Entry<Integer, Belief> e : goldInsts.entrySet()) {
      Integer id = e.getKey();
      Belief relInst = e.getValue();
      List<Span> args = relInst.getArgs();
      List<String> argRoles = relInst.getArgRoles();
      String relName = relInst.getPredicate();
      if (RelationArgMerger.singletons.contains(relName)) continue;
      for (int i=0; i<args.size()-1; i++) {
        Span arg = args.get(i);
        String argRole = argRoles.get(i);
        // First source: the span of each remaining predicted label, unless it is the argument
        // itself; its predicted predicate becomes the second role.
        for (Belief incorrectArg : predictedLabels) {
          Pair<Span, Span> pr = Pair.create(args.get(i), incorrectArg.getArg(0));
          if (args.get(i).equals(incorrectArg.getArg(0)) || negatives.contains(pr) ||
              positives.contains(pr) || Math.random() > sampleNegPerc) continue;
          negatives.add(pr);
          Belief negInst = new Belief("NONE", Arrays.asList(new Span[] { args.get(i), incorrectArg.getArg(0) }),
              0.0, sent, null);
          negInst.setArgRoles(Arrays.asList(new String[] { argRoles.get(i), incorrectArg.getPredicate() }));
          instCnts.adjustOrPutValue("NONE", 1, 1);
          ret.add(new Instance(null, "NONE", negInst, sent));
        }
        // Second source: the arguments of other gold instances, skipping any span that is also an
        // argument of this instance.
        for (Map.Entry<Integer, Belief> e2 : goldInsts.entrySet()) {
          Integer id2 = e2.getKey();
          if (id == id2) continue;
          Belief relInst2 = e2.getValue();
          for (int k=0; k<relInst2.getArgs().size(); k++) {
            Span arg2 = relInst2.getArg(k);
            Pair<Span, Span> pr = Pair.create(arg, arg2);
            if (args.contains(arg2) || negatives.contains(pr) || positives.contains(pr) ||
                Math.random() > sampleNegPerc) continue;
            negatives.add(Pair.create(arg, arg2));
            Belief negInst = new Belief("NONE", Arrays.asList(new Span[] { arg, arg2 }), 0.0, sent, null);
            negInst.setArgRoles(Arrays.asList(new String[] { argRole, relInst2.getArgRoles().get(k) }));
            instCnts.adjustOrPutValue("NONE", 1, 1);
            ret.add(new Instance(null, "NONE", negInst, sent));
          }
        }
      }
    }
    return ret;
  }
    

  /**
   * Builds or loads per-sentence instances, cross-validates, reports scores, then trains and
   * writes the final model. It writes instsBySentId.ser and split.N.ser to the working directory.
   * With useExistingSplits it reuses those files when present, and then trainingFile is not read.
   */
  public void train(String trainingFile, String modelFile) throws Exception {
    Map<String, List<Double>> allF1scores = new HashMap<String, List<Double>>();
    Map<String, List<Double>> allPscores = new HashMap<String, List<Double>>();
    Map<String, List<Double>> allRscores = new HashMap<String, List<Double>>();
    Map<String, List<Double>> overallCnts = new HashMap<String, List<Double>>();
    // Runs once; scores are stored per run so the AVERAGE table below averages over runs.
    for (int r=0; r<1; r++) {
      // 'targetDict' holds the labels (i.e. the interpretations of arguments); targetDict is shared across folds
      targetDict = new LabelAlphabet();
      dataDict = new Alphabet();
      pipe = initPipe(p);
      // 'instsBySentId' : for each sentence; get constructed instances with the associated gold labels and the predicted labels.
      Map<Integer, List<Instance>> instsBySentId = new HashMap<Integer, List<Instance>>(); 
      Pipe dummyPipe = new SerialPipes();	// essentially does nothing, dummyPipe holds InstanceList; used for creating cross-validation set
      InstanceList trainData = new InstanceList(dummyPipe);   // list of sentence IDs

      // NONE is registered first in the fresh alphabet, so it holds label index 0.
      targetDict.lookupIndex("NONE", true);
      File f = new File("instsBySentId.ser");
      // Loaded instances were not built in this run, so the per-label counts are rebuilt from
      // their targets.
      if (useExistingSplits && f.exists()) {
        log.debug("loading instsBySentId from file...");
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
        instsBySentId = (Map<Integer, List<Instance>>) ois.readObject();
        ois.close();

        for (List<Instance> il : instsBySentId.values()) {
          for (Instance i : il) {
            String label = i.getTarget().toString();
            instCnts.adjustOrPutValue(label, 1, 1);
          }
        }
      } else {
        log.debug("creating new instsBySentId ...");
        // Ids advance only for sentences that produced instances, so they run 0, 1, 2, ... without
        // gaps.
        int id = 0;
        Map<String, List<Integer>> sentIdsByLabel = new HashMap<String, List<Integer>>();
        // read each line in the training set
        for (String line : FileUtility.readFileIntoList(trainingFile)) {
          String[] parts = line.split("\\t");
          List<Instance> insts = getInstancesFromSentence(parts);
          if (insts.size() == 0) continue;
          // store instances by each sentence ID
          instsBySentId.put(id, insts);
          for (Instance inst : insts) {
            String label = inst.getTarget().toString();
            List<Integer> il = sentIdsByLabel.get(label);
            if (il == null) {
              il = new ArrayList<Integer>();
              sentIdsByLabel.put(label, il);
            }
            il.add(id);
          }
          // add sentence Id in training set
          Instance dummy = new Instance(id++, null, null, null);
          trainData.add(dummy);
        }
        log.debug("saving instsBySentId to file...");
        // The rebuilt map replaces any earlier cache file.
        ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(f));
        s.writeObject(instsBySentId);
        s.close();
      }

      // Every instance gets an empty vector on the current dataDict, and its target (a String, or
      // the Label of a singleton) becomes a Label of targetDict.
      for (List<Instance> insts : instsBySentId.values()) {
        for (Instance inst : insts) {
          inst.setData(new AugmentableFeatureVector(dataDict));
          inst.setTarget(targetDict.lookupLabel(inst.getTarget().toString()));
        }
      }

      // Overlap report mode. Counts are zero-padded to five digits, so sorting the strings and
      // reversing them orders labels by count, highest first; 42 becomes "00042:label" and is
      // parsed back for display. train returns here, before any training or model writing.
      if (countGoldOverlap) {
        for (Map.Entry<String, TObjectIntHashMap<String>> e : KBPTrainingSentsReader.overlapMatrix.entrySet()) {
          List<String> cnts = new ArrayList<String>();
          for (Object o : e.getValue().keys()) {
            String l = (String) o;
            cnts.add(String.format("%05d:%s", e.getValue().get(l), l));
          }
          Collections.sort(cnts);
          Collections.reverse(cnts);
          System.out.println(e.getKey()+" :");
          for (String l : cnts) {
            int cnt = Integer.parseInt(l.substring(0,l.indexOf(":")));
            String rest = l.substring(l.indexOf(":")+1);
            System.out.println(String.format("%5d : %s", cnt, rest));
          }
          System.out.println();
        }
        return;
      }

      // For each label and each of the 5 folds, a list that receives the training count and then
      // the test count; they are printed later as train/test.
      Map<String, List<List<Integer>>> instCvCnts = new HashMap<String, List<List<Integer>>>();
      for (Object o : instCnts.keys()) {
        String rel = (String) o;
        System.out.println(String.format("%s instances for %s", instCnts.get(rel), rel));
        instCvCnts.put(rel, new ArrayList<List<Integer>>(5));
        for (int i=0; i<5; i++) {
          instCvCnts.get(rel).add(new ArrayList<Integer>(2));
        }
      }

      // Attaching the alphabets makes pipe.instanceFrom fill the shared dataDict and targetDict.
      pipe.setTargetAlphabet(targetDict);
      pipe.setDataAlphabet(dataDict);

      Map<String, Map<String, Double>> overalls = new HashMap<String, Map<String, Double>>();
  
      // Five folds over sentence ids with fixed seed 27, so the iterator gives the same split on
      // every run.
      InstanceList.CrossValidationIterator iter = trainData.crossValidationIterator(5, 27);
      int foldNum = 0;
      // Declared outside the fold loop, so these counts pool the predictions of all five test
      // folds into one micro-average.
      TObjectIntHashMap<String> predCnts = new TObjectIntHashMap<String>();
      TObjectIntHashMap<String> corrCnts = new TObjectIntHashMap<String>();
      TObjectIntHashMap<String> goldCnts = new TObjectIntHashMap<String>();
      // Keyed by each instance's Belief name and kept across folds, so an instance is piped once,
      // although it is used for training in four folds and for testing in one. Instances with
      // equal Beliefs share one processed instance.
      Map<Belief, Instance> processedInstanceCache = new HashMap<Belief, Instance>();    // avoid expensive re-computation

      while (iter.hasNext()) {
        System.out.println("Fold #: "+ (++foldNum));
  
        InstanceList training = new InstanceList(pipe);
        InstanceList test = new InstanceList(pipe);
  
        InstanceList[] split = iter.nextSplit();  // split training set into the test and training set
        // With useExistingSplits, a saved split file replaces the split the iterator just
        // produced; otherwise the fresh split is saved, overwriting any earlier file.
        File f2 = new File("split."+foldNum+".ser");
        if (useExistingSplits && f2.exists()) {
          log.debug("loading split "+foldNum+" from file...");
          ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f2));
          split = (InstanceList[]) ois.readObject();
          ois.close();
        } else {
          log.debug("saving split "+foldNum+" to file...");
          ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(f2));
          s.writeObject(split);
          s.close();
        }
        // zero counts
        for (Object o : instCnts.keys()) instCnts.put((String)o, 0);
        int cnt = 0;
        for (Instance i : split[0]) {
          List<Instance> insts = instsBySentId.get((Integer) i.getData()); // i.Data is SentenceId instance
          for (Instance inst : insts) {
            instCnts.adjustOrPutValue(inst.getTarget().toString(), 1, 1);
            Belief b = (Belief) inst.getName();
            Instance processed = processedInstanceCache.get(b);   // processedInstanceCache: Belief->Instance map
            if (processed == null) {
              processed = pipe.instanceFrom(inst);                // pipe.instanceFrom() adds features to the inst
              processedInstanceCache.put(b, processed);           // so need not be computed again
            }
            training.add(processed);
            // cnt runs over both training and test instances and only drives a progress log every
            // 100 instances.
            cnt++;
            if (cnt % 100 == 0) log.debug(cnt);
          }
        }
        // A label not seen before gets its five fold lists here; its count is stored at index
        // foldNum-1 and then reset for the test side.
        for (Object o : instCnts.keys()) {
          String l = (String) o;
          List<List<Integer>> cnts = instCvCnts.get(l);
          if (cnts == null) {
            instCvCnts.put(l, new ArrayList<List<Integer>>(5));
            for (int i=0; i<5; i++) {
              instCvCnts.get(l).add(new ArrayList<Integer>(2));
            }
          }
          instCvCnts.get(l).get(foldNum-1).add(instCnts.get(l));
          instCnts.put(l, 0);
        }
        for (Instance i : split[1]) {
          List<Instance> insts = instsBySentId.get((Integer) i.getData());
          for (Instance inst : insts) {
            instCnts.adjustOrPutValue(inst.getTarget().toString(), 1, 1);
            Belief b = (Belief) inst.getName();
            Instance processed = processedInstanceCache.get(b);
            if (processed == null) {
              processed = pipe.instanceFrom(inst);
              processedInstanceCache.put(b, processed);
            }
            test.add(processed);
            cnt++;
            if (cnt % 100 == 0) log.debug(cnt);
          }
        }
        for (Object o : instCnts.keys()) {
          String l = (String) o;
          List<List<Integer>> cnts = instCvCnts.get(l);
          if (cnts == null) {
            instCvCnts.put(l, new ArrayList<List<Integer>>(5));
            for (int i=0; i<5; i++) {
              instCvCnts.get(l).add(new ArrayList<Integer>(2));
            }
          }
          instCvCnts.get(l).get(foldNum-1).add(instCnts.get(l));
          instCnts.put(l, 0);
        }
  
        training.shuffle(rand); // randomize the list of training instances
        // train on the training set
        ClassifierTrainer<MaxEnt> meTrainer = (ClassifierTrainer) new MaxEntTrainer();
        MaxEnt classifier = meTrainer.train(training);
        // wrap the trained classifier to look up feature weights
        MaxEntClassifier mec = new MaxEntClassifier();
        mec.classifier = classifier;

        Trial trial = new Trial(classifier, test);
  
        // evaluate on the held-out fold
        for (Classification c : trial) {
          Instance inst = c.getInstance();
          String predicted = c.getLabelVector().getBestLabel().toString();
          String gold = inst.getTarget().toString();
          // The relation is the label text before the first underscore, so "R_a_b" is also counted
          // under "R", and every instance is counted under "ALL".
          String predRel = predicted.split("_")[0];
          String goldRel = gold.split("_")[0];
          double score = c.getLabeling().getBestValue();

          // keep tabs on predCnts and goldCnts and corrCnts by various labels
          predCnts.adjustOrPutValue(predicted, 1, 1);
          predCnts.adjustOrPutValue(predRel, 1, 1);
          predCnts.adjustOrPutValue("ALL", 1, 1);
          goldCnts.adjustOrPutValue(gold, 1, 1);
          goldCnts.adjustOrPutValue(goldRel, 1, 1);
          goldCnts.adjustOrPutValue("ALL", 1, 1);
          // res stays ERROR unless the best label equals the gold label.
          String res = "ERROR";
          if (predicted.equals(gold)) {
            // keep track of the distribution
            corrCnts.adjustOrPutValue(predRel, 1, 1);
            corrCnts.adjustOrPutValue(predicted, 1, 1);
            corrCnts.adjustOrPutValue("ALL", 1, 1);
            res = predicted;
          }

          log.debug(String.format("PREDICTION %s\t%.4f\t%s\t%s\tPRED: %s\t%s\tGOLD: %s\t%s",
              res, score,
              inst.getName(), inst.getSource(),
              predicted, 
              mec.getFeatureWeightsForInst(inst, predicted),
              gold,
              mec.getFeatureWeightsForInst(inst, gold)));
        }
  
        System.out.println("\nConfusion matrix: \n");
        System.out.println(new ConfusionMatrix(trial).toString());
      }

      // debug
      System.out.println("CV counts: ");
      for (Map.Entry<String, List<List<Integer>>> e : instCvCnts.entrySet()) {
        List<List<Integer>> l = e.getValue();
        System.out.println(String.format("%-100s %3s/%-3s %3s/%-3s %3s/%-3s %3s/%-3s %3s/%-3s",
            e.getKey(),
            l.get(0).get(0), l.get(0).get(1),
            l.get(1).get(0), l.get(1).get(1),
            l.get(2).get(0), l.get(2).get(1),
            l.get(3).get(0), l.get(3).get(1),
            l.get(4).get(0), l.get(4).get(1)));
      }

      // calc micro-average
      System.out.println("Micro-average: ");
      System.out.println(String.format("%-33s : %8s %8s %8s", "", "P", "R", "F1"));
      // Per label over the pooled folds: P = correct/predicted, R = correct/gold, F1 is their
      // harmonic mean. All three stay 0 when nothing was correct, which also avoids dividing by a
      // zero predicted count. Example: 8 correct, 10 predicted and 16 gold give P 0.8, R 0.5, F1
      // 0.8/1.3 ≈ 0.6154.
      for (Object o : goldCnts.keys()) {
        String lab = (String) o;
        double prec = 0;
        double rec = 0;
        double f1 = 0;
        if (corrCnts.get(lab) > 0) {
          prec = (double) corrCnts.get(lab) / predCnts.get(lab);
          if (goldCnts.get(lab) > 0) rec = (double) corrCnts.get(lab) / goldCnts.get(lab);
        }
        if (prec + rec > 0) f1 = (2.0 * prec * rec)/(prec + rec);
        // Scores and gold counts are appended per run for the AVERAGE table; labels that never
        // occur in gold do not appear there.
        List<Double> scores = allF1scores.get(lab);
        if (scores == null) { allF1scores.put(lab, new ArrayList<Double>()); scores = allF1scores.get(lab); }
        scores.add(f1);
        scores = allPscores.get(lab);
        if (scores == null) { allPscores.put(lab, new ArrayList<Double>()); scores = allPscores.get(lab); }
        scores.add(prec);
        scores = allRscores.get(lab);
        if (scores == null) { allRscores.put(lab, new ArrayList<Double>()); scores = allRscores.get(lab); }
        scores.add(rec);
        scores = overallCnts.get(lab);
        if (scores == null) { overallCnts.put(lab, new ArrayList<Double>()); scores = overallCnts.get(lab); }
        scores.add((double) goldCnts.get(lab));

        System.out.println(String.format("%-33s %s : %8.4f %8.4f %8.4f", lab, goldCnts.get(lab), prec, rec, f1));
      }

      // train on available data, for end-to-end testing
      trainData = new InstanceList(pipe);
      for (List<Instance> l : instsBySentId.values()) {
        trainData.addAll(l);
      }
      trainData.shuffle(rand);

      // train classifier on training data
      ClassifierTrainer<MaxEnt> meTrainer = (ClassifierTrainer) new MaxEntTrainer();
      MaxEnt classifier = meTrainer.train(trainData);

      // test classifier on training data
      Trial trial = new Trial(classifier, trainData);

      System.out.println("\nConfusion matrix on training data: \n");
      System.out.println(new ConfusionMatrix(trial).toString());

      // write model files
      PrintWriter features = new PrintWriter(modelFile+".wghts");
      // Writes the 100 most extreme feature weights of the final classifier as text.
      classifier.printExtremeFeatures(features, 100);
      features.close();
  
      PrintWriter labels = new PrintWriter(modelFile + ".labels");
      classifier.getInstancePipe().getTargetAlphabet().dump(labels);
      labels.close();
  
      PrintWriter feats = new PrintWriter(modelFile + ".feats");
      classifier.getInstancePipe().getDataAlphabet().dump(feats);
      feats.close();
  
      // Create a new file output stream
      ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(modelFile));
      // Write object and close the file
      s.writeObject(classifier);
      s.close();
    }
    // display the averages
    System.out.println("AVERAGE Micro-average: ");
    System.out.println(String.format("%-33s : %8s %8s %8s", "", "P", "R", "F1"));
    for (Map.Entry<String, List<Double>> e : allF1scores.entrySet()) {
      String lab = e.getKey();
      System.out.println(String.format("%-33s %6.1f : %8.4f %8.4f %8.4f", 
            lab,
            average(overallCnts.get(lab)), 
            average(allPscores.get(lab)),
            average(allRscores.get(lab)),
            average(allF1scores.get(lab))));
    }
    // Saves the PRA cache to a file named by joining the PRACacheFile and modelSet properties with
    // a dot; overlap mode returns before reaching this line.
    LocallyCachedPRARMI.saveCache(p.get(RelationInstanceRecognizerPipes.PRAFeaturePipe.class.getSimpleName() +".PRACacheFile")+"."+p.get(RelationInstanceRecognizerPipes.PRAFeaturePipe.class.getSimpleName() +".modelSet"));
  }

  /**
   * Arithmetic mean of the list, and 0 for an empty list.
   */
  private double average(List<Double> nums) {
    double sum = 0;
    if (nums.size() == 0) return 0;
    for (double d : nums) sum += d;
    return sum / nums.size();
  }

  /**
   * Arguments are the training file, the model output path and the properties file. With "test" as
   * the first argument, it only loads args[1] as properties, initializes a RelationArgMerger from
   * them and exits with status 1.
   */
  public static void main(String[] args) throws Exception {
    if (args[0].equals("test")) {
      // test: initializing RelationArgMerger from properties files
      Properties p = new Properties();
      p.load(new FileInputStream(args[1]));
      RelationArgMerger ram = new RelationArgMerger();
      ram.init(p);
      System.exit(1);
    }
    Properties p = new Properties();
    FileInputStream propsIn = new FileInputStream(args[2]);
    try {
      p.load(propsIn);
    } finally {
      propsIn.close();
    }
    RelationArgMergerTrainer ram = new RelationArgMergerTrainer(p);
    ram.train(args[0], args[1]);
  }
}
