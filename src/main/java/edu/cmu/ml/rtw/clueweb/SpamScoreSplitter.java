/*
 * Reads the score file once and routes each line by its directory id. It opens a gzipped writer
 * the first time an id is seen and keeps all writers open in a map until input ends.
 */
package edu.cmu.ml.rtw.clueweb;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Splits one gzipped spam-score file into one gzipped file per directory id, such as
 * "en0001.spam-scores.gz", the name ClueWebSpamFilter reads.
 */
public class SpamScoreSplitter 
{
	public static void main(String[] args) throws Exception
	{	
		String usage = "SpamScoreSplitter <spamScoresGzFile> <outputDirName>\n";
		if (args.length!=2) {
			System.err.println(usage);
			System.exit(1);
		}
		
		String spamScoresFile = args[0];
		String outputDirName = args[1];
		
		File d = new File(outputDirName);
		d.mkdirs();
		
		
		GZIPInputStream gzInputStream1 = new GZIPInputStream(new FileInputStream(spamScoresFile));
		BufferedReader br = new BufferedReader(new InputStreamReader(gzInputStream1));
		String line = "";
		double numLines = 0.0;
		
		Map<String, BufferedWriter> bws= new HashMap<String, BufferedWriter>();
		
		//example line format:  23      clueweb09-en0001-01-00206
		while((line=br.readLine()) != null)
		{
			// For "23 clueweb09-en0001-01-00206" group 1 is 23 and group 2 is en0001, so the line
			// is copied unchanged to en0001.spam-scores.gz; lines that do not match in full are
			// skipped.
			Matcher m = Pattern.compile("(\\d+)\\s+clueweb09-([^\\-\\s]+)-([^\\-\\s]+)-([^\\-\\s]+)").matcher(line);
			if(!m.matches())
				continue;
			
			int score = Integer.parseInt(m.group(1));
			String dirId = m.group(2);
			String subDirId = m.group(3);
			String lastDirId = m.group(4);
			
			BufferedWriter bw = bws.get(dirId);
			if(bw == null)
			{
				GZIPOutputStream gzOutputStream = new GZIPOutputStream(
						new FileOutputStream(outputDirName + "/" + dirId + ".spam-scores.gz"));
				bw = new BufferedWriter(new OutputStreamWriter(gzOutputStream));
				bws.put(dirId, bw);
			}
			bw.write(line);
			bw.write("\n");
			
			numLines += 1.0;
		}
		br.close();
		
		// Closing each writer writes its gzip trailer; without this the per-directory files would
		// be truncated.
		for(String s : bws.keySet())
		{
			bws.get(s).close();
		}
		
		// numLines counts only lines that matched and were written.
		System.out.println("spam scores loaded: " + numLines );
	}
}
