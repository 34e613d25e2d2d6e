/*
 * Copies to an output file only those lines of a gzip-compressed, tab-separated context file whose
 * first field is a noun listed in the noun files. DumpContext first loads every "noun<TAB>type"
 * line of the comma-separated noun_files into a map. It then streams cntx_file line by line,
 * printing a running count every 100000 lines, and writes matching lines unchanged to output_file.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class AllPairsContextSelector {
	private static void DumpContext(Hashtable config) {
		HashMap<String, String> noun2Type = new HashMap<String, String>();
		String[] nounFileNames = Defaults.GetValueOrDie(config, "noun_files").split(",");
		for (String f : nounFileNames) {
			ArrayList<String> lines = IoUtil.LoadFile(f);
			for (String l : lines) {
				String[] fields = l.split("\t");
				// Each noun line needs at least two tab fields or this throws; a noun repeated
				// across files keeps its last type.
				noun2Type.put(fields[0], fields[1]);
			}
		}
		String allPairsFile = Defaults.GetValueOrDie(config, "cntx_file");
		String outputFile = Defaults.GetValueOrDie(config, "output_file");
		try (FileInputStream fis = new FileInputStream(allPairsFile);
				BufferedReader bfr = new BufferedReader(new InputStreamReader(new GZIPInputStream(fis)));
				BufferedWriter bwr = new BufferedWriter(new FileWriter(outputFile))) {
			String line;
			int lineNum = 0;
			while ((line = bfr.readLine()) != null) {
				lineNum++;
				if (lineNum % 100000 == 0) {
					System.out.println(lineNum);
				}
				String[] fields = line.split("\t");
				// A line is kept when its first tab field is a listed noun; a line with no tab is
				// compared whole.
				if (noun2Type.containsKey(fields[0])) {
					bwr.write(line + "\n");
				}
			}
			bfr.close();
			bwr.close();
		} catch (IOException ioe) { ioe.printStackTrace(); }
	}
		
	public static void main(String[] args) {
		Hashtable config = ConfigReader.read_config(args);
		DumpContext(config);
	}
}
