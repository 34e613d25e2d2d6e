package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

/**
 * Reads the category all-pairs file ("np TAB pattern -#- count TAB ...", gzipped when its name
 * ends in .gz) and, for the noun phrases of known categories (see
 * ExtractRelationCategoryInstances), collects each category's patterns and counts its instances
 * seen.  maxcount is the largest of those counts.
 */
public class ExtractCategoryData {

	public static HashMap<String, HashSet<String>> catPatternMap = new HashMap<String, HashSet<String>>();
	public static HashMap<String, Integer> catInsCountMap = new HashMap<String, Integer>();
	public static double maxcount = 0;

	public static void extractCategoryData(String catfile) {
		try {
			InputStream is = new FileInputStream(catfile);
			try {
			if (catfile.endsWith(".gz")) is = new GZIPInputStream(is);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				String[] f = line.split("\t");
				for (String cat : ExtractRelationCategoryInstances.getCategories(f[0])) {
					Integer c = catInsCountMap.get(cat);
					catInsCountMap.put(cat, c == null ? 1 : c + 1);
					maxcount = Math.max(maxcount, catInsCountMap.get(cat));
					if (!catPatternMap.containsKey(cat)) catPatternMap.put(cat, new HashSet<String>());
					for (int i = 1; i < f.length; i++) {
						int p = f[i].lastIndexOf(" -#- ");
						catPatternMap.get(cat).add((p < 0 ? f[i] : f[i].substring(0, p)).trim());
					}
				}
			}
			br.close();
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("extractCategoryData(\"" + catfile + "\")", e);
		}
	}
}
