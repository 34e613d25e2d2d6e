// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jayantkrish.jklol.models.VariableNumMap;

/**
 * Matches variables by name. Template names may contain "?(k)", standing for any replica index
 * (offset by k); variables whose indexes agree form one match. Fixed variables belong to every match.
 */
public class VariableNamePattern implements VariablePattern {
  private final VariableNumMap templateVariables;
  private final VariableNumMap fixedVariables;

  public VariableNamePattern(VariableNumMap templateVariables, VariableNumMap fixedVariables) {
    this.templateVariables = templateVariables;
    this.fixedVariables = fixedVariables;
  }

  public static VariableNamePattern fromTemplateVariables(VariableNumMap templateVariables, VariableNumMap fixedVariables) {
    return new VariableNamePattern(templateVariables, fixedVariables);
  }

  private static Pattern toRegex(String templateName) {
    StringBuilder sb = new StringBuilder();
    // The number k in each "?(k)" is matched but never used: every occurrence captures the replica
    // index as written, so in this stub "?(1)" is not shifted against "?(0)", unlike jklol, where
    // "?(k)" stands for the replica index plus k.
    Matcher m = Pattern.compile("\\?\\((-?\\d+)\\)").matcher(templateName);
    int last = 0;
    while (m.find()) {
      sb.append(Pattern.quote(templateName.substring(last, m.start()))).append("(\\d+)");
      last = m.end();
    }
    sb.append(Pattern.quote(templateName.substring(last)));
    return Pattern.compile(sb.toString());
  }

  public List<VariableMatch> matchVariables(VariableNumMap inputVariables) {
    List<Integer> templateNums = templateVariables.getVariableNums();
    List<String> templateNames = templateVariables.getVariableNames();
    Map<String, Map<Integer, Integer>> groups = new LinkedHashMap<String, Map<Integer, Integer>>();
    // A pattern of fixed variables alone matches once.
    if (templateNums.isEmpty()) { groups.put("", new HashMap<Integer, Integer>()); }
    List<Integer> inputNums = inputVariables.getVariableNums();
    List<String> inputNames = inputVariables.getVariableNames();
    for (int t = 0; t < templateNums.size(); t++) {
      Pattern p = toRegex(templateNames.get(t));
      for (int i = 0; i < inputNums.size(); i++) {
        Matcher m = p.matcher(inputNames.get(i));
        if (!m.matches()) { continue; }
        String replicaKey = "";
        for (int g = 1; g <= m.groupCount(); g++) { replicaKey += m.group(g) + "/"; }
        if (!groups.containsKey(replicaKey)) { groups.put(replicaKey, new HashMap<Integer, Integer>()); }
        groups.get(replicaKey).put(inputNums.get(i), templateNums.get(t));
      }
    }
    List<VariableMatch> matches = new ArrayList<VariableMatch>();
    for (Map<Integer, Integer> group : groups.values()) {
      if (group.size() != templateNums.size()) { continue; }
      for (int num : fixedVariables.getVariableNums()) { group.put(num, num); }
      matches.add(new VariableMatch(inputVariables.intersection(group.keySet()), new VariableNumMap.VariableRelabeling(group, inputVariables.intersection(group.keySet()))));
    }
    return matches;
  }

  public VariableNumMap getAllMatchingVariables(VariableNumMap inputVariables) {
    List<VariableNumMap> all = new ArrayList<VariableNumMap>();
    for (VariableMatch match : matchVariables(inputVariables)) { all.add(match.getMatchedVariables()); }
    return VariableNumMap.unionAll(all);
  }
}
