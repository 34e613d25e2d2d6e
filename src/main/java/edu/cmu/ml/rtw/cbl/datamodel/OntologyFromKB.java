/*
 * Builds an Ontology from the knowledge base by reading each category's and then each relation's
 * slots through KbManipulation.getValue and passing them to Ontology.addCategory and
 * Ontology.addRelation. Categories must be loaded before relations, because addRelation throws
 * when a relation's domain or range names a category that is not yet in the ontology, unless the
 * name is the reserved "anything". After each predicate is added, its mutexPredicates entries are
 * trimmed and appended to its mutual-exclusion list. An unexpected slot value, such as an unknown
 * instanceType, aborts the load with a RuntimeException.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Loads initial ontology from KB.
 */
public class OntologyFromKB {

	private static Logger log = Logger.getLogger(OntologyFromKB.class);
	
	/**
	 * Loads starting ontology from the KB.
	 */
	public static Ontology initializeFromKB() throws Exception {
		Ontology o = new Ontology();
		initializeCategories(o);
		initializeRelations(o);
		return o;
	}
			
	/**
	 * Add the categories from the KB to the ontology.
	 */
	private static void initializeCategories(Ontology o) throws Exception {
		Set<RTWValue> categories = KbUtility.getCategories(false);
		for (RTWValue categoryName : categories) {
			
			//mutex predicates
			RTWValue mutexCategories = new RTWArrayListValue(KbManipulation.getValue("mutexPredicates", categoryName));
			
			//should be populated?
			String populateString = KbManipulation.getValue("populate", categoryName).needScalar().asString();
			
			//populated from proper / common / both
			String instanceType = KbManipulation.getValue("instanceType", categoryName).needScalar().asString();
			
			//generalizations
			RTWValue generalizations_ = new RTWArrayListValue(KbManipulation.getValue("generalizations", categoryName));
			if (!(generalizations_ instanceof RTWListValue))
				throw new RuntimeException("Error: the generalizations slot of " + categoryName + " is not a list");
			RTWListValue generalizations = (RTWListValue)generalizations_;
			
			//init category
			String parentName = null;
			// Each generalization other than "everything" overwrites parentName, so the last one
			// listed becomes the parent; with none left, the category is added as a root.
			for (RTWValue g : generalizations) {
				if (!g.equals("everything")) {
					parentName = g.asString();
				}
			}
		
			// Only the exact string "true" turns population on; "True", "yes" or any other value
			// leaves it false.
			boolean populate = false;
			if (populateString.equals("true"))
				populate = true;
		
			Category c = o.getCategories().get(categoryName);
			
			//create category if it doesn't exist yet
			if (c == null) {
				// addCategory also creates a missing parent as an unpopulated root category and
				// links the new category under it.
				o.addCategory(categoryName.asString(), parentName, populate);
				c = o.getCategories().get(categoryName);
			}
			else {
				// An existing category, for example one created earlier as another category's
				// parent, keeps its object but takes this slot's populate flag and parent.
				c.setPopulate(populate);
				
				//if this category is given a parent that does not exist, add it
				if (parentName != null) {
					Category pc = o.getCategories().get(parentName);
					if (pc == null) {
						o.addCategory(parentName, null, false);
						pc = o.getCategories().get(parentName);
					}
					c.setParentCategory(pc);
				}
			}
			
			//mutex predicates
			if (mutexCategories != null && mutexCategories instanceof RTWListValue) {
				// Entries are trimmed before they are stored, so whitespace around KB values is
				// dropped.
				for (RTWValue cat : (RTWListValue)mutexCategories) {
					c.getMutuallyExclusiveCategories().add(cat.asString().trim());
				}
			}
			
			//set instance type
			if (instanceType.equals("all"))
				c.setInstanceType(Category.InstanceType.ALL);
			else if (instanceType.equals("proper"))
				c.setInstanceType(Category.InstanceType.PROPER);
			else if (instanceType.equals("common"))
				c.setInstanceType(Category.InstanceType.COMMON);
			else
				throw new RuntimeException("Error: unknown value for instanceType attribute in category element: " + instanceType + " for category: " + c.getName());
		}
	}
	
	/**
	 * Add the relations from the KB to the ontology.
	 */
	private static void initializeRelations(Ontology o) {
		
		Set<RTWValue> relations = KbUtility.getRelations(false);
		
		for (RTWValue relationName : relations) {
			
			//should be populated?
			String populateString = KbManipulation.getValue("populate", relationName).needScalar().asString();
			
			//domain and range
			String domain = KbManipulation.getValue("domain", relationName).needScalar().asString();
			String range = KbManipulation.getValue("range", relationName).needScalar().asString();
			
			//symmetry of the relation
			String symmetric = KbManipulation.getValue("symmetric", relationName).needScalar().asString();
			String antisymmetric = KbManipulation.getValue("antisymmetric", relationName).needScalar().asString();
			
			//mutually exclusive relations
			RTWValue mutexRelations = new RTWArrayListValue(KbManipulation.getValue("mutexPredicates", relationName));
			
			// Unlike the category loader, this accepts a null populate string and treats it as
			// false.
			boolean populate = false;
			if (populateString != null && populateString.equals("true"))
				populate = true;
			
			// Throws a RuntimeException when domain or range names a missing category, or when
			// either is "anything" while a category of that name exists.
			o.addRelation(relationName.asString(), symmetric, antisymmetric, domain, range, populate);
			// The relation is fetched back by name so that its mutex list can be filled on the
			// stored Relation object.
			Relation r = o.getRelations().get(relationName.asString());
			
			//mutex predicates
			if (mutexRelations != null && mutexRelations instanceof RTWListValue) {
				for (RTWValue rel : (RTWListValue)mutexRelations) {
					r.getMutuallyExclusiveRelations().add(rel.asString().trim());
				}
			}
		}
	}
}
