package edu.cmu.ml.rtw.micro.core;

import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A document: an optional id and its sentences. One-line form (toString / fromString): the id
 * (when there is one), then the sentences, separated by a tab; each sentence is its tokens in the
 * Token.fromString format, separated by spaces.
 */
public class Document {

	/** How far a document has been pre-processed. Stored by ordinal (Sentence.write): keep the order. */
	public static enum PreProcessingLevel { NONE, SEGMENTED, POS_TAGGED, NER, PARSED, COREF }

	public static PreProcessingLevel[] preProcessingLevelValues = PreProcessingLevel.values();

	static final String sentSepDefault = "\t";

	String docID;
	List<Sentence> sentences = new ArrayList<Sentence>();

	public Document() {
	}

	public void setID(String docID) {
		this.docID = docID;
	}

	public String getDocID() {
		return docID;
	}

	/** Also makes each sentence (and its tokens) point back to this document, with ids 0, 1, … */
	public void setSentences(List<Sentence> sentences) {
		this.sentences = sentences;
		for (int i = 0; i < sentences.size(); i++) {
			Sentence s = sentences.get(i);
			s.doc = this;
			s.id = i;
			for (Token t : s.tokens) {
				t.sent = s;
			}
		}
	}

	public List<Sentence> getSentences() {
		return sentences;
	}

	public Sentence getSentence(int i) {
		return sentences.get(i);
	}

	/**
	 * Reads the one-line form. Below POS_TAGGED each space-separated piece is taken as a plain
	 * word; otherwise sentences are read with Sentence.fromString. Empty sentences are skipped.
	 */
	public static Document fromString(String text, PreProcessingLevel level, String sentSep, boolean includesDocId) {
		Document d = new Document();
		String[] parts = text.split(Pattern.quote(sentSep));
		int first = 0;
		if (includesDocId) {
			d.docID = parts[0];
			first = 1;
		}
		List<Sentence> sents = new ArrayList<Sentence>();
		for (int i = first; i < parts.length; i++) {
			String s = parts[i].trim();
			if (s.length() == 0) {
				continue;
			}
			Sentence sent;
			if (level.compareTo(PreProcessingLevel.POS_TAGGED) < 0) {
				sent = new Sentence();
				for (String w : s.split("\\s+")) {
					Token t = new Token(w);
					t.id = sent.tokens.size();
					sent.tokens.add(t);
				}
				sent.preProcessedLevel = PreProcessingLevel.SEGMENTED;
				sent.str = s;
			} else {
				sent = Sentence.fromString(s);
			}
			sents.add(sent);
		}
		d.setSentences(sents);
		return d;
	}

	/**
	 * Reads Stanford CoreNLP XML: tokens (word, lemma, offsets, POS, NER, Timex), the three
	 * dependency layers and coreference chains (a chain's index, from 0, goes to every token of
	 * its mentions). Heads are 1-based token positions, 0 for the root. With includesDocId the
	 * text is "docID" sep "xml".
	 */
	public static Document fromStanfordXMLString(String text, String sep, boolean includesDocId) throws IOException {
		Document d = new Document();
		if (includesDocId) {
			int ind = text.indexOf(sep);
			d.docID = text.substring(0, ind);
			text = text.substring(ind + sep.length());
		}
		org.w3c.dom.Document xml;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			xml = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			throw new IOException("Cannot read Stanford XML: " + e.getMessage(), e);
		}

