/*
 * Builds a feature file for candidate prerequisite pairs of Wikipedia topics. Pairs are loaded as
 * "source\ttarget" keys into pair2Feats, the one map that every later step writes into. Optional
 * generators then add string-valued features only to pairs already loaded: page content read
 * through a Wikipedia database, edit-graph random-walk scores, and hyperlink PageRank and
 * random-walk scores. Crowd votes from CSV files are reduced to a majority label for each pair.
 * Each pair is then written as one line holding its label, the pair and its name:value features,
 * so pairs must be loaded first and printing must come last.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow.prereq_classify;

import de.tudarmstadt.ukp.wikipedia.api.Category;
import de.tudarmstadt.ukp.wikipedia.api.DatabaseConfiguration;
import de.tudarmstadt.ukp.wikipedia.api.Page;
import de.tudarmstadt.ukp.wikipedia.api.WikiConstants;
import de.tudarmstadt.ukp.wikipedia.api.Wikipedia;
import de.tudarmstadt.ukp.wikipedia.api.exception.WikiApiException;
import de.tudarmstadt.ukp.wikipedia.api.exception.WikiPageNotFoundException;
import de.tudarmstadt.ukp.wikipedia.api.exception.WikiTitleParsingException;
import de.tudarmstadt.ukp.wikipedia.parser.Link;
import de.tudarmstadt.ukp.wikipedia.parser.ParsedPage;
import de.tudarmstadt.ukp.wikipedia.parser.Section;

import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.nlp.PercentEncoding2UTF8;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class GeneratePrereqFeatures {

  static Logger log =  Logger.getLogger(GeneratePrereqFeatures.class);
  
  private static String _kLabel = "LABEL";

  
  private static OpenNLPProcessor nlp = new OpenNLPProcessor();

  
  /**
   * Keys are lines of the pairs file, expected to be "src\ttrg", because later steps split them on
   * a tab and rebuild keys by joining with a tab. Values map a feature name to its value string,
   * and the reserved name in _kLabel holds the class label.
   */
  HashMap<String, HashMap<String, String>> pair2Feats = 
		  new HashMap<String, HashMap<String, String>>();
  
	
  public void GenerateFeats(Hashtable config) {
	  // Load all pairs ...
	  LoadAllPairs(config);
	  
	// Interpret some configs...
	boolean usePageContentFeatures = Defaults.GetValueOrDefault((String)config.get("use_page_content_feats"), false);
	boolean useWikiEditsFeatures = Defaults.GetValueOrDefault((String)config.get("use_wiki_edits_rwr_feats"), false);
	boolean useWikiHyperlinkFeatures = Defaults.GetValueOrDefault((String)config.get("use_wiki_hlink_rwr_feats"), false);
	    
	// Generate all features one by one (only if the corresponding feature bit is ON)
	if (usePageContentFeatures) {  
	    // Each feature family runs only when its config flag is true, since false is the default
	    // passed in.
	    GenerateWikiContentFeatures(config);
	}
	
	if (useWikiEditsFeatures) {
		GenerateWikiEditFeats(config);
	}
	  
	if (useWikiHyperlinkFeatures) {
		GenerateHyperlinkFeats(config);
	}
	  
	  // Add gold-labels by taking a majority over the votes
	  TakeMajorityAndAddGoldLabels(config);
	  
	  // Print out output instances ...
	  PrintoutInstances(config);
  }
  
  
  private void LoadAllPairs(Hashtable config) {
	  for (String l : IoUtil.LoadFile(Defaults.GetValueOrDie(config, "prereq_pairs_file"))) {
		  // Duplicate lines collapse into one entry, and a map that already exists is never
		  // replaced.
		  if (!pair2Feats.containsKey(l)) {
			  pair2Feats.put(l, new HashMap<String, String>());
		  }
	  }
	  
	  log.info("Total pairs loaded: " + pair2Feats.size());
  }
	
	
  private void GenerateWikiContentFeatures(Hashtable config) {
	    Wikipedia wiki;
		try {
			wiki = GetWikipediaHandler(config);
			// A null handle is turned into an exception, so the whole content step is skipped
			// instead of failing once per pair.
			if (wiki == null) throw new WikiApiException("Wikipedia handle could not be created");
			// Both titles are converted from percent-encoding to UTF-8 before lookup. A pair with
			// either page missing gets no content features. Page errors are caught for each pair,
			// so the loop moves on to the next one.
			for (String l : pair2Feats.keySet()) {
				HashMap<String, String> m = pair2Feats.get(l);
				
				String[] fields = l.split("\t");

				try {
					String srcReformatTitle = fields[0], trgReformatTitle = fields[1];
					Page srcPage = wiki.getPage(PercentEncoding2UTF8.Convert2UTF(srcReformatTitle));
					Page trgPage = wiki.getPage(PercentEncoding2UTF8.Convert2UTF(trgReformatTitle));
	
					if (srcPage != null && trgPage != null) {
						
					// Add category features
					AddCategoryFeatures(config, m, srcPage, trgPage);
					
					// Target link location ...
					AddTargetLinkLocationInSourceFeature(m, "TRG_LINK_IN_SRC_SECTION", srcPage, trgPage);
					// The same call with the roles swapped records where the source is linked from
					// within the target page.
					AddTargetLinkLocationInSourceFeature(m, "SRC_LINK_IN_TRG_SECTION", trgPage, srcPage);
	
					// Target mention frequency...
					AddTargetMentionFreqFeature(m, srcPage, trgPage);
					
				}
				
				} catch (WikiPageNotFoundException pnf) {
					System.out.println("PAGE NOT FOUND:\t" + pnf.getMessage());
				} catch (WikiApiException wae) {
					wae.printStackTrace();
				}
			}
		} catch (WikiApiException e) {
			e.printStackTrace();
		}
  }

  

  private void GenerateHyperlinkFeats(Hashtable config) {
	String pageRankFile = Defaults.GetValueOrDie(config, "page_rank_score");
	String rwrScoreFile = Defaults.GetValueOrDie(config, "hyperlink_rwr_scores");
	  
	// Load all page rank score maps ...
	HashMap<String, String> pageRankScores = new HashMap<String, String>();
	for (String l : IoUtil.LoadFile(pageRankFile)) {
		String[] fields = l.split("\t");
		// Scores are stored as ln(1+score) strings; for example, 1.0 becomes about 0.693. If a
		// title appears twice, the last line wins.
		pageRankScores.put(fields[0], Math.log(1 + Double.parseDouble(fields[1])) + "");
	}
	
	// Add page rank scores
	for (String p : pair2Feats.keySet()) {
		String[] parts = p.split("\t");
		HashMap<String, String> currFeats = pair2Feats.get(p);
		
		// Each endpoint is looked up on its own, and a title without a score leaves the feature
		// absent rather than zero.
		if (pageRankScores.containsKey(parts[0])) {
			currFeats.put("SRC_PR", pageRankScores.get(parts[0]));
		}
		if (pageRankScores.containsKey(parts[1])) {
			currFeats.put("TRG_PR", pageRankScores.get(parts[1]));
		}
	}
	
	// Add RWR scores
	for (String l : IoUtil.LoadFile(rwrScoreFile)) {
		String[] parts = l.split("\t");
		// Lines are src, trg, score. The key is rebuilt with a tab to match pair2Feats, and lines
		// for unknown pairs are ignored. For example, a score of 0.5 is stored as ln 1.5, about
		// 0.405.
		String pair = parts[0] + "\t" + parts[1];
		if (pair2Feats.containsKey(pair)) {
			pair2Feats.get(pair).put("SRC_RWR_SCORE", Math.log(1 + Double.parseDouble(parts[2])) + "");
		}
	}
   
  }
  

  private void GenerateWikiEditFeats(Hashtable config) {
	  String rwrScoreFile = Defaults.GetValueOrDie(config, "edit_graph_rwr_scores");
	  
	  for (String l : IoUtil.LoadFile(rwrScoreFile)) {
		  String[] parts = l.split("\t");
		  String pair = parts[0] + "\t" + parts[1];
		  if (pair2Feats.containsKey(pair)) {
			  // Uses the same line format and log scaling as the hyperlink scores, under its own
			  // feature name.
			  pair2Feats.get(pair).put("SRC_EDITG_RWR_SCORE", Math.log(1 + Double.parseDouble(parts[2])) + "");
		  }
	  }
  }

  
  /** Add the gold labels assuming that the gold labels are in a file already in the given format. **/
  private void AddGoldLabels(Hashtable config) {
	  // Lines are src, trg, label separated by tabs. Only pairs already loaded get a label, which
	  // replaces any earlier one.
	  String goldLabelsFile = Defaults.GetValueOrDie(config, "gold_labels_file");
	  
	  for (String l : IoUtil.LoadFile(goldLabelsFile)) {
		  String[] parts = l.split("\t");
		  String pair = parts[0] + "\t" + parts[1];
		  
		  if (pair2Feats.containsKey(pair)) {
			  pair2Feats.get(pair).put(_kLabel, parts[2]);
		  }
	  }
  }
  
  
  /** Take a majority over the votes from different turkers and derive the set of
   *  gold labels **/
  private void TakeMajorityAndAddGoldLabels(Hashtable config) {
	  HashMap<String, TObjectIntHashMap> inst2LabelCount = new HashMap<String, TObjectIntHashMap>();
	  
	  // Extract out data
	  String[] mturkOpFiles = Defaults.GetValueOrDie(config, "mturk_output_file").split(",");
	  for (String f : mturkOpFiles) {
		  for (String l: IoUtil.LoadFile(f)) {
			  // The -1 limit keeps trailing empty fields, so column positions stay fixed. Lines
			  // with fewer than 38 fields are skipped.
			  String[] parts = l.split(",", -1);
			  
			  // check if the instance in question is a relevant one ... 
			  if (parts.length < 38) {
				  MessagePrinter.Print("BAD_LINE:\t" + l); continue;
			  }
			  
			  int startIdx = -1;
			  // Columns are found relative to the first field that starts with a quoted http URL:
			  // the source is the next field and the target is two fields after it.
			  for (int ii = 0; ii < parts.length; ii++) {
				  if (parts[ii].startsWith("\"http://")) {
					  startIdx = ii + 1; break;
				  }
			  }
			  if (startIdx < 0) {
				  MessagePrinter.Print("COULDN'T LOCATE STARTING POINT:\t" + l);
				  continue;
			  }
			  
			  String src = parts[startIdx].replace("\"", ""),
					 trg = parts[startIdx + 2].replace("\"", "");
			  String inst = src + "\t" + trg;
			  
			  if (!inst2LabelCount.containsKey(inst)) {
				  inst2LabelCount.put(inst, new TObjectIntHashMap());
			  }
			  TObjectIntHashMap m = inst2LabelCount.get(inst);
			  
			  // vote stuff
			  for (int i=(startIdx+3); i-startIdx-3<=4 && i<parts.length-1; i++) {
				  parts[i] = parts[i].replaceAll("\"", "");
				  if (parts[i].length() > 0)
					  m.adjustOrPutValue(parts[i], 1, 1);
			  }			  
		  }
	  }
	  
	  // Add the majority label to each known pair
	  for (String inst : inst2LabelCount.keySet()) {
		  // Only pairs loaded from the pairs file receive a label, and it replaces any label
		  // already present.
		  if (pair2Feats.containsKey(inst)) {
			  
			  // Get majority
			  String majorityLabel = "";
			  int maxVal = -1, totalVotes = 0;
			  TObjectIntIterator iter = inst2LabelCount.get(inst).iterator();
			  while (iter.hasNext()) {
				  // This counts votes, so a label is assigned only when at least two votes were
				  // cast.
				  iter.advance();
				  totalVotes += iter.value();
				  // The comparison is strict, so on a tie the label the iterator yields first is
				  // kept.
				  if (iter.value() > maxVal) {
					  maxVal = iter.value();
					  majorityLabel = (String)iter.key();
				  }
			  }
			  if (totalVotes >= 2 && maxVal > 0) {
				  // Add label to instance from turkers
				  pair2Feats.get(inst).put(_kLabel, majorityLabel);
			  }
		  }
	  }
  }
  
  
  /** Print out the instances in the required experiment format ... **/
  private void PrintoutInstances(Hashtable config) {
	  String opFile = Defaults.GetValueOrDie(config, "feature_file");
	  
	  try {
		  BufferedWriter bw = new BufferedWriter(new FileWriter(opFile));
		  
		  for (String p : pair2Feats.keySet()) {
			  StringBuffer sb = new StringBuffer();
			  // A pair with no majority label is written with the label "0".
			  String label = "0";
			  
			  for (String f : pair2Feats.get(p).keySet()) {
				  if (f.equals(_kLabel) == false) {
					  // Colons in feature names become underscores because a colon separates a
					  // name from its value. Features appear in HashMap iteration order, and the
					  // pair key keeps its tab.
					  sb.append(" " + f.replaceAll(":", "_") + ":" + pair2Feats.get(p).get(f));
				  } else {
					  label = pair2Feats.get(p).get(f);
				  }
			  }
			  
			  bw.write(label + " " + p + " " + sb.toString().trim() + "\n");
		  }
		  
		  bw.close();
		  
	  } catch(IOException ioe) {
		  // A write failure ends the process.
		  ioe.printStackTrace(); System.exit(1);
	  }
  }
  
  
  /** Generate a Wikipedia handler... **/
  private Wikipedia GetWikipediaHandler(Hashtable config) {
    // Returns null if construction throws, and the content step checks for that.
    Wikipedia wp = null;
    DatabaseConfiguration db = new DatabaseConfiguration();
	db.setHost(Defaults.GetValueOrDefault((String)config.get("wiki_db_host"), "db.example"));
	db.setDatabase(Defaults.GetValueOrDefault((String)config.get("wiki_db_name"), "wikipedia"));
	db.setUser(Defaults.GetValueOrDefault((String)config.get("wiki_db_user"), "wikiuser"));
	db.setPassword(Defaults.GetValueOrDefault((String)config.get("wiki_db_password"), "<password>"));

	try {
	  db.setLanguage(WikiConstants.Language.english);
	  wp = new Wikipedia(db);
	} catch(WikiApiException wae) {
	  wae.printStackTrace();
	}

    return wp;
	
	  
  }
  
  private void AddCategoryFeatures(Hashtable config, HashMap<String, String> m, Page srcPage, Page trgPage) {
	    // Add category overlap feature
	    boolean useCategoryFeats = Defaults.GetValueOrDefault((String)config.get("use_category_identity_feats"), false);
	    boolean isOverlap = false;
	    try {
	      HashSet<String> trgCats = new HashSet<String>();
	      for (Category c : trgPage.getCategories()) {
	    	  // Each category is reduced to the last token of its lower-cased title with
	    	  // underscores read as spaces; for example, "Linear_algebra" gives "algebra". Two
	    	  // categories sharing that last token count as an overlap.
	    	  String[] trgCatParts = c.getTitle().getWikiStyleTitle().toLowerCase().replaceAll("_", " ").split("\\s+");
	    	  
	    	  if (trgCatParts.length > 0) {
		          String trgCatLastToken = trgCatParts[trgCatParts.length - 1];
				  trgCats.add(trgCatLastToken);
				  if (useCategoryFeats) {
					  m.put("TRG_CAT=" + trgCatLastToken, "1.0");
				  }
	    	  }
	      }
	      
	      for (Category c : srcPage.getCategories()) {
	    	  String[] srcCatParts = c.getTitle().getWikiStyleTitle().toLowerCase().replaceAll("_", " ").split("\\s+");
	    	  
	    	  if (srcCatParts.length > 0) {
		          String srcCatLastToken = srcCatParts[srcCatParts.length - 1];
		          if (useCategoryFeats) {
					  m.put("SRC_CAT=" + srcCatLastToken, "1.0");
		          }
				  if (trgCats.contains(srcCatLastToken)) {
					  m.put("SRC_TRG_OLAP_CATEGORY=" + srcCatLastToken, "1.0");
					  isOverlap = true;
				  }
	    	  }
	      }

		  // When no exception occurs, exactly one of CATEGORY_OLAP or NO_CATEGORY_OLAP is set.
		  if (isOverlap) {
			  m.put("CATEGORY_OLAP", "1.0");
		  } else {
			  m.put("NO_CATEGORY_OLAP", "1.0");
		  }

		  
	    } catch (WikiTitleParsingException e) {
	  	  e.printStackTrace();
	    }
	  
  }
  
  
  /** Find the first section of srcPage that contains a hyperlink to trgPage
   *  and add its title and index as features to the map m. **/
  private void AddTargetLinkLocationInSourceFeature(HashMap<String, String> m, String featPrefix, Page srcPage, Page trgPage) {
	  try {				
		    String trgPageTitle = trgPage.getTitle().getWikiStyleTitle();
		    
		    ParsedPage srcParsed = srcPage.getParsedPage();
		    // secNum counts non-null sections starting from 1. Only the first section holding a
		    // matching link is recorded, and the _NUM feature is added only for section 1 or 2; a
		    // first match in section 3 adds only the title feature.
		    int secNum = 0; 
		    boolean isFound = false;
		    for (Section sec : srcParsed.getSections()) {
		    	if (sec == null)
		    		continue;
		
		    	secNum++; // currently processing the secNum'th section...
		    	
		    	for (Link link : sec.getLinks()) {
		    		if (link == null) continue;
	
		    		// The link target must equal the wiki-style title exactly.
		    		if (link.getTarget().equals(trgPageTitle)) {
		    			isFound = true;
		    			String secTitle = sec.getTitle();
		    			if (secTitle != null) {
		    				secTitle = secTitle.replaceAll(" ", "_").toLowerCase();
		    			} else {
		    				secTitle = "NULL";
		    			}
		    			m.put(featPrefix + "=" + secTitle, "1.0");
		    			if (secNum <= 2) {
		    				m.put(featPrefix + "_NUM=" + secNum, "1.0");
		    			}
		    			break;
		    		}
		    	}
		    	
		    	if (isFound) break;
		    }
		    
	  	} catch (WikiTitleParsingException e) {
	  		e.printStackTrace(); System.exit(1);
	  	}
	  
  }
  
	private void AddTargetMentionFreqFeature(HashMap<String, String> m, Page srcPage, Page trgPage) {
	  	try {
	  		String		srcPageTitle = srcPage.getTitle().getPlainTitle().toLowerCase(),
	  					trgPageTitle = trgPage.getTitle().getPlainTitle().toLowerCase();
	  		
	  		// Both tests are substring checks on lower-cased plain titles, so identical titles set
	  		// both features.
	  		if (srcPageTitle.indexOf(trgPageTitle) != -1) {
	  			m.put("TRG_SUBSTRING_OF_SRC", "1.0");
	  		}
	  		
	  		if (trgPageTitle.indexOf(srcPageTitle) != -1) {
	  			m.put("SRC_SUBSTRING_OF_TRG", "1.0");
	  		}
	  		
	   		// number of sections of source page which mentions the title of the target page...
	  		ParsedPage srcParsed = srcPage.getParsedPage();
	  		int 		secHitCount=0, 	// of the total number of sections that contain
	  									// the target title
	  					secNum=0,
	  					sentNum=0;
	  		// sentNum keeps counting across the first two sections, so TRG_IN_FIRST_SRC_SENTENCE
	  		// fires only for the very first sentence of the first non-null section. Sentence
	  		// scanning stops once both titles appear in one sentence.
	  		boolean alreadySameSentFound = false;
	  		for (Section sec : srcParsed.getSections()) {
	  			if (sec == null) continue;
	  			
	  			String secText = sec.getText();
	  			secNum++;
	  			
	  			// Check if the first few source sections contain the
	  			// the target title in the same sentence as the source title
	  			if (secNum <= 2 && alreadySameSentFound == false) {
	  				for(String sent : nlp.detectSentences(secText.toLowerCase())) {
	  					sentNum++;
	  					if (sent.indexOf(trgPageTitle) != -1) {
	  						if (sentNum == 1) { // if this sentence is the first sentence ...
	  							m.put("TRG_IN_FIRST_SRC_SENTENCE", "1.0");
	  						}
	  						if (sent.indexOf(srcPageTitle) != -1) {
	  							m.put("SRC_AND_TRG_IN_SAME_SENTENCE", "1.0");
	  							alreadySameSentFound = true;
	  							break;
	  						}
	  					}
	  				}
	  			}
	  			
	  			// Every non-null section is counted, not just the first two. The count is stored
	  			// as ln(1+count); for example, 3 sections give about 1.386.
	  			if (secText.toLowerCase().indexOf(trgPageTitle) != -1) {
	  				secHitCount++;
	  			}
	  		}
	  		
	  		if (secHitCount > 0) {
	  			m.put("NUM_SEC_MENTIONS", Math.log(1 + secHitCount) + "");
	  		}
	  		
	  	} catch(WikiTitleParsingException wte) {
	    	wte.printStackTrace();
	    	System.exit(1);
	  	}
	  
	}
  
	
  public static void main(String[] args) {
	  Hashtable config = ConfigReader.read_config(args);
	  
	  GeneratePrereqFeatures genFeats = new GeneratePrereqFeatures();
	  // All settings, including the input file paths and the output feature_file path, come from
	  // the config read from the arguments.
	  genFeats.GenerateFeats(config);
  }

}
