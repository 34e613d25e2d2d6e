/*
 * Turns the logical forms of CCG parses into relation instances whose arguments are mention
 * strings, and classifies predicate and dependency names by their prefixes.
 * getEntailedRelationInstances rewrites a form as an existential conjunction and binds variables
 * to mentions through mention terms. It then spreads those bindings across equals groups and emits
 * each KB predicate whose arguments are all bound. ExtractionAugmentedCcgParse pairs a parse with
 * those instances. MentionRelationInstance matches an instance against a RelationInstance through
 * a multimap from concept to names. getMinimalSpannedLogicalForms keeps one subtree for each
 * distinct set of semantic dependencies.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.lambda.ApplicationExpression;
import com.jayantkrish.jklol.ccg.lambda.CommutativeOperator;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ForAllExpression;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.lambda.QuantifierExpression;
import com.jayantkrish.jklol.util.Pair;

import edu.cmu.ml.rtw.users.jayantk.extract.RelationInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CcgParseUtils {

  /**
   * Unions the instances from every spanned logical form. The same instance found in several spans
   * is kept once, because MentionRelationInstance defines equals and hashCode.
   */
  public static ExtractionAugmentedCcgParse getEntailedRelationInstancesFromParse(CcgParse parse) {
    Set<MentionRelationInstance> instances = Sets.newHashSet();
    for (CcgParse.SpannedExpression expression : parse.getSpannedLogicalForms(true)) {
      instances.addAll(getEntailedRelationInstances(expression.getExpression()));
    }
    return new ExtractionAugmentedCcgParse(parse, instances);
  }
  
  /**
   * Gets a lower bound on the set of relations entailed by logical
   * form {@code expression}. This bound will have no false positives,
   * but may not include some entailed relations.
   */
  public static Set<MentionRelationInstance> getEntailedRelationInstances(Expression expression) {
    // A null form entails nothing and yields an empty set.
    if (expression == null) {
      return Sets.newHashSet();
    }
    expression = expression.simplify();
    if (expression instanceof LambdaExpression) {
      // If we have a lambda function at the top-level (e.g., this expression
      // represents a rule that some sentence arrives at through composition 
      // or type raising), substitute in unique variables and convert it to an
      // existentially quantified variable.
      LambdaExpression lambdaExp = (LambdaExpression) expression;
      // For example, a lambda of two arguments becomes exists over two fresh variables applied to
      // that lambda. The next simplify call works on this new form, so the quantifier branch below
      // can treat it like any existential.
      List<ConstantExpression> arguments = ConstantExpression.generateUniqueVariables(
          lambdaExp.getArguments().size());
      expression = new QuantifierExpression("exists", arguments,
          new ApplicationExpression(lambdaExp, arguments));
    }
    expression = expression.simplify();
    // After these rewrites, only a QuantifierExpression whose body is a CommutativeOperator is
    // examined. Any other shape returns the empty set.
    if (expression instanceof ForAllExpression) {
      expression = ((ForAllExpression) expression).expandQuantifier().simplify();
    }
    Set<MentionRelationInstance> instances = Sets.newHashSet();
    if (expression instanceof QuantifierExpression) {
      QuantifierExpression quant = (QuantifierExpression) expression;
      if (quant.getBody() instanceof CommutativeOperator) {
        CommutativeOperator op = (CommutativeOperator) quant.getBody();
        
        // Only bound variables can receive mention bindings. A mention term on a free constant is
        // ignored.
        Set<ConstantExpression> boundVariables = quant.getBoundVariables();
        // Collect mentions used by the mention predicate (e.g., each
        // expression of the form mention(a, "Barack Obama"))
        // The keys are bound variables, values are mention strings.
        SetMultimap<ConstantExpression, String> variableBindings = HashMultimap.create();
        for (Expression subexpression : op.getArguments()) {
          if (subexpression instanceof ApplicationExpression) {
            ApplicationExpression app = (ApplicationExpression) subexpression;
            if (app.getFunction() instanceof ConstantExpression) {
              String functionName = ((ConstantExpression) app.getFunction()).getName();
              // A mention term is read as mention(variable, quoted string), so it needs at least
              // two arguments.
              if (functionName.equals("mention") 
                  && boundVariables.contains(app.getArguments().get(0))) {
                // Mention references a bound variable. Add it to the variable bindings data
                // structure.
                String mentionName = getMentionStringFromMentionExpression(app);
                variableBindings.put((ConstantExpression) app.getArguments().get(0), mentionName);
              }
            }
          }
        }

        // All bound variables should have only a single value. Return the empty set
        // if some variable has multiple values.
        Set<ConstantExpression> exps = Sets.newHashSet(variableBindings.keySet());
        // A variable tied to two different strings, such as mention(x,"A") and mention(x,"B"),
        // makes the whole form ambiguous, so nothing is returned for it.
        for (ConstantExpression exp : exps) {
          if (variableBindings.get(exp).size() > 1) {
            return Sets.newHashSet();
          } 
        }

        // First pass over the logical form. Collect sets of local equality relations between all
        // bound variables.
        List<Set<ConstantExpression>> equalitySets = Lists.newArrayList();
        for (Expression subexpression : op.getArguments()) {
          if (subexpression instanceof ApplicationExpression) {
            ApplicationExpression app = (ApplicationExpression) subexpression;
            if (app.getFunction() instanceof ConstantExpression) {
              String relationName = ((ConstantExpression) app.getFunction()).getName();
              List<Expression> arguments = app.getArguments();
              // Builds groups of variables linked by equals, similar to union-find. Live groups
              // never overlap, so at most one live group can hold a given argument.
              if (relationName.equals("equals")) {
                // Join this equality expression into existing sets of equality relations.
                int[] listIndexes = new int[arguments.size()];
                // -1 means the argument is in no live group yet, or is not a constant.
                Arrays.fill(listIndexes, -1);
                for (int i = 0; i < arguments.size(); i++) {
                  Expression expr = arguments.get(i);
                  if (expr instanceof ConstantExpression) {
                    for (int j = 0; j < equalitySets.size(); j++) {
                      if (equalitySets.get(j) != null) {
                        if (equalitySets.get(j).contains(expr)) {
                          listIndexes[i] = j;
                        }
                      }
                    }
                  }
                }
                
                // Worked example: equals(a,b) creates {a,b} at index 0. Then equals(b,c) finds b
                // at 0 and c at -1, appends {a,b,c} at index 1 and sets slot 0 to null.
                Set<ConstantExpression> result = Sets.newHashSet();
                for (int i = 0; i < listIndexes.length; i++) {
                  if (listIndexes[i] == -1) {
                    if (arguments.get(i) instanceof ConstantExpression) {
                      result.add((ConstantExpression) arguments.get(i));
                    }
                  } else {
                    // If both arguments were already in the same group, the first one merges and
                    // nulls it, so the second one sees null and skips it.
                    if (equalitySets.get(listIndexes[i]) != null) {
                      result.addAll(equalitySets.get(listIndexes[i]));
                      // The slot is nulled instead of removed, so the indexes stored in
                      // listIndexes stay valid during this loop.
                      equalitySets.set(listIndexes[i], null);
                    }
                  }
                }
                // The merged group is appended as a new entry and stays live until a later equals
                // absorbs it.
                equalitySets.add(result);
              }
            }
          }
        }

        // Add each set of variables connected by equality to all their mentions. All
        // mentions which are equal must refer to the same entity.
        for (Set<ConstantExpression> equalVars : equalitySets) {
          // Null slots are groups that were merged into later ones and are skipped. For each live
          // group, exactly one distinct mention is copied to every variable in it. For example,
          // mention(a,"X") with equals(a,b) binds b to "X". Two or more distinct mentions are a
          // conflict that empties the result, and zero mentions leave the group unbound.
          if (equalVars != null) {
            Set<String> bindings = Sets.newHashSet();
            for (ConstantExpression var : equalVars) {
              bindings.addAll(variableBindings.get(var));
            }
            if (bindings.size() == 1) {
              for (ConstantExpression var : equalVars) {
                variableBindings.putAll(var, bindings);
              }
            } else if (bindings.size() > 1) {
              return Sets.newHashSet();
            }
          }
        }
        
        // If the variables of the application are a subset of the bindings, then the 
        // application arguments can be substituted with all of their bindings.
        for (Expression subexpression : op.getArguments()) {
          // At this point every key in variableBindings holds exactly one mention, because of the
          // two checks above. That is why getOnlyElement below succeeds.
          if (subexpression instanceof ApplicationExpression) {
            ApplicationExpression app = (ApplicationExpression) subexpression;
            // A conjunct is used only if each of its arguments is a bound variable with a mention.
            // A single unbound argument skips the whole conjunct.
            if (variableBindings.keySet().containsAll(app.getArguments())) {
              if (app.getFunction() instanceof ConstantExpression) {
                String relationName = ((ConstantExpression) app.getFunction()).getName();
                // mention and equals are not KB predicates, since they start with neither "/" nor
                // "concept:". Only relation conjuncts become instances.
                if (isKbPredicate(relationName)) {
                  List<String> args = Lists.newArrayList();
                  for (Expression argVar : app.getArguments()) {
                    args.add(Iterables.getOnlyElement(variableBindings.get(
                        (ConstantExpression) argVar)));
                  }
                  instances.add(new MentionRelationInstance(relationName, args));
                }
              }
            }
          }
        }
      }
    }
    return instances;
  }
  
  /**
   * Expects the second argument to be a ConstantExpression whose name is at least two characters
   * long.
   */
  private static String getMentionStringFromMentionExpression(
      ApplicationExpression app) {
    // Get the mention represented by this mention expression. The mention
    // name is quoted (it's a lambda constant), so the quotes are stripped.
    String mentionName = ((ConstantExpression) app.getArguments().get(1)).getName();
    // Drops the first and last characters. For example, "\"Barack Obama\"" becomes Barack Obama.
    mentionName = mentionName.substring(1, mentionName.length() - 1);
    return mentionName;
  }

  /**
   * The condensed set of spanned logical forms tends to be pretty noisy, because many
   * subexpressions have the same set of dependencies. This method prunes spanned
   * logical forms so that only the smallest subtree with a given set of dependencies is kept.
   */
  public static List<CcgParse.SpannedExpression> getMinimalSpannedLogicalForms(CcgParse parse) {
    // Maps each set of semantic dependencies to the first subtree recorded for it. The traversal
    // visits children before their parent, so when a child and its parent share a set, the smaller
    // child is the one kept.
    Map<Set<DependencyStructure>, CcgParse> subtreeMap = Maps.newHashMap();
    populateDependencyMap(parse, subtreeMap);

    // Convert the map entries into the final return type.
    List<CcgParse.SpannedExpression> expressions = Lists.newArrayList();
    for (Set<DependencyStructure> semanticDeps : subtreeMap.keySet()) {
      CcgParse subtreeParse = subtreeMap.get(semanticDeps);
      Expression expression = subtreeParse.getLogicalForm(); 
      // A kept subtree with no logical form adds nothing, even though it holds its key. The output
      // order follows HashMap iteration and carries no meaning.
      if (expression != null) {
        expressions.add(new CcgParse.SpannedExpression(subtreeParse.getHeadedSyntacticCategory(),
            expression.simplify(), subtreeParse.getSpanStart(), subtreeParse.getSpanEnd()));
      }
    }
    return expressions;
  }

  private static void populateDependencyMap(CcgParse parse,
      Map<Set<DependencyStructure>, CcgParse> map) {
    // Recursing into both children before handling this node gives the post-order that the
    // smallest-subtree rule depends on.
    if (!parse.isTerminal()) {
      populateDependencyMap(parse.getLeft(), map);
      populateDependencyMap(parse.getRight(), map);
    }

    // Only nodes with an atomic syntactic category are recorded.
    if (parse.getSyntacticCategory().isAtomic()) {
      Set<DependencyStructure> semanticDeps = CcgParseUtils.getSemanticDependencies(
          parse.getAllDependencies());
      // Keeps the earliest, smallest subtree for a set and ignores later, larger ones.
      if (!map.containsKey(semanticDeps)) {
        map.put(semanticDeps, parse);
      }
    }
  }

  /**
   * Keeps only dependencies whose head is a KB or special predicate name, as decided by
   * isSemanticDependency.
   */
  public static Set<DependencyStructure> getSemanticDependencies(Collection<DependencyStructure> deps) {
    Set<DependencyStructure> semanticDeps = Sets.newHashSet();
    for (DependencyStructure dep : deps) {
      if (isSemanticDependency(dep.getHead())) {
        semanticDeps.add(dep);
      }
    }
    return semanticDeps;
  }
  
  /**
   * For example, "/a/b" and "concept:city" count as KB predicates, but "mention" does not.
   */
  public static boolean isKbPredicate(String relationName) {
    return relationName.startsWith("/") || relationName.startsWith("concept:");
  }
  
  public static boolean isSpecialPredicate(String relationName) {
    return relationName.startsWith("special:");
  }
  
  /**
   * Any name starting with "special:equals" is also a special predicate under isSpecialPredicate.
   */
  public static boolean isEqualsPredicate(String relationName) {
    return relationName.startsWith("special:equals");
  }

  public static boolean isSemanticDependency(String dependencyName) {
    return isKbPredicate(dependencyName) || isSpecialPredicate(dependencyName);
  }

  /**
   * Determines whether {@code dependencyName} is a dependency
   * between an entity and its type.
   */
  public static boolean isEntityDependency(String dependencyName) {
    // For example, "concept:city" is an entity dependency, while "concept:city@arg1" is not,
    // because of the "@".
    return isKbPredicate(dependencyName) && (!dependencyName.contains("@"));
  }

  public static boolean isNounCompoundDependency(String dependencyName) {
    return dependencyName.contains("rule:noun_noun");
  }
  
  /**
   * Cuts at the last "-inv". For example, "r-inv" becomes "r", and "a-inv-b" becomes "a". A name
   * without "-inv" is returned unchanged.
   */
  public static String getNormalizedPredicateName(String relationName) {
    int index = relationName.lastIndexOf("-inv");
    if (index != -1) {
      return relationName.substring(0, index);
    }
    return relationName;
  }
  
  /**
   * Adds "-inv". getNormalizedPredicateName removes it again and isInversePredicate detects it.
   */
  public static String getInversePredicateName(String relationName) {
    return relationName + "-inv";
  }
  
  public static boolean isInversePredicate(String relationName) {
    return relationName.endsWith("-inv");
  }
  
  /**
   * Splits at the first "@" only, so "p@x@y" yields "x@y". A name with no "@" yields null.
   */
  public static String getSyntacticDependency(String semanticDependency) {
    String[] parts = semanticDependency.split("@", 2);
    if (parts.length == 2) {
      return parts[1];
    } else {
      return null;
    }
  }
  
  /**
   * Returns the text before the first "@", or the whole string if there is none.
   */
  public static String getPredicateFromSemanticDependency(String semanticDependency) {
    String[] parts = semanticDependency.split("@", 2);
    return parts[0];
  }

  /**
   * Pairs a parse with the mention relation instances taken from it. Both are required to be
   * non-null.
   */
  public static class ExtractionAugmentedCcgParse {
    private final CcgParse parse;
    private final Set<MentionRelationInstance> instances;

    public ExtractionAugmentedCcgParse(CcgParse parse, Set<MentionRelationInstance> instances) {
      this.parse = Preconditions.checkNotNull(parse);
      this.instances = Preconditions.checkNotNull(instances);
    }

    public CcgParse getParse() {
      return parse;
    }

    public Set<MentionRelationInstance> getExtractedMentionRelations() {
      return instances;
    }

    /**
     * Scans the spanned logical forms, which are fetched again on each call. It returns the span
     * of the first lambda whose body is a mention term with exactly this string, or null if no
     * span matches.
     */
    public Pair<Integer, Integer> getMentionSpan(String mention) {
      for (CcgParse.SpannedExpression span : parse.getSpannedLogicalForms(true)) {
        // Consider only lambda expressions whose body is a mention predicate. These
        // typically represent mentions occurring in a sentence.
        if (span.getExpression() instanceof LambdaExpression) {
          Expression body = ((LambdaExpression) span.getExpression()).getBody();
          if (body instanceof ApplicationExpression) {
            Expression functionExpression = ((ApplicationExpression) body).getFunction();
            if (functionExpression instanceof ConstantExpression) {
              String functionName = ((ConstantExpression) functionExpression).getName();
              if (functionName.equals("mention")) {
                String mentionName = getMentionStringFromMentionExpression(
                    (ApplicationExpression) body);
                if (mentionName.equals(mention)) {
                  return Pair.of(span.getSpanStart(), span.getSpanEnd());
                }
              }
            }
          }
        }
      }
      return null;
    }

    /**
     * True as soon as any one extracted instance matches the relation.
     */
    public boolean mayExpressRelation(RelationInstance relation,
        SetMultimap<String, String> conceptNames) {
      for (MentionRelationInstance instance : instances) {
        if (instance.mayExpressRelation(relation, conceptNames)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * A relation name with its mention-string arguments. Equality covers both fields, and instances
   * are deduplicated in hash sets.
   */
  public static class MentionRelationInstance {
    private final String relationName;
    private final List<String> arguments;

    public MentionRelationInstance(String relationName, List<String> arguments) {
      this.relationName = relationName;
      this.arguments = arguments;
    }

    public String getRelationName() {
      return relationName;
    }

    public List<String> getMentionArguments() {
      return arguments;
    }

    public boolean mayExpressRelation(RelationInstance relation,
        SetMultimap<String, String> conceptNames) {
      List<String> relationArguments = relation.getArguments();
      // A match requires the same arity and the same relation name. Then each mention must be one
      // of the names that conceptNames lists for the KB argument in the same position.
      if (arguments.size() == relation.getArguments().size()
          && relationName.equals(relation.getRelationName())) {
        for (int i = 0; i < arguments.size(); i++) {
          // Worked example: relation r(c1,c2) with c1→{"A"} and c2→{"B","B2"} matches the instance
          // r(["A","B"]), but not r(["A","C"]). Equal names with zero arguments always match.
          if (!conceptNames.get(relationArguments.get(i)).contains(arguments.get(i))) {
            return false;
          }
        }
        return true;
      } else {
        return false;
      }
    }

    /**
     * True if this instance matches at least one of the given relations, and false for an empty
     * collection.
     */
    public boolean mayExpressAnyRelation(Collection<RelationInstance> relations,
        SetMultimap<String, String> conceptNames) {
      for (RelationInstance relation : relations) {
        if (mayExpressRelation(relation, conceptNames)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Combines both fields and treats null as 0, matching the null handling in equals below.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
      result = prime * result + ((relationName == null) ? 0 : relationName.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      MentionRelationInstance other = (MentionRelationInstance) obj;
      if (arguments == null) {
        if (other.arguments != null)
          return false;
      } else if (!arguments.equals(other.arguments))
        return false;
      if (relationName == null) {
        if (other.relationName != null)
          return false;
      } else if (!relationName.equals(other.relationName))
        return false;
      return true;
    }
    
    @Override
    public String toString() {
      // For example, relation r with mentions A and B prints as r([A, B]).
      return relationName + "(" + arguments + ")"; 
    }
  }
}
