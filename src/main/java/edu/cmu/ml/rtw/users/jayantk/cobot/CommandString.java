/*
 * One annotated command: its tokens, a label for each token, optional groundings for each token,
 * and a multiset of predicate names for the whole parse. fromCollection parses text lines of the
 * form "tokens ### labels ### predicates", with each part split on "|".
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CommandString {
  private final ImmutableList<String> tokens;
  private final ImmutableList<String> predicates;
  private final ImmutableList<String> groundings;
  private final Multiset<String> parsePredicates;

  public CommandString(List<String> tokens, List<String> predicates, List<String> groundings, Collection<String> parsePredicates) {
    // Null tokens or labels throw NullPointerException; groundings may be null, and parse
    // predicates are copied into a multiset that keeps duplicates.
    this.tokens = ImmutableList.copyOf(Preconditions.checkNotNull(tokens));
    this.predicates = ImmutableList.copyOf(Preconditions.checkNotNull(predicates));
    this.groundings = groundings == null ? null : ImmutableList.copyOf(groundings);

    this.parsePredicates = HashMultiset.create(parsePredicates);
    // Every token needs exactly one label; the error message shows both lists.
    Preconditions.checkArgument(tokens.size() == predicates.size(),
        tokens.toString() + " / " + predicates.toString());
  }

  public List<String> getTokens() {
    return tokens;
  }

  public List<String> getTokenPredicates() {
    return predicates;
  }

  public Multiset<String> getParsePredicates() {
    return parsePredicates;
  }

  public List<String> getTokenGroundings() {
    return groundings;
  }

  /**
   * Maps label "action" to the grounding at the same index, "none" to null and any other label to
   * itself; for example [action, none, room] with groundings [go, x, y] gives [go, null, room].
   * Groundings must be non-null when any label is "action".
   */
  public List<String> getTokenAnnotations() {
    List<String> annotations = Lists.newArrayList();
    for (int i = 0; i < getTokenPredicates().size(); i++) {
      String predicate = getTokenPredicates().get(i);
      if (predicate.equals("action")) {
        annotations.add(getTokenGroundings().get(i));
      } else if (predicate.equals("none")) {
        annotations.add(null);
      } else {
        annotations.add(predicate);
      }
    }
    return annotations;
  }

  public static List<CommandString> fromCollection(List<String> lines) {
    String bigDelim = " ### ";
    // The pipe is escaped because String.split takes a regular expression.
    String smallDelim = "\\|";

    List<CommandString> commands = Lists.newArrayList();
    for (String line : lines) {
      String[] segments = line.split(bigDelim);
      // String.split drops trailing empty parts, so a line that ends in " ### " yields two
      // segments and fails this check with IllegalStateException.
      Preconditions.checkState(segments.length == 3);
      commands.add(new CommandString(Arrays.asList(segments[0].toLowerCase().split(smallDelim)),
          Arrays.asList(segments[1].split(smallDelim)),
          null, Arrays.asList(segments[2].split(smallDelim))));
    }
    return commands;
  }
}
