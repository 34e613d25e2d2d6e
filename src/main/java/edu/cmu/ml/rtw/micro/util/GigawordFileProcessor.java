/*
 * Splits Gigaword-style SGML files into plain-text documents. init or initWithFile must be called
 * first to open the reader. getNextDoc then reads on from where it stopped, returning one story
 * document per call and null at end of input, and close releases the reader. main does this for
 * every file named in a list and writes each document's text to <topDir>/<dir>/<id>.txt.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GigawordFileProcessor {
	public class GigawordDoc {
		String id;
		String text;

		public GigawordDoc(String id, String text) {
			this.id = id;
			this.text = text;
		}

		public String getText() { return text; }
		public String getId() { return id; }
	}

	static final Pattern docBeginPatt = Pattern.compile("^<DOC id=\"(.*)\" type=\"(.*)\"");
	static final Pattern elemPatt = Pattern.compile("^<([A-Z]+)>");

	BufferedReader in;
	String fileName;

	/**
	 * The whole text is also kept as fileName, so error messages from getNextDoc quote it in full.
	 */
	public void initWithFile(String fileText) {
		fileName = fileText;
		in = new BufferedReader(new StringReader(fileText));	
	}
	
	
	public void init(String fileName) {
		this.fileName = fileName;
		try {
			// Only .gz, .sgm and .src.xml names are accepted; the IllegalStateException for others
			// is rewrapped by the catch as a RuntimeException.
			if (fileName.endsWith(".gz")) {
				GZIPInputStream gzInputStream = new GZIPInputStream(new FileInputStream(fileName));
				in = new BufferedReader(new InputStreamReader(gzInputStream));	
			} else if (fileName.endsWith(".sgm") || fileName.endsWith(".src.xml")) {
				in = new BufferedReader(new FileReader(fileName));	
			} else {
				throw new IllegalStateException("not a recognzied file type: " + fileName);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error processing file: " + fileName, e);
		}
	}

	public GigawordDoc getNextDoc() {
		try {
			String line = "";
			String docId = "";
			String type = "";
			StringBuilder text = new StringBuilder();
			// Name of the element being skipped, or null; while set, lines are dropped until the
			// matching closing tag.
			String skipElem = null;

			while ((line = in.readLine()) != null) {
				// A DOC of any type but story is skipped whole: its </DOC> only clears skipElem,
				// so nothing is returned for it and reading goes on into the next DOC.
				if (line.startsWith("<DOC ")) {
					Matcher m = docBeginPatt.matcher(line);
					if (m.find()) {
						docId = m.group(1);
						type = m.group(2);
						if (!type.equals("story")) {
							skipElem = "DOC";
						} else {
							skipElem = null;
						}
					} else {
						throw new RuntimeException("Unrecognizeable DOC element: " + line);
					}
				} else if (skipElem != null && line.startsWith("</" + skipElem + ">")) {
					skipElem = null;
				} else if (skipElem != null || line.startsWith("<TEXT>") || line.startsWith("</TEXT>") ||
																				line.startsWith("<P>") || line.startsWith("<HEADLINE>")) {
					//inside a skipped element or an opening tag: nothing to keep
				} else if (line.startsWith("</P>")) {
					// Paragraph ends become newlines, and text lines are joined with a leading
					// space, so a document's text begins with a space.
					text.append("\n");
				} else if (line.startsWith("</HEADLINE>")) {
					text.append(".\n");//add a period as an artificial sentence break
				} else if (line.startsWith("</DOC>")) {
					return new GigawordDoc(docId, text.toString());
				} else if (line.startsWith("</")) {
					throw new RuntimeException("Unexpected closing XML element: " + line);
				} else if (line.startsWith("<")) {
					Matcher m = elemPatt.matcher(line);
					if (m.find()) {
						skipElem = m.group(1);
					} else {
						throw new RuntimeException("Unrecognizeable XML element: " + line);
					}
				} else { 
					text.append(" ");
					text.append(line.trim());
				}
			}
			// End of input: text read after the last </DOC> is discarded.
			return null;
		} catch (Exception e) {
			throw new RuntimeException("Error processing file: " + fileName, e);
		}
	}

	public void close() {
		try {
			in.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	public static void main(String args[]) throws Exception {
		String filelist = args[0];
		for (String file : FileUtility.readFileIntoList(filelist)) {
			GigawordFileProcessor gfp = new GigawordFileProcessor();
			gfp.init(file);

			File f = new File(file);
			// For a list entry afp_eng_199405.gz, dir is afp_eng_199405 and topDir afp_eng, so
			// files go to afp_eng/afp_eng_199405/<id>.txt.
			String dir = f.getName().replaceAll(".gz$", "");
			String topDir = dir.replaceAll("_\\d+$", "");

			File d = new File(topDir + "/" + dir);
			d.mkdirs();

			GigawordDoc doc;
			while ((doc = gfp.getNextDoc()) != null) {
				BufferedWriter bw = new BufferedWriter(new FileWriter(topDir + "/" + dir + "/" + doc.id + ".txt"));
				bw.write(doc.text);
				bw.close();
			}
			gfp.close();
		}
	}
}
