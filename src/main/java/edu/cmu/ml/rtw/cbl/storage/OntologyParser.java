/*
 * Builds an Ontology from a SAX parse of an ontology XML file. The ontology element creates the
 * Ontology with its id and optional iteration, and each later category or relation element adds to
 * it, so the ontology element must come first or o is still null. A category element that repeats
 * a known name updates that category and may create its parent as a placeholder. getOntology
 * returns the result once parsing is done, or null if no ontology element was seen.
 */
package edu.cmu.ml.rtw.cbl.storage;

import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class OntologyParser extends DefaultHandler {

  Ontology o = null;
  
  public void startDocument() {
  }
      
  public void endDocument() {
  }
  
  public void startElement(String uri, String name,
      String qName, Attributes atts) {
    if (qName.equals("ontology")) {
      this.o = new Ontology();
      String ontologyId = atts.getValue("id");
      o.setId(ontologyId);
      String it = atts.getValue("iteration");
      if (it != null) {
        // A non-numeric iteration makes Integer.parseInt throw, which ends the parse.
        int iteration = Integer.parseInt(it);
        o.setIterationNumber(iteration);
      }
    } else if (qName.equals("category")) {
      String categoryName = atts.getValue("name");
      String parentName = atts.getValue("parentName");
      String populateString = atts.getValue("populate");
      String mutexCategories = atts.getValue("mutexlist");
      String instanceType = atts.getValue("instanceType");
      boolean populate = false;
      // Only the exact string "true" enables populating; "TRUE" or a missing attribute gives
      // false.
      if (populateString != null && populateString.equals("true")) {
        populate = true;
      }
      if (categoryName == null) {
        throw new RuntimeException("Error: category must have 'name' attribute");
      }
      Category c = o.getCategories().get(categoryName);
      // An existing entry, such as a placeholder created as another category's parent, is updated
      // in place: populate is overwritten, and the parent is replaced only when parentName is
      // given.
      if (c == null) {
        o.addCategory(categoryName, parentName, populate);
        c = o.getCategories().get(categoryName);
      } else {
        c.setPopulate(populate);
        if (parentName != null) {
          Category pc = o.getCategories().get(parentName);
          if (pc == null) {
            // A parent not yet declared is added with no parent and populate false until its own
            // category element sets them.
            o.addCategory(parentName, null, false);
            pc = o.getCategories().get(parentName);
          }
          c.setParentCategory(pc);
        }
      }
      if (mutexCategories != null) {
        // Splits on runs of commas and spaces: "city, country" gives city and country, while ",
        // city" yields an empty first token that the length check skips.
        String[] cats = mutexCategories.split("[, ]+");
        for (String cat : cats) {
          if (cat.trim().length() > 0) {
            c.getMutuallyExclusiveCategories().add(cat.trim());
          }
        }
      }
      if (instanceType != null) {
        if (instanceType.equals("all")) {
          c.setInstanceType(Category.InstanceType.ALL);
        } else if (instanceType.equals("proper")) {
          c.setInstanceType(Category.InstanceType.PROPER);
        } else if (instanceType.equals("common")) {
          c.setInstanceType(Category.InstanceType.COMMON);
        } else {
          throw new RuntimeException("Error: unknown value for instanceType attribute in category element: " + instanceType);
        }
      } else {
        // Without instanceType the category is set to ALL, replacing any type given by an earlier
        // element for the same name.
        c.setInstanceType(Category.InstanceType.ALL);
      }
    } else if (qName.equals("relation")) {
      String relationName = atts.getValue("name");
      String symmFlag = atts.getValue("symmetric");
      String antisymmFlag = atts.getValue("antisymmetric");
      String arg1TypeName = atts.getValue("arg1Category");
      String arg2TypeName = atts.getValue("arg2Category");
      String mutexRelations = atts.getValue("mutexlist");
      String populateString = atts.getValue("populate");
      boolean populate = false;
      if (populateString != null && populateString.equals("true")) {
        populate = true;
      }
      o.addRelation(relationName, symmFlag, antisymmFlag, arg1TypeName, arg2TypeName, populate);
      Relation r = o.getRelations().get(relationName);
      if (mutexRelations != null) {
        // The relation's mutexlist is split the same way as for categories, with empty tokens
        // skipped.
        String[] rels = mutexRelations.split("[, ]+");
        for (String rel : rels) {
          if (rel.trim().length() > 0) {
            r.getMutuallyExclusiveRelations().add(rel.trim());
          }
        }
      }
    }
  }
  
  public void endElement(String uri, String name, String qName) {
  }

  public void characters(char[] ch, int start, int length) {
  }

  public Ontology getOntology() {
    return o;
  }
}
