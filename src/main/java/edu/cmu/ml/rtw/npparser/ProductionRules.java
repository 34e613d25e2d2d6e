/*
 * Stores production rules under two indexes so a CKY parser can look them up top-down by parent or
 * bottom-up by child pair. addRule writes both indexes, and the getters return read-only views of
 * the stored sets, or an empty set when nothing matches. Both indexes are set multimaps, so adding
 * an equal rule twice keeps one copy.
 */
package edu.cmu.ml.rtw.npparser;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class for holding a set of CKY production rules.
 *
 */
public class ProductionRules {
	
	private SetMultimap<LexicalCategoryTemplate, ProductionRule> parentRuleMap = HashMultimap.create();
	/**
	 * Maps left child, then right child, to the rules producing that pair; unitary rules sit under
	 * a null right-child key.
	 */
	private Map<LexicalCategoryTemplate,SetMultimap<LexicalCategoryTemplate,ProductionRule>> childRuleMap = new HashMap<LexicalCategoryTemplate, SetMultimap<LexicalCategoryTemplate,ProductionRule>>();
	
	private SetMultimap<LexicalCategoryTemplate, ProductionRule> parentUnitaryRuleMap = HashMultimap.create();
	private SetMultimap<LexicalCategoryTemplate, ProductionRule> childUnitaryRuleMap = HashMultimap.create();
	
	public ProductionRules() {	}
	
	public void addRule(ProductionRule rule) {
		LexicalCategoryTemplate parent = rule.getParent();	
			
		parentRuleMap.put(parent, rule);
		
		// The inner multimap for a left child is created the first time that child is seen.
		if(!childRuleMap.containsKey(rule.getLeftChild())) {
			SetMultimap<LexicalCategoryTemplate, ProductionRule> map = HashMultimap.create();
			childRuleMap.put(rule.getLeftChild(), map);
		}
		childRuleMap.get(rule.getLeftChild()).put(rule.getRightChild(), rule);			
		
	}
	
	public Set<ProductionRule> getProductions(LexicalCategoryTemplate parent)	 { 
		if(parentRuleMap.containsKey(parent))
			return Collections.<ProductionRule> unmodifiableSet(parentRuleMap.get(parent));
		return Collections.emptySet();
	}
	
	public Set<ProductionRule> getParentProductions(LexicalCategoryTemplate left, LexicalCategoryTemplate right) {
		// Both levels are checked so that an unseen left child does not reach a null inner map.
		if(childRuleMap.containsKey(left) && childRuleMap.get(left).containsKey(right)) 
			return Collections.<ProductionRule> unmodifiableSet(childRuleMap.get(left).get(right));

		return Collections.<ProductionRule> emptySet();
	}
	
}
