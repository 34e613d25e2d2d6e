/*
 * Replaces feature names in tab-separated mention lines with integer indices read from a gzipped
 * index file. The constructor fills a Trie of the given node capacity from that file. main then
 * streams mentions from standard input through indexMention and prints only the lines that kept at
 * least one known feature.
 */
package edu.cmu.ml.rtw.micro.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.speedblue.util.Trie;

public class FeatureIndexer {
	//featureName -> featureInd
	Trie feats;

	public FeatureIndexer(String featuresIndexFile, int trieNodes) {
		feats = new Trie(trieNodes);   
		loadFile(featuresIndexFile);
	}

	private void loadFile(String file) {
		// The first line is skipped. Each other line must be '<index>\t<name>', and lines of any
		// other shape are ignored. A non-numeric index ends loading through the catch, keeping the
		// entries read so far.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))))) {
			int cnt = 0;
			String line = "";
			in.readLine();//discard
			while ((line = in.readLine()) != null) {
				// Progress goes to stderr every million lines, starting with zero.
				if (cnt%1000000 == 0) System.err.println(cnt);
				cnt++;
				String [] parts = line.trim().split("\\t");
				if (parts.length != 2) continue;//bad line format
				feats.setEntry(parts[1], Integer.parseInt(parts[0]));
			}
			in.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	//indMen format:
	//<en> <cat> <ftName1> ... <ftNameN> \t <ftName1_1> ... <ftNameN_1> \t ... \t <ftName1_N_men> ... <ftNameN_N_men>
	private String indexMention(String mention) {
		StringBuilder res = new StringBuilder();
		String[] parts = mention.split("\\t");
		// Needs the two leading fields plus at least one feature group.
		if (parts.length < 3) return null;
		//insert en <cat>
		res.append(parts[0]);
		res.append("\t");
		res.append(parts[1]);
		res.append("\t");
		int validMensCnt = 0;
		for (int i = 2; i < parts.length; i++) {
			String [] fts = parts[i].split(" ");
			int validFeatsCnt = 0;
			for (String f : fts) {
				// Only names whose lookup gives an index of zero or more are written; the rest are
				// dropped.
				int ind = feats.getEntry(f);
				if (ind >= 0) { 
					if (validFeatsCnt > 0) { res.append(" "); }
					res.append(Integer.toString(ind));
					validFeatsCnt++;
				}
			}
			// A group with no known feature adds no tab, so it disappears instead of leaving an
			// empty field; with groups 'a b' and 'z' and only a->5 known, the result is 'e\tc\t5'
			// once the final trim removes the trailing tab.
			if (validFeatsCnt > 0) { validMensCnt++; res.append("\t"); }
		}
		if (validMensCnt == 0) return null;//bad
		return res.toString().trim();
	}

	//format:
	//<en> <cat> <ftName1> ... <ftNameN> \t <ftName1_1> ... <ftNameN_1> \t ... \t <ftName1_N_men> ... <ftNameN_N_men>
	/***************************** MAIN ***************************/
	public static void main(String[] args) throws Exception {
		String usage = "FeatureIndexer <featureIndexFile> <trieNodes> < <mentionsToIndex> > <indexedMentions>";
		if (args.length != 2) {
			System.err.println("USAGE: " + usage);
			System.exit(1);
		}
		FeatureIndexer fi = new FeatureIndexer(args[0], Integer.parseInt(args[1]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = "";
		while ((line = in.readLine()) != null) {
			String res = fi.indexMention(line);
			if (res != null) { System.out.println(res); }
		}
		in.close();
	}
	
}
