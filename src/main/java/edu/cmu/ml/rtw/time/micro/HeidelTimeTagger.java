/*
 * Wraps a HeidelTime standalone tagger that is configured from a Hashtable of string settings:
 * config_file, language, document_type, output_type, date_format and dct. Initialize builds the
 * tagger, the document creation time and the result formatter, and every later tagging call reuses
 * all three; setDCT can replace the date between calls. TagSingleSentence joins tokens into one
 * string and tags it. It then reads each heideltime:Timex3 element's begin and end offsets and its
 * timexvalue, and returns them as (matched text, normalized value) pairs. TagFileContext is a
 * separate batch path that tags one tab-separated column of every line in a file and prints the
 * raw tagger output.
 */
package edu.cmu.ml.rtw.time.micro;

import de.unihd.dbs.heideltime.standalone.DocumentType;
import de.unihd.dbs.heideltime.standalone.HeidelTimeStandalone;
import de.unihd.dbs.uima.annotator.heideltime.resources.Language;
import de.unihd.dbs.heideltime.standalone.OutputType;
import de.unihd.dbs.heideltime.standalone.components.ResultFormatter;
import de.unihd.dbs.heideltime.standalone.components.impl.TimeMLResultFormatter;
import de.unihd.dbs.heideltime.standalone.components.impl.XMIResultFormatter;
import de.unihd.dbs.heideltime.standalone.exceptions.DocumentCreationTimeMissingException;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.time.utils.StringUtils;
import edu.cmu.ml.rtw.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HeidelTimeTagger {
	/**
	 * Column separator, both for the input lines read by TagFileContext and for the lines it
	 * prints.
	 */
	static private String kDelim = "\t";
	private ResultFormatter _rf;
	private Date _dct;
	private HeidelTimeStandalone _tt;

	public HeidelTimeTagger(){
		Initialize(StandardConfig());
	}
	
	public HeidelTimeTagger(Hashtable conf){
		Initialize(conf);
	}
	
	/**
	 * Each helper reads only the config. An unknown language, document type or output type is
	 * passed to MessagePrinter.PrintAndDie inside them.
	 */
	public void Initialize(Hashtable conf) {
		_tt = SetupTagger(conf);
		_dct = GetDct(conf);
		_rf = GetResultFormatter(conf);
	}

	public void setDCT(Date date) {
		_dct = date;
	}

	/**
	 * The offsets in the tagger output refer to the string built by StringUtils.List2String, so
	 * both steps must get the same token list. If the tagger throws, its output is empty and the
	 * returned list is empty.
	 */
	public ArrayList<Pair<String, String>> TagSingleSentence(ArrayList<String> inpList) {
		String xmiOp = TagSentence(inpList);
		return GetTemporalSegments(inpList, xmiOp);
	}

	private String TagSentence(ArrayList<String> inpList) {
		assert(_tt != null);
		String inp = StringUtils.List2String(inpList);
		// Stays empty if process throws, so the caller parses an empty document and finds no
		// segments.
		String op = "";
		try {
			op = _tt.process(inp, _dct, _rf);
		} catch (DocumentCreationTimeMissingException e) {
			MessagePrinter.Print(e.toString());
		}
		return op;
	}

	//extract temporal segments from the XMI response.
	private static ArrayList<Pair<String, String>> GetTemporalSegments(ArrayList<String> inpList, String xmiStr) {
		// Rebuilt with the same join that TagSentence used, so the tagger's character offsets line
		// up with this string.
		String inpStr = StringUtils.List2String(inpList);
		Document doc = Jsoup.parse(xmiStr);
		Elements docs = doc.getElementsByTag("heideltime:Timex3");
		ArrayList<Pair<String,String>> retTags = new ArrayList<Pair<String,String>>();
		int maxLen = 0;
		for (Element e: docs) {
			// Offsets index into inpStr. For example, begin 5 and end 9 yield inpStr.substring(5,
			// 9) with surrounding spaces trimmed, paired with the element's timexvalue. Results
			// keep document order.
			int startIdx = Integer.parseInt(e.attr("begin"));
			int endIdx = Integer.parseInt(e.attr("end"));
			String s = inpStr.substring(startIdx, endIdx).trim();
			maxLen = (maxLen < s.length()) ? s.length() : maxLen;
			String normVal = e.attr("timexvalue");
			retTags.add(new Pair(s, normVal));
		}
		return retTags;
	}

	/**
	 * The config_file path is passed through unchanged. Missing keys go through
	 * Defaults.GetValueOrDie.
	 */
	private static HeidelTimeStandalone SetupTagger(Hashtable config) {		
		Language lang = GetLanguage(config);
		DocumentType docType = GetDocType(config);
		OutputType outType = GetOutputType(config);
		return new HeidelTimeStandalone(lang, docType, outType, (String) config.get("config_file"));
	}

	/**
	 * Settings used by the no-argument constructor: English news text, XMI output, and a fixed DCT
	 * that is parsed with the yyyy-M-dd pattern.
	 */
	private static Hashtable StandardConfig(){
		Hashtable conf = new Hashtable();
		conf.put("config_file", "config.props");
		conf.put("language", "ENGLISH");
		conf.put("document_type", "NEWS");
		conf.put("date_format", "yyyy-M-dd");
		conf.put("dct", "2011-9-16");
		conf.put("output_type", "XMI");
		return conf;
	}

	public static void TagFileContext(Hashtable config) {
		try {
			HeidelTimeTagger.class.getClassLoader();

			// text_field_num counts from 1, so text_field_num=2 selects fields[1], the second
			// tab-separated column.
			int textIdx = Integer.parseInt(Defaults.GetValueOrDie(config, "text_field_num"))-1;
			HeidelTimeStandalone tt =  SetupTagger(config);
			String inputFile = Defaults.GetValueOrDie(config, "input_file");
			Date dct = GetDct(config);
			ResultFormatter rf = GetResultFormatter(config);
			ArrayList<String> lines = IoUtil.LoadFile(inputFile);
			long totalTime = 0;
			// Any exception, such as a line with fewer columns than text_field_num, leaves the
			// loop and is printed by the catch below, so later lines are not tagged.
			for (String line: lines) {//process input.
				String[] fields = line.split(kDelim);
				long startTime = System.currentTimeMillis();
				String op = tt.process(fields[textIdx], dct, rf);
				// Flattening newlines keeps each result on one printed line: the original line, a
				// tab, then the tagger output.
				op = op.replaceAll("\n", " ");
				long endTime = System.currentTimeMillis();
				MessagePrinter.Print(line + kDelim + op);
				// The total covers only tagging and flattening, not printing, summed over all
				// lines.
				totalTime += (endTime-startTime);
			}	
			MessagePrinter.Print("Total time taken: " + totalTime + " msec");
			MessagePrinter.Print("DCT: " + dct.toString()); // default DCT: current date.  

		} catch (DocumentCreationTimeMissingException e) {
			MessagePrinter.Print(e.toString());
		} catch (Exception e) {
			MessagePrinter.Print(e.toString());
		}
	}

	/**
	 * Starts with a TimeML formatter and swaps in the XMI formatter only when output_type is
	 * exactly XMI.
	 */
	private static ResultFormatter GetResultFormatter(Hashtable config) {
		OutputType outType = GetOutputType(config);		
		Object o = new TimeMLResultFormatter();
		if (outType.equals(OutputType.XMI)) {
			o = new XMIResultFormatter();
		}
		return (ResultFormatter) o;
	}

	/**
	 * Falls back to the current time when there is no dct key or when parsing fails; a failure is
	 * only printed. date_format is required whenever dct is given.
	 */
	private static Date GetDct(Hashtable config) {
		Date dct = new Date();
		try {
			if (config.containsKey("dct")) { //set DCT from config.
				SimpleDateFormat df = new SimpleDateFormat(Defaults.GetValueOrDie(config, "date_format")); //e.g., yyyy-M-dd
				dct = df.parse(Defaults.GetValueOrDie(config, "dct"));
			}	
		} catch(Exception e) {
			MessagePrinter.Print(e.toString());
		}
		return dct;
	}

	/**
	 * Accepts exactly ENGLISH or GERMAN, case-sensitive; any other value is reported through
	 * PrintAndDie.
	 */
	private static Language GetLanguage(Hashtable config) {
		String langStr = Defaults.GetValueOrDie(config, "language"); //"ENGLISH"
		Language lang = null;
		if (langStr.equals("ENGLISH")) {
			lang = Language.ENGLISH;
		}
		else if (langStr.equals("GERMAN")) {
			lang = Language.GERMAN;
		}
		else {
			MessagePrinter.PrintAndDie("Invalid language!");
		}
		return lang;
	}

	/**
	 * Accepts exactly NARRATIVES or NEWS; any other value is reported through PrintAndDie.
	 */
	private static DocumentType GetDocType(Hashtable config) {
		DocumentType docType = null;
		String docTypeStr = Defaults.GetValueOrDie(config, "document_type");
		if (docTypeStr.equals("NARRATIVES")) {
			docType = DocumentType.NARRATIVES;
		}
		else if (docTypeStr.equals("NEWS")) {
			docType = DocumentType.NEWS;
		}
		else {
			MessagePrinter.PrintAndDie("Invalid document type!");
		}		
		return docType;
	}

	/**
	 * Called by both SetupTagger and GetResultFormatter, so the tagger's output type and the
	 * formatter come from the same key.
	 */
	private static OutputType GetOutputType(Hashtable config) {
		String outputTypeStr = Defaults.GetValueOrDie(config, "output_type");
		OutputType opType = null;
		if (outputTypeStr.equals("TIMEML")) {
			opType = OutputType.TIMEML;
		}
		else if (outputTypeStr.equals("XMI"))  {
			opType = OutputType.XMI;
		}
		else {
			MessagePrinter.PrintAndDie("Invalid output type!");
		}	
		return opType;
	}

	public static void main(String[] args) {
		//e.g., args = config_file=config.props language=ENGLISH document_type=NEWS output_type=XMI input_file=file_name text_field_num=2 date_format=yyyy-M-dd dct=2010-6-21
		Hashtable config = ConfigReader.read_config(args);
		// Settings come from the command line through ConfigReader.read_config. Five fixed samples
		// are then tagged, and each found expression is printed as text => normalized value.
		HeidelTimeTagger tt = new HeidelTimeTagger(config);
		ArrayList<String> inpList = new ArrayList<String>();
		inpList.add("She was elected into the sport 's Hall of Fame on Mar 12 , 1988 .");
		inpList.add("September 2003");
		inpList.add("Jan. 1, 1999");
		inpList.add("2010");
		inpList.add("next Tuesday");

		for (String inpStr: inpList) {
			System.out.println("Processing Text: " + inpStr);
			// String2List splits the sample into tokens and TagSingleSentence joins them back, so
			// offsets refer to the rejoined form.
			ArrayList<String> tokens = StringUtils.String2List(inpStr);
			ArrayList<Pair<String, String>> tagList = tt.TagSingleSentence(tokens);
			for (int ti=0;ti<tagList.size();ti++) {
				System.out.println("\t" + tagList.get(ti).getLeft() + " => " + tagList.get(ti).getRight());
			}
		}
	}
}
