/*
 * Maps word sequences to lexical categories and keeps a separate set of type-raising rules.
 * Entries live in a LinkedHashMultimap, so each word sequence maps to a set of distinct categories
 * in insertion order, and an equal category added twice is kept once. fromFile builds a
 * Lexicon<String> from tab-separated lines: it parses the syntax column into a tree of
 * DirectedFunctionType and AtomicType, and the semantics column into a SemanticPredicate over a
 * relation whose arguments all have one shared "entity" type.
 */
package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps word sequences to the lexical categories (syntactic type plus semantic predicate) they may
 * take, and holds the type-raising rules of the grammar.
 */
public class Lexicon<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  private final SetMultimap<List<T>, LexicalCategory> entries;
  private final Set<TypeRaisingRule> typeRaisingRules;

  public Lexicon() {
    entries = LinkedHashMultimap.create();
    typeRaisingRules = Sets.newLinkedHashSet();
  }

  /**
   * Reads lines {@code words \t syntax \t predicate outputArgument argumentOrder...}, e.g.
   * {@code in \t N\N/N \t in 0 0 1}. Words are separated by spaces; in the syntax, slashes
   * associate to the left, {@code /} takes its argument from the right and {@code \} from the left.
   */
  public static Lexicon<String> fromFile(List<String> lines) {
    Lexicon<String> lexicon = new Lexicon<String>();
    // Every argument of every relation read by fromFile gets this single parentless type.
    AtomicType entity = new AtomicType("entity", Collections.emptyList());
    for (String line : lines) {
      // parts[0] holds the words, parts[1] the syntax and parts[2] the semantics; any further
      // fields are ignored.
      String[] parts = line.split("\t");
      String[] semantics = parts[2].trim().split(" +");
      List<Integer> argumentOrder = Lists.newArrayList();
      // semantics[0] is the predicate name and semantics[1] the output argument. The remaining
      // numbers form the argument order, and their count sets the relation's arity. For "in 0 0 1"
      // this gives name "in", output 0 and order [0, 1], so the relation takes two entity
      // arguments.
      for (int i = 2; i < semantics.length; i++) {
        argumentOrder.add(Integer.parseInt(semantics[i]));
      }
      RelationType relation = RelationType.createWithNewAtomicType(semantics[0],
          Collections.nCopies(argumentOrder.size(), entity));
      // The empty map means none of the predicate's arguments are fixed.
      SemanticPredicate predicate = new SemanticPredicate(relation, argumentOrder,
          Integer.parseInt(semantics[1]), Collections.emptyMap());
      lexicon.addLexicalEntry(Arrays.asList(parts[0].trim().split(" +")),
          LexicalCategory.create(parseSyntacticType(parts[1].trim()), predicate));
    }
    return lexicon;
  }

  private static Type parseSyntacticType(String syntax) {
    int depth = 0;
    // Scanning from the right finds the last top-level slash, so the leftmost slashes bind
    // tightest. The text right of the slash is the argument and the text left of it is the result;
    // "/" takes the argument from the RIGHT and "\" from the LEFT. Descendant arguments are
    // accepted. For example, N\N/N splits at "/" into argument N and result N\N, giving (N\N)/N.
    for (int i = syntax.length() - 1; i >= 0; i--) {
      char c = syntax.charAt(i);
      if (c == ')') {
        depth++;
      } else if (c == '(') {
        depth--;
      } else if (depth == 0 && (c == '/' || c == '\\')) {
        return new DirectedFunctionType(parseSyntacticType(syntax.substring(i + 1)),
            parseSyntacticType(syntax.substring(0, i)), true,
            c == '/' ? DirectedFunctionType.RIGHT : DirectedFunctionType.LEFT, Collections.<Type>emptyList());
      }
    }
    // This is reached only when there is no top-level slash, and it strips one outer pair of
    // parentheses: "(N/N)" is parsed again as "N/N".
    if (syntax.startsWith("(") && syntax.endsWith(")")) {
      return parseSyntacticType(syntax.substring(1, syntax.length() - 1));
    }
    // Any remaining text, including a feature such as S[dcl], becomes a parentless atomic type.
    return new AtomicType(syntax, Collections.emptyList());
  }

  public void addLexicalEntry(List<T> words, LexicalCategory category) {
    // The key is copied, so later changes to the caller's list don't alter the stored key. Lookups
    // compare lists by their elements.
    entries.put(Lists.newArrayList(words), category);
  }

  public void addTypeRaisingRule(TypeRaisingRule rule) {
    typeRaisingRules.add(rule);
  }

  public void addAll(Lexicon<T> other) {
    // Set semantics still hold, so categories and rules already present are not duplicated.
    entries.putAll(other.entries);
    typeRaisingRules.addAll(other.typeRaisingRules);
  }

  /** The categories of {@code words}; empty if the lexicon has none. */
  public Set<LexicalCategory> getCategories(List<T> words) {
    // This is a snapshot, not a live view; it is empty when the word sequence has no entries.
    return ImmutableSet.copyOf(entries.get(Lists.newArrayList(words)));
  }

  /** Every distinct lexical category of the lexicon. */
  public Set<LexicalCategory> getLexicalCategories() {
    // The values are collected across all keys, and a category shared by several word sequences
    // appears once.
    return ImmutableSet.copyOf(entries.values());
  }


  public Set<Map.Entry<List<T>, LexicalCategory>> getEntries() {
    // Returns the multimap's entries view, not a copy, so it reflects later additions to this
    // lexicon.
    return entries.entries();
  }

  public Set<TypeRaisingRule> getTypeRaisingRules() {
    // Returns the internal set itself, so modifying it changes this lexicon's rules.
    return typeRaisingRules;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<List<T>, LexicalCategory> entry : entries.entries()) {
      // Prints one line per (words, category) pair, then one line per rule.
      sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("\n");
    }
    for (TypeRaisingRule rule : typeRaisingRules) {
      sb.append(rule).append("\n");
    }
    return sb.toString();
  }

  /** A syntactic type paired with a semantic predicate. */
  public static class LexicalCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Type type;
    private final SemanticPredicate semanticType;

    private LexicalCategory(Type type, SemanticPredicate semanticType) {
      this.type = type;
      this.semanticType = semanticType;
    }

    public static LexicalCategory create(Type type, SemanticPredicate semanticType) {
      return new LexicalCategory(type, semanticType);
    }

    /** A category whose predicate has the given arguments fixed, e.g. argument 0 to a concept. */
    public static LexicalCategory createWithHiddenArguments(Type type, SemanticPredicate semanticType,
        Map<Integer, ?> hiddenArguments) {
      // The stored predicate is whatever withFixedArguments returns, so the hidden arguments
      // become part of the category's semantics and of its equality.
      return new LexicalCategory(type, semanticType.withFixedArguments(hiddenArguments));
    }

    public Type getType() {
      return type;
    }

    public SemanticPredicate getSemanticType() {
      return semanticType;
    }

    public List<Type> getArgumentTypes() {
      return semanticType.getRelation().getArgumentTypes();
    }

    @Override
    public int hashCode() {
      // The hash uses the same two fields as equals.
      return type.hashCode() * 31 + semanticType.hashCode();
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof LexicalCategory && ((LexicalCategory) other).type.equals(type)
          && ((LexicalCategory) other).semanticType.equals(semanticType);
    }

    @Override
    public String toString() {
      // A function type's name is fully parenthesized: the syntax N\N/N prints as "((N\N)/N)".
      return type.getName() + " : " + semanticType;
    }
  }

  /**
   * Lets a phrase of {@code inputType} act as a function of {@code outputType} whose semantics is
   * {@code semanticType}, with the phrase's predicate filling its next argument.
   */
  public static class TypeRaisingRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Type inputType;
    private final Type outputType;
    private final SemanticPredicate semanticType;

    public TypeRaisingRule(Type inputType, Type outputType, SemanticPredicate semanticType) {
      this.inputType = inputType;
      this.outputType = outputType;
      this.semanticType = semanticType;
    }

    public Type getInputType() {
      return inputType;
    }

    public Type getOutputType() {
      return outputType;
    }

    public SemanticPredicate getSemanticType() {
      return semanticType;
    }

    @Override
    public int hashCode() {
      // The hash combines the three fields that equals compares.
      return (inputType.hashCode() * 31 + outputType.hashCode()) * 31 + semanticType.hashCode();
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof TypeRaisingRule)) {
        return false;
      }
      TypeRaisingRule o = (TypeRaisingRule) other;
      return inputType.equals(o.inputType) && outputType.equals(o.outputType) && semanticType.equals(o.semanticType);
    }

    @Override
    public String toString() {
      return inputType.getName() + " => " + outputType.getName() + " : " + semanticType;
    }
  }
}
