// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.data.DataFormat;
import com.jayantkrish.jklol.data.LineDataFormat;

/**
 * Reads examples written as "###"-separated fields: words (space-separated), POS tags,
 * dependencies ("head headIndex argNum object objectIndex", separated by " , "), an optional
 * syntactic tree (read with the given tree format) and an optional logical form. Without POS
 * tags, words and tags come from the tree.
 */
public class CcgExampleFormat extends LineDataFormat<CcgExample> {
  private final DataFormat<CcgSyntaxTree> syntaxTreeReader;
  private final boolean ignoreSemantics;

  public CcgExampleFormat(DataFormat<CcgSyntaxTree> syntaxTreeReader, boolean ignoreSemantics) {
    this.syntaxTreeReader = syntaxTreeReader;
    this.ignoreSemantics = ignoreSemantics;
  }

  public CcgExample parseFrom(String line) {
    String[] parts = line.split("###", -1);
    Preconditions.checkArgument(parts.length >= 2, "Not a CCG example: %s", line);
    CcgSyntaxTree tree = parts.length > 3 && parts[3].trim().length() > 0 ? syntaxTreeReader.parseFrom(parts[3].trim()) : null;
    List<String> words = parts[0].trim().length() > 0 ? Arrays.asList(parts[0].trim().split(" +")) : tree.getAllSpannedWords();
    List<String> pos = parts[1].trim().length() > 0 ? Arrays.asList(parts[1].trim().split(" +")) : tree.getAllSpannedPosTags();
    Set<DependencyStructure> deps = null;
    if (!ignoreSemantics && parts.length > 2 && parts[2].trim().length() > 0) {
      deps = new HashSet<DependencyStructure>();
      for (String dep : parts[2].split(" , ")) {
        String[] d = dep.trim().split(" +");
        deps.add(new DependencyStructure(d[0], Integer.parseInt(d[1]), null, d[3], Integer.parseInt(d[4]), Integer.parseInt(d[2])));
      }
    }
    Expression lf = !ignoreSemantics && parts.length > 4 && parts[4].trim().length() > 0
        ? ExpressionParser.lambdaCalculus().parseSingleExpression(parts[4].trim()) : null;
    return new CcgExample(ListSupertaggedSentence.createWithUnobservedSupertags(words, pos), deps, tree, lf);
  }
}