		List<Sentence> sents = new ArrayList<Sentence>();
		NodeList sentNodes = xml.getElementsByTagName("sentence");
		for (int i = 0; i < sentNodes.getLength(); i++) {
			Element se = (Element) sentNodes.item(i);
			if (se.getElementsByTagName("tokens").getLength() == 0) {
				continue; // a <sentence> inside a coreference mention
			}
			Sentence sent = new Sentence();
			sent.preProcessedLevel = PreProcessingLevel.SEGMENTED;
			NodeList toks = se.getElementsByTagName("token");
			for (int j = 0; j < toks.getLength(); j++) {
				Element te = (Element) toks.item(j);
				Token t = new Token();
				t.id = j;
				t.word = text(te, "word", t.word);
				t.lemma = text(te, "lemma", t.lemma);
				t.startChar = Integer.parseInt(text(te, "CharacterOffsetBegin", "-1"));
				t.endChar = Integer.parseInt(text(te, "CharacterOffsetEnd", "-1"));
				t.pos = text(te, "POS", t.pos);
				t.ner = text(te, "NER", t.ner);
				t.timex = text(te, "Timex", null);
				t.preProcessedLevel = te.getElementsByTagName("NER").getLength() > 0 ? PreProcessingLevel.NER
						: te.getElementsByTagName("POS").getLength() > 0 ? PreProcessingLevel.POS_TAGGED
						: PreProcessingLevel.SEGMENTED;
				if (t.preProcessedLevel.compareTo(sent.preProcessedLevel) > 0) {
					sent.preProcessedLevel = t.preProcessedLevel;
				}
				sent.tokens.add(t);
			}
			if (sent.tokens.size() > 0) {
				sent.setStartChar(sent.tokens.get(0).startChar);
				sent.setEndChar(sent.tokens.get(sent.tokens.size() - 1).endChar);
			}
			if (readDeps(se, "basic-dependencies", sent, 0)) {
				sent.preProcessedLevel = PreProcessingLevel.PARSED;
				for (Token t : sent.tokens) t.preProcessedLevel = PreProcessingLevel.PARSED;
			}
			readDeps(se, "collapsed-dependencies", sent, 1);
			readDeps(se, "collapsed-ccprocessed-dependencies", sent, 2);
			sent.str = sent.toShortString();
			sents.add(sent);
		}

