package edu.cmu.ml.rtw.kbp2013.document;

import edu.stanford.nlp.dcoref.CorefChain;
import edu.stanford.nlp.dcoref.CorefCoreAnnotations;
import edu.stanford.nlp.dcoref.Dictionaries;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.trees.GrammaticalRelation;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.util.ArrayCoreMap;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.IntPair;
import edu.stanford.nlp.util.IntTuple;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads the XML that Stanford CoreNLP writes (one or more &lt;root&gt;&lt;document&gt; blocks,
 * possibly concatenated with their own XML declarations) back into CoreNLP Annotations: tokens
 * (word, lemma, offsets, POS, NER), sentences, the parse tree, the basic / collapsed /
 * collapsed-ccprocessed dependency graphs and the coreference chains.  Both the 1.3.4 layout
 * (&lt;basic-dependencies&gt;) and the later one (&lt;dependencies type="basic-dependencies"&gt;)
 * are read, and element names are matched without regard to case.  Token indexes are 1-based and
 * sentence indexes 0-based, as CoreNLP sets them.
 */
public class StanfordCoreNLPLoader {
    /**
     * Receives the parser's warnings and validity errors at debug level.
     */
    private static final Logger log = Logger.getLogger(StanfordCoreNLPLoader.class);

    /**
     * Parses with DTD validation switched on; the two-argument form describes how validation
     * complaints are handled.
     */
    public static List<Annotation> parseFromString(String stanfordXml) {
        return parseFromString(stanfordXml, true);
    }

