package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes beliefs as a document ID followed by a tab and a Stanford-style XML document.
 */
public class StanfordXMLBeliefsWriter implements BeliefsWriter {

	public class StanfordXMLBelief extends Belief {

		public StanfordXMLBelief(Belief b) {
			super(b.getPredicate(), b.getScore(), b.getSent(), b.getMemo());
			for (Span s : b.getArgs()) {
				getArgs().add(new StanfordXMLSpan(s));
			}
		}

	}

	public class StanfordXMLSpan extends Span {

		public StanfordXMLSpan(Span sp) {
			super(sp);
		}

		@Override
		public String toXML() {
			return String.format(
				"<text>%s</text><startToken>%d</startToken><endToken>%d</endToken>%s",
				StringEscapeUtils.escapeXml(text.toString()),
				startTokenIndex + 1, endTokenIndex + 2,
				(startCharacterOffset >= 0 && endCharacterOffset >= 0 ? String.format(
					"<startChar>%d</startChar><endChar>%d</endChar>", startCharacterOffset,
					endCharacterOffset) : ""));
		}

	}

	@Override
	public void init(Properties p) {
		// Do nothing.
	}

	@Override
	public String writeBeliefs(MicroReaderResult mrr) {
		// Map sentence ids to their MicroReaderResult data
		Map<Integer, List<StanfordXMLBelief>> catBelsBySent =
			new HashMap<Integer, List<StanfordXMLBelief>>();
		Map<Integer, List<StanfordXMLBelief>> relBelsBySent =
			new HashMap<Integer, List<StanfordXMLBelief>>();
		for (List<Belief> bl : mrr.categoryBeliefs.values()) {
			for (Belief b : bl) {
				List<StanfordXMLBelief> l = catBelsBySent.get(b.getSent().getId());
				if (l == null) {
					l = new ArrayList<StanfordXMLBelief>();
					catBelsBySent.put(b.getSent().getId(), l);
				}
				l.add(new StanfordXMLBelief(b));
			}
		}
		for (List<Belief> bl : mrr.relationBeliefs.values()) {
			for (Belief b : bl) {
				List<StanfordXMLBelief> l = relBelsBySent.get(b.getSent().getId());
				if (l == null) {
					l = new ArrayList<StanfordXMLBelief>();
					relBelsBySent.put(b.getSent().getId(), l);
				}
				l.add(new StanfordXMLBelief(b));
			}
		}

		StringBuilder sb = new StringBuilder();
		try {
			sb.append(mrr.doc.getDocID());
			sb.append("\t");
			sb.append("<document>");
			for (Sentence sent : mrr.doc.getSentences()) {
				List<StanfordXMLBelief> catBels = catBelsBySent.get(sent.getId());
				List<StanfordXMLBelief> relBels = relBelsBySent.get(sent.getId());
				if (catBels != null || relBels != null) {
					sb.append("<sentence id=\"" + sent.getId() + "\">");
				}

				if (catBels != null) {
					sb.append("<categoryBeliefs>");
					for (Belief b : catBels) {
						sb.append(b.toXML());
					}
					sb.append("</categoryBeliefs>");
				}

				if (relBels != null) {
					sb.append("<relationBeliefs>");
					for (Belief b : relBels) {
						sb.append(b.toXML());
					}
					sb.append("</relationBeliefs>");
				}

				if (catBels != null || relBels != null) {
					sb.append("</sentence>");
				}
			}
			sb.append("</document>");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return sb.toString();
	}

}
