/*
 * Runs a Hadoop job that reads HTML pages paired with a descriptor line, pulls the cell text out
 * of the first table on each page, and counts how often each cell phrase appears in each table
 * column. The mapper emits three records for every kept cell: a count marker under the phrase key,
 * a count marker under the column key, and the column ID under the phrase key. A one-letter prefix
 * tells phrase keys and column keys apart. The reducer turns column keys into occurrence totals
 * and phrase keys into per-column co-occurrence totals, dropping anything below thresholds scaled
 * by a job setting.
 */
package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;

public class AllPairsTableExtractor extends Configured implements Tool {
  private static final Logger log = Logger.getLogger(AllPairsTableExtractor.class);

  /**
   * Once the doc-ID bytes gathered for a phrase's count records pass this size, they become a
   * separate count record: parked before the filters pass, written directly after, which bounds
   * each record's size.
   */
  protected static final int maxNPCntRecordLength = 50 * 1024 * 1024;  // 50 MB
  protected static final String tabStr = "\t";
  protected static final String spaceStr = " ";
  /**
   * Value marking one occurrence; the reducer tells these apart from column IDs by comparing the
   * text before any tab to it.
   */
  protected static final String cntStr = "#CNT#";
  /**
   * Key prefixes: 'C' marks a table-column key and 'N' a phrase key; the reducer reads the first
   * character to pick its branch, then strips it.
   */
  protected static final char contextChar = 'C';
  protected static final char npChar = 'N';
  protected static final Text spaceText = new Text(spaceStr);
  protected static final Text cntText = new Text(cntStr);

  public static class MapClass extends MapReduceBase implements Mapper<Text, Text, Text, Text> {

	/**
	 * Bounds on rows and columns read per table; top_cells is sized by them, so cells beyond them
	 * are ignored.
	 */
	int max_rows = 10000;
	int max_cols = 200;
	/**
	 * A table must have at least this many non-empty cells in its first data row to be kept.
	 */
	int minNumCol = 2;



    protected String tmpDir = null;
    private Text np = new Text();
    private TextFlexBuilder context = null;

    protected PairExtractor pairExtractor = null;

    public MapClass() { }

    /**
     * Builds per-task helpers from the job's local directory; any failure is rethrown unchecked so
     * the task fails at start-up.
     */
    @Override
    public void configure(JobConf job) {
      try {
        pairExtractor = new PairExtractor();

        tmpDir = job.getJobLocalDir();
        context = new TextFlexBuilder(tmpDir);
      } catch (Exception e) {
        throw new RuntimeException("configure(<JobConf>)", e);
      }
    }

