// Stand-in for edu.cmu.cs.lti.ark.util.ds.graph.TreeNode (SEMAFOR utilities; no registry serves
// them): a node of a rooted tree with ordered children.
package edu.cmu.cs.lti.ark.util.ds.graph;

import java.util.ArrayList;
import java.util.List;

import edu.cmu.cs.lti.ark.util.ds.Pair;

public class TreeNode<T extends TreeNode<T>> {
    protected T parent;
    protected List<T> children = new ArrayList<T>();

    public T getParent() {
        return parent;
    }

    /** This node (if includeSelf) and all nodes below it, in preorder. */
    @SuppressWarnings("unchecked")
    public List<T> getDescendants(boolean includeSelf) {
        List<T> out = new ArrayList<T>();
        if (includeSelf) out.add((T) this);
        for (T c : children) out.addAll(c.getDescendants(true));
        return out;
    }

    private static <T extends TreeNode<T>> List<T> pathToRoot(T node) {
        List<T> path = new ArrayList<T>();
        for (T n = node; n != null; n = n.getParent()) path.add(n);
        return path;
    }

    /**
     * The path from a to b: a marked "=", then each node stepped up to marked "^", then each node
     * stepped down to marked "!". Empty if a and b are not in one tree.
     */
    public static <T extends TreeNode<T>> List<Pair<String, T>> getPath(T a, T b) {
        List<T> up = pathToRoot(a), down = pathToRoot(b);
        List<Pair<String, T>> path = new ArrayList<Pair<String, T>>();
        for (int j = 0; j < down.size(); j++) {
            int i = up.indexOf(down.get(j)); // the first shared node is the lowest common ancestor
            if (i >= 0) {
                path.add(new Pair<String, T>("=", a));
                for (int k = 1; k <= i; k++) path.add(new Pair<String, T>("^", up.get(k)));
                for (int k = j - 1; k >= 0; k--) path.add(new Pair<String, T>("!", down.get(k)));
                break;
            }
        }
        return path;
    }
}
