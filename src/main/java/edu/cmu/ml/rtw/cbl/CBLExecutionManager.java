/*
 * Runs one iteration of a bootstrapping learner over an ontology of categories and relations,
 * driven by the TinkerToy framework through tinkerToyRun. The run method follows a fixed order. It
 * rebuilds the ontology from the KB and collects names to add, keyed by concept name, into three
 * multimaps. It merges them into each concept on top of the XML state saved by iteration n-1, runs
 * the agenda tasks, and writes Theo commands and the new XML state before deleting the old state
 * directory. Relation instances travel as one string of two arguments joined by " || ". Items
 * merged here are tagged as promoted from seed at the previous iteration number.
 */
package edu.cmu.ml.rtw.cbl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.cbl.agenda.CountCooccurrencesBatch;
import edu.cmu.ml.rtw.cbl.agenda.ExtractCandidatesBatch;
import edu.cmu.ml.rtw.cbl.agenda.FilterCandidates;
import edu.cmu.ml.rtw.cbl.agenda.PromoteCandidates;
import edu.cmu.ml.rtw.cbl.agenda.ShareBeliefs;
import edu.cmu.ml.rtw.cbl.agenda.Task;
import edu.cmu.ml.rtw.cbl.agenda.TrainAndAssess;
import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;
import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.OntologyFromKB;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;
import edu.cmu.ml.rtw.cbl.storage.TheoCommandsWriter;
import edu.cmu.ml.rtw.cbl.storage.XMLOntologySerializer;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs iterations of CBL as a TinkerToy.
 */
public class CBLExecutionManager implements TinkerToy {

	private static Logger log = Logger
			.getLogger(CBLExecutionManager.class);

	/** key-value pairs loaded for this class */
	private Properties properties;

	/** class that persists the Ontology to/from XML files */
	private XMLOntologySerializer xmlSerializer = new XMLOntologySerializer();

	/** working directory */
	final String workingMemoryDir = "cblWorkingMemoryDir";

	/**
	 * Path of the 'all pairs' data, always ending in a slash and handed unchanged to every agenda
	 * task.
	 */
	final String pathToAllPairsData;

	/**
	 * Constructor for CBLExecutionManager. Loads the properties and checks
	 * that the 'all pairs' data directory exists.
	 * 
	 * @throws RuntimeException
	 *             if the 'all pairs' data directory does not exist.
	 */
	public CBLExecutionManager() {
		// The settings are looked up under this class's fully qualified name.
		properties = Properties.loadFromClassName(CBLExecutionManager.class
				.getName());
		// A slash is appended unconditionally, so a configured value such as data/pairs becomes
		// data/pairs/.
		pathToAllPairsData = properties.getProperty("pathToAllPairsData") + "/";
		File f = new File(pathToAllPairsData);
		// Only an existing directory passes; a missing path or a plain file makes construction
		// throw, before any iteration can run.
		if (f.exists() && f.isDirectory()) {}
		else {
			throw new RuntimeException(
					"Directory for 'all pairs' data does not exist: "
							+ pathToAllPairsData);
		}
	}

	/**
	 * Runs an iteration of CBL.
	 * 
	 * @param tts
	 *            provides the iteration to run (1-based) and the unique id
	 *            for this CBL process
	 */
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		// Iterations start at 1; iteration - 1 names the previous state directory below and is the
		// value tagged on items merged as seeds.
		int iteration = tts.getIteration();
		String ontology_id = tts.getRunID();

		log.info("");
		log.info("---------------- ITERATION # " + iteration + " ----------------");
		log.info("");

		Timer t = new Timer();
		t.start();

		// The path is relative to the process's current directory, and mkdirs also creates any
		// missing parents.
		File workingMemDir = new File(this.workingMemoryDir);
		if (!workingMemDir.exists()) {
			workingMemDir.mkdirs();
		}

		// essential data structure
		Ontology ontology = OntologyFromKB.initializeFromKB();
		// The run ID and iteration number are set on the ontology before any state is read, so the
		// tasks below get an ontology that already carries both.
		ontology.setId(ontology_id);
		ontology.setIterationNumber(iteration);