		NodeList chains = xml.getElementsByTagName("coreference");
		int chainId = 0;
		for (int i = 0; i < chains.getLength(); i++) {
			Element ce = (Element) chains.item(i);
			if (ce.getElementsByTagName("coreference").getLength() > 0) {
				continue; // the outer element that holds the chains
			}
			NodeList mentions = ce.getElementsByTagName("mention");
			for (int j = 0; j < mentions.getLength(); j++) {
				Element me = (Element) mentions.item(j);
				Sentence sent = sents.get(Integer.parseInt(text(me, "sentence", "1")) - 1);
				int start = Integer.parseInt(text(me, "start", "1")) - 1;
				int end = Integer.parseInt(text(me, "end", "1")) - 1;
				for (int k = start; k < end && k < sent.tokens.size(); k++) {
					sent.tokens.get(k).coRefID = chainId;
					sent.tokens.get(k).preProcessedLevel = PreProcessingLevel.COREF;
				}
				sent.preProcessedLevel = PreProcessingLevel.COREF;
			}
			chainId++;
		}
		d.setSentences(sents);
		return d;
	}

	/** As above, for a document whose id is given apart from its XML. */
	public static Document fromStanfordXMLString(String docID, String xml, String sep) throws IOException {
		Document d = fromStanfordXMLString(xml, sep, false);
		d.docID = docID;
		return d;
	}

	/** The text of the first child element named tag, or dflt when there is none. */
	static String text(Element e, String tag, String dflt) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : dflt;
	}

	/** layer 0: head/depRel, 1: collHead/collDepRel, 2: collCcProcHead/collCcProcDepRel. */
	static boolean readDeps(Element se, String tag, Sentence sent, int layer) {
		NodeList nl = se.getElementsByTagName(tag);
		Element depsEl = nl.getLength() > 0 ? (Element) nl.item(0) : null;
		NodeList typed = se.getElementsByTagName("dependencies"); // later layout: <dependencies type="tag">
		for (int i = 0; depsEl == null && i < typed.getLength(); i++) {
			if (tag.equals(((Element) typed.item(i)).getAttribute("type"))) depsEl = (Element) typed.item(i);
		}
		if (depsEl == null) {
			return false;
		}
		NodeList deps = depsEl.getElementsByTagName("dep");
		for (int i = 0; i < deps.getLength(); i++) {
			Element de = (Element) deps.item(i);
			String type = de.getAttribute("type");
			int gov = Integer.parseInt(((Element) de.getElementsByTagName("governor").item(0)).getAttribute("idx"));
			int dep = Integer.parseInt(((Element) de.getElementsByTagName("dependent").item(0)).getAttribute("idx"));
			if (dep < 1 || dep > sent.tokens.size()) {
				continue;
			}
			Token t = sent.tokens.get(dep - 1);
			if (layer == 0) {
				t.head = gov;
				t.depRel = type;
			} else if (layer == 1) {
				t.collHead = gov;
				t.collDepRel = type;
			} else {
				t.collCcProcHead = gov;
				t.collCcProcDepRel = type;
			}
		}
		return true;
	}

	static boolean isSet(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * A token in the Token.fromString format: word, then pos; pos/head/depRel when parsed; and
	 * pos/ner/head/depRel[/coref] (empty fields where unset) when it has NER or coref.
	 */
	static String tokenString(Token t) {
		StringBuilder sb = new StringBuilder(t.word);
		boolean parsed = t.head != -1 || isSet(t.depRel);
		String head = t.head != -1 ? String.valueOf(t.head) : "";
		String depRel = isSet(t.depRel) ? t.depRel : "";
		if (isSet(t.ner) || t.coRefID != -1) {
			sb.append("/").append(isSet(t.pos) ? t.pos : "").append("/").append(isSet(t.ner) ? t.ner : "")
				.append("/").append(head).append("/").append(depRel);
			if (t.coRefID != -1) {
				sb.append("/").append(t.coRefID);
			}
		} else if (parsed) {
			sb.append("/").append(isSet(t.pos) ? t.pos : "").append("/").append(head).append("/").append(depRel);
		} else if (isSet(t.pos)) {
			sb.append("/").append(t.pos);
		}
		return sb.toString();
	}

	String toString(boolean full) {
		StringBuilder sb = new StringBuilder();
		if (docID != null) {
			sb.append(docID);
		}
		for (int i = 0; i < sentences.size(); i++) {
			Sentence s = sentences.get(i);
			if (i > 0 || docID != null) {
				sb.append(sentSepDefault);
			}
			StringBuilder ss = new StringBuilder();
			for (Token t : s.tokens) {
				if (ss.length() > 0) {
					ss.append(" ");
				}
				if (full) {
					ss.append("<").append(t.startChar).append(",").append(t.endChar).append(">:");
				}
				ss.append(tokenString(t));
			}
			sb.append(ss);
		}
		return sb.toString();
	}

	/** The one-line form, which fromString reads back. */
	@Override
	public String toString() {
		return toString(false);
	}

	/** As toString, with each token prefixed by its "<start,end>:" char offsets. */
	public String toFullString() {
		return toString(true);
	}

	/**
	 * Finds elements &lt;tagName ...&gt;content&lt;/tagName&gt; in a text (no nesting of the same tag).
	 */
	public static class XMLPattern {
		Pattern patt;

		public XMLPattern(String tagName) {
			patt = Pattern.compile("<" + Pattern.quote(tagName) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tagName) + "\\s*>",
					Pattern.DOTALL);
		}

		public Matcher matcher(String text) {
			return new Matcher(patt.matcher(text));
		}

		public static class Matcher {
			java.util.regex.Matcher m;

			Matcher(java.util.regex.Matcher m) {
				this.m = m;
			}

			public boolean find() {
				return m.find();
			}

			/** Char offsets [start, end) of the content of the element last found. */
			public Pair<Integer, Integer> getContentOffsets() {
				return new Pair<Integer, Integer>(m.start(2), m.end(2));
			}
		}
	}
}
