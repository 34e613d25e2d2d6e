// Stand-in for org.speedblue.util.Trie (no registry serves it): a String -> int trie kept in
// first-child/next-sibling arrays. The constructor argument is the expected number of nodes.
package org.speedblue.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Trie {
    public enum PrefixResult { NOT_A_PREFIX, PREFIX_BUT_NOT_CONTAINED, PREFIX_AND_CONTAINED }

    private static final int NONE = Integer.MIN_VALUE;
    private char[] label;
    private int[] child, sibling, value;
    private int size = 1; // node 0 is the root, so 0 also means "no node" in child/sibling

    public Trie() {
        this(16);
    }

    public Trie(int nodes) {
        int n = Math.max(2, Math.min(nodes, 1 << 20));
        label = new char[n];
        child = new int[n];
        sibling = new int[n];
        value = new int[n];
        value[0] = NONE;
    }

    /** Returns the node of s, or -1; with create, missing nodes are added. */
    private int find(CharSequence s, boolean create) {
        int node = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int n = child[node];
            while (n != 0 && label[n] != c) n = sibling[n];
            if (n == 0) {
                if (!create) return -1;
                if (size == label.length) grow();
                n = size++;
                label[n] = c;
                value[n] = NONE;
                sibling[n] = child[node];
                child[node] = n;
            }
            node = n;
        }
        return node;
    }

    private void grow() {
        int n = label.length * 2;
        label = Arrays.copyOf(label, n);
        child = Arrays.copyOf(child, n);
        sibling = Arrays.copyOf(sibling, n);
        value = Arrays.copyOf(value, n);
    }

    /** Adds a new entry; an entry already present is an error. */
    public void addEntry(String word, int v) {
        int node = find(word, true);
        if (value[node] != NONE) throw new IllegalArgumentException("The word is already in the trie: " + word);
        value[node] = v;
    }

    /** Adds the entry or replaces its value. */
    public void setEntry(String word, int v) {
        value[find(word, true)] = v;
    }

    /** Returns the value of word, or -1 if it is not an entry. */
    public int getEntry(String word) {
        int node = find(word, false);
        return node < 0 || value[node] == NONE ? -1 : value[node];
    }

    /** Looks up the first len bytes of buf, read as UTF-8. */
    public int getEntry(byte[] buf, int len) {
        return getEntry(new String(buf, 0, len, StandardCharsets.UTF_8));
    }

    public PrefixResult isPrefixOfAnEntry(String word) {
        int node = find(word, false);
        if (node < 0) return PrefixResult.NOT_A_PREFIX;
        return value[node] != NONE ? PrefixResult.PREFIX_AND_CONTAINED : PrefixResult.PREFIX_BUT_NOT_CONTAINED;
    }
}