		/*
		 * If there was a previous iteration, read the ontology's state from
		 * the previous iteration's directory.
		 */
		String previousStateDir = "data/state/" + ontology_id + "/"
				+ (iteration - 1);

		// For run ID r at iteration 3 the previous state is data/state/r/2; iteration 1 has no
		// earlier state, so the serializer gets null rather than data/state/r/0.
		if (iteration > 1) {
			XMLOntologySerializer.setPreviousStateDirectory(previousStateDir);
		} else {
			XMLOntologySerializer.setPreviousStateDirectory(null);
		}

		// Keys are concept names and values are instance, negative or pattern strings;
		// HashMultimap stores a repeated key-value pair once, so duplicates collapse here.
		Multimap<String, String> instancesToAdd = HashMultimap.create();
		Multimap<String, String> negativeInstancesToAdd = HashMultimap.create();
		Multimap<String, String> patternsToAdd = HashMultimap.create();
		log.info("Getting newly promoted instances and patterns from the KB");
		// The three empty multimaps are passed by reference with iteration - 1, and the sizes
		// logged next are read from those same objects.
		getInstancesToAddFromKB(ontology, iteration - 1, instancesToAdd,
				patternsToAdd, negativeInstancesToAdd);

		log.info("instances to add: " + instancesToAdd.size());
		log.info("patterns to add: " + patternsToAdd.size());
		log.info("negative instances to add: " + negativeInstancesToAdd.size());

		// load category/relation data from previous iteration, and add
		// instances and patterns for the current iteration
		initializeWorkingDirectory(ontology, iteration, previousStateDir,
				instancesToAdd, patternsToAdd, negativeInstancesToAdd);

		log.debug("Initializing serialization directory");
		// By this point initializeWorkingDirectory has already read everything it needs from the
		// previous state directory.
		XMLOntologySerializer.initializeSerializationDirectory(ontology_id);
		// Collection is requested before measuring. Figures are in MiB (1048576 bytes), and used
		// is total MiB minus free MiB, each truncated by integer division. For example, total 2048
		// MiB and free 1500.7 MiB give 2048 - 1500 = 548.
		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()
				/ 1048576;
		log.info("Done initializing (JVM Total:" + totalMemory + "MB, Used:"
				+ usedMemory + "MB)");

