/*
 * Generates candidate lexicon entries for a CCG-parsed sentence whose mentions take part in known
 * positive assertions. genlex maps each mention to the variable of its atomic category and finds
 * the variable-graph path between every pair of mentions. It groups the path edges by parse node
 * into LexiconCandidate records of which variable stands for which mention. generateCategories
 * then handles each such node, binding either an assertion's relation (through recursivelyAddLex)
 * or the mentions' category generalizations to the node's variables. addLex writes all entries
 * into one shared string set, which is printed; main drives this over a loaded dataset.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.util.Pair;

import edu.cmu.ml.rtw.users.jayantk.Assertion;
import edu.cmu.ml.rtw.users.jayantk.AssertionSet;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.RelationExtractionData;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.SentenceSet;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.Lexicon;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Semantic lexicon generation algorithm.
 */
public class Genlex {

    /**
     * Requires a parse; a sentence without one yields an empty set at once. Mentions are taken in
     * getArguments order, and that position becomes the argument index used later by getArgList,
     * so mention 0 fills relation argument 0.
     */
    public Set<Lexicon.LexicalCategory> genlex(final Sentence sentence,
                                       final List<Assertion> positiveAssertions,
                                       final Multimap<String, RelationType> mentionCategories) {
        final CcgParse parse = sentence.getCcgParse();
        if (parse == null) return Collections.emptySet();
        final List<Mention> mentions = sentence.getArguments();
        final List<LexicalVariable> mentionVariables = Lists.newArrayList();
        for (Mention mention : mentions) {
            // The sub-parse covering exactly the mention's start..end words; the variable of its
            // category stands for the mention.
            CcgParse mentionSpan = parse.getParseForSpan(mention.getStart(), mention.getEnd());
            // Every mention must span an atomic category; otherwise nothing is generated.
            if (!mentionSpan.getValue().getSyntacticCategory().isAtomic()) {
                System.out.println(mention + " " + mentionSpan.getValue() + " " + parse);
                return Collections.emptySet();
            }
            mentionVariables.add(mentionSpan.getValue().getSyntacticCategory().getValue());
        }
        final CcgVariableSet varSet = parse.getVariables();
        int numVars = mentionVariables.size();
        final Map<CcgNode, LexiconCandidate> commonNodes = Maps.newHashMap();
        // Each unordered pair is visited once with i < j, so three mentions give pairs (0,1),
        // (0,2) and (1,2).
        for (int i = 0; i < numVars - 1; i++) {
            for (int j = i + 1; j < numVars; j++) {
                List<CcgVariableSet.VarEdge> path = varSet.findPath(mentionVariables.get(i),
                                                                    mentionVariables.get(j));
                System.out.println(mentionVariables.get(i) + "-->" + mentionVariables.get(j) + ": " + path);
                // A null path means the two variables are not connected, and that pair contributes
                // nothing.
                if (path != null) {
                    for (CcgVariableSet.VarEdge edge : path) {
                        final CcgNode node = edge.getNode();
                        // Edges without a node are skipped because candidates are keyed by the
                        // parse node where the variables meet.
                        if (node != null) {
                            if (!commonNodes.containsKey(node))
                                commonNodes.put(node, new LexiconCandidate());
                            // The edge's first variable is credited to mention i and its second to
                            // mention j, so one node can collect variables from several pairs.
                            commonNodes.get(node).addMapping(edge.getFirst(), mentions.get(i), i);
                            commonNodes.get(node).addMapping(edge.getSecond(), mentions.get(j), j);
                        }
                    }
                }
            }
        }
        System.out.println("commonNodes: " + commonNodes);
        // Shared across all nodes, so an identical string produced from two nodes or two
        // assertions is kept once.
        final Set<String> lexicalCategoryStrings = Sets.newHashSet();
        for (CcgNode node : commonNodes.keySet()) {
            generateCategories(node, commonNodes.get(node), mentions, 
                               positiveAssertions, lexicalCategoryStrings, mentionCategories);
        }
        for (String lexicalCategoryString : lexicalCategoryStrings) {
            System.out.println("addLex: " + lexicalCategoryString);
        }
        return Collections.emptySet();
    }
    
    /**
     * Counts only atomic arguments whose variable type starts with N or PP; complex arguments are
     * never counted.
     */
    private int countNounLikeArguments(SyntacticCategory category) {
        List<SyntacticCategory> syntacticArgs = category.getAllArguments();
        int numNounLikeArgs = 0;
        for (SyntacticCategory syntacticArg : syntacticArgs) {
            if (syntacticArg.isAtomic() && isNounLike(syntacticArg.getVariable().getType())) {
                numNounLikeArgs++;
            }
        }
        return numNounLikeArgs;
    }

    /**
     * Prefix test only: N, NP, NP[nb] and PP all match, while S[dcl] does not.
     */
    private boolean isNounLike(String syntaxType) {
        return syntaxType.startsWith("N") || syntaxType.startsWith("PP");
    }

