package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.SimpleIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Cross-Validation Fold assignment.
 * For a given number of cross-validation folds and a simple hash-based fold assignment,
 * this identifies a CategoryTrainingExample's membership in a fold, and filters the
 * CategoryTrainingExample's category sets to exclude categories in the fold.
 */
public class CVFoldIdentifier {
    private static final Logger log = Logger.getLogger(CVFoldIdentifier.class);
    protected int numFolds;

    /**
     * Sums the char codes, so the order of letters is lost: "ab" and "ba" both hash to 97+98=195.
     */
    protected static int hash(String s) {
	int val = 0;
	int len = s.length();

	for (int i=0; i< len; i++) {
	    val = val + s.charAt(i);
	}
	return val;
    }

    protected class CategoryFilterIterator extends SimpleIterator<CategoryTrainingExample> 
                                           implements Iterator<CategoryTrainingExample> {

	/**
	 * Returns the next element in the iteration.
	 */
	protected CategoryTrainingExample getNext() {
	    // Yields null only when the wrapped iterator is exhausted, because filterForTraining never
	    // returns null.
	    if (!it.hasNext()) 
		return null;
	    return filterForTraining(it.next(),fold);
	}

	protected Iterator<CategoryTrainingExample> it;
	protected final int fold;

	public CategoryFilterIterator(Iterator<CategoryTrainingExample> toWrap, int fold) {
	    it = toWrap;
	    this.fold = fold;
	    // Priming comes after it and fold are assigned, since getNext reads both.
	    this.primeSimpleIterator();
	}
    }

    public CVFoldIdentifier (int numFolds) {
	this.numFolds = numFolds;
    }

    /**
     * @return the number of cross-validation folds in this CVFoldIdentifier.
     */
    public int getNumFolds() {
	return numFolds;
    }

    /**
     * Set the number of cross-validation folds in this CVFoldIdentifier.
     */
    public void setNumFolds(int numFolds) {
	this.numFolds = numFolds;
    }

    /**
     * Returns a copy of cte without the entity/category pairs that fall into the given fold.
     */
    public CategoryTrainingExample filterForTraining (CategoryTrainingExample cte, int fold) {
	// A pair falls in the fold when (entityHash + categoryHash) % numFolds == fold. With an entity
	// hash of 195, a category hash of 300 and 10 folds, 495 % 10 = 5, so the pair is held out of
	// fold 5. numFolds of 0 throws ArithmeticException.
	int entityHash = hash(cte.getEntity().asString());

	Collection<RTWValue> posCats = null;
	for (RTWValue cat : cte.getPositiveCategories()) {
	    if ((entityHash + hash(cat.asString())) % numFolds != fold) {
		// Lists are created only when something survives; a set that is emptied becomes the shared
		// immutable empty list.
		if (posCats == null) {
		    posCats = new ArrayList<>();
		}
		posCats.add(cat);
	    }
	}
	if (posCats == null) {
	    posCats = Collections.EMPTY_LIST;
	}
	Collection<RTWValue> negCats = null;
	for (RTWValue cat : cte.getNegativeCategories()) {
	    if ((entityHash + hash(cat.asString())) % numFolds != fold) {
		if (negCats == null) {
		    negCats = new ArrayList<>();
		}
		negCats.add(cat);
	    }
	}
	if (negCats == null) {
	    negCats = Collections.EMPTY_LIST;
	}

	Collection<RTWValue> goldPosCats = null;
	for (RTWValue cat : cte.getGoldPositives()) {
	    if ((entityHash + hash(cat.asString())) % numFolds != fold) {
		if (goldPosCats == null) {
		    goldPosCats = new ArrayList<>();
		}
		goldPosCats.add(cat);
	    }
	}
	if (goldPosCats == null) {
	    goldPosCats = Collections.EMPTY_LIST;
	}
	Collection<RTWValue> goldNegCats = null;
	for (RTWValue cat : cte.getGoldNegatives()) {
	    if ((entityHash + hash(cat.asString())) % numFolds != fold) {
		if (goldNegCats == null) {
		    goldNegCats = new ArrayList<>();
		}
		goldNegCats.add(cat);
	    }
	}
	if (goldNegCats == null) {
	    goldNegCats = Collections.EMPTY_LIST;
	}

	// Only the category sets are filtered; the entity is passed through unchanged.
	return new CategoryTrainingExample(cte.getEntity(),posCats,negCats,goldPosCats,goldNegCats);
    }

    /**
     * Filters the CategoryTrainingExamples from a CategoryTrainingDataIterator to physically
     * eliminate the categories that are in the test-partition of a cross-validation fold.
     * @param toWrap filtered view of this iterator's elements will be returned
     * @param fold fold number (between 0 and (numFolds-1))
     * @return a copy of toWrap's elements, in which categories that are in the test-partition
     * are eliminated.
     */
    public Iterator<CategoryTrainingExample> getFilteredTrainingIterator(Iterator<CategoryTrainingExample> toWrap, 
	    int fold) {
	return new CategoryFilterIterator(toWrap,fold);
    }

    /**
     * @return true if the entity/category pair of this prediction is assigned to the test set
     * of the given fold, false otherwise.
     */
    public boolean isPredictionInTestSet (CategoryTrainingExample cte, RTWValue predictedCategory, int fold) {
	// Uses the same fold rule as filterForTraining, so a pair dropped from training for a fold is
	// exactly one tested in that fold.
	int entityHash = hash(cte.getEntity().asString());
	if ((entityHash + hash(predictedCategory.asString())) % numFolds != fold) {
	    return false;
	}
	return true;
    }
}