		// Tasks run in list order on one shared ontology, so each task sees the ontology as the
		// tasks before it left it; reordering the list changes what later tasks work on.
		List<Task> agendaTasks = Lists.newArrayList();
		agendaTasks.add(new ShareBeliefs());
		agendaTasks.add(new ExtractCandidatesBatch());
		agendaTasks.add(new CountCooccurrencesBatch());
		agendaTasks.add(new FilterCandidates());
		agendaTasks.add(new TrainAndAssess());
		agendaTasks.add(new PromoteCandidates());
		for (Task task : agendaTasks) {
			task.execute(ontology, iteration, pathToAllPairsData);
			// Memory is measured after every task, so a large jump in the log points at the task
			// that just ran.
			System.gc();
			totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
			usedMemory = totalMemory - Runtime.getRuntime().freeMemory()
					/ 1048576;
			log.info("(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		}

		// The elapsed time covers setup and the agenda tasks, but not the marking and file writing
		// that follow.
		t.stop();
		// This runs before the writes below, so last_populate_iteration is already set when they
		// read the ontology.
		markPopulatedCategories(ontology);

		// write the theocommands to a file
		TheoCommandsWriter.writeTheoCommandsFile(ontology, tts);

		// write the final state
		xmlSerializer.saveOntologyToFiles(ontology);

		// we don't need last iteration's state anymore. Delete it.
		if (iteration > 1) {
			// Deletion comes only after saveOntologyToFiles returns, so an exception while saving
			// leaves the previous state on disk.
			FileUtility.deleteDirectory(new File(previousStateDir));
		}
		System.gc();
		totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
		log.info("");
		log.info("Iteration # " + iteration + " Took " + t.getElapsedTimeHrMin() + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
	}

	/**
	 * Reads the seed instances and seed extraction patterns of every category,
	 * and the seed instances and known negatives of every relation, from the
	 * KB.
	 * 
	 * @param ontology
	 *            the current ontology
	 * @param instancesToAdd
	 *            instancesToAdd is populated by this method
	 * @param patternsToAdd
	 *            patternsToAdd is populated by this method
	 * @param negativeInstancesToAdd
	 *            negativeInstancesToAdd is populated by this method
	 */
	@SuppressWarnings("unchecked")
	private void getSeedInstancesFromKB(Ontology ontology,
			Multimap<String, String> instancesToAdd,
			Multimap<String, String> patternsToAdd,
			Multimap<String, String> negativeInstancesToAdd) {
		// Values are keyed by the map key rather than c.getName(), matching the keys
		// initializeWorkingDirectory looks up. Category seeds and seed patterns are stored as
		// plain strings.
		for (String name : ontology.getCategories().keySet()) {
			Category c = ontology.getCategories().get(name);
			RTWValue seeds = new RTWArrayListValue(KbManipulation.getValue(
					"seedInstances", c.getName()));
			log.info(c.getName() + " seedInstances: " + seeds);
			if (seeds instanceof RTWListValue) {
			    RTWListValue seedList = (RTWListValue)seeds;
				for (RTWValue v : seedList) {
					instancesToAdd.put(name, v.asString());
				}
			}
			RTWValue seedPatterns = new RTWArrayListValue(KbManipulation.getValue(
					"seedExtractionPatterns", c.getName()));
			if (seedPatterns instanceof RTWListValue) {
                RTWListValue seedPatternList = (RTWListValue)seedPatterns;
				for (RTWValue v : seedPatternList) {
					patternsToAdd.put(name, v.asString());
				}
			}
		}
		for (String name : ontology.getRelations().keySet()) {
			Relation r = ontology.getRelations().get(name);
			RTWValue seeds = new RTWArrayListValue(KbManipulation.getValue(
					"seedInstances", r.getName()));
			if (seeds instanceof RTWListValue) {
			    RTWListValue seedList = (RTWListValue) seeds;

				for (RTWValue v : seedList) {
					RTWListValue valuePair = (RTWListValue) v;
					// Any other length aborts the whole read; for example a triple [a, b, c]
					// throws instead of being trimmed.
					if (valuePair.size() != 2)
						throw new RuntimeException("seed instance for "
								+ r.getName()
								+ " detected that does not have exactly two elements");
					String arg1 = valuePair.get(0).asString();
					String arg2 = valuePair.get(1).asString();
					// For example, the seed [paris, france] becomes "paris || france", the form
					// initializeWorkingDirectory splits on " || ".
					instancesToAdd.put(name, arg1 + " || " + arg2);
				}
			}
			RTWValue knownNegs = new RTWArrayListValue(KbManipulation.getValue(
					"knownNegatives", r.getName()));
			if (knownNegs instanceof RTWListValue) {
			    RTWListValue knownNegList = (RTWListValue) knownNegs;
				for (RTWValue v : knownNegList) {
					// Unlike seeds, known negatives get no length check, and only elements 0 and 1
					// are read.
					RTWListValue valuePair = (RTWListValue) v;
					String arg1 = valuePair.get(0).asString();
					String arg2 = valuePair.get(1).asString();
					negativeInstancesToAdd.put(name, arg1 + " || " + arg2);
				}
			}
		}
	}

	/**
	 * Reads a Theo commands file line by line and keeps only trimmed lines starting with
	 * <command>. Each line is parsed as a put-value command and routed by slot. "generalizations"
	 * adds the entity to the category named by the value. "extractionPatterns" adds the value as a
	 * pattern of the entity. "knownNegatives" adds "entity0 || value" as a negative under the name
	 * in entity element 1. Any other slot is taken as a relation name.
	 */
	private void getInstancesToAddFromTheoCommands(
			String theoCommandsFilePath,
			Multimap<String, String> instancesToAdd,
			Multimap<String, String> patternsToAdd,
			Multimap<String, String> negativeInstancesToAdd)
			throws FileNotFoundException, IOException {
		BufferedReader br = new BufferedReader(
				new FileReader(theoCommandsFilePath));
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("<command>")) {
				RTWPutValueCommand command = new RTWPutValueCommand(line);
				if (command.getSlot().equals("generalizations")) {
					String category = command.getValue().asString();
					String instance = command.getEntity().get(0);
					instancesToAdd.put(category, instance);
				} else {
					String slot = command.getSlot();
					String arg1 = command.getEntity().get(0);
					String arg2 = command.getValue().asString();
					if (slot.equals("extractionPatterns")) {
						patternsToAdd.put(arg1, arg2);
					} else if (slot.equals("knownNegatives")) {
						String s = command.getEntity().get(1);
						negativeInstancesToAdd.put(s, arg1 + " || " + arg2);
					} else {
						// For example, slot cityInCountry with entity [paris] and value france
						// yields "paris || france" under cityInCountry.
						instancesToAdd.put(slot, arg1 + " || " + arg2);
					}
				}
			}
		}
		br.close();
	}