    /**
     * Runs once per node that lay on a mention-to-mention path. The first addLex call emits a
     * relation-free entry, written with null(), whenever the node is a lexical entry with at least
     * two noun-like variables to unify.
     */
    private void generateCategories(final CcgNode curNode,
                                    final LexiconCandidate candidate,
                                    final List<Mention> mentions,
                                    final List<Assertion> positiveAssertions,
                                    final Set<String> lexicalCategoryStrings,
                                    final Multimap<String, RelationType> mentionCategories) {
        final SyntacticCategory category = curNode.getSyntacticCategory();
        // The category's atomic types in order; recursivelyAddLex consumes one per level.
        List<String> types = Lists.newArrayList(category.getAllAtomicSyntacticTypes());
        // With at least as many noun-like arguments as mentions, the relation of each positive
        // assertion is lexicalized; otherwise the mentions' category generalizations are used.
        List<Set<LexicalVariable>> unifiedVariables = Lists.newArrayList();
        unifiedVariables.add(category.getAllNounLikeVariables());
        addLex(curNode, null, null, unifiedVariables, lexicalCategoryStrings);
        if (countNounLikeArguments(category) >= mentions.size()) {
            for (Assertion positiveAssertion : positiveAssertions) {
                // Positions are filled with candidate variables by mention index; a position with
                // no mapped variable stays null.
                List<LexicalVariable> args = candidate.getArgList(positiveAssertion.getRelation().getNumArguments());
                recursivelyAddLex(category, types, candidate.getVariables(), curNode, positiveAssertion.getRelation(), args,
                                  Collections.<Set<LexicalVariable>>emptyList(), lexicalCategoryStrings);
            }
        } else {
            for (LexicalVariable catVar : candidate.getVariables()) {
                for (Mention mention : candidate.getMentions(catVar)) {
                    for (RelationType generalization : mentionCategories.get(mention.getConcept())) {
                        // Produces one entry per (variable, mention, generalization) triple, each
                        // pairing the generalization with that single variable; a mention whose
                        // concept has no generalizations adds nothing.
                        addLex(curNode, generalization, Arrays.asList(catVar), unifiedVariables, lexicalCategoryStrings);
                    }
                }
            }
        }
    }
    
    /**
     * Depth-first enumeration. Each level takes the next atomic type and collects the category's
     * variables of that type, minus the relation arguments. For every unconsumed remaining
     * variable of that type, it records that set plus the variable as one unification group,
     * recurses on the rest, then undoes the change. When the type list is empty, each branch emits
     * one entry. Example: with types [NP, NP] and two remaining NP variables not covered by the
     * relation arguments, the first level branches twice and each branch's second level has one
     * variable left.
     */
    private void recursivelyAddLex(SyntacticCategory category,
                                   List<String> types,
                                   Set<LexicalVariable> remainingVars,
                                   CcgNode node,
                                   RelationType relation,
                                   List<LexicalVariable> relationArgs,
                                   List<Set<LexicalVariable>> unifiedVariables,
                                   Set<String> lexicalCategoryStrings) {
        if (types.size() == 0) {
            addLex(node, relation, relationArgs, unifiedVariables, lexicalCategoryStrings);
            return;
        }
        String myType = types.get(0);
        // subList is a view of types and is only read, so every recursion level shares the
        // caller's list.
        List<String> childTypes = types.subList(1, types.size());
        Set<LexicalVariable> candidateUnifications = category.getAllVariablesWithSyntacticType(myType);
        Set<LexicalVariable> updatedUnifications = Sets.newHashSet(candidateUnifications);
        updatedUnifications.removeAll(relationArgs);
        boolean atLeastOneUnifiable = false;
        // A copy, so additions here do not alter the caller's list.
        List<Set<LexicalVariable>> newUnified = Lists.newArrayList(unifiedVariables);
        if (updatedUnifications.size() > 0) {
            for (LexicalVariable remainingVar : remainingVars) {
                if (candidateUnifications.contains(remainingVar)) {
                    Set<LexicalVariable> newRemaining = Sets.newHashSet(remainingVars);
                    newRemaining.remove(remainingVar);
                    updatedUnifications.add(remainingVar);
                    newUnified.add(updatedUnifications);
                    recursivelyAddLex(category, childTypes, newRemaining, node, relation, relationArgs, newUnified, lexicalCategoryStrings);
                    // Both additions are undone before the next remainingVar, so each sibling
                    // branch starts from the same set and list.
                    newUnified.remove(updatedUnifications);
                    updatedUnifications.remove(remainingVar);
                    atLeastOneUnifiable = true;
                }
            }
        }

        // Also reached when every variable of this type is a relation argument; the recorded group
        // is then empty, and addLex ignores groups with fewer than two members.
        if (!atLeastOneUnifiable) {
            // no remaining var could be unified with this type, so continue without consuming one
            newUnified.add(updatedUnifications);
            recursivelyAddLex(category, childTypes, remainingVars, node, relation, relationArgs, newUnified, lexicalCategoryStrings);
        }
    }

