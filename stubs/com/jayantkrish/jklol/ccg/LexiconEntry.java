// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Words and the category they get: lines "word1 word2,category fields..." (see CcgCategory). */
public class LexiconEntry implements Serializable {
  private static final long serialVersionUID = 1L;
  private final List<String> words;
  private final CcgCategory category;

  public LexiconEntry(List<String> words, CcgCategory category) {
    this.words = new ArrayList<String>(words);
    this.category = category;
  }

  public static LexiconEntry parseLexiconEntry(String line) {
    List<String> fields = CsvParser.split(line);
    return new LexiconEntry(Arrays.asList(fields.get(0).trim().split(" +")), CcgCategory.parseFrom(fields.subList(1, fields.size())));
  }

  public static List<LexiconEntry> parseLexiconEntries(Iterable<String> lines) {
    List<LexiconEntry> entries = new ArrayList<LexiconEntry>();
    for (String line : lines) {
      if (line.trim().length() > 0 && !line.startsWith("#")) { entries.add(parseLexiconEntry(line)); }
    }
    return entries;
  }

  public List<String> getWords() { return words; }

  public CcgCategory getCategory() { return category; }

  @Override
  public boolean equals(Object o) {
    return o instanceof LexiconEntry && words.equals(((LexiconEntry) o).words) && category.equals(((LexiconEntry) o).category);
  }

  @Override
  public int hashCode() { return words.hashCode() * 31 + category.hashCode(); }

  @Override
  public String toString() { return words + " " + category; }
}
