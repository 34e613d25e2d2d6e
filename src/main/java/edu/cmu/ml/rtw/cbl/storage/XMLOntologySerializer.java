package edu.cmu.ml.rtw.cbl.storage;

import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Persists the Ontology as XML: ontology.xml plus one <predicate>.xml per category and relation,
 * in the state directory data/state/<ontology id>/<iteration>.  The previous iteration's state
 * directory, if set, supplies the candidates that are not in memory (see
 * Category.writeUpdatedState).
 */
public class XMLOntologySerializer {

	private static Logger log = Logger.getLogger(XMLOntologySerializer.class);

	/** Root of the state directories */
	public static final String stateRoot = "data/state";

	private static String previousStateDirectory = null;

	public static void setPreviousStateDirectory(String dir) {
		previousStateDirectory = dir;
	}


	public static String getStateDirectory(String ontologyId, int iteration) {
		return stateRoot + "/" + ontologyId + "/" + iteration;
	}

	/** Makes the directory that holds the states of ontology ontologyId. */
	public static void initializeSerializationDirectory(String ontologyId) {
		File dir = new File(stateRoot + "/" + ontologyId);
		if (!dir.exists() && !dir.mkdirs())
			throw new RuntimeException("Cannot create state directory " + dir);
	}

	/** Writes the ontology's state for its current iteration. */
	public void saveOntologyToFiles(Ontology ontology) {
		String dir = getStateDirectory(ontology.getId(), ontology.getIterationNumber());
		File f = new File(dir);
		if (!f.exists() && !f.mkdirs())
			throw new RuntimeException("Cannot create state directory " + dir);
		log.info("Saving ontology state to " + dir);
		ontology.saveOntologyToFiles(dir, previousStateDirectory);
	}

	/** Reads an ontology (categories and relations without their instances) from ontology.xml. */
	public static Ontology readOntology(String path) {
		OntologyParser parser = new OntologyParser();
		parse(path, parser);
		return parser.getOntology();
	}

	/**
	 * Adds what the category file at path holds to c: its attributes and promoted and negative
	 * instances and patterns, and its candidates if readCandidates is set (a random sample of them
	 * if sampleNewCandidates is set).
	 */
	public static void readCategory(String path, Category c, boolean readCandidates, boolean sampleNewCandidates) {
		parse(path, new CategoryParser(c, readCandidates, sampleNewCandidates));
	}

	/** Like readCategory, for a relation file. */
	public static void readRelation(String path, Relation r, boolean readCandidates, boolean sampleNewCandidates) {
		parse(path, new RelationParser(r, readCandidates, sampleNewCandidates));
	}

	protected static void parse(String path, DefaultHandler handler) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new File(path), handler);
		} catch (Exception e) {
			throw new RuntimeException("Parsing " + path, e);
		}
	}
}
