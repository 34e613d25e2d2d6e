/*
 * Holds one mention of a concept over a span of sentence words. Its candidate categories are kept
 * in index-aligned parallel structures: the category list, an optional score array and a list of
 * justification lists. Lookups by category use the first matching index, and parseFrom builds a
 * mention without scores from a '#'-separated string.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypedMention {
  private final String concept;

  /**
   * Index i of categories lines up with index i of categoryScores and of justifications.
   */
  private final List<String> categories;
  private final double[] categoryScores;
  
  private final List<List<String>> justifications;

  // Span of the words in the sentence to which the concept refers.
  private final int startIndex;
  private final int endIndex;

  public TypedMention(String concept, List<String> categories, double[] categoryScores,
      List<List<String>> justifications, int startIndex, int endIndex) {
    this.concept = Preconditions.checkNotNull(concept);
    this.categories = Preconditions.checkNotNull(categories);
    this.categoryScores = categoryScores;
    this.justifications = justifications;

    // The score count must equal the category count.
    Preconditions.checkArgument(categoryScores.length == categories.size());

    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public TypedMention(String concept, List<String> categories, double[] categoryScores,
      int startIndex, int endIndex) {
    this.concept = Preconditions.checkNotNull(concept);
    this.categories = Preconditions.checkNotNull(categories);
    this.categoryScores = categoryScores;
    // Collections.nCopies puts the same empty list object at every index, so anything added to one
    // category's justifications shows up under all of them.
    this.justifications = Collections.nCopies(categories.size(), Lists.<String>newArrayList());

    Preconditions.checkArgument(categoryScores.length == categories.size());

    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public TypedMention(String concept, Set<String> categories, int startIndex, int endIndex) {
    this.concept = Preconditions.checkNotNull(concept);
    // Categories take the set's iteration order; no scores are kept, so getCategoryScores returns
    // null and getCategoryScoreMap maps each category to NaN.
    this.categories = ImmutableList.copyOf(categories);
    justifications = Collections.nCopies(categories.size(), Lists.<String>newArrayList());
    categoryScores = null;

    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  public String getConcept() {
    return concept;
  }

  public List<String> getCategories() {
    return categories;
  }

  public List<List<String>> getJustifications() {
    return justifications;
  }

  /**
   * Returns null when the category is absent; with repeated names, the first occurrence's
   * justifications are returned.
   */
  public List<String> getJustifications(String category) {
    int index = categories.indexOf(category);

    if (index == -1) {
      return null;
    } else {
      return justifications.get(index);
    }
  }

  public double[] getCategoryScores() {
    return categoryScores;
  }

  public Map<String, Double> getCategoryScoreMap() {
    Map<String, Double> categoryScoreMap = Maps.newHashMap();
    for (int i = 0; i < categories.size(); i++) {
      // With repeated category names, the later index overwrites the earlier entry.
      categoryScoreMap.put(categories.get(i),
          categoryScores != null ? categoryScores[i] : Double.NaN);
    }
    return categoryScoreMap;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

	@Override
	public String toString() {
		// Uses commas and puts the concept first, a layout different from the '#' form read by
		// parseFrom.
		return concept + "," + startIndex + "," + endIndex + "," + Joiner.on(",").join(categories);
	}

  /**
   * Parses a TypedMention from a string of the form
   * {@code start#end#concept#category1#category2...}.
   */
  public static TypedMention parseFrom(String mentionString) {
  	// Example: '0#2#london#city#location' gives start 0, end 2, concept london and categories
  	// {city, location}. Fewer than three parts or a non-integer span throws, and repeated
  	// categories collapse in the set.
  	String[] parts = mentionString.split("#");

  	int spanStart = Integer.parseInt(parts[0]);
  	int spanEnd = Integer.parseInt(parts[1]);
  	String concept = parts[2];
  	Set<String> categories = Sets.newHashSet();
  	for (int i = 3; i < parts.length; i++) {
  		categories.add(parts[i]);
  	}
  	System.out.println("mention categories: " + categories);
  	return new TypedMention(concept, categories, spanStart, spanEnd);
  }
}
