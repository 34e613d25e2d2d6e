package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.SimpleIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Enumerates the locations (arg1 relation) that hold values of a relation, optionally of its
 * descendant relations too, counting promoted and/or candidate values.  The arg1s looked at are
 * the instances (promoted or candidate) of the relation's domain, or of the category roots when
 * the domain is not a category.
 */
public class RelationPairIterator extends SimpleIterator<RTWLocation> implements Iterator<RTWLocation> {
    protected final boolean doPromoteds;
    protected final boolean doCandidates;
    protected final List<RTWValue> relations = new ArrayList<RTWValue>();
    protected int relationIndex = -1;
    protected RTWValue relation;
    protected Iterator<RTWValue> arg1s;

    public RelationPairIterator(RTWValue relation, boolean doPromoteds, boolean doCandidates,
            boolean doDescendents) {
        if (!KbUtility.isRelation(relation))
            throw new RuntimeException("Not a relation: " + relation);
        this.doPromoteds = doPromoteds;
        this.doCandidates = doCandidates;
        if (doDescendents) relations.addAll(KbUtility.getDescendentRelations(relation));
        else relations.add(relation);
        primeSimpleIterator();
    }

    /** The entities that may hold values of the relation. */
    protected static Iterator<RTWValue> getArg1s(RTWValue relation) {
        RTWValue domain = KbManipulation.getValue("domain", relation).intoScalar();
        Set<RTWValue> out = new LinkedHashSet<RTWValue>();
        List<String> roots = new ArrayList<String>();
        if (domain != null && !domain.isNull() && KbUtility.isCategory(domain))
            roots.add(domain.asString());
        else if (KbUtility.isConceptEntity(relation))
            roots.add(KbUtility.CONCEPT_CATEGORY_ROOT);
        else
            roots.add(KbUtility.TOKEN_CATEGORY_ROOT);
        for (String root : roots) {
            if (!KbManipulation.isEntity(root)) continue;
            Iterator<RTWValue> it = KbUtility.getExhaustiveCategoryInstanceIterator(KbManipulation.gpe(root), true);
            while (it.hasNext()) out.add(it.next());
        }
        return out.iterator();
    }

    protected RTWLocation getNext() {
        while (true) {
            if (arg1s == null || !arg1s.hasNext()) {
                if (++relationIndex >= relations.size()) return null;
                relation = relations.get(relationIndex);
                arg1s = getArg1s(relation);
                continue;
            }
            RTWValue arg1 = arg1s.next();
            RTWLocation loc = KbManipulation.getLoc(arg1, relation.asString());
            if ((doPromoteds && !loc.isEmpty())
                || (doCandidates && !KbManipulation.getCandidateValues(loc).isEmpty()))
                return loc;
        }
    }
}
