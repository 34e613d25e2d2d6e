/*
 * Runs a multi-stage graph-based relation-learning experiment over a knowledge base, driven by
 * properties and -D overrides parsed in run(). run() loads the settings into fields and builds an
 * ordered list of stage names, then dispatches each stage. The graph stages build and save query,
 * training and test graphs, optionally adding verb edges read from an SVO file. The query stages
 * generate, read or copy query files, and runTask queues one PRAUtil task per target relation on a
 * thread pool. The trainingGraph and testGraph fields carry in-memory graphs between stages, so
 * stage order matters: each graph stage must run before the query and task stages that read its
 * directory.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import com.google.common.collect.Lists;

import edu.cmu.lti.util.run.Param;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Holds the settings read in run() as package-visible fields, plus the graphs handed from one
 * stage to the next; nothing here is usable until run() has loaded the properties.
 */
public class PRAExperimentor {
  private static final Logger log = Logger.getLogger(PRAExperimentor.class);
	/**
	 * Loaded in run(); passed on to util when writing configuration files and evaluating models.
	 */
	protected Properties properties;
	/**
	 * Created in the constructor but only initialised in run(), after the knowledge base path has
	 * been set, so that util sees the chosen KB.
	 */
	protected PRAUtil util;
	/**
	 * Scratch values in megabytes, overwritten before each memory log line; used is total MB minus
	 * free MB, e.g. 2048MB total with 512MB free logs Used:1536MB.
	 */
	long totalMemory;
	long usedMemory;
  /**
   * Stays null until run() fills it through util.addTargetRelations, so every stage method relies
   * on run() having done that first.
   */
  protected Collection<RTWValue>
      targetRelations = null;
  /**
   * In-memory graphs kept between stages; when runTask receives null it loads the graph from its
   * directory instead.
   */
  protected PRAGraph
      trainingGraph = null,
      testGraph = null;

	// Properties
	String  kb;

  /**
   * Chooses promoted beliefs over candidate beliefs when building the training graph, unless
   * weakCandidates forces candidates.
   */
  boolean trainOnPromoteds;
	boolean testOnPromoteds;
	String  addTokens;
  boolean saveEdgeFiles;
	String  svoFilename;
	String  svoOutputFilename;
	String  svoTestNPFilename;
	boolean svoIsSOV;
	boolean svoIsGraph;
	/**
	 * A negative value (the default is -1.0) turns the minimum-occurrence filter off.
	 */
	double  svoMinOccurrence;
	/**
	 * Each threshold that a line's occurrence reaches adds one more parallel copy of its verb
	 * edges; null means one copy only.
	 */
	List<Double> svoStrongOccurrence = null;
	/**
	 * A negative value turns forcing off; otherwise lines at or above it bypass the
	 * minimum-occurrence and NP filters.
	 */
	double  svoForceOccurrence;
	/**
	 * svoEdgeVerbs and svoEdgeUnlex are mutually exclusive (run() rejects both), and SVO
	 * augmentation needs one of them.
	 */
	boolean svoEdgeVerbs;
	boolean svoEdgeUnlex;
	boolean svoTokens;
	boolean svoOnly;
	boolean svoSkipIndirect;
	String  svoVerbmap;
  boolean addImpliedGens;
  boolean addImpliedRels;
	boolean weakCandidates;
	String  mode;
	String  fbQueryDirectory;
	String  trainingQueryDirectory;
	String  trainingQueryGraphDirectory;
	String  trainingGraphDirectory;
	String  testQueryDirectory;
	String  testGraphDirectory;
	int     numThreads;
	/**
	 * Size of the pool in runTask; runTask raises a value of zero or below to 1.
	 */
	int     numConcurrentRelations;
  boolean doResume;
  /**
   * Passed to util.sampleQueries; the default is -1.
   */
  int     maxQueries;
	boolean addPosQueries;
	boolean addNegQueries;
	boolean closedNegQueries;

	public PRAExperimentor() {
		util = new PRAUtil();
	}