    /**
     * Only lexical-entry nodes produce output, in the form word, category without span, sorted
     * unify(...) groups joined by #, then relation(args) or null(), each followed by a comma.
     * Example: word directed, groups {NP.3, NP.1} and one singleton, and relation r over [NP.1,
     * NP.3] give directed,<category>,unify(NP.1,NP.3)r(NP.1,NP.3),. Sorting names within a group
     * and the groups themselves makes the same unification always print the same string.
     */
    private void addLex(CcgNode node,
                        RelationType semanticRelation,
                        List<LexicalVariable> relationArguments,
                        Collection<Set<LexicalVariable>> unifiedVariables,
                        Set<String> lexicalCategoryStrings) {
        if (node.isLexicalEntry()) {
            StringBuilder sb = new StringBuilder();
            sb.append(node.getWord());
            sb.append(",");
            sb.append(node.getSyntacticCategory().toStringNoSpan());
            sb.append(",");
            List<String> unificationStrings = Lists.newArrayList();
            for (Set<LexicalVariable> unified : unifiedVariables) {
                if (unified.size() > 1) {
                    List<String> varStrings = Lists.newArrayList();
                    for (LexicalVariable var : unified) {
                        varStrings.add(var.toStringNoSpan());
                    }
                    Collections.sort(varStrings);
                    StringBuilder ssb = new StringBuilder();
                    ssb.append("unify(");
                    ssb.append(Joiner.on(",").join(varStrings));
                    ssb.append(")");
                    unificationStrings.add(ssb.toString());
                }
            }
            Collections.sort(unificationStrings);
            // Without any group of two or more members no entry is added, even when a relation was
            // given.
            if (!unificationStrings.isEmpty()) {
                sb.append(Joiner.on("#").join(unificationStrings));
                if (semanticRelation != null) {
                    sb.append(semanticRelation.getName());
                    sb.append("(");
                    List<String> relationArgStrings = Lists.newArrayList();
                    for (LexicalVariable relationArg : relationArguments) {
                        relationArgStrings.add(relationArg.toStringNoSpan());
                    }
                    sb.append(Joiner.on(",").join(relationArgStrings));
                    sb.append(")");
                } else {
                    sb.append("null()");
                }
                sb.append(",");
                lexicalCategoryStrings.add(sb.toString());
            }
        }
    }
    
    /**
     * Expects sentence, ontology and knowledge-base file paths; any other argument count prints
     * usage and exits with status 0. Only examples with at least one positive assertion are
     * processed.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.out.println("Usage: ./src/scripts/invoke.pl Genlex <sentence filename> <ontology filename> <kb filename>");
            System.exit(0);
        }
        FastKb kb = FastKb.fromFiles(args[1], args[2], false);
        RelationExtractionData data = RelationExtractionData.loadFromDependencyParseFile(args[0], kb,
                                                                                         Collections.emptySet());
        System.out.println("Sentence count histogram:");
        System.out.println(data.getSentenceCountHistogram());
        System.out.println("Total sentences: " + data.size());
        Genlex genlex = new Genlex();
        Multimap<String, RelationType> mentionCategories = HashMultimap.create();
        for (Example<SentenceSet,AssertionSet> example : data.getExamples()) {
            List<Assertion> positiveAssertions = example.getOutput().getPositiveAssertions();
            if (positiveAssertions.size() > 0) {
                for (Sentence sentence : example.getInput().getSentences()) {
                    // Rebuilt for each sentence, so generalizations from a previous sentence's
                    // concepts are not offered to this one.
                    mentionCategories.clear();
                    for (String concept : sentence.getArgumentConcepts()) {
                        mentionCategories.putAll(concept, kb.getAllConceptGeneralizations(concept));
                    }
                    System.out.println(Arrays.asList(sentence.getWords()));
                    genlex.genlex(sentence, positiveAssertions, mentionCategories);
                }
            }
        }
    }

    /**
     * Per-node record of which variable stood for which mention, paired with the mention's index
     * in the sentence's argument list.
     */
    private static class LexiconCandidate {
        private Multimap<LexicalVariable, Pair<Mention,Integer>> variableEntityMap;

        public LexiconCandidate() {
            variableEntityMap = HashMultimap.create();
        }

        public void addMapping(LexicalVariable variable, Mention mention, int index) {
            variableEntityMap.put(variable, Pair.of(mention, index));
        }

        public Set<LexicalVariable> getVariables() {
            return variableEntityMap.keySet();
        }

        public Set<Mention> getMentions(LexicalVariable var) {
            Set<Mention> mentions = Sets.newHashSet();
            for (Pair<Mention,Integer> pair : variableEntityMap.get(var)) {
                mentions.add(pair.getLeft());
            }
            return mentions;
        }

        /**
         * Builds a relation argument list by mention index: a pair (mention, 1) under variable v
         * sets position 1 to v. An index >= numArgs throws IndexOutOfBoundsException. If several
         * variables carry the same index, the one visited last in the multimap's unspecified order
         * wins.
         */
        public List<LexicalVariable> getArgList(int numArgs) {
            List<LexicalVariable> args = Lists.newArrayList(Collections.nCopies(numArgs, (LexicalVariable)null));
            for (LexicalVariable var : variableEntityMap.keySet()) {
                for (Pair<Mention, Integer> pair : variableEntityMap.get(var)) {
                    args.set(pair.getRight(), var);
                }
            }
            return args;
        }
    }
}
