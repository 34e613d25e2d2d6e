/*
 * Pulls HTML tables that look like data tables out of web pages and counts how often each table
 * occurs. The mapper collapses whitespace and parses the page. It keeps every table that passes
 * isUsefulTable and emits that table's HTML as key with "docID::tableID" as value, numbering kept
 * tables from 0 in match order. The reducer receives all IDs for one table text, counts them, and
 * emits either the count alone or the count with the joined IDs, dropping tables whose ID count
 * exceeds a limit. setup puts three library jars from a configurable directory on the task
 * classpath.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import edu.cmu.ml.rtw.mapred.util.TextFlexBuilder;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class ExtractorForHtmlTables {

  private static final Logger log = Logger.getLogger(ExtractorForHtmlTables.class);

  public static class Mapper {
    private Text phrase = new Text();
    /**
     * Pages over the size limit and pages that fail to parse emit nothing, while a failed collect
     * aborts the task through a RuntimeException.
     */
    public void map(String htmlString, Text docID, String url, OutputCollector<Text, Text> output,
        Reporter reporter) {
      htmlString = htmlString.replaceAll("\t", " ");
      htmlString = htmlString.replaceAll("\\s+", " ");

      // The limit counts characters, not bytes, and integer division rounds down, so a string is
      // skipped only from 51 × 1048576 = 53,477,376 characters upward.
      long valueLenMB = htmlString.length() / 1048576;
      if (valueLenMB > 50) {
        log.warn("Ignoring table strings with with length > 50MB");
        return;
      }

      try {
        Parser parser = new Parser();
        parser.setInputHTML(htmlString);
        parser.setEncoding("UTF-8");
        NodeList nl = parser.parse(null);
        String extractedURL = "<h1>SOURCE_URL:" + url + "</h1>";
        // The search is recursive, so a table nested inside another table is tested and emitted on
        // its own as well as appearing inside its parent's HTML.
        NodeList tables = nl.extractAllNodesThatMatch(new TagNameFilter("table"), true);
        boolean useful = false;
        int tableID = -1;
        if (tables != null) {
          for (int i = 0; i < tables.size(); i++) {
            if (!isUsefulTable(tables.elementAt(i))) {
              continue;
            }
            useful = true;
            // tableID advances only for kept tables, so IDs stay dense: with three tables of which
            // the second is rejected, the kept ones get 0 and 1.
            tableID ++;
            Node curTable = tables.elementAt(i);
            NodeList curChildren = curTable.getChildren();
            new TextNode(extractedURL);
            String fileStr = "<h1>TRECID:" + docID + "::" + tableID + "</h1>";
            new TextNode(fileStr);
            curTable.setChildren(curChildren);
            String outputString = curTable.toHtml();
            // Keeps every emitted key on a single line with no tab characters.
            outputString = outputString.replaceAll("\t", " ").replaceAll("\n", " ").replaceAll("\r"," ").trim();
            Text tableContents = new Text();
            tableContents.set(outputString);
            Text count = new Text();
            String countStr = docID + "::" + tableID;
            count.set(countStr);
            try {
              // A failed write is rethrown with the value, failing the task.
              output.collect(tableContents, count);
            } catch (IOException e) {
              throw new RuntimeException("collect for value \"" + countStr + "\"", e);
            }
          }
        }
      } catch (ParserException e) {
        e.printStackTrace();
      }
    }

    /**
     * A table is kept only if it has no div anywhere below it, at least two tr elements anywhere
     * below it, and a first found row with at least two child nodes, at least two of which contain
     * no a link. Example: for "<tr><td><a>x</a></td><td>y</td></tr>" only the second cell counts,
     * giving 1, so the table is rejected.
     */
    private boolean isUsefulTable(Node table) {
      NodeList children = table.getChildren();
      if (children == null) {
        return false;
      }
      NodeList divs = children.extractAllNodesThatMatch(new TagNameFilter("div"), true);
      if (divs.size() > 0) {
        return false;
      }
      NodeList trsl = children.extractAllNodesThatMatch(new TagNameFilter("tr"), true);
      if (trsl == null || trsl.size() < 2) {
        return false;
      }
      // The row's child nodes include text nodes as well as cells, and a child with no children of
      // its own counts as a non-link column.
      NodeList tdsl = trsl.elementAt(0).getChildren();
      if (tdsl == null || tdsl.size() < 2) {
        return false;
      }
      int num_nonlink_col = 0;
      for (int j = 0; j < tdsl.size(); j++) {
        NodeList grand_children = tdsl.elementAt(j).getChildren();
        if ((grand_children != null) && (grand_children.size() > 0)) {
          NodeList links = grand_children.extractAllNodesThatMatch(
              new TagNameFilter("a"), true);
          if ((links == null) || (links.size() == 0)) {
            num_nonlink_col += 1;
          }
        } else {
          num_nonlink_col += 1;
        }
      }
      if (num_nonlink_col < 2) {
        return false;
      }
      return true;        
    }
  }

  public static class Reducer {
    protected String tmpDir = null;
    protected boolean emitDocIDs;
    protected int maxIDFilter;

    /**
     * emitDocIDs chooses whether the emitted value carries the IDs or only their count, and a
     * maxIDFilter of zero or less disables the drop by count.
     */
    public Reducer(boolean emitDocIDs, int maxIDFilter) {
      this.emitDocIDs = emitDocIDs;
      this.maxIDFilter = maxIDFilter;
    }

    /**
     * Must run before reduce, since tmpDir is handed to every TextFlexBuilder and stays null
     * otherwise.
     */
    public void configure(JobConf job) {
      tmpDir = job.getJobLocalDir();
    }

    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
        Reporter reporter) {
      try {
        String delimiter = " ";
        TextFlexBuilder tb = new TextFlexBuilder(tmpDir);
        int numValues = 0;
        // All values are counted even when IDs are not kept, and with emitDocIDs each ID is
        // appended followed by one space.
        while (values.hasNext()) {
          ++numValues;
          Text value = values.next();
          if (emitDocIDs) {
            try {
              if (numValues % 5000000 == 0) {
                log.info("At " + numValues + " ids for sentence:" + key);
              }
              tb.append(value + " ");
            } catch (Exception e) {
              throw new RuntimeException("value \"" + value + "\"", e);
            }
          }
        }
        // Over-size output is only logged here, and it is still emitted unless the ID limit
        // applies.
        long valueLenMB = tb.getLength() / 1048576;
        if (valueLenMB > 50) {
          log.info(numValues + " doc ids results in value length of " + valueLenMB + "MB+ for sentence:" + key);
        }
        // Example: with maxIDFilter 100, a table seen 101 times is logged and skipped, while one
        // seen 100 times passes.
        if (maxIDFilter > 0 && numValues > maxIDFilter) {
          log.warn("Ignoring sentence with too many (" + numValues + ") IDs:" + key);
        } else if (emitDocIDs) {
          output.collect(key, tb.toText(numValues + " "));
        } else {
          output.collect(key, new Text(Integer.toString(numValues)));
        }
        tb.clear();
      } catch (Exception e) {
        throw new RuntimeException("reduce for key \"" + key + "\"", e);
      }
    }
  }

  public static void setup(JobConf conf) throws IOException {
    // Each jar path is built from the libDir setting, with a fixed default directory when that
    // setting is unset.
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/opennlp-tools-1.5.1-incubating.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/opennlp-maxent-3.0.1-incubating.jar"), conf);
    DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/jdoe/lib") + "/trove-2.0.4.jar"), conf);
  }
}
