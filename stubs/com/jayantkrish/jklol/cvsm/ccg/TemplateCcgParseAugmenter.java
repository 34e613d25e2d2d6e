// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cvsm.ccg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.base.Joiner;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;

/**
 * Gives terminals logical forms from templates: lines "headedCategory,template" where %s in the
 * template stands for the terminal's words joined by "_". Terminals whose category has no
 * template get none, or (with useDavidsonianDefault) the Davidsonian form.
 */
public class TemplateCcgParseAugmenter extends TerminalAugmenter {
  private final Map<HeadedSyntacticCategory, String> templates;
  private final boolean useDavidsonianDefault;

  public TemplateCcgParseAugmenter(Map<HeadedSyntacticCategory, String> templates, boolean useDavidsonianDefault) {
    this.templates = templates;
    this.useDavidsonianDefault = useDavidsonianDefault;
  }

  public static TemplateCcgParseAugmenter parseFrom(List<String> lines, boolean useDavidsonianDefault) {
    Map<HeadedSyntacticCategory, String> templates = new LinkedHashMap<HeadedSyntacticCategory, String>();
    for (String line : lines) {
      if (line.trim().length() == 0 || line.startsWith("#")) { continue; }
      int comma = line.lastIndexOf("},");
      templates.put(HeadedSyntacticCategory.parseFrom(line.substring(0, comma + 1)), line.substring(comma + 2).trim());
    }
    return new TemplateCcgParseAugmenter(templates, useDavidsonianDefault);
  }

  Expression logicalFormFor(HeadedSyntacticCategory syntax, List<String> words) {
    String word = Joiner.on("_").join(words);
    for (Map.Entry<HeadedSyntacticCategory, String> e : templates.entrySet()) {
      if (e.getKey().isUnifiableWith(syntax)) {
        return ExpressionParser.lambdaCalculus().parseSingleExpression(e.getValue().replace("%s", word));
      }
    }
    return useDavidsonianDefault ? DavidsonianCcgParseAugmenter.logicalFormFromSyntacticCategory(syntax, word) : null;
  }
}
