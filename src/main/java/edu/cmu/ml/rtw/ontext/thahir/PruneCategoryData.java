/*
 * First reads a file of extracted instances and collects the lowercased fifth field of each line
 * that starts with specializations. It then copies to outputDir/<name>.prune every line of the
 * category file whose first tab field, trimmed and lowercased,
 * ExtractRelationCategoryInstances.isValidInstance accepts. The arguments are the instance file,
 * the category file and the output directory, in that order.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.StringTokenizer;

public class PruneCategoryData {
	public static void main(String args[]) {
		String extractedInstances = args[0];
		HashSet<String> allCatInstances = new HashSet<String>();
		String catFile = args[1];
		String outputDir = args[2];
		try {
			BufferedReader br = new BufferedReader(new FileReader(extractedInstances));
			String line = br.readLine();
			while (line != null) {
				// Both '/' and ',' split fields, and runs of delimiters produce no empty tokens,
				// so a line with fewer than five fields leaves cat1 empty.
				StringTokenizer st = new StringTokenizer(line, "/,");
				String token;
				String header = "";
				String cat1 = "";
				String cat2 = "";
				int cnt = 0;
				while (st.hasMoreTokens()) {
					cnt++;
					token = st.nextToken();
					if (cnt == 2)
						header = token;
					if (cnt == 5)
						cat1 = token;
					if (cnt == 6)
						cat2 = token;
				}
				if (line.startsWith("specializations")) {
					System.out.println("Adding token= " + cat1);
					cat1 = cat1.toLowerCase();
					allCatInstances.add(cat1);
				}
				line = br.readLine();
			}
			br.close();
			// read the cat files and flush the resultant
			br = new BufferedReader(new FileReader(catFile));
			// Nested finally blocks close the writer and then the reader even when a line fails.
			try {
			File fl = new File(catFile);
			String catFileName = fl.getName();
			System.out.println("FILE = " + outputDir + "/" + catFileName + ".prune");
			PrintWriter pw = new PrintWriter(new FileWriter(outputDir + "/" + catFileName + ".prune"));
			try {
			line = br.readLine();
			int cnt = 0;
			while (line != null) {
				StringTokenizer st = new StringTokenizer(line, "\t");
				// A blank line has no token, so nextToken throws and the whole run stops with a
				// RuntimeException.
				String token = st.nextToken();
				String cat = token.trim().toLowerCase();
				// check if instance is there in KB
				cnt++;
				if (cnt % 10000 == 0) {
					pw.flush();
					System.out.println("Done " + cnt);
				}
				if (ExtractRelationCategoryInstances.isValidInstance(cat)) {
					pw.println(line);
				}
				line = br.readLine();
			}
			} finally {
				pw.close();
			}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("error in Prune Category Data", e);
		}
	}
}