    /**
     * @param validating whether the XML parser validates against a DTD; CoreNLP output has none, so
     *        validity complaints are only logged at debug level, while malformed XML throws.
     */
    public static List<Annotation> parseFromString(String stanfordXml, boolean validating) {
        // Drop XML declarations and stylesheet instructions so concatenated outputs parse as one.
        String body = stanfordXml.replaceAll("<\\?xml[^?]*\\?>", "");
        org.w3c.dom.Document xml;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validating);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parsing goes on past warnings and recoverable errors. A fatal error stops it and
            // reaches the caller wrapped in the RuntimeException below.
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) { log.debug(e.getMessage()); }
                public void error(SAXParseException e) { log.debug(e.getMessage()); }
                public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
            });
            // XML allows only one root element, so this wrapper is what lets several concatenated
            // <root> blocks parse together. It relies on the declarations having been stripped
            // first, since a declaration may not follow other content.
            xml = builder.parse(new InputSource(new StringReader("<docs>" + body + "</docs>")));
        } catch (Exception e) {
            throw new RuntimeException("Cannot read Stanford XML", e);
        }
        List<Annotation> docs = new ArrayList<Annotation>();
        for (Element de : children(xml.getDocumentElement(), "document", true)) {
            docs.add(loadDocument(de));
        }
        return docs;
    }

    /** Element children of e named tag; deep also searches below the children that do not match. */
    private static List<Element> children(Element e, String tag, boolean deep) {
        List<Element> out = new ArrayList<Element>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (!(n instanceof Element)) continue;
            Element c = (Element) n;
            // A matching child is collected and not searched further; only non-matching children
            // are descended into, and only when deep is true.
            if (c.getTagName().equalsIgnoreCase(tag)) out.add(c);
            else if (deep) out.addAll(children(c, tag, true));
        }
        return out;
    }

    private static Element child(Element e, String tag) {
        List<Element> l = children(e, tag, false);
        // Only direct children count; the first match wins, and null means there is none.
        return l.isEmpty() ? null : l.get(0);
    }

    private static String childText(Element e, String tag) {
        Element c = child(e, tag);
        // A missing child gives null rather than an empty string, which lets callers tell an
        // absent field from an empty one.
        return c == null ? null : c.getTextContent().trim();
    }

    private static Annotation loadDocument(Element de) {
        List<CoreMap> sentences = new ArrayList<CoreMap>();
        List<CoreLabel> allTokens = new ArrayList<CoreLabel>();
        // docId is optional; when it is absent, neither the tokens nor the document get a DocID.
        String docId = childText(de, "docId");
        StringBuilder text = new StringBuilder();
        Element sentsEl = child(de, "sentences");
        List<Element> sentEls = sentsEl == null ? new ArrayList<Element>() : children(sentsEl, "sentence", false);
        for (Element se : sentEls) {
            // Sentence indexes are 0-based and dense, counted over the sentences actually loaded.
            int sentIndex = sentences.size();
            List<CoreLabel> tokens = new ArrayList<CoreLabel>();
            Element toksEl = child(se, "tokens");
            if (toksEl != null) {
                for (Element te : children(toksEl, "token", false)) {
                    CoreLabel t = new CoreLabel();
                    String word = childText(te, "word");
                    t.setWord(word);
                    // The XML keeps only the word, so the word also serves as the value and the
                    // original text.
                    t.setValue(word);
                    t.setOriginalText(word);
                    t.setLemma(childText(te, "lemma"));
                    t.setTag(childText(te, "POS"));
                    t.setNER(childText(te, "NER"));
                    String norm = childText(te, "NormalizedNER");
                    if (norm != null) t.set(CoreAnnotations.NormalizedNamedEntityTagAnnotation.class, norm);
                    String b = childText(te, "CharacterOffsetBegin"), en = childText(te, "CharacterOffsetEnd");
                    // Offsets are copied as written and refer to the text CoreNLP read, not to the
                    // space-joined text rebuilt here.
                    if (b != null) t.setBeginPosition(Integer.parseInt(b));
                    if (en != null) t.setEndPosition(Integer.parseInt(en));
                    // The token index is 1-based within the sentence, so the first token gets 1.
                    t.setIndex(tokens.size() + 1);
                    t.setSentIndex(sentIndex);
                    if (docId != null) t.setDocID(docId);
                    tokens.add(t);
                }
            }
            CoreMap sentence = new ArrayCoreMap();
            StringBuilder st = new StringBuilder();
            // The sentence text is the words joined by single spaces, whatever spacing the source
            // had.
            for (CoreLabel t : tokens) st.append(st.length() > 0 ? " " : "").append(t.word());
            sentence.set(CoreAnnotations.TextAnnotation.class, st.toString());
            sentence.set(CoreAnnotations.TokensAnnotation.class, tokens);
            sentence.set(CoreAnnotations.SentenceIndexAnnotation.class, sentIndex);
            // TokenBegin and TokenEnd place the sentence in the document-wide token list, with the
            // end exclusive. For example, after a 5-token sentence, a 3-token one gets 5 and 8.
            // This holds only because allTokens is extended at the end of the loop, after these
            // are set.
            sentence.set(CoreAnnotations.TokenBeginAnnotation.class, allTokens.size());
            sentence.set(CoreAnnotations.TokenEndAnnotation.class, allTokens.size() + tokens.size());
            // An empty sentence has no first or last token, so it gets no character offsets.
            if (!tokens.isEmpty()) {
                sentence.set(CoreAnnotations.CharacterOffsetBeginAnnotation.class, tokens.get(0).beginPosition());
                sentence.set(CoreAnnotations.CharacterOffsetEndAnnotation.class, tokens.get(tokens.size() - 1).endPosition());
            }
            String parse = childText(se, "parse");
            // A missing or empty parse leaves the tree unset instead of parsing an empty string.
            if (parse != null && parse.length() > 0) sentence.set(TreeCoreAnnotations.TreeAnnotation.class, Tree.valueOf(parse));
            SemanticGraph g;
            // Each of the three graph kinds is set only when the sentence has an element for it.
            if ((g = readDependencies(se, "basic-dependencies", tokens)) != null)
                sentence.set(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class, g);
            if ((g = readDependencies(se, "collapsed-dependencies", tokens)) != null)
                sentence.set(SemanticGraphCoreAnnotations.CollapsedDependenciesAnnotation.class, g);
            if ((g = readDependencies(se, "collapsed-ccprocessed-dependencies", tokens)) != null)
                sentence.set(SemanticGraphCoreAnnotations.CollapsedCCProcessedDependenciesAnnotation.class, g);
            sentences.add(sentence);
            allTokens.addAll(tokens);
            // The document text is the sentence texts joined by newlines.
            text.append(text.length() > 0 ? "\n" : "").append(st);
        }
        Annotation doc = new Annotation(text.toString());
        if (docId != null) doc.set(CoreAnnotations.DocIDAnnotation.class, docId);
        doc.set(CoreAnnotations.TokensAnnotation.class, allTokens);
        doc.set(CoreAnnotations.SentencesAnnotation.class, sentences);
        Element coref = child(de, "coreference");
        // Coreference is read last because its mentions look up tokens in the finished sentence
        // list.
        if (coref != null) doc.set(CorefCoreAnnotations.CorefChainAnnotation.class, readCoref(coref, sentences));
        return doc;
    }

    /** The dependency graph of one kind, from either XML layout; null when the sentence has none. */
    private static SemanticGraph readDependencies(Element se, String kind, List<CoreLabel> tokens) {
        // The 1.3.4 layout names the element after the kind. Otherwise a <dependencies> element
        // whose type attribute matches is used, and the last one wins if several match.
        Element depsEl = child(se, kind);
        if (depsEl == null) {
            for (Element d : children(se, "dependencies", false)) {
                if (d.getAttribute("type").equalsIgnoreCase(kind)) depsEl = d;
            }
        }
        if (depsEl == null) return null;
        SemanticGraph g = new SemanticGraph();
        // Maps a 1-based token index to its one vertex, so every edge touching a token shares the
        // same IndexedWord.
        Map<Integer, IndexedWord> vertices = new HashMap<Integer, IndexedWord>();
        for (Element dep : children(depsEl, "dep", false)) {
            int gov = Integer.parseInt(child(dep, "governor").getAttribute("idx"));
            int d = Integer.parseInt(child(dep, "dependent").getAttribute("idx"));
            // Relations are dropped when the dependent is not a token of this sentence or the
            // governor index lies past the last token; governor 0 is kept, since it marks the
            // root.
            if (d < 1 || d > tokens.size() || gov > tokens.size()) continue;
            IndexedWord dw = vertex(g, vertices, tokens, d);
            if (gov == 0) {
                // Governor 0 means the dependent is a root, so no edge is added for it.
                g.addRoot(dw);
                continue;
            }
            // The relation name becomes a GrammaticalRelation. The weight is negative infinity,
            // and the extra flag is set only when the attribute is exactly "true".
            g.addEdge(vertex(g, vertices, tokens, gov), dw, GrammaticalRelation.valueOf(dep.getAttribute("type")),
                    Double.NEGATIVE_INFINITY, "true".equals(dep.getAttribute("extra")));
        }
        if (g.getRoots().isEmpty()) {
            // CoreNLP 1.3.4 wrote no "root" relation: the roots are the words nothing governs.
            for (IndexedWord w : g.vertexSet()) {
                // A vertex becomes a root when no edge points to it. For example, with edges 2→1
                // and 2→3, only word 2 becomes a root.
                if (g.getIncomingEdgesSorted(w).isEmpty()) g.addRoot(w);
            }
        }
        return g;
    }

    private static IndexedWord vertex(SemanticGraph g, Map<Integer, IndexedWord> vertices, List<CoreLabel> tokens, int idx) {
        IndexedWord w = vertices.get(idx);
        if (w == null) {
            // tokens is 0-based, so index idx reads tokens.get(idx - 1). The new vertex is added
            // to the graph right away, before it has any edges.
            w = new IndexedWord(tokens.get(idx - 1));
            vertices.put(idx, w);
            g.addVertex(w);
        }
        return w;
    }

    /** Chains numbered from 1 in file order; mention start/end/head are 1-based, end exclusive. */
    private static Map<Integer, CorefChain> readCoref(Element corefEl, List<CoreMap> sentences) {
        Map<Integer, CorefChain> chains = new HashMap<Integer, CorefChain>();
        // Mention ids run from 1 across all chains of the document, not per chain.
        int mentionId = 0;
        for (Element chainEl : children(corefEl, "coreference", false)) {
            // A chain's id is one more than the number of chains stored so far. A chain with no
            // mentions is not stored, so the next chain reuses its id.
            int chainId = chains.size() + 1;
            Map<IntPair, Set<CorefChain.CorefMention>> mentionMap = new HashMap<IntPair, Set<CorefChain.CorefMention>>();
            CorefChain.CorefMention representative = null;
            // Counts this chain's mentions in each sentence, which gives each mention its 1-based
            // position among the chain's mentions in that sentence.
            Map<Integer, Integer> perSentence = new HashMap<Integer, Integer>();
            for (Element me : children(chainEl, "mention", false)) {
                int sent = Integer.parseInt(childText(me, "sentence"));
                int start = Integer.parseInt(childText(me, "start"));
                int end = Integer.parseInt(childText(me, "end"));
                int head = Integer.parseInt(childText(me, "head"));
                // Sentence numbers in the XML are 1-based, while the sentences list is 0-based.
                List<CoreLabel> tokens = sentences.get(sent - 1).get(CoreAnnotations.TokensAnnotation.class);
                String span = childText(me, "text");
                if (span == null) {
                    StringBuilder sb = new StringBuilder();
                    // Without a text element, the span is rebuilt from the words at 1-based
                    // positions start to end-1, cut off at the last token. For example, start 2
                    // and end 4 give words 2 and 3.
                    for (int i = start; i < end && i <= tokens.size(); i++) sb.append(sb.length() > 0 ? " " : "").append(tokens.get(i - 1).word());
                    span = sb.toString();
                }
                // The mention type follows the head's POS tag: PRP* is pronominal and NNP* is
                // proper. Any other tag, or a head past the last token, gives nominal.
                String headTag = head <= tokens.size() ? tokens.get(head - 1).tag() : null;
                Dictionaries.MentionType type = headTag == null ? Dictionaries.MentionType.NOMINAL
                        : headTag.startsWith("PRP") ? Dictionaries.MentionType.PRONOMINAL
                        : headTag.startsWith("NNP") ? Dictionaries.MentionType.PROPER : Dictionaries.MentionType.NOMINAL;
                Integer n = perSentence.get(sent);
                perSentence.put(sent, n == null ? 1 : n + 1);
                // Number, gender and animacy are set to UNKNOWN. The position tuple is (sentence,
                // count from perSentence); for example, the second mention of this chain in
                // sentence 3 gets (3, 2).
                CorefChain.CorefMention m = new CorefChain.CorefMention(type, Dictionaries.Number.UNKNOWN,
                        Dictionaries.Gender.UNKNOWN, Dictionaries.Animacy.UNKNOWN, start, end, head, chainId,
                        ++mentionId, sent, new IntTuple(new int[] {sent, n == null ? 1 : n + 1}), span);
                // Mentions are grouped by sentence and head index, and mentions that share both go
                // into the same set.
                IntPair key = new IntPair(sent, head);
                if (!mentionMap.containsKey(key)) mentionMap.put(key, new HashSet<CorefChain.CorefMention>());
                mentionMap.get(key).add(m);
                // The first mention is the fallback representative. A mention marked
                // representative="true" replaces it, and the last such mention wins.
                if (representative == null || "true".equals(me.getAttribute("representative"))) representative = m;
            }
            // A chain with no mentions has no representative, so it is left out of the map.
            if (representative != null) chains.put(chainId, new CorefChain(chainId, mentionMap, representative));
        }
        return chains;
    }
}
