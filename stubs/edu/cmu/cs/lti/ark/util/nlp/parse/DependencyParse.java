// Stand-in for edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse (SEMAFOR; no registry serves
// it): a node of a dependency tree. Node 0 is the root "<ROOT>"; word i of the sentence (from 0)
// is node i + 1.
package edu.cmu.cs.lti.ark.util.nlp.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import edu.cmu.cs.lti.ark.util.ds.graph.TreeNode;

public class DependencyParse extends TreeNode<DependencyParse> {
    private static final String ROOT = "<ROOT>";
    private final int index;
    private final String word, pos, label;

    public DependencyParse(int index, String word, String pos, String label) {
        this.index = index;
        this.word = word;
        this.pos = pos;
        this.label = label;
    }

    /**
     * Builds the tree from columns data[0..4][word] = word, POS, label, parent (1-based, 0 for the
     * root), lemma, and returns its root. Lemma and score are not kept.
     */
    public static DependencyParse processFN(String[][] data, double score) {
        int n = data[0].length;
        DependencyParse[] nodes = new DependencyParse[n + 1];
        nodes[0] = new DependencyParse(0, ROOT, ROOT, ROOT);
        for (int i = 0; i < n; i++) nodes[i + 1] = new DependencyParse(i + 1, data[0][i], data[1][i], data[2][i]);
        for (int i = 1; i <= n; i++) {
            DependencyParse parent = nodes[Integer.parseInt(data[3][i - 1].trim())];
            nodes[i].parent = parent;
            parent.children.add(nodes[i]);
        }
        return nodes[0];
    }

    /** The node and all nodes below it, sorted by index. */
    public static DependencyParse[] getIndexSortedListOfNodes(DependencyParse node) {
        DependencyParse[] nodes = node.getDescendants(true).toArray(new DependencyParse[0]);
        Arrays.sort(nodes, new Comparator<DependencyParse>() {
            public int compare(DependencyParse a, DependencyParse b) {
                return Integer.compare(a.index, b.index);
            }
        });
        return nodes;
    }

    /**
     * The head of a span of word positions (from 0) over a root-based node array: the node whose
     * parent is outside the span, the one nearest the root, and the rightmost of those on a tie.
     */
    public static DependencyParse getHeuristicHead(DependencyParse[] nodes, int[] span) {
        Set<DependencyParse> inSpan = new HashSet<DependencyParse>();
        for (int t : span) inSpan.add(nodes[t + 1]);
        DependencyParse head = null;
        int headDepth = Integer.MAX_VALUE;
        for (int t : span) {
            DependencyParse node = nodes[t + 1];
            if (inSpan.contains(node.parent)) continue;
            int depth = 0;
            for (DependencyParse p = node.parent; p != null; p = p.parent) depth++;
            if (depth <= headDepth) {
                head = node;
                headDepth = depth;
            }
        }
        return head;
    }

    private DependencyParse[] children(boolean left) {
        List<DependencyParse> out = new ArrayList<DependencyParse>();
        for (DependencyParse c : children) if ((c.index < index) == left) out.add(c);
        return out.toArray(new DependencyParse[0]);
    }

    public DependencyParse[] getLeftChildren() {
        return children(true);
    }

    public DependencyParse[] getRightChildren() {
        return children(false);
    }

    public int getIndex() {
        return index;
    }

    public int getParentIndex() {
        return parent == null ? -1 : parent.index;
    }

    public String getWord() {
        return word;
    }

    public String getPOS() {
        return pos;
    }

    public String getLabelType() {
        return label;
    }

    public String toString() {
        return word + "/" + pos + "/" + getParentIndex() + "/" + label;
    }
}
