package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.util.XmlUtility;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains all of the categories and relations of the ontology.
 */
public class Ontology {
	
	private static Logger log = Logger.getLogger(Ontology.class);
	
	private String initialFileName;
	private String id;
	private int iterationNumber = 0;
	private Map<String, Category> categories = null;
	private Map<String, Relation> relations = null;

	/**
	 * Creates an empty ontology associated with the specified file name.
	 */
	public Ontology(String fileName) {
		this.initialFileName = fileName;
		this.categories = new HashMap<String, Category>();
		this.relations = new HashMap<String, Relation>();
	}
	
	public Ontology() {
		this.categories = new HashMap<String, Category>();
		this.relations = new HashMap<String, Relation>();
	}
	
	public String getFileName() {
		return this.initialFileName;
	}
	
	/**
	 * Returns a map from category names to category objects.
	 */
	public Map<String, Category> getCategories() {
		return this.categories;
	}
	
	/**
	 * Returns a map from relationship names to relationship objects.
	 */
	public Map<String, Relation> getRelations() {
		return this.relations;
	}
	
	/**
	 * Return an Iterator over the ontology Predicates whose attribute value matches the argument.
	 * When you call next() on the returned Iterator, you will always get a Predicate of one and only one attribute value (matching
	 * what you provided). You will not get a Predicate, for example, with one attribute value matching but another not.
	 *
	 * thows a RuntimeException if the attribute value you provide is not in the format "attribute:value".
	 * If you want all predicates, then pass "all".
	 */
	public AttributeBasedPredicateIterator getPredicateIterator(String scope) {
		return new AttributeBasedPredicateIterator(this, scope);
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * A missing parent is created first as a root with populate false. An existing entry with the
	 * same name is replaced by a new object.
	 */
	public void addCategory(String categoryName, String parentName, boolean populate) {
		Category c = new Category(categoryName, populate);
		if (parentName != null) {
			Category p = this.categories.get(parentName);
			if (p == null) {
				this.addCategory(parentName, null, false);
				p = this.categories.get(parentName);
			}
			c.setParentCategory(p);
			p.addSubPredicate(c);
		}
		this.categories.put(categoryName, c);
	}
	
	public void addRelation(String relationName, String symmFlag, String antisymmFlag, String arg1CategoryName, String arg2CategoryName, boolean populate) {

		Category arg1 = null;
		// "anything" leaves the argument type null, meaning unconstrained. It is refused while a
		// real category of that name exists.
		if (!arg1CategoryName.equals("anything")) {
			arg1 = this.categories.get(arg1CategoryName);
			if (arg1 == null)
				throw new RuntimeException("Domain of relation \"" + relationName + "\" is \"" + arg1CategoryName + "\", which does not exist as a category.");
		}
		else if (this.categories.get("anything") != null) {
			throw new RuntimeException("Error: The category \"anything\""
					+ " is currently a reserved word with special meaning when used as the domain or range of a relation.  Consult the developers.\n");
		}

		Category arg2 = null;
		if (!arg2CategoryName.equals("anything")) {
			arg2 = this.categories.get(arg2CategoryName);
			if (arg2 == null)
				throw new RuntimeException("Range of relation \"" + relationName + "\" is \"" + arg2CategoryName + "\", which does not exist as a category.");
		}
		else if (this.categories.get("anything") != null) {
			throw new RuntimeException("Error: The category \"anything\""
					+ " is currently a reserved word with special meaning when used as the domain or range of a relation.  Consult the developers.\n");
		}

		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		boolean symm = Boolean.valueOf(symmFlag);
		boolean antisymm = Boolean.valueOf(antisymmFlag);
		Relation r = new Relation(relationName, symm, antisymm, arg1, arg2, populate);
		
		// A relation with the same name is replaced.
		this.relations.put(relationName, r);
	}

	/**
	 * Writes ontology to disk.  Also causes each predicate to save itself.
	 */
	public void saveOntologyToFiles(String stateDirectory, String previousStateDirectory) {
		log.debug("Saving ontology to files.  target state directory: " + stateDirectory);
		//open main ontology file for write.
		String xmlFileName = stateDirectory + "/" + "ontology.xml";
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFileName), "ISO-8859-1"));
			bw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + "\n" + "\n");
			// The id is escaped like every other attribute value. Categories and relations are
			// written in HashMap order, so element order in the file can change between saves.
			bw.append(String.format("<ontology iteration=\"%d\" id=\"%s\">\n", getIterationNumber(), XmlUtility.escapeXmlString(this.getId())));
			
			//write categories
			for (String categoryName : this.categories.keySet()) {
				log.debug("Writing category: " + categoryName);
				Category c = this.categories.get(categoryName);
				
				// For each predicate the order is fixed: read working state, write its own file,
				// then clear candidates.
				c.readWorkingState(true);
				
				//only categories with a parent category are written out
				String parentName = null;
				// Only categories with a parent get an element in ontology.xml and their own file.
				// Roots, including placeholders made by addCategory, are left out, but their
				// candidates are still cleared below.
				if (c.getParentCategory() != null) {
					parentName = c.getParentCategory().getName();
					String categoryFileName = stateDirectory + "/" + categoryName + ".xml";
					String prevCategoryFileName = null;
					// With no previous state directory, writeUpdatedState receives null as the
					// previous file name.
					if (previousStateDirectory != null)
						prevCategoryFileName = previousStateDirectory + "/" + categoryName + ".xml";
					c.writeUpdatedState(categoryFileName, prevCategoryFileName);
					
					//write category info to XML
					bw.write(String.format("  <category name=\"%s\" parentName=\"%s\" populate=\"%s\" instanceType=\"%s\" ", XmlUtility.escapeXmlString(categoryName), XmlUtility.escapeXmlString(parentName), c.getPopulate() ? "true" : "false", c.getInstanceType().toString().toLowerCase()));
					
					//mutex predicates
					if (c.getMutuallyExclusiveCategories().size() > 0) {
						bw.append(" mutexlist=\"");
						// Names are comma-joined with no trailing comma, e.g. three names give
						// "a,b,c".
						int count = 0;
						for (String cat : c.getMutuallyExclusiveCategories()) {
							bw.append(XmlUtility.escapeXmlString(cat));
							count++;
							if (count < c.getMutuallyExclusiveCategories().size())
								bw.append(",");
						}
						bw.append("\" ");
					}
					bw.append(" />\n");
				}

				//clear candidates
				c.clearCandidates();
			}
			
			//write relations
			for (String relationName : this.relations.keySet()) {
				log.debug("Writing relation: " + relationName);
				Relation r = this.relations.get(relationName);
				
				r.readWorkingState(true);
				
				String relationFileName = stateDirectory + "/" + relationName + ".xml";
				String prevRelationFileName = null;
				if (previousStateDirectory != null)
					prevRelationFileName = previousStateDirectory + "/" + relationName + ".xml";
				r.writeUpdatedState(relationFileName, prevRelationFileName);

				//write relation info to XML
				String arg1CategoryName;
				// A null argument type is written back as "anything", the same word addRelation
				// turns into null.
				if (r.getArg1Type() != null)
					arg1CategoryName = r.getArg1Type().getName();
				else
					arg1CategoryName = "anything";
				String arg2CategoryName;
				if (r.getArg2Type() != null)
					arg2CategoryName = r.getArg2Type().getName();
				else
					arg2CategoryName = "anything";
				bw.write(String.format("  <relation name=\"%s\" symmetric=\"%s\" antisymmetric=\"%s\" arg1Category=\"%s\" arg2Category=\"%s\" populate=\"%s\"", XmlUtility.escapeXmlString(r.getName()), r.isSymmetric(), r.isAntisymmetric(), XmlUtility.escapeXmlString(arg1CategoryName), XmlUtility.escapeXmlString(arg2CategoryName), (r.getPopulate() ? "true" : "false")));
				
				//mutex
				if (r.getMutuallyExclusiveRelations().size() > 0) {
					bw.append(" mutexlist=\"");
					int count = 0;
					for (String rel : r.getMutuallyExclusiveRelations()) {
						bw.append(XmlUtility.escapeXmlString(rel));
						count++;
						if (count < r.getMutuallyExclusiveRelations().size())
							bw.append(",");
					}
					bw.append("\" ");
				}

				//clear candidates
				r.clearCandidates();
				
				// The relation element closes only after the optional mutexlist attribute has been
				// appended.
				bw.write("/>\n");
			}
			
			//end
			bw.write("</ontology>\n");
			bw.close();
		}
		catch (Exception e) {
			// Any failure, I/O or otherwise, is rethrown unchecked with both directory arguments
			// in the message.
			throw new RuntimeException("saveOntologyToFiles(\"" + stateDirectory + "\", \"" + previousStateDirectory + "\")", e);
		}
		finally {
			if (bw != null) {
				try {
					bw.close();
				}
				catch (IOException e) {
					log.debug("Closing " + xmlFileName + " failed", e);
				}
			}
		}
	}
	
	public int getIterationNumber() {
		return iterationNumber;
	}

	public void setIterationNumber(int iterationNumber) {
		this.iterationNumber = iterationNumber;
	}
	
	public void setFileName(String initialFileName) {
		this.initialFileName = initialFileName;
	}
	
	/**
	 * Returns an iterator over the ontology Predicates that have an attribute matching the specified attribute and value.
	 * Provide exactly "all" to get all predicates.
	 */
	public static class AttributeBasedPredicateIterator implements Iterator<Predicate> {

		private Iterator<Category> categoryIt;
		private Iterator<Relation> relationIt;
		private Predicate lastReturned;
		private Predicate next;
		private String attName;
		private String attValue;

		/**
		 * Creates an iterator over the predicates whose attribute value matches.  If you call next(), you will always get a Predicate
		 * with "attName" attribute having a value of "attValue".  You will never get a Predicate for which the "attName" attribute has
		 * an acceptable value but other attributes with name "attName" have other values.
		 *
		 * Throws a RuntimeException is you don't provide a string in the format "attName:attValue".
		 *
		 * If you provide "all" as the argument, you will get all of the predicates and (of course) you will NOT get an exception.
		 */
		public AttributeBasedPredicateIterator(Ontology ontology, String scope) {
			this.categoryIt = ontology.getCategories().values().iterator();
			this.relationIt = ontology.getRelations().values().iterator();
			
			if (scope.equals("all")) {
				this.attName = null;
				this.attValue = null;
			}
			else {
				// Text without ':' makes parts[1] throw ArrayIndexOutOfBoundsException. For
				// "a:b:c" the value is "b" and the rest is ignored.
				String[] parts = scope.split(":");
				this.attName = parts[0];
				this.attValue = parts[1];
			}
		}
	
		/**
		 * Each call moves the underlying iterators to the next match, so calling it twice skips a
		 * predicate. All relations are returned before any category.
		 */
		public boolean hasNext() {
			
			//do relations first
			next = null;
			while (relationIt.hasNext()) {
				next = relationIt.next();
				if (this.attName == null || next.getAttribute(this.attName).equals(this.attValue)) {
					break;
				}
				else
					next = null;
			}
			if (next != null) {
				lastReturned = next;
				return true;
			}
				
			//no relations remain.. now do categories
			while (categoryIt.hasNext()) {
				next = categoryIt.next();
				if (this.attName == null || next.getAttribute(this.attName).equals(this.attValue)) {
					break;
				}
				else
					next = null;
			}
			if (next != null) {
				lastReturned = next;
				return true;
			}

			//no more predicates
			return false;
		}

		/**
		 * This does not advance; it returns what the last hasNext() found, so hasNext() must
		 * precede every call.
		 */
		public Predicate next() {
			return next;
		}
	
		/**
		 * This removes from the ontology's own maps, through whichever underlying iterator
		 * produced the last predicate.
		 */
		public void remove() {
			if (lastReturned instanceof Category) {
				categoryIt.remove();
			}
			else if (lastReturned instanceof Relation) {
				relationIt.remove();
			}
		}
	}
}
