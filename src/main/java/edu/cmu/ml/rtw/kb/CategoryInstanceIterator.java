/*
 * Walks the KB graph lazily from a root category, using a ChildForgettingDGraphIterator. PCFunctor
 * supplies the children of a node from its specializations slot and the parents from its
 * generalizations slot. Three flags decide which specializations become children: candidate
 * instances, promoted instances and subcategories. The iterator keeps one value ready in advance,
 * computed in the constructor and again after each next. Without subcategories only the root is
 * expanded, and every node other than the root is returned. With subcategories, categories are
 * walked through but only instances are returned.
 */
package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.ChildForgettingDGraphIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Enumerates the instances of a category, optionally including candidate
 * instances and the instances of its subcategories.
 */
public class CategoryInstanceIterator implements Iterator<edu.cmu.ml.rtw.kb.RTWValue> {

    /**
     * An instance is any value that is neither a category nor a relation.
     */
    protected boolean isInstance(RTWValue entity) {
	return !KbUtility.isCategory(entity) && !KbUtility.isRelation(entity);
    }

    /**
     * Both collections are cleared and refilled on every call, so an iterator returned by one call
     * must be used up before the next call to the same method.
     */
    protected class PCFunctor
	implements ChildForgettingDGraphIterator.ParentsChildrenFunctor<RTWValue> {

	protected Set<RTWValue> virtualChildren = new HashSet<RTWValue>();
	protected List<RTWValue> virtualParents = new ArrayList<RTWValue>();


	public boolean isParentsKnown() {
	    return true;
	}

	public Iterator<RTWValue> getParents(RTWValue entity) {
	    try {
		virtualParents.clear();
		// Parents are the generalizations that are categories or the root itself. Instances also
		// gain their candidate generalizations that are categories, with no duplicates.
		RTWLocation genSlot = KbManipulation.getLoc(entity, "generalizations");
		for (RTWValue g : genSlot.iter()) {
		    // skip bogus ones
		    if (KbUtility.isCategory(g) || g.equals(rootCategory)) 
			virtualParents.add(g);
		}
		// for instances, also follow candidate generalizations
		if (isInstance(entity)) {
		    for (RTWValue c : KbManipulation.getCandidateValues(genSlot).iter()) {
			if (!virtualParents.contains(c) && KbUtility.isCategory(c)) {
			    virtualParents.add(c);
			}
		    }
		}
	    
		return virtualParents.iterator();
	    }
	    catch (Exception e) {
		throw new RuntimeException("getParents(" + entity + ")", e);
	    }
	}

	public Iterator<RTWValue> getChildren(RTWValue category) {
	    try {
		// Without subcategories only the root has children, which keeps the walk one level deep.
		if (!doSubcategories && !category.equals(rootCategory))
		    return null;
		// Instances are leaves, so this returns null for them.
		if (!KbUtility.isCategory(category) 
			&& !category.equals(rootCategory))
		    return null;
		virtualChildren.clear();
		RTWLocation specSlot = 
		    KbManipulation.getLoc(category, "specializations");
		
		// A candidate specialization is kept only if it is an instance.
		if (doCandidates) {
		    for (RTWValue c : 
			    KbManipulation.getCandidateValues(specSlot).iter()) {
			boolean add = false;
			if (isInstance(c)) {
			    add = true;
			}
			if (add)
			    virtualChildren.add(c);
		    }
		}

		// A promoted specialization is kept if it is an instance and doPromoteds is set, or if it
		// is a category and doSubcategories is set. Since this is a set, a value that is both a
		// candidate and promoted appears once.
		if (doPromoteds 
			|| doSubcategories) {		    
		    for (RTWValue s : specSlot.iter()) {
			boolean add = false;
			if (doPromoteds && isInstance(s)) {
			    add = true;
			}
			else if (doSubcategories && KbUtility.isCategory(s)) 
			    add = true;

			if (add)
			    virtualChildren.add(s);
		    }
		}
		
		return virtualChildren.iterator();
	    }
	    catch (Exception e) {
		throw new RuntimeException("getChildren(" + category + ")", e);
	    }
	}

	/**
	 * -1 tells the graph iterator that the count is unknown.
	 */
	public int getNumChildren(RTWValue category) {
	    // number of children is not known in advance
	    return -1;
	}
    }


