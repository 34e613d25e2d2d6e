/*
 * Finds Wikipedia links in HTML by locating each "<a" and the next ">". Only that tag fragment is
 * parsed with jsoup, and every href containing "wikipedia" is kept. main reads a file, strips the
 * web-reply wrapper with HTMLUtil, and prints the links found.
 */
package edu.cmu.ml.rtw.mapred.wikipedia;

import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkExtractor {
	public static Collection<String> extractWikipediaLinks(String html) {
		ArrayList<String> links = new ArrayList<String>();

		// The search is case-sensitive and also matches tags such as "<abbr"; those yield nothing
		// because the selector needs an anchor with href.
		int index = html.indexOf("<a");
		int end = -1;

		while (index != -1) {
			end = html.indexOf(">", index);
			// An unclosed final tag ends the scan, and links found so far are still returned.
			if (end == -1) {
				break;
			}

			// The fragment runs from "<a" through ">" inclusive, so jsoup sees one opening tag and
			// its attributes.
			Document doc = Jsoup.parse(html.substring(index, end + 1));
			Elements hrefs = doc.select("a[href]");

			for (Element a : hrefs) {
				// look for wikipedia links
				String link = a.attr("href");
				if (link.contains("wikipedia"))
					links.add(link);
			}

			// Keeping text from ">" onward makes the next search start after the current tag. Each
			// pass shortens html, so the loop ends.
			html = html.substring(end);
			index = html.indexOf("<a");
		}

		return links;
	}
	
	public static void main(String[] args) throws IOException {
		// Without an argument, a fixed sample file path is used.
		File file = new File(args.length > 0 ? args[0] : "/home/user1/data/test/sample_with_wiki_link.html");
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		StringBuilder sb = new StringBuilder();
		HTMLUtil htmlUtil = new HTMLUtil();
		String line = "";
		
		try {
			while((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} finally {
			reader.close();
		}
		
		String html = htmlUtil.extractHtmlFromWebReply(sb.toString(), "test document");
		Collection<String> links = LinkExtractor.extractWikipediaLinks(html);
		
		for (String link : links) {
			System.out.println(link);
		}
	}
}
