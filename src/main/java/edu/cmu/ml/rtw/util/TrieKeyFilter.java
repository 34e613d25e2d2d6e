package edu.cmu.ml.rtw.util;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Accepts exactly the keys it was given, matched byte by byte (UTF-8) through a trie, so no
 * String is made for rejected keys.
 */
public class TrieKeyFilter implements KeyFilter {
    protected static class Node {
        Map<Byte, Node> next = new HashMap<Byte, Node>(4);
        boolean isKey = false;
    }

    protected final Node root = new Node();

    public TrieKeyFilter(Collection<String> keys) {
        for (String k : keys) {
            Node n = root;
            for (byte b : k.getBytes(StandardCharsets.UTF_8)) {
                Node c = n.next.get(b);
                if (c == null) n.next.put(b, c = new Node());
                n = c;
            }
            n.isKey = true;
        }
    }

    @Override
    public boolean useKey(byte[] keyBytes, int start, int len) {
        Node n = root;
        for (int i = start; i < start + len; i++) {
            n = n.next.get(keyBytes[i]);
            if (n == null) return false;
        }
        return n.isKey;
    }
}