    static final Logger log = Logger.getLogger(CategoryInstanceIterator.class);
    
    protected final RTWValue rootCategory;
    protected final boolean doSubcategories;
    protected final boolean doPromoteds;
    protected final boolean doCandidates;
    protected ChildForgettingDGraphIterator<RTWValue> virtualIterator;
    /**
     * A null value here means the iteration is finished, and hasNext relies on that.
     */
    protected RTWValue nextInstanceToReturn;

    /** 
     * creates an iterator on category instances.
     * @param category the category whose instances are iterated.
     * @param doPromoteds if true, iterate promoted instances.
     * @param doCandidates if true, iterate candidate instances.
     * @param doDescendents if true, iterate on subcategories too.
     * @throws RuntimeException if category is not a category.
     */
    public CategoryInstanceIterator (RTWValue category, 
				     boolean doPromoteds,
				     boolean doCandidates,
				     boolean doDescendents) {
	// The two everycandidatething names are accepted as roots even though they fail the category
	// test.
	if (!KbUtility.isCategory(category) 
		&& !category.equals("everycandidatething") 
		&& !category.equals("concept:everycandidatething"))
	    throw new RuntimeException("Not a category: " + category);

	this.rootCategory = category;
	this.doSubcategories = doDescendents;
	this.doPromoteds = doPromoteds;
	this.doCandidates = doCandidates;

	this.virtualIterator =
	    new ChildForgettingDGraphIterator<RTWValue>(rootCategory,
		    new PCFunctor());

	// Priming here lets hasNext answer correctly before the first call to next.
	this.nextInstanceToReturn = getNextCategoryInstance();
    }

    protected RTWValue getNextCategoryInstance() {
	if (!virtualIterator.hasNext())
	    return null;
	// Without subcategories every child added is an instance, so only the root has to be skipped.
	if (!doSubcategories) {
	    do {
		RTWValue n = virtualIterator.next();
		// skip the root category itself
		if (!n.equals(rootCategory)) 
		    return n;
	    }
	    while (virtualIterator.hasNext());
	}
	else {
	    // With subcategories, category nodes are passed through for traversal but are not
	    // returned.
	    do {
		RTWValue n = virtualIterator.next();
		if (isInstance(n))
		    return n;
	    }
	    while (virtualIterator.hasNext());
	}
	return null;
    }

    public boolean hasNext() {
	return this.nextInstanceToReturn != null;
    }

    public RTWValue next() {
	if (!hasNext())
	    throw new NoSuchElementException();
	RTWValue n = this.nextInstanceToReturn;
	// Moves the look-ahead forward before returning the value fetched earlier.
	this.nextInstanceToReturn = getNextCategoryInstance();
	return n;
    }
    public void remove() {
	throw new UnsupportedOperationException();
    }

    public boolean getDoSubcategories() {
	return doSubcategories;
    }

    public boolean getDoPromoteds() {
	return doPromoteds;
    }

    public boolean getDoCandidates() {
	return doCandidates;
    }


    /**
     * Takes args[0] as the KB location and args[1] as the root category name. Prints every
     * promoted and candidate instance of that category and its subcategories, then closes the
     * databases.
     */
    public static void main (String[] args) throws Exception {
	String kbLocation = args[0];
	String rootCategory = args[1];

	KbManipulation.setDbFilePath(kbLocation,true);

	CategoryInstanceIterator cii = 
	    new CategoryInstanceIterator(KbManipulation.gpe(rootCategory),true,true,true);

	while (cii.hasNext()) {
	    RTWValue v = cii.next();
	    System.out.println(v);
	}
	KbManipulation.closeDBs();
    }
}