    /**
     * The key is the page HTML and the value a descriptor line. Nothing is emitted for skipped
     * records, empty table IDs, pages without a usable first table, or tables below the size
     * thresholds.
     */
    public void map(Text key, Text value, OutputCollector<Text, Text> output,
                    Reporter reporter) throws IOException {
      try {
        boolean blacklisted = false;
        String file = ((FileSplit)reporter.getInputSplit()).getPath().toString();
        value.toString();
        // Three records, each matched by input file name plus a substring of the value, are logged
        // and skipped.
        if (file.contains("part-r-00003")) {
          if (value.toString().contains("clueweb09-en0051-55-43161::1")) {
            blacklisted = true;
          }
        } else if (file.contains("part-r-00030")) {
          if (value.toString().contains("clueweb09-en0052-59-37618::0")) {
            blacklisted = true;
          }
        } else if (file.contains("part-r-00038")) {
          if (value.toString().contains("clueweb09-en0052-18-18930::1")) {
            blacklisted = true;
          }
        }

        if (blacklisted) {
          log.warn("Blacklisted: " + file + " ID " + value);
          return;
        }

        Text docids = null;


        // The table ID is the second space-separated field of the value
        String valueStr = value.toString();
        // For the value "a b c", spacePos is 1, the ID starts at 2 and ends at the next space at
        // 3, giving "b"; with "a b" there is no second space, so the ID runs to the end. A value
        // with no space, or one starting with a space, leaves the ID empty.
        int spacePos = valueStr.indexOf(spaceStr);
        
        String tableID = "";
                
        if(spacePos > 0)
        {
        	spacePos++;
        	
        	int spacePos2 = valueStr.indexOf(spaceStr, spacePos);
        	if (spacePos2 < 0) spacePos2 = valueStr.length();
        	tableID = valueStr.substring(spacePos, spacePos2);
        }

        // Without a table ID there is no column key to build, so the record is dropped.
        if(tableID.isEmpty())
        {
        	return;
        }


        // The value is overwritten with a single space; only the exception message below reads it
        // afterwards.
        value.clear();
        valueStr = null;
        value.set(spaceStr);

        // The whole page is parsed at once; the recursive filter finds tables at any nesting
        // depth.
        Parser parser = new Parser();
        parser.setInputHTML(key.toString());
        parser.setEncoding("UTF-8");
        NodeList nl = parser.parse(null);


        //Extracting All Tables From the page
        NodeList tables = nl.extractAllNodesThatMatch(new TagNameFilter("table"),true);
        
        //Parsing the table by cell
        if (tables != null && tables.size()>0) {

      	  // Only the table at index 0 is examined.
      	  for(int i=0; i<1; i++)
      	  {
      		  // Row r of top_cells holds the r-th row after the first tr, and column k holds the
      		  // k-th td in that row; unfilled slots stay null.
      		  String[][] top_cells = new String[max_rows][max_cols];
      	      int num_cols = 0;
      	      int num_hdrs = 0;
      	      int num_rows = 0;
      		  Node table = tables.elementAt(i);
      		  NodeList children = table.getChildren();
      		  // A table with no children, or one containing a nested table, is skipped.
      		  if(children == null)
      		  {
      			  continue;
      		  }
      		  //Discarding tables that has sub tables
      		  NodeList rec_tables = children.extractAllNodesThatMatch(new TagNameFilter("table"),true);
      		  if(rec_tables.size() > 0)
      		  {
      			  continue;
      		  }
      		  //Getting the rows of the table
      		  NodeList trsl = children.extractAllNodesThatMatch(new TagNameFilter("tr"), true);
      		  //Ignoring first row
      		  int cur_row = -1;
      		  // j starts at 1, so the first tr is left out. num_rows counts every visited row,
      		  // empty or not, so a table of 4 tr gives 3.
      		  for(int j=1; j < this.max_rows && j<trsl.size() ; j++)
      		  {
      			  num_rows++;
      			  if(trsl.elementAt(j) != null && trsl.elementAt(j).getChildren() != null)
      			  {
      				  NodeList tdsl = trsl.elementAt(j).getChildren().extractAllNodesThatMatch(new TagNameFilter("td"), true);
      				  for(int k=0; k < this.max_cols && k<tdsl.size(); k++)
      				  {
      					  Node cell  = tdsl.elementAt(k);
      					  // Cell text is cleaned in order: scripts, then tags, then &nbsp; are
      					  // removed, most punctuation is dropped, colons are removed, whitespace
      					  // runs are collapsed and the ends are trimmed. For
      					  // <td><b>New&nbsp;York!</b></td> this gives NewYork, since &nbsp; is
      					  // removed rather than turned into a space.
      					  String temp = cell.toHtml();
      					  temp  = temp.replaceAll("<script .*?</script>", "");
      					  temp  = temp.replaceAll("<.*?>", "");
      					  temp  = temp.replaceAll("&nbsp;", "");
      					  temp  = temp.replaceAll("[^a-zA-Z0-9-_\\s]", "");
      					  temp  = temp.replaceAll("|", "");
      					  temp  = temp.replaceAll(":", "");
    					  temp  = temp.replaceAll("\\s+", " ");
    					  temp  = temp.trim();
      					  // Only non-empty cells are stored. num_cols counts the non-empty cells
      					  // of the first data row only, and that count decides how many columns
      					  // are emitted for every row.
      					  if(!temp.isEmpty())
      					  {
      						  if(j==1) num_cols++;
      						    top_cells[j-1][k] = temp;
      					  } //End if
      				  }//End for k
      			  }//End if tds
      		  }//End for trsl

      		  int num_cats = num_cols;

      		  // Tables with fewer than minNumCol counted columns, or with at most two data rows,
      		  // are skipped; for example, 3 columns and 3 rows pass.
      		  if(num_cats < this.minNumCol || num_rows <= 2)
      		  {
      			  continue;
      		  }



      		  // Each column c gets the key tableID:c, so ID b and c=1 give b:1.
      		  for(int c=0; c < num_cats; c++)
      		  {
      			try{
	    			  String tidCid = tableID+":"+c;
	    			  Text tableColumn = new Text();
	    			  tableColumn.set(tidCid);
	
	    			  for(int pr=0; pr < num_rows; pr++)
	    			  {
	    				try{
		    				String npStr = "";
		    				// Null or empty slots emit nothing; these are cells that were blank,
		    				// missing, or beyond the row's td count.
		    				if(top_cells[pr][c] != null && !top_cells[pr][c].isEmpty())
		    				{
		    					// Phrases are lower-cased so case variants meet at one reduce key.
		    					// The three records below become phrase totals, column totals and
		    					// phrase-column pair counts in the reducer.
		    					npStr = top_cells[pr][c].toLowerCase();
			      				Text count = new Text();
			    				count.set(AllPairsTableExtractor.cntStr);
			    				      				
		      				output(AllPairsTableExtractor.npChar + npStr, count, output);

		    				output(AllPairsTableExtractor.contextChar + tidCid, count, output);	
		    				
		    				output( AllPairsTableExtractor.npChar + npStr, tableColumn, output);
		    				}
	    			  }catch(Exception e)
	    			  {
	      				// Wrapping at both loop levels attaches the row and column index to the
	      				// failure.
	      				throw new RuntimeException("pr="+pr+", where top_cells[pr] has "+top_cells[pr].length+" elements", e);
	    			  }
	    			  }//End for rows

      			}catch(Exception e)
    			  {
      				throw new RuntimeException("c="+c, e);
    			  }
      		  }//End for cols
      	  }//End for tables
          }//End if tables
        }catch(Exception e)
        {
        	// Any failure is rethrown with the key and value text, so the failing record shows in
        	// the task logs.
        	throw new RuntimeException("map("+key.toString()+", "+
                    value.toString()+", <output>, <reporter>)", e);
        }
    }

