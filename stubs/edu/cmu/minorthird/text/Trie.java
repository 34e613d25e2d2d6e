// Stand-in for edu.cmu.minorthird.text.Trie (MinorThird; no registry serves it): token sequences,
// each with the ids it was added under; lookup finds every sub-span of a span that is one of them.
package edu.cmu.minorthird.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Trie {
    private static class Node {
        Map<String, Node> next = new HashMap<String, Node>();
        List<String> ids = new ArrayList<String>();
    }

    private final Node root = new Node();

    public void addWords(String id, String[] words) {
        Node n = root;
        for (String w : words) {
            Node c = n.next.get(w);
            if (c == null) n.next.put(w, c = new Node());
            n = c;
        }
        n.ids.add(id);
    }

    public ResultIterator lookup(Span span) {
        List<Span> spans = new ArrayList<Span>();
        List<List<String>> ids = new ArrayList<List<String>>();
        for (int i = 0; i < span.size(); i++) {
            Node n = root;
            for (int j = i; j < span.size() && (n = n.next.get(span.getToken(j))) != null; j++) {
                if (n.ids.isEmpty()) continue;
                spans.add(new Span(span.text, span.offsets, span.lo + i, span.lo + j + 1));
                ids.add(n.ids);
            }
        }
        return new ResultIterator(spans, ids);
    }

    /** Iterates the matching spans; getAssociatedIds gives the ids of the last one returned. */
    public static class ResultIterator implements Iterator<Span> {
        private final List<Span> spans;
        private final List<List<String>> ids;
        private int pos = 0;

        ResultIterator(List<Span> spans, List<List<String>> ids) {
            this.spans = spans;
            this.ids = ids;
        }

        public boolean hasNext() {
            return pos < spans.size();
        }

        public Span next() {
            return spans.get(pos++);
        }

        public List<String> getAssociatedIds() {
            return ids.get(pos - 1);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