  /**
   * Finds direct connections between concepts in an SVO file (pairs where
   * either side is a category are skipped), and writes each (concept,concept)
   * pair followed by the relations whose domain and range admit it.
   *
   * NOTE: The direct connections are not filtered by whether or not we have
   * evidence for/against them.
   */
  protected void findDirectConnections() {
    try {
    
		// Output lines have the form "arg1-##-arg2 rel rel ...\n"; a pair that no relation admits
		// is still written, with no relations after it.
		Writer out = new BufferedWriter(new FileWriter(svoOutputFilename));
    BufferedReader in = new BufferedReader(new FileReader(svoFilename));
		// Domain and range of each concept relation are looked up once here and reused for every
		// line of the file.
		HashMap<RTWValue,RTWValue> domainMap = new HashMap<RTWValue,RTWValue>();
		HashMap<RTWValue,RTWValue> rangeMap = new HashMap<RTWValue,RTWValue>();
		for (RTWValue rel : KbUtility.getConceptRelations(false)) {
			domainMap.put(rel, KbManipulation.getValue("domain",rel).needScalar());
			rangeMap.put(rel, KbManipulation.getValue("range",rel).needScalar());
		}
    int lineNum = 0;
    try {
      while (true) {
        String line = in.readLine();
        if (line == null) break;
        lineNum += 1;
        if (lineNum % 100000 == 0) {
          totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
          usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
          log.info((lineNum/1000) + "k lines..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        String[] parts = line.split("\t");
        // A line with fewer than three tab-separated fields aborts the whole pass; the catch below
        // adds the file name and line number.
        if (parts.length < 3) throw new RuntimeException(parts.length + " fields found instead of at least 3");
        String arg1 = parts[0];
        String arg2 = parts[2];
        // Only subject/object pairs that are both "c$concept:" nodes are considered; substring(2)
        // then drops the "c$" prefix, turning "c$concept:x" into "concept:x".
        if (!arg1.startsWith("c$concept:") || !arg2.startsWith("c$concept:")) continue;
				arg1 = arg1.substring(2);
				arg2 = arg2.substring(2);

				RTWValue cat1 = KbManipulation.gpe(arg1);
				RTWValue cat2 = KbManipulation.gpe(arg2);
				// Pairs in which either side is itself a category are skipped before anything is
				// written.
				if (KbUtility.isCategory(cat1) || KbUtility.isCategory(cat2)) continue;

				out.write(arg1 + "-##-" + arg2);

				for (RTWValue rel : KbUtility.getConceptRelations(false)) {
					RTWValue domain = domainMap.get(rel);
					// A relation is listed only when the first argument is a candidate of its
					// domain and the second a candidate of its range.
					if (!KbUtility.isCandidateOfCategory(cat1,domain)) continue;
					RTWValue range = rangeMap.get(rel);
					if (!KbUtility.isCandidateOfCategory(cat2,range)) continue;
					out.write(" " + rel);
				}
				out.write("\n");
      }
    } catch(Exception e) {
      throw new RuntimeException("At " + svoFilename + ":" + lineNum, e);
    } finally {
      in.close();
      out.close();
    }
    
    } catch (Exception e) {
      throw new RuntimeException("findDirectConnections()", e);
    }
  }

	/**
	 * Reads an SVO file whose subject and object columns are already graph node names, and adds a
	 * forward and an inverse verb edge for each kept line, plus links between "c$_NP_" token nodes
	 * and the concepts they refer to.
	 */
	protected void augmentGraphWithDirectSVO(PRAGraph graph) {
    try {

    // Checked before any file is opened, so a bad configuration fails without creating the dump
    // file.
    if (!svoEdgeVerbs && !svoEdgeUnlex) {
      throw new RuntimeException("svoEdgeVerbs and svoEdgeUnlex are the only SVO" + 
																 " modes implemented.  It doesn't make sense" + 
                                 " to include an SVO file without enabling" + 
                                 " it.");
    }

    log.info("Augmenting graph with direct SVO file " + svoFilename);
		// When svoOutputFilename is set, every forward edge added is also written to it together
		// with the line's original score.
		Writer svoOut = null;
		if (svoOutputFilename != null) {
			log.info("Dumping used SVO links to " + svoOutputFilename);
			svoOut = new BufferedWriter(new FileWriter(svoOutputFilename));
		}
    BufferedReader in;
    // Gzipped input is recognised by its ".gz" suffix and decompressed through AsyncInputStream;
    // anything else is read as plain text.
    if (svoFilename.endsWith(".gz")) {
      in = new BufferedReader(new InputStreamReader(new AsyncInputStream(new GZIPInputStream(new FileInputStream(svoFilename)))));
    } else {
      in = new BufferedReader(new FileReader(svoFilename));
    }

    // File format is:
    // <S> <V> <O> <score>
    int lineNum = 0;
    int numUsed = 0;
    try {
      while (true) {
        String line = in.readLine();
        if (line == null) break;
        lineNum += 1;
        if (lineNum % 1000000 == 0) {
          long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
          long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
          log.info((lineNum/1000000) + "M lines..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        String[] parts = line.split("\t");
        if (parts.length < 3) throw new RuntimeException(parts.length + " fields found instead of at least 3");
        String s = parts[0];
        String v = parts[1];
        String o = parts[2];
        // In SOV files the columns are subject, object, verb, so the last two are swapped to keep
        // s, v, o meaning subject, verb, object.
        if (svoIsSOV) {
          o = v;
          v = parts[2];
        }
				// The fourth column is the occurrence score that the thresholds below compare
				// against.
				double occurrence = Double.parseDouble(parts[3]);
				int strength = 1;

        // In unlexicalized mode every verb becomes the same edge label, so only the fact that the
        // pair co-occurred is kept.
        if (svoEdgeUnlex) v = "unlexicalized_verb";


        // Filter out entities we don't care about
        String sLC = null;
        String oLC = null;
        // Setting sLC and oLC here is what lets forced lines past the minimum-occurrence check,
        // which only skips when both are still null; e.g. force 10 and min 2: occurrence 1 is
        // skipped, occurrence 12 is kept.
        boolean forceOccurrence = (svoForceOccurrence >= 0 && occurrence >= svoForceOccurrence);
        if (forceOccurrence) {
          sLC = s;
          oLC = o;
        }
        if (svoMinOccurrence >= 0 && sLC == null && oLC == null &&
            occurrence < svoMinOccurrence) {
          continue;
        }
				// strength starts at 1 and gains one per threshold reached; with thresholds [5,
				// 20] an occurrence of 25 gives strength 3.
				if (svoStrongOccurrence != null) {
					for (Double d : svoStrongOccurrence) {
						if (occurrence >= d) ++strength;
					}
				}
				// In this direct mode node names are taken verbatim from the file, without
				// normalisation.
				if (sLC == null) {
					sLC = s;
				}
				if (oLC == null) {
					oLC = o;
				}
				// With svoSkipIndirect a line is kept only when the KB already links subject to
				// object through some relation slot; substring(2) drops the "c$" prefix before the
				// KB lookup.
				if (svoSkipIndirect) {
					// Keep only pairs already connected by some relation in the KB
					boolean implied = false;
					RTWLocation l = KbManipulation.getLoc(sLC.substring(2));
					RTWValue tmp = KbManipulation.gpe(oLC.substring(2));
					for (String slot : KbManipulation.getSubSlots(l)) {
						if (KbUtility.isRelation(slot) && KbManipulation.getValue(l.subslot(slot)).contains(tmp)) {
							implied = true;
							break;
						}
					}
					if (!implied) {
						log.debug("Skipping " + sLC + " " + oLC);
						continue;
					}
				}
				// Each copy gets one more "!" on the label, so strength 3 adds edges v, v! and
				// v!!; the inverse label drops a leading "_" or adds one, so "_x" and "x" invert
				// each other.
				String suffix = "";
				for (int i = 0; i < strength; ++i) {
					graph.addBare(sLC,v+suffix,oLC);
					if (v.charAt(0) == '_') {
						graph.addBare(oLC,v.substring(1) + suffix,sLC);
					} else {
						graph.addBare(oLC,"_" + v + suffix,sLC);
					}
					// Only the forward edge is dumped, not the inverse.
					if (svoOut != null) { svoOut.write(sLC + "\t" + v + "\t" + oLC + "\t" + parts[3] + "\n"); }
					suffix += "!";
				}

        // For each token, if it's an entity, get the concepts it refers to,
        // and add links to those concepts.  This is mostly copied from code in
        // augmentGraphWithSVO().
        if (sLC.startsWith("c$_NP_")) {
					String token = sLC.substring(6);
					if (KbManipulation.isEntity(token)) {
						for (RTWValue concept : KbManipulation.getLoc(token,"referstoconcept").iter()) {
							String c = "c$" + concept.asString();
							graph.addBare(c,"referredtobytoken",sLC);
							graph.addBare(sLC,"referstoconcept",c);
						}
					}
				}
        if (oLC.startsWith("c$_NP_")) {
					String token = oLC.substring(6);
					if (KbManipulation.isEntity(token)) {
						for (RTWValue concept : KbManipulation.getLoc(token,"referstoconcept").iter()) {
							String c = "c$" + concept.asString();
							graph.addBare(c,"referredtobytoken",oLC);
							graph.addBare(oLC,"referstoconcept",c);
						}
					}
				}
      }
    } catch(Exception e) {
      throw new RuntimeException("At " + svoFilename + ":" + lineNum, e);
    } finally {
      in.close();
      if (svoOut != null) svoOut.close();
    }
    log.info("Done with SVO file.  ");
		if (svoOut != null) {
			svoOut.close();
		}
		
    } catch (Exception e) {
      throw new RuntimeException("augmentGraphWithDirectSVO(<graph>, \"" + svoFilename + "\")", e);
    }
  }

	/**
	 * Adds verb edges from the SVO file to the given graph.  NPs listed in
	 * svoNPFilename (if given) are only kept when they pass the occurrence
	 * threshold.
	 */
	protected void augmentGraphWithSVO(PRAGraph graph, String svoNPFilename) {

		// With svoIsGraph, the SVO file already names graph nodes directly.
		if (svoIsGraph) {
			if (svoNPFilename != null) throw new RuntimeException("Can't use an SVO NP file when svoIsGraph is given");
			augmentGraphWithDirectSVO(graph);
			return;
		}
		// Rejected here because only augmentGraphWithDirectSVO implements this filter.
		if (svoSkipIndirect) throw new RuntimeException("svoSkipIndirect not implemented for normal SVO files");

    try {

    if (!svoEdgeVerbs && !svoEdgeUnlex) {
      throw new RuntimeException("svoEdgeVerbs and svoEdgeUnlex are the only SVO" + 
																 " modes implemented.  It doesn't make sense" + 
                                 " to include an SVO file without enabling" + 
                                 " it.");
    }
		// Each verbmap line is "key<TAB>edge"; repeated keys collect several edges, e.g.
		// "verb_buy\tacquire" and "verb_buy\tpurchase" map verb_buy to [acquire, purchase]. Keys
		// are matched against "verb_" plus the normalised verb.
		HashMap<String,List<String>> verbmap = null;
    if (svoVerbmap != null) {
      log.info("Reading verbmap from " + svoVerbmap);
			verbmap = new HashMap<String,List<String>>();
			for (String line : FileUtility.readFileIntoList(svoVerbmap)) {
				String[] parts = line.split("\t");
				List<String> list = verbmap.get(parts[0]);
				if (list == null) {
					list = new ArrayList<String>();
					verbmap.put(parts[0], list);
				}
				list.add(parts[1]);
			}
		}

    log.info("Augmenting graph with SVO file " + svoFilename);
		Writer svoOut = null;
		if (svoOutputFilename != null) {
			log.info("Dumping used SVO links to " + svoOutputFilename);
			svoOut = new BufferedWriter(new FileWriter(svoOutputFilename));
		}
    HashSet<String> nodes = new HashSet<String>();
    Set<String> svoNPs = null;
    // NP names are lowercased so that they can be compared with the normalised subject and object
    // names below.
    if (svoNPFilename != null) {
      log.info("Reading NP list from " + svoNPFilename + "...");
      svoNPs = new HashSet<String>();
      for (String np : FileUtility.readFileIntoList(svoNPFilename)) {
        svoNPs.add(np.toLowerCase());
      }
    }
    BufferedReader in;
    if (svoFilename.endsWith(".gz")) {
      in = new BufferedReader(new InputStreamReader(new AsyncInputStream(new GZIPInputStream(new FileInputStream(svoFilename)))));
    } else {
      in = new BufferedReader(new FileReader(svoFilename));
    }

    // File format is:
    // <S> <V> <O> <score>
		int lineNum = 0;
		int numConsidered = 0;
		int numMatchedS = 0;
		int numMatchedO = 0;
		int numForceIncluded = 0;
    try {
      while (true) {
        String line = in.readLine();
        if (line == null) break;
        lineNum += 1;
        if (lineNum % 1000000 == 0) {
          long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
          long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
          log.info((lineNum/1000000) + "M lines..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        String[] parts = line.split("\t");
        if (parts.length < 3) throw new RuntimeException(parts.length + " fields found instead of at least 3");
        String s = parts[0];
        String v = parts[1];
        String o = parts[2];
        if (svoIsSOV) {
          o = v;
          v = parts[2];
        }
				double occurrence = Double.parseDouble(parts[3]);
				int strength = 1;

        if (svoEdgeUnlex) v = "unlexicalized_verb";


        // Decide which NPs are kept regardless of the occurrence threshold
        String sLC = null;
        String oLC = null;
        // A non-null sLC or oLC marks that side as exempt from the minimum threshold: forced lines
        // exempt both sides, and with an NP file only NPs absent from the file stay exempt, while
        // listed NPs are reset to null and must meet the threshold.
        boolean forceOccurrence = (svoForceOccurrence >= 0 && occurrence >= svoForceOccurrence);
        if (forceOccurrence) {
          sLC = KbUtility.normalizeEntityName(s);
          oLC = KbUtility.normalizeEntityName(o);
        } else if (svoNPs != null) {
          sLC = KbUtility.normalizeEntityName(s);
          if (svoNPs.contains(sLC)) sLC = null;
          oLC = KbUtility.normalizeEntityName(o);
          if (svoNPs.contains(oLC)) oLC = null;
        }
        // A line is dropped for low occurrence only when neither side is exempt; e.g. min 3,
        // occurrence 2, both NPs listed in the NP file, so it is skipped.
        if (svoMinOccurrence >= 0 && sLC == null && oLC == null &&
            occurrence < svoMinOccurrence) {
          continue;
        }

				++numConsidered;
				String sToken = s;
				String oToken = o;
				// Outside SOV mode each side is replaced by the KB entity whose literal it is, or
				// by null when none matches; in SOV mode the raw strings are kept, so both tokens
				// stay non-null.
				if (!svoIsSOV) {
					RTWValue tmp = KbUtility.getEntityHavingLiteral(sToken);
					if (tmp != null) {
						sToken = tmp.asString();
					} else {
						sToken = null;
					}
				}
				// A subject with no KB entity survives only if it is exempt from the threshold.
				if (sToken == null && sLC == null) continue;
				if (sToken != null) ++numMatchedS;
				if (!svoIsSOV) {
					RTWValue tmp = KbUtility.getEntityHavingLiteral(oToken);
					if (tmp != null) {
						oToken = tmp.asString();
					} else {
						oToken = null;
					}
				}
				if (oToken == null && oLC == null) continue;
				// Unless the line was forced, at least one side has to match a KB entity.
				if (!forceOccurrence &&
						sToken == null && oToken == null) continue;
				if (oToken != null) ++numMatchedO;
				// Counts lines kept with one side unmatched; the summary below reports it as the
				// force-kept share.
				if (sToken == null || oToken == null) ++numForceIncluded;
				if (svoStrongOccurrence != null) {
					for (Double d : svoStrongOccurrence) {
						if (occurrence >= d) ++strength;
					}
				}
				// Sides not already named get their normalised form here, since it is used to
				// build the token node names.
				if (sLC == null) {
					sLC = KbUtility.normalizeEntityName(s);
				}
				if (oLC == null) {
					oLC = KbUtility.normalizeEntityName(o);
				}

        String verbEdgeName = "verb_" + KbUtility.normalizeEntityName(v);
				List<String> verbEdges = new ArrayList<String>();
				// With a verbmap a verb not in the map drops the whole line; without one the
				// single edge "verb_" plus the normalised verb is used.
				if (verbmap != null) {
					verbEdges = verbmap.get(verbEdgeName);
					if (verbEdges == null) continue;
				} else {
					verbEdges.add(verbEdgeName);
				}
				for (String verbEdge : verbEdges) {
					// Inverse edge names toggle a leading "_", as in the direct reader.
					String inverseVerbEdge;
					if (verbEdge.charAt(0) == '_') {
						inverseVerbEdge = verbEdge.substring(1);
					} else {
						inverseVerbEdge = "_" + verbEdge;
					}

					List<String> scNodes = Collections.emptyList();
					List<String> ocNodes = Collections.emptyList();

					// Token node names are built from the normalised NP text, not from the matched
					// KB entity.
					String stNode = "c$_NP_" + sLC;
					String otNode = "c$_NP_" + oLC;

					// Concepts come from the refersToConcept values of the matched entity; an
					// unmatched side or one with no values keeps an empty list.
					if (sToken != null) {
						RTWLocation l = KbManipulation.getValue("refersToConcept",sToken);
						if (l.getNumValues() > 0) {
							scNodes = new ArrayList<String>(l.getNumValues());
							for (RTWValue x : l.iter()) {
								scNodes.add("c$" + x.asString());
							}
						}
					}
					if (oToken != null) {
						RTWLocation l = KbManipulation.getValue("refersToConcept",oToken);
						if (l.getNumValues() > 0) {
							ocNodes = new ArrayList<String>(l.getNumValues());
							for (RTWValue x : l.iter()) {
								ocNodes.add("c$" + x.asString());
							}
						}
					}

					// In token mode verb edges join the two token nodes, and each token node is
					// linked both ways to its concepts; those links are dumped with score -1.
					if (svoTokens) {
						String suffix = "";
						for (int i = 0; i < strength; ++i) {
							graph.addBare(stNode,verbEdge+suffix,otNode);
							graph.addBare(otNode,inverseVerbEdge+suffix,stNode);
							if (svoOut != null) {
								svoOut.write(stNode + "\t" + verbEdge + suffix + "\t" + otNode + "\t" + parts[3] + "\n");
								svoOut.write(otNode + "\t" + inverseVerbEdge + suffix + "\t" + stNode + "\t" + parts[3] + "\n");
							}
							suffix += "!";
						}
						for (String scNode : scNodes) {
							graph.addBare(scNode,"referredtobytoken",stNode);
							graph.addBare(stNode,"referstoconcept",scNode);
							if (svoOut != null) {
								svoOut.write(scNode + "\treferredtobytoken\t" + stNode + "\t-1\n");
								svoOut.write(stNode + "\treferstoconcept\t" + scNode + "\t-1\n");
							}
						}
						for (String ocNode : ocNodes) {
							graph.addBare(ocNode,"referredtobytoken",otNode);
							graph.addBare(otNode,"referstoconcept",ocNode);
							if (svoOut != null) {
								svoOut.write(ocNode + "\treferredtobytoken\t" + otNode + "\t-1\n");
								svoOut.write(otNode + "\treferstoconcept\t" + ocNode + "\t-1\n");
							}
						}
					} else {
						// Otherwise verb edges join concepts directly, and a side with no concepts
						// falls back to its token node; e.g. 2 subject concepts, 3 object concepts
						// and strength 2 give 12 forward and 12 inverse edges per verb edge.
						if (scNodes.isEmpty()) scNodes = Lists.newArrayList(stNode);
						if (ocNodes.isEmpty()) ocNodes = Lists.newArrayList(otNode);
						for (String sNode : scNodes) {
							for (String oNode : ocNodes) {
								String suffix = "";
								for (int i = 0; i < strength; ++i) {
									graph.addBare(sNode,verbEdge+suffix,oNode);
									graph.addBare(oNode,inverseVerbEdge+suffix,sNode);
									if (svoOut != null) {
										svoOut.write(sNode + "\t" + verbEdge + suffix + "\t" + oNode + "\t" + parts[3] + "\n");
										svoOut.write(oNode + "\t" + inverseVerbEdge + suffix + "\t" + sNode + "\t" + parts[3] + "\n");
									}
									suffix += "!";
								}
							}
						}
					}
				}
      }
    } catch(Exception e) {
      throw new RuntimeException("At " + svoFilename + ":" + lineNum, e);
    } finally {
      in.close();
    }
    // Percentages are relative to all lines read, including those dropped before the counters were
    // reached.
    log.info("Done with SVO file.  " + numConsidered + String.format(" (%.2f",100.0*numConsidered/lineNum) + "%) passed threshold or force-kept, " + numMatchedS + String.format(" (%.2f",100.0*numMatchedS/lineNum) + "%) also matched by subject, " + numMatchedO + String.format(" (%.2f",100.0*numMatchedO/lineNum) + "%) also matched object, " + numForceIncluded + String.format(" (%.2f",100.0*numForceIncluded/lineNum) + "%) force-kept out of " + lineNum + " total entries.");
    // In token mode the two token linking relations are registered as no-cost relations on the
    // graph.
    if (svoTokens) {
			graph.addNoCost(KbManipulation.gpe("referredtobytoken"));
			graph.addNoCost(KbManipulation.gpe("referstoconcept"));
		}
		if (svoOut != null) {
			svoOut.close();
		}
		
    } catch (Exception e) {
      throw new RuntimeException("augmentGraphWithSVO(<graph>, \"" + svoFilename + "\")", e);
    }
  }

  /**
   * For each target relation, reads one file per descendant relation, named after its
   * tokenRelation value, maps the literal pairs to KB concepts and writes the pairs not already in
   * the KB to a query file named after the root relation.
   */
  protected void trainQueriesFromFBFile(String inputDirectory, String outputDirectory) {
    // Clean the query files from before
    File f = new File(outputDirectory);
    // The output directory is wiped and recreated, so queries from earlier runs never mix in.
    if (f.exists()) FileUtility.deleteDirectory(f);
    f.mkdirs();
    f = null;

		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
    log.info("Generating training queries from FB files in " + inputDirectory + "..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

    // Gather queries for each NELL relation
    for (RTWValue root : targetRelations) {
      // Non-relation targets get no query file.
      if (!KbUtility.isRelation(root)) continue;

      // The set removes duplicate pairs found through several descendant relations of the same
      // root.
      Set<Pair<String,String>> querySet = new HashSet<Pair<String,String>>();
      log.info("Accumulating FB queries for " + root + ", including its descendents");
      try {
        for (RTWValue relation : KbUtility.getDescendentRelations(root)) {
          try {
          RTWValue tokenRelation = KbManipulation.getValue("tokenRelation",relation).needScalar();
          String inputFilename = inputDirectory + "/" + tokenRelation.asString();
          f = new File(inputFilename);
          // A descendant without an input file is skipped quietly.
          if (!f.exists()) continue;
          log.info("Reading " + inputFilename);
          RTWValue domain = KbManipulation.getValue("domain",relation).needScalar();
          RTWValue range = KbManipulation.getValue("range",relation).needScalar();
          BufferedReader in = new BufferedReader(new FileReader(f));
          int lineNum = 0;
					int lineMatches = 0;
					int numQueries = 0;
					int numNonimpliedQueries = 0;
          try {
            while (true) {
              String line = in.readLine();
              if (line == null) break;
              lineNum += 1;
              if (lineNum % 1000000 == 0) log.info("Reading " + relation + " line " + lineNum/1000000 + "M...");
              String[] parts = line.split("\t");
              // Unlike the SVO readers, short lines are skipped here rather than treated as
              // errors.
              if (parts.length < 4) continue;

              // Columns 1 and 2 each hold alternative literals separated by " ## "; each literal
              // that names a KB entity contributes that entity's domain-valid concepts, without
              // duplicates.
              String[] arg1s = parts[1].split(" ## ");
              String[] arg2s = parts[2].split(" ## ");

              // Find fully-qualified entities
              List<RTWValue> concept1s = new ArrayList<RTWValue>();
              for (String arg : arg1s) {
                RTWValue t = KbUtility.getEntityHavingLiteral(arg);
                if (t != null) {
                  for (RTWValue v : KbManipulation.getValue("refersToConcept",t).iter()) {
                    if (concept1s.contains(v)) continue;
                    if (KbUtility.isValueInDomain(v,domain)) concept1s.add(v);
                  }
                }
              }
              // A line without any subject concept is dropped before the object side is looked up.
              if (concept1s.size() == 0) continue;
              List<RTWValue> concept2s = new ArrayList<RTWValue>();
              for (String arg : arg2s) {
                RTWValue t = KbUtility.getEntityHavingLiteral(arg);
                if (t != null) {
                  for (RTWValue v : KbManipulation.getValue("refersToConcept",t).iter()) {
                    if (concept2s.contains(v)) continue;
                    if (KbUtility.isValueInRange(v,range)) concept2s.add(v);
                  }
                }
              }
              if (concept2s.size() == 0) continue;

							++lineMatches;
              // Every subject concept is paired with every object concept, so 2 and 3 concepts
              // give 6 candidate queries.
              for (RTWValue c1 : concept1s) {
                for (RTWValue c2 : concept2s) {
									++numQueries;
																 
									// A pair counts as implied when any relation slot of c1
									// already contains c2; implied pairs are counted but kept out
									// of the query set.
									boolean implied = false;
									for (String slot : KbManipulation.getSubSlots(KbManipulation.getLoc(c1))) {
										if (KbUtility.isRelation(slot) && KbManipulation.getLoc(c1,slot).contains(c2)) {
											implied = true;
											break;
										}
									}
									if (!implied) {
										++numNonimpliedQueries;
										
										querySet.add(new Pair<String,String>(c1.asString(),c2.asString()));
									}
                }
              }
            }
          } catch(Exception e) {
            throw new RuntimeException("At " + inputFilename + ":" + lineNum, e);
          } finally {
            in.close();
          }
          log.info("Matched " + lineMatches + " of " + lineNum + " lines, yielding " + numQueries + " queries, " + numNonimpliedQueries + " of which were not implied");

          } catch(Exception e) {
            throw new RuntimeException("While processing freebase relation " + relation, e);
          }
        }
        log.info("Found a total of " + querySet.size() + " unique good FB queries for " + root);
        // No file is written for a root with no queries.
        if (querySet.size() > 0) {
          RTWValue range = KbManipulation.getValue("range",root).needScalar();
          Writer out = new BufferedWriter(new FileWriter(outputDirectory + "/" + root));
          for (Pair<String,String> query : querySet) {
            // Each query line is subject, the root relation's range, then object, all with the
            // "c$" prefix.
            out.write("c$" + query.getLeft() + "\t" + "c$" + range + "\t" + "c$" + query.getRight() + "\n");
          }
          out.close();
        }
      } catch (Exception e) {
        throw new RuntimeException("While accumulating queries for NELL relation " + root, e);
      }
    }
  }

  /**
   * This provides a common method for running the various experimental tasks.
	 * If a graph is supplied, assume that's the one to use.  Otherwise,
	 * load the graph from graphDir.
   */
  protected void runTask(String task, PRAGraph graph, String graphDir) {
    // Task files are set up before anything else, using doResume, so that the skip check below can
    // see results from earlier runs.
    util.initTaskFiles(mode, task, doResume);
    // A graph left in memory by an earlier stage is reused; otherwise it is loaded from graphDir.
    if (graph == null) {
      graph = new PRAGraph(util, targetRelations);
			totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
      log.info("Loading graph from " + graphDir + " ..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      graph.load(graphDir);
			totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
      log.info("Done loading graph" + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
    }
    if (numConcurrentRelations <= 0) numConcurrentRelations = 1;
    ExecutorService threadPool = Executors.newFixedThreadPool(numConcurrentRelations);
		// Relations are copied and sorted so that they are queued in a fixed order from run to
		// run.
		List<RTWValue> relations = new ArrayList<RTWValue>(targetRelations.size());
		for (RTWValue relation : targetRelations) {
			relations.add(relation);
		}
		Collections.sort(relations);

    // Write the configuration file for this task
    util.writeConfFile(util.confFile, mode, task, null, graphDir, graph.getNoCostRelations(), targetRelations, properties);

    // Get a Runnable for each relation, and submit it to the thread pool
    for (int relNum = 0; relNum < relations.size(); ++relNum) {
			RTWValue relation = relations.get(relNum);
      try {
        // With doResume, relations that util judges already done are skipped here.
        boolean skip = util.skipOrDelete(mode, task, relation, doResume);
        if (skip) continue;

        log.info("Queuing " + relation);
        // Every queued runnable receives the same graph object, so up to numConcurrentRelations
        // tasks read it at once.
        Runnable r = util.getTaskRunnable(mode, task, relation, graph);
        threadPool.execute(r);
      } catch (Exception e) {
        throw new RuntimeException("Running " + task + " for " + relation, e);
      }
    }
    // shutdown lets queued tasks finish; the loop then waits in 60-second slices until all are
    // done. An interrupt is logged and evaluation still runs.
    threadPool.shutdown();
    try { while (!threadPool.awaitTermination(60, TimeUnit.SECONDS)); } catch (InterruptedException e) { log.error("Interrupted!", e); }

		// Prediction output is not evaluated here; the separate "evalPredictions" stage does that.
		if (!task.equals("predict")) evalTask(task);
  }

	/**
	 * Choose the appropriate parameters based on the evaluation results for
	 * this task; this will generate HTML and such.
	 */
	void evalTask(String task) {
		totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info("Selecting best models and generating HTML valuation... (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		// Results for this task and mode are evaluated over all target relations.
		util.evaluateModels(mode, task, targetRelations, properties);
		// For training or prediction, also evaluate the cross-validation results.
		if (task.equals("train") || task.equals("predict")) {
			util.evaluateModels(mode, "sCV", targetRelations, properties);
		}
	}

	/**
	 * Generate the training query graph
	 */
  protected void trainQueryGraph() {
    PRAGraph trainingQueryGraph;
    // A given directory is loaded and then saved again under util.trainingQueryGraphDir, so later
    // stages find it in the usual place.
    if (trainingQueryGraphDirectory != null) {
      log.info("Loading training query graph from " + trainingQueryGraphDirectory + "...");
      trainingQueryGraph = new PRAGraph(util, targetRelations);
      trainingQueryGraph.load(trainingQueryGraphDirectory);
    } else {
      // Clean the query graph files from before
      File f = new File(util.trainingQueryGraphDir);
      if (f.exists()) FileUtility.deleteDirectory(f);
      f.mkdirs();
      f = null;

			// The directory has already been emptied at this point, and the early return leaves it
			// empty; trainQueries then takes its queries from the copied or FB source and does not
			// read it.
			if (trainingQueryDirectory != null || fbQueryDirectory != null) {
				log.info("Skipping generation of training query graph because training queries are coming from elsewhere");
				return;
			}

			totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
      log.info("Generating training query graph..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			trainingQueryGraph = new PRAGraph(util,targetRelations);
			// The query graph is built from promoted beliefs only, with no training query
			// directory, then token mappings, before finish() is called.
			trainingQueryGraph.addPromotedBeliefs(false, addImpliedGens, addImpliedRels, null);
			trainingQueryGraph.addTokenMappings(addTokens);
			trainingQueryGraph.finish();
    }
		totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
    log.info("Saving graph to " + util.trainingQueryGraphDir + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
    trainingQueryGraph.save(util.trainingQueryGraphDir, saveEdgeFiles);
  }

  protected void trainGraph() {
    // A given training graph is only loaded, and the method returns before saving it, so nothing
    // is written under util.trainingGraphDir.
    if (trainingGraphDirectory != null) {
			log.info("Loading training graph from " + trainingGraphDirectory + "...");
			trainingGraph = new PRAGraph(util, targetRelations);
			trainingGraph.load(trainingGraphDirectory);
			return;
    } else {
      // Clean the graph files from before
			File f = new File(util.trainingGraphDir);
			if (f.exists()) FileUtility.deleteDirectory(f);

			// When training on promoted beliefs without SVO edges, weak candidates, FB queries, or
			// external training queries with a KB, the training graph is taken to equal the training
			// query graph, and its directory is copied. trainingGraph stays unset, so runTask loads it
			// from disk.
			if (trainOnPromoteds && svoFilename == null && !weakCandidates && fbQueryDirectory == null && (trainingQueryDirectory == null || kb == null)) {
				// The shortcut needs the query graph on disk; without it the graph is built below.
				if (new File(util.trainingQueryGraphDir).exists()) {
					log.info("Training graph is the same as training query graph.  Copying...");
					QuickProcessExecutor.exec(Lists.newArrayList(FileUtility.findBinary("cp"),"-r",util.trainingQueryGraphDir,util.trainingGraphDir),log);
					return;
				}
			}

      // The directory is created only after the copy shortcut, because cp -r into an existing
      // directory would nest the source inside it instead of making the destination a copy.
      f.mkdirs();
      f = null;

			totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
      log.info("Generating training graph..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			trainingGraph = new PRAGraph(util,targetRelations);
			// weakCandidates sends training to candidate beliefs even when trainOnPromoteds is
			// set.
			if (trainOnPromoteds && !weakCandidates) {
        trainingGraph.addPromotedBeliefs(svoOnly, addImpliedGens, addImpliedRels, trainingQueryDirectory);
      } else {
				trainingGraph.addCandidateBeliefs(svoOnly, addImpliedGens, addImpliedRels, weakCandidates);
			}
			trainingGraph.addTokenMappings(addTokens);
			// The training graph gets SVO edges without any NP filter.
			if (svoFilename != null) augmentGraphWithSVO(trainingGraph,null);
			trainingGraph.finish();
		}
		totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
    log.info("Saving graph to " + util.trainingGraphDir + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		trainingGraph.save(util.trainingGraphDir, saveEdgeFiles);
  }

  protected void testGraph() {
    if (testGraphDirectory != null) {
			// Loading a stored test graph drops the training graph reference so its memory can be
			// reclaimed.
			trainingGraph = null;
      log.info("Loading test graph from " + testGraphDirectory + "...");
      testGraph = new PRAGraph(util, targetRelations);
      testGraph.load(testGraphDirectory);
      return;
    } else {
      // Clean the graph files from before
			File f = new File(util.testGraphDir);
			if (f.exists()) FileUtility.deleteDirectory(f);

			// When training and testing use the same kind of beliefs and no test NP file is given,
			// the training graph directory is copied, and any in-memory training graph is handed
			// over as the test graph.
			if (trainOnPromoteds == testOnPromoteds && svoTestNPFilename == null) {
				if (new File(util.trainingGraphDir).exists()) {
					log.info("Test graph is the same as training graph.  Copying...");
					// As in trainGraph, the copy runs before the destination is created, and an
					// in-memory training graph is then reused as the test graph rather than loaded
					// again.
					QuickProcessExecutor.exec(Lists.newArrayList(FileUtility.findBinary("cp"),"-r",util.trainingGraphDir,util.testGraphDir),log);
					if (trainingGraph != null) {
						testGraph = trainingGraph;
						trainingGraph = null;
					}
					return;
				}
			}
			// Past the shortcut, the training graph is no longer needed and its reference is
			// dropped before the test graph is built.
			trainingGraph = null;

      f.mkdirs();
      f = null;

			totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
      log.info("Generating test graph..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			testGraph = new PRAGraph(util, targetRelations);
			if (testOnPromoteds && !weakCandidates) {
				testGraph.addPromotedBeliefs(false, addImpliedGens, addImpliedRels, null);
      } else {
				// Candidate beliefs for testing never use the weak-candidate option.
				testGraph.addCandidateBeliefs(false, addImpliedGens, addImpliedRels, false);
      }
			testGraph.addTokenMappings(addTokens);
			// Only the test graph applies the svoTestNPFilename filter.
			if (svoFilename != null) augmentGraphWithSVO(testGraph,svoTestNPFilename);
			testGraph.finish();
		}
		totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
    log.info("Saving graph to " + util.testGraphDir + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		testGraph.save(util.testGraphDir, saveEdgeFiles);
  }

	protected void trainQueries() {
    // Clean the query files from before
    File f = new File(util.trainingQueryDir);
    if (f.exists()) FileUtility.deleteDirectory(f);
		// The old directory has just been deleted, so cp -r creates util.trainingQueryDir as a
		// copy; copied queries skip the sampling step below.
		if (trainingQueryDirectory != null) {
			// Just copy them
			log.info("Copying queries from " + trainingQueryDirectory + "...");
      QuickProcessExecutor.exec(Lists.newArrayList(FileUtility.findBinary("cp"),"-r",trainingQueryDirectory,util.trainingQueryDir),log);
		} else {
    if (fbQueryDirectory == null) {
      // Use trainingQueryGraph
      f.mkdirs();
      f = null;
      // Queries are generated from the saved training query graph, so trainQueryGraph has to have
      // run first.
      util.generateQueries(util.trainingQueryDir, util.trainingQueryGraphDir, true);
    } else {
      // Freebase files are a whole different story...
      f.mkdirs();
      f = null;
      trainQueriesFromFBFile(fbQueryDirectory, util.trainingQueryDir);
    }
    // Sampling by maxQueries and the positive/negative options applies to generated or FB queries
    // only.
    util.sampleQueries(util.trainingQueryDir, targetRelations, maxQueries, addPosQueries, addNegQueries, closedNegQueries);
		}
  }

  protected void testQueries() {
    trainingGraph = null; // Free up some memory
    // Clean the query files from before
    File f = new File(util.testQueryDir);
    if (f.exists()) FileUtility.deleteDirectory(f);
		if (testQueryDirectory != null) {
			// Just copy them
			log.info("Copying queries from " + testQueryDirectory + "...");
      QuickProcessExecutor.exec(Lists.newArrayList(FileUtility.findBinary("cp"),"-r",testQueryDirectory,util.testQueryDir),log);
		} else {
			f.mkdirs();
			f = null;
			// Test queries are generated from the saved test graph directory, so testGraph has to
			// have run first.
			util.generateQueries(util.testQueryDir, util.testGraphDir, false);
		}
  }

	/**
	 * Prints the one supported option form, -Dproperty=value.
	 */
	protected static void usage(String progname) {
		System.out.print(
"Usage:                                                                          \n " +
progname + " [-Dproperty=value [...]]                                      \n" +
"                                                                                \n" +
"where                                                                           \n" +
" -D         Adds to / overrides settings in this tinker toy's properties file.  \n" +
""
		);
	}

  public void run(String[] args) throws Exception {
		// Collects -D overrides that are applied on top of the properties file.
		Map<String,String> propertiesOverrides = new HashMap<String,String>();

    // Parse commandline options
		StringBuffer longbuffer = new StringBuffer();
		LongOpt[] longopts = new LongOpt[1];
		longopts[0] = new LongOpt("help",LongOpt.NO_ARGUMENT,null,'h');
		// Accepts only -h, --help and -D with an argument.
		Getopt g = new Getopt(getClass().getName(),args,"hD:",longopts);
		int c;
		while ((c = g.getopt()) != -1) {
			switch(c) {
			case 0: throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
			// getopt reports an unknown option as '?', and the program then exits with status 1.
			case '?':
				System.exit(1);
				break;
			// usage then exit(0), so this case never falls through into 'D'.
			case 'h':
				usage(getClass().getName());
				System.exit(0);
			case 'D':
				String[] ar;
				// Only the first "=" splits the pair, so values may contain "="; "-Dkb=a=b" sets
				// kb to "a=b", while "-Dkb" alone is rejected.
				ar = g.getOptarg().split("=",2);
				if (ar.length != 2) throw new RuntimeException("Unparsable property override \"" + g.getOptarg() + "\"");
				propertiesOverrides.put(ar[0],ar[1]);
				break;
			default:
				throw new RuntimeException("Internal Error: Unforseen return '" + (char)c + "' from getopt");
			}
		}
		// Any argument left after the options ends the program with status 1.
		for (int i = g.getOptind(); i < args.length; ++i) {
			String arg = args[i];
			System.err.println("Too many commandline arguments.  Use --help for help.");
			System.exit(1);
		}

		// Load properties
		properties = Properties.loadFromClassName(getClass().getName(), propertiesOverrides, true);

		// Set properties
		kb = properties.getProperty("kb",null); if (kb != null) KbManipulation.setDbFilePath(kb, true);
		// Called after the KB path is set and before the other fields are read.
		util.init(properties);
		saveEdgeFiles = properties.getPropertyBooleanValue("saveEdgeFiles",true);
		trainOnPromoteds = properties.getPropertyBooleanValue("trainOnPromoteds",true);
		testOnPromoteds = properties.getPropertyBooleanValue("testOnPromoteds",true);
		addTokens = properties.getProperty("addTokens",null);
		svoFilename = properties.getProperty("svoFilename",null);
		// sovFilename is an alternative to svoFilename for files whose columns are subject,
		// object, verb; it is resolved further below.
		String sovFilename = properties.getProperty("sovFilename",null);
		svoOutputFilename = properties.getProperty("svoOutputFilename",null);
		svoTestNPFilename = properties.getProperty("svoTestNPFilename",null);
		svoIsGraph = properties.getPropertyBooleanValue("svoIsGraph",false);
		svoMinOccurrence = properties.getPropertyDoubleValue("svoMinOccurrence",-1.0);
		// A single threshold and a threshold array are both accepted, but supplying both is an
		// error.
		Double strongOccurrence = properties.getPropertyDoubleValue("svoStrongOccurrence",null);
		if (strongOccurrence != null) {
			svoStrongOccurrence = new ArrayList<Double>(1);
			svoStrongOccurrence.add(strongOccurrence);
		}
		double[] strongOccurrences = properties.getPropertyDoubleValueArray("svoStrongOccurrences");
		if (strongOccurrences.length > 0) {
			if (svoStrongOccurrence != null) throw new RuntimeException("Cannot supply both svoStrongOccurrence and svoStrongOccurrences");
			svoStrongOccurrence = new ArrayList<Double>(strongOccurrences.length);
			for (double d : strongOccurrences) { svoStrongOccurrence.add(d); }
		}
		svoForceOccurrence = properties.getPropertyDoubleValue("svoForceOccurrence",-1.0);
		svoEdgeVerbs = properties.getPropertyBooleanValue("svoEdgeVerbs",false);
		svoEdgeUnlex = properties.getPropertyBooleanValue("svoEdgeUnlex",false);
		svoTokens = properties.getPropertyBooleanValue("svoTokens",false);
		svoOnly = properties.getPropertyBooleanValue("svoOnly",false);
		svoSkipIndirect = properties.getPropertyBooleanValue("svoSkipIndirect",false);
		svoVerbmap = properties.getProperty("svoVerbmap",null);
		addImpliedGens = properties.getPropertyBooleanValue("addImpliedGens",false);
		weakCandidates = properties.getPropertyBooleanValue("weakCandidates",false);
    addImpliedRels = properties.getPropertyBooleanValue("addImpliedRels", true);
    mode = properties.getProperty("mode", "PRA");
    fbQueryDirectory = properties.getProperty("fbQueryDirectory",null);
    trainingQueryDirectory = properties.getProperty("trainingQueryDirectory",null);
    trainingQueryGraphDirectory = properties.getProperty("trainingQueryGraphDirectory",null);
    trainingGraphDirectory = properties.getProperty("trainingGraphDirectory",null);
    testQueryDirectory = properties.getProperty("testQueryDirectory",null);
    testGraphDirectory = properties.getProperty("testGraphDirectory",null);
		numConcurrentRelations = properties.getPropertyIntegerValue("numConcurrentRelations", 1);
    doResume = properties.getPropertyBooleanValue("doResume", false);
    maxQueries = properties.getPropertyIntegerValue("maxQueries",-1);
		addPosQueries = properties.getPropertyBooleanValue("addPosQueries",false);
		addNegQueries = properties.getPropertyBooleanValue("addNegQueries",false);
		closedNegQueries = properties.getPropertyBooleanValue("closedNegQueries",false);

    // These flags only shape the default stage list; an explicit doExactly replaces them.
    boolean skipTrain = properties.getPropertyBooleanValue("skipTrain",false);
    boolean skipTest = properties.getPropertyBooleanValue("skipTest",false);
    boolean skipGraphs = properties.getPropertyBooleanValue("skipGraphs",false);
    boolean skipQueries = properties.getPropertyBooleanValue("skipQueries",false);
    boolean skipCV = properties.getPropertyBooleanValue("skipCV",false);
		boolean cvOnly = properties.getPropertyBooleanValue("cvOnly",false);
		List<String> doExactly = Lists.newArrayList(properties.getPropertyValueArray("doExactly"));
		// The conflict is only logged and the run continues with doExactly.
		if (doExactly.size() > 0 && (skipTrain || skipTest || skipGraphs || skipQueries || cvOnly)) {
			log.error("skipTrain, skipTest, et al will be ignored because doExactly was supplied");
    }
    if (skipTrain && skipTest) log.warn("Both skipTrain and skipTest set!  Hope you're not expecting much!");
		if (skipTrain && cvOnly) log.error("cvOnly will be ignored because skipTrain was supplied");
		// cvOnly without cross-validation would leave nothing to run on the training side.
		if (skipCV && cvOnly) throw new RuntimeException("Nonsensical to give both skipCV and cvOnly");

		if (svoEdgeVerbs && svoEdgeUnlex) throw new RuntimeException("svoEdgeVerbs and svoEdgeUnlex cannot both be set");

		// Candidate weakness only changes anything when implied relations or generalisations are
		// added.
		if (weakCandidates && !addImpliedRels && !addImpliedGens) throw new RuntimeException("weakCandidates only has effect when addImpliedRels or addImpliedGens is set");

		// An SOV file takes the place of the SVO file and sets svoIsSOV, which makes the readers
		// swap the last two columns.
		if (sovFilename != null) {
			if (svoFilename != null) throw new RuntimeException("Cannot supply both svoFilename and sovFilename");
			svoFilename = sovFilename;
			sovFilename = null;
			svoIsSOV = true;
		}
		if (svoOutputFilename != null && svoFilename == null) {
			throw new RuntimeException("Supplying svoOutputFilename doesn't make sense when you're not supplying an SVO file.");
		}

    if (trainingQueryDirectory != null && fbQueryDirectory != null) throw new RuntimeException("Can't supply both trainingQueryDirectory and fbQueryDirectory");

		// Put our action sequence together
		if (doExactly.size() == 0) {
			if (!skipTrain) {
				if (!skipQueries) {
					if (!skipGraphs) doExactly.add("trainQueryGraph");
					doExactly.add("trainQueries");
				}
				if (!skipGraphs) doExactly.add("trainGraph");
				if (!skipCV) doExactly.add("cvModels");
				if (!cvOnly) doExactly.add("trainModels");
      }
      if (!skipTest && !cvOnly) {
				if (!skipGraphs) doExactly.add("testGraph");
				if (!skipQueries) doExactly.add("testQueries");
        doExactly.add("predict");
      }
    }

		// Target relations are filled only here, after validation and before any stage that reads
		// them.
		targetRelations = new HashSet<RTWValue>();
		util.addTargetRelations(targetRelations, properties);

		// Create the working directory for this experiment
    File f = new File(util.workingDir);
    if (!f.exists()) f.mkdirs();

    // Write configuration file
    util.writeConfFile(util.confFile, mode, "dummytask", null, util.trainingGraphDir, null, targetRelations, properties);
    // The working directory becomes the project path used by the lti run utilities.
    Param.path_proj = util.workingDir;

		// Do what we're told
		for (String stage : doExactly) {
			log.info("Next stage is \"" + stage + "\"");
			if (stage.equals("trainQueryGraph")) {
				trainQueryGraph();
			} else
			if (stage.equals("trainQueries")) {
        trainQueries();
			} else
			if (stage.equals("trainGraph")) {
				trainGraph();
			} else
			if (stage.equals("cvModels")) {
        // RWR mode runs the test task instead of cross-validation
        if (mode.equals("RWR")) {
          runTask("test", trainingGraph, util.trainingGraphDir);
        } else {
          runTask("sCV", trainingGraph, util.trainingGraphDir);
        }
			} else
			if (stage.equals("cvEval")) {
        evalTask("sCV");
			} else
			if (stage.equals("trainModels")) {
        runTask("train", trainingGraph, util.trainingGraphDir);
			} else
			if (stage.equals("trainEval")) {
        evalTask("train");
			} else
			if (stage.equals("testGraph")) {
				testGraph();
			} else
      if (stage.equals("testQueries")) {
        testQueries();
			} else
      if (stage.equals("predict")) {
        // testGraph may still be null here, e.g. after a copied graph with no in-memory training
        // graph, in which case runTask loads it from util.testGraphDir.
        runTask("predict", testGraph, util.testGraphDir);
			} else
      if (stage.equals("evalPredictions")) {
           evalTask("predictions");
			} else
			if (stage.equals("findDirectConnections")) {
				findDirectConnections();
      } else {
        throw new RuntimeException("Unrecognized stage \"" + stage + "\"");
      }
		}

		// KB databases are closed only when a KB was configured and every stage finished without
		// throwing.
		if (kb != null) KbManipulation.closeDBs();
  }

  /**
   * Any exception escaping run() is logged as fatal and the process exits with status 2.
   */
  public static void main(String[] args) throws Exception {
    try {
      PRAExperimentor me = new PRAExperimentor();
      me.run(args);
    } catch (Exception e) {
      log.fatal("Uncaught exception", e);
      System.exit(2);
    }
  }
}
