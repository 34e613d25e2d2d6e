/*
 * Reads relation instances between textual mentions out of CCG logical forms.
 * getEntailedRelationInstancesFromParse gathers instances from every spanned logical form of a
 * parse and wraps them with the parse. getEntailedRelationInstances first reshapes an expression
 * into a quantifier over a commutative operator. It then gives each bound variable a mention
 * string taken from mention predicates, shares those strings across variables joined by "=", and
 * emits one instance for each "word-" relation whose arguments all have strings.
 * findVariableBindings repeats the binding steps without the reshaping and returns null on a
 * conflict. All methods are static and share no state.
 */
package edu.cmu.ml.rtw.us;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.lambda.ApplicationExpression;
import com.jayantkrish.jklol.ccg.lambda.CommutativeOperator;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ForAllExpression;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.lambda.QuantifierExpression;

import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class UniversalSchemaParseUtils {
    /**
     * Instances are added to one set, so an instance found in several spanned logical forms is
     * stored once, as far as its equality allows.
     */
    public static CcgParseUtils.ExtractionAugmentedCcgParse getEntailedRelationInstancesFromParse(CcgParse parse) {
        Set<CcgParseUtils.MentionRelationInstance> instances = Sets.newHashSet();
        for (CcgParse.SpannedExpression expression : parse.getSpannedLogicalForms(false)) {
            instances.addAll(getEntailedRelationInstances(expression.getExpression()));
        }

        return new CcgParseUtils.ExtractionAugmentedCcgParse(parse, instances);
    }

    /**
     * A null expression gives an empty set. A conflicting mention binding also gives an empty set,
     * even if some relations could have been read.
     */
    public static Set<CcgParseUtils.MentionRelationInstance> getEntailedRelationInstances(Expression expression) {
        // Null input gives an empty set, so the caller above needs no null check on spanned
        // expressions.
        if (expression == null) {
            return Sets.newHashSet();
        }

        // Simplifying first lets the shape tests below see the reduced form.
        expression = expression.simplify();
        if (expression instanceof LambdaExpression) {
            LambdaExpression lambdaExp = (LambdaExpression) expression;
            // A lambda over n arguments is closed by creating n fresh variables, applying the
            // lambda to them and binding them with exists. The result is a QuantifierExpression
            // whose bound variables the later passes can bind to mentions.
            List<ConstantExpression> arguments = ConstantExpression.generateUniqueVariables(lambdaExp.getArguments().size());
            expression = new QuantifierExpression("exists", arguments, new ApplicationExpression(lambdaExp, arguments));
        }

        // The second simplify reduces the application just built, so the quantifier's body becomes
        // the lambda body rather than an application of the lambda.
        expression = expression.simplify();
        if (expression instanceof ForAllExpression) {
            // Since our expressions aren't in prenex form, we need to
            // expand it into regular form before searching for rules
            expression = ((ForAllExpression) expression).expandQuantifier().simplify();
        }

        // This set stays empty unless the expression is a quantifier whose body is a commutative
        // operator; every other shape returns no instances.
        Set<CcgParseUtils.MentionRelationInstance> instances = Sets.newHashSet();
        if (expression instanceof QuantifierExpression) {
            QuantifierExpression quant = (QuantifierExpression) expression;
            if (quant.getBody() instanceof CommutativeOperator) {
                CommutativeOperator op = (CommutativeOperator) quant.getBody();
                // Only variables bound by this quantifier can receive mention strings. Free
                // constants are ignored by the mention pass.
                Set<ConstantExpression> boundVariables = quant.getBoundVariables();

                // A multimap keeps every string seen for a variable, so two different mentions on
                // one variable can be detected instead of one overwriting the other.
                SetMultimap<ConstantExpression, String> variableBindings = HashMultimap.create();
                for (Expression subexpression : op.getArguments()) {
                    if (subexpression instanceof ApplicationExpression) {
                        ApplicationExpression app = (ApplicationExpression) subexpression;
                        if (app.getFunction() instanceof ApplicationExpression) {
                            if (((ApplicationExpression) app.getFunction()).getFunction() instanceof ConstantExpression) {

                                String functionName = ((ConstantExpression) ((ApplicationExpression) app.getFunction()).getFunction()).getName();
                                // This matches the shape ((mention M) v). The head constant must
                                // be "mention", and only the first outer argument v is checked and
                                // bound.
                                if (functionName.equals("mention") && boundVariables.contains(app.getArguments().get(0))) {
                                    String mentionName = getMentionStringFromMentionExpression(app);

                                    variableBindings.put((ConstantExpression) app.getArguments().get(0), mentionName);
                                }
                            }
                        }
                    }
                }

                // The keys are copied and each one is checked. If v appears in both ((mention A)
                // v) and ((mention B) v) with different names, the whole expression yields
                // nothing.
                Set<ConstantExpression> exps = Sets.newHashSet(variableBindings.keySet());
                for (ConstantExpression exp : exps) {
                    if (variableBindings.get(exp).size() > 1) {
                        // Abort
                        return Sets.newHashSet();
                    }
                }

                // Find all equivalence predicates, and add them to the variableBindings
                List<Set<ConstantExpression>> equalitySets = Lists.newArrayList();
                // equalitySets holds disjoint groups of constants joined by "=". A merged group is
                // set to null rather than removed, so the indexes stored in listIndexes stay
                // valid.
                for (Expression subexpression : op.getArguments()) {
                    if (subexpression instanceof ApplicationExpression) {
                        ApplicationExpression app = (ApplicationExpression) subexpression;
                        if (app.getFunction() instanceof ConstantExpression) {
                            String relationName = ((ConstantExpression) app.getFunction()).getName();
                            List<Expression> arguments = app.getArguments();
                            if (relationName.equals("=")) {
                                // listIndexes[i] holds the index of the group that already
                                // contains argument i, or -1 if it is in none. Groups are
                                // disjoint, so at most one group matches.
                                int[] listIndexes = new int[arguments.size()];
                                Arrays.fill(listIndexes, -1);
                                for (int i = 0; i < arguments.size(); i++) {
                                    Expression expr = arguments.get(i);
                                    if (expr instanceof ConstantExpression) {
                                        for (int j = 0; j < equalitySets.size(); j++) {
                                            if (equalitySets.get(j) != null && equalitySets.get(j).contains(expr)) {
                                                listIndexes[i] = j;
                                            }
                                        }
                                    }
                                }
                                // The new group takes each unseen constant argument plus every
                                // whole group touched, and each touched group is nulled. For
                                // example, from [{a,b}], (= b c) gives [null, {a,b,c}].
                                Set<ConstantExpression> result = Sets.newHashSet();
                                for (int i = 0; i < listIndexes.length; i++) {
                                    if (listIndexes[i] == -1) {
                                        if (arguments.get(i) instanceof ConstantExpression) {
                                            result.add((ConstantExpression) arguments.get(i));
                                        }
                                    } else {
                                        // The null test covers two arguments from the same group.
                                        // The first merges and nulls it, and the second finds its
                                        // members already in result.
                                        if (equalitySets.get(listIndexes[i]) != null) {
                                            result.addAll(equalitySets.get(listIndexes[i]));
                                            equalitySets.set(listIndexes[i], null);
                                        }
                                    }
                                }
                                // Arguments that are not ConstantExpressions are left out of every
                                // group.
                                equalitySets.add(result);
                            }
                        }
                    }
                }

                for (Set<ConstantExpression> equalVars : equalitySets) {
                    if (equalVars != null) {
                        // A group of equal variables may carry at most one mention string. Every
                        // variable in a group with one then receives that string.
                        Set<String> bindings = Sets.newHashSet();
                        for (ConstantExpression var : equalVars) {
                            bindings.addAll(variableBindings.get(var));
                        }
                        // A group with no mention string leaves its variables unbound. A group
                        // with exactly one string gives it to every member, and members already
                        // holding that string are unchanged.
                        if (bindings.size() == 1) {
                            for (ConstantExpression var : equalVars) {
                                variableBindings.putAll(var, bindings);
                            }
                        } else if (bindings.size() > 1) {
                            // Abort
                            return Sets.newHashSet();
                        }
                    }
                }

                // Final pass: every binding is now settled, so relation predicates can be turned
                // into instances.
                for (Expression subexpression : op.getArguments()) {
                    if (subexpression instanceof ApplicationExpression) {
                        ApplicationExpression app = (ApplicationExpression) subexpression;
                        // Every argument must be a bound variable. One unbound or non-constant
                        // argument skips the whole predicate.
                        if (variableBindings.keySet().containsAll(app.getArguments())) {
                            if (app.getFunction() instanceof ApplicationExpression &&
                                    ((ApplicationExpression) app.getFunction()).getFunction() instanceof ConstantExpression) {

                                String relationPredicateType = ((ConstantExpression) ((ApplicationExpression) app.getFunction()).getFunction()).getName();
                                // Relation predicates are recognised only by the "word-" prefix on
                                // the inner head constant.
                                if (relationPredicateType.startsWith("word-")) {
                                    // The relation name is the printed inner application, its head
                                    // together with its own arguments, not only the head
                                    // constant's name.
                                    String relationName = ((ApplicationExpression) app.getFunction()).toString();
                                    List<String> args = Lists.newArrayList();
                                    for (Expression argVar : app.getArguments()) {
                                        // The earlier passes returned on any conflict, so each
                                        // bound variable now holds exactly one string and
                                        // getOnlyElement returns it. The argument order of the
                                        // predicate is kept.
                                        args.add(Iterables.getOnlyElement(variableBindings.get((ConstantExpression) argVar)));
                                    }

                                    instances.add(new CcgParseUtils.MentionRelationInstance(relationName, args));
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
     * Runs the same mention and equality passes as getEntailedRelationInstances but does no
     * simplify, lambda closing or forall expansion. Any shape other than a quantifier over a
     * commutative operator returns an empty map, while a conflict returns null, so callers must
     * tell the two apart.
     */
    public static SetMultimap<ConstantExpression, String> findVariableBindings(Expression expression) {
        SetMultimap<ConstantExpression, String> variableBindings = HashMultimap.create();
        if (expression instanceof QuantifierExpression) {
            QuantifierExpression quant = (QuantifierExpression) expression;
            if (quant.getBody() instanceof CommutativeOperator) {
                CommutativeOperator op = (CommutativeOperator) quant.getBody();
                Set<ConstantExpression> boundVariables = quant.getBoundVariables();

                for (Expression subexpression : op.getArguments()) {
                    if (subexpression instanceof ApplicationExpression) {
                        ApplicationExpression app = (ApplicationExpression) subexpression;
                        if (app.getFunction() instanceof ApplicationExpression) {
                            if (((ApplicationExpression) app.getFunction()).getFunction() instanceof ConstantExpression) {

                                String functionName = ((ConstantExpression) ((ApplicationExpression) app.getFunction()).getFunction()).getName();
                                if (functionName.equals("mention") && boundVariables.contains(app.getArguments().get(0))) {
                                    String mentionName = getMentionStringFromMentionExpression(app);

                                    variableBindings.put((ConstantExpression) app.getArguments().get(0), mentionName);
                                }
                            }
                        }
                    }
                }

                Set<ConstantExpression> exps = Sets.newHashSet(variableBindings.keySet());
                for (ConstantExpression exp : exps) {
                    // A conflict is signalled with null here, not with an empty result as in
                    // getEntailedRelationInstances.
                    if (variableBindings.get(exp).size() > 1) {
                        // Abort
                        return null;
                    }
                }

                // Find all equivalence predicates, and add them to the variableBindings
                List<Set<ConstantExpression>> equalitySets = Lists.newArrayList();
                // The equality groups are built and merged exactly as in
                // getEntailedRelationInstances, with nulls marking groups that have been absorbed.
                for (Expression subexpression : op.getArguments()) {
                    if (subexpression instanceof ApplicationExpression) {
                        ApplicationExpression app = (ApplicationExpression) subexpression;
                        if (app.getFunction() instanceof ConstantExpression) {
                            String relationName = ((ConstantExpression) app.getFunction()).getName();
                            List<Expression> arguments = app.getArguments();
                            if (relationName.equals("=")) {
                                int[] listIndexes = new int[arguments.size()];
                                Arrays.fill(listIndexes, -1);
                                for (int i = 0; i < arguments.size(); i++) {
                                    Expression expr = arguments.get(i);
                                    if (expr instanceof ConstantExpression) {
                                        for (int j = 0; j < equalitySets.size(); j++) {
                                            if (equalitySets.get(j) != null && equalitySets.get(j).contains(expr)) {
                                                listIndexes[i] = j;
                                            }
                                        }
                                    }
                                }
                                Set<ConstantExpression> result = Sets.newHashSet();
                                for (int i = 0; i < listIndexes.length; i++) {
                                    if (listIndexes[i] == -1) {
                                        if (arguments.get(i) instanceof ConstantExpression) {
                                            result.add((ConstantExpression) arguments.get(i));
                                        }
                                    } else {
                                        if (equalitySets.get(listIndexes[i]) != null) {
                                            result.addAll(equalitySets.get(listIndexes[i]));
                                            equalitySets.set(listIndexes[i], null);
                                        }
                                    }
                                }
                                equalitySets.add(result);
                            }
                        }
                    }
                }

                // Sharing strings within each equality group may add bindings to variables that
                // had no mention of their own.
                for (Set<ConstantExpression> equalVars : equalitySets) {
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
                            // Abort
                            return null;
                        }
                    }
                }
            }
        }
        // The returned map can be empty, and a variable with no mention in its group has no key at
        // all.
        return variableBindings;
    }


    /**
     * Reads M from ((mention M) v), which must be a ConstantExpression. It returns M's name
     * without its first and last characters, so a 7-character name yields its middle 5. A name
     * shorter than 2 characters makes substring throw.
     */
    private static String getMentionStringFromMentionExpression(ApplicationExpression app) {
        // Assuming FreebaseEntity() = ConstantExpressions
        String mentionName = ((ConstantExpression)
                ((ApplicationExpression) app.getFunction()).getArguments().get(0)).getName();
        return mentionName.substring(1, mentionName.length() - 1);
    }
}
