// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.SyntacticCategory;
import com.jayantkrish.jklol.data.LineDataFormat;

/**
 * Reads CCGbank trees in the AUTO format: internal nodes "(<T category head numChildren> ...)"
 * and leaves "(<L category pos pos word category>)". Headed categories come from the syntax map
 * (CCGbank category to headed category); the given feature strings are removed from categories.
 */
public class CcgbankSyntaxTreeFormat extends LineDataFormat<CcgSyntaxTree> {
  public static final Set<String> DEFAULT_CATEGORIES_TO_STRIP = Collections.unmodifiableSet(
      new HashSet<String>(Arrays.asList("[nb]", "[conj]")));

  private final Map<String, String> syntaxMap;
  private final Set<String> categoriesToStrip;

  public CcgbankSyntaxTreeFormat(Map<String, String> syntaxMap, Set<String> categoriesToStrip) {
    this.syntaxMap = syntaxMap;
    this.categoriesToStrip = categoriesToStrip;
  }

  public CcgSyntaxTree parseFrom(String line) {
    int[] pos = {0};
    return parse(line.trim(), pos, new int[] {0});
  }

  private String strip(String category) {
    for (String s : categoriesToStrip) { category = category.replace(s, ""); }
    return category;
  }

  private CcgSyntaxTree parse(String text, int[] pos, int[] nextWord) {
    skipSpace(text, pos);
    Preconditions.checkArgument(text.startsWith("(<", pos[0]), "Expected a node at %s in: %s", pos[0], text);
    int close = text.indexOf('>', pos[0]);
    String[] header = text.substring(pos[0] + 2, close).trim().split(" +");
    pos[0] = close + 1;
    String category = strip(header[1]);
    SyntacticCategory syntax = SyntacticCategory.parseFrom(category);
    String headed = syntaxMap.get(category);
    HeadedSyntacticCategory headedSyntax = headed == null ? null : HeadedSyntacticCategory.parseFrom(headed);
    CcgSyntaxTree result;
    if (header[0].equals("L")) {
      int index = nextWord[0]++;
      result = new CcgSyntaxTree(syntax, headedSyntax, index, index, null, null, Arrays.asList(header[4]), Arrays.asList(header[2]));
    } else {
      List<CcgSyntaxTree> children = new ArrayList<CcgSyntaxTree>();
      skipSpace(text, pos);
      while (text.charAt(pos[0]) != ')') {
        children.add(parse(text, pos, nextWord));
        skipSpace(text, pos);
      }
      CcgSyntaxTree left = children.get(0);
      CcgSyntaxTree right = children.size() > 1 ? children.get(1) : null;
      result = new CcgSyntaxTree(syntax, headedSyntax, left.getSpanStart(), (right == null ? left : right).getSpanEnd(),
          left, right, null, null);
    }
    skipSpace(text, pos);
    Preconditions.checkArgument(text.charAt(pos[0]) == ')', "Expected ) at %s in: %s", pos[0], text);
    pos[0]++;
    return result;
  }

  private static void skipSpace(String text, int[] pos) {
    while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) { pos[0]++; }
  }
}