    /**
     * Emits one pair whose key already carries its one-letter prefix; a zero-length key or value
     * throws instead. With no collector, it prints the pair to standard output. Only keys of
     * length 3 to 99, prefix included, are written; others are silently dropped, so a cell phrase
     * must have 2 to 98 characters.
     */
    private void output(String np, Text context, OutputCollector<Text, Text> output) {
      try {
        if (np.length() == 0) {
          throw new RuntimeException("Oh, no!  Why is the np zero-length?");
        }
        if (context.getLength() == 0) {
          throw new RuntimeException("Oh, no!  Why is the context zero-length?");
        }

        if (output == null) {
          System.out.println(np + "---" + context);
        } else {
          int len = np.length();
          if (len > 2 && len < 100) { // Skip very short and very long NP strings
            output.collect(new Text(np), context);
          }
        }
      } catch (Exception e) {
        throw new RuntimeException("output(" + np + ", " + context +
                                   ", <OutputCollector>" +
                                   ")", e);
      }
    }
  }

    public static class Reduce extends MapReduceBase
    implements Reducer<Text, Text, Text, Text> {

    	protected String tmpDir = null;
    	
    	/**
    	 * Thresholds on column occurrences, phrase occurrences and distinct columns per phrase,
    	 * all set in configure.
    	 */
    	protected int minPatternOccurrence;
    	protected int minNPOccurrence;
    	protected int minNPCooccurrence;

    	@Override
    	public void configure(JobConf job) {
    		super.configure(job);

    		tmpDir = job.getJobLocalDir();

    		// All three thresholds scale by an optional factor and the cast truncates: factor 0.5
    		// gives 25, 25 and 5, and 0.33 gives 16, 16 and 3.
    		double thresholdFactor = 1;
    		String factorStr = job.get("edu.cmu.ml.rtw.mapred.allpairs.threshold-factor");
    		if (factorStr != null) {
    			thresholdFactor = Double.parseDouble(factorStr);
    		}

    		minPatternOccurrence = (int) (50 * thresholdFactor);
    		minNPOccurrence = (int) (50 * thresholdFactor);
    		minNPCooccurrence = (int) (10 * thresholdFactor);
    	}

    	/**
    	 * Handles one key. The leading character chooses the column branch or the phrase branch
    	 * and is stripped before being used in output keys.
    	 */
    	public void reduce(Text key, Iterator<Text> values,
    			OutputCollector<Text, Text> output,
    			Reporter reporter)
    	throws IOException {

    		ExtractorBase.clearPhraseTrie();

    		Text out = new Text();  // Reused for each output key

    		String keyStr = key.toString();
    		boolean isContext = keyStr.charAt(0) == AllPairsTableExtractor.contextChar;
    		keyStr = keyStr.substring(1);

    		Text cntKey;
    		if (isContext) {
    			// Count keys use -#- for columns and -$- for phrases, so column b:1 yields "b:1
    			// -#- #CNT#".
    			cntKey = new Text(keyStr + " -#- " + AllPairsTableExtractor.cntStr);
    		} else {
    			cntKey = new Text(keyStr + " -$- " + AllPairsTableExtractor.cntStr);
    		}

    		try {
    			if (isContext) {
    				int count = 0;

    				TextFlexBuilder tb = new TextFlexBuilder(tmpDir);
    				tb.append(AllPairsTableExtractor.spaceText);
    				boolean gotAnyIds = false;
    				// Every value counts as one occurrence. Only values holding a tab add the
    				// bytes after it to the ID list, which starts with a space to keep the count
    				// and IDs apart.
    				while (values.hasNext()) {
    					//no duplicate filtering for table context
    					count++;
    					Text value = values.next();
    					int delimPos = value.find(AllPairsTableExtractor.tabStr);
    					if (delimPos >= 0) {
    						gotAnyIds = true;
    						tb.append(value.getBytes(), delimPos + 1, value.getLength() - delimPos - 1);
    					}
    				}
    				// A column below minPatternOccurrence emits nothing. Otherwise one record
    				// holds the total, followed by the collected IDs if any value had a tab.
    				if (count >= minPatternOccurrence) {
    					if (gotAnyIds) {
    						output.collect(cntKey, tb.toText(Integer.toString(count)));
    					} else {
    						output.collect(cntKey, new Text(Integer.toString(count)));
    					}
    				}
    				return;
   
    			} else {
    				// Phrase keys take two passes over one iterator. First, values are gathered in
    				// memory until the phrase meets both filters; then the remaining values are
    				// written one by one without being held.
    				HashMap<Text, TextFlexBuilder> docIDMap = new HashMap<Text, TextFlexBuilder>();

    				TextFlexBuilder npCntDocIDs = new TextFlexBuilder(tmpDir);
    				List<Pair<Integer, TextFlexBuilder>> npCntRecordBuffer = new ArrayList<Pair<Integer, TextFlexBuilder>>();
    				int countSoFar = 0;
    				int countSinceLastOutput = 0;
    				boolean passesFilters = false;

    				// Count the times that each context appears with this np
    				// Collect the context IDs.

    				TObjectIntHashMap<Text> counts = new TObjectIntHashMap<Text>();    				

    				while (values.hasNext()) {
    					Text value = values.next();
    					// A fresh Text is built for each value because Hadoop reuses the value
    					// object across next() calls, and v may become a map key.
    					Text v = new Text();
    					// The part before a tab is the marker or the column ID; the part after it,
    					// if any, is a list of doc IDs.
    					int tabPos = value.find(AllPairsTableExtractor.tabStr);
    					if (tabPos >= 0) {
    						v.set(value.getBytes(), 0, tabPos);
    					} else {
    						WritableUtils.cloneInto(v, value);
    					}
    					
    					if (v.equals(AllPairsTableExtractor.cntText)) {
			    			countSoFar++;
			    			countSinceLastOutput++;
			    			if (tabPos >= 0) {
			    				npCntDocIDs.append(value.getBytes(), tabPos + 1, value.getLength() - tabPos - 1);
			    				// Over the size limit, the current chunk and its count since the
			    				// last chunk are parked in npCntRecordBuffer, since nothing may be
			    				// written before the phrase passes the filters.
			    				if (npCntDocIDs.getLength() > AllPairsTableExtractor.maxNPCntRecordLength) {
			    					log.info("Buffering NP #CNT# record for \"" + keyStr + "\" at " +
			    							npCntDocIDs.getLength() + " bytes because it has not yet passed the filters.  countsSoFar=" + countSoFar + ", counts.size()=" + counts.size());
			    					npCntRecordBuffer.add(new Pair<Integer, TextFlexBuilder>(countSinceLastOutput, npCntDocIDs));
			    					npCntDocIDs = new TextFlexBuilder(tmpDir);
									countSinceLastOutput = 0;
			    				}
			    			}
			    		} else {
			    			// adjustOrPutValue adds 1 to the column's count or starts it at 1. The
			    			// column's IDs go to its own builder, which starts with a space.
			    			counts.adjustOrPutValue(v, 1, 1);
			    			if (tabPos >= 0) {
			    				TextFlexBuilder tb = docIDMap.get(v);
			    				if (tb == null) {
			    					tb = new TextFlexBuilder(tmpDir);
			    					tb.append(AllPairsTableExtractor.spaceText);
			    				}
			    				tb.append(value.getBytes(), tabPos + 1, value.getLength() - tabPos - 1);
			    				
			    				docIDMap.put(v, tb);
			    			}
			    		}

			    		// Passing needs at least minNPCooccurrence distinct columns and
			    		// minNPOccurrence count markers, which are 10 and 50 with factor 1. The
			    		// loop stops at the first value where both hold and leaves the rest in the
			    		// iterator.
			    		if (counts.size() >= minNPCooccurrence && countSoFar >= minNPOccurrence) {

			    			passesFilters = true;    				   
			    			break;
			    		}
			    	}
			    	// If the values run out first, the phrase emits nothing at all, parked chunks
			    	// included.
			    	if (!passesFilters) {
			    		return;
			    	}

			    	// Parked chunks are written now, each as its own count record whose value
			    	// leads with its partial count and a space.
			    	for (Pair<Integer, TextFlexBuilder> pair : npCntRecordBuffer) {
						log.info("Flushing buffered ouput record with " + pair.getRight().getLength() + " bytes of doc IDs");
						String countString = pair.getLeft() + " ";
						output.collect(cntKey, pair.getRight().toText(countString));
						pair.getRight().clear();
			    	}
			    	npCntRecordBuffer = null;

			    	ByteBuffer separatorBuffer = null;
			    	try {
			    		// The encoded separator is five bytes, so only the first five bytes of the
			    		// backing array are appended.
			    		separatorBuffer = Text.encode(" -$- ");
			    	} catch (CharacterCodingException e) {
			    		throw new RuntimeException(e);
			    	}

			    	// Each column seen in the first pass yields "phrase -$- column" with its
			    	// count, followed by its IDs when it had any. Removing the map entry frees
			    	// each builder as soon as it is written.
			    	TObjectIntIterator<Text> it = counts.iterator();
			    	while(it.hasNext())
			    	{
			    		it.advance();

			    		out.set(keyStr);
			    		out.append(separatorBuffer.array(), 0, 5);
			    		out.append(it.key().getBytes(), 0, it.key().getLength());
			    		TextFlexBuilder tb = docIDMap.get(it.key());
			    		if (tb == null) {
			    			output.collect(out, new Text(Integer.toString(it.value())));
			    		} else {
			    			output.collect(out, tb.toText(Integer.toString(it.value())));
			    		}
			    		docIDMap.remove(it.key());
			    	}

			    	// Values left after the filters pass are written without aggregation. Count
			    	// markers keep feeding the size-limited chunk, and each column value becomes
			    	// its own phrase-column record with count 1, plus its IDs when present. The
			    	// same phrase-column key can therefore appear in several records.
			    	while (values.hasNext()) {    				

			    		out.set(keyStr);
			    		out.append(separatorBuffer.array(), 0, 5);
			    		Text value = values.next();
			    		Text v = new Text();
			    		int tabPos = value.find(AllPairsTableExtractor.tabStr);
			    		if (tabPos >= 0) {
			    			v.set(value.getBytes(), 0, tabPos);
			    		} else {
			    			WritableUtils.cloneInto(v, value);
			    		}
			    		
			    		if (v.equals(AllPairsTableExtractor.cntText)) {
			    			countSoFar++;
			    			countSinceLastOutput++;
			    			if (tabPos >= 0) {
			    				npCntDocIDs.append(value.getBytes(), tabPos + 1, value.getLength() - tabPos - 1);
			    				if (npCntDocIDs.getLength() > AllPairsTableExtractor.maxNPCntRecordLength) {
			    					String countString = Integer.toString(countSinceLastOutput);
			    					// A space separates the count from the IDs and is added only
			    					// when IDs follow.
			    					if (npCntDocIDs.getLength() > 0) {
			    						countString = countString + AllPairsTableExtractor.spaceStr;
			    					}
			    					output.collect(cntKey, npCntDocIDs.toText(countString));
			    					npCntDocIDs.clear();
			    					countSinceLastOutput = 0;
			    				}
			    			}
			    		} else {
			    			out.append(v.getBytes(), 0, v.getLength());

			    			Text idstring = null;
			    			if (tabPos >= 0) {
			    				idstring = new Text("1 ");
			    				idstring.append(value.getBytes(), tabPos + 1, value.getLength() - tabPos - 1);
			    			} else {
			    				idstring = new Text("1");
			    			}
			    			value = null;
			    			
			    			output.collect(out, idstring);
			    		}    				    				
        			}//end while
			    	// Writes the count markers not yet covered by an earlier record, including
			    	// those counted in the first pass after the last parked chunk.
			    	if (countSinceLastOutput > 0) {
						String countString = Integer.toString(countSinceLastOutput);
						if (npCntDocIDs.getLength() > 0) {
							countString = countString + AllPairsTableExtractor.spaceStr;
						}
						output.collect(cntKey, npCntDocIDs.toText(countString));
						npCntDocIDs.clear();
						countSinceLastOutput = 0;
					}
			    	
    			}//end else
    		} catch (Exception e) {
    			// Failures carry the stripped key text.
    			throw new RuntimeException("For key " + keyStr, e);
    		}//end try    

    	}//end reduce
 }