	/**
	 * Meant to get newly promoted instances from the KB. Reading them is not
	 * supported, so this method always throws.
	 * 
	 * @param minIteration
	 *            unused
	 * @param instancesToAdd
	 *            unused
	 * @param patternsToAdd
	 *            unused
	 * @param negativeInstancesToAdd
	 *            unused
	 * @throws RuntimeException
	 *             always
	 */
	@SuppressWarnings("unchecked")
	private void getInstancesToAddFromKB(Ontology ontology,
			int minIteration,
			Multimap<String, String> instancesToAdd,
			@SuppressWarnings("unused")
			Multimap<String, String> patternsToAdd,
			@SuppressWarnings("unused")
			Multimap<String, String> negativeInstancesToAdd) {
		// With at least one category the loop throws on its first pass; with none it falls through
		// to the throw after it, so the message tells which case occurred.
		Iterator iterator = ontology.getCategories().keySet().iterator();
		while(iterator.hasNext()) {
			String name = (String) iterator.next();
			throw new RuntimeException("No more NewlyPromotedCategoryInstanceIterator!");
		}
		throw new RuntimeException("No more NewlyPromoted iterators!");
	}

	/**
	 * Processes each category and then each relation in turn. Each concept loads its
	 * previous-iteration XML if that file exists, sets its per-iteration flags from getPopulate
	 * and merges the gathered names. It then writes its working state, and only after that clears
	 * its candidates, so the write happens while candidates are still in memory.
	 */
	private void initializeWorkingDirectory(Ontology currentOntology,
			int iteration, String previousStateDir,
			Multimap<String, String> instancesToAdd,
			Multimap<String, String> patternsToAdd,
			Multimap<String, String> negativeInstancesToAdd) {
		for (String name : currentOntology.getCategories().keySet()) {
			Category c = currentOntology.getCategories().get(name);

			// if there was a previous iteration, load category data from the
			// XML file
			if (iteration > 1) {
				// The file is named after the concept, e.g. data/state/r/2/city.xml; if it is
				// missing the concept keeps only what the KB gave it.
				String categoryFilePath = String.format("%s/%s.xml",
						previousStateDir, name);
				File f = new File(categoryFilePath);
				if (f.exists()) {
					// Both boolean arguments follow getPopulate, so non-populated concepts are
					// read with both set to false.
					if (c.getPopulate()) {
						XMLOntologySerializer.readCategory(categoryFilePath, c, true,
								true);
					} else {
						XMLOntologySerializer.readCategory(categoryFilePath, c, false,
								false);
					}
				}
			}
			// Populated concepts are marked for population and assessment and have candidates
			// marked as loaded; the others have only promoted items marked as loaded.
			if (c.getPopulate()) {
				c.setAttribute("populate_this_iteration", "yes");
				c.setAttribute("assess_this_iteration", "yes");
				c.setPromotedLoaded(true);
				c.setCandidatesLoaded(true);
			} else {
				c.setAttribute("populate_this_iteration", "no");
				c.setAttribute("assess_this_iteration", "no");
				c.setPromotedLoaded(true);
				c.setCandidatesLoaded(false);
			}
			// Guava's Multimap.get returns an empty collection for an absent key, so the loop
			// simply runs zero times for a concept with nothing to add.
			Collection<String> instances = instancesToAdd.get(name);
			if (instances != null) {
				for (String instance : instances) {
					log.debug("Category " + name + " has instance \""
							+ instance + "\"");
					// A name being added is first removed from the candidates. An already promoted
					// name keeps its existing object and attributes.
					if (c.getCandidateInstances().containsKey(instance)) {
						c.getCandidateInstances().remove(instance);
					}
					if (!c.getInstances().containsKey(instance)) {
						CategoryInstance ci = new CategoryInstance(instance, c);
						// At iteration 1 this tags items with promoted_at_iteration "0".
						ci.addAttribute("promoted_at_iteration",
								String.valueOf(iteration - 1));
						ci.addAttribute("promoted_from", "seed");
						c.addInstance(ci);
					}
				}
			}
			Collection<String> negativeInstances = negativeInstancesToAdd
					.get(name);
			if (negativeInstances != null) {
				for (String instance : negativeInstances) {
					log.debug("Category " + name + " has negative instance \""
							+ instance + "\"");
					// The same rule applies to negatives: the name leaves the candidates and is
					// added only if it is not already a negative.
					if (c.getCandidateInstances().containsKey(instance)) {
						c.getCandidateInstances().remove(instance);
					}
					if (!c.getNegativeInstances().containsKey(instance)) {
						CategoryInstance ci = new CategoryInstance(instance, c);
						ci.addAttribute("promoted_at_iteration",
								String.valueOf(iteration - 1));
						ci.addAttribute("promoted_from", "seed");
						c.addNegativeInstance(ci);
					}
				}
			}
			Collection<String> patterns = patternsToAdd.get(name);
			if (patterns != null) {
				for (String pattern : patterns) {
					log.debug("Category " + name + " has pattern \"" + pattern
							+ "\"");
					// Patterns follow the same rule, using the candidate and promoted pattern
					// maps.
					if (c.getCandidatePatterns().containsKey(pattern)) {
						c.getCandidatePatterns().remove(pattern);
					}
					if (!c.getPatterns().containsKey(pattern)) {
						Pattern p = new Pattern(pattern, c);
						p.addAttribute("promoted_at_iteration",
								String.valueOf(iteration - 1));
						p.addAttribute("promoted_from", "seed");
						c.addPattern(p);
					}
				}
			}
			c.writeWorkingState();
			c.clearCandidates();
		}

		for (String name : currentOntology.getRelations().keySet()) {
			Relation relation = currentOntology.getRelations().get(name);

			// if there was a previous iteration, load relation data from the
			// XML file
			if (iteration > 1) {
				// Relations use the same directory and name-based file naming as categories, so a
				// relation and a category with the same name map to the same file.
				String categoryFilePath = String.format("%s/%s.xml",
						previousStateDir, name);
				File f = new File(categoryFilePath);
				if (f.exists()) {
					if (relation.getPopulate()) {
						XMLOntologySerializer.readRelation(categoryFilePath,
								relation, true, true);
					} else {
						XMLOntologySerializer.readRelation(categoryFilePath,
								relation, false, false);
					}
				}
			}
			if (relation.getPopulate()) {
				relation.setAttribute("populate_this_iteration", "yes");
				relation.setAttribute("assess_this_iteration", "yes");
				relation.setPromotedLoaded(true);
				relation.setCandidatesLoaded(true);
			} else {
				relation.setAttribute("populate_this_iteration", "no");
				relation.setAttribute("assess_this_iteration", "no");
				relation.setPromotedLoaded(true);
				relation.setCandidatesLoaded(false);
			}
			Collection<String> instances = instancesToAdd.get(name);
			if (instances != null) {
				for (String instance : instances) {
					log.debug("Relation " + name + " has instance \""
							+ instance + "\"");
					addRelationInstance(iteration, relation, instance);
					// For a symmetric relation, "a || b" also adds "b || a" as a positive; for an
					// antisymmetric one, "b || a" is added as a negative. Symmetry is checked
					// first, so a relation with both flags is mirrored as a positive.
					if (relation.isSymmetric()) {
						// The instance must contain " || "; otherwise split yields one element and
						// args[1] throws ArrayIndexOutOfBoundsException.
						String[] args = instance.split(" \\|\\| ");
						String reversed = args[1] + " || " + args[0];
						addRelationInstance(iteration, relation, reversed);
					} else if (relation.isAntisymmetric()) {
						String[] args = instance.split(" \\|\\| ");
						String reversed = args[1] + " || " + args[0];
						addNegativeRelationInstance(iteration, relation,
								reversed);
					}
				}
			}
			Collection<String> negativeInstances = negativeInstancesToAdd
					.get(name);
			if (negativeInstances != null) {
				for (String instance : negativeInstances) {
					log.debug("Relation " + name + " has negative instance \""
							+ instance + "\"");
					addNegativeRelationInstance(iteration, relation, instance);
					// Only symmetric relations mirror their negatives; for antisymmetric ones only
					// the given order is stored.
					if (relation.isSymmetric()) {
						String[] args = instance.split(" \\|\\| ");
						String reversed = args[1] + " || " + args[0];
						addNegativeRelationInstance(iteration, relation,
								reversed);
					}
				}
			}
			Collection<String> patterns = patternsToAdd.get(name);
			if (patterns != null) {
				for (String pattern : patterns) {
					log.debug("Relation " + name + " has pattern \"" + pattern
							+ "\"");
					if (relation.getCandidatePatterns().containsKey(pattern)) {
						relation.getCandidatePatterns().remove(pattern);
					}
					if (!relation.getPatterns().containsKey(pattern)) {
						Pattern p = new Pattern(pattern, relation);
						p.addAttribute("promoted_at_iteration",
								String.valueOf(iteration - 1));
						p.addAttribute("promoted_from", "seed");
						relation.addPattern(p);
					}
				}
			}
			relation.writeWorkingState();
			relation.clearCandidates();
		}
	}

