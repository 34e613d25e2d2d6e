package edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia;

import edu.cmu.ml.rtw.users.nak.extractors.collection.Indexable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Text;

/**
 * One page of a Wikipedia XML dump: the text of a "<page>...</page>" element, from which the
 * title, id and article text are read. getContent gives the article as plain text, without wiki
 * markup.
 */
public class WikipediaPage extends Indexable {

	protected String page = "";
	protected String title = "";
	protected String id = "";
	protected String wikiText = "";

	public WikipediaPage() {
	}

	/** Takes the XML of one page element, "<page>" to "</page>". */
	public void readPage(String xml) {
		page = xml;
		title = unescape(element(xml, "title"));
		id = element(xml, "id");
		wikiText = unescape(element(xml, "text"));
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String getDocid() {
		return id;
	}



	/**
	 * The article text without templates, tables, references, comments, tags, file and category
	 * links, headings marks and bold or italic quotes. A link keeps the text it shows.
	 */
	@Override
	public String getContent() {
		String s = wikiText.replaceAll("(?s)<!--.*?-->", "");
		s = s.replaceAll("(?s)<ref[^>]*/>", "").replaceAll("(?s)<ref[^>]*>.*?</ref>", "");
		String prev;
		do {
			prev = s;
			s = s.replaceAll("(?s)\\{\\{[^{}]*\\}\\}", "").replaceAll("(?s)\\{\\|[^{}]*?\\|\\}", "");
		} while (!s.equals(prev));
		s = s.replaceAll("\\[\\[(?i:file|image|category):[^\\[\\]]*(\\[\\[[^\\]]*\\]\\][^\\[\\]]*)*\\]\\]", "");
		s = s.replaceAll("\\[\\[[^\\]|]*\\|([^\\]]*)\\]\\]", "$1").replaceAll("\\[\\[([^\\]]*)\\]\\]", "$1");
		s = s.replaceAll("\\[https?://\\S+ ([^\\]]*)\\]", "$1").replaceAll("\\[https?://\\S+\\]", "");
		s = s.replaceAll("<[^>]+>", "").replaceAll("'{2,}", "").replaceAll("(?m)^=+\\s*(.*?)\\s*=+\\s*$", "$1");
		return s.replaceAll("[ \\t]+", " ").replaceAll("\\n{3,}", "\n\n").trim();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Text.writeString(out, page);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		readPage(Text.readString(in));
	}

	static String element(String xml, String name) {
		Matcher m = Pattern.compile("(?s)<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