  /**
   * Returns -1, which main passes on to System.exit.
   */
  static int printUsage() {
    System.out.println("AllPairsExtractor <input> <output>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * The main driver for the map/reduce program. Invoke this method to
   * submit the map/reduce job.
   */
  public int run(String[] args) throws Exception {
	  
	JobConf conf = new JobConf(getConf(), AllPairsTableExtractor.class);
    conf.setJobName("AllPairsTableExtractor");

    
    // Two jars are shipped onto the task classpath from a directory that a job setting can
    // override.
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/lib") + "/trove-2.0.4.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/exampleuser/lib") + "/htmlparser.jar"), conf);

	conf.setMapOutputValueClass(Text.class);
    conf.setMapOutputKeyClass(Text.class);
    
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapperClass(MapClass.class);
    conf.setReducerClass(Reduce.class);
    
    // Each input line is split at its first tab: the part before it becomes the map key (the page
    // HTML) and the rest becomes the value.
    conf.setInputFormat(KeyValueTextInputFormat.class);
    // Task heap, container memory and a long task timeout, in milliseconds, are fixed here.
    conf.set("mapred.child.java.opts", "-Xmx1200M");
    conf.set("mapred.job.map.memory.mb", "2048");

    conf.set("mapred.job.reduce.memory.mb", "2048");
    conf.set("mapred.task.timeout", "12000000");

    List<String> other_args = new ArrayList<String>();
    // ToolRunner has already removed the generic Hadoop options, so what remains must be exactly
    // the input and output paths.
    for(int i=0; i < args.length; ++i) {
      other_args.add(args[i]);
    }

    // Make sure there are exactly 2 parameters left.
    if (other_args.size() != 2) {
      System.out.println("ERROR: Wrong number of parameters: " +
                         other_args.size() + " instead of 2.");
      return printUsage();
    }
    FileInputFormat.setInputPaths(conf, other_args.get(0));
    FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

    // runJob blocks until the job ends and throws if it fails, so 0 is returned only on success.
    JobClient.runJob(conf);
    return 0;
  }


  /**
   * Runs the tool through ToolRunner so generic options are parsed into the configuration, then
   * exits with the tool's return code.
   */
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new Configuration(), new AllPairsTableExtractor(),
                             args);
    System.exit(res);
  }
  
}