	/**
	 * Used for both argument orders so that candidate removal and the no-duplicate check behave
	 * the same for each.
	 */
	private void addRelationInstance(int iteration, Relation relation,
			String instance) {
		if (relation.getCandidateInstances().containsKey(instance)) {
			relation.getCandidateInstances().remove(instance);
		}
		if (!relation.getInstances().containsKey(instance)) {
			RelationInstance ci = new RelationInstance(instance, relation);
			ci.addAttribute("promoted_at_iteration",
					String.valueOf(iteration - 1));
			ci.addAttribute("promoted_from", "seed");
			relation.addInstance(ci);
		}
	}

	/**
	 * Also removes the pair from the candidates, but checks only the negative set, so a pair
	 * already among the positives is still added as a negative.
	 */
	private void addNegativeRelationInstance(int iteration, Relation relation,
			String instance) {
		if (relation.getCandidateInstances().containsKey(instance)) {
			relation.getCandidateInstances().remove(instance);
		}
		if (!relation.getNegativeInstances().containsKey(instance)) {
			RelationInstance ci = new RelationInstance(instance, relation);
			ci.addAttribute("promoted_at_iteration",
					String.valueOf(iteration - 1));
			ci.addAttribute("promoted_from", "seed");
			relation.addNegativeInstance(ci);
		}
	}

	/**
	 * Sets last_populate_iteration to the current iteration number on every category whose
	 * populate_this_iteration is "yes". The null check skips categories that lack the attribute.
	 * Relations are not stamped.
	 */
	private void markPopulatedCategories(Ontology currentOntology) {
		for (String name : currentOntology.getCategories().keySet()) {
			Category c = currentOntology.getCategories().get(name);

			if (c.getAttribute("populate_this_iteration") != null
					&& c.getAttribute("populate_this_iteration").equals("yes")) {
				c.setAttribute("last_populate_iteration",
						String.valueOf(currentOntology.getIterationNumber())
								.intern());
			}
		}
	}

	/**
	 * System.exit(0) ends the JVM even if other threads are still running; an exception from the
	 * run skips that call and leaves main with the exception.
	 */
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new CBLExecutionManager(), args);
		System.exit(0);
	}
}
